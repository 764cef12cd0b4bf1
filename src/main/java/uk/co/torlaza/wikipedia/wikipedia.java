package uk.co.torlaza.wikipedia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

import uk.co.torlaza.wikipedia.trivia.Quizzes;
import wiki.encyclopedia.standalone.MainActivity;
import wiki.encyclopedia.standalone.PreferenceHandler;

/**
 * The app's start: Wikipedia in a WebView, a button to the newspapers and a menu to the offline
 * encyclopedia, the trivia, the wiki reading list, saving the shown page and the settings.
 */
public class wikipedia extends Activity {

	WebView myweb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// newslist needs a country from its first start on.
		PreferenceManager.setDefaultValues(this, R.xml.preferences_news, false);

		findViewById(R.id.news).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(wikipedia.this, newslist.class));
			}
		});

		myweb = (WebView) findViewById(R.id.webview);
		myweb.getSettings().setJavaScriptEnabled(true);
		myweb.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		myweb.loadUrl(pageUrl(getIntent()));
	}

	/**
	 * The article of the offline screen's goto_online, a reading-list row online or its saved copy,
	 * else the Wikipedia of the chosen language.
	 */
	private String pageUrl(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			return intent.getDataString();
		} else if (MyReadingListActivity.LOAD_ONLINE.equals(intent.getAction())) {
			return intent.getStringExtra("url");
		} else if (MyReadingListActivity.LOAD_OFFLINE.equals(intent.getAction())) {
			File dir = new File(Environment.getExternalStorageDirectory(), "wikiencyclopedia");
			return Uri.fromFile(new File(new File(dir, intent.getStringExtra("locator")), "index.html")).toString();
		}
		String language = new PreferenceHandler(this).getPreference(PreferenceHandler.LANGUAGE);
		return String.format("http://%s.wikipedia.org/wiki/Main_Page", language);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.offline:
			startActivity(new Intent(this, MainActivity.class));
			return true;
		case R.id.trivia:
			startActivity(new Intent(this, Quizzes.class));
			return true;
		case R.id.menu_offline_list:
			Intent list = new Intent(this, MyReadingListActivity.class);
			list.putExtra("wikiornews", "wiki");
			startActivity(list);
			return true;
		case R.id.menu_save:
			new SavePageTask().execute((Void) null);
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, preferences.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Saves the shown page into the wiki reading list as Newsarticoli saves a news article, and
	 * tells how it went.
	 */
	private class SavePageTask extends AsyncTask<Void, Void, String> {
		String theUrl, title;
		Bitmap screenshot;

		@Override
		protected void onPreExecute() {
			// WebView methods answer only on the UI thread: the page is read here and saved in the
			// background.
			theUrl = myweb.getOriginalUrl();
			title = myweb.getTitle();
			screenshot = Newsarticoli.createScreenshot(wikipedia.this, myweb);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(wikipedia.this).edit();
			editor.putString("downloading", "yes");
			editor.commit();
		}

		@Override
		protected String doInBackground(Void... params) {
			return Newsarticoli.downloadingAndStore(wikipedia.this, myweb, theUrl, title, screenshot, "wiki");
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(wikipedia.this, result, Toast.LENGTH_LONG).show();
		}
	}
}

/*
 * Loads one newspaper page into the WebView and keeps the user on it. onCreate picks the URL from
 * the intent: a saved copy's index.html under external storage for LOAD_OFFLINE, the given URL for
 * LOAD_ONLINE, otherwise the newslist row named by its id. On that last path the desktop URL
 * replaces the mobile one only when the "url" preference is "notmobile" and that URL is non-empty.
 * fillwebview sets zoom and user agent from the same preference, then lays the font and user-agent
 * preferences over them, and onResume lays them on again after the settings screen. Title and
 * progress go to the header views, and each link tapped is handed to Newsarticoli rather than
 * loaded here.
 */
package uk.co.torlaza.wikipedia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a newspaper's front page: from newslist by "_id" (mobile or desktop URL as the "url"
 * preference says), or from the news reading list, saved (LOAD_OFFLINE) or online (LOAD_ONLINE).
 * A link tapped in the page opens in Newsarticoli.
 */
public class News extends Activity {

	String TAG = "newsapp";

	/**
	 * Only opened on the newslist path of onCreate, and null for reading-list intents.
	 */
	private newsadapter mDbHelper;

	String url = null;
	/**
	 * Read once in onCreate; "mobile" gives the mobile scale and agent in fillwebview, and any
	 * other value, the empty default included, gives the desktop ones.
	 */
	String urltype;
	String useragent, fontsize;
	private ProgressBar pd;

	/**
	 * Assigned by fillwebview, which onCreate always reaches, so the menu actions can rely on it.
	 */
	WebView myweb;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menunews, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.home:
			setResult(RESULT_OK);
			finish();
			return true;

		case R.id.copytext:
			// Simulated shift press starts text selection in the WebView
			KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			shiftPressEvent.dispatch(myweb);
			return true;

		case R.id.refresh:
			// The cache mode prefers cached copies, so without clearing the cache the reload would
			// show the same stored page.
			myweb.clearCache(true);
			// fillwebview finds the views again and installs fresh clients each time before it
			// loads the page now shown.
			fillwebview(myweb.getUrl());
			return true;

		// The new font or agent takes effect when this activity resumes after the settings screen
		// closes.
		case R.id.fontsize:
			Intent em = new Intent(this, preferences_news.class);
			startActivity(em);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
		urltype = PreferenceManager.getDefaultSharedPreferences(this).getString("url", "");

		Intent intent = getIntent();
		if (MyReadingListActivity.LOAD_OFFLINE.equals(intent.getAction())) {
			url = "file://" + Environment.getExternalStorageDirectory() + "/wikiencyclopedia/"
					+ intent.getStringExtra("locator") + "/index.html";
		} else if (MyReadingListActivity.LOAD_ONLINE.equals(intent.getAction())) {
			url = intent.getStringExtra("url");
		} else {
			// The adapter's database is shared by every adapter (static), so it is left open for
			// newslist, which closes it.
			mDbHelper = new newsadapter(this);
			mDbHelper.open();
			// A missing id extra falls back to 0.
			Cursor news = mDbHelper.fetchNews(intent.getLongExtra(newsadapter.KEY_ROWID, 0));
			url = news.getString(news.getColumnIndexOrThrow(newsadapter.KEY_URL));
			String urlnomob = news.getString(news.getColumnIndexOrThrow(newsadapter.KEY_URLNOMOB));
			if (urltype.equals("notmobile") && urlnomob != null && urlnomob.length() > 0) {
				url = urlnomob;
			}
			news.close();
		}
		fillwebview(url);
	}

	public void fillwebview(String url) {
		myweb = (WebView) findViewById(R.id.webview);
		pd = (ProgressBar) findViewById(R.id.progressbar_default);

		myweb.getSettings().setJavaScriptEnabled(true);
		// Percent scale matching the screen density: density 1.5 gives 150, so the mobile page
		// opens at that zoom.
		float dispfactor = this.getResources().getDisplayMetrics().density * 100;
		if (urltype.equals("mobile")) {
			myweb.setInitialScale(Math.round(dispfactor));
			myweb.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
		} else {
			// Starts the desktop page at 1 percent, with the wide viewport set below, so it opens
			// zoomed out as far as the WebView allows.
			myweb.setInitialScale(1);
			myweb.getSettings().setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 6.1; pl; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3");
		}
		myweb.getSettings().setBuiltInZoomControls(true);
		myweb.getSettings().setUseWideViewPort(true);
		myweb.getSettings().setAllowFileAccess(true);
		myweb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// Runs after the type-based agent is set, so any user_agent preference other than "normal"
		// replaces it.
		updatePreferencesData();

		myweb.setWebChromeClient(new WebChromeClient() {
			TextView myText = (TextView) findViewById(R.id.textitle);

			public void onReceivedTitle(WebView view, String title) {
				myText.setText(title);
			}

			public void onProgressChanged(WebView view, int progress) {
				// Shows the bar once a load is under way; at 100 it is reset to 0 and hidden for
				// the next load.
				if (progress < 100 && pd.getVisibility() == ProgressBar.INVISIBLE) {
					pd.setVisibility(ProgressBar.VISIBLE);
				}
				pd.setProgress(progress);
				if (progress == 100) {
					pd.setProgress(0);
					pd.setVisibility(ProgressBar.INVISIBLE);
				}
			}
		});

		myweb.setWebViewClient(new WebViewClient() {
			// An article link opens in Newsarticoli, which can save it.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent article = new Intent(News.this, Newsarticoli.class);
				article.putExtra("URL", url);
				startActivity(article);
				// Returning true keeps this WebView from following the link, so the front page
				// stays shown while the article opens in Newsarticoli.
				return true;
			}
		});
		myweb.loadUrl(url);
	}

	private void updatePreferencesData() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		fontsize = prefs.getString("font", "");
		useragent = prefs.getString("user_agent", "normal");
		// "auto" keeps the WebView default; other values are trimmed and parsed, " 18 " giving 18,
		// and a non-number, the empty default included, is ignored.
		if (!fontsize.equals("auto")) {
			try {
				myweb.getSettings().setDefaultFontSize(Integer.parseInt(fontsize.trim()));
			} catch (NumberFormatException nfe) {
			}
		}
		if (!useragent.equals("normal")) {
			myweb.getSettings().setUserAgentString(useragent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lays the current font and agent preferences on again after returning from
		// preferences_news; the scale set in fillwebview is not redone.
		updatePreferencesData();
	}
}

/*
 * Builds the offline-wiki chooser from the local catalog kept in WikiInternalDbHandler. When a
 * network is up, the downloaded catalog is applied to that database before the language spinner is
 * filled. Offline, or when the fetch returns null, the spinner shows what the database already
 * holds. Choosing a language fills the size spinner with that language's rows. The buy button
 * passes the chosen row to download, which may require a purchase before it starts
 * DownloadObserverService and closes.
 */
package wiki.encyclopedia.standalone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.Billing;

import java.util.Locale;

import uk.co.torlaza.wikipedia.DownloadObserverService;
import uk.co.torlaza.wikipedia.R;

import wiki.encyclopedia.standalone.AsyncDBQuery.OnPostExecuteListener;

/**
 * Offers the wikis of the catalog by language and size. A size within the available credits is
 * free, a bigger one has to be bought; the chosen wiki is handed to DownloadObserverService.
 */
public class PurchaseActivity_simple2 extends Activity {
	private static final String CATALOG_URL = "http://config.example/catalog";
	/**
	 * Opened in onCreate and used by each fill and by the catalog update.
	 */
	private WikiInternalDbHandler wh;
	private Spinner spinnerLanguage, spinnerSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_simple_purchase2);
		spinnerLanguage = (Spinner) findViewById(R.id.offline_spinner_language);
		spinnerSize = (Spinner) findViewById(R.id.offline_spinner_narticles);
		wh = new WikiInternalDbHandler(this);
		wh.open();
		spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner's items are rows of the grouped language cursor, so the item is that
				// cursor moved to the chosen position.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				fillSizes(c.getString(c.getColumnIndexOrThrow(WikiInternalDbHandler.KEY_PURCHASE_LANG)));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		findViewById(R.id.purchase_buy_pro_noads_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				download((Cursor) spinnerSize.getSelectedItem());
			}
		});
		if (areWeConnected()) {
			AsyncDBQuery catalog = new AsyncDBQuery();
			catalog.setOnPostExecuteListener(new OnPostExecuteListener() {
				public void executeOnPostExecute(String streamtostring) {
					if (streamtostring != null) {
						// The body is a run of SQL statements separated by '#', executed in order
						// before copyInsertfromDownload; trimming keeps trailing whitespace from
						// becoming one more piece.
						wh.execSQL(streamtostring.trim().split("#"));
						wh.copyInsertfromDownload();
					}
					// Runs on success and failure alike, so a failed fetch still shows the stored
					// catalog.
					fillLanguages();
				}
			});
			catalog.execute(CATALOG_URL);
		} else {
			Toast.makeText(this, "This action requires an internet connection!", Toast.LENGTH_LONG).show();
			fillLanguages();
		}
	}

	private void fillLanguages() {
		SimpleCursorAdapter languages = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
				wh.fetchPurchaseDbLangGrouped(), new String[] { WikiInternalDbHandler.KEY_PURCHASE_LANG },
				new int[] { android.R.id.text1 }, 0);
		languages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Once the spinner selects its first row, onItemSelected fills the sizes for that
		// language.
		spinnerLanguage.setAdapter(languages);
	}

	private void fillSizes(String lang) {
		SimpleCursorAdapter sizes = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
				wh.fetchPurchaseDbByLang(lang), new String[] { WikiInternalDbHandler.KEY_PURCHASE_SIZE },
				new int[] { android.R.id.text1 }, 0);
		sizes.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// The bound column is KEY_PURCHASE_SIZE, so column yields the size: name "Mini", size
			// 250 and 40000 articles show as "Mini, 250 MB, 40000 " followed by the
			// offline_purchase_articles text; Locale.US keeps the digits ASCII.
			public boolean setViewValue(View view, Cursor c, int column) {
				((TextView) view).setText(String.format(Locale.US, "%s, %d MB, %d %s",
						c.getString(c.getColumnIndexOrThrow(WikiInternalDbHandler.KEY_PURCHASE_NAME)),
						c.getInt(column),
						c.getInt(c.getColumnIndexOrThrow(WikiInternalDbHandler.KEY_PURCHASE_NARTICLES)),
						getString(R.string.offline_purchase_articles)));
				return true;
			}
		});
		sizes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSize.setAdapter(sizes);
	}

	private void download(Cursor c) {
		// Null when the size spinner is empty or has nothing selected, and then the click does
		// nothing.
		if (c == null) {
			return;
		}
		String lang = c.getString(c.getColumnIndexOrThrow(WikiInternalDbHandler.KEY_PURCHASE_LANG));
		int size = c.getInt(c.getColumnIndexOrThrow(WikiInternalDbHandler.KEY_PURCHASE_SIZE));
		PreferenceHandler ph = new PreferenceHandler(this);
		// A size within the credits skips billing by short-circuit; a bigger one needs a purchase
		// of SKU "<size>_<lang>", so 250 and "en" give "250_en", and a failed purchase stops here
		// with a toast.
		if ((size > ph.getAvailableCredits())
				&& !Billing.purchase(String.format(Locale.US, "%d_%s", size, lang))) {
			Toast.makeText(this, R.string.offline_error_generic, Toast.LENGTH_LONG).show();
			return;
		}
		Intent service = new Intent(this, DownloadObserverService.class);
		service.putExtra(PreferenceHandler.LANGUAGE, lang);
		service.putExtra(PreferenceHandler.DB_SIZE, size);
		service.putExtra(PreferenceHandler.DB_VERSION,
				c.getInt(c.getColumnIndexOrThrow(WikiInternalDbHandler.KEY_PURCHASE_VERSION)));
		service.putExtra(PreferenceHandler.DB_NAME,
				c.getString(c.getColumnIndexOrThrow(WikiInternalDbHandler.KEY_PURCHASE_NAME)));
		startService(service);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Marks that an offline wiki download has started, committed before the activity finishes.
		editor.putInt("hasoffline", 1);
		editor.commit();
		setResult(RESULT_OK);
		finish();
	}

	private boolean areWeConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo connectivity = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return (connectivity != null) && connectivity.isConnected();
	}
}

/*
 * Main screen of an encyclopedia reader: it connects to one locally installed wiki database and
 * turns search, suggestion, history and in-article link intents into articles shown as HTML in a
 * WebView. handleIntent picks a Mode and asks wh for the article. Stored text goes to
 * displayArticle, whose TransformerAsynk renders it in the background. A miss or a refresh runs
 * AsyncWikiApiQuery and then ArticleParser, which stores the text and calls displayArticle.
 * connectToDB sets language and dbversion, which the API URLs and the render steps read, so a wiki
 * must be connected before intents are handled. Dialogs over the internal wiki list switch
 * language, check or stop downloads and repair corrupt files.
 */
package wiki.encyclopedia.standalone;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import uk.co.torlaza.wikipedia.DownloadObserverService;
import uk.co.torlaza.wikipedia.R;
import uk.co.torlaza.wikipedia.preferences;
import uk.co.torlaza.wikipedia.wikipedia;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
	// activity request result codes
	public static final int PURCHASE_DB = 4;
	/**
	 * Only logged when it comes back in onActivityResult; no activity is started with this code in
	 * this class.
	 */
	public static final int INSPECT_DB_STATUS = 5;

	/**
	 * Coming back with this code re-reads the font size and theme, then replays the current intent
	 * so the article is rendered again.
	 */
	public static final int CHANGE_SETTINGS = 15;
	/**
	 * When this request returns RESULT_OK, a dialog is shown whose button closes this activity.
	 */
	public static final int DOWNLOAD_BASIC = 20;

	/**
	 * Compared with the result code, not the request code: when the purchase screen returns 7, it
	 * is started again with PURCHASE_DB.
	 */
	public static final int RELAUNCH_ACTIVITY = 7;

	/**
	 * Title the similar-articles dialog searches for; showListSimilarArticles2 sets it just before
	 * showDialog, so onPrepareDialog reads the current value.
	 */
	public String nontrovatolisdialog;
	/**
	 * Managed-dialog id handled by onCreateDialog and onPrepareDialog; removeDialog with this id
	 * drops the cached dialog so the next showDialog builds it again.
	 */
	protected static final int LISTDIALOG = 0;
	Dialog histdialog;
	/**
	 * Kept so the cancel listener of the history wait dialog can stop the history load.
	 */
	AsyncTask<Void, Void, ArrayList<WikiItems>> asynkhistory;

	/**
	 * One field shared by the installed-wikis dialog and the similar-articles dialog; it holds
	 * whichever of the two was built last.
	 */
	Dialog listdialog;
	Dialog listInternalDb;
	SearchManager searchmanager;
	ArrayList<String> history;
	String data = "";
	/**
	 * Cursor behind the installed-wikis list. The click handlers and popupStopDownload move it to
	 * the clicked position to read that row, so it must stay open while the list is shown.
	 */
	Cursor dialogCursor;

	/**
	 * Fetched from the system download service on first use, both when a download is queried and
	 * when one is removed.
	 */
	private android.app.DownloadManager dm;
	Cursor similCursor;
	private WebView webview;

	private String mimeType = "text/html; charset=UTF-8";

	/**
	 * Extension of wiki database files, whose names follow size_lang.extension, e.g. 500 and en
	 * give 500_en.wiki.
	 */
	private String dbType = "wiki";

	/**
	 * Created once in the constructor, so onResume registers and onPause unregisters the same
	 * instance.
	 */
	private BroadcastReceiver mIntentReceiver;
	private IntentFilter mIntentFilter;
	/**
	 * The latest download, parse and render tasks are kept so that cancelAllAsyncQueries can stop
	 * them when the activity pauses or a wait dialog is cancelled.
	 */
	private AsyncWikiApiQuery wikiApiQuery = null;
	private ArticleParser articleParser = null;
	/**
	 * Created on first use, then reused by both TransformerAsynk and ArticleParser.
	 */
	private Wiki2HtmlTransformer transformer;

	private TransformerAsynk ta;

	ProgressBar progressBar;
	private String article;

	private String title;
	/**
	 * titlefornewarticles holds the title being fetched online; without a connection it becomes
	 * the search text of the similar-articles dialog.
	 */
	String idfornewarticles, titlefornewarticles;
	private IntentFilter mIntentFilterInterruptDownload;
	/**
	 * Options menu saved by onCreateOptionsMenu; after a wiki is reopened from the list dialog it
	 * is cleared and inflated again.
	 */
	Menu menu2refresh;
	public boolean notYetClosed = false;
	/**
	 * Language codes of the working wikis, possibly repeated; refreshed by connectToWikiDatabase
	 * and cycled through by switchNextLanguage.
	 */
	private ArrayList<String> installedWikis = null;

	/**
	 * Article id and title taken from the latest intent. handleid is a decimal string that the
	 * suggestion and sync paths parse with Integer.valueOf.
	 */
	String handleid = null;
	String handletitle = null;
	/**
	 * Language code of the open wiki. It fills the host of the API and online URLs (en gives
	 * en.wikipedia.org) and the title of the switch-language menu item.
	 */
	String language = null;

	Context mCtx;
	/**
	 * Wait dialog of the history load; a separate field from waitDialog, which showWaitDialog
	 * uses.
	 */
	ProgressDialog waitdialog;

	private WikiDBHandler wh;
	/**
	 * Opened in onCreate before any wiki lookup and closed in onDestroy; the list and download
	 * dialogs open a new one when it is null.
	 */
	private WikiInternalDbHandler wdbh;
	String TAG = "WikiStandalone Main";

	/**
	 * Debug Log calls in this class are guarded by this flag.
	 */
	private boolean logs = false;

	/**
	 * Set when the pending online fetch refreshes an article that is already stored; ArticleParser
	 * then updates the row instead of inserting one, and clears the flag.
	 */
	boolean sync_article = false;
	/**
	 * Format version of the open wiki, set by connectToDB. Below 2, TransformerAsynk runs the full
	 * markup clean-up at render time; from 2 on, ArticleParser cleans fetched text before storing
	 * it and rendering only parses it.
	 */
	private int dbversion = 1;
	/**
	 * Broadcast action sent by popupPleaseWait to ask for the download of a wiki to be started
	 * again.
	 */
	private final String NEW_DOWNLOAD = "wiki.encyclopedia.standalone.NEW_DOWNLOAD";
	/**
	 * Inverse of the theme preference, so an unset preference (false) gives true; handed to the
	 * transformer on every render.
	 */
	private boolean whiteOnBlack = false;
	boolean doubleBackToExitPressedOnce = false;

	/**
	 * The constructor runs before onCreate, so mCtx is the activity itself and the receiver
	 * already exists when onResume first registers it.
	 */
	public MainActivity() {
		mCtx = this;

		mIntentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (logs)
					Log.d("sa BroadcastReceiver",
							"Broadcast Received quitting Activity");
				// The broadcast redraws from the title and article fields through the same
				// background transformer as every other display.
				displayArticle(title, article);
			}
		};
	}

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mCtx);
		SharedPreferences.Editor editor = settings.edit();
		// Records the offline mode in the default preferences on every creation; commit writes it
		// synchronously.
		editor.putString("mode", "wiki_offline");
		editor.commit();

		this.whiteOnBlack = !settings.getBoolean("theme", false);

		// initialize internal db
		wdbh = new WikiInternalDbHandler(this.getApplicationContext());
		// The internal handle must be open before connectToWikiDatabase, which reads the installed
		// list and status rows through it.
		wdbh.open();
		connectToWikiDatabase();


		PreferenceHandler ph = new PreferenceHandler(mCtx);
		// Set up the intent filter. This will be used to register
		// for Intents that meet the filter's criteria
		mIntentFilter = new IntentFilter();
		// The receiver listens only for ARTICLE_READY; the filter is registered in onResume.
		mIntentFilter
				.addAction("wiki.encyclopedia.standalone.ARTICLE_READY");

		searchmanager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Honeycomb and later get the action-bar layout with a SearchView in the menu; earlier
		// versions get a title-less layout with their own search buttons.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mCtx.setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);

			setContentView(R.layout.offline_main_ics);

			webview = (WebView) findViewById(R.id.webview);
			webview.setWebViewClient(new OfflineWikiWebview());
			webview.getSettings().setJavaScriptEnabled(true);
			webview.setBackgroundColor(Color.TRANSPARENT);
			// The start image shows until the first article; handleIntent turns the background
			// white for search intents.
			webview.setBackgroundResource(R.drawable.start3);
			webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			
			ActionBar ab = getActionBar();
			// setHomeButtonEnabled needs Ice Cream Sandwich; the home item opens the online
			// activity in onOptionsItemSelected.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			ab.setHomeButtonEnabled(true); // setting the home button
			}
			ab.setDisplayHomeAsUpEnabled(true);

			// When the system search UI is dismissed, the soft keyboard is toggled through the
			// input method service.
			searchmanager
					.setOnDismissListener(new SearchManager.OnDismissListener() {

						@Override
						public void onDismiss() {

							InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
							mgr.toggleSoftInput(
									InputMethodManager.SHOW_IMPLICIT, 0);

						}
					});
		} else {
			mCtx.setTheme(android.R.style.Theme_Light_NoTitleBar);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.offline_mainprehoney);

			webview = (WebView) findViewById(R.id.webview_offline);
			webview.setWebViewClient(new OfflineWikiWebview());
			webview.getSettings().setJavaScriptEnabled(true);
			webview.setBackgroundColor(Color.TRANSPARENT);
			webview.setBackgroundResource(R.drawable.start3);
			webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

			Button icon = (Button) findViewById(R.id.iconsearcing_offline);
	
			Button searchfinto = (Button) findViewById(R.id.search4_offline);
			icon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			// The search button and a click on the text field both open the system search UI
			// through search().
			searchfinto.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					search();

				}

			});
			AutoCompleteTextView searchac = (AutoCompleteTextView) findViewById(R.id.searchtext_offline);
			searchac.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					search();

				}

			});

			searchmanager
					.setOnDismissListener(new SearchManager.OnDismissListener() {

						@Override
						public void onDismiss() {

							InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
							mgr.toggleSoftInput(
									InputMethodManager.SHOW_IMPLICIT, 0);

						}
					});
		}

		// The WebView does not use its cache for loads.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Set font size from preferences
		SetFontSize();
		Button bb = (Button) findViewById(R.id.bb);
		bb.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// The history is read on a background thread; the task shows a wait dialog
						// first and the list when done.
						asynkhistory = new ShowPopUpHistory().execute();
					}
				});

		Button update = (Button) findViewById(R.id.update);
		update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when an article title is known and a network is up. The new intent
				// carries the article id under update, which handleIntent turns into SYNC_ARTICLE
				// and a fresh API fetch.
				if ((wh != null) && (wh.getTitle() != null)) {

					if (areWeConnected()) {
						
						Intent i = new Intent(getApplicationContext(),
								MainActivity.class);
						i.setAction(Intent.ACTION_SEARCH);
						i.putExtra("update", wh.getArticleId());
						// setIntent makes this the current intent, so a later return from
						// settings, which calls handleIntent(getIntent()), repeats the refresh.
						MainActivity.this.setIntent(i);
						handleIntent(i);

					}
				}
			}
		});
		Button online = (Button) findViewById(R.id.goto_online);
		ph.getPreference(PreferenceHandler.LANGUAGE);
		online.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the article in the online activity only when a network is up; a failure
				// while building the intent is printed and ignored.
				if ((wh != null) && (areWeConnected())) {
					try {
						String title = wh.getTitle();
						String url = String.format(
								"http://%s.wikipedia.org/wiki/%s", language,
								title.replace(" ", "_"));
						Intent goOnline = new Intent(mCtx, wikipedia.class);
						goOnline.setAction(Intent.ACTION_VIEW);
						goOnline.putExtra(SearchManager.QUERY, wh.getTitle());
						goOnline.setData(Uri.parse(url));
						startActivity(goOnline);
					} catch (Exception e) {
						e.printStackTrace();

					}
				}

			}
		});

		// The bar stays hidden until a task publishes a step from 1 to 9. After this setup
		// handleIntent runs, since it needs the webview, the progress bar and the connected wiki.
		progressBar = (ProgressBar) findViewById(R.id.offline_progressbar);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.INVISIBLE);

		// Get the intent, verify the action and get the query
		handleIntent(getIntent());
	}

	private void SetFontSize() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Unset means 16. "Default" or "default" keeps the WebView size. The rest is trimmed and
		// parsed, so " 18 " gives 18, while text such as "large" throws NumberFormatException and
		// leaves the size as it is.
		String setfontsize = pref.getString("font", "16");
		if (setfontsize.equals("Default") || setfontsize.equals("default")) {
			// keep actual size

		} else {
			try {
				int setfontsize2 = Integer.parseInt(setfontsize.trim());
				WebSettings webSettings = webview.getSettings();
				webSettings.setDefaultFontSize(setfontsize2);
			} catch (NumberFormatException nfe) {

			}
		}

	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Saved so that the list dialog can rebuild the menu after it reopens a wiki.
		menu2refresh = menu;

		MenuInflater inflater = getMenuInflater();
		// On Honeycomb and later the SearchView is bound to this activity's searchable
		// configuration, so submitted searches come back through onNewIntent.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			inflater.inflate(R.menu.offline_activity_main, menu);
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			final SearchView mSearchView = (SearchView) menu.findItem(
					R.id.menu_search_wiki).getActionView();

			mSearchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			mSearchView.setIconifiedByDefault(true);
			mSearchView
					.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
						@SuppressLint("NewApi")
						public boolean onSuggestionSelect(int position) {
							return false;
						}

						// The action view is collapsed; returning false lets the system still
						// deliver the suggestion intent.
						public boolean onSuggestionClick(int position) {
							menu.findItem(R.id.menu_search_wiki)
									.collapseActionView();
							return false;
						}

					});
		} else {
			getMenuInflater().inflate(R.menu.offline_menuprehoney, menu);
		}

		// START SERVICE
		if (!isMyServiceRunning(DownloadObserverService.class.getName())) {
			Intent mService = new Intent(mCtx, DownloadObserverService.class);
			startService(mService);
		}

		return true;

	}

	private boolean switchNextLanguage() {
		try {
			PreferenceHandler ph = new PreferenceHandler(mCtx);
			String actualLanguage = ph
					.getPreference(PreferenceHandler.LANGUAGE);
			String nextLanguage = "";

			// Removes repeats while keeping first-seen order, e.g. en, it, en, de becomes en, it,
			// de.
			List<String> installedWikisGrouped = new ArrayList<String>();
			for (int i = 0; i < installedWikis.size(); i++) {
				if (!installedWikisGrouped.contains(installedWikis.get(i)))
					installedWikisGrouped.add(installedWikis.get(i));
			}
			int i = 0;
			// With no installed wiki nextLanguage stays empty. indexOf gives -1 for a language not
			// in the list, which is then followed by the first entry.
			if (installedWikisGrouped.size() > 0) {
				i = installedWikisGrouped.indexOf(actualLanguage);

				// Wraps around: with en, it, de and current de (index 2 = size - 1) the next is
				// en; with current it the next is de.
				if (installedWikisGrouped.size() - 1 == i) {
					nextLanguage = installedWikisGrouped.get(0).toString();
				} else {
					nextLanguage = installedWikisGrouped.get(i + 1).toString();
				}

			}
			// -1 and 0 remain when the handler returns no row for the language.
			int newRowId = -1;
			int size = 0;
			Cursor c = wdbh.fetchMoreSizeWikiDbByLang(nextLanguage);
			if (c != null && c.isFirst()) {
				newRowId = c.getInt(c
						.getColumnIndexOrThrow("_id"));
				size = c.getInt(c
						.getColumnIndexOrThrow("size"));
			}
			c.close();

			ph.setPreference(PreferenceHandler.LANGUAGE, nextLanguage);

			// The open row is demoted to DB_OK and the new row promoted to OPEN_DB, so one row
			// holds the open status. With no open row the method returns false before any file is
			// opened.
			Cursor oc = wdbh
					.fetchWikiDbWith(WikiInternalDbHandler.OPEN_DB);
			if (oc.moveToFirst()) {
				int oldRowId = oc.getInt(oc
						.getColumnIndexOrThrow("_id"));
				oc.close();
				wdbh.updateWikiDbStatus(oldRowId,
						WikiInternalDbHandler.DB_OK);
				wdbh.updateWikiDbStatus(newRowId,
						WikiInternalDbHandler.OPEN_DB);
			} else {
				oc.close();
				return false;
			}

			// Builds the file name from the row, e.g. size 500 and de give 500_de.wiki.
			String dbFile = String.format(Locale.US, "%d_%s.%s",
					size, nextLanguage, dbType);
			connectToDB(dbFile);
			language = nextLanguage;

		} catch (SQLException e) {
			// An SQLException from the handler or from connectToDB, including a failed integrity
			// check, makes the method return false.
			e.printStackTrace();
			try {
				return false;
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}

		return true;

	}

	// return the language of each working wiki
	private ArrayList<String> getListOfInstalledLanguages() {
		// Collects the lang column of every row. An empty cursor gives an empty list, and the
		// cursor is closed either way.
		Cursor c = wdbh.fetchAllWorkingWiki();
		ArrayList<String> langs = new ArrayList<String>();
		if (c.moveToFirst()) {
			langs.add(c.getString(c
					.getColumnIndexOrThrow("lang")));
			while (c.moveToNext()) {
				langs.add(c
						.getString(c
								.getColumnIndexOrThrow("lang")));
			}
		}
		c.close();

		return langs;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Home leaves for the online activity and finishes this one, so back does not return here.
		case android.R.id.home:

			Intent online = new Intent(MainActivity.this.getApplicationContext(),
					wikipedia.class);
			startActivity(online);
			MainActivity.this.finish();
			break;
		// The preferences screen returns under CHANGE_SETTINGS, where font and theme are applied
		// again.
		case R.id.preferences:
			trackView("/offline_settings");
			Intent settingsActivity = new Intent(getBaseContext(),
					preferences.class);
			startActivityForResult(settingsActivity,
					MainActivity.CHANGE_SETTINGS);
			break;
		case R.id.menu_download_wiki:
			// Purchasing needs a network; without one only a toast is shown.
			if (areWeConnected()) {
				Intent download = new Intent(this.mCtx, PurchaseActivity_simple2.class);
				startActivityForResult(download, MainActivity.PURCHASE_DB);
			} else {
				Toast.makeText(this.getApplicationContext(),
						"This action requires an internet connection!",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_switch_language:
			if (switchNextLanguage()) {
				PreferenceHandler ph = new PreferenceHandler(mCtx);
				// The item title shows the new language code on Honeycomb and later, with a
				// "Language " prefix on older versions.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					item.setTitle(ph
							.getPreference(PreferenceHandler.LANGUAGE));
				} else {
					item.setTitle("Language "
							+ ph.getPreference(PreferenceHandler.LANGUAGE));
				}
			}
			break;
		case R.id.menu_check_db_status:
			showListInternalDB();
			break;
		case R.id.menu_search_on_page:
			// The in-page find dialog exists only from Honeycomb on; older versions do nothing
			// here.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webview.showFindDialog(null, true);
			}
			break;
		}

		// true is returned for every item, including ones no case matches.
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_switch_language);
		if (logs)
			Log.d(TAG, "Prepare Menu " + language);
		// The menu title follows the language field each time the menu is shown.
		item.setTitle(language);

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first, so later getIntent calls, such as the replay after settings, see
		// this intent.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * How handleIntent classifies an intent. FRESH_START is the default for intents that are not
	 * searches and leaves the screen as it is.
	 */
	private enum Mode {
		USER_CLICK_SEARCH, SUGGESTION_CLICK, WIKI_CROSSLINK, NOT_HANDLED, FRESH_START, SEARCH_FROM_HISTORY, SYNC_ARTICLE
	};

	private void handleIntent(Intent intent) {
		// Stays FRESH_START unless the action is ACTION_SEARCH; the if chain below then acts on
		// the chosen mode.
		Mode mode = Mode.FRESH_START;

		// intercept this intent and cancel notification
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Intents sent from a notification carry its id, and that notification is cancelled on
			// arrival.
			if (extras.containsKey("notificationId")) {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager
						.cancel(extras.getInt("notificationId"));
			}
		}

		// QUERY with EXTRA_DATA_KEY gives SUGGESTION_CLICK, or SEARCH_FROM_HISTORY when app_data
		// is also present. QUERY with USER_QUERY gives USER_CLICK_SEARCH. link with EXTRA_DATA_KEY
		// gives WIKI_CROSSLINK, or SYNC_ARTICLE with update. update alone gives SYNC_ARTICLE.
		// QUERY with neither of its partners keeps FRESH_START.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// Replaces the start image so the rendered article sits on white.
			webview.setBackgroundColor(Color.WHITE);

			if (extras != null) {
				if (extras.containsKey(SearchManager.QUERY)) {
					// handleid is the article id
					handleid = intent.getStringExtra(SearchManager.QUERY);

					if (extras
							.containsKey(SearchManager.EXTRA_DATA_KEY)) {
						handletitle = intent
								.getStringExtra(SearchManager.EXTRA_DATA_KEY);
						mode = Mode.SUGGESTION_CLICK;

						if (extras.containsKey("app_data")) {
							// a click on an item of the history list
							mode = Mode.SEARCH_FROM_HISTORY;
						}
					} else if (extras
							.containsKey(SearchManager.USER_QUERY)) {

						handletitle = intent.getExtras()
								.get(SearchManager.USER_QUERY).toString();
						// USER_QUERY is read with toString, so any stored type works.
						mode = Mode.USER_CLICK_SEARCH;
					} 
				} else if (extras.containsKey("link")
						&& extras
								.containsKey(SearchManager.EXTRA_DATA_KEY)) {
					mode = Mode.WIKI_CROSSLINK;
					handletitle = intent
							.getStringExtra(SearchManager.EXTRA_DATA_KEY);
					// A link intent that also carries update refreshes the linked article online
					// instead of reading it locally.
					if (extras.containsKey("update")) {
						mode = Mode.SYNC_ARTICLE;
						sync_article = true;
					}
					
				} else if (extras.containsKey("update")) {
					// a click on the refresh button
					sync_article = true;
					// The id is read as an int; a missing or non-int value gives -1, which counts
					// as not handled and is reported to the tracker.
					int id = intent.getIntExtra("update", -1);
					if (id != -1) {
						handleid = Integer.toString(id);
						mode = Mode.SYNC_ARTICLE;
					} else {
						mode = Mode.NOT_HANDLED;
						trackView("Error 21: update on id = -1");
					}
				} else {
					mode = Mode.NOT_HANDLED;
					trackView("Error 21: extras != null not search, link, update");
				}
			} else {
				mode = Mode.NOT_HANDLED;
				trackView("Error 21: extras null");
			}

		}

		// Suggestions carry the article id in handleid, which must be numeric since
		// Integer.valueOf throws NumberFormatException otherwise.
		if (mode == Mode.SUGGESTION_CLICK) {
			if (wh == null)
				wh = new WikiDBHandler(mCtx);
			wh.setArticleId(Integer.valueOf((handleid)));
			wh.retrieveArticleById(handleid, 0);

			// When the text is stored it is shown at once, and the id is set again from a lookup
			// by title.
			if (wh.isArticleInDb()) {
				displayArticle(handletitle, wh.getArticle());
				wh.setArticleId(wh.retrieveIDByTitle(handletitle));
				wh.setArticleTitle(handletitle);

			} else {
				this.titlefornewarticles = wh.getTitle();

				// Spaces become '+', Uri.encode turns '+' into %2B and the replace turns it back.
				// For example, "A & B" gives A+&+B, then A%2B%26%2BB, then A+%26+B.
				String q = wh.getTitle().replace(" ", "+");
				String url = String
						.format(Locale.US,
								"https://%s.wikipedia.org/w/api.php?format=xml&action=query&titles=%s&prop=revisions&rvprop=content",
								language, Uri.encode(q).replace("%2B", "+"));

				if (this.logs)
					Log.d(TAG, url);
				// The API is queried only when a network is up on Froyo or later; otherwise the
				// dialog of similar stored titles is shown.
				if (areWeConnected()
						&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					wikiApiQuery = (AsyncWikiApiQuery) new AsyncWikiApiQuery()
							.execute(url);

				} else
					showListSimilarArticles2(titlefornewarticles);

			}

		}

		else if (mode == Mode.SEARCH_FROM_HISTORY) {
			if (wh == null)
				wh = new WikiDBHandler(mCtx);
			// History items are shown from the store without an isArticleInDb check.
			wh.retrieveArticleById(handleid, 1);
			displayArticle(handletitle, wh.getArticle());
			wh.setArticleId(wh.retrieveIDByTitle(handletitle));
			wh.setArticleTitle(handletitle);
		} else if (mode == Mode.USER_CLICK_SEARCH
				|| mode == Mode.WIKI_CROSSLINK) {
			if (wh == null)
				wh = new WikiDBHandler(mCtx);
			// Typed searches and in-article links are looked up by title.
			wh.retrieveArticleByTitle(handletitle);
			if (wh.isArticleInDb()) {
				// A similar-articles dialog still open from an earlier miss is removed before the
				// article is shown.
				if (listdialog != null)
					this.removeDialog(MainActivity.LISTDIALOG);
				displayArticle(wh.getTitle(), wh.getArticle());
				try {
					// handleid follows the stored id; when the lookup throws it becomes "error".
					handleid = String.valueOf(wh
							.retrieveIDByTitle(handletitle));
				} catch (Exception e) {
					e.printStackTrace();
					handleid = "error";
				}
			} else {
				// A miss keeps the title so that the similar-articles dialog can search for it
				// when the fetch cannot run.
				this.titlefornewarticles = handletitle;
				// chiama l'asynk task
				String q = handletitle.replace(" ", "+");
				String url = String
						.format(Locale.US,
								"https://%s.wikipedia.org/w/api.php?format=xml&action=query&titles=%s&prop=revisions&rvprop=content",
								language, Uri.encode(q).replace("%2B", "+"));

				if (this.logs)
					Log.d(TAG, url);
				if (areWeConnected()
						&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					if (listdialog != null)
						this.removeDialog(MainActivity.LISTDIALOG);
					wikiApiQuery = (AsyncWikiApiQuery) new AsyncWikiApiQuery()
							.execute(url);

				} else {
					showListSimilarArticles2(titlefornewarticles);

				}

			}
		} else if (mode == Mode.NOT_HANDLED || mode == Mode.FRESH_START) {
			// nothing to do
		} else if (mode == Mode.SYNC_ARTICLE) {
			if (wh == null)
				wh = new WikiDBHandler(mCtx);
			// The title is looked up from the numeric id, and the URL below is built from
			// wh.getTitle() in the same way as in the other paths.
			this.titlefornewarticles = wh.retrieveTitleArticleByid(Integer
					.valueOf(handleid));
			String q = wh.getTitle().replace(" ", "+");
			String url = String
					.format(Locale.US,
							"https://%s.wikipedia.org/w/api.php?format=xml&action=query&titles=%s&prop=revisions&rvprop=content",
							language, Uri.encode(q).replace("%2B", "+"));

			if (this.logs)
				Log.d(TAG, url);
			// A refresh needs a network; without one a warning dialog is shown and the stored text
			// stays.
			if (areWeConnected() && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				wikiApiQuery = (AsyncWikiApiQuery) new AsyncWikiApiQuery()
						.execute(url);
			} else {
				complain(getResources().getString(
						R.string.offline_error_not_online));
			}

		} else {
			complain(getResources().getString(R.string.offline_error_generic));

		}
	}

	/**
	 * Build, for the API query, every variant of a title in which the words
	 * after the first are either capitalized or not. The variants are joined
	 * by "%7C" ("|"), as in
	 * http://en.wikinews.org/w/api.php?format=xml&action=query&titles=iPad|iphone&prop=revisions&rvprop=content
	 * 
	 * @param title
	 *            the query string
	 * 
	 * @return the encoded query
	 */
	@SuppressWarnings("unused")
	private String formatTitle(String title) {
		// Example: "New York city" is lowered and capitalized to New york city, giving 3 tokens
		// and comb(2), so four variants follow; "01" keeps york low and makes City upper. The
		// title must be non-empty, with words separated by single spaces, since capitalize reads
		// each token's first character.
		String[] tokens = this.capitalize(title.toLowerCase()).split(" ");
		StringBuilder mq = new StringBuilder();
		// One pattern character per word after the first, so the first word keeps its capital.
		ArrayList<String> c = comb(tokens.length - 1);

		for (int i = 0; i < c.size(); i++) {
			for (int j = 0; j < c.get(i).length(); j++) {
				// 0x30 is the character '0' and 0x31 is '1'; each pattern position sets the case
				// of the matching word, so a token changed by one pattern is reset by the next.
				if (c.get(i).codePointAt(j) == 0x30) {
					tokens[j + 1] = this.uncapitalize(tokens[j + 1]);
				} else if (c.get(i).codePointAt(j) == 0x31) {
					tokens[j + 1] = this.capitalize(tokens[j + 1]);
				}
			}
			// Each variant is appended followed by %7C.
			concatenate(tokens, mq);
		}

		String q = mq.toString();
		// Drops the trailing %7C (three characters), so New%20york%20city%7CNew%20york%20City ends
		// without a separator.
		return q.substring(0, q.length() - 3);
	}

	/**
	 * Support method of Format. Concatenate all tokens
	 * 
	 * @param tokens
	 *            is what we want to concatenate
	 * @param sb
	 *            the builder the tokens are appended to
	 * 
	 */
	private void concatenate(String[] tokens, StringBuilder sb) {
		// Words are joined with %20, the encoded space, and each variant ends in %7C, the encoded
		// '|'.
		for (int i = 0; i < tokens.length; i++) {
			sb.append(tokens[i]);
			if (i < tokens.length - 1) {
				sb.append("%20");
			}
		}
		sb.append("%7C");

	}

	/**
	 * Support method of Format. Capitalize a token
	 * 
	 * @param tok
	 *            the token
	 * 
	 * @return capital string
	 */
	private String capitalize(String tok) {
		// Precondition: tok is at least one character long; substring(0, 1) throws on an empty
		// token.
		return new StringBuilder(tok.substring(0, 1).toUpperCase()).append(
				tok.substring(1)).toString();
	}

	/**
	 * Support method of Format. Uncapitalize a token
	 * 
	 * @param tok
	 *            the token
	 * 
	 * @return uncapital string
	 */
	private String uncapitalize(String tok) {
		// Same precondition as capitalize: an empty token throws.
		return new StringBuilder(tok.substring(0, 1).toLowerCase()).append(
				tok.substring(1)).toString();
	}

	/**
	 * Support method of Format. Build all possible combination of tokens .
	 * Given a Q words string the total number of combination is 2^(Q-1). Zero
	 * (0) on index i implies position i-th token is lowcase, one (1) implies it
	 * is uppercase
	 * 
	 * @param n
	 *            is an integer
	 * 
	 * @return an array with all possible combination as a string with only 0
	 *         and 1; for n other than 2, 3 and 4 the list holds a single
	 *         string of n ones
	 */
	private ArrayList<String> comb(int n) {
		ArrayList<String> al = new ArrayList<String>();

		// Lists are written out only for 2, 3 and 4, giving 4, 8 and 16 patterns.
		if (n == 4) {
			al.add("0000");
			al.add("0001");
			al.add("0010");
			al.add("0011");
			al.add("0100");
			al.add("0101");
			al.add("0110");
			al.add("0111");
			al.add("1000");
			al.add("1001");
			al.add("1010");
			al.add("1011");
			al.add("1100");
			al.add("1101");
			al.add("1110");
			al.add("1111");
		} else if (n == 3) {
			al.add("000");
			al.add("001");
			al.add("010");
			al.add("011");
			al.add("100");
			al.add("101");
			al.add("110");
			al.add("111");
		} else if (n == 2) {
			al.add("00");
			al.add("01");
			al.add("10");
			al.add("11");
		} else {
			// Any other n gives a single pattern of n ones: a one-word title (n = 0) gives an
			// empty pattern and the title once, n = 1 gives "1", and 5 or more gives only the
			// all-capitals variant.
			StringBuilder sb = new StringBuilder(n);
			for (int i = 0; i < n; i++) {
				sb.append("1");
			}
			al.add(sb.toString());
			return al;
		}

		return al;
	}

	/**
	 * Display the article content in a webview.
	 * 
	 * 
	 * @param title
	 *            the title of the wiki article
	 * @param article
	 *            The data article content
	 */
	private void displayArticle(String title, String article) {
		// ta keeps the new task so cancelAllAsyncQueries can stop it; the title and text travel as
		// params[0] and params[1].
		ta = (TransformerAsynk) new TransformerAsynk().execute(title, article);

	}

	/**
	 * Called from onProgressUpdate, so it runs on the UI thread.
	 */
	private void setProgressPercent(Integer progress) {
		progressBar.setProgress(progress);
	}

	/**
	 * Instructs the UI to open a page within the app
	 * 
	 * @param url
	 */
	public void showPage(String url) {
		// Loads a URL into the article WebView.
		webview.loadUrl(url);
	}

	/**
	 * Loads a string of markup directly with the given MIME type and encoding.
	 */
	public void showPage(String data, String mimetype, String encoding) {
		webview.loadData(data, mimetype, encoding);
	}

	private void pasteAndUseDb() {
		// The pieces are joined in list order, so their names must sort as the pieces of the file
		// do.
		ArrayList<String> files = new ArrayList<String>();
		files.add("xaa");
		files.add("xab");
		files.add("xac");
		catDownloadedFiles(files, "200_nl.wiki");

		if (wdbh == null) {
			wdbh = new WikiInternalDbHandler(mCtx);
			wdbh.open();
		}
		// Registers the joined file as a 200 MB nl wiki with status DB_OK, version 1 and no
		// download id (-1).
		this.wdbh.insertWikiDb("nl", 200, -1,
				WikiInternalDbHandler.DB_OK, 1);

		String dbFile = String.format(Locale.US, "%d_%s.wiki", 200, "nl");
		try {
			// The pieces are deleted only when connectToDB succeeds; an SQLException leaves them
			// in place.
			connectToDB(dbFile);

			String dir = Environment.getExternalStorageDirectory()
					+ File.separator + "WikiApp" + File.separator;

			for (int i = 0; i < files.size(); i++) {
				File f = new File(dir + files.get(i));
				f.delete();
			}
		} catch (SQLException e) {

		}
	}

	private boolean catDownloadedFiles(ArrayList<String> pieces, String outFile) {
		// Pieces and output live in the WikiApp directory of external storage.
		String dir = Environment.getExternalStorageDirectory()
				+ File.separator + "WikiApp" + File.separator;
		int i = 0;
		boolean ret = true;
		try {
			OutputStream out = new FileOutputStream(new File(dir + outFile));
			// Each piece is copied in 1024-byte blocks and appended to the one output stream.
			for (i = 0; i < pieces.size(); i++) {
				InputStream in = new FileInputStream(new File(dir
						+ pieces.get(i)));
				if (this.logs)
					Log.d(TAG, "pasting " + pieces.get(i));

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
			}
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			if (this.logs)
				Log.e(TAG, "Error pasting " + pieces.get(i));
			ret = false;
		}
		// i reaches the piece count only when the loop ends; an exception leaves i at the failing
		// piece. For example, with xaa, xab, xac and xab missing, i is 1 and false is returned.
		if (i != pieces.size()) {
			if (this.logs)
				Log.e(TAG, "Some error prevented all files to be pasted");
			ret = false;
		}
		return ret;
	}

	private void search() {
		// Opens the system search UI with no initial query and no app data.
		this.startSearch(null, false, null, false);
		// Keeps the soft keyboard hidden when the window takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history and position in the bundle.
		webview.saveState(outState);
	}

	@Override
	protected void onPause() {

		// Must mirror registerReceiver in onResume; the receiver is only active between resume and
		// pause.
		unregisterReceiver(mIntentReceiver);
		// Pending and running download, parse and render tasks are cancelled on every pause.
		cancelAllAsyncQueries();

		super.onPause();
	}

	@Override
	protected void onResume() {
		
		// Registered on each resume with the ARTICLE_READY filter built in onCreate.
		registerReceiver(mIntentReceiver, mIntentFilter);
		super.onResume();

	}

	@Override
	protected void onDestroy() {

		this.notYetClosed = false;
		// The internal handle is closed only when it was opened.
		if (this.wdbh != null)
			this.wdbh.close();
		super.onDestroy();
	}

	private void cancelAllAsyncQueries() {
		// A task is cancelled only while it is pending or running, with interruption allowed;
		// finished tasks and null fields are left alone. A cancelled pending task never starts.
		if (wikiApiQuery != null) {
			if (wikiApiQuery.getStatus() == AsyncTask.Status.RUNNING) {
				if (this.logs)
					android.util.Log.d("Suggestion", "cancel previous");
				wikiApiQuery.cancel(true);
			} else if (wikiApiQuery.getStatus() == AsyncTask.Status.PENDING) {
				if (this.logs)
					android.util.Log.d("Suggestion", "cancel previous");
				wikiApiQuery.cancel(true);
			}

		}
		if (articleParser != null) {
			if (articleParser.getStatus() == AsyncTask.Status.RUNNING) {
				if (this.logs)
					android.util.Log.d("Suggestion", "cancel previous");
				articleParser.cancel(true);

			} else if (articleParser.getStatus() == AsyncTask.Status.PENDING) {
				if (this.logs)
					android.util.Log.d("Suggestion", "cancel previous");
				articleParser.cancel(true);
			}
		}
		if (ta != null) {
			if (ta.getStatus() == AsyncTask.Status.RUNNING) {
				if (this.logs)
					android.util.Log.d("Suggestion", "cancel previous");
				ta.cancel(true);

			} else if (ta.getStatus() == AsyncTask.Status.PENDING) {
				if (this.logs)
					android.util.Log.d("Suggestion", "cancel previous");
				ta.cancel(true);
			}
		}

	}

	private void createNewIntent(String article, boolean trigger, Bundle extras) {
		// From Honeycomb on, the title goes under EXTRA_DATA_KEY of an ACTION_SEARCH intent; older
		// versions put it under QUERY of an intent with no action.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Intent i = new Intent(Intent.ACTION_SEARCH);
			i.putExtra(SearchManager.EXTRA_DATA_KEY, article);
			if (extras != null)
				i.putExtras(extras);
			this.setIntent(i);
		} else {
			Intent i = new Intent();
			i.putExtra(SearchManager.QUERY, article);
			if (extras != null)
				i.putExtras(extras);
			this.setIntent(i);
		}

		// With trigger set, the intent goes through onNewIntent and so through handleIntent at
		// once; otherwise it only becomes the current intent.
		if (trigger)
			this.onNewIntent(this.getIntent());

	}

	private ProgressDialog waitDialog = null;

	public void showWaitDialog(boolean display, String loading) {
		// Without a message the default loading text is used.
		if (loading == null)
			loading = "Loading from Wikipedia...";
		// A call that would not change the state does nothing: showing while shown or hiding while
		// hidden.
		if (waitDialog != null) {
			if (display == false) {
				waitDialog.dismiss();
				waitDialog = null;
			}
		} else {
			if (display == true) {
				// The dialog can be cancelled only while an API query is pending or running;
				// cancelling it stops every background task.
				boolean cancelable = false;
				waitDialog = ProgressDialog.show(mCtx, "",
						loading, true);
				if (wikiApiQuery != null) {

					if (wikiApiQuery.getStatus() == AsyncTask.Status.RUNNING) {
						if (this.logs)
							android.util.Log.d("Suggestion", "cancel previous");

						cancelable = true;

					} else if (wikiApiQuery.getStatus() == AsyncTask.Status.PENDING) {
						if (this.logs)
							android.util.Log.d("Suggestion", "cancel previous");
						cancelable = true;
					}
				}

				waitDialog.setCancelable(cancelable);
				waitDialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						cancelAllAsyncQueries();
					}

				});
			}
		}
	}

	public boolean areWeConnected() {
		// Connected means an active network that reports isConnected; no active network counts as
		// offline.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo connectivity = connectivityManager.getActiveNetworkInfo();
		boolean connected = false;
		if (connectivity != null) {
			connected = connectivity.isConnected();
		}
		// Arms the lost-connection dialog of checkNetworkStatus once a connection has been seen.
		if (connected)
			showNoConnectivityToast = true;
		return connected;

	}

	/**
	 * Starts false, so checkNetworkStatus shows its dialog only after a connection was seen and
	 * then lost, and it is disarmed again after showing.
	 */
	private boolean showNoConnectivityToast = false;

	public void checkNetworkStatus() {
		// The quit button finishes this activity; continue only dismisses the dialog.
		if ((!areWeConnected()) && showNoConnectivityToast) {
			AlertDialog.Builder networkDialog = new AlertDialog.Builder(this);
			networkDialog.setMessage(R.string.offline_check_network_connectivity);

			networkDialog
					.setPositiveButton(
							R.string.offline_quit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									MainActivity.this.finish();
								}
							});
			networkDialog
					.setNegativeButton(
							R.string.offline_continue_anyway,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

			AlertDialog alert = networkDialog.create();
			alert.show();

			showNoConnectivityToast = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of closing; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String title = "Wiki Encyclopedia Offline";
			String message = "Exit?";

			AlertDialog.Builder ad;
			ad = new AlertDialog.Builder(this);
			ad.setTitle(title);
			ad.setMessage(message);

			// Cancel Button
			ad.setNegativeButton("CANCEL",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			// Ok Button
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// RESULT_OK is set before finish, so a caller waiting for a result receives
					// it.
					setResult(RESULT_OK);
					dialog.dismiss();

					finish();

				}
			});

			// The dialog cannot be dismissed with back, so one of the two buttons must be chosen.
			ad.setCancelable(false);

			AlertDialog adc = ad.create();
			adc.show();
		} else {
			return super.onKeyDown(keyCode, event);
		}

		// Returning true consumes the back key, so the activity does not close until OK is
		// pressed.
		return true;
	}

	private void complain(String complaint) {
		// Shows the message in a dialog with one button that only dismisses it.
		AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
		ab.setMessage(complaint);
		ab.setTitle("Warning");

		ab.setPositiveButton(R.string.offline_continue_anyway,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = ab.create();
		alert.show();
	}

	/**
	 * Handles the results of the purchase, download and settings activities.
	 * 
	 * @param requestCode
	 *            request code
	 * @param resultCode
	 *            result code
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (this.logs)
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode
					+ "," + data);
		if (requestCode == PURCHASE_DB) {
			// A completed purchase closes this screen.
			if (resultCode == RESULT_OK)
				finish();
			if (resultCode == RELAUNCH_ACTIVITY) {
				Intent d1 = new Intent(this.getApplicationContext(), PurchaseActivity_simple2.class);
				startActivityForResult(d1, PURCHASE_DB);
			}
		} else if (requestCode == DOWNLOAD_BASIC) {
			// Success shows a dialog whose button finishes this activity.
			if (resultCode == RESULT_OK) {

				AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
				ab.setMessage(R.string.offline_downloading);
				ab.setTitle("Congratulations");
				ab.setPositiveButton(R.string.offline_continue_anyway,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								MainActivity.this.finish();
							}
						});

				AlertDialog alert = ab.create();
				alert.show();

			}

		} else if (requestCode == INSPECT_DB_STATUS) {
			if (this.logs)
				Log.d(TAG, "DbStatus seen" + Integer.toString(resultCode));

		} else if (requestCode == CHANGE_SETTINGS) {
			// SetFontSize and the theme flag are applied before the replay below, so the new
			// render uses both.
			this.SetFontSize();

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			this.whiteOnBlack = !pref.getBoolean("theme", false);
			
			// Replays the current intent; a search renders its article again with the new
			// settings.
			handleIntent(this.getIntent());

		}

	}

	/**
	 * Try to establish connection to the open sqlite database installed.
	 * On failure show the list of the internal wikis if one is downloading
	 * or its download failed; if even that fails, diagnose the wiki.
	 */
	private void connectToWikiDatabase() {
		// The installed languages are re-read on every call, so switchNextLanguage sees wikis
		// added since.
		this.installedWikis = getListOfInstalledLanguages();
		try {
			String dbFile = getOpenDatabase();
			connectToDB(dbFile);
		} catch (SQLException e1) {
			e1.printStackTrace();
			try {
				// When no wiki opens, a wiki that is downloading, or else one whose download
				// failed, brings up the list dialog; with neither, or when this check throws,
				// popupWikiDiagnosis runs.
				Cursor cDown = wdbh
						.fetchWikiDbWith(WikiInternalDbHandler.DB_DOWNLOADING);
				if (cDown.moveToFirst()) {
					showListInternalDB();
				} else {
					cDown.close();
					cDown = wdbh
							.fetchWikiDbWith(WikiInternalDbHandler.DB_DOWNLOAD_FAILED);
					if (cDown.moveToFirst()) {
						showListInternalDB();
					} else {
						popupWikiDiagnosis("");
					}
				}
				cDown.close();
				
			} catch (SQLException e2) {
				e2.printStackTrace();
				popupWikiDiagnosis("");
			}

		}

	}

	/**
	 * Get the database to be open at startup of activity
	 * 
	 * @return the file name of the database
	 * 
	 * @throws SQLException
	 */

	public String getOpenDatabase() throws SQLException {
		// Returns the file name of the wiki to open, e.g. 500_en.wiki, writes its language to the
		// preference and the language field, and throws SQLException when no usable row exists.
		String filename = "";
		PreferenceHandler ph = new PreferenceHandler(mCtx);

		// The three branches depend on this result: -1, -2 or any other value.
		int n = this.wdbh.checkIfOneWikiDbIsOpen();
		// With -1, the first DB_OK row is marked OPEN_DB and used; with no DB_OK row, "No database
		// was found." is thrown.
		if (n == -1) {
			Cursor mCursor = wdbh
					.fetchWikiDbWith(PreferenceHandler.DB_OK);

			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				if (mCursor.isFirst()) {
					String lang = mCursor
							.getString(mCursor
									.getColumnIndexOrThrow("lang"));
					Integer size = mCursor
							.getInt(mCursor
									.getColumnIndexOrThrow("size"));
					Integer version = mCursor
							.getInt(mCursor
									.getColumnIndexOrThrow("version"));
					Integer id = mCursor
							.getInt(mCursor
									.getColumnIndexOrThrow("_id"));

					// The row is rewritten with download id -1 and status OPEN_DB, keeping its
					// language, size and version.
					this.wdbh.updateWikiDb(id, lang, size, -1,
							PreferenceHandler.OPEN_DB,version);
					filename = String.format(Locale.US, "%d_%s.%s", size,
							lang, dbType);

					ph.setPreference(PreferenceHandler.LANGUAGE, lang);
					language = lang;

				}

			} else {
				mCursor.close();

				throw new SQLException("No database was found.");
			}
			mCursor.close();
		} else if (n == -2) {
			// With -2, the first open row is kept and used, and every further open row is set back
			// to DB_OK, keeping its download id.
			Cursor mCursor = wdbh.fetchWikiDbWith(PreferenceHandler.OPEN_DB);
			mCursor.moveToFirst();
			if (mCursor.isFirst()) {
				String lang = mCursor
						.getString(mCursor
								.getColumnIndexOrThrow("lang"));
				Integer size = mCursor
						.getInt(mCursor
								.getColumnIndexOrThrow("size"));
				Integer version = mCursor
						.getInt(mCursor
								.getColumnIndexOrThrow("version"));

				Integer id = mCursor
						.getInt(mCursor
								.getColumnIndexOrThrow("_id"));
				this.wdbh.updateWikiDb(id, lang, size, -1,
						PreferenceHandler.OPEN_DB,version);
				filename = String.format(Locale.US, "%d_%s.%s", size, lang,
						dbType);

				ph.setPreference(PreferenceHandler.LANGUAGE, lang);
				language = lang;
				while (mCursor.moveToNext()) {
					lang = mCursor
							.getString(mCursor
									.getColumnIndexOrThrow("lang"));
					size = mCursor
							.getInt(mCursor
									.getColumnIndexOrThrow("size"));
					version = mCursor
							.getInt(mCursor
									.getColumnIndexOrThrow("version"));
					id = mCursor
							.getInt(mCursor
									.getColumnIndexOrThrow("_id"));

					Integer did = mCursor
							.getInt(mCursor
									.getColumnIndexOrThrow("downloadid"));

					// Later rows keep their download id and version; only the status changes.
					this.wdbh.updateWikiDb(id, lang, size, did,
							PreferenceHandler.DB_OK, version);
				}
			}
			mCursor.close();
		} else {
			// Any other result reads the first open row without changing it; no open row throws
			// "Database not found".
			Cursor mCursor = wdbh.fetchWikiDbWith(PreferenceHandler.OPEN_DB);
			mCursor.moveToFirst();
			if (mCursor.isFirst()) {
				String lang = mCursor
						.getString(mCursor
								.getColumnIndexOrThrow("lang"));
				Integer size = mCursor
						.getInt(mCursor
								.getColumnIndexOrThrow("size"));
				Integer version = mCursor
						.getInt(mCursor
								.getColumnIndexOrThrow("version"));

				// For size 1000 and lang it the name is 1000_it.wiki.
				filename = String.format(Locale.US, "%d_%s.%s", size, lang,
						dbType);

				ph.setPreference(PreferenceHandler.LANGUAGE, lang);
				if (this.logs)
					Log.d(TAG, "Open DB " + lang);
				language = lang;
			} else {
				mCursor.close();
				throw new SQLException("Database not found");
			}
			mCursor.close();
		}
		return filename;
	}



	/**
	 * Warning dialog popup shown when no wiki is found in the internal
	 * database list.
	 * Two options for user to choice:
	 * <ol>
	 * <li>close the application</li>
	 * <li>buy a database Wiki</li>
	 * </ol> 
	 */
	private void popupAskToBuySomeDB() {
		AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
		ab.setMessage(getResources().getString(R.string.offline_downloadone));
		ab.setTitle(getResources().getString(R.string.offline_warning));
		// The dismiss button reads "wait" while some wiki is downloading and "quit" otherwise;
		// both finish this activity.
		int msg = R.string.offline_quit;

		try {
			Cursor c = this.wdbh
					.fetchWikiDbWith(WikiInternalDbHandler.DB_DOWNLOADING);
			// A failing status query is printed and leaves the label as quit.
			if (c.getCount() > 0) {
				msg = R.string.offline_wait;
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		ab.setNegativeButton(msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});

		ab.setNeutralButton(getResources().getString(R.string.offline_buy_db),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Purchasing needs a network; offline, a toast is shown and the dialog
						// closes.
						if (areWeConnected()) {
							Intent d = new Intent(
									MainActivity.this.getApplicationContext(),
									PurchaseActivity_simple2.class);
							MainActivity.this
									.startActivityForResult(d, PURCHASE_DB);
						} else {
							Toast.makeText(MainActivity.this.getApplicationContext(),
									"This action requires an internet connection!",
									Toast.LENGTH_LONG).show();
						}

					}
				});

		AlertDialog alert = ab.create();
		alert.show();
	}

	/**
	 * Show a list of database in local memory. <br>
	 * Each item is a product, that could be: in downloading state, active one.
	 * Each has different possible action.<br>
	 * 
	 */
	private void showListInternalDB() {
		// A new dialog object is built on each call and stored in listdialog, replacing any
		// earlier one.
		listdialog = new Dialog(this);
		listdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater i = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = i.inflate(R.layout.offline_db_listview, null, false);
		listdialog.setContentView(v);

		// The dialog belongs to this activity and can be closed with back.
		listdialog.setOwnerActivity(this);

		listdialog.setCancelable(true);
		ListView list = (ListView) listdialog.findViewById(R.id.dblist);
		if (wdbh == null) {
			wdbh = new WikiInternalDbHandler(mCtx);
			wdbh.open();
		}
		// Every internal wiki row is listed; with no rows the purchase prompt is shown over an
		// empty list.
		dialogCursor = wdbh.fetchAllWikiInInternalDB();
		if (dialogCursor.moveToFirst()) {
			// The activity manages the cursor's life cycle, and the click handlers read rows
			// through it.
			startManagingCursor(dialogCursor);
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(
					getApplicationContext(), R.layout.offline_list_row,
					dialogCursor, new String[] { "lang",
							"size",
							"status", "version" }, new int[] {
							R.id.offline_row_lang, R.id.offline_row_size,
							R.id.offline_row_status, R.id.offline_row_version});

			// The binder returns true for each of the four columns, so the adapter's default text
			// binding never runs and each view gets the text set here.
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					String lang = cursor
							.getString(cursor
									.getColumnIndexOrThrow("lang"));
					Integer size = cursor
							.getInt(cursor
									.getColumnIndexOrThrow("size"));
					String status = cursor
							.getString(cursor
									.getColumnIndexOrThrow("status"));
					Integer version = cursor
									.getInt(cursor
											.getColumnIndexOrThrow("version"));
					
					if (columnIndex == cursor
							.getColumnIndexOrThrow("lang")) {
						TextView langtext = (TextView) view;
						langtext.setText(code2language(lang));
					}
					if (columnIndex == cursor
							.getColumnIndexOrThrow("size")) {
						TextView langtext = (TextView) view;
						// Size is shown as whole megabytes, e.g. 500 becomes "500 Mb".
						langtext.setText(Integer.toString(size) + " Mb");
					}
					if (columnIndex == cursor
							.getColumnIndexOrThrow("status")) {
						TextView langtext = (TextView) view;
						// Any status other than those listed shows as corrupt; both DB_OK and
						// OPEN_DB show as OK.
						String text = "Wiki corrupt!";
						if (status.equals(WikiInternalDbHandler.DB_OK)) {
							text = "OK";
						} else if(status.equals(WikiInternalDbHandler.OPEN_DB)){
							text = "OK";
						} else if (status
								.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {
							text = "Downloading!";
						} else if (status
								.equals(WikiInternalDbHandler.DB_CORRUPT)) {
							text = "Wiki corrupt!";
						} else if (status
								.equals(WikiInternalDbHandler.DB_DOWNLOAD_FAILED)) {
							text = "Download Failed";
						}
						langtext.setText(text);
					}
					if (columnIndex == cursor.getColumnIndexOrThrow("version")) {
						((TextView) view).setText(Integer.toString(version));
					}

					return true;
				}

			});

			list.setAdapter(adapter);
		} else {
			popupAskToBuySomeDB();
		}
		// A tap checks the tapped wiki through checkStatusOfDbInDownload and then closes the list.
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				Toast.makeText(mCtx, "Checking status of your Wiki...",
						Toast.LENGTH_LONG).show();
				if (dialogCursor.moveToPosition(position)) {
					String lang = dialogCursor
							.getString(dialogCursor
									.getColumnIndexOrThrow("lang"));
					Integer size = dialogCursor
							.getInt(dialogCursor
									.getColumnIndexOrThrow("size"));
					checkStatusOfDbInDownload(lang, size);
					
				}
				listdialog.dismiss();
			}
		});
		// A long press acts on downloading and corrupt rows only; the event is consumed in every
		// case.
		list.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				if (logs)
					Log.d(TAG, "Dialog longClick");

				// check if is downloading
				if (dialogCursor.moveToPosition(position)) {
					String lang = dialogCursor
							.getString(dialogCursor
									.getColumnIndexOrThrow("lang"));
					Integer size = dialogCursor
							.getInt(dialogCursor
									.getColumnIndexOrThrow("size"));
					
					String status = dialogCursor
							.getString(dialogCursor
									.getColumnIndexOrThrow("status"));
					// For a downloading row the user is asked whether to stop and delete the
					// download.
					if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {
						popupStopDownload(position);
					} else if(status.equals(WikiInternalDbHandler.DB_CORRUPT)) {
						// For a corrupt row the file is opened again; if it passes the integrity
						// check the row is set to DB_OK, the open wiki is chosen anew, the menu
						// rebuilt and the list shown fresh.
						try {
							String dbFile = String.format(Locale.US, "%d_%s.%s",
									size, lang, dbType);
							connectToDB(dbFile);
							Cursor c = wdbh.fetchWikiDbByLangAndSize(
									lang, size);
							int rowid = c.getInt(c
									.getColumnIndexOrThrow("_id"));
							wdbh.updateWikiDbNoVersion(rowid, lang, size,
									-1, PreferenceHandler.DB_OK);
							connectToWikiDatabase();
							menu2refresh.clear();
							onCreateOptionsMenu(menu2refresh);
							listdialog.dismiss();
							showListInternalDB();
						} catch (Exception e) {
							// When reopening fails, the open wiki is still chosen again and the
							// list rebuilt, so the row shows its current status.
							e.printStackTrace();
							connectToWikiDatabase();
							listdialog.dismiss();
							menu2refresh.clear();
							onCreateOptionsMenu(menu2refresh);
							showListInternalDB();
						}

					}
					}

				return true;
			}

		});

		// The close button dismisses the dialog this call built.
		Button btn = (Button) v.findViewById(R.id.offlinelist_close);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listdialog.dismiss();

			}

		});
		listdialog.show();

	}

	
	/**
	 * Linear scan by exact name; it returns true when any item already has that name.
	 */
	private boolean searchduplicates(List<Item> items, String title) {
		boolean dupl = false;
		for (Item s : items) {

			if (s.getName().equals(title)) {
				dupl = true;
			}

		}
		return dupl;

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case LISTDIALOG:
			// Built once per managed-dialog life; onPrepareDialog fills its list each time it is
			// shown.
			listdialog = new Dialog(this);
			listdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater i = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = i.inflate(R.layout.offline_linkoffline_listview, null,
					false);
			listdialog.setContentView(v);

			listdialog.setOwnerActivity(this);
			listdialog.setCancelable(true);
			ListView list = (ListView) listdialog.findViewById(R.id.dblist);

			list.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> l, View v, int position,
						long id) {

					// The tapped title becomes a link intent, handled as WIKI_CROSSLINK through
					// createNewIntent and onNewIntent.
					String selection = (String) l.getItemAtPosition(position);
					Bundle extras = new Bundle();
					extras.putString("link", "true");
					extras.putString(SearchManager.EXTRA_DATA_KEY, selection);

					createNewIntent(selection, true, extras);
				}
			});

			Button btn = (Button) v.findViewById(R.id.offlinelist_close);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// removeDialog discards the cached dialog, so the next showDialog builds a new
					// one instead of reusing it.
					removeDialog(LISTDIALOG);

				}

			});

		}
		return listdialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Runs on every showDialog for LISTDIALOG, so the list always reflects the latest
		// nontrovatolisdialog.
		switch (id) {
		case LISTDIALOG:

			ListView list = (ListView) dialog.findViewById(R.id.dblist);
			TextView sr = (TextView) dialog
					.findViewById(R.id.offlinelisttitle3);
			TextView sfor = (TextView) dialog
					.findViewById(R.id.offlinelisttitle0);
			//
			List<Item> items = new ArrayList<Item>();
			// Queries the wiki content provider that connectToDB pointed at the open database.
			ContentResolver cr = mCtx.getContentResolver();
			String[] projection = new String[] {  //only projection needed are used
					"title",
					"_id" };
			String[] args1;
			String where1;
			String value1;
			// A trailing * makes the full-text MATCH a prefix search, e.g. "new yor" becomes "new
			// yor*".
			value1 = nontrovatolisdialog + "*";
			// The row limit is appended to the selection text itself, giving at most 5 titles.
			where1 = "title MATCH ? LIMIT 5";
			args1 = new String[] { value1 };
			Cursor c = null, s1 = null;
			try {
				c = cr.query(
						dBProvider_wikinews.CONTENT_URITITLE,
						projection, where1, args1,null);
				// check if it return something
				if (c != null) {
					String articleTitle;
					// suggestion found
					if (c.moveToFirst()) {
						do {
							articleTitle = c
									.getString(c
											.getColumnIndexOrThrow("title"));
							if (articleTitle != "") {
								Item sugg = new Item();
								sugg.setName(articleTitle);
								// Titles already in the list are skipped, so repeats from the
								// provider appear once.
								if (!searchduplicates(items, sugg.getName())) {
									items.add(sugg);
								}
							}
						} while (c.moveToNext());
					} else {

						// When the whole query matches nothing and has spaces, each word is
						// searched alone with a prefix, at most 2 titles per word; "new yor" tries
						// "new*" and then "yor*".
						if (nontrovatolisdialog.contains(" ")) {
							String[] tok = nontrovatolisdialog.split(" ");
							for (int i = 0; i < tok.length; i++) {
								value1 = tok[i] + "*";
								where1 = "title MATCH ? LIMIT 2";
								args1 = new String[] { value1 };
								s1 = cr.query(
										dBProvider_wikinews.CONTENT_URITITLE,
										projection, where1, args1,null);
								if (s1 != null) {
									if (s1.moveToFirst()) {
										do {
											articleTitle = s1
													.getString(s1
															.getColumnIndexOrThrow("title"));
											if (articleTitle != "") {
												Item sugg = new Item();
												sugg.setName(articleTitle);

												if (!searchduplicates(items,
														sugg.getName())) {
													items.add(sugg);
												}

											}
										} while (s1.moveToNext());
									}
								}
								s1.close();
							}

						}
					}
					c.close();
				}
				
				
			} catch (SQLException e) {

				e.printStackTrace();
			} finally {
				// text the full-text engine rejects throws while the cursor steps
				if (c != null) c.close();
				if (s1 != null) s1.close();
			}
			// ll holds the plain title strings for the adapter.
			ArrayList<String> ll = new ArrayList<String>();
			if (!items.isEmpty()) {

				for (Item item : items) {
					ll.add(item.getName());
				}
				// With results, the header names the title that wh currently holds.
				if (wh != null) {
					sfor.setText(getResources().getString(
							R.string.offline_main_listdialog) + wh.getTitle());
				}
			} else {
				// Without results, the results label is hidden and the list stays empty.
				sr.setVisibility(View.INVISIBLE);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, ll);

			list.setAdapter(adapter);
			break;

		default:
			break;
		}
	}

	private void showListSimilarArticles2(String non) {
		// Must be set before showDialog, which runs onPrepareDialog synchronously with this value.
		nontrovatolisdialog = non;
		this.showDialog(LISTDIALOG);
	}

	/**
	 * Check the status of a wiki of the internal database. <br>
	 * If it is neither OK nor open, interrogate the DownloadManager and decide
	 * what to do:
	 * <ol>
	 * <li>if status signaled is DownloadManager.STATUS_SUCCESSFUL <br> broadcast
	 * that the download is complete</li>
	 * <li>if the download failed or is unknown to the DownloadManager <br>
	 * ask the user to relaunch the download</li>
	 * <li>in case of pending, running or paused state just tell the user.</li>
	 * </ol>
	 * Otherwise try to connect to the database.
	 *
	 * @param lang
	 *            The language of the wiki
	 * @param size
	 *            The size of the wiki
	 */
	@SuppressLint("NewApi")
	private void checkStatusOfDbInDownload(String lang, Integer size) {
		// Fetched from the system download service only once, then reused.
		if (this.dm == null) {
			dm = (android.app.DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		}
		boolean mayDnl = false;
		try {
			Cursor downloading = this.wdbh.fetchWikiDbByLangAndSize(lang,
					size);
			if (downloading.moveToFirst()) {
				String status = downloading
						.getString(downloading
								.getColumnIndexOrThrow("status"));
				// DB_OK and OPEN_DB rows are treated as ready to open; any other status is looked
				// up in the download manager.
				if (status.equals(WikiInternalDbHandler.DB_OK)) {
					mayDnl = false;
				} else if (status.equals(WikiInternalDbHandler.OPEN_DB)) {
					mayDnl = false;
				} else {
					mayDnl = true;
				}

				if (mayDnl) {

					int downloadId = downloading
							.getInt(downloading
									.getColumnIndexOrThrow("downloadid"));

					// The stored download id selects the single download to query.
					Query query = new Query();
					query.setFilterById(downloadId);

					Cursor c = dm.query(query);

					if (c.moveToFirst()) {
						int columnIndex = c
								.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c
								.getInt(columnIndex)) {
							// A finished download is re-announced with a DOWNLOAD_COMPLETE
							// broadcast carrying the id as a long, so listeners of that action
							// process it again.
							Intent sb = new Intent();
							sb.setAction("android.intent.action.DOWNLOAD_COMPLETE");
							sb.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
									(long) downloadId);
							sendBroadcast(sb);
							trackView("listActivity: download status SUCCESSFUL: "
									+ lang + " " + Integer.toString(size));

						} else if (DownloadManager.STATUS_FAILED == c
								.getInt(columnIndex)) {
							// A failed download offers a fresh start of the download.
							Integer version = downloading
									.getInt(downloading
											.getColumnIndexOrThrow("version"));
							popupPleaseWait(lang, size, version);
							trackView("listActivity: download status FAIL: relaunch "
									+ lang + " " + Integer.toString(size));
						} else if (DownloadManager.STATUS_PENDING == c
								.getInt(columnIndex)) {
							Toast.makeText(mCtx,
									"Your download is pending",
									Toast.LENGTH_LONG).show();
							trackView("listActivity: download status PENDING: "
									+ lang + " " + Integer.toString(size));
						} else if (DownloadManager.STATUS_RUNNING == c
								.getInt(columnIndex)) {
							Toast.makeText(mCtx,
									"Your download is running",
									Toast.LENGTH_LONG).show();
							trackView("listActivity: download status RUNNING: "
									+ lang + " " + Integer.toString(size));
						} else if (DownloadManager.STATUS_PAUSED == c
								.getInt(columnIndex)) {
							trackView("listActivity: download status PAUSED: "
									+ lang + " " + Integer.toString(size));
							Toast.makeText(mCtx,
									"Your download is paused",
									Toast.LENGTH_LONG).show();
						}

					} else {
						// An id the download manager no longer knows also offers a fresh download.
						Integer version = downloading
								.getInt(downloading
										.getColumnIndexOrThrow("version"));
						popupPleaseWait(lang, size, version);
						trackView("listActivity: download unknown to DownloadManager: relaunch "
								+ lang + " " + Integer.toString(size));
					}
					c.close();
				} else {
					// A ready wiki is opened; on failure the list and menu are rebuilt so the row
					// shows its new status.
					boolean isok = true;
					try {
						String dbFile = String.format(Locale.US,
								"%d_%s.%s", size, lang, dbType);
						connectToDB(dbFile);
						
					} catch (Exception e) {
						e.printStackTrace();
						isok = false;
						listdialog.dismiss();
						menu2refresh.clear();
						onCreateOptionsMenu(menu2refresh);
						showListInternalDB();
					}
					// On success the language becomes this wiki's, and onPrepareOptionsMenu copies
					// it into the menu title.
					if (isok) {
						PreferenceHandler ph = new PreferenceHandler(
								mCtx);
						ph.setPreference(PreferenceHandler.LANGUAGE, lang);
						language = lang;
						Toast.makeText(mCtx, "Your Wiki is OK",
								Toast.LENGTH_LONG).show();
						onPrepareOptionsMenu(menu2refresh);
					}
				}
			}
			downloading.close();
				
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Show a confirm dialog window when user wants to continue downloading the database. <br>
	 * Two option is given to user:
	 * <ol>
	 * <li>ask to download on HSPA network</li>
	 * <li>ask to download over Wifi</li>
	 * </ol>
	 * if the user click OK button it will broadcast a intent<br>
	 * 
	 * @param l
	 *            the language of the product to be ask download
	 * @param s
	 *            the size of the product to be ask download
	 * @param v
	 *            the version of the product to be ask download
	 */
	private void popupPleaseWait(String l, Integer s, Integer v) {

		// The editor is final so the checkbox listener can write through it.
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();
		boolean d3G = preferences.getBoolean("download3G", false);
		AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
		ab.setMessage(getResources().getString(R.string.offline_main_popupPleaseWait));
		ab.setTitle(getResources().getString(R.string.offline_main_popupPleaseWait_title));

		LinearLayout outerLayout = new LinearLayout(mCtx);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TextView textWifi = new TextView(mCtx);
		textWifi.setText(R.string.offline_download_over_wifi);
		textWifi.setTextColor(getResources().getColor(R.color.body_text_2));

		// The Wi-Fi option is shown checked and disabled; only the mobile-data option can be
		// changed.
		CheckBox checkWifi = new CheckBox(mCtx);
		checkWifi.setEnabled(false);
		checkWifi.setChecked(true);

		LinearLayout llW = new LinearLayout(
				new ContextThemeWrapper(
						MainActivity.this,
						android.R.style.Theme_DeviceDefault_Light_Dialog));
		llW.setOrientation(LinearLayout.HORIZONTAL);
		llW.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		llW.addView(checkWifi);
		llW.addView(textWifi);
		outerLayout.addView(llW);

		TextView text3G = new TextView(mCtx);
		text3G.setText(R.string.offline_download_over_3G);
		text3G.setTextColor(getResources().getColor(R.color.body_text_2));

		CheckBox check3G = new CheckBox(mCtx);
		check3G.setEnabled(true);
		check3G.setChecked(d3G);
		// Each toggle is saved to download3G at once, even if the dialog is then left without
		// pressing the button.
		check3G.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				editor.putBoolean("download3G", isChecked);
				editor.commit();
			}
		});

		LinearLayout ll3G = new LinearLayout(
				new ContextThemeWrapper(
						MainActivity.this,
						android.R.style.Theme_DeviceDefault_Light_Dialog));
		ll3G.setOrientation(LinearLayout.HORIZONTAL);
		ll3G.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		ll3G.addView(check3G);
		ll3G.addView(text3G);
		outerLayout.addView(ll3G);
		ab.setView(outerLayout);

		// Final copies let the button listener read the parameters.
		final String l2 = l;
		final Integer s2 = s;
		final Integer v2 = v;

		ab.setPositiveButton(R.string.offline_continue_anyway,
				new DialogInterface.OnClickListener() {
					// The button broadcasts NEW_DOWNLOAD with the language, size, version and size
					// name, then asks the user to close the app.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent();
						i.setAction(NEW_DOWNLOAD);
						i.putExtra(PreferenceHandler.LANGUAGE, l2);
						i.putExtra(PreferenceHandler.DB_SIZE, s2);
						i.putExtra(PreferenceHandler.DB_VERSION, v2);
						i.putExtra(PreferenceHandler.DB_NAME,
								getNameFromSize(s2));
						sendBroadcast(i);
						Toast.makeText(
								mCtx,
								"Relaunching your download! Sorry for the inconvenience",
								Toast.LENGTH_LONG).show();
						popupYouMustCloseApp();
					}
				});

		AlertDialog alert = ab.create();
		alert.show();
	}

	/**
	 * Maps the size in MB to a tier name: 200 mini, 500 basic, 1000 advanced, 2000 expert, 4000
	 * Einstein; any other size gives "". s must not be null, since each comparison unboxes it.
	 */
	public String getNameFromSize(Integer s) {
		return (s == 200) ? "mini" : (s == 500) ? "basic" : (s == 1000) ? "advanced"
				: (s == 2000) ? "expert" : (s == 4000) ? "Einstein"
						: "";
	}

	/**
	 * Send a view to the analytics tracker
	 * 
	 * @param label
	 *            the label that will appear in tracking session
	 */
	private void trackView(String label) {
		// Sends the label as a page view to the analytics tracker.
		try {
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.trackView(label);

		} catch (IllegalStateException e) {
			e.printStackTrace();
			// When the tracker throws IllegalStateException, it is given the application context
			// and the view is sent again.
			EasyTracker.getInstance().setContext(this.getApplicationContext());
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.trackView(label);
		}
	}

	/**
	 * Conversion ISO639 to language
	 * 
	 * @param code
	 *            ISO639 two character
	 * @return the language full name
	 */
	protected String code2language(String code) {
		// Two resource arrays matched by position: the code's index in language_url picks the name
		// in language.
		List<String> lancode = Arrays.asList(getResources().getStringArray(
				R.array.language_url));
		List<String> langstring = Arrays.asList(getResources()
				.getStringArray(R.array.language));
		String lang = null;
		if (lancode.contains(code)) {
			Integer index = lancode.indexOf(code);
			lang = langstring.get(index);

		}
		// null is returned for a code not found in the array.
		return lang;
	}

	private boolean isMyServiceRunning(String s) {
		boolean b = false;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Every running service is compared by its class name with s.
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (s.equals(service.service.getClassName())) {
				b=true;
				break;
			}
		}
		return b;

	}

	/**
	 * Try to connect to the parametrized database.
	 * Check the database meet the requirements, otherwise mark it as corrupt
	 * 
	 * @param dbFile
	 *            the file of an existing database
	 * @throws SQLException
	 *             in case the database fails the integrity check
	 */
	private void connectToDB(String dbFile) throws SQLException {
		// Splits a name such as 500_en.wiki into size 500 and language en; a name without '.' and
		// '_' throws, and a non-numeric size throws NumberFormatException.
		String[] db = dbFile.split("\\.");
		String[] db2 = db[0].split("_");
		String lang = db2[1];
		Integer size = Integer.valueOf(db2[0]);

		// cambia provider di conseguenza
		ContentProviderClient client = mCtx
				.getContentResolver()
				.acquireContentProviderClient(
						"wiki.encyclopedia.standalone.dBProvider_wikinews");
		// Points the content provider at the new file, so every later provider query, such as the
		// similar-titles search, reads this wiki.
		dBProvider_wikinews provider = (dBProvider_wikinews) client
				.getLocalContentProvider();
		provider.resetDatabase(dbFile);
		client.release();

		PreferenceHandler ph = new PreferenceHandler(mCtx);
		// The language preference is written before the integrity check, so it changes even when
		// the check fails.
		ph.setPreference(PreferenceHandler.LANGUAGE, lang);

		if (wh == null)
			wh = new WikiDBHandler(mCtx);

		// A file that fails the integrity check is marked DB_CORRUPT in the internal list, and
		// SQLException is thrown for the caller's fallback.
		if (!wh.checkIntegrity()) {
			Cursor c = wdbh.fetchWikiDbByLangAndSize(
					lang, size);
			int rowid = c.getInt(c
					.getColumnIndexOrThrow("_id"));
			wdbh.updateWikiDbNoVersion(rowid, lang, size, -1,
					PreferenceHandler.DB_CORRUPT);
			c.close();
			throw new SQLException("DB corrupt");
		}

		// dbversion changes only after the check passes, so a corrupt file leaves the previous
		// pipeline choice in place.
		this.dbversion = wh.getDbVersion();
		if (this.logs)
			Log.d(TAG, "dbVersion " + String.valueOf(dbversion));

	}

	

	/**
	 * Popup an alert dialog for user to confirm he want to stop the downloading
	 * of a wiki. Firstly find the downloading at the given list position
	 * 
	 * @param position
	 *            position of the wiki in the list
	 */
	private void popupStopDownload(int position) {
		// The row at the position is read again, and the prompt appears only while it is still
		// downloading.
		if (dialogCursor.moveToPosition(position)) {
			String status = dialogCursor
					.getString(dialogCursor
							.getColumnIndexOrThrow("status"));
			if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {
				String lang = dialogCursor
						.getString(dialogCursor
								.getColumnIndexOrThrow("lang"));
				Integer size = dialogCursor
						.getInt(dialogCursor
								.getColumnIndexOrThrow("size"));
				Integer version = dialogCursor
						.getInt(dialogCursor
								.getColumnIndexOrThrow("version"));
				// The download id and row id are final so the Yes listener can use them.
				final Integer did = dialogCursor
						.getInt(dialogCursor
								.getColumnIndexOrThrow("downloadid"));
				final Integer rowid = dialogCursor
						.getInt(dialogCursor
								.getColumnIndexOrThrow("_id"));

				AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
				ab.setMessage(getResources()
						.getString(R.string.offline_main_popupStopDownload)
						+ lang
						+ getResources().getString(
								R.string.offline_main_popupStopDownload2)
						+ Integer.toString(size));
				ab.setTitle(getResources().getString(R.string.offline_warning));
	
				ab.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	
				ab.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
	
						if (dm == null) {
							dm = (android.app.DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						}
	
						// Yes removes the download from the download manager, deletes its internal
						// row and shows the list again.
						dm.remove(did);
	
						if (wdbh == null) {
							wdbh = new WikiInternalDbHandler(mCtx);
							wdbh.open();
						}
						wdbh.deleteWiki(rowid);
						dialog.dismiss();
						showListInternalDB();
					}
				});
	
				AlertDialog alert = ab.create();
				alert.show();
			}
		}
	}

	/**
	 * Popup to ask the user to close this application; pressing OK closes
	 * this activity.
	 */
	private void popupYouMustCloseApp() {
		AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
		ab.setMessage(getResources().getString(R.string.offline_youmustclose));
		ab.setTitle(getResources().getString(R.string.offline_warning));

		// Pressing OK closes this activity.
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});
		AlertDialog alert = ab.create();
		alert.show();
	}


	public void createWaitDialog(String loading) {
		// An indeterminate dialog that the user may cancel, which cancels the history load when it
		// is running.
		waitdialog = ProgressDialog.show(this, "", loading, true);
		waitdialog.setCancelable(true);
		waitdialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if (asynkhistory != null)
					asynkhistory.cancel(true);
			}

		});

	}

	public void dismissWaitDialog() {
		// Dismisses only a dialog that is showing, and clears the field afterwards.
		if ((waitdialog != null) && waitdialog.isShowing()) {
			try {
				waitdialog.dismiss();
				waitdialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Diagnose a wiki that could not be opened. With an empty file name the
	 * corrupt wiki of the internal database is checked, otherwise the given
	 * file. The user may try to reopen the wiki or download it again.
	 * 
	 * @param dbFile
	 *            the file of the wiki, or an empty string
	 */
	private void popupWikiDiagnosis(String dbFile) {
		// An empty name diagnoses the first corrupt row of the internal list; any other name
		// diagnoses that file. Both cases check whether the file exists on external storage.
		if (dbFile.equals("")) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			// When the hasoffline preference is not 1, the purchase screen opens and this activity
			// closes.
			if (pref.getInt("hasoffline", 0) != 1) {
				Intent purchase = new Intent(mCtx,
						PurchaseActivity_simple2.class);
				startActivity(purchase);
				finish();
			} else {
				Cursor cDown = wdbh
						.fetchWikiDbWith(WikiInternalDbHandler.DB_CORRUPT);
				if (cDown.moveToFirst()) {
					final String lang = cDown.getString(cDown
							.getColumnIndexOrThrow("lang"));
					final Integer size = cDown.getInt(cDown
							.getColumnIndexOrThrow("size"));
					final Integer version = cDown.getInt(cDown
							.getColumnIndexOrThrow("version"));
					// The expected file is WikiApp/size_lang.wiki on external storage.
					File dbfile = new File(
							Environment.getExternalStorageDirectory()
									+ File.separator + "WikiApp",
							size.toString() + "_" + lang + ".wiki");
					AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
					ab.setTitle(getResources().getString(
							R.string.offline_warning));
					// An existing file offers a reopen that runs the integrity check; a missing
					// file offers a new download.
					if (dbfile.exists()) {
						ab.setMessage(getResources().getString(
								R.string.offline_corrupt));
						ab.setPositiveButton(
								getResources().getString(
										R.string.offline_diagnose),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										try {
											String wikifile = size
													.toString()
													+ "_"
													+ lang + ".wiki";
											// A successful reopen sets the row back to DB_OK; a
											// failed check leads to the re-download dialog.
											connectToDB(wikifile);
											Cursor c = wdbh
													.fetchWikiDbByLangAndSize(
															lang, size);
											int rowid = c.getInt(c
													.getColumnIndexOrThrow("_id"));
											wdbh.updateWikiDbNoVersion(
													rowid, lang, size, -1,
													PreferenceHandler.DB_OK);
											Toast.makeText(
													mCtx,
													getResources()
															.getString(
																	R.string.offline_your_wiki_is_ok),
													Toast.LENGTH_LONG)
													.show();
										} catch (SQLException e) {
											e.printStackTrace();
											popupPleaseWait(lang, size,
													version);
										}
										dialog.dismiss();
									}
								});
					} else {
						ab.setMessage(getResources().getString(
								R.string.offline_file_not_found));
						ab.setPositiveButton(
								getResources().getString(
										R.string.offline_get_it_anew),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										popupPleaseWait(lang, size, version);
										dialog.dismiss();
									}
								});
					}
					ab.setNegativeButton(
							getResources().getString(R.string.offline_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = ab.create();
					alert.show();
				} else {
					// Without a corrupt row the purchase screen opens and this activity closes.
					Intent purchase = new Intent(mCtx,
							PurchaseActivity_simple2.class);
					startActivity(purchase);
					finish();
				}
			}
		} else {
			File externalFile = new File(
					Environment.getExternalStorageDirectory()
							+ File.separator + "WikiApp", dbFile);
			// Takes size and language from the name, as connectToDB does, e.g. 1000_it.wiki gives
			// 1000 and it.
			String[] db2 = dbFile.split("\\.")[0].split("_");
			final String lang = db2[1];
			final Integer size = Integer.valueOf(db2[0]);
			if (externalFile.exists()) {
				AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
				ab.setMessage(getResources().getString(
						R.string.offline_corrupt));
				ab.setTitle(getResources().getString(R.string.offline_warning));
				final String wikifile = dbFile;
				ab.setPositiveButton(
						getResources().getString(R.string.offline_diagnose),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									connectToDB(wikifile);
									Cursor c = wdbh.fetchWikiDbByLangAndSize(
											lang, size);
									int rowid = c.getInt(c
											.getColumnIndexOrThrow("_id"));
									// A negative row id is handled as a failure and leads to the
									// re-download dialog with version -1.
									if (rowid < 0) {
										throw new SQLException();
									}
									wdbh.updateWikiDbNoVersion(rowid, lang,
											size, -1, PreferenceHandler.DB_OK);
									Toast.makeText(
											mCtx,
											getResources()
													.getString(
															R.string.offline_your_wiki_is_ok),
											Toast.LENGTH_LONG).show();
								} catch (SQLException e) {
									popupPleaseWait(lang, size, -1);
								}
								dialog.dismiss();
								// This activity closes after the diagnosis, whatever its outcome.
								MainActivity.this.finish();
							}
						});
				ab.setNegativeButton(
						getResources().getString(R.string.offline_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = ab.create();
				alert.show();
			} else {
				AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
				ab.setMessage(getResources().getString(
						R.string.offline_file_not_found));
				ab.setTitle(getResources().getString(R.string.offline_warning));
				ab.setPositiveButton(
						getResources().getString(R.string.offline_get_it_anew),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								popupPleaseWait(lang, size, -1);
								dialog.dismiss();
							}
						});
				ab.setNegativeButton(getResources().getString(R.string.offline_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
			}
		}
	}

	private class ShowPopUpHistory extends
			AsyncTask<Void, Void, ArrayList<WikiItems>> {

		/**
		 * The wait dialog appears before the background read starts.
		 */
		protected void onPreExecute() {
			createWaitDialog("loading");
		}

		@Override
		protected ArrayList<WikiItems> doInBackground(Void... arg0) {
			// A task cancelled before it runs returns null, so no list dialog is built.
			if (isCancelled()) {
				return null;
			}

			if (wh == null)
				wh = new WikiDBHandler(mCtx);
			// The history comes from wh on the background thread.
			return wh.retriveLastArticlesInHistory();
		}

		@Override
		protected void onPostExecute(final ArrayList<WikiItems> list) {

			// With a null list nothing is shown.
			if (list != null) {
				histdialog = new Dialog(MainActivity.this);
				histdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				LayoutInflater i = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View v = i
						.inflate(R.layout.offline_historylist, null, false);
				histdialog.setContentView(v);

				histdialog.setOwnerActivity(MainActivity.this);

				// Transparent window background, so only the inflated layout is visible.
				histdialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));

				histdialog.setCancelable(true);
				ListView listad = (ListView) histdialog
						.findViewById(R.id.historylist);

				// Get Articles for list
				WikiItemsArrayAdapter adapterWikiItems = new WikiItemsArrayAdapter(
						getApplicationContext(), list);
				listad.setAdapter(adapterWikiItems);
				listad.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> l, View v,
							int position, long id) {
						// A tapped item becomes an ACTION_SEARCH intent with the id under QUERY
						// and the title under EXTRA_DATA_KEY.
						WikiItems cl = (WikiItems) l.getAdapter().getItem(
								position);
						Intent i = new Intent(getApplicationContext(),
								MainActivity.class);
						i.setAction(Intent.ACTION_SEARCH);
						i.putExtra(SearchManager.QUERY,
								String.valueOf(cl.getId()));
						i.putExtra(SearchManager.EXTRA_DATA_KEY,
								cl.getTitle());

						// app_data marks the intent as coming from history, which handleIntent
						// turns into SEARCH_FROM_HISTORY.
						i.putExtra("app_data", 1);
						MainActivity.this.setIntent(i);
						handleIntent(i);
						histdialog.dismiss();

					}
				});
				// The history wait dialog is closed before the list dialog opens.
				waitdialog.dismiss();
				histdialog.show();
			}	

		}
	}

	/**
	 * Asynchronous task for downloading the xml from the server.
	 * 
	 * */

	public class AsyncWikiApiQuery extends AsyncDBQuery {
		private String TAG = "AsyncDBQuery";

		@Override
		protected void onPreExecute() {
			if (MainActivity.this.logs)
				Log.i(TAG, "loading asynk");

			// Step 1 makes the progress bar visible while the request runs.
			publishProgress(1);
		}

		@Override
		protected void onPostExecute(String streamtostring) {
			// A non-empty response is passed to ArticleParser; an empty one shows "No item found";
			// null is only logged.
			if (streamtostring != null) {
				if (streamtostring.length() > 0) {
					articleParser = (ArticleParser) new ArticleParser().execute(streamtostring);
					if (MainActivity.this.logs)
						Log.i(TAG, "stop loading asynk");
					if (MainActivity.this.logs)
						Log.d(TAG, streamtostring);
				} else if (streamtostring.length() == 0) {
					if (MainActivity.this.logs)
						Log.i(TAG, "non ci sono altre radio nel db");
					Toast.makeText(MainActivity.this.getBaseContext(),
							"No item found", Toast.LENGTH_LONG).show();
				}
			} else if (MainActivity.this.logs)
				Log.d(TAG, "nothing downloaded.");

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			// Steps 1 to 9 set the bar and show it, 10 hides it, and other values leave it as it
			// is.
			if ((progress[0] > 0) && (progress[0] < 10)) {
				setProgressPercent(progress[0]);
				progressBar.setVisibility(View.VISIBLE);
			} else if (progress[0] == 10) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Asynchronous task converting the wiki markup of an article to HTML and
	 * displaying it.
	 * 
	 */

	@SuppressLint("NewApi")
	public class TransformerAsynk extends AsyncTask<String, Integer, String> {
		/**
		 * Runs on a background thread; params[0] is the title and params[1] the markup or null.
		 */
		@Override
		protected String doInBackground(String... params) {

			// The transformer is created and given the context on first use, then reused.
			if (transformer == null) {
				transformer = new Wiki2HtmlTransformer();
				transformer.setContext(mCtx);
			}
			// The theme is applied on every render, so a change made in settings shows on the next
			// article.
			transformer.setWhiteOnBlack(whiteOnBlack);
			String articleBody;

			if (params[1] != null) {
				// Databases below version 2 get every clean-up step before parsing, publishing
				// steps 1 to 9; later versions are only parsed, at steps 3 and 9.
				if (dbversion < 2) {
					if (MainActivity.this.logs)
						Log.d(TAG, "expandTemplate");
					publishProgress(1);
					articleBody = transformer.expandTemplateSaveMath(params[1]);
					if (MainActivity.this.logs)
						Log.d(TAG, "removeHtmlComments");
					articleBody = transformer.removeHtmlComments(articleBody);
					publishProgress(2);
					if (MainActivity.this.logs)
						Log.d(TAG, "removeHtmlTagRef");
					articleBody = transformer.removeHtmlTag(articleBody, "ref");
					publishProgress(3);
					if (MainActivity.this.logs)
						Log.d(TAG, "removeHtmlTagNoinclude");
					articleBody = transformer.removeHtmlTag(articleBody,
							"noinclude");
					publishProgress(4);
					if (MainActivity.this.logs)
						Log.d(TAG, "removeHtmlTagDiv");
					articleBody = transformer.removeHtmlTag(articleBody, "div");
					publishProgress(5);
					if (MainActivity.this.logs)
						Log.d(TAG, "edoRemovesHtmlTagTimeline");
					articleBody = transformer.edoRemovesHtmlTag(articleBody,
							"timeline");
					publishProgress(6);
					if (MainActivity.this.logs)
						Log.d(TAG, "removeParametricTag");
					articleBody = transformer.removeParametricTag(articleBody,
							"ref");
					publishProgress(7);
					if (MainActivity.this.logs)
						Log.d(TAG, "removeStrangeLinks");
					articleBody = transformer.removeStrangeLinks(articleBody);
					if (MainActivity.this.logs)
						Log.d(TAG, "done prepare");
					publishProgress(8);
					articleBody = transformer.mylynParse(articleBody);
					publishProgress(9);
				} else {
					publishProgress(3);
					articleBody = transformer.mylynParse(params[1]);
					publishProgress(9);
				}
				// decorateHtml wraps the parsed body with the title, and step 10 then hides the
				// bar.
				articleBody = transformer.decorateHtml(params[0], articleBody);
				publishProgress(10);
			} else {
				// Missing markup cancels the task, so onCancelled receives the returned title
				// instead of onPostExecute.
				publishProgress(0);
				cancel(true);
				articleBody = params[0];
			}

			return articleBody;
		}

		@Override
		protected void onProgressUpdate(Integer... prog) {

			// Same step mapping as in AsyncWikiApiQuery: 1 to 9 shows, 10 hides.
			if ((prog[0] > 0) && (prog[0] < 10)) {
				setProgressPercent(prog[0]);
				progressBar.setVisibility(View.VISIBLE);
			} else if (prog[0] == 10) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onPostExecute(String articleBody) {
			// The base URL is the WikiApp directory on external storage, so relative resources in
			// the HTML resolve to files there.
			String dir = Environment.getExternalStorageDirectory()
					+ File.separator + "WikiApp" + File.separator;
			if (articleBody != null) {
				webview.loadDataWithBaseURL("file://" + dir, articleBody,
						"text/html", "UTF-8", null);
			}

			// Step 0 is in neither branch of onProgressUpdate, so the bar stays as it was.
			publishProgress(0);

		}

		@Override
		protected void onCancelled(String title) {
			Toast.makeText(
					getApplicationContext(),
					"No article was found matching your search: \"" + title
							+ "\"", Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Asynchronous task for parsing the xml from the server.
	 * 
	 */

	public class ArticleParser extends AsyncTask<String, Void, Void> {

		private String api;
		private String TAG = "Query Parser";
		/**
		 * Set by parseXML and read in onPostExecute.
		 */
		private HandlerXmlWikiOnline handler = null;

		protected void onPreExecute() {
			if (MainActivity.this.logs)
				Log.i(TAG, "inizio parse");

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Configuration and SAX errors are printed and the task ends normally; a parse
				// failure cancels the task inside parseXML.
				this.parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The handler filled while parsing supplies both the body and the title.
			String articleBody = handler.getArticleBody();

			if (MainActivity.this.transformer == null) {
				MainActivity.this.transformer = new Wiki2HtmlTransformer();
			}
			// For version 2 and later the stored form is already cleaned, since TransformerAsynk
			// then only parses it; a null body skips cleaning.
			if (MainActivity.this.dbversion > 1) {
				if (articleBody != null) {
					articleBody = MainActivity.this.transformer
							.expandTemplateSaveMath(articleBody);
					articleBody = MainActivity.this.transformer
							.removeHtmlComments(articleBody);
					articleBody = MainActivity.this.transformer
							.removeHtmlTag(articleBody, "ref");
					articleBody = MainActivity.this.transformer
							.removeHtmlTag(articleBody, "noinclude");
					articleBody = MainActivity.this.transformer
							.removeHtmlTag(articleBody, "div");
					articleBody = MainActivity.this.transformer
							.edoRemovesHtmlTag(articleBody, "timeline");
					articleBody = MainActivity.this.transformer
							.removeParametricTag(articleBody, "ref");
					articleBody = MainActivity.this.transformer
							.removeStrangeLinks(articleBody);
				}
			}

			String articleTitle = handler.getArticleTitle();

			// A refresh updates the row through the id wh holds, or through a lookup by title; -1
			// means no row is found and nothing is written. The flag is cleared on every path.
			if (sync_article) {
				if (MainActivity.this.wh.getArticleId() != null) {
					MainActivity.this.wh.updateArticleIntoDB(
							MainActivity.this.wh.getArticleId(), articleBody);
					sync_article = false;
				} else {
					Integer id = MainActivity.this.wh
							.retrieveIDByTitle(articleTitle);
					if (id != -1) {
						MainActivity.this.wh.updateArticleIntoDB(id,
								articleBody);
						sync_article = false;
					} else {
						sync_article = false;

					}

				}

			} else {
				// A new article is inserted under its parsed title, and handleid is cleared.
				MainActivity.this.wh.insertIntoDB(articleTitle, articleBody);

				try {
					MainActivity.this.handleid = null;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// The article is shown after it is stored, using the cleaned body.
			MainActivity.this.displayArticle(articleTitle, articleBody);

		}

		public void parseXML(String stream)
				throws ParserConfigurationException, SAXException {

			// A new SAX parser and handler are built for every call.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// external entities are not resolved
			try {
				// External general and parameter entities are switched off; a reader that rejects
				// the feature prints the error and parsing goes on.
				xr.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				xr.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			handler = new HandlerXmlWikiOnline();
			xr.setContentHandler(handler);
			try {
				// The response string is parsed in memory.
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
				// a malformed or cut response is neither stored nor shown
				cancel(true);
			}
		}

	}

	/**
	 * WebViewClient that opens internal wiki links as articles of the offline
	 * wiki
	 * 
	 */
	private class OfflineWikiWebview extends WebViewClient {
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			// Before Honeycomb each finished page is scrolled back to the top.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				view.scrollTo(0, 0);
			}
		}

		/**
		 * Every link is handled here and true is returned, so the WebView never follows a link on
		 * its own.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (MainActivity.this.logs)
				Log.d("OfflineWIkiWebview", url);
			String internalLink = "file:///wiki/";

			if (url.startsWith(internalLink)) {
				String newArticle = Uri.decode(url.split(internalLink)[1])
						.replace("&", " and ").replace("_", " ");
				if (MainActivity.this.logs)
					Log.d("OfflineWIkiWebview", newArticle);
				Bundle extras = new Bundle();
				extras.putString("link", "true");
				extras.putString(SearchManager.EXTRA_DATA_KEY, newArticle);
				createNewIntent(newArticle, true, extras);
			} else if (areWeConnected()) {
				// Other links load in this WebView only with a network; offline only a toast is
				// shown.
				webview.loadUrl(url);
			} else {
				Toast.makeText(mCtx, "External link", Toast.LENGTH_LONG).show();
			}

			return true;
		}
	}

	/**
	 * One suggested title in the similar-articles dialog, compared by name by searchduplicates.
	 */
	private class Item {

		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Shows the history items by title in the history dialog.
	 */
	public class WikiItemsArrayAdapter extends ArrayAdapter<WikiItems> {
		private Context context;
		private ArrayList<WikiItems> values;

		public WikiItemsArrayAdapter(Context context,
				ArrayList<WikiItems> values) {
			// The parent is given offline_list_row, but getView inflates offline_historylist_row
			// for each new row.
			super(context, R.layout.offline_list_row, values);
			this.context = context;
			this.values = values;

		}

		/**
		 * Holds the row's title view so recycled rows skip findViewById.
		 */
		public class ViewHolder {

			public TextView item1;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A recycled row reuses its holder from the tag; a new row is inflated and gets its
			// holder attached.
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(
						R.layout.offline_historylist_row, null);
				holder = new ViewHolder();

				holder.item1 = (TextView) v.findViewById(R.id.titlehist);

				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			WikiItems my = values.get(position);
			// A null item leaves the row's previous text in place.
			if (my != null) {
				holder.item1.setText(my.getTitle());

			}

			return v;
		}

	}

}

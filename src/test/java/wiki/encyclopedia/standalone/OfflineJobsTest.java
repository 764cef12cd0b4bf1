/*
 * Drives MainActivity under Robolectric, with the replacement servers running, and acts the way a
 * user would, through the action bar menu, the SearchView, dialogs and buttons, on wikis that
 * OfflineWikis installs. start() builds the activity and sets the activity, controller and menu
 * fields, so every helper that touches the menu or the views needs it to run first. search()
 * submits the text in the SearchView, and deliverSearch() hands the intent that submit started
 * back to the same activity. Results are read from the WebView's last loadDataWithBaseURL call,
 * which shown() polls because pages are built on background threads, and from the wiki's row in
 * the internal table, read by status().
 */
package wiki.encyclopedia.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import uk.co.torlaza.wikipedia.AppTestRunner;
import uk.co.torlaza.wikipedia.R;
import uk.co.torlaza.wikipedia.preferences;

/** Jobs 5-13, 16 and 17: the offline encyclopedia as MainActivity runs it, on the replacement servers. */
@RunWith(AppTestRunner.class)
public class OfflineJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Menu menu;

	/**
	 * Runs before every test, because the install URLs used by OfflineWikis.install are fetched
	 * from these servers.
	 */
	@Before
	public void servers() {
		replacement.Servers.start();
	}

	/** Starts MainActivity as the launcher does; the host makes its window visible and builds the action bar menu. */
	private void start() throws Exception {
		// setup() takes the activity through create, start and resume, so any redirect or dialog
		// from onCreate has already happened when it returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Object root = activity.getWindow().getDecorView().getViewRootImpl();
		// The window only counts as visible after dispatchAppVisibility(true). The method is
		// called by reflection because it is not public API.
		root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, true);
		// Rebuilding the options menu and then draining the UI tasks runs onCreateOptionsMenu; the
		// activity keeps the result in menu2refresh. Each call replaces the controller, activity
		// and menu, so job5 can start three times in a row.
		activity.invalidateOptionsMenu();
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		menu = activity.menu2refresh;
	}

	/**
	 * The expanded SearchView of the menu, given the searchable the platform reads from
	 * MainActivity's meta-data (Robolectric's SearchManager has none).
	 */
	private SearchView searchView() throws Exception {
		// The item has to be expanded first, or getActionView below returns a SearchView that has
		// not been set up.
		menu.findItem(R.id.menu_search_wiki).expandActionView();
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		SearchView sv = (SearchView) menu.findItem(R.id.menu_search_wiki).getActionView();
		ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
				PackageManager.GET_META_DATA);
		// getActivityMetaData is hidden and static, so it is invoked with a null receiver. Without
		// the SearchableInfo it returns, the SearchView has no suggestions adapter, and a submit
		// starts no activity.
		Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class,
				ActivityInfo.class, int.class);
		sv.setSearchableInfo((SearchableInfo) read.invoke(null, activity, info, 0));
		return sv;
	}

	/** Hands the search the SearchView started to MainActivity, as the platform does (singleTop). */
	private void deliverSearch() {
		// getNextStartedActivity removes the intent from the queue, so each search uses up one
		// intent. If nothing was started it returns null, and the next line fails.
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
		// newIntent calls onNewIntent on the same instance, as singleTop delivery does, so no
		// second activity is created.
		controller.newIntent(search);
	}

	private void search(String typed) throws Exception {
		// Passing true submits the query, and the submit starts the search intent that
		// deliverSearch picks up.
		searchView().setQuery(typed, true);
		deliverSearch();
	}

	private WebView webview() {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/** The page last given to the WebView, once it holds text. */
	private String shown(String text) throws InterruptedException {
		// Checking only for "some page loaded" would pass on the article shown before. Waiting for
		// text found only in the expected article makes the check match the new load. waitUntil
		// gives up after 1000 polls spaced 20 ms apart.
		OfflineWikis.waitUntil(() -> shadowOf(webview()).getLastLoadDataWithBaseURL() != null
				&& shadowOf(webview()).getLastLoadDataWithBaseURL().data.contains(text));
		return shadowOf(webview()).getLastLoadDataWithBaseURL().data;
	}

	private String status(String lang, int size) {
		// The result is null when there is no row for that language and size, for example after a
		// download has been stopped in job13.
		Cursor c = new WikiInternalDbHandler(app).open().fetchWikiDbByLangAndSize(lang, size);
		return c.getCount() == 0 ? null : c.getString(c.getColumnIndexOrThrow("status"));
	}

	/**
	 * Joins every child TextView of a row, with '|' after each one. For example, children
	 * "English", "200 Mb", "OK" and "2" give "English|200 Mb|OK|2|". A child that is not a
	 * TextView makes the cast fail.
	 */
	private static String rowText(ListView list, int position) {
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			text.append(((TextView) row.getChildAt(i)).getText()).append('|');
		}
		return text.toString();
	}

	private static void clickButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling the main looper runs whatever the click posted before the test makes its next
		// assertion.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void job5_startOpensTheWikiMarkedOpenOrPrompts() throws Exception {
		// With no wiki installed, the activity starts PurchaseActivity_simple2 and finishes
		// itself.
		start();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(PurchaseActivity_simple2.class.getName(), download.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// a wiki that fails the integrity check is marked corrupt and diagnosed; the OK one is opened
		assertTrue(new File(OfflineWikis.dir(), "500_en.wiki").createNewFile());
		new WikiInternalDbHandler(app).open().insertWikiDb("en", 500, -1, WikiInternalDbHandler.DB_OK, 2);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("hasoffline", 1).commit();
		start();
		assertEquals(WikiInternalDbHandler.DB_CORRUPT, status("en", 500));
		assertEquals(app.getString(R.string.offline_corrupt),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// After this install, both rows exist. Only the 200 MB en wiki passes the check, and it
		// becomes OPEN_DB.
		OfflineWikis.installEn(app);
		start();
		assertEquals(WikiInternalDbHandler.OPEN_DB, status("en", 200));
		assertEquals("en", new PreferenceHandler(app).getPreference(PreferenceHandler.LANGUAGE));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void job6_suggestionsThenTapOpensTheArticleById() throws Exception {
		OfflineWikis.installEn(app);
		start();
		SearchView sv = searchView();
		CursorAdapter suggestions = sv.getSuggestionsAdapter();
		// The query is run directly, and changeCursor hands the result to the adapter, so the
		// reflective tap below reads this exact cursor. The two rows are the exact title
		// "Einstein" and then the prefix match "Albert Einstein".
		Cursor c = suggestions.runQueryOnBackgroundThread("Einstein");
		suggestions.changeCursor(c);
		assertEquals(2, c.getCount());
		c.moveToPosition(1);
		assertEquals("Albert Einstein", c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
		// onItemClicked is private, so it is called by reflection. KEYCODE_UNKNOWN with a null
		// action key stands for a plain tap on row 1.
		Method tap = SearchView.class.getDeclaredMethod("onItemClicked", int.class, int.class, String.class);
		tap.setAccessible(true);
		tap.invoke(sv, 1, KeyEvent.KEYCODE_UNKNOWN, null);
		deliverSearch();
		assertTrue(shown("theoretical").contains("<h1>Albert Einstein</h1>"));
	}

	@Test
	public void job7_typedTitleFollowsTheRedirectAndShowsHtml() throws Exception {
		OfflineWikis.installEn(app);
		start();
		// "einstein" is the lower-case title of a redirect page, so the check that the page shows
		// Albert Einstein proves the redirect was followed.
		search("einstein");
		String html = shown("theoretical");
		assertTrue(html.contains("<h1>Albert Einstein</h1>"));
		assertTrue(html.contains("Life</h2>"));
		assertTrue(html.contains("<a href=\"/wiki/Zurich\""));
		// The black background comes from the default theme. job16 turns it off.
		assertTrue(html.contains("background: black"));
		assertTrue(html.contains("window.onload"));
		assertTrue(html.contains("material from the Wikipedia article <a href=\"http://en.wikipedia.org/wiki/Albert_Einstein\""));
		assertEquals("file://" + OfflineWikis.dir() + "/", shadowOf(webview()).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void job8_internalLinkOpensThatArticle() throws Exception {
		OfflineWikis.installEn(app);
		start();
		search("Physics");
		assertTrue(shown("natural science").contains("href=\"/wiki/light\""));
		assertTrue(shadowOf(webview()).getWebViewClient().shouldOverrideUrlLoading(webview(), "file:///wiki/light"));
		shown("electromagnetic radiation");
	}

	@Test
	public void job9_missingArticleFromTheApiOrSimilarTitlesOffline() throws Exception {
		OfflineWikis.installEn(app);
		start();
		// Zurich is not in the served wiki. It is fetched online, and the check below shows it was
		// also stored in the local database.
		search("Zurich");
		assertTrue(shown("largest city").contains("<h1>Zurich</h1>"));
		WikiDBHandler stored = new WikiDBHandler(app);
		stored.retrieveArticleByTitle("Zurich");
		assertTrue(stored.isArticleInDb());

		// With no active network, a title that is missing goes to the similar-titles list instead
		// of the online fetch.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		search("Light speed");
		// closed with Back, then the status list opened and closed: the next list still fills
		Dialog similarTitles = activity.listdialog;
		// dismiss() stands for Back closing the similar-titles dialog.
		similarTitles.dismiss();
		menu.performIdentifierAction(R.id.menu_check_db_status, 0);
		// The status list is reached through the same listdialog field, which is why the later
		// list is checked to fill again.
		activity.listdialog.findViewById(R.id.offlinelist_close).performClick();
		search("Light year");
		// the platform prepares a managed dialog on every showDialog; Robolectric only on its creation
		activity.onPrepareDialog(MainActivity.LISTDIALOG, similarTitles);
		ListView similar = (ListView) similarTitles.findViewById(R.id.dblist);
		assertEquals("Light", similar.getAdapter().getItem(0));
		// Position 0 is "Light", so the tap has to open that article.
		similar.performItemClick(null, 0, 0);
		assertTrue(shown("electromagnetic").contains("<h1>Light</h1>"));
	}

	@Test
	public void job10_updateRefetchesAndStoresTheArticle() throws Exception {
		OfflineWikis.installEn(app);
		// Connecting before start() lets this WikiDBHandler write into 200_en.wiki. Id 5 holds
		// Physics there, as the search below shows.
		OfflineWikis.connect(app, "200_en.wiki");
		new WikiDBHandler(app).updateArticleIntoDB(5, "An old text of '''Physics'''.");
		start();
		search("Physics");
		shown("An old text");
		// The update button fetches the article online again. The read-back below proves the new
		// text replaced the old text in the database.
		activity.findViewById(R.id.update).performClick();
		shown("natural science");
		WikiDBHandler stored = new WikiDBHandler(app);
		stored.retrieveArticleByTitle("Physics");
		assertTrue(stored.getArticle().contains("natural science"));
	}

	@Test
	public void job11_historyListsTheLastVisitsAndOpensOne() throws Exception {
		OfflineWikis.installEn(app);
		start();
		search("Physics");
		shown("natural science");
		search("Light");
		shown("electromagnetic");
		// The history dialog is built asynchronously, so the test waits until it is showing.
		activity.findViewById(R.id.bb).performClick();
		OfflineWikis.waitUntil(() -> activity.histdialog != null && activity.histdialog.isShowing());
		ListView list = (ListView) activity.histdialog.findViewById(R.id.historylist);
		// Row 0 is the newest visit. Its row view is a single TextView, unlike the rows of the
		// status list.
		assertEquals("Light", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("Physics", ((WikiItems) list.getAdapter().getItem(1)).getTitle());
		list.performItemClick(null, 1, 1);
		shown("natural science");
		// The online button passes the title currently shown, Physics, as the query extra of the
		// activity it starts.
		activity.findViewById(R.id.goto_online).performClick();
		assertEquals("Physics", shadowOf(app).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void job12_switchLanguageCyclesTheInstalledWikis() throws Exception {
		OfflineWikis.installEn(app);
		// The it wiki is version 1, while en is version 2.
		OfflineWikis.install(app, "http://mirror.example/store/200_it.wiki", "it", 200, 1);
		start();
		menu.performIdentifierAction(R.id.menu_switch_language, 0);
		// The item's title shows the language now open. Switching leaves en at DB_OK and opens it.
		assertEquals("it", menu.findItem(R.id.menu_switch_language).getTitle());
		assertEquals(WikiInternalDbHandler.OPEN_DB, status("it", 200));
		assertEquals(WikiInternalDbHandler.DB_OK, status("en", 200));
		search("Colosseo");
		// a version 1 wiki is cleaned before parsing: the reference is gone
		assertFalse(shown("anfiteatro").contains("Tito"));
		menu.performIdentifierAction(R.id.menu_switch_language, 0);
		// Switching again cycles back to en, and a search in en finds Light once more.
		assertEquals("en", menu.findItem(R.id.menu_switch_language).getTitle());
		search("Light");
		shown("electromagnetic");
	}

	@Test
	public void job13_statusListShowsChecksAndStopsDownloads() throws Exception {
		OfflineWikis.installEn(app);
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		// The download id is stored in the wiki row, which ties that row to the DownloadManager
		// request.
		long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://mirror.example/store/200_it.wiki")));
		new WikiInternalDbHandler(app).open().insertWikiDb("it", 200, (int) id, WikiInternalDbHandler.DB_DOWNLOADING, 1);
		start();
		menu.performIdentifierAction(R.id.menu_check_db_status, 0);
		ListView list = (ListView) activity.listdialog.findViewById(R.id.dblist);
		// Each row reads language, size, status text and version.
		assertEquals("English|200 Mb|OK|2|", rowText(list, 0));
		assertEquals("Italian|200 Mb|Downloading!|1|", rowText(list, 1));

		// Confirming a long tap on the downloading row removes both the DownloadManager request
		// and the table row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(dm).getRequest(id));
		assertNull(status("it", 200));

		// The list is read again from the dialog after the removal, and row 0 is now the only row,
		// the OK en wiki.
		list = (ListView) activity.listdialog.findViewById(R.id.dblist);
		list.performItemClick(null, 0, 0);
		assertEquals("Your Wiki is OK", ShadowToast.getTextOfLatestToast());

		// a long tap re-checks a corrupt wiki, whether it opens or not; the app stays on the open one
		WikiInternalDbHandler db = new WikiInternalDbHandler(app).open();
		OfflineWikis.install(app, "http://mirror.example/store/200_it.wiki", "it", 500, 1);
		// Column 0 of the fetched row is passed as the row id, which turns the newly installed it
		// wiki into DB_CORRUPT.
		db.updateWikiDbStatus(db.fetchWikiDbByLangAndSize("it", 500).getInt(0), WikiInternalDbHandler.DB_CORRUPT);
		assertTrue(new File(OfflineWikis.dir(), "300_de.wiki").createNewFile());
		db.insertWikiDb("de", 300, -1, WikiInternalDbHandler.DB_CORRUPT, 1);
		menu.performIdentifierAction(R.id.menu_check_db_status, 0);
		for (int position : new int[] { 0, 2 }) { // de, it (the list is sorted by language)
			list = (ListView) activity.listdialog.findViewById(R.id.dblist);
			list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
			// A fresh handler still finds Physics after each check, so checking another wiki never
			// switches away from the open en wiki.
			WikiDBHandler wh = new WikiDBHandler(app);
			wh.retrieveArticleByTitle("Physics");
			assertTrue(wh.isArticleInDb());
		}
		assertEquals(WikiInternalDbHandler.DB_OK, status("it", 500));
		assertEquals(WikiInternalDbHandler.DB_CORRUPT, status("de", 300));
		assertEquals(WikiInternalDbHandler.OPEN_DB, status("en", 200));
	}

	@Test
	public void job16_settingsAppliedOnReturn() throws Exception {
		OfflineWikis.installEn(app);
		start();
		search("Physics");
		// The page starts with the black theme.
		assertTrue(shown("natural science").contains("background: black"));
		menu.performIdentifierAction(R.id.preferences, 0);
		// Settings are started for a result, and the result is what makes the activity apply the
		// new values.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(preferences.class.getName(), settings.getComponent().getClassName());
		preferences screen = Robolectric.buildActivity(preferences.class, settings).setup().get();
		((ListPreference) screen.findPreference("font")).setValue("24");
		((CheckBoxPreference) screen.findPreference("theme")).setChecked(true);
		// Once RESULT_OK arrives, the activity applies font size 24 to the WebView and reloads the
		// page without the black background.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(24, webview().getSettings().getDefaultFontSize());
		OfflineWikis.waitUntil(() -> !shadowOf(webview()).getLastLoadDataWithBaseURL().data.contains("background: black"));
	}

	@Test
	public void job17_findOnPageAndBackConfirmation() throws Exception {
		OfflineWikis.installEn(app);
		start();
		menu.performIdentifierAction(R.id.menu_search_on_page, 0);
		// Back is pressed while find on page is open, and the test expects the exit confirmation.
		// The positive button then finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit?", shadowOf(exit).getMessage());
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}

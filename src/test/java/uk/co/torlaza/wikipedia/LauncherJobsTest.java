/*
 * Drives the launcher activity wikipedia and the wiki reading list end to end under Robolectric,
 * with the replacement servers started and external storage mounted before each test. Helpers
 * start activities, read the URL each WebView last loaded, take the next started intent, click
 * menu and context items, and insert reading-list rows through the content resolver. The tests
 * cover the default and requested pages, the screen each button opens, saving and reopening a page
 * offline, failed saves, sorting, sharing and deleting rows, and the list's empty and downloading
 * states.
 */
package uk.co.torlaza.wikipedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import uk.co.torlaza.wikipedia.trivia.Quizzes;
import wiki.encyclopedia.standalone.MainActivity;

@RunWith(AppTestRunner.class)
public class LauncherJobsTest {

    @Before
    public void setUp() {
        replacement.Servers.start();
        // Saves write under external storage, so it is mounted unless a test removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static wikipedia start(Intent intent) {
        // setup brings the activity to resumed, so onCreate has already loaded its first page.
        return Robolectric.buildActivity(wikipedia.class, intent).setup().get();
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static Intent opened(Activity activity, Class<?> screen) {
        // getNextStartedActivity takes the intent off the queue, so successive calls check the
        // screens in the order they were opened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Clicks the launcher's menu item and waits for the page save it may start to report. */
    private static void select(Activity activity, int id) throws InterruptedException {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        // Only a save starts background work; the loop waits up to 200 × 50 ms, or 10 seconds, for
        // a toast, idling the main looper so the task's result can post it.
        for (int i = 0; i < 200 && id == R.id.menu_save && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static MyReadingListActivity wikiList() {
        // The "wiki" extra asks the list for wiki rows only.
        return Robolectric.buildActivity(MyReadingListActivity.class, new Intent().putExtra("wikiornews", "wiki")).setup().get();
    }

    private static String title(Activity list) {
        return ((TextView) list.findViewById(R.id.texttitle)).getText().toString();
    }

    private static List<String> titles(MyReadingListActivity list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            // Column 1 of each row is what the assertions compare with page titles.
            titles.add(((Cursor) list.getListAdapter().getItem(i)).getString(1));
        }
        return titles;
    }

    /** Picks a context menu item on the row at position, as a long press on it does. */
    private static void contextItem(MyReadingListActivity list, int id, int position) {
        final ContextMenu.ContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(null, position, list.getListAdapter().getItemId(position));
        list.onContextItemSelected(new RoboMenuItem(id) {
            // The override hands info to whatever calls getMenuInfo on the item.
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** A row as a save leaves it, with a thumbnail. */
    private static void save(Activity activity, String title, long time, String app) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 90×60 PNG fills the thumbnail column.
        Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("download_time", time);
        // The locator is the title plus the time, so "Physics" at 1000 gives "Physics1000" and
        // rows with one title stay apart.
        row.put("locator", title + time);
        row.put("thumbnail", png.toByteArray());
        row.put("online_url", "http://en.wikipedia.org/wiki/" + title);
        // The app value "wiki" or "news" decides which reading list shows the row.
        row.put("app", app);
        activity.getContentResolver().insert(Wikipedia_cp.WikipediaColumns.CONTENT_URI, row);
    }

    @Test
    public void startShowsWikipediaAndOpensEachScreen() throws Exception {
        wikipedia launcher = start(new Intent());
        // An empty intent falls through to the chosen language's main page, "en" here.
        assertEquals("http://en.wikipedia.org/wiki/Main_Page", loadedUrl(launcher));
        // wikipedia's onCreate stored the preference defaults, which give a country.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(launcher).getString("country", "").isEmpty());

        launcher.findViewById(R.id.news).performClick();
        // Each started intent is checked at once, before the next click queues another.
        opened(launcher, newslist.class);
        select(launcher, R.id.offline);
        opened(launcher, MainActivity.class);
        select(launcher, R.id.trivia);
        opened(launcher, Quizzes.class);
        select(launcher, R.id.menu_offline_list);
        assertEquals("wiki", opened(launcher, MyReadingListActivity.class).getStringExtra("wikiornews"));
        select(launcher, R.id.preferences);
        opened(launcher, preferences.class);
    }

    @Test
    public void goesOnlineToTheAskedArticle() {
        String article = "http://en.wikipedia.org/wiki/Albert_Einstein";
        // ACTION_VIEW data and a LOAD_ONLINE url extra both load exactly the given article.
        assertEquals(article, loadedUrl(start(new Intent(Intent.ACTION_VIEW, Uri.parse(article)))));
        Intent fromList = new Intent(MyReadingListActivity.LOAD_ONLINE).putExtra("url", article);
        assertEquals(article, loadedUrl(start(fromList)));
    }

    @Test
    public void savedPageShowsInTheWikiReadingListAndOpensOffline() throws Exception {
        String article = "http://en.wikipedia.org/wiki/Albert_Einstein";
        wikipedia launcher = start(new Intent(Intent.ACTION_VIEW, Uri.parse(article)));
        select(launcher, R.id.menu_save);
        assertEquals(launcher.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // The downloading flag set when the save starts is expected to be back at "no" once the
        // save ends.
        assertEquals("no", PreferenceManager.getDefaultSharedPreferences(launcher).getString("downloading", ""));

        MyReadingListActivity list = wikiList();
        assertEquals("Reading list (1)", title(list));
        ListView rows = list.getListView();
        Cursor row = (Cursor) rows.getItemAtPosition(0);
        // Column 6 holds the online URL, and column 4, used below, names the saved directory under
        // wikiencyclopedia.
        assertEquals(article, row.getString(6));
        // Tapping a saved row opens wikipedia on its copy offline.
        rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
        Intent offline = opened(list, wikipedia.class);
        assertEquals(MyReadingListActivity.LOAD_OFFLINE, offline.getAction());

        File saved = new File(Environment.getExternalStorageDirectory(), "wikiencyclopedia/" + row.getString(4));
        assertTrue(new File(saved, "index.html").isFile());
        assertTrue(new File(saved, "Albert_Einstein.png").length() > 0);
        // The offline intent loads the file URI of the saved index.html.
        assertEquals(Uri.fromFile(new File(saved, "index.html")).toString(), loadedUrl(start(offline)));
    }

    @Test
    public void failedSaveTellsWhyListsNothingAndLeavesTheListsOpen() throws Exception {
        // No_such_page makes the save end with save_error.
        wikipedia launcher = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://en.wikipedia.org/wiki/No_such_page")));
        select(launcher, R.id.menu_save);
        assertEquals(launcher.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
        assertEquals("no", PreferenceManager.getDefaultSharedPreferences(launcher).getString("downloading", ""));

        // Clears the last toast so select waits for a new one instead of returning on the old
        // error.
        ShadowToast.reset();
        // With storage removed, the save fails with the SD card message instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(launcher, R.id.menu_save);
        assertEquals(launcher.getString(R.string.sd_card_error), ShadowToast.getTextOfLatestToast());
        Cursor rows = launcher.getContentResolver().query(Wikipedia_cp.WikipediaColumns.CONTENT_URI, null, null, null, null);
        // Neither failure left a row behind.
        assertEquals(0, rows.getCount());
        rows.close();

        save(launcher, "Physics", 1000, "wiki");
        MyReadingListActivity list = wikiList();
        // With a row present and no save running, the list leaves pd null.
        assertNull(list.pd);
        assertEquals("Reading list (1)", title(list));
    }

    @Test
    public void readingListSortsOpensOnlineSharesAndDeletesAfterConfirming() throws Exception {
        Activity launcher = start(new Intent());
        save(launcher, "Physics", 1000, "wiki");
        save(launcher, "Zurich", 2000, "wiki");
        save(launcher, "Light", 3000, "wiki");
        // A news row, which the wiki list leaves out, hence the count of 3.
        save(launcher, "Paper", 4000, "news");
        MyReadingListActivity list = wikiList();
        assertEquals("Reading list (3)", title(list));
        Menu menu = shadowOf(list).getOptionsMenu();
        list.onOptionsItemSelected(menu.findItem(R.id.menu_sort_aname));
        // By name ascending; by date, the times 1000, 2000 and 3000 give Physics, Zurich, Light.
        assertEquals(Arrays.asList("Light", "Physics", "Zurich"), titles(list));
        list.onOptionsItemSelected(menu.findItem(R.id.menu_sort_dname));
        assertEquals(Arrays.asList("Zurich", "Physics", "Light"), titles(list));
        list.onOptionsItemSelected(menu.findItem(R.id.menu_sort_adate));
        assertEquals(Arrays.asList("Physics", "Zurich", "Light"), titles(list));
        list.onOptionsItemSelected(menu.findItem(R.id.menu_sort_ddate));
        assertEquals(Arrays.asList("Light", "Zurich", "Physics"), titles(list));

        // After the descending date sort, position 1 is Zurich.
        contextItem(list, R.id.context_online_open, 1);
        Intent online = opened(list, wikipedia.class);
        assertEquals("http://en.wikipedia.org/wiki/Zurich", loadedUrl(start(online)));
        contextItem(list, R.id.context_share, 1);
        Intent shared = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the title, a newline, then "link:" and the online URL.
        assertEquals("Zurich\nlink:http://en.wikipedia.org/wiki/Zurich", shared.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(list, R.id.context_delete, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling kept all three rows.
        assertEquals(3, list.getListAdapter().getCount());
        contextItem(list, R.id.context_delete, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion's change reach the list before the count is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Reading list (2)", title(list));
        // Zurich is gone and the descending date order remains.
        assertEquals(Arrays.asList("Light", "Physics"), titles(list));
    }

    @Test
    public void emptyListSaysSoAndCloses() {
        // No rows and no save running.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("downloading", "no").commit();
        MyReadingListActivity list = wikiList();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Article saved yet! Go to menu > save article", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's negative button closes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void listShowsProgressWhileAPageIsBeingSaved() {
        // The flag says a save is in progress.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("downloading", "yes").commit();
        MyReadingListActivity list = wikiList();
        assertTrue(list.pd.isShowing());
        // No looper idling follows, so committing "no" must make pd stop showing at once.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("downloading", "no").commit();
        assertFalse(list.pd.isShowing());
    }
}

/*
 * Drives the newspaper screens end to end under Robolectric. start seeds the country preference,
 * builds newslist and polls the main looper until its first download has filled the list or shown
 * a toast, and its dialog is closed. The tests then click, long-press and pick menu items, and
 * next turns the intent an activity started last into a built activity of the expected class, so
 * each step follows from the one before. prefs reads the app's default SharedPreferences to check
 * what each action stored. Billing.store is set back to refuse every SKU after each test, so a
 * purchase made in one test does not carry into the next.
 */
package uk.co.torlaza.wikipedia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.Billing;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18-23: the newspapers of the replacement news server, read, saved and listed. */
@RunWith(AppTestRunner.class)
public class NewsJobsTest {

    @Before
    public void servers() {
        replacement.Servers.start();
    }

    @After
    public void unpaid() {
        // Runs after each test. afterThePurchase sets the hook to accept every SKU, and without
        // this reset later tests would see purchases succeed.
        Billing.store = sku -> false;
    }

    @Test
    public void firstStartListsTheCountrysNewspapers() throws Exception {
        // With a null country no preference is written before setup, so newslist chooses one
        // itself; the assertions show it stored US and put it in the title.
        newslist list = start(null).get();
        assertEquals("[Harbor Town Gazette, The Daily Almanac]", names(list).toString());
        assertEquals("Newspaper (US)", list.getTitle().toString());
        assertEquals("US", prefs().getString("country", null));
        assertEquals("Ad", ((TextView) list.findViewById(R.id.ad_layout)).getText().toString());
    }

    @Test
    public void longPressAndTogglesChangePrefsAndModes() throws Exception {
        newslist list = start("GB").get();
        // Long-pressing the first row adds that paper to the preferred ones, and the toast text is
        // what gets checked.
        assertEquals("Evening Courier added to prefs", longPress(list, 0));
        // The prefs toggle stores prefyes and narrows the list to preferred papers. Clicking it
        // again stores prefno and brings back the whole country list, ordered by name.
        list.findViewById(R.id.prefs).performClick();
        assertEquals("prefyes", prefs().getString("pref", null));
        assertEquals("[Evening Courier]", names(list).toString());
        list.findViewById(R.id.prefs).performClick();
        assertEquals("prefno", prefs().getString("pref", null));
        assertEquals("[Evening Courier, The Morning Ledger]", names(list).toString());
        // The same single menu item now removes the paper, so what it does depends on the paper's
        // current state.
        assertEquals("Evening Courier removed from prefs", longPress(list, 0));

        // The mode toggle switches between notmobile, with an agent containing Windows, and
        // mobile, with the agent stored as normal.
        list.findViewById(R.id.mode).performClick();
        assertEquals("notmobile", prefs().getString("url", null));
        assertTrue(prefs().getString("user_agent", null).contains("Windows"));
        list.findViewById(R.id.mode).performClick();
        assertEquals("mobile", prefs().getString("url", null));
        assertEquals("normal", prefs().getString("user_agent", null));
    }

    @Test
    public void addsANewspaper() throws Exception {
        ActivityController<newslist> controller = start("US");
        menu(controller.get(), R.id.addnews);
        NewsEdit edit = next(controller.get(), NewsEdit.class);
        // The list is paused and stopped as if NewsEdit covered it, so that the restart below goes
        // through the usual lifecycle.
        controller.pause().stop();
        ((EditText) edit.findViewById(R.id.name)).setText("Anchorage Sun");
        ((EditText) edit.findViewById(R.id.url)).setText("http://paper-5.example/");
        // Confirming stores the paper and finishes the editor.
        edit.findViewById(R.id.confirm).performClick();
        assertTrue(edit.isFinishing());
        // Robolectric keeps managed cursors aside: requery them as the platform does on restart
        for (Cursor cursor : shadowOf(controller.get()).getManagedCursors()) {
            // Without the requery, the adapter's cursor would still hold the rows it read before
            // the insert.
            cursor.requery();
        }
        controller.restart().resume();
        // The new paper sorts first by name among the US papers.
        assertEquals("[Anchorage Sun, Harbor Town Gazette, The Daily Almanac]", names(controller.get()).toString());
    }

    @Test
    public void readsANewspaperMobileOrDesktopAndOpensItsLinks() throws Exception {
        newslist list = start("IT").get();
        // Mode is clicked once so the first open uses the desktop address, then again to go back
        // to mobile. The loaded URL shows which address was used: the site root or its /m/ path.
        list.findViewById(R.id.mode).performClick();
        assertEquals("http://paper-1.example/", loaded(open(list, 0)));
        list.findViewById(R.id.mode).performClick();
        News news = open(list, 0);
        assertEquals("http://paper-1.example/m/", loaded(news));

        WebView web = (WebView) news.findViewById(R.id.webview);
        // The News web client takes over the link (it returns true) and starts a Newsarticoli for
        // it instead of loading it in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://paper-1.example/m/1.html"));
        Newsarticoli article = next(news, Newsarticoli.class);
        web = (WebView) article.findViewById(R.id.webview);
        assertEquals("http://paper-1.example/m/1.html", shadowOf(web).getLastLoadedUrl());
        // In mobile mode the article's agent contains Android.
        assertTrue(web.getSettings().getUserAgentString().contains("Android"));
        // Home ends News with RESULT_OK.
        menu(news, R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(news).getResultCode());
    }

    @Test
    public void savingWhileLockedOpensTheUnlockPrompt() throws Exception {
        Newsarticoli article = article("http://paper-2.example/m/2.html");
        // While unlockapp is 0, save opens Welcome_nogold instead of saving.
        menu(article, R.id.save1);
        Welcome_nogold welcome = next(article, Welcome_nogold.class);
        welcome.findViewById(R.id.closebutt).performClick();
        assertTrue(welcome.isFinishing());
        // Closing the prompt leaves the app locked.
        assertEquals(0, prefs().getInt("unlockapp", 0));
    }

    @Test
    public void afterThePurchaseAnArticleIsSavedAndListed() throws Exception {
        // The shadow external storage is mounted before any save is attempted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The list is started first so that its options menu can open the reading list later.
        newslist list = start("IT").get();
        Newsarticoli article = article("http://paper-1.example/m/2.html");
        menu(article, R.id.save1);
        Welcome_nogold welcome = next(article, Welcome_nogold.class);
        welcome.findViewById(R.id.purchasebutt).performClick();
        PurchaseActivity purchase = next(welcome, PurchaseActivity.class);
        // The store is switched to accept after the purchase screen is built and before the buy
        // click, so the click stores unlockapp 1.
        Billing.store = sku -> true;
        purchase.findViewById(R.id.purchase_buy_pro_noads_button).performClick();
        assertEquals(1, prefs().getInt("unlockapp", 0));

        // The second save gets past the prompt. Its outcome arrives later, so the loop polls up to
        // 200 rounds of 50 ms, about 10 s, for the success toast.
        menu(article, R.id.save1);
        String outcome = article.getString(R.string.save_success);
        for (int i = 0; i < 200 && !outcome.equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle();
        }
        assertEquals(outcome, ShadowToast.getTextOfLatestToast());
        menu(list, R.id.menu_offline_list);
        MyReadingListActivity reading = next(list, MyReadingListActivity.class);
        assertEquals(1, reading.getListAdapter().getCount());
        Cursor saved = (Cursor) reading.getListAdapter().getItem(0);
        // The saved row keeps the online address in online_url.
        assertEquals("http://paper-1.example/m/2.html", saved.getString(saved.getColumnIndexOrThrow("online_url")));
        // viewOffline starts a News for the saved copy of row 0.
        reading.viewOffline(0);
        String copy = loaded(next(reading, News.class));
        String page = new String(Files.readAllBytes(new File(copy.substring("file://".length())).toPath()), "UTF-8");
        assertTrue(page, page.contains("La fiera del libro chiude con un record di visitatori"));
    }

    @Test
    public void anArticleKeepsItsModesAgentSavesNoPasswordAndShowsOneBanner() throws Exception {
        // notmobile is written before the article is built, so the agent is chosen from it at
        // creation.
        prefs().edit().putString("url", "notmobile").commit();
        Newsarticoli article = article("http://paper-2.example/2.html");
        WebView web = (WebView) article.findViewById(R.id.webview);
        assertTrue(web.getSettings().getUserAgentString().contains("Windows"));
        assertFalse(web.getSettings().getSavePassword());
        // Refreshing must not add a second banner: the layout still holds one child.
        menu(article, R.id.refresh1);
        assertEquals(1, ((LinearLayout) article.findViewById(R.id.ad_layoutweb3)).getChildCount());
    }

    @Test
    public void aSavedCopyHoldsTheRelativeAndSchemeRelativeResourcesOfASecurePage() throws Exception {
        // a secure site alone on its port: plain http does not reach it
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server uses the SSL context from the test's server helpers.
        server.setHttpsConfigurator(new HttpsConfigurator(replacement.Servers.ssl()));
        // Port 0 let the system pick a free port. site is scheme-relative (//host:port): https: is
        // put in front of it for the page, and the script src uses it as it is.
        String site = "//paper-6.example:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // Only /m/3.html returns the page; every other path returns the body saved. The page
            // refers to a root-relative stylesheet, a scheme-relative script and a relative image,
            // and each must be fetched.
            byte[] body = (exchange.getRequestURI().getPath().equals("/m/3.html") ? "<html><head><title>Three</title>"
                    + "<link rel=\"stylesheet\" href=\"/style.css\"><script src=\"" + site + "/app.js\"></script></head>"
                    + "<body><img src=\"images/3.png\"></body></html>" : "saved").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved");
            // download returns the name of the folder it made inside dir, and every resource must
            // be there under its own file name.
            String folder = WikipediaPageDownloader.download("https:" + site + "/m/3.html", dir, new WebView(RuntimeEnvironment.getApplication()));
            assertFalse(folder.isEmpty());
            for (String resource : new String[] { "3.png", "style.css", "app.js" }) {
                assertTrue(resource, new File(new File(dir, folder), resource).isFile());
            }
        } finally {
            // The server is stopped at once, even when an assertion fails.
            server.stop(0);
        }
    }

    /** Starts newslist for a country (null: the default one) and waits until its first download is listed (or refused). */
    static ActivityController<newslist> start(String country) throws InterruptedException {
        if (country != null) {
            prefs().edit().putString("country", country).commit();
        }
        ActivityController<newslist> controller = Robolectric.buildActivity(newslist.class).setup();
        // Loops, at most 200 rounds of 50 ms, while the list is empty and no toast has shown, or
        // while the latest dialog is still showing. getLatestDialog is used without a null check,
        // so the activity must have shown a dialog during setup.
        for (int i = 0; i < 200 && (controller.get().getListAdapter().getCount() == 0 && ShadowToast.getLatestToast() == null
                || ShadowDialog.getLatestDialog().isShowing()); i++) {
            idle();
        }
        return controller;
    }

    static void idle() throws InterruptedException {
        // The sleep gives background work time to finish; idling then runs whatever it posted to
        // the main looper.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> names(newslist list) {
        ListView view = list.getListView();
        ListAdapter adapter = view.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh by the adapter (null convertView) and its text1 is read, so
            // the names come from the adapter's data, not from what is on screen.
            names.add(((TextView) adapter.getView(i, null, view).findViewById(R.id.text1)).getText().toString());
        }
        return names;
    }

    /** Long-presses a row, picks the one item of its context menu and answers the toast. */
    static String longPress(newslist list, int position) {
        ListView view = list.getListView();
        // Measures the list and lays it out at 480 by 800, so that its rows exist as children for
        // getChildAt.
        view.measure(480, 800);
        view.layout(0, 0, 480, 800);
        assertTrue(view.showContextMenuForChild(view.getChildAt(position)));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks item 0 of the context menu dialog.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks a newspaper of the list and starts the News it asks for. */
    static News open(newslist list, int position) {
        shadowOf(list.getListView()).performItemClick(position);
        return next(list, News.class);
    }

    static String loaded(News news) {
        return shadowOf((WebView) news.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    static Newsarticoli article(String url) {
        // Builds the article straight from an intent carrying the URL extra, with no News before
        // it, and checks that setup loaded that URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Newsarticoli.class).putExtra("URL", url);
        Newsarticoli article = Robolectric.buildActivity(Newsarticoli.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl());
        return article;
    }

    /** Picks an item of an activity's own options menu. */
    static void menu(Activity activity, int id) {
        // A new RoboMenu is filled on every call, so the items reflect the activity's state at
        // that moment. onOptionsItemSelected must return true, meaning the activity handled the
        // item.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertNotNull(item);
        assertTrue(activity.onOptionsItemSelected(item));
    }

    /** Starts the activity the given one started last, which must be of the given class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next intent off the shadow's queue of started activities, so each one can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}

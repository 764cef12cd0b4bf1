/*
 * Robolectric tests of getting an offline wiki: PurchaseActivity_simple2 picks the language and
 * size and starts DownloadObserverService, which enqueues DownloadManager requests and records
 * their state in WikiInternalDbHandler. Nothing is downloaded by the shadow DownloadManager
 * itself. host() fetches the requested URI over HTTP, copies the body to the request's
 * destination, then marks the request done and broadcasts ACTION_DOWNLOAD_COMPLETE, which is how
 * the service learns the outcome. Request ids are indices from 0 in the shadow, which find()
 * relies on. HostDownloadManager.reasons is static and is cleared in setUp, and the one test that
 * swaps ProxySelector restores it in a finally block.
 */
package wiki.encyclopedia.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import uk.co.torlaza.wikipedia.AppTestRunner;
import uk.co.torlaza.wikipedia.DownloadObserverService;
import uk.co.torlaza.wikipedia.R;

/** Jobs 14 and 15: a wiki got through PurchaseActivity_simple2 and DownloadObserverService. */
@RunWith(AppTestRunner.class)
@Config(shadows = DownloadJobsTest.HostDownloadManager.class)
public class DownloadJobsTest {

    /** Robolectric's DownloadManager with the reason column a real one reports. */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        /**
         * Maps a request id to the reason to report for it. The map is static and keyed by ids
         * that start from 0 in each test, so setUp clears it.
         */
        static final Map<Long, Integer> reasons = new HashMap<>();

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Wraps the shadow's cursor so the service reads a failure reason through the usual
            // getInt call.
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // The reason is looked up by the id of the current row; it is returned only
                    // when the column asked for is COLUMN_REASON and a reason was stored,
                    // otherwise the real value is returned. For example, after host stores 404 for
                    // id 0, COLUMN_REASON for that row reads 404.
                    Integer reason = reasons.get(getLong(getColumnIndex(DownloadManager.COLUMN_ID)));
                    return column == getColumnIndex(DownloadManager.COLUMN_REASON) && reason != null
                            ? reason : super.getInt(column);
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private WikiInternalDbHandler wh;

    @Before
    public void setUp() {
        // Runs first in every test, before any screen or service is built.
        replacement.Servers.start();
        HostDownloadManager.reasons.clear();
        wh = new WikiInternalDbHandler(app).open(); // the handler's database is static: a fresh one a test
    }

    @Test
    public void getsAFreeWikiThroughTheServiceAlreadyRunning() throws Exception {
        ServiceController<DownloadObserverService> service = Robolectric.buildService(DownloadObserverService.class)
                .create().startCommand(0, 1); // as MainActivity starts it
        ActivityController<PurchaseActivity_simple2> purchase = choose("en", 0);
        // This first purchase is covered by a free credit, so the screen finishes with RESULT_OK
        // without asking the store.
        purchase.get().findViewById(R.id.purchase_buy_pro_noads_button).performClick();

        assertTrue(purchase.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase.get()).getResultCode());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("hasoffline", 0));
        // The screen started the service with an intent; that intent is handed to the service
        // already running, as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The service requested 200_en.wiki from files.example, and host serves it with status
        // 200.
        assertEquals(200, host("http://files.example/200_en.wiki"));
        assertEquals(2, shadowOf(dm()).getRequestCount()); // wiki and stylesheet once, the service started twice
        assertStatus(PreferenceHandler.DB_OK, "en", 200);
        assertNotified("Wiki downloaded!");
        // Reads the database version through the content provider to see which wiki is now open.
        Cursor version = app.getContentResolver().query(dBProvider_wikinews.CONTENT_URIDBVERSION, null, null, null, null);
        assertTrue(version.moveToFirst());
        assertEquals(2, version.getInt(0)); // the downloaded wiki is the one opened

        refusedUnpaid(choose("it", 0)); // the free credit is spent
    }

    @Test
    public void refusesABiggerWikiUnpaid() throws Exception {
        ActivityController<PurchaseActivity_simple2> purchase = choose("en", 1);
        // Size position 1 is the 500-article wiki, which needs a purchase.
        Cursor basic = (Cursor) ((Spinner) purchase.get().findViewById(R.id.offline_spinner_narticles)).getSelectedItem();
        assertEquals(500, basic.getInt(basic.getColumnIndexOrThrow("size")));
        refusedUnpaid(purchase);
    }

    /** Asks for the chosen wiki: the purchase it needs is refused (the store answers unpaid), so nothing starts. */
    private void refusedUnpaid(ActivityController<PurchaseActivity_simple2> purchase) {
        purchase.get().findViewById(R.id.purchase_buy_pro_noads_button).performClick();
        // The refusal keeps the screen open, shows the generic error toast and starts no service.
        assertFalse(purchase.get().isFinishing());
        assertEquals(app.getString(R.string.offline_error_generic), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void offlineSaysItNeedsAConnection() {
        // A null active network makes the device look offline when the screen opens.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(PurchaseActivity_simple2.class).setup();
        assertEquals("This action requires an internet connection!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceAtStartResumesFailedAndChecksRunningDownloads() throws Exception {
        // A request enqueued before the service starts and already marked successful, so the
        // service's start-up check finds it complete.
        long running = dm().enqueue(new DownloadManager.Request(Uri.parse("http://files.example/500_en.wiki")));
        shadowOf(shadowOf(dm()).getRequest(running)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The row stores the request id as an int; the service matches this row to the request
        // above.
        wh.insertWikiDb("en", 500, (int) running, PreferenceHandler.DB_DOWNLOADING, 2);
        // A failed Italian row with an id that no request has; on start the service requests
        // 200_it.wiki again.
        wh.insertWikiDb("it", 200, 99, WikiInternalDbHandler.DB_DOWNLOAD_FAILED, 1);
        Robolectric.buildService(DownloadObserverService.class).create().startCommand(0, 1);

        waitFor(() -> find("http://files.example/200_it.wiki") >= 0);
        assertStatus(PreferenceHandler.DB_DOWNLOADING, "it", 200);
        assertStatus(PreferenceHandler.DB_OK, "en", 500);
        Notification done = assertNotified("Wiki downloaded!");
        // The completion notification's content intent opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        // A click on DownloadManager's own notification also leads to MainActivity once the looper
        // runs the receiver.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void completionRules() throws Exception {
        // The extras describe the wiki to fetch: language, size, version and name.
        Intent it = new Intent(app, DownloadObserverService.class).putExtra(PreferenceHandler.LANGUAGE, "it")
                .putExtra(PreferenceHandler.DB_SIZE, 200).putExtra(PreferenceHandler.DB_VERSION, 1)
                .putExtra(PreferenceHandler.DB_NAME, "mini");
        ServiceController<DownloadObserverService> service = Robolectric.buildService(DownloadObserverService.class, it)
                .create().startCommand(0, 1);
        // The primary host answers 404, host stores that code as the reason, and the service then
        // asks the mirror for the same file.
        assertEquals(404, host("http://files.example/200_it.wiki")); // only the fallback has it
        assertEquals(200, host("http://mirror.example/store/200_it.wiki"));
        assertStatus(PreferenceHandler.DB_OK, "it", 200);

        service.withIntent(new Intent(it).putExtra(PreferenceHandler.LANGUAGE, "en")).startCommand(0, 2);
        waitFor(() -> find("http://files.example/200_en.wiki") >= 0);
        long failed = find("http://files.example/200_en.wiki");
        // Insufficient space is reported as the reason, and the service must show it and leave the
        // row failed.
        HostDownloadManager.reasons.put(failed, DownloadManager.ERROR_INSUFFICIENT_SPACE);
        complete(failed, DownloadManager.STATUS_FAILED);
        assertNotified("Insufficient space on device");
        assertStatus(WikiInternalDbHandler.DB_DOWNLOAD_FAILED, "en", 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(failed + 2, shadowOf(dm()).getRequestCount()); // not retried: the wiki and stylesheet only
        assertEquals(0, new PreferenceHandler(app).getAvailableCredits()); // the retried wiki once, the failed one not
    }

    @Test
    public void locationComesOverHttpsAndOnItsFailureTheStoredOneServes() throws Exception {
        // Copy-on-write, because the selector is called from the service's network thread while
        // the test reads the list.
        List<String> asked = new CopyOnWriteArrayList<>();
        ProxySelector given = ProxySelector.getDefault();
        // A one-element array, so the anonymous selector sees the change made further down.
        boolean[] configDown = { false };
        ProxySelector.setDefault(new ProxySelector() { // notes each URI the JVM connects to; a closed port fails the config server
            public List<Proxy> select(URI uri) {
                asked.add(uri.toString());
                // Routing config.example through port 1 on localhost makes that connection fail,
                // while every other host connects directly.
                return Collections.singletonList(configDown[0] && uri.getHost().equals("config.example")
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            // Left empty: the failed connection already surfaces as an exception in the code that
            // connects.
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Intent it = new Intent(app, DownloadObserverService.class).putExtra(PreferenceHandler.LANGUAGE, "it")
                    .putExtra(PreferenceHandler.DB_SIZE, 200).putExtra(PreferenceHandler.DB_VERSION, 1)
                    .putExtra(PreferenceHandler.DB_NAME, "mini");
            ServiceController<DownloadObserverService> service = Robolectric.buildService(DownloadObserverService.class, it)
                    .create().startCommand(0, 1);
            waitFor(() -> find("http://files.example/200_it.wiki") >= 0);
            // The location fetched from the config server is saved as dbLoc, and the first
            // download uses it.
            assertEquals("http://files.example/", PreferenceManager.getDefaultSharedPreferences(app).getString("dbLoc", null));
            assertTrue(asked.contains("https://config.example/location"));
            // The location is asked for over https only, never over http.
            assertFalse(asked.contains("http://config.example/location"));

            // With the config server failing, the service must fall back to the stored dbLoc,
            // which here points at the mirror.
            configDown[0] = true;
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dbLoc", "http://mirror.example/store/").commit();
            service.withIntent(new Intent(it).putExtra(PreferenceHandler.LANGUAGE, "en")).startCommand(0, 2);
            waitFor(() -> find("http://mirror.example/store/200_en.wiki") >= 0);
        } finally {
            // Puts back the JVM-wide selector so later tests connect normally.
            ProxySelector.setDefault(given);
        }
    }

    /** Opens the screen as MainActivity does and chooses a catalog language and size. */
    private ActivityController<PurchaseActivity_simple2> choose(String lang, int size) throws Exception {
        ActivityController<PurchaseActivity_simple2> purchase = Robolectric.buildActivity(PurchaseActivity_simple2.class)
                .setup();
        final Spinner languages = (Spinner) purchase.get().findViewById(R.id.offline_spinner_language);
        final Spinner sizes = (Spinner) purchase.get().findViewById(R.id.offline_spinner_narticles);
        waitFor(() -> languages.getCount() == 2); // en and it
        for (int i = 0; i < languages.getCount(); i++) {
            // Column 1 of each language row holds the language code that is compared with lang.
            if (lang.equals(((Cursor) languages.getItemAtPosition(i)).getString(1))) {
                languages.setSelection(i);
            }
        }
        // The size list fills in asynchronously after a language is chosen, so the test waits
        // until the requested position exists.
        waitFor(() -> sizes.getCount() > size);
        sizes.setSelection(size);
        // Runs the selection listeners so the screen's chosen wiki is set before the caller clicks
        // Buy.
        shadowOf(Looper.getMainLooper()).idle();
        return purchase;
    }

    /** Plays DownloadManager for the request to this URI: fetches it and reports how it went. */
    private int host(String uri) throws Exception {
        // The service enqueues from another thread, so the test waits until the request appears.
        waitFor(() -> find(uri) >= 0);
        long id = find(uri);
        DownloadManager.Request request = shadowOf(dm()).getRequest(id);
        // A real HTTP request to the same URI stands in for the download.
        HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
        int code = http.getResponseCode();
        if (code == 200) {
            try (InputStream in = http.getInputStream()) {
                // The body goes to the request's destination path, where the service expects the
                // finished file.
                Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            // Any code other than 200 becomes the reason that HostDownloadManager reports, for
            // example 404.
            HostDownloadManager.reasons.put(id, code);
        }
        // Completes the request as successful for 200 and as failed for any other code.
        complete(id, code == 200 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        return code;
    }

    private void complete(long id, int status) {
        // Sets the status first, so the service reads the final status when it queries after the
        // broadcast.
        shadowOf(shadowOf(dm()).getRequest(id)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the receiver on the main looper so the service has reacted before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The id of the last request for this URI, -1 if none. */
    private long find(String uri) {
        // Searches from the newest id down, so a URI that was requested twice returns its latest
        // request.
        for (long id = shadowOf(dm()).getRequestCount() - 1; id >= 0; id--) {
            if (shadowOf(shadowOf(dm()).getRequest(id)).getUri().toString().equals(uri)) {
                return id;
            }
        }
        return -1;
    }

    private DownloadManager dm() {
        return (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
    }

    private void assertStatus(String status, String lang, int size) {
        // Reads the status column of the row for this language and size.
        Cursor c = wh.fetchWikiDbByLangAndSize(lang, size);
        assertEquals(status, c.getString(c.getColumnIndexOrThrow("status")));
    }

    private Notification assertNotified(String message) {
        // Reads the notification posted with id 0; the check only requires that its text ends with
        // the message.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(message));
        return n;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 10 s, idling the main looper each round so that work posted
        // from other threads runs, and fails with "timed out" when the time runs out.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

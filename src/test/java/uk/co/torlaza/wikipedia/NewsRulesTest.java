/*
 * Checks the lower-level rules the newspaper screens rest on: newsadapter's newspaper table and
 * its batch execSQL, how newslist's download task treats the text it is given, and the form of
 * country2code's output. insert builds a raw INSERT statement, used both in direct batches and
 * inside the bodies handed to the download task. answer reaches the private inner task by
 * reflection, calls onPreExecute and then onPostExecute with a body, and waits for the task's
 * dialog to close.
 */
package uk.co.torlaza.wikipedia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the newspaper jobs rest on: newsadapter's table, newslist's reading of the list, country2code. */
@RunWith(AppTestRunner.class)
public class NewsRulesTest {

    @Before
    public void servers() {
        replacement.Servers.start();
    }

    static String insert(String name, String iso) {
        // The row gets the mobile URL at /m/, the desktop URL at the root, rank 1, mynews 0 and
        // mobile 1. Names are put between quotes unescaped, so a name must not contain a single
        // quote.
        return "INSERT INTO newspaper (name, url, urlnomob, countryiso, rank, mynews, mobile, country) VALUES ('"
                + name + "', 'http://" + name + ".example/m/', 'http://" + name + ".example/', '" + iso + "', 1, 0, 1, '" + iso + "')";
    }

    @Test
    public void adapterListsACountryOrPrefsByName() {
        newsadapter db = new newsadapter(RuntimeEnvironment.getApplication()).open();
        // execSQL returns the number of statements it ran, 3 here.
        assertEquals(3, (int) db.execSQL(new String[] { insert("Zeta", "IT"), insert("Alfa", "IT"), insert("Beta", "GB") }));
        long own = db.createNews("Mio", "http://mio.example/", "IT", 1, "IT");
        // Rows are filtered by countryiso and ordered by name, so Beta (GB) is left out and Mio
        // falls between Alfa and Zeta.
        assertEquals("[Alfa, Mio, Zeta]", names(db.fetchCountryNews("IT")).toString());
        assertEquals("[Mio]", names(db.fetchPrefsNews()).toString());

        Cursor alfa = db.fetchCountryNews("IT");
        // fetchCountryNews returns a cursor already on its first row, Alfa, so getLong(0) reads
        // Alfa's id.
        assertTrue(db.addprefs(alfa.getLong(0), 1));
        assertEquals("[Alfa, Mio]", names(db.fetchPrefsNews()).toString());
        // fetchMyNews's row holds the preferred flag in column 1, now 1.
        assertEquals(1, db.fetchMyNews(alfa.getLong(0)).getInt(1));
        assertTrue(db.addprefs(alfa.getLong(0), 0));
        assertEquals("[Mio]", names(db.fetchPrefsNews()).toString());

        Cursor mine = db.fetchNews(own);
        // A paper made by createNews has no desktop URL and is marked mobile.
        assertNull(mine.getString(mine.getColumnIndexOrThrow("urlnomob")));
        assertEquals(1, mine.getInt(mine.getColumnIndexOrThrow("mobile")));
        assertTrue(db.deleteNews(own));
        // deleteNews returns false once no row has that id.
        assertFalse(db.deleteNews(own));
    }

    @Test
    public void aFailedBatchStoresNothingAndFreesTheTable() throws Exception {
        final newsadapter db = new newsadapter(RuntimeEnvironment.getApplication()).open();
        try {
            // The second statement names a missing table, so the batch throws SQLException.
            db.execSQL(new String[] { insert("Alfa", "IT"), "INSERT INTO nowhere VALUES (1)" });
            fail();
        } catch (SQLException expected) {
        }
        // Reading on another thread within 5 s shows the table is not held by an open transaction,
        // and the count of 0 shows the first insert was rolled back.
        Future<Integer> count = Executors.newSingleThreadExecutor().submit(() -> db.fetchCountryNews("IT").getCount());
        assertEquals(0, (int) count.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void listNeedsTheEndMarkAndSplitsOnHash() throws Exception {
        newslist list = NewsJobsTest.start("FR").get();
        // For FR the first download ends with the network toast and an empty list.
        assertEquals("No network connection. Please try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getListAdapter().getCount());

        // Statements are split on #; a body that ends in the end mark is stored and listed.
        answer(list, insert("Le Matin", "FR") + "#" + insert("Le Soir", "FR") + "#444\n");
        assertEquals("[Le Matin, Le Soir]", NewsJobsTest.names(list).toString());

        ShadowToast.reset();
        // Without the end mark the body is treated like a network failure, and nothing new is
        // stored.
        answer(list, insert("La Nuit", "FR") + "#" + insert("Le Jour", "FR"));
        assertEquals("No network connection. Please try again later", ShadowToast.getTextOfLatestToast());
        assertEquals("[Le Matin, Le Soir]", NewsJobsTest.names(list).toString());

        // With the mark but a failing statement, the db toast shows and the earlier papers stay,
        // since the failed batch stores nothing.
        answer(list, insert("La Nuit", "FR") + "#INSERT INTO nowhere VALUES (1)#444\n");
        assertEquals("Problem in db. Please try again later", ShadowToast.getTextOfLatestToast());
        assertEquals("[Le Matin, Le Soir]", NewsJobsTest.names(list).toString());

        // A short fragment also counts as no network.
        answer(list, "44");
        assertEquals("No network connection. Please try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void country2codePlacesTheCountryNumberAtTwoAndEight() {
        newslist list = new newslist();
        // For IT the whole code is checked; for the others only the characters at indexes 2 and 8.
        assertEquals("987989887898", list.country2code("IT"));
        String[][] numbers = { { "GB", "96" }, { "US", "16" }, { "TR", "12" }, { "CH", "45" }, { "JP", "99" } };
        for (String[] country : numbers) {
            String code = list.country2code(country[0]);
            assertEquals(country[1], "" + code.charAt(2) + code.charAt(8));
        }
        // Every ISO value in the app's array must map to exactly twelve digits.
        for (String iso : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.iso_values)) {
            assertTrue(iso, list.country2code(iso).matches("\\d{12}"));
        }
    }

    /** Hands newslist's download task an answer as if the news server had sent it, and waits for it to be stored. */
    static void answer(newslist list, String body) throws Exception {
        // The task is a private inner class. It is loaded by its binary name and built with its
        // outer newslist as the constructor argument.
        Class<?> task = Class.forName(newslist.class.getName() + "$downloadnewsforCountry");
        Constructor<?> make = task.getDeclaredConstructor(newslist.class);
        make.setAccessible(true);
        Object download = make.newInstance(list);
        Method pre = task.getDeclaredMethod("onPreExecute");
        Method post = task.getDeclaredMethod("onPostExecute", String.class);
        pre.setAccessible(true);
        post.setAccessible(true);
        // onPreExecute is called before the body reaches onPostExecute, the order AsyncTask uses.
        pre.invoke(download);
        post.invoke(download, body);
        // Waits up to 200 rounds while the latest dialog shows, then runs any work still posted.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            NewsJobsTest.idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<String>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        return names;
    }
}

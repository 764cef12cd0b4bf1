/*
 * Checks the reading-list content provider through a ContentResolver. Rows are inserted with a
 * title, a download time and an app, read back with an optional app = ? filter and sort order, and
 * deleted through the item URI that insert returned.
 */
package uk.co.torlaza.wikipedia;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import uk.co.torlaza.wikipedia.Wikipedia_cp.WikipediaColumns;

@RunWith(AppTestRunner.class)
public class ReadingListProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The returned URI ends in the new row's _id.
     */
    private Uri insert(String title, long time, String app) {
        ContentValues row = new ContentValues();
        row.put(WikipediaColumns.TITLE, title);
        row.put(WikipediaColumns.DOWNLOAD_TIME, time);
        row.put(WikipediaColumns.WIKIORNEWS, app);
        return resolver.insert(WikipediaColumns.CONTENT_URI, row);
    }

    private List<String> column(Uri uri, String column, String app, String sort) {
        // With app null no selection is passed, so rows of every app come back.
        Cursor c = resolver.query(uri, new String[] { column }, app == null ? null : "app = ?",
                app == null ? null : new String[] { app }, sort);
        List<String> values = new ArrayList<String>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    @Test
    public void listsOneAppNewestFirstUnlessSortedOtherwise() {
        insert("Physics", 1000, "wiki");
        insert("Light", 3000, "wiki");
        insert("Paper", 4000, "news");
        insert("Zurich", 2000, "wiki");
        // With no sort order the provider lists the newest download first: Light 3000, Zurich
        // 2000, Physics 1000. Paper is left out because it belongs to the news app.
        assertEquals(Arrays.asList("Light", "Zurich", "Physics"), column(WikipediaColumns.CONTENT_URI, "title", "wiki", null));
        // A given sort order replaces the default one.
        assertEquals(Arrays.asList("Zurich", "Physics", "Light"), column(WikipediaColumns.CONTENT_URI, "title", "wiki", "title desc"));
        assertEquals(Arrays.asList("Paper"), column(WikipediaColumns.CONTENT_URI, "title", "news", null));
    }

    @Test
    public void rowIsASavedCopyUntilDeletedByItsId() {
        Uri light = insert("Light", 3000, "wiki");
        Uri zurich = insert("Zurich", 2000, "wiki");
        // A new row gets TYPE 1 even though insert never put it.
        assertEquals(Arrays.asList("1"), column(light, WikipediaColumns.TYPE, null, null));
        assertEquals(1, resolver.delete(light, null, null));
        // A second delete of the same URI affects 0 rows.
        assertEquals(0, resolver.delete(light, null, null));
        assertEquals(Arrays.asList(zurich.getLastPathSegment()), column(WikipediaColumns.CONTENT_URI, "_id", "wiki", null));
    }
}

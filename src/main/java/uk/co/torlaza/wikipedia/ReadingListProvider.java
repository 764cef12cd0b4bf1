/*
 * Stores the reading list in one SQLite table and serves it by content URI. The matcher sorts URIs
 * into the whole list and single rows: query takes either, insert takes only the list, delete
 * takes only a row, and update always throws. A row URI narrows the caller's selection to its _id,
 * and each insert or delete notifies observers so that cursors from query can reload.
 */
package uk.co.torlaza.wikipedia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import uk.co.torlaza.wikipedia.Wikipedia_cp.WikipediaColumns;

/**
 * The reading list of saved pages under Wikipedia_cp.AUTHORITY: one table with the columns of
 * WikipediaColumns, the app column telling wiki rows from news rows. /list holds every row,
 * /list/# one of them.
 */
public class ReadingListProvider extends ContentProvider {

	private static final String TABLE = "list";
	/**
	 * Codes returned by MATCHER; any other URI matches NO_MATCH and is rejected with
	 * IllegalArgumentException.
	 */
	private static final int LIST = 1;
	private static final int LIST_ID = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(Wikipedia_cp.AUTHORITY, "list", LIST);
		MATCHER.addURI(Wikipedia_cp.AUTHORITY, "list/#", LIST_ID);
	}

	private SQLiteOpenHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Version 1; the table is created on the first open of the database.
			super(context, "readinglist.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// list_type 1 is a saved copy, 2 a page only kept by its online URL.
			db.execSQL("CREATE TABLE " + TABLE + " (" + WikipediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ WikipediaColumns.TITLE + " TEXT, " + WikipediaColumns.DOWNLOAD_TIME + " INTEGER, "
					+ WikipediaColumns.MODIFIED_DATE + " INTEGER, " + WikipediaColumns.LOCATOR + " TEXT, "
					+ WikipediaColumns.THUMBNAIL + " BLOB, " + WikipediaColumns.ONLINE_URL + " TEXT, "
					+ WikipediaColumns.TYPE + " INTEGER DEFAULT 1, " + WikipediaColumns.WIKIORNEWS + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		if (match == LIST_ID) {
			// The id is ANDed with the caller's selection and its argument appended last: /list/5
			// with "app = ?" and ["wiki"] becomes "(app = ?) AND (_id = ?)" with ["wiki", "5"].
			selection = DatabaseUtils.concatenateWhere(selection, WikipediaColumns._ID + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		} else if (match != LIST) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// An empty or null sort order falls back to WikipediaColumns.DEFAULT_SORT_ORDER.
		Cursor c = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
				TextUtils.isEmpty(sortOrder) ? WikipediaColumns.DEFAULT_SORT_ORDER : sortOrder);
		// The cursor also hears descendant URIs, so a cursor on the whole list is told of the row
		// URIs that insert and delete notify.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != LIST) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure; throwing here means a caller never gets
		// back a URI for a row that was not written.
		if (id < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		// The returned row URI is built on WikipediaColumns.CONTENT_URI, whichever list URI was
		// passed in.
		Uri row = ContentUris.withAppendedId(WikipediaColumns.CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Bulk deletes through /list are refused; each delete names one row, which any selection
		// given narrows further.
		if (MATCHER.match(uri) != LIST_ID) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = helper.getWritableDatabase().delete(TABLE,
				DatabaseUtils.concatenateWhere(selection, WikipediaColumns._ID + " = ?"),
				DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Unknown URI " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

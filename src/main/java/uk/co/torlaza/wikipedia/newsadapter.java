package uk.co.torlaza.wikipedia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * news provider class to store url of selected newspapers from different countries
 * edit also different mobile versions 
 */


public class newsadapter {
	
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_NAME = "name";
	public static final String KEY_COUNTRYISO = "countryiso";
	public static final String KEY_URL = "url";
	public static final String KEY_URLNOMOB = "urlnomob";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_RANK = "rank";
	public static final String KEY_MYNEWS = "mynews";
	public static final String KEY_MOBILE = "mobile";

	private static final String TAG = "NewsDbAdapter";
	private DatabaseHelper mDbHelper;
	/**
	 * Static, so every adapter instance shares the last opened database.
	 */
	private static SQLiteDatabase mDb;
	
	/**
	 * Base news URLs; callers append an edition code after "ned=".
	 */
	public static final String google = "http://news.google.it/news?edchanged=1&ned=";
	public static final String googlemob = "http://www.google.com/m/news?source=mobileproducts&ned=";

	private static final String DATABASE_NAME = "news";
	private static final String DATABASE_TABLE = "newspaper";
	private static final int DATABASE_VERSION = 5;

	private final Context mCtx;

	/**
	 * mynews is 1 for the user's own papers; mobile defaults to 1.
	 */
	private static final String DATABASE_CREATE =
		"create table newspaper (_id integer primary key autoincrement, name text not null, url text not null, urlnomob text, countryiso text not null, rank int, mynews int DEFAULT '0' not null, mobile int DEFAULT '1' not null, country text);";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database dalla versione " + oldVersion
                    + " alla " + newVersion + "lascia i giornali creati dall'utente e quelli modificati nel campo URL");
			// Upgrade keeps only user-added rows (mynews not 0), moves them into newsmiei and
			// recreates an empty newspaper table with the current schema.
			db.execSQL("DELETE FROM newspaper WHERE mynews = '0';");
			db.execSQL("ALTER TABLE newspaper RENAME TO newsmiei;");
			db.execSQL("CREATE TABLE newspaper (_id integer primary key autoincrement, name text not null, url text not null, urlnomob text, countryiso text not null, rank int, mynews int DEFAULT '0' not null, mobile int DEFAULT '1' not null, country text);");
			}
	  }



	public newsadapter(Context ctx) {
		this.mCtx = ctx;
	} 

	/**
	 * Open the news database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public newsadapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}
	
	
	/**
	 * Runs all statements in one transaction and returns how many ran. If one throws, the
	 * transaction is rolled back and the exception passed on.
	 */
	public Integer execSQL(String[] initialSQLvalues) {
		mDb.beginTransaction();
		
		Integer count = new Integer(0);
		try {
	        for (String sql: initialSQLvalues) {
	            mDb.execSQL(sql);
	            count++;
	        }
		mDb.setTransactionSuccessful();
		} finally {
		mDb.endTransaction();
		}
		return count;
	}
	

	/**
	 * Create a new newspaper using the name and url provided. 
	 * 
	 * @param name
	 *            the name of the news
	 * @param url
	 *            the url of the news
	 * @return rowId or -1 if failed
	 */
	public long createNews(String name, String url, String countryiso, int myprefs, String country) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_URL, url);
		initialValues.put(KEY_COUNTRYISO, countryiso);
		initialValues.put(KEY_MYNEWS, myprefs);
		initialValues.put(KEY_COUNTRY, country);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the news with the given rowId
	 * 
	 * @param rowId
	 *            id of newspaper to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteNews(long rowId) {
		// rowId is a long, so concatenating it into the WHERE clause cannot inject SQL text.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all newspaper in the database
	 * 
	 * @return Cursor over all newspapers
	 */
	public Cursor fetchAllNews() {
		// Unlike the other fetch methods this cursor is not moved to the first row.
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_URL, KEY_COUNTRYISO}, null, null, null, null, null);
	}

	/**
	 * Return a Cursor over the newspapers with rank 1, sorted by name
	 * 
	 * @return Cursor over the matching newspapers
	 */
	public Cursor fetchWorldNews() throws SQLException {
		Cursor mCursor =
			mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_URL, KEY_COUNTRYISO, KEY_RANK, KEY_MOBILE}, KEY_RANK + " = '1'", null, null, null, KEY_NAME);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Return a Cursor over the newspapers marked as the user's own, sorted by name
	 * 
	 * @return Cursor over the matching newspapers
	 */
	public Cursor fetchPrefsNews() throws SQLException {
		Cursor mCursor =
			mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_URL, 
				KEY_COUNTRYISO, KEY_RANK, KEY_MOBILE, KEY_MYNEWS, KEY_COUNTRY}, KEY_MYNEWS + " = '1'", null, null, null, KEY_NAME);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Return a Cursor over the newspapers of the given country, sorted by name
	 * 
	 * @return Cursor over the matching newspapers
	 */
	public Cursor fetchCountryNews(String countryiso) throws SQLException {
		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_URL, KEY_COUNTRYISO, KEY_MOBILE, KEY_MYNEWS, KEY_COUNTRY}, 
				KEY_COUNTRYISO + " = ?", new String[] { String.valueOf(countryiso) }, null, null, KEY_NAME);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	

	/**
	 * Return a Cursor with one newspaper per country, sorted by country
	 * 
	 * @return Cursor over the countries
	 */
	public Cursor fetchCountry() throws SQLException {
		Cursor mCursor =
			mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_URL, KEY_COUNTRYISO, KEY_COUNTRY}, null, null, KEY_COUNTRYISO, null, KEY_COUNTRY);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}	
	
	/**
	 * Return a Cursor positioned at the newspaper that matches the given rowId
	 * 
	 * @param rowId
	 *            id of newspaper to retrieve
	 * @return Cursor positioned to matching newspaper, if found
	 */
	public Cursor fetchNews(long rowId) throws SQLException {

		// distinct is true, though filtering on the primary key already returns at most one row.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_URL, KEY_URLNOMOB,
				KEY_COUNTRYISO, KEY_MOBILE, KEY_COUNTRY}, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Update the news using the details provided. The newspaper to be updated is
	 * specified using the rowId.
	 * 
	 * @param rowId
	 *            id of newspaper to update
	 * @param name
	 *            value to set newspaper name to
	 * @param url
	 *            value to set newspaper url to
	 * @return true if the newspaper was successfully updated, false otherwise
	 */
	public boolean updateNews(long rowId, String name, String url, String country, int mynews) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_URL, url);
		// The country argument is stored in countryiso, not the country column.
		args.put(KEY_COUNTRYISO, country);
		args.put(KEY_MYNEWS, mynews);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Returns only the id and mynews flag for one row, positioned at its first row.
	 */
	public Cursor fetchMyNews(long rowId) throws SQLException {
		Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, new String[] {
            		KEY_ROWID, KEY_MYNEWS}, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;	}
	
	/**
	 * Sets the mynews flag alone, e.g. 1 to add the paper to the user's own list; true if a row
	 * changed.
	 */
	public boolean addprefs(long rowId, int mynews) {
        ContentValues args = new ContentValues();
        args.put(KEY_MYNEWS, mynews);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

}

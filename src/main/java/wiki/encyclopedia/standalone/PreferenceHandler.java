/*
 * Wraps the default SharedPreferences for app-wide settings and for up to MAX_DB numbered database
 * slots. Slot keys are built as "DB" plus the slot number plus the setting name, for example
 * "DB3db_status". The slot setters and getters share that key scheme, and the installed count and
 * credit balance are derived from the same keys. getOpenDatabase instead asks
 * WikiInternalDbHandler which row is open, re-marks rows, and builds a "<size>_<lang>.sqlite" file
 * name.
 */
package wiki.encyclopedia.standalone;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class PreferenceHandler {
	// Preferences
	public static String LANGUAGE = "language", DB_STATUS = "db_status", DOWNLOAD_ID = "download_id", DOWNLOAD_ID_CSS = "download_css",
			DB_SIZE = "db_size", DB_VERSION = "version", PURCHASE_LANGUAGE = "purchase_language", DB_NAME = "db_name";
	
	// Possible State enum
	public static String DB_DOWNLOADING = "downloading", DB_NOT_PRESENT = "not_present", 
	DB_OK = "ok", DB_CORRUPT = "corrupt", OPEN_DB = "open_db";
	
	// Database sizes
	public static Integer[] DB_POSSIBLE_SIZE = new Integer[] {200, 500, 1000, 2000, 4000, 8000, 16000};
	
	// Max number of installable dbs
	public static int MAX_DB = 10;
	
	// Init Language
	public String LAST_LANGUAGE = "en";
	
	private Locale locale;
	private Context mCtx;
	/**
	 * Starting budget from which getAvailableCredits subtracts the stored slot sizes.
	 */
	private int CREDITS = 200;
	
	/**
	 * Whitelist for status writes: OPEN_DB is absent, so storing "open_db" as a status is silently
	 * skipped.
	 */
	private String[] DB_POSSIBLE_STATES = {DB_NOT_PRESENT, DB_DOWNLOADING, DB_OK, DB_CORRUPT};

	public PreferenceHandler(Context c) {
		mCtx = c;
	}

	public void setPreference(String preference, String value) {
		// Keys outside the handled set write nothing. A non-numeric download id only prints a
		// stack trace, and the commit then leaves the old value in place.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
		SharedPreferences.Editor editor = settings.edit();
		if (preference.equals(LANGUAGE)) {
			editor.putString(LANGUAGE, value);
		} else if (preference.equals(DB_STATUS)) {
			for (int i=0; i<DB_POSSIBLE_STATES.length; i++) {
				if (value.equals(DB_POSSIBLE_STATES[i])) {
					editor.putString(DB_STATUS, value);
					break;
				}
			}
		} else if (preference.equals(DOWNLOAD_ID)) {
			try {
				editor.putLong(DOWNLOAD_ID, Long.parseLong(value));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (preference.equals(DOWNLOAD_ID_CSS)) {
			try {
				editor.putLong(DOWNLOAD_ID_CSS, Long.parseLong(value));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (preference.equals(PURCHASE_LANGUAGE)) {
			editor.putString(PURCHASE_LANGUAGE, value);
		}
		// commit writes synchronously, so a read straight after this call sees the new value.
		editor.commit();
	}
	
	
	public void setPreferenceForDB(String preference, String value, int dbNum) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
		SharedPreferences.Editor editor = settings.edit();
		if (preference.equals(LANGUAGE)) {
			// For slot 2 this gives the key "DB2language".
			String put = String.format("DB%d%s", dbNum, LANGUAGE);
			editor.putString(put, value);
		} else if (preference.equals(DB_STATUS)) {
			for (int i=0; i<DB_POSSIBLE_STATES.length; i++) {
				if (value.equals(DB_POSSIBLE_STATES[i])) {
					String put = String.format("DB%d%s", dbNum, DB_STATUS);
					editor.putString(put, value);
					break;
				}
			}
		} else if (preference.equals(DOWNLOAD_ID)) {
			try {
				String put = String.format("DB%d%s", dbNum, DOWNLOAD_ID);
				editor.putLong(put, Long.parseLong(value));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (preference.equals(DB_SIZE)) {
			try {
				String put = String.format("DB%d%s", dbNum, DB_SIZE);
				editor.putInt(put, Integer.parseInt(value));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} 
		editor.commit();
	}

	public String getPreferenceForDB(String preference, int dbNum) {
		String result = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// A slot outside 0 to MAX_DB-1, or an unhandled preference, returns null. Unset values
		// fall back to "en", not_present, or "-1".
		if (dbNum < MAX_DB && dbNum >= 0) {
			if (preference.equals(LANGUAGE)) {
				result = prefs.getString(String.format("DB%d%s", dbNum, preference), "en");
			} else if (preference.equals(DB_STATUS)) {
				result = prefs.getString(String.format("DB%d%s", dbNum, preference), DB_NOT_PRESENT);
			} else if (preference.equals(DOWNLOAD_ID)) {
				result = String.valueOf(prefs.getLong(String.format("DB%d%s", dbNum, preference), -1));
			} else if (preference.equals(DB_SIZE)) {
				result = String.valueOf(prefs.getInt(String.format("DB%d%s", dbNum, preference), -1));
			} 
		}
		return result;
	}
	
	public String getPreference(String preference) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// Numeric ids come back as strings, with "-1" when never set. Any other key yields null.
		return (preference.equals(LANGUAGE)) ? prefs.getString(preference, "en") :
				(preference.equals(DB_STATUS)) ? prefs.getString(preference, DB_NOT_PRESENT) :
			    (preference.equals(DOWNLOAD_ID)) ? String.valueOf(prefs.getLong(DOWNLOAD_ID, -1)) : 
			    (preference.equals(DOWNLOAD_ID_CSS)) ? String.valueOf(prefs.getLong(DOWNLOAD_ID_CSS, -1)) :
			    	(preference.equals(PURCHASE_LANGUAGE)) ? prefs.getString(preference, "en") : null;
	}
	
	// Get The number of installed databases
	public int getInstalledDatabases() {
		int count = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// The bound 10 equals MAX_DB. Slots marked ok, downloading or corrupt all count as
		// installed.
		for (int i=0; i<10; i++) {
			if (prefs.getString(String.format("DB%d%s", i, DB_STATUS), DB_NOT_PRESENT).equals(DB_OK) 
					|| prefs.getString(String.format("DB%d%s", i, DB_STATUS), DB_NOT_PRESENT).equals(DB_DOWNLOADING) 
					|| prefs.getString(String.format("DB%d%s", i, DB_STATUS), DB_NOT_PRESENT).equals(DB_CORRUPT)) {
				count++;
			}
		}
		return count;
	}
	
	// Get available credits
	public int getAvailableCredits() {
		int installed = getInstalledDatabases();
		int credits = CREDITS;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// Subtracts the sizes of slots 0 to installed-1, with a missing size counting as 0.
		// Example: with two installed slots of sizes 100 and 50, the result is 200 - 100 - 50 =
		// 50.
		for (int i=0; i<installed; i++) {
			credits -= prefs.getInt(String.format("DB%d%s", i, DB_SIZE), 0);
		}
		return credits;
	}
	
	
	// Get the chosen open database
	public String getOpenDatabase() throws SQLException {
		// Get a WikiDBHandler
		WikiInternalDbHandler internalDb = new WikiInternalDbHandler(mCtx);
		// Check if there is an open db
		int openStatus = internalDb.checkIfOneWikiDbIsOpen();
		// Stays empty only when the -2 branch finds no row to read.
		String filename = "";
		
		// If there is only one entry && it is unmarked
		if (openStatus == -1) {
			// Fetch all installed dbs
			Cursor mCursor = internalDb.fetchWikiDbWith(DB_OK);
			// With no open row, the first DB_OK row is promoted to open. If there are no DB_OK
			// rows, an SQLException is thrown after the cursor is closed.
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				if(mCursor.isFirst()) {
					String lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
		    		Integer size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
		    		Integer version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
		    		Integer id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
		    		// PUT AS OPEN AND GENERATE FILENAME
		    		internalDb.updateWikiDb(id, lang, size, -1, PreferenceHandler.OPEN_DB, version);
		    		// Size 500 and lang "de" give "500_de.sqlite".
		    		filename = String.format("%d_%s.sqlite", size, lang);
				}
			} else {
				mCursor.close();
				throw new SQLException("No database was found.");
			}
			mCursor.close();
			// OPEN DATABASE IS NOT UNIQUELY MARKED
		} else if (openStatus == -2) {
			// Several rows are marked open here. The first one keeps the mark and supplies the
			// file name.
			Cursor mCursor = internalDb.fetchWikiDbWith(OPEN_DB);
			
			mCursor.moveToFirst();
			if(mCursor.isFirst()) {
				String lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
	    		Integer size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
	    		Integer version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
	    		Integer id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
				internalDb.updateWikiDb(id, lang, size, -1, PreferenceHandler.OPEN_DB, version);
				filename = String.format("%d_%s.sqlite", size, lang);
				}
			
			// Every further open row is reverted to DB_OK and keeps its own download id, so that
			// afterwards only one row stays open.
			while (mCursor.moveToNext()) {
				String lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
	    		Integer size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
	    		Integer version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
	    		Integer id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
	    		Integer did = mCursor.getInt(mCursor.getColumnIndexOrThrow("downloadid"));
				internalDb.updateWikiDb(id, lang, size, did, PreferenceHandler.DB_OK, version);
			}
			mCursor.close();
			
			// Fetch the unique open database
		} else {
			// Exactly one row is open. It is re-saved as open, and if the fetch comes back empty
			// an SQLException is thrown.
			Cursor mCursor = internalDb.fetchWikiDbWith(OPEN_DB);
			
			mCursor.moveToFirst();
			if(mCursor.isFirst()) {
				String lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
	    		Integer size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
	    		Integer version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
	    		Integer id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
				internalDb.updateWikiDb(id, lang, size, -1, PreferenceHandler.OPEN_DB, version);
				filename = String.format("%d_%s.sqlite", size, lang);
			} else {
				mCursor.close();
				throw new SQLException("Database not found");
			}
			mCursor.close();
		}
		
		return filename;
	}
	
	
	/** GET LAST OPEN DB FROM PREFERENCE */
	public String getLastOpenDB() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// The stored value is a slot number, not a file name. With size and language unset, slot 0
		// gives "-1_en.sqlite".
		int dbNum = prefs.getInt(OPEN_DB, -1);
		return (dbNum == -1) ? null : String.format("%s_%s.sqlite", getPreferenceForDB(DB_SIZE, dbNum), getPreferenceForDB(LANGUAGE, dbNum));
	}
	
	/** GET LAST OPEN DB NUM FROM PREFERENCE */
	public int getOpenDBNum() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		return prefs.getInt(OPEN_DB, -1);
	}
	
	/** Check file */
	@SuppressWarnings("unused")
	private boolean checkFile(String dbName) {
		// Looks for the file in the WikiApp directory on external storage.
		File dbFile = new File(Environment.getExternalStorageDirectory() + File.separator + "WikiApp", dbName);
		return dbFile.exists();
	}
	
	
	public String getPreferenceForOpenDB(String preference) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// Unlike getOpenDBNum, which defaults to -1, an unset open slot falls back to slot 0.
		return getPreferenceForDB(preference, prefs.getInt(OPEN_DB, 0));
	}
	
	
	/**
	 * downloadId is unboxed for the comparison, so it must not be null. A value matching no slot
	 * returns -1, and the first matching slot wins.
	 */
	public int getDbNumFromDownloadId(Long downloadId) {
		int dbNum = -1;
		try {
			for (int i=0; i<MAX_DB; i++) {
				long id = Long.parseLong(getPreferenceForDB(DOWNLOAD_ID, i));
				if (downloadId == id) {
					dbNum = i;
					break;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return dbNum;
	}
	
	// Get every downloading db
	public ArrayList<Long> getDownloadingDb() {
		ArrayList<Long> downloads = new ArrayList<Long>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		for (int i=0; i<MAX_DB; i++) {
			if (prefs.getString(String.format("DB%d%s", i, DB_STATUS), DB_NOT_PRESENT).equals(DB_DOWNLOADING)) {
				// A downloading slot with no stored id adds -1 to the list.
				downloads.add(prefs.getLong(String.format("DB%d%s", i, DOWNLOAD_ID), -1));
			}
		}
		return downloads;
	}
	
	// Check if the wiki with this language and filesize is already in the db
	public Integer isWikiAlreadyInDb(String language, Integer size) throws SQLException {
		WikiInternalDbHandler dbHandler = new WikiInternalDbHandler(mCtx);
		// Returns -1 when no row matches the language and size.
		Integer result = -1;
		Cursor cursor = dbHandler.fetchWikiDbByLangAndSize(language, size);
		if (cursor.getCount() > 0) {
			result = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		}
		cursor.close();
		return result;
	}
}

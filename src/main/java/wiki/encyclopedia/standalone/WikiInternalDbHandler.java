package wiki.encyclopedia.standalone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WikiInternalDbHandler {

	/**
	 * These status and key strings are public and not final, so any code can reassign them, and
	 * the queries that use DB_OK and OPEN_DB would follow.
	 */
	public static String LANGUAGE = "language";
	public static String DB_STATUS = "db_status";
    public static String DOWNLOAD_ID = "download_id";
    public static String DOWNLOAD_ID_CSS = "download_css";
    public static String DB_SIZE = "db_size";
    public static String DB_DOWNLOADING = "downloading";
    public static String DB_NOT_PRESENT = "not_present";
    public static String DB_OK = "ok";
    public static String DB_CORRUPT = "corrupt";
    public static String DB_DOWNLOAD_FAILED = "download_failed";
    public static String OPEN_DB = "open_db";
    
   
    
    public static final String KEY_ROWID = "_id";
    public static final String KEY_LANG = "lang";
    public static final String KEY_SIZE = "size";
    public static final String KEY_DOWNLOADID = "downloadid";
    public static final String KEY_STATUS = "status";
    public static final String KEY_VERSION = "version";
    
    /**
     * These share their names with the wiki table keys, so one cursor column lookup works on
     * either table.
     */
    public static final String KEY_PURCHASE_ROWID = "_id";
    public static final String KEY_PURCHASE_LANG = "lang";
    public static final String KEY_PURCHASE_SIZE = "size";
    public static final String KEY_PURCHASE_NAME = "name";
    public static final String KEY_PURCHASE_VERSION = "version";
    public static final String KEY_PURCHASE_NARTICLES = "narticles";
    
    private static final String TAG = "wikidbinternal";
    private DatabaseHelper mDbHelper;
    /**
     * Static, so every instance of the handler shares the same open database, while mDbHelper
     * belongs to each instance. Once another instance has opened it, the null checks below skip
     * open() on this one, and close() is then only valid on an instance that called open() itself.
     */
    private static SQLiteDatabase mDb;

    /**
     * Database creation sql statement
     */   
    
    private static final String DATABASE_TABLE = "handledbtable";
    private static final String DATABASE_TABLE_BK = "handledbtable_bk";
    private static final String DATABASE_TABLE_PURCHASE = "purchasetable";
    private static final String DATABASE_TABLE_PURCHASE_DOWNLOAD = "purchasetable_download";
    
    private static final String DATABASE_CREATE =
        "create table "+DATABASE_TABLE+" (_id integer primary key autoincrement, "
        +KEY_LANG+" text, "
        +KEY_SIZE+" integer, "
        +KEY_DOWNLOADID+" integer, "
        +KEY_STATUS+" text, "
        +KEY_VERSION+" integer);";
    
    
    private static final String DATABASE_PURCHASE_CREATE = 
            "create table "+DATABASE_TABLE_PURCHASE+ " (_id integer primary key autoincrement, "
            +KEY_PURCHASE_LANG+ " text, "
            +KEY_PURCHASE_SIZE+ " integer, "
            +KEY_PURCHASE_NAME+ " text, "
            +KEY_PURCHASE_VERSION+ " integer, "
            +KEY_PURCHASE_NARTICLES+ " integer);";

    private static final String DATABASE_PURCHASE_DOWNLOAD_CREATE = 
            "create table "+DATABASE_TABLE_PURCHASE_DOWNLOAD+ " (_id integer primary key autoincrement, "
            +KEY_PURCHASE_LANG+ " text, "
            +KEY_PURCHASE_SIZE+ " integer, "
            +KEY_PURCHASE_NAME+ " text, "
            +KEY_PURCHASE_VERSION+ " integer, "
            +KEY_PURCHASE_NARTICLES+ " integer);";
        		
    private static final String DATABASE_NAME = "handlewikidb";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which only handles a database
     * coming from version 1.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_PURCHASE_CREATE);
            db.execSQL(DATABASE_PURCHASE_DOWNLOAD_CREATE);
            
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database dalla versione " + oldVersion
                    + " alla " + newVersion);
            // Only a version-1 database is migrated: it adds the narticles column to both purchase
            // tables so that the shared column lists used by the queries and by
            // copyInsertfromDownload resolve. A version-2 database already gets the column from
            // onCreate, so no other step runs.
            if(oldVersion == 1){
            	// Both ALTERs share one transaction, so either both tables gain the column or
            	// neither does; if either statement throws, endTransaction is never reached and
            	// the exception leaves onUpgrade.
            	db.beginTransaction();
                db.execSQL("ALTER TABLE "+DATABASE_TABLE_PURCHASE+" ADD COLUMN "+KEY_PURCHASE_NARTICLES+" INTEGER");
                db.execSQL("ALTER TABLE "+DATABASE_TABLE_PURCHASE_DOWNLOAD+" ADD COLUMN "+KEY_PURCHASE_NARTICLES+" INTEGER");
                db.setTransactionSuccessful();
                db.endTransaction();    
            }
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public WikiInternalDbHandler(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the wiki db, creating it if needed. If it cannot be opened, the
     * error is logged and the database reference stays null.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     */
    public WikiInternalDbHandler open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);

        
        if(mDbHelper != null)
			try {
				// getWritableDatabase creates the file, runs onCreate or onUpgrade, and may throw.
				// Any failure leaves mDb null, so callers that reopen on null will try again on
				// their next call.
				mDb = mDbHelper.getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				mDb = null;
			}    
        
        if(mDb == null)
		Log.e("WikiInternalDbHandler", "database null");
        else
        	Log.e(TAG, SQLiteDatabase.findEditTable(DATABASE_TABLE));
        return this;
    }

    public void close() {
        // Throws NullPointerException if open() was never called on this instance, since mDbHelper
        // is only set there.
        mDbHelper.close();
    }


    /**
     * Create a new wiki using the lang and db size provided. If the wiki is
     * successfully created return the new rowId for that wiki db, otherwise return
     * a -1 to indicate failure.
     * 
     * @param lang the lang of the db to create
     * @param size the size of the db to create
     * @param status extraExtra parameter on the downloading db
     * @return rowId or -1 if failed
     */
    public long insertWikiDb(String lang, Integer size, Integer download_id, String status, Integer version) {
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LANG, lang);
        initialValues.put(KEY_SIZE, size);
        initialValues.put(KEY_DOWNLOADID, download_id);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_VERSION, version);
        
        // If this reopen fails, mDb stays null and the insert below throws NullPointerException
        // instead of returning -1.
        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Runs every statement in one transaction and returns how many ran. If a statement throws, the
     * count is lost and the transaction is never marked successful or ended.
     */
    public Integer execSQL(String sql[]) {
    	
        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}
        Integer i = 0;
        mDb.beginTransaction();
        for(String sql1 : sql){
        mDb.execSQL(sql1);
        i++;
        }
        
    	mDb.setTransactionSuccessful();
        mDb.endTransaction();
        return i;    
    }
    
    /**
     * Replaces the contents of the purchase table with the rows staged in purchasetable_download,
     * then empties the staging table. It returns true without doing anything when either table is
     * missing.
     */
    public boolean copyInsertfromDownload() {
    	
    	boolean control_bk = true;
    	// The existence checks run before the null check below, but isTableExists reopens the
    	// database itself, so mDb is set by the time it is tested.
    	boolean purchaseTableExists = isTableExists(DATABASE_TABLE_PURCHASE);
    	boolean downloadTableExists = isTableExists(DATABASE_TABLE_PURCHASE_DOWNLOAD);
        
    	
    	if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}
        // update DB content and table
        if(purchaseTableExists && downloadTableExists)
        	try{
        		// Delete, copy and clear run as one unit, so the purchase table is never left
        		// empty or half filled. The _id column is not copied, so the rows get new ids.
        		mDb.beginTransaction();
        		mDb.execSQL("DELETE FROM "+DATABASE_TABLE_PURCHASE);
        		mDb.execSQL("INSERT INTO "+DATABASE_TABLE_PURCHASE+" (lang, size, name, version, narticles) "
        				            +"SELECT lang, size, name, version, narticles FROM "+DATABASE_TABLE_PURCHASE_DOWNLOAD+";");
        		mDb.execSQL("DELETE FROM "+DATABASE_TABLE_PURCHASE_DOWNLOAD);
        		mDb.setTransactionSuccessful();
                mDb.endTransaction();
        	}
        	catch(SQLException e)
        	{
        		e.printStackTrace();
        		// On failure the transaction is neither marked successful nor ended, and the
        		// method reports false.
        		control_bk = false;
        	}
        
        return control_bk;  
    }

    public boolean deleteWikiTablebk() {

        // Stays true whether or not the DROP succeeds, so a missing backup table still reports
        // success.
        boolean crtl = true;

        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        try{
        mDb.execSQL("DROP TABLE "+DATABASE_TABLE_BK+";");
        
        }catch(SQLException e)
        {
        	crtl = true;
        	e.printStackTrace();
        }
        return crtl;
    }
    
    /**
     * Delete the wiki with the given rowId
     * 
     * @param rowId id of wiki db to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteWiki(long rowId) {

        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        
        // The rowId is concatenated into the WHERE clause. Because it is a long, the clause always
        // stays a plain number comparison.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }


    /**
     * Return a Cursor over the list of all wiki db in the database
     * 
     * @return Cursor over all wikidb
     */
    public Cursor fetchAllWikidb() {

        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        try{
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_LANG,
        		KEY_SIZE, KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION}, null, null, null, null, null);
        } catch (NullPointerException e)
        {
        	e.printStackTrace();
        	throw new SQLException("mDb null");
        }
        
    }
    
    /**
     * Return a Cursor over the list of all purchasable wiki db in the database
     * 
     * @return Cursor over all purchasable wikidb
     */
    public Cursor fetchAllPurchaseWikidb() {

        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        try{
		return mDb.query(DATABASE_TABLE_PURCHASE, new String[] {KEY_PURCHASE_ROWID, KEY_PURCHASE_LANG,
        		KEY_PURCHASE_SIZE, KEY_PURCHASE_NAME, KEY_PURCHASE_VERSION, KEY_PURCHASE_NARTICLES}, null, null, null, null, null);
        } catch (NullPointerException e)
        {
        	e.printStackTrace();
        	throw new SQLException("mDb null");
        }
        
    }

    public Cursor fetchPurchaseDbByLang(String lang) throws SQLException {

        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        try{
        
        Cursor mCursor =

                mDb.query(DATABASE_TABLE_PURCHASE, new String[] {KEY_PURCHASE_ROWID,
                		KEY_PURCHASE_LANG, KEY_PURCHASE_SIZE, KEY_PURCHASE_NAME, KEY_PURCHASE_VERSION, KEY_PURCHASE_NARTICLES
                        }, KEY_PURCHASE_LANG + " = ?", new String[] {String.valueOf(lang)},
                        null, null, KEY_PURCHASE_SIZE);
        if (mCursor != null) {
            // The cursor is already on its first row when returned; with no match it is positioned
            // past the end, and the caller must check the row count.
            mCursor.moveToFirst();
        }
        return mCursor;
        } catch (NullPointerException e)
        {
        	e.printStackTrace();
        	throw new SQLException("mDb null");
        }
    }
    
    public Cursor fetchPurchaseDbLangGrouped() throws SQLException {

        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        try{
        
        Cursor mCursor =

                mDb.query(DATABASE_TABLE_PURCHASE, new String[] {KEY_PURCHASE_ROWID,
                		KEY_PURCHASE_LANG
                        }, null, null,
                        KEY_PURCHASE_LANG, null, KEY_PURCHASE_LANG);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
        } catch (NullPointerException e)
        {
        	e.printStackTrace();
        	throw new SQLException("mDb null");
        }
    }
    
    /**
     * Return a Cursor over the list of all wiki db in the database with the same lang
     * 
     * @return Cursor over all wikidb with the same lang
     */
    public Cursor fetchWikiDbByLang(String lang) throws SQLException {

        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        try{
        
        Cursor mCursor =

                mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,
                KEY_LANG, KEY_SIZE, KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION}, KEY_LANG + " = ?", new String[] {String.valueOf(lang)},
                null, null, KEY_SIZE);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
        } catch (NullPointerException e)
        {
        	e.printStackTrace();
        	throw new SQLException("mDb null");
        }
    }
    
    /**
     * Return a Cursor over the wiki db with the given lang and the largest size
     * 
     * @return Cursor over the largest wikidb with the given lang
     */
    public Cursor fetchMoreSizeWikiDbByLang(String lang) throws SQLException {

        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        try{

        Cursor mCursor =

                mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,
                KEY_LANG, KEY_SIZE, KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION},
                KEY_LANG + " = ?", new String[] {String.valueOf(lang)},
                KEY_LANG, null, "size DESC LIMIT 1");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
        } catch (NullPointerException e)
        {
        	e.printStackTrace();
        	throw new SQLException("mDb null");
        }
    }
    
    /**
     * Return a Cursor over the list of all wiki db in the database with the same lang ordered by size
     * 
     * @return Cursor over all wikidb with the same lang and size
     */
    public Cursor fetchWikiDbByLangAndSize(String lang, Integer size) throws SQLException {

    	if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        try{
        
        Cursor mCursor =

                mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,
                KEY_LANG, KEY_SIZE, KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION},
                KEY_LANG + " = ? AND size = "+ size, new String[] {String.valueOf(lang)},
                null, null, KEY_SIZE);
        if (mCursor != null) { 
            mCursor.moveToFirst();
            return mCursor;
        } else throw new SQLException("No DB found."); 
        } catch (NullPointerException e)
        {
        	e.printStackTrace();
        	throw new SQLException("mDb null");
        }
    }
    
    /**
     * Look for the wiki db marked as open.
     * 
     * @return row id of the open wikidb, -1 if none is open, -2 if more than one is open
     */
    public Integer checkIfOneWikiDbIsOpen() throws SQLException {

    	if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        // Return codes: the row id when exactly one row has the open_db status, -1 when none has
        // it, -2 when more than one has it.
        Integer retval = -1;
        Cursor mCursor =

        		mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID},
        				KEY_STATUS + " = 'open_db'", null,
        				null, null, null);
        if (mCursor != null) {
        	if(mCursor.getCount() == 1){
        		mCursor.moveToFirst();
        		// Always true straight after moveToFirst on a one-row cursor.
        		if(mCursor.isFirst())
        			retval = mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_ROWID));
        	}else if(mCursor.getCount() == 0)
        		retval = -1;
        		else retval = -2;
        	
            } 
        mCursor.close();
        
        return retval;
    }
    
    /**
	 * Return a Cursor over the list of all wikis present in the database status
	 * selected.
	 * 
	 * @return Cursor over all wikidb with the given status, or null if status is null
	 */
    public Cursor fetchWikiDbWith(String status) throws SQLException {

    	// A null status returns null without touching the database, so callers must check for null
    	// as well as for an empty cursor.
    	if(status != null){
    		
    		
    		if(mDb == null)
    		{Log.e(TAG, "mDb null"); open();}
	      try{
    		Cursor mCursor =
    					mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_LANG,
    									KEY_SIZE, KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION },
    									KEY_STATUS + " = ?", new String[] { status }, null, null, KEY_LANG);
    		if (mCursor != null) {
    			mCursor.moveToFirst();
    		}else throw new SQLException("Nothing found");
    		return mCursor;
	        } catch (NullPointerException e)
	        {
	        	e.printStackTrace();
	        	throw new SQLException("mDb null");
	        }
    	} else return null;
    }

    public Cursor fetchWikiDbWithDbOpen() throws SQLException {

    	if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}
        try{
        
        Cursor mCursor =

                mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_LANG,
                KEY_SIZE, KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION },
                KEY_STATUS + " = 'open_db'", null,
                null, null, KEY_LANG);
        if (mCursor != null) {
            mCursor.moveToFirst();
        } else throw new SQLException("No Open DB found"); 
        
        return mCursor;
        } catch (NullPointerException e)
        {
        	e.printStackTrace();
        	throw new SQLException("mDb null");
        }
    }
    

    /**
     * Return a Cursor positioned at the wiki db that matches the given rowId
     * 
     * @param rowId id of wiki db to retrieve
     * @return Cursor positioned to matching wiki db, if found
     * @throws SQLException if wiki db could not be found/retrieved
     */
    public Cursor fetchWikiDbByID(long rowId) throws SQLException {
        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}
        try{
        Cursor mCursor =

                mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
                		KEY_LANG, KEY_SIZE, KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION
                }, KEY_ROWID + "=" + rowId, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
        } catch (NullPointerException e)
        {
        	e.printStackTrace();
        	throw new SQLException("mDb null");
        }

    }

    /**
     * Update the wikidb using the details provided. The wikidb to be updated is
     * specified using the rowId, and it is altered to use the values passed in
     * 
     * @param rowId id of wikidb to update
     * @param lang name of wiki db to update
     * @param size size corresponding to wiki db
     * @param download_id download_id associated to downloading db
     * @param status status of db
     * @return true if the wikidb was successfully updated, false otherwise
     */
    public boolean updateWikiDb(int rowId, String lang, Integer size, Integer download_id, String status, Integer version) {
        ContentValues args = new ContentValues();
        args.put(KEY_LANG, lang);
        args.put(KEY_SIZE, size);
        args.put(KEY_DOWNLOADID, download_id);
        args.put(KEY_STATUS, status);
        args.put(KEY_VERSION, version);
        
        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Update the wikidb using the details provided, leaving the version as it is.
     * The wikidb to be updated is specified using the rowId, and it is altered to
     * use the values passed in
     * 
     * @param rowId id of wikidb to update
     * @param lang name of wiki db to update
     * @param size size corresponding to wiki db
     * @param download_id download_id associated to downloading db
     * @param status status of db
     * @return true if the wikidb was successfully updated, false otherwise
     */
    public boolean updateWikiDbNoVersion(int rowId, String lang, Integer size, Integer download_id, String status) {
        ContentValues args = new ContentValues();
        args.put(KEY_LANG, lang);
        args.put(KEY_SIZE, size);
        args.put(KEY_DOWNLOADID, download_id);
        args.put(KEY_STATUS, status);
        
        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Update the status of the wikidb specified using the rowId
     * 
     * @param rowId id of wikidb to update
     * @param status status of db
     * @return true if the wikidb was successfully updated, false otherwise
     */
    public boolean updateWikiDbStatus(int rowId, String status) {
        ContentValues args = new ContentValues();
        args.put(KEY_STATUS, status);
        
        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
  
    public boolean isTableExists(String tableName) {

    	if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}
    	
        // The name is passed as a bound argument, so any string is safe to check; the cursor is
        // not closed.
        Cursor cursor = mDb
                .rawQuery(
                        "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?",
                        new String[] {String.valueOf(tableName)});
        if (cursor != null)
        {
            // tbl_name also matches index and trigger entries that belong to the table, so a table
            // with such entries still counts as existing.
            if (cursor.getCount() > 0)
            {
                return true;
            }
        }
        return false;  
    }
    
    /**
     * Return a Cursor over the list of all wiki db in the database with the given download id
     * 
     * @return Cursor over all wikidb with the given download id
     */
    public Cursor fetchWikiDbByDownloadID(long downloadId) throws SQLException {

        if(mDb == null)
		{Log.e(TAG, "mDb null"); open();}

        try{
        
        Cursor mCursor =

                mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,
                KEY_LANG, KEY_SIZE, KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION},
                KEY_DOWNLOADID + " = " + downloadId, null,
                null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        } else throw new SQLException("No DB with downloadId could be found");
        return mCursor;
        } catch (NullPointerException e)
        {
        	e.printStackTrace();
        	throw new SQLException("mDb null");
        }
    }


	
	/**
	 * Return a Cursor over the list of all wikis whose status is ok or open.
	 * 
	 * @return Cursor over all working wikidb, ordered by lang
	 */
	public Cursor fetchAllWorkingWiki() throws SQLException {

		if (mDb == null) {
			Log.e(TAG, "mDb null");
			open();
		}
		try {

			Cursor mCursor =

			mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_LANG,
					KEY_SIZE, KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION },
					KEY_STATUS + " = '" + DB_OK + "' OR " + KEY_STATUS + " = '"
							+ OPEN_DB + "'", null, null, null, KEY_LANG);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			return mCursor;
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new SQLException("mDb null");
		}
	}
	
	/**
	* Query the wiki with the given lang and the wiki currently open;
	* no status is changed.
	* 
	* @return always false
	*/
	public boolean setWikiInUse(String lang) throws SQLException {
		// Both results are discarded and neither cursor is closed; the only lasting effects are a
		// possible reopen of mDb and an SQLException when the database cannot be opened.
		fetchWikiDbByLang(lang);
		fetchWikiDbWith(OPEN_DB);
		return false;
	}


/**
 * Return a Cursor over the list of all wiki db in the database
 * 
 * @return Cursor over all wikidb
 */
public Cursor fetchAllWikiInInternalDB() throws SQLException {

	if (mDb == null) {
		Log.e(TAG, "mDb null");
		open();
	}
	try {
	Cursor mCursor =

			mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_LANG, KEY_SIZE,
					KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION }, null, null, null, null,
					KEY_LANG);
	if (mCursor != null) {
        mCursor.moveToFirst();
    }
    
    return mCursor;
	} catch (NullPointerException e)
    {
    	e.printStackTrace();
    	throw new SQLException("mDb null");
    }
}

}

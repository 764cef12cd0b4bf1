/*
 * Serves an SQLite wiki database kept in a WikiApp folder on external storage through a content
 * provider. A static UriMatcher turns each URI into an integer code, and query, insert, update,
 * delete and getType switch on that code. Every data operation goes through the single shared
 * SQLiteDatabase field, which onCreate opens through the nested helper. resetDatabase closes that
 * helper and opens another file in the same folder, so later calls reach the new file. Writes
 * notify observers of their URI, and query cursors register for notifications on theirs.
 */
package wiki.encyclopedia.standalone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class dBProvider_wikinews extends ContentProvider {
	
	/***************************************************************************
	 * NOMI TABELLE DATABASE 
	 **************************************************************************/
	// Table page
	public static final String PAGE_TABLE = "page";
	public static final String PAGE_KEY_ID = "_id";
	/**
	 * rowid is SQLite's built-in row key name, usable even where no rowid column is declared.
	 */
	public static final String PAGE_KEY_ROWID = "rowid";
	public static final String PAGE_KEY_TITLE = "title";
	
	// Table text
	public static final String TEXT_TABLE = "text";
	/**
	 * Article rows share their _id with page rows; the join URI pairs them on page._id = text._id.
	 */
	public static final String TEXT_KEY_ID = "_id";
	public static final String TEXT_KEY_TEXT = "text";
	
	// Table history
	public static final String HISTORY_TABLE = "history";
	public static final String HISTORY_KEY_ID = "_id";
	public static final String HISTORY_KEY_IDVISITED = "id_visit";
	
	// Table dbversion
	public static final String DBVERSION_TABLE = "dbversion";
	public static final String DBVERSION_KEY_VERSION = "version";
	
	/**************************************************************************
	 * URI D'ACCESSO AL ContentProvider
	 **************************************************************************/
	public static final Uri CONTENT_URITITLE = Uri.parse("content://wiki.encyclopedia.standalone.dBProvider_wikinews/title");
	/**
	 * Every URI here uses the same authority string passed to each addURI call, so a URI built
	 * from these constants matches a code.
	 */
	public static final Uri CONTENT_URIARTICLE = Uri.parse("content://wiki.encyclopedia.standalone.dBProvider_wikinews/article");
	public static final Uri CONTENT_URIJOIN = Uri.parse("content://wiki.encyclopedia.standalone.dBProvider_wikinews/join");
	public static final Uri CONTENT_URIHISTORY = Uri.parse("content://wiki.encyclopedia.standalone.dBProvider_wikinews/history");
	public static final Uri CONTENT_URIDBVERSION = Uri.parse("content://wiki.encyclopedia.standalone.dBProvider_wikinews/dbversion");
	
	/*************************************************************************
	 * ALTRE COSTANTI
	 ************************************************************************/
	private static final String TAG = "dbProvider";
	private static final String DATABASE_NAME = "wiki_ranking_it.sqlite";
	/**
	 * If an opened file records a lower schema version, SQLiteOpenHelper calls onUpgrade, which
	 * only logs; a new file gets version 2 after the empty onCreate.
	 */
	private static final int DATABASE_VERSION = 2;
	
	/*************************************************************************
	 * VARIABILI DI ISTANCE
	 ************************************************************************/
	private SQLiteDatabase wiki_lite;
	/**
	 * Replaced by resetDatabase; wiki_lite always holds the database this helper opened last.
	 */
	dbWikiHelper dbHelper;
	
	/*************************************************************************
	 * URI MATCHER
	 ************************************************************************/
	private static final int TITLEALL = 1;
	private static final int TITLE = 2;
	private static final int TEXTALL = 3;
	private static final int TEXTBYID = 4;
	private static final int JOIN = 5;
	private static final int HISTORY = 6;
	private static final int DBVERSION = 7;
	
	/**
	 * An unregistered URI matches as NO_MATCH (-1), which falls to each switch's default, or in
	 * query to no case at all, so query returns null.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("wiki.encyclopedia.standalone.dBProvider_wikinews", "title", TITLEALL);
		// The # wildcard accepts only a numeric segment, so title/42 gives TITLE while title/abc
		// gives NO_MATCH.
		uriMatcher.addURI("wiki.encyclopedia.standalone.dBProvider_wikinews", "title/#", TITLE);
		uriMatcher.addURI("wiki.encyclopedia.standalone.dBProvider_wikinews", "article", TEXTALL);
		uriMatcher.addURI("wiki.encyclopedia.standalone.dBProvider_wikinews", "article/#", TEXTBYID);
		uriMatcher.addURI("wiki.encyclopedia.standalone.dBProvider_wikinews", "join", JOIN);
		uriMatcher.addURI("wiki.encyclopedia.standalone.dBProvider_wikinews", "history", HISTORY);
		uriMatcher.addURI("wiki.encyclopedia.standalone.dBProvider_wikinews", "dbversion", DBVERSION);
		
	}
	
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Selezioniamo la tabella a partire dalla URI
		int uriType = uriMatcher.match(uri);
		
		// Solo la cronologia può essere cancellata
		switch (uriType) {
			case HISTORY:
				// A null selection deletes every history row; the return value is the count
				// removed, for example 3 when three visits matched.
				int rowsDeleted = wiki_lite.delete(HISTORY_TABLE, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				return rowsDeleted;
				
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * Only a single article by id is reported as an item type; every other matched URI, including
	 * title/#, is reported as a directory of rows.
	 */
	@Override
	public String getType(Uri uri) {
		String ritorno = null;
		
		switch (uriMatcher.match(uri)) {
			case TEXTBYID: {
				ritorno = "vnd.android.cursor.item/vnd.torlaza.provider.wikioffline";
			} break;
			
			case TITLEALL:
			case TEXTALL: 
			case HISTORY:
			case TITLE:
			case JOIN:
			case DBVERSION: {
				ritorno = "vnd.android.cursor.dir/vnd.torlaza.provider.wikioffline";
			} break;

			default:
				throw new IllegalArgumentException("Uri non supportato:" + uri);

		}

		return ritorno;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri ritorno = null;
		long row;
		
		switch (uriMatcher.match(uri)) {
			case TITLEALL: {
				row = wiki_lite.insert(PAGE_TABLE, "", values);
				
				// Se valore > 0 allora l'inserimento è andato a buon fine
				if(row > 0)
				{
					ritorno = ContentUris.withAppendedId(CONTENT_URITITLE, row);
					// Observers registered on the plain title URI are also told, since
					// setNotificationUri registers for descendants.
					getContext().getContentResolver().notifyChange(ritorno, null);
					return ritorno;
				}
			} break;
				
			case TEXTALL: {
				row = wiki_lite.insert(TEXT_TABLE, "", values);
				
				// Se valore > 0 allora l'inserimento è andato a buon fine
				if(row > 0)
				{
					ritorno = ContentUris.withAppendedId(CONTENT_URIARTICLE, row);
					getContext().getContentResolver().notifyChange(ritorno, null);
					return ritorno;
				}
			} break;
			
			case HISTORY: {
				row = wiki_lite.insert(HISTORY_TABLE, "", values);
				
				// Se valore > 0 allora l'inserimento è andato a buon fine
				if(row > 0)
				{
					ritorno = ContentUris.withAppendedId(CONTENT_URIHISTORY, row);
					getContext().getContentResolver().notifyChange(ritorno, null);
					return ritorno;
				}
			} break;

			default:
				break;
		}
		
		// Reached when the insert gave a row id of 0 or less, or when the URI is not title,
		// article or history.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		// Without writable storage no wiki file can be opened: an empty in-memory database
		// stands until resetDatabase opens one.
		String dbPath = null;

		//Mi preparo a leggere il file del DB dalla SD card
		File sdcard = Environment.getExternalStorageDirectory();
		String dir = sdcard.getAbsolutePath() + "/WikiApp/";

		// When storage is not writable, dbPath stays null and the helper opens its database in
		// memory.
		if ((sdcard != null) && (sdcard.canWrite())) {
			dbPath = dir + "fake.sqlite";
		}

		dbHelper = new dbWikiHelper(getContext(), dbPath);

		try {
			if (dbHelper != null) {
				// The helper creates the file when it is absent; any error, such as a missing
				// WikiApp folder, is caught below and makes onCreate return false.
				wiki_lite = dbHelper.getWritableDatabase();
			}
		} catch (Exception e) {

			e.printStackTrace();
			wiki_lite = null;
		}
		return (wiki_lite == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String selectionDynamic = "";
		
		// Check del tipo di uri
		switch (uriMatcher.match(uri)) {
			case TITLEALL: {
				// Prepariamo la query
				c = wiki_lite.query(PAGE_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			} break;
				
			case TITLE: {
				queryBuilder.setTables(PAGE_TABLE);
				// For title/123 the filter becomes title MATCH '123', which SQLiteQueryBuilder
				// ANDs with the caller's selection.
				selectionDynamic = PAGE_KEY_TITLE + " " + "MATCH" + " '" + uri.getLastPathSegment() + "'";
				queryBuilder.appendWhere(selectionDynamic);
				c = queryBuilder.query(wiki_lite, projection, selection, selectionArgs, null, null, sortOrder);
			} break;
				
				
			case TEXTALL: {
				queryBuilder.setTables(TEXT_TABLE);
				
				// Prepariamo la query
				c = queryBuilder.query(wiki_lite, projection, selection, selectionArgs, null, null, sortOrder);
			} break;
				
			case TEXTBYID: {
				queryBuilder.setTables(TEXT_TABLE);
				
				if (uriMatcher.match(uri) == TEXTBYID) {
					// For article/7 this becomes _id = 7; the segment is numeric because the #
					// pattern matched.
					selectionDynamic = TEXT_KEY_ID + " = " + uri.getLastPathSegment();
				}
				queryBuilder.appendWhere(selectionDynamic);
				c = queryBuilder.query(wiki_lite, projection, selection, selectionArgs, null, null, sortOrder);
			} break;
				
			case JOIN: {
				// Both tables have an _id column, so a projection or selection naming _id must
				// qualify it, for example page._id.
				queryBuilder.setTables("page JOIN text ON (page._id = text._id)");
				
				// Prepariamo la query
				c = queryBuilder.query(wiki_lite, projection, selection, selectionArgs, null, null, sortOrder);
			} break;
			
			case HISTORY: {
				queryBuilder.setTables(HISTORY_TABLE);
				
				c = queryBuilder.query(wiki_lite, projection, selection, selectionArgs, null, null, sortOrder);
			} break;
			
			// As the last case it needs no break.
			case DBVERSION: {
				queryBuilder.setTables(DBVERSION_TABLE);
				
				c = queryBuilder.query(wiki_lite, projection, selection, selectionArgs, null, null, sortOrder);
			}
			
		} 

		if (c != null) {
			// Ties the cursor to this URI so a later notifyChange on it or on a child URI signals
			// the cursor's observers.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only the text of an article is updated (WikiDBHandler.updateArticleIntoDB)
		switch (uriMatcher.match(uri)) {
			// Other URIs return 0 without an error, unlike delete, which throws for them.
			case TEXTALL:
				int rowsUpdated = wiki_lite.update(TEXT_TABLE, values, selection, selectionArgs);
				// Observers are notified even when no row changed.
				getContext().getContentResolver().notifyChange(uri, null);
				return rowsUpdated;

			default:
				return 0;
		}
	}
	
	/**
	 * The name passed to SQLiteOpenHelper is used as a path: an absolute path opens that file, and
	 * null gives an in-memory database.
	 */
	public static class dbWikiHelper extends SQLiteOpenHelper {

	    private SQLiteDatabase myDataBase; 
		
		public dbWikiHelper(Context context, String dbPath) {
			super(context, dbPath, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Despite the message, nothing is dropped; the file simply gets the new version
			// number.
			Log.w("Content provider database","Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		}
	}
	
	// Controlla quali file db ci sono e seleziona quello più giusto
	private String getDbPath()
	{
		// Yields a path in the WikiApp folder, preferring wiki_basic_<device language>.sqlite; on
		// an Italian device that is WikiApp/wiki_basic_it.sqlite when it exists.
		String dbPath = "";
		
		//Mi preparo a leggere il file del DB dalla SD card
		File sdcard = Environment.getExternalStorageDirectory();
		String dir = sdcard.getAbsolutePath() + "/WikiApp";
		
		if ((sdcard != null) && (sdcard.canWrite())) {
			//Controllo la lingua come prima cosa
			String dblang = Locale.getDefault().getLanguage();

			// Array lingue che si possono supportare
			String[] langarray = { "en", "de", "fr", "it" };

			boolean find = false;

			for (int i = 0; i < langarray.length; i++) {
				// Controllo se esiste il file nella cartella
				String wikiSqlFile = String.format("%s/wiki_basic_%s.sqlite", dir, dblang);
				File db = new File(wikiSqlFile);
				if (db.exists()) {
					dbPath = wikiSqlFile;
					find = true;
					break;
				}
			}

			// Without the language file: if fake.sqlite and wiki_basic_en.sqlite both exist, the
			// English file is chosen; if fake.sqlite exists alone or is absent, fake.sqlite is
			// chosen.
			if (!find) {
				String fakepath = sdcard.getAbsolutePath() + "/WikiApp/" + "fake.sqlite";
				String enpath = sdcard.getAbsolutePath() + "/WikiApp/" + "wiki_basic_en.sqlite";
				File fakedb = new File(fakepath);
				File endb = new File(enpath);
				
				// Controlliamo se esiste inanzitutto fake.sqlite
				if (fakedb.exists()) {
					if (!endb.exists()) {
						dbPath = fakepath;
					} else {
						dbPath = enpath;
					}
				}
				else
					// Altrimenti fake.sqlite
					dbPath = fakepath;
			} 
		}
		else
			dbPath = sdcard.getAbsolutePath() + "/WikiApp/" + "fake.sqlite";
		
		return dbPath;
	}
	
	/**
	 * dbpath is a file name inside the WikiApp folder; "wiki_basic_de.sqlite" opens
	 * <storage>/WikiApp/wiki_basic_de.sqlite. With unwritable storage nothing changes and false is
	 * returned.
	 */
	public boolean resetDatabase(String dbpath) throws SQLException {
		boolean retval = false;
		
		//Mi preparo a leggere il file del DB dalla SD card
		File sdcard = Environment.getExternalStorageDirectory();

		if ((sdcard != null) && (sdcard.canWrite())) {
			// Closing the helper closes the database wiki_lite refers to, so wiki_lite must be
			// reassigned before other provider calls use it.
			dbHelper.close();
			
			String dbPathcompl = sdcard.getAbsolutePath() + "/WikiApp/" + dbpath;
			dbHelper = new dbWikiHelper(getContext(), dbPathcompl);

			if (dbHelper == null)
				throw new SQLException("dbHelper null");

			// Possiamo aprirlo come base dati in scritture
			wiki_lite = dbHelper.getWritableDatabase();
			retval = true;
		}

		return retval;
	}
}

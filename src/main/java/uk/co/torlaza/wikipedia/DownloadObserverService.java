/*
 * Runs as a long-lived Android service that starts, watches and recovers DownloadManager downloads
 * of wiki database files, keeping an internal database table and per-slot preferences in step with
 * each download's status. Download requests travel as a NEW_DOWNLOAD broadcast, sent by
 * onStartCommand, by the recovery scans or by the failure handler, to this service's own receiver;
 * it resolves a base location, and startDownload then enqueues the file and records the download
 * id. DownloadManager's completion broadcast is matched back to the internal row by that id, which
 * is marked OK or failed, the user is notified, and an HTTP 404 triggers one retry from the
 * fallback server. The fields dm, wh, dbLoc and wasFallback are shared by all these paths and are
 * created lazily wherever they are first needed.
 */
package uk.co.torlaza.wikipedia;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import wiki.encyclopedia.standalone.AsyncDBQuery;
import wiki.encyclopedia.standalone.AsyncDBQuery.OnPostExecuteListener;
import wiki.encyclopedia.standalone.MainActivity;
import wiki.encyclopedia.standalone.PreferenceHandler;
import wiki.encyclopedia.standalone.WikiInternalDbHandler;
import wiki.encyclopedia.standalone.dBProvider_wikinews;

@SuppressLint("NewApi")
public class DownloadObserverService extends Service {
	private Context mCtx = this;
	private IntentFilter mIntentFilterDownloadComplete;
	private IntentFilter mIntentFilterInterruptDownload;
	private IntentFilter mIFNewDownload;
	private IntentFilter mIFNetworkChange;
	private String TAG = "DownloadObserverService";
	private DownloadManager dm = null;
	private NotificationManager mNotificationManager;
	private static final int NOTIFICATION_ID = 0;
	private String WikiApp = "Wiki Encyclopedia";
	private long articles, db;
	private String newDB;
	private boolean logs = true;
	private boolean [] filesDownloaded = new boolean[2];
	private String dbLoc = null;
	private int n=0;
	ArrayList<Long> dbInDownload;
	WikiInternalDbHandler wh = null;
	/**
	 * Set by onStartCommand from the fallback extra, set true when the 404 retry is broadcast, and
	 * cleared on an unrecognised failure reason; while true, a further 404 is reported to the user
	 * instead of being retried again.
	 */
	private boolean wasFallback = false;
	private final String FALLBACK_SERVER = "fallback_server";
	private final String FALLBACK_SERVER_URL = "http://mirror.example/store/";
	/**
	 * Stays false here, so the network receiver is neither registered in onCreate nor unregistered
	 * in onDestroy; both checks read this flag and must stay in agreement.
	 */
	private boolean updateOnNetworkChange = false;

	@Override
	public void onCreate() {
		// Registers the completion, notification-click and new-download receivers for the whole
		// service lifetime; onDestroy unregisters exactly the same set.
		super.onCreate();
		mIntentFilterDownloadComplete = new IntentFilter();
		mIntentFilterDownloadComplete.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(mReceiverComplete, mIntentFilterDownloadComplete);
		mIntentFilterInterruptDownload = new IntentFilter();
		mIntentFilterInterruptDownload.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		registerReceiver(mReceiverInterrupt, mIntentFilterInterruptDownload);
		mIFNewDownload = new IntentFilter();
		mIFNewDownload.addAction("wiki.encyclopedia.standalone.NEW_DOWNLOAD");
		registerReceiver(mReceiverDownloadNew, mIFNewDownload);
		mIFNetworkChange = new IntentFilter();
		mIFNetworkChange.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		if (updateOnNetworkChange) {
			registerReceiver(mReceiverNetworkChange, mIFNetworkChange);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// Each helper returns null rather than 0 when the intent, its extras or the key is absent,
		// so a missing value can be told apart from a zero.
		Integer size = getIntExtraFromIntent(intent,PreferenceHandler.DB_SIZE);
		String language = getStringExtraFromIntent(intent,PreferenceHandler.LANGUAGE);
		Integer version = getIntExtraFromIntent(intent,PreferenceHandler.DB_VERSION);
		String dbname = getStringExtraFromIntent(intent,PreferenceHandler.DB_NAME);
		// The handler is opened once and then reused by every receiver and scan;
		// resumeFailedDownloads depends on it already being open.
		if (wh == null) {
			wh = new WikiInternalDbHandler(mCtx);
			wh.open();
		}
		// A complete request needs language, size and name; version is passed through as given,
		// and startDownload performs the final check on all four values.
		if ((language != null) && (size != null) && (dbname != null)) {
			Intent i = new Intent();
			i.setAction("wiki.encyclopedia.standalone.NEW_DOWNLOAD");
			i.putExtra(PreferenceHandler.LANGUAGE, language);
			i.putExtra(PreferenceHandler.DB_SIZE, size);
			i.putExtra(PreferenceHandler.DB_VERSION, version);
			i.putExtra(PreferenceHandler.DB_NAME, dbname);
			// This broadcast is picked up by mReceiverDownloadNew, registered in onCreate, so the
			// actual enqueue happens on the receiver path rather than here.
			sendBroadcast(i);
			if ((getStringExtraFromIntent(intent, FALLBACK_SERVER)) != null) {
				wasFallback = true;
			} else {
				wasFallback = false;
			}
		} else {
			// With no request in the intent, as on a sticky restart with a null intent, the
			// service instead reconciles rows left downloading and re-requests rows marked failed.
			checkStatusOfDbInDownload();
			resumeFailedDownloads();
		}
		checkStatusOfCss();
		// START_STICKY makes the system recreate the service after it is killed, delivering a null
		// intent that leads into the recovery branch above.
		return START_STICKY;
	}

	private void checkStatusOfCss() {//TODO check status of css
		
	}

	@SuppressLint("NewApi")
	private void checkStatusOfDbInDownload() {
		if (dm == null) {
            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		}
		if (wh==null){
			wh = new WikiInternalDbHandler(mCtx);
		    wh.open();
		}
		try {
			Cursor c = wh.fetchWikiDbWith(WikiInternalDbHandler.DB_DOWNLOADING);
			if (c.moveToFirst()){
				do{
					String lang = c.getString(c.getColumnIndexOrThrow("lang")) ;
					Integer size = c.getInt(c.getColumnIndexOrThrow("size"));
					Integer version = c.getInt(c.getColumnIndexOrThrow("version"));
					// Maps the stored size back to a tier name, e.g. 500 gives "basic", because
					// startDownload requires a name and derives the size from it.
					String dbname=getDbNameFromSize(size);
					
					int downloadId = c.getInt(c.getColumnIndexOrThrow("downloadid"));
		            DownloadManager.Query query = new DownloadManager.Query();
		            query.setFilterById(downloadId);
		            Cursor c1 = dm.query(query);
		        if (c1 != null) {
		            if (c1.moveToFirst()) {
		                int columnIndex = c1.getColumnIndex(DownloadManager.COLUMN_STATUS);
		                if (DownloadManager.STATUS_SUCCESSFUL == c1.getInt(columnIndex)) {
		                	Intent sb = new Intent();
				        	sb.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				        	// Sent as a long because mReceiverComplete reads it with getLongExtra;
				        	// an int extra would be read there as the default 0.
				        	sb.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long)downloadId);
				        	sendBroadcast(sb);
				        	trackView("checkStatusOfDbInDownload: SUCCESS " + lang + " " + size);
		                }else if (DownloadManager.STATUS_FAILED == c1.getInt(columnIndex)) {
		                	Intent i = new Intent();
				        	i.setAction("wiki.encyclopedia.standalone.NEW_DOWNLOAD");
				        	i.putExtra(PreferenceHandler.LANGUAGE, lang);
				        	i.putExtra(PreferenceHandler.DB_SIZE, size);
				        	i.putExtra(PreferenceHandler.DB_VERSION, version);
				        	i.putExtra(PreferenceHandler.DB_NAME, dbname);
				        	// The presence of this extra makes startDownload replace the resolved
				        	// location with FALLBACK_SERVER_URL.
				        	i.putExtra(FALLBACK_SERVER, FALLBACK_SERVER_URL);
				        	sendBroadcast(i);
				        	trackView("checkStatusOfDbInDownload: FAIL " + lang + " " + size);
				        }
			            }
			        c1.close();
			        }
				}while(c.moveToNext());
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Re-requests every row marked failed, without the fallback extra, so each one goes through
	 * the normal location lookup again.
	 */
	private void resumeFailedDownloads() {
		if (dm == null) {
			dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		}
		try {
			Cursor c = wh.fetchWikiDbWith(WikiInternalDbHandler.DB_DOWNLOAD_FAILED);
			if (c.moveToFirst()) {
				do {
					try {
						String lang = c.getString(c.getColumnIndexOrThrow("lang"));
						try {
							// Size and version are read as strings and parsed, so a row holding a
							// non-numeric value raises NumberFormatException and is skipped while
							// the loop continues.
							Integer size = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("size")));
							Integer version = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("version")));
							String dbname = getDbNameFromSize(size);
					        Intent sb = new Intent();
				        	sb.setAction("wiki.encyclopedia.standalone.NEW_DOWNLOAD");
				        	sb.putExtra(WikiInternalDbHandler.LANGUAGE, lang);
				        	sb.putExtra(WikiInternalDbHandler.DB_SIZE, size);
				        	sb.putExtra(PreferenceHandler.DB_VERSION, version);
				        	sb.putExtra(PreferenceHandler.DB_NAME, dbname);
				        	sendBroadcast(sb);
				        	trackView("resumeFailedDownloads: " + lang + " " + size);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


    private String getStringExtraFromIntent(Intent intent, String key){
		String ret = null;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(key)) {
					ret = extras.getString(key);
				}
			}
		}
		return ret;
	}

    private Long getLongExtraFromIntent(Intent intent, String key){
		Long l=null;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(key)) {
					l = extras.getLong(key);
				}
			}
		}
		return l;
	}

    private Integer getIntExtraFromIntent(Intent intent, String key){
		Integer integer=null;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(key)) {
					integer = extras.getInt(key);
				}
			}
		}
		return integer;
	}
	
	/**
	 * Walks slots 0 to MAX_DB-1 and collects the download id of each slot whose status is
	 * downloading; a slot whose id does not parse is logged and left out.
	 */
	private ArrayList<Long>getListOfDbInDownload(){
		ArrayList<Long> dbs = new ArrayList<Long>();
		PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
		for (int i=0; i < PreferenceHandler.MAX_DB; i++){
			if (ph.getPreferenceForDB(PreferenceHandler.DB_STATUS, i).equals(PreferenceHandler.DB_DOWNLOADING)){
				try{
					dbs.add(Long.parseLong(ph.getPreferenceForDB(PreferenceHandler.DOWNLOAD_ID, i)));
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
				
			}
		}
		return dbs;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiverComplete);
		unregisterReceiver(mReceiverInterrupt);
		unregisterReceiver(mReceiverDownloadNew);
		if (updateOnNetworkChange) {
			unregisterReceiver(mReceiverNetworkChange);
		}
		Log.d(TAG, "shutting down service!!! WHY????");
		super.onDestroy();
	}

	/**
	 * Handles DownloadManager completions, including the ones re-sent by
	 * checkStatusOfDbInDownload, by matching the download id to an internal row and moving that
	 * row to OK, failed or deleted.
	 */
	BroadcastReceiver mReceiverComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Download complete broadcast received");
			if (dm == null) {
				dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			}
			String action = intent.getAction();
			// Falls back to 0 when the id extra is missing, and then no internal row is expected
			// to match it.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			String pkg = intent.getPackage();
			boolean ispkg;
			try{
			// A broadcast addressed to another package is ignored, while one with no package set,
			// such as the re-sent completion, is accepted.
			if (pkg != null) {
				ispkg = pkg.equals(getApplicationContext().getPackageName());
			} else {
				ispkg = true;
			}
			if (!ispkg) { return; }
			DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c1 = dm.query(query);
            try{
	        	if (wh==null) {
		        	wh = new WikiInternalDbHandler(mCtx);
			    	wh.open();
	        	}
	        	// Nothing happens when no internal row carries this id, which includes the
	        	// stylesheet download enqueued by startDownload.
	        	Cursor c = wh.fetchWikiDbByDownloadID(downloadId);
		        if (c.moveToFirst()){
			    	int rowid = c.getInt(c.getColumnIndexOrThrow("_id"));
			    	Log.d(TAG, "rowid " + String.valueOf(rowid));
			    	String lang = c.getString(c.getColumnIndexOrThrow("lang"));
			    	Integer size = c.getInt(c.getColumnIndexOrThrow("size"));
			    	Integer version = c.getInt(c.getColumnIndexOrThrow("version"));
			    	
			        // An empty DownloadManager cursor means the id is unknown to DownloadManager,
			        // which is reported below as error -10.
			        if (c1.moveToFirst()) {
			            int columnIndex = c1.getColumnIndex(DownloadManager.COLUMN_STATUS);
			            if (DownloadManager.STATUS_SUCCESSFUL == c1.getInt(columnIndex)) {
			            	// Download SUCCESS
			            	trackView("Download SUCCESSFUL: " + lang + " Mb" + Integer.toString(size) + " ver." + Integer.toString(version));
			            	// The download id is stored narrowed to int, in the same way
			            	// startDownload stores it.
			            	wh.updateWikiDb(rowid, lang,size,Long.valueOf(downloadId).intValue(),PreferenceHandler.DB_OK, version);
			            	PreferenceHandler ph = new PreferenceHandler(mCtx);
			            	ph.setPreferenceForDB(PreferenceHandler.DB_STATUS, PreferenceHandler.DB_OK, ph.getDbNumFromDownloadId(downloadId));
			            	// Builds the same file name that startDownload downloaded, e.g. size
			            	// 500 and language "en" give "500_en.wiki", so the provider reopens
			            	// the file that was just written.
			            	String newDB = String.format(Locale.US, "%d_%s.wiki", size, lang);
        					ContentResolver r = context.getContentResolver();
        					// getLocalContentProvider gives the provider object only when it runs
        					// in this process, which lets the service call resetDatabase on it
        					// directly.
        					ContentProviderClient client = r.acquireContentProviderClient("wiki.encyclopedia.standalone.dBProvider_wikinews");
        					dBProvider_wikinews dbp = (dBProvider_wikinews)client.getLocalContentProvider();
        					dbp.resetDatabase(newDB);
        					client.release();
        					notifyUser(WikiApp,"Wiki downloaded!");        					
			            }else if (DownloadManager.STATUS_FAILED == c1.getInt(columnIndex)){
			            	int columnReason = c1.getColumnIndex(DownloadManager.COLUMN_REASON );
			            	int reason = c1.getInt(columnReason);
			            	trackView("Download FAILED: "  + lang + " Mb" + Integer.toString(size) + " ver." + Integer.toString(version) + " reason " +Integer.toString(reason));
			            	PreferenceHandler ph = new PreferenceHandler(mCtx);
			            	// a failed wiki costs nothing; a retry records it again
			            	ph.setPreferenceForDB(PreferenceHandler.DB_STATUS, PreferenceHandler.DB_NOT_PRESENT, ph.getDbNumFromDownloadId(downloadId));
			            	// Maps DownloadManager's reason code to a user message; reasons not
			            	// listed fall through to the 404 check and then to the generic
			            	// message.
			            	if (DownloadManager.ERROR_INSUFFICIENT_SPACE == c1.getInt(columnReason)){
			        			notifyUser(WikiApp,"Insufficient space on device");
			            	}else if (DownloadManager.ERROR_DEVICE_NOT_FOUND == c1.getInt(columnReason)){
			        			notifyUser(WikiApp,"Device not found");
			            	}else if (DownloadManager.ERROR_DEVICE_NOT_FOUND == c1.getInt(columnReason)){
			        			notifyUser(WikiApp,"Device not found");
			            	}else if (DownloadManager.ERROR_FILE_ALREADY_EXISTS == c1.getInt(columnReason)){
			        			notifyUser(WikiApp,"File already exists");
			            	}else if (DownloadManager.ERROR_FILE_ERROR == c1.getInt(columnReason)){
			        			notifyUser(WikiApp,"File error");
			            	}else if (DownloadManager.ERROR_HTTP_DATA_ERROR == c1.getInt(columnReason)){
			        			notifyUser(WikiApp,"HTTP data error");
			            	}else if (DownloadManager.ERROR_INSUFFICIENT_SPACE == c1.getInt(columnReason)){
			        			notifyUser(WikiApp,"Insufficient space on device");
			            	}else if (DownloadManager.ERROR_TOO_MANY_REDIRECTS == c1.getInt(columnReason)){
			        			notifyUser(WikiApp,"Too many redirects");
			            	}else if (DownloadManager.ERROR_UNHANDLED_HTTP_CODE == c1.getInt(columnReason)){
			        			notifyUser(WikiApp,"Unhandled HTTP code");
			            	}else if (DownloadManager.ERROR_UNKNOWN == c1.getInt(columnReason)){
			        			notifyUser(WikiApp,"Error unknown");
			            	}else if (DownloadManager.ERROR_CANNOT_RESUME == c1.getInt(columnReason)){
			            		notifyUser(WikiApp," Some transient error occurred but we can't resume the download.");
			            	}else if ((c1.getInt(columnReason) == HttpURLConnection.HTTP_NOT_FOUND) && !wasFallback){
			            		Intent bc = new Intent();
			            		bc.putExtra(FALLBACK_SERVER, FALLBACK_SERVER_URL);
			            		bc.setAction("wiki.encyclopedia.standalone.NEW_DOWNLOAD");
			            		bc.putExtra(PreferenceHandler.LANGUAGE, lang);
			            		bc.putExtra(PreferenceHandler.DB_SIZE, size);
			            		bc.putExtra(PreferenceHandler.DB_VERSION, version);
			            		bc.putExtra(PreferenceHandler.DB_NAME, getDbNameFromSize(size));
			            		sendBroadcast(bc);
			            		wasFallback=true;
			            		trackView("Download from Fallback Server: " + lang + " " +size);
			            	}else{
			            		notifyUser(WikiApp, String.format("Error unknown: %d", c1.getInt(columnReason)));
			            		wasFallback = false;
			            	}
			            	// Every failure reason marks the row as failed, including the 404
			            	// retry case, which makes the row a candidate for
			            	// resumeFailedDownloads on a later restart.
			            	wh.updateWikiDb(rowid, lang, size, Long.valueOf(downloadId).intValue(), WikiInternalDbHandler.DB_DOWNLOAD_FAILED, version);
			            }else if ((DownloadManager.STATUS_PAUSED == c1.getInt(columnIndex)) || (DownloadManager.STATUS_PENDING == c1.getInt(columnIndex)) || (DownloadManager.STATUS_RUNNING == c1.getInt(columnIndex))){
			            		// still in progress, nothing to do
			            }else{
			            	// Any status outside the known set removes the internal row
			            	// altogether.
			            	notifyUser("Download Failed","Error unknown: -20");
				        
			            	PreferenceHandler ph = new PreferenceHandler(mCtx);
			            	if (rowid != -1){
			            		wh.deleteWiki(rowid);
			            	}
			            	
			            }
				    } else {
				    	notifyUser("Download Failed","Error unknown: -10");
				    	trackView("Unknown download to DownloadManager: " + lang + " " +size);
				    }
		        }
		        c.close();
		        if (c1 != null) {
		        	c1.close();
		        }
            }catch (SQLException ex){
            	notifyUser("Download Failed","Error unknown: -15");
            	trackView("Unknown download to internalDB");
            }
		}catch (SQLException ex){
        	notifyUser("Download Failed","Error unknown: -15");
        	trackView("Unknown download to internalDB");
        }
		}
	};
	
	
	
	
	/**
	 * Tapping DownloadManager's notification opens the main screen; FLAG_ACTIVITY_NEW_TASK is
	 * required because the activity is started from a service rather than from an activity.
	 */
	BroadcastReceiver mReceiverInterrupt = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent i = new Intent(
			getApplicationContext(),
			wiki.encyclopedia.standalone.MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	};

	/**
	 * Resolves the base location before enqueuing: when online it fetches the location
	 * asynchronously and starts the download from the callback, and when offline it uses the last
	 * stored location or the default.
	 */
	BroadcastReceiver mReceiverDownloadNew = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (areWeConnected()){ // online
				AsyncDBQuery dbLocDownload = new AsyncDBQuery();
				dbLocDownload.setOnPostExecuteListener(new OnPostExecuteListener()
				{
					public void executeOnPostExecute(String streamtostring)
					{
						if (streamtostring != null)
						{
							// Newlines are stripped so the fetched text can be prefixed directly
							// to the file name; the value is also saved for offline use.
							dbLoc = streamtostring.replace("\n", "");
							SharedPreferences preferences = PreferenceManager
										.getDefaultSharedPreferences(mCtx);
							SharedPreferences.Editor editor = preferences
									.edit();
							editor.putString("dbLoc", dbLoc);
							editor.commit();
							startDownload(context, intent, dbLoc);
						} else {
							// A null location makes startDownload fall back to the stored "dbLoc"
							// preference and then to its built-in default.
							startDownload(context, intent, null); // the stored or default location
						}
					}

				});
				// The request runs in the background, so startDownload is called later from the
				// callback rather than before this receiver returns.
				dbLocDownload
					.execute(new String[] { "https://config.example/location" });
			}else{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
				dbLoc = preferences.getString("dbLoc", "http://files.example/");
				startDownload(context, intent, dbLoc);
			}
			
		}
	};

	/**
	 * Only refreshes the stored location when connectivity changes; it never starts a download.
	 */
	BroadcastReceiver mReceiverNetworkChange = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if (areWeConnected()) {
				AsyncDBQuery dbLocDownload = new AsyncDBQuery();
				dbLocDownload
						.setOnPostExecuteListener(new OnPostExecuteListener() {
							public void executeOnPostExecute(
									String streamtostring) {
								if (streamtostring != null) {
									dbLoc = streamtostring.replace("\n", "");
									SharedPreferences preferences = PreferenceManager
											.getDefaultSharedPreferences(mCtx);
									SharedPreferences.Editor editor = preferences
											.edit();
									editor.putString("dbLoc", dbLoc);
									editor.commit();
								}
							}

						});
				dbLocDownload
						.execute(new String[] { "https://config.example/location" });
			}
		}
	};

	/**
	 * Reads the request extras, reuses or creates the internal row, enqueues the wiki file into
	 * the WikiApp folder on external storage, and records size, status and download id in the
	 * preference slot and the internal table.
	 */
	private void startDownload(Context context, Intent intent, String dbLoc){
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Integer size=null;;
			String language = null;;
			Integer version=null;
			String dbname=null;
			if (extras.containsKey(PreferenceHandler.DB_SIZE)) {
				size = extras.getInt(PreferenceHandler.DB_SIZE);
			}
			if (extras.containsKey(PreferenceHandler.LANGUAGE)) {
				language = extras.getString(PreferenceHandler.LANGUAGE);
			}
			if (extras.containsKey(PreferenceHandler.DB_VERSION)) {
				version = extras.getInt(PreferenceHandler.DB_VERSION);
			}
			if (extras.containsKey(PreferenceHandler.DB_NAME)) {
				dbname = extras.getString(PreferenceHandler.DB_NAME);
				// A tier name overrides any size extra, e.g. "expert" gives 2000; an unknown name
				// gives 0.
				size = getSizeFromDbName(dbname);
			}
			if (!((size == null) || (language==null) || (version==null)|| (dbname==null))){
				Log.d(TAG, "Broadcast received new download "+ language+ Integer.toString(size) +" version "+Integer.toString(version));
				PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
				int rowid = -1;
				try{
					// Looks up an existing row for this language and size so that a retry updates
					// it instead of adding a second one.
					Cursor c = wh.fetchWikiDbByLangAndSize(language, size);
					if(c.getCount() > 0){
						rowid = c.getInt(c.getColumnIndexOrThrow(("_id")));	
						c.close();
					}else{
						c.close();
						// An empty result is turned into an exception so rowid stays -1 and a new
						// row is inserted further down.
						throw new SQLException("Cursor empty");
					}
					
				}catch (SQLException e){
					e.printStackTrace();
				}
				// The number of installed databases is used as the slot index for this download's
				// preferences.
				int wiki_installed = ph.getInstalledDatabases();
				// start downloading
				if (dm == null) {
			            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				    }
				
				String cnd_full = "http://files.example/";
				// This dbLoc is the parameter, which hides the field, so the fallbacks chosen here
				// do not change the shared field.
				if (dbLoc == null){
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
					dbLoc = preferences.getString("dbLoc", null);
					if (dbLoc == null){
						dbLoc = cnd_full;
					}
					
				}
				
				// A fallback request always uses FALLBACK_SERVER_URL, whatever location was
				// resolved above.
				if (extras.containsKey(FALLBACK_SERVER)) {
					dbLoc = FALLBACK_SERVER_URL;
				}
				// The URL is the base plus the file name, e.g. base plus "1000_de.wiki", so every
				// base location has to end with a slash.
				String wikiSqlFile = String.format(Locale.US, "%d_%s.wiki",size, language);
				Log.d(TAG, dbLoc + wikiSqlFile);
				Request request = new Request(Uri.parse(dbLoc + wikiSqlFile));
				request.setMimeType("application/x-sqlite3");
				File dir = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "WikiApp");
				if(!dir.exists()){
					dir.mkdirs();
				}
				File externalFile = new File(Environment.getExternalStorageDirectory() + File.separator + "WikiApp", wikiSqlFile);
				// Any earlier copy at the destination is removed first so DownloadManager writes a
				// fresh file there.
				if(externalFile.exists()){
					if(externalFile.delete()){ Log.d(TAG, "old wiki file deleted"); }
					else { Log.e(TAG, "old wiki file not deleted"); }
				}
				Uri external = Uri.fromFile(externalFile);
				Log.d(TAG,external.toString());
				request.setDestinationUri(external);
				request.setTitle("Wiki " + language);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
				// Downloads are restricted to Wi-Fi unless the "download3G" preference also allows
				// mobile networks.
				boolean d3G = preferences.getBoolean("download3G", false);
				int allowed_network = Request.NETWORK_WIFI;
				if (d3G){
					allowed_network = allowed_network | Request.NETWORK_MOBILE;
				}
				request.setAllowedNetworkTypes(allowed_network);
				Long wiki_enqueue = dm.enqueue(request);
				// the next free slot holds the wiki's size, status and download for the credits
				ph.setPreferenceForDB(PreferenceHandler.DB_SIZE, String.valueOf(size), wiki_installed);
				ph.setPreferenceForDB(PreferenceHandler.DB_STATUS, PreferenceHandler.DB_DOWNLOADING, wiki_installed);
				ph.setPreferenceForDB(PreferenceHandler.DOWNLOAD_ID, String.valueOf(wiki_enqueue), wiki_installed);
				trackView("New Download: "  + language + " Mb" + Integer.toString(size) + " ver." + Integer.toString(version));
				// Updates the row found earlier, or inserts one, so the row carries the new
				// download id that mReceiverComplete will look up.
				if (rowid != -1){
					wh.updateWikiDb(rowid, language, size, wiki_enqueue.intValue(), WikiInternalDbHandler.DB_DOWNLOADING, version);
				}else{
					wh.insertWikiDb(language, size, wiki_enqueue.intValue(), PreferenceHandler.DB_DOWNLOADING, version);
				}
				// The stylesheet is requested only when it is not already on disk, always from the
				// default base and only over Wi-Fi; its id is not recorded anywhere.
				final String cssF = "load_php_css1.css";
				Request requestcss = new Request(Uri.parse(cnd_full+cssF));
				requestcss.setMimeType("text/css");
				File cssFile = new File(Environment.getExternalStorageDirectory() + File.separator + "WikiApp", cssF);
				if(!cssFile.exists()){
					Uri css = Uri.fromFile(cssFile);
					Log.d(TAG,css.toString());
					requestcss.setDestinationUri(css);
					requestcss.setAllowedNetworkTypes(Request.NETWORK_WIFI);
					dm.enqueue(requestcss);
				}
			}
		}// END IF EXTRAS
	}
	
	/**
	 * Converts a tier name to its size; unknown names give 0, and getDbNameFromSize performs the
	 * reverse mapping.
	 */
	private Integer getSizeFromDbName(String dbname){
		Integer size = 0;
		if (dbname.equals("mini")){ size =  200;}
		else if (dbname.equals("basic")) { size =  500; }
		else if (dbname.equals("advanced")) { size =  1000; }
		else if (dbname.equals("expert")) { size =  2000; }
		else if (dbname.equals("Einstein")) { size =  4000; } 
		return size;
	}
	
	/**
	 * Converts a size to its tier name; sizes outside the five tiers give an empty string.
	 */
	private String getDbNameFromSize(Integer size){
		String dbname = "";
		if (size == 200){ dbname = "mini";}
		else if (size == 500) { dbname = "basic" ; }
		else if (size == 1000) { dbname = "advanced" ; }
		else if (size == 2000) { dbname = "expert" ; }
		else if (size == 4000) { dbname = "Einstein" ; } 
		return dbname;
	}

	/**
	 * Every message uses the same NOTIFICATION_ID, so each new notification replaces the one shown
	 * before it; tapping it opens MainActivity.
	 */
	public void notifyUser(String contentTitle, String message)
	{
		CharSequence tickerText = contentTitle + " " + message;
		CharSequence contentText = tickerText;
		int icon = android.R.drawable.stat_sys_download_done;
		long when = System.currentTimeMillis();
		Context context = mCtx;

		Intent notificationIntent = new Intent(mCtx, MainActivity.class);
		notificationIntent.putExtra("notificationId", 0);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
			notificationIntent, 0);

		Notification notification = new Notification.Builder(context)
			.setSmallIcon(icon).setTicker(tickerText).setWhen(when)
			.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
			.setContentTitle(contentTitle).setContentText(contentText)
			.setContentIntent(contentIntent).build();

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * If getting the tracker throws IllegalStateException, the context is set on the tracker
	 * instance and the view is sent once more.
	 */
	private void trackView(String label) {
		try {
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.trackView(label);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			EasyTracker.getInstance().setContext(getApplicationContext());
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.trackView(label);
		}
	}

	public void onTrimMemory(int level) {
		Log.w(TAG, "Trim memory level " + Integer.toString(level));
	}

	/**
	 * Reports false when there is no active network at all, otherwise whether the active network
	 * is currently connected.
	 */
	public boolean areWeConnected() {
		boolean connected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connectivity = connectivityManager.getActiveNetworkInfo();
		if (connectivity != null) {
			connected = connectivity.isConnected();
		}
		return connected;
	}
}

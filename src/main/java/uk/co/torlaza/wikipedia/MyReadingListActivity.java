/*
 * Lists the saved articles of one kind, chosen by the "wikiornews" extra, from a content-provider
 * cursor, and lets the user open, share, re-sort or delete them. onCreate queries the rows whose
 * app column equals that extra, newest download first, and binds them through
 * OfflineCursorAdapter. The adapter draws a scaled thumbnail, the title, and either the download
 * time or the online URL for each row. The "downloading" shared preference drives a progress
 * dialog that closes when the preference becomes "no". Columns are read by fixed index into
 * PROJECTION, so its order must stay in step with every getString and getInt call.
 */
package uk.co.torlaza.wikipedia;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyReadingListActivity extends ListActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnCancelListener {

	private Button close;
	/**
	 * bindView uses this to turn download_time milliseconds into the row's "Downloaded on" text.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private Cursor mcursor;
	private OfflineCursorAdapter adapter;
	/**
	 * Order matters: the code reads title at 1, download_time at 2, locator at 4, thumbnail at 5,
	 * online_url at 6 and list_type at 7, all by index.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id",
		"title",
		"download_time",
		"modified",
		"locator",
		"thumbnail",
		"online_url",
		"list_type"
	};	
	/**
	 * These are the intent actions and extra key sent to the wikipedia and News activities;
	 * LOCAL_FILE is always sent with the value true.
	 */
	public static final String LOAD_ONLINE = "load_online";
	public static final String LOAD_OFFLINE = "load_offline";
	public static final String LOCAL_FILE = "local_file";
	/**
	 * Holds the last value that checkdownload read from the "downloading" preference.
	 */
	private String downloading = null;
	/**
	 * Set only in onCreate, and only when "downloading" is "yes"; otherwise it stays null.
	 */
	public  ProgressDialog pd;
	/**
	 * Sets the app filter for every query and decides which activity opens an item; a value other
	 * than "wiki" or "news" opens nothing.
	 */
	public String wikiornews=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_main);
		
		close = (Button)findViewById(R.id.closebutt);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});		
		
		Intent intent = getIntent();
		// Without data, the intent falls back to the provider's content URI so the query below has
		// a target.
		if (intent.getData() == null) {
			intent.setData(Wikipedia_cp.WikipediaColumns.CONTENT_URI);
		}
	    
		Bundle extras = getIntent().getExtras();
		if (extras != null) {		
			wikiornews=extras.getString("wikiornews");
		}		
						
		getListView().setOnCreateContextMenuListener(this);
		String defaultOrder=null;
		defaultOrder = "download_time desc";
		String c = "app = ?";
		
		// A managed query filtered on the app column; sortList later repeats it with another
		// order.
		mcursor=managedQuery(getIntent().getData(), PROJECTION, c, new String[] { String.valueOf(wikiornews) },defaultOrder);  										
		startManagingCursor(mcursor);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Registered so that a change to the "downloading" preference can dismiss the progress
		// dialog.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		String down=checkdownload();
		// With nothing saved and no download running, a dialog explains the empty list, and any
		// way of dismissing it closes the activity. An unset preference reads as an empty string
		// and shows neither dialog.
		if(mcursor.getCount()==0 && down.equals("no")){
			String title="Wiki Encyclopedia";
			String message="No Article saved yet! Go to menu > save article";
			AlertDialog.Builder ad=new AlertDialog.Builder(this);
			ad.setTitle(title);
			ad.setMessage(message);	
			ad.setNegativeButton("OK",new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog,int which){
					finish();		
				}
			});
			ad.setCancelable(true);
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					
					finish();
				}} );
			ad.show();	
			
		}
		// Cancelling this dialog reaches onCancel below, which finishes the activity.
		if(down.equals("yes")){	
				pd=ProgressDialog.show(this, getText(R.string.download_title),
					getText(R.string.download_desc));
				pd.setCancelable(true);
				pd.setOnCancelListener(this);
				
			}
		adapter = new OfflineCursorAdapter(this,mcursor);
		setListAdapter(adapter);		   		
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The title is recomputed on each resume so the count follows the current row count of
		// mcursor.
		setListTitle();		
	}
	public void setListTitle() {			
		// Get number of offline pages
		int count = 0;
		if (mcursor != null) {
			count = mcursor.getCount();
		}

		String title = getText(R.string.read_list_label).toString();
		// The count is added only when it is nonzero, so 3 rows give the label followed by " (3)".
		if (count != 0) {
			title = getText(R.string.read_list_label).toString() + " (" + count + ")";
		}
			
		TextView myText = ((TextView) findViewById(R.id.texttitle));
		myText.setText(title);
	}
	
	//SORTING BEHAVIOR
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.offline_options_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Each sort item maps to an ORDER BY clause on title or download_time; any other item goes
		// to the superclass.
		switch (item.getItemId()) {			
			case R.id.menu_revert:				
				finish();
				break;	
			case R.id.menu_sort_aname:
				sortList("title asc", item);				
				break;			
			case R.id.menu_sort_dname:
				sortList("title desc", item);				
				break;	
			case R.id.menu_sort_adate:
				sortList("download_time asc", item);				
				break;
			case R.id.menu_sort_ddate:
				sortList("download_time desc", item);				
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;

		}
		return result;
	}

	//END OF SORTING BEHAVIOR 	
	
	//CONTEXT MENU
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
	         info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    } catch (ClassCastException e) {
	         Log.e("Offline", "bad menuInfo", e);
	         return;
	    }
		// The adapter item is the cursor moved to the pressed row, so the column reads below apply
		// to that row.
		Cursor cursor = (Cursor)getListAdapter().getItem(info.position);
		if (cursor == null) {			
			// For some reason the requested note is missing, so do nothing.
			Log.i("Tagemi","problem contextmenu");
			return;
		}
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.offline_context_menu, menu);
        menu.setHeaderTitle(cursor.getString(1));
		
        // Rows with list_type 2 hide the online-open item, because opening them already loads the
        // online URL.
        if(cursor.getInt(7)==2){
        	MenuItem disable=menu.findItem(R.id.context_online_open);
    		disable.setVisible(false);    		
        }
		
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.i("Offline", "bad menuInfo", e);
			return false;
		}
		boolean result = true;
		Cursor cursor = (Cursor)getListAdapter().getItem(info.position);		
		String title = cursor.getString(1);
		// The row id from the adapter is appended to the content URI to address a single record.
		Uri noteUri = ContentUris.withAppendedId(Wikipedia_cp.WikipediaColumns.CONTENT_URI, info.id);
		int type= cursor.getInt(7);
		switch (item.getItemId()) {
		case R.id.context_open:
			// Rows with list_type 2 open online even from the plain open item.
			if(type==2){
				loadOnlineUrl(info.position);
			}else
				open(info.position);
			break;
		case R.id.context_online_open:			
			loadOnlineUrl(info.position);			
			break;
		case R.id.context_delete:
			deleteConfirm(title, noteUri);			
			break; 
		case R.id.context_share:			
			share(info.position);			
			break; 
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}
	
	private void deleteConfirm(String title, final Uri noteUri){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
		.setMessage(R.string.delete_confirm)			
		.setCancelable(false)			
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {									
			public void onClick(DialogInterface dialog, int id) {					
				 // Requerying after the delete refreshes the rows and the count in the title.
				 getContentResolver().delete(noteUri, null, null);
				 mcursor.requery();
				 setListTitle();					
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		 AlertDialog alert = builder.create();
		 alert.show();
		 
	
	}
	
	private void open (int position){
		viewOffline(position);		
	}
	
	private void share(int position){
		
		Cursor cursor = (Cursor)getListAdapter().getItem(position);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		String title =cursor.getString(1);
		String url =cursor.getString(6);
		share.putExtra(Intent.EXTRA_TITLE, title);
		StringBuffer sb = new StringBuffer();
		
		// The shared text is the title, a newline, then "link:" followed by the online URL.
		sb.append(title).append("\nlink:").append(url);
		share.putExtra(Intent.EXTRA_TEXT, sb.toString());
		startActivity(Intent.createChooser(share, getText(R.string.context_share)));
	}
	
	
	//END OF CONTEXT MENU
	
	private void sortList(String condition, MenuItem item){
		Cursor acursor=null;
		String c = "app = ?";
		// Uses the same app filter as onCreate with the chosen order; changeCursor then points the
		// adapter at the new result and closes the old one, so mcursor follows it for the count.
		acursor = managedQuery(Wikipedia_cp.WikipediaColumns.CONTENT_URI, PROJECTION, c, new String[] { String.valueOf(wikiornews) },condition);
		startManagingCursor(acursor);		
		adapter.changeCursor(acursor);
		mcursor = acursor;
		
		
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int type=0;
		type=((Cursor)getListAdapter().getItem(position)).getInt(7);
		Log.i("Tagemi",Integer.toString(type));
	     // In both branches the list closes after the viewer has been started.
	     if(type==2){
	    	 loadOnlineUrl(position);
	    	 this.finish();
	     }else{
	    	 open(position);
	    	 this.finish();
	     }
	
	}
	
	public void viewOffline(int position){
		String url=null;
		String locator=null;
		Cursor cursor = (Cursor)getListAdapter().getItem(position);
		
		url=cursor.getString(6);
		locator=cursor.getString(4);
		Intent intentnews = new Intent(this, News.class);
		Intent intentwiki = new Intent(this, wikipedia.class);
		// The saved copy opens with the LOAD_OFFLINE action and the url, locator and LOCAL_FILE
		// extras, sent to wikipedia or News depending on wikiornews.
		if(wikiornews.equals("wiki")){
			intentwiki.putExtra("url", url);
			intentwiki.setAction(LOAD_OFFLINE);
			intentwiki.putExtra(LOCAL_FILE, true);
			intentwiki.putExtra("locator", locator);
			startActivity(intentwiki);
		}else if(wikiornews.equals("news")){
			intentnews.putExtra("url",url);
			intentnews.setAction(LOAD_OFFLINE);
			intentnews.putExtra(LOCAL_FILE, true);		
			intentnews.putExtra("locator", locator);
			startActivity(intentnews);
		}
	}
	
	private void loadOnlineUrl(int position){
		String url= null;
		Cursor cursor = (Cursor)getListAdapter().getItem(position);
		url=cursor.getString(6);
		
		// Only the online URL is passed here, together with the LOAD_ONLINE action.
		if(wikiornews.equals("wiki")){	
			Intent intent = new Intent(this, wikipedia.class);
			intent.putExtra("url", url);
			intent.setAction(LOAD_ONLINE);
			startActivity(intent);
		}else if(wikiornews.equals("news")){
			Intent intent = new Intent(this, News.class);
			intent.putExtra("url", url);
			intent.setAction(LOAD_ONLINE);
			startActivity(intent);
		}
	}
	
	/**
	 * Binds each cursor row to an offline_list_item view, and reuses the child-view lookups
	 * through a ViewHolder kept in the view's tag.
	 */
	private class OfflineCursorAdapter extends CursorAdapter { 

		private final LayoutInflater mInflater;

	   	public OfflineCursorAdapter(Context context, Cursor c) {         
	        super(context, c);
	        mInflater = LayoutInflater.from(context);	          
   	   	}
	   	
	   	public final class ViewHolder {	   		
	   	    public ImageView imageViewHolder;
	   	    public TextView textViewHolder;
	   	    public TextView downloadTimeViewHolder;
	   	 
	   	}
	   	
		@Override		
		public void bindView(View v, Context context, Cursor cursor) {     
	    
			ViewHolder holder;		
			// On the first bind of a view, its children are found and stored in the tag; later
			// binds reuse them.
			if (v.getTag() == null) {			
			    holder = new ViewHolder(); 
				holder.imageViewHolder = (ImageView) v.findViewById(R.id.item_icon);
				holder.textViewHolder = (TextView) v.findViewById(R.id.title);
				holder.downloadTimeViewHolder = (TextView) v.findViewById(R.id.download_time);
				v.setTag(holder);
					
			}else {
				holder = (ViewHolder) v.getTag();
			}
			long downloadTime = cursor.getLong(2);								
			String title = cursor.getString(1);			
						
			byte[] data = cursor.getBlob(5);			
			Bitmap thumbnail;

			// The thumbnail blob is decoded at full size and then scaled by zoomImage to 45 by 45
			// pixels. A page saved without a picture (capturePicture gave none) has no blob.
			thumbnail = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		
			holder.imageViewHolder.setImageBitmap(thumbnail == null ? null : zoomImage(thumbnail, 45,45));
            holder.imageViewHolder.setAdjustViewBounds(true);
			holder.imageViewHolder.setBackgroundResource(R.drawable.quickcontact_photo_frame);//frame

			
			holder.textViewHolder.setText(title);
			String bottomLine =
		        String.format("Downloaded on: %s", format.format(new Date(downloadTime)));
			int type =cursor.getInt(7);
			String url =cursor.getString(6);
				
			// A list_type of 1 shows the download time; any other type shows the online URL
			// instead.
			if(type==1){
				holder.downloadTimeViewHolder.setText(bottomLine);
			}
			else{
				holder.downloadTimeViewHolder.setText(url);
			}
	    
	} 
		
		/**
		 * Scales the two axes independently to the target size, without keeping the aspect ratio:
		 * a 90 by 60 bitmap gets factors 0.5 and 0.75 and becomes 45 by 45.
		 */
		public Bitmap zoomImage(Bitmap bgimage, int newWidth, int newHeight) { 
			// get bitmap size 
			int width = bgimage.getWidth();
			int height = bgimage.getHeight(); 
			Matrix matrix = new Matrix();
			// scale size 
		    float scaleWidth = ((float)newWidth / width); 
			float scaleHeight = ((float)newHeight / height);
			matrix.postScale(scaleWidth, scaleHeight);
			
			return Bitmap.createBitmap(bgimage, 0, 0, width, height, matrix, true);
			
		}
		
		@Override 
		public View newView(Context context, Cursor cursor, ViewGroup parent) { 
			
		    // The view is not attached to the parent here, because the list attaches it itself.
		    return mInflater.inflate(R.layout.offline_list_item, parent, false); 
		}

  }

  /**
   * Reads the "downloading" preference, defaulting to an empty string, stores it in downloading
   * and returns it.
   */
  private String checkdownload(){
	 
	    SharedPreferences pre=PreferenceManager.getDefaultSharedPreferences(this);
	    downloading= pre.getString("downloading","");
     	return downloading;
  }  

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	
		// Only a change of "downloading" to "no" dismisses the progress dialog, and only while the
		// dialog is showing.
		if( key.equals("downloading")){
			if(checkdownload().equals("no")){
				if(pd != null && pd.isShowing()){
					pd.dismiss();					
			     }
			}
			
		}		
	}		
	
	/**
	 * Cancelling the progress dialog leaves the screen.
	 */
	public void onCancel(DialogInterface dialog) {
		finish();
	}
	

}

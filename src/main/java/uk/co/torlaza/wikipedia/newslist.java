/*
 * Shows the newspapers of the country chosen in the shared preferences, backed by the newsadapter
 * database, and lets the user switch between all papers of that country and only those marked as
 * preferred. On create it opens the database; if there are no rows for that country, it starts
 * downloadnewsforCountry, whose result goes to storenewsall, which writes the rows and then
 * rebinds the list. The fields custompref, prefvisible and desktop cache preference values read by
 * updateCountry, updatelist and updatedesktop, and they must be filled before the toggles and
 * filldata read them. Toggles and context menu items write preferences or the mynews flag, and the
 * listener for the "pref" key re-runs filldata to redraw the list.
 */
package uk.co.torlaza.wikipedia;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

public class newslist extends ListActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AdListener{
	
	
	/**
	 * Request code used when opening News; onActivityResult does nothing with it.
	 */
	private static final int ACTIVITY_NEWSPAPER = 1;
	/**
	 * Opened in onCreate and closed in onDestroy; every list and context menu query in this
	 * activity goes through it.
	 */
	private newsadapter mDbHelper;
			
	private ToggleButton Desktopbutt;
	private ToggleButton prefsbutt;
	private Button wikibutton;

	/**
	 * Reassigned by each query; every cursor is passed to startManagingCursor, so the activity
	 * lifecycle manages it rather than this field.
	 */
	Cursor newsCursor;
    SimpleCursorAdapter newsprefs;
    SimpleCursorAdapter newsall;
    
    /**
     * Opened by downloadnewsforCountry and, on a good response, left open until storenewsall
     * finishes, so one dialog spans both tasks.
     */
    ProgressDialog waitdialog;
    SharedPreferences preferences;
	
    String defaultcountry = null;
	String locale = null;
	/**
	 * Row count returned by storenewsall, read only right after it is set.
	 */
	int count;
	
    public static final String COUNTRYPREF = "countrypref";
    /**
     * Lets the anonymous click listeners reach the activity.
     */
    final Activity home = this;
    String custompref;
    String newsName = null;
    /**
     * Holds "prefyes" or "prefno", or "" before the first write of the "pref" key.
     */
    String prefvisible = null;
    /**
     * Holds "mobile" or "notmobile", or "" before the first write of the "url" key.
     */
    String desktop = null;
    String TAG = "wiki-newsapp";
    /**
     * Downloaded response with its trailer cut off, passed to storenewsall.
     */
    String newstringall = null;
	
	
    /** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    
	    setContentView(R.layout.newslist);
	    
	    // Registered before updatelist writes its first-run default, so that write of "pref" also
	    // reaches onSharedPreferenceChanged.
	    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).registerOnSharedPreferenceChangeListener(this);
	    // With readAgain false, the XML defaults are applied only once; this runs before
	    // updateCountry so the "country" key can hold its XML default on first launch.
	    PreferenceManager.setDefaultValues(this, R.xml.preferences_news, false);
	    String countrynow = updateCountry();

	    
        // Must be opened before ctrldbrows and any fill method query it.
        mDbHelper = new newsadapter(this);
        mDbHelper.open();
                  	    
	    showadmob();
	    
	    //controllo righe db
	    int rowsexist = ctrldbrows(countrynow);
	    
	    //la tabella e' vuota
	    if (rowsexist==0){
	    	// The download runs asynchronously: onCreate goes on to bind whatever the table holds
	    	// now, and storenewsall rebinds once rows are stored. country2code throws if the
	    	// country is not in its table.
	    	String code = country2code(countrynow);
			new downloadnewsforCountry().execute("https://ssl.news-provider.example/news.php?country=" + code);
	    }
	    
	    // Both calls must come before the equals checks below, because prefvisible and desktop
	    // start as null. On first run they store defaults but leave the fields at "", so both
	    // toggles start unchecked.
	    updatelist();
	    updatedesktop();
	    
	    wikibutton = (Button)findViewById(R.id.wikibutt);
	    wikibutton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v)	{
	    		
	    			home.finish();
	    			// Zero resources turn off the exit animation.
	    			overridePendingTransition(0, 0);
	    			
	    		}});    
		
	    Desktopbutt = (ToggleButton)findViewById(R.id.mode);
	    Desktopbutt.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v)	{
	    	
	    		// Checked stores "notmobile", a desktop browser user agent and gfilter false;
	    		// unchecked stores "mobile", "normal" and true, each set in one commit. The change
	    		// listener reacts only to "pref", so this toggle does not redraw the list.
	    		if (Desktopbutt.isChecked()) {    
	    	        
	        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
	        		SharedPreferences.Editor editor = prefs.edit();
	        		editor.putString("url", "notmobile");
	        		
	        		editor.putString("user_agent","Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/533.2 (KHTML, like Gecko) Chrome/6.0");
	        		
	        		editor.putBoolean("gfilter", false);
	        		
	        		editor.commit(); 
	            } 
	            else 
	            {   // The toggle is disabled
	            	
	            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
	        		SharedPreferences.Editor editor = prefs.edit();
	        		editor.putString("url", "mobile");
	        				            	
	        		editor.putString("user_agent","normal");
	            	
	            	editor.putBoolean("gfilter", true);
	            	
	        		editor.commit();

	            }					
	    		
	    }});
		
	    if (desktop.equals("notmobile")){
        	Desktopbutt.setChecked(true);
        }
        else {
        	Desktopbutt.setChecked(false);
        }
	    
	    prefsbutt = (ToggleButton)findViewById(R.id.prefs);
	    prefsbutt.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v)	{
	    	
	    		// Writing "pref" fires onSharedPreferenceChanged, which calls filldata; that is
	    		// how the list switches between preferred and all papers.
	    		if (prefsbutt.isChecked()) {
	    	        
	            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        		SharedPreferences.Editor editor = prefs.edit();
	        		editor.putString("pref", "prefyes");
	        		Log.i(TAG, "prefs checked");
	        		editor.commit(); 
	            } 
	            else 
	            {   // The toggle is disabled
	            
	            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        		SharedPreferences.Editor editor = prefs.edit();
	        		editor.putString("pref", "prefno");
	        		Log.i(TAG, "prefs unchecked");
	        		editor.commit(); 
	        		
	            }					
	    		
	    }});
	    
	    if (prefvisible.equals("prefyes")){
	    	prefsbutt.setChecked(true);
	    }
	    
	    else {
	    	prefsbutt.setChecked(false);
	    }
	    
        filldata();
        registerForContextMenu(getListView());
		
	}
	
	/**
	 * Returns "" when no country is stored; custompref is later the filter and title in
	 * fillDataall.
	 */
	private String updateCountry() {
	
		custompref = PreferenceManager.getDefaultSharedPreferences(this).getString("country", "");
		Log.i(TAG, custompref);
	    return custompref;
		
	}
	
	
	/**
	 * Refreshes prefvisible from the "pref" key and writes "prefno" when the stored value is
	 * empty.
	 */
	private void updatelist(){
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		prefvisible = preferences.getString("pref", "");
		Log.i(TAG, prefvisible);
		if (prefvisible ==""){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("pref", "prefno");
			Log.i(TAG, "prefs first");
			editor.commit(); 
		}
	}
	
	/**
	 * Refreshes desktop from the "url" key and writes "mobile" when the stored value is empty.
	 */
	private void updatedesktop(){
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		desktop = preferences.getString("url", "");
		Log.i(TAG, desktop);
		if (desktop ==""){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("url", "mobile");
			Log.i(TAG, "desktop first");
			editor.commit(); 
		}
	}
	
	
    /**
     * Re-reads "pref" first so it follows the toggle; a value other than "prefno" or "prefyes"
     * leaves the current adapter in place. On first run the inner updatelist call sees the
     * "prefno" just written and shows all papers.
     */
    private void filldata() {
        
    	updatelist();
    	
    	if (prefvisible.equals("prefno")){
    		fillDataall();   		
    	}
    	else if (prefvisible.equals("prefyes")){
    		filldataprefs();
    	}
    	
    }
    
    private void filldataprefs() {
   		
   		// Get the preferred newspapers from the database and create the item list
   	   	newsCursor = mDbHelper.fetchPrefsNews();
   	    startManagingCursor(newsCursor);
   	    int prefscount = newsCursor.getCount();

   	    // Paired by position with the view ids below: name goes to text1, mynews to icon.
   	    String[] from = new String[] { "name", "mynews" };
   	    
   	    int[] to = new int[] { R.id.text1, R.id.icon };
   	    
   	   newsprefs =
   	        new SimpleCursorAdapter(this, R.layout.newsrow, newsCursor, from, to);
   	    
   	    // For the mynews column the binder sets the icon itself: 0 shows mobile, 1 shows
   	    // prefsmobile, and any other value leaves the recycled image as it was. Returning false
   	    // for other columns lets the adapter bind name as text.
   	    newsprefs.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

   	    	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
   	    		 
   	    		boolean result = true;
   	            
   	            // check that the mynews column is the one being operated on
   	     
   	            final int mynewsColumn;
   	    		
   	    		mynewsColumn = cursor.getColumnIndexOrThrow("mynews");
   	    		
   	            if (columnIndex == mynewsColumn) {
   	 
   	             ImageView icon = (ImageView) view;
   	 
   	             int mynews;
   	             
				mynews = cursor.getInt(mynewsColumn);

   	             if (mynews == 0)
   	                  icon.setImageResource(R.drawable.mobile);
   	 
   	             if (mynews == 1)
   	                  icon.setImageResource(R.drawable.prefsmobile);

   	             // return true - data binding has been handled
   	 
   	             result = true;
   	             
   	        	} else {
   	            // let the adapter handle setting the data
   	      
   	             result = false;
   	        	}
   	      
   	        	return result;
   	       }
   	    	});

   	    setListAdapter(newsprefs);
   	    
   	// An empty preferred list still gets its adapter, and a toast tells the user how to add
   	// entries.
   	if (prefscount==0){
		Toast.makeText(getBaseContext(), "Long press on item list to add prefs", 6).show();
	}
        
    }
        
	/**
	 * Lists every paper of custompref's country; for "IT" the title becomes "Newspaper (IT)" and
	 * the query is fetchCountryNews("IT"). storenewsall calls this directly, so right after a
	 * download the full list is shown whatever "pref" holds.
	 */
	private void fillDataall(){
		
		defaultcountry = custompref;
		
		   // Set the nice title that shows the country code
		home.setTitle("Newspaper" + " (" + defaultcountry + ")");
		
		// Get the newspapers of the country from the database and create the item list
   	   	newsCursor = mDbHelper.fetchCountryNews(defaultcountry);
   	    startManagingCursor(newsCursor);

   	    String[] from = new String[] { "name", "mynews" };
   	    
   	 
   	    int[] to = new int[] { R.id.text1, R.id.icon };
   	    
   	   newsall =
   	        new SimpleCursorAdapter(this, R.layout.newsrow, newsCursor, from, to);
   	       
   	newsall.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

	    	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	    		 
	    		boolean result = true;
	            
	            // check that the mynews column is the one being operated on
	     
	            final int mynewsColumn;
	    		
	    		mynewsColumn = cursor.getColumnIndexOrThrow("mynews");
	    		
	            if (columnIndex == mynewsColumn) {
	 
	             ImageView icon = (ImageView) view;
	 
	             int mynews;
	             
			mynews = cursor.getInt(mynewsColumn);

	             if (mynews == 0)
	                  icon.setImageResource(R.drawable.mobile);
	 
	             if (mynews == 1)
	                  icon.setImageResource(R.drawable.prefsmobile);

	             // return true - data binding has been handled
	 
	             result = true;
	             
	        	} else {
	            // let the adapter handle setting the data
	      
	             result = false;
	        	}
	      
	        	return result;
	       }
	    	});
   	
		
	    setListAdapter(newsall);
		
	}

	/**
	 * Decides in onCreate whether a download is needed; 0 rows triggers it.
	 */
	private int ctrldbrows(String country){
   		
   		// prendo il conteggio delle righe dal db e lo faccio vedere
   		
		newsCursor = mDbHelper.fetchCountryNews(country);
   	    startManagingCursor(newsCursor);
   	    int sum = newsCursor.getCount();
   	    Log.i(TAG, "conteggio rows - " + sum);
   	    return sum;
		
	}
	
	/**
	 * Returns the whole body decoded as UTF-8, or "" when getInputStream fails, because that
	 * exception is printed and not thrown. A malformed URL or a failing openConnection still
	 * throws IOException to the caller.
	 */
	public String streamtostring(String urlconnect)  throws IOException {
	    //Create new URL object which takes a string as a constructor parameter
	    URL uri = new URL(urlconnect);
	    HttpURLConnection http;

	    
	    if (uri.getProtocol().toLowerCase().equals("https")) {
	        HttpsURLConnection https = (HttpsURLConnection) uri.openConnection();
	        // Only https connections get the 10 s connect timeout; plain http keeps the connection
	        // default.
	        https.setConnectTimeout(10000);
	        http = https;
	    } else {
	        http = (HttpURLConnection) uri.openConnection();
	    } 

	    
	    //Read the response from the server into an InputStream
	    InputStream is = null;
	    try{
	        is = http.getInputStream();
	    } catch (Exception e) { e.printStackTrace(); }
	    
	    //Check that the InputStream is not empty
	    String string = "";
	    if(is != null) {
	       //Convert the InputStream into a string
	       Writer sw = new StringWriter();
	       // Copies the stream in 1024-character chunks until read returns -1.
	       char[] buffer = new char[1024];
	       try {
	        Reader reader = new BufferedReader(
	                new InputStreamReader(is, "UTF-8"));
	        int n;
	        while ((n = reader.read(buffer)) != -1) {
	            sw.write(buffer, 0, n);
	        }
	        } finally {
	        // Closes the stream even when a read fails; that read exception still propagates.
	        is.close();
	        }
	        string = sw.toString();
	    }
	    return string;
	}
	
/**
 * Maps a two-letter country code to a two-digit string and embeds that string in a
 * twelve-character request code. A code not in the chain leaves isonumber null, and the substring
 * call then throws NullPointerException.
 */
public String country2code(String country){
	
	String isonumber = null;
	
	if (country.equals("AR")){
		
		isonumber = "19";
		
	}
	else if (country.equals("AU")){
		
		isonumber = "21";
		
	}
	else if (country.equals("BE")){
		
		isonumber = "29";
		
	}
	else if (country.equals("BR")){
		
		isonumber = "30";
		
	}
	else if (country.equals("CA")){
		
		isonumber = "38";
		
	}
	else if (country.equals("CZ")){
		
		isonumber = "41";
		
	}
	else if (country.equals("CL")){
		
		isonumber = "48";
		
	}
	else if (country.equals("DK")){
		
		isonumber = "50";
		
	}
	else if (country.equals("DE")){
		
		isonumber = "54";
		
	}
	else if (country.equals("ES")){
		
		isonumber = "59";
		
	}
	else if (country.equals("FR")){
		
		isonumber = "61";
		
	}
	else if (country.equals("HK")){
		
		isonumber = "67";
		
	}
	else if (country.equals("IN")){
		
		isonumber = "70";
		
	}
	else if (country.equals("ID")){
		
		isonumber = "71";
		
	}
	else if (country.equals("IE")){
		
		isonumber = "74";
		
	}
	else if (country.equals("IT")){
		
		isonumber = "77";
		
	}
	else if (country.equals("MY")){
		
		isonumber = "81";
		
	}
	else if (country.equals("MX")){
		
		isonumber = "83";
		
	}
	else if (country.equals("NL")){
		
		isonumber = "85";
		
	}
	else if (country.equals("NO")){
		
		isonumber = "88";
		
	}
	else if (country.equals("AT")){
		
		isonumber = "91";
		
	}
	else if (country.equals("PL")){
		
		isonumber = "92";
		
	}
	else if (country.equals("RU")){
		
		isonumber = "93";
		
	}
	else if (country.equals("CH")){
		
		isonumber = "45";
		
	}
	else if (country.equals("SE")){
		
		isonumber = "66";
		
	}
	else if (country.equals("TR")){
		
		isonumber = "12";
		
	}
	else if (country.equals("GB")){
		
		isonumber = "96";
		
	}
	else if (country.equals("US")){
		
		isonumber = "16";
		
	}
	else if (country.equals("UA")){
		
		isonumber = "75";
		
	}
	else if (country.equals("TH")){
		
		isonumber = "51";
		
	}
	else if (country.equals("KR")){
		
		isonumber = "35";
		
	}
	else if (country.equals("CN")){
		
		isonumber = "84";
		
	}
	else if (country.equals("JP")){
		
		isonumber = "99";
		
	}
	
	// wrap the two digits of the country number in filler digits
	Random random = new Random();
	
	String isofirst = isonumber.substring(0, 1);
	String isosecond = isonumber.substring(1, 2);
			
	int min1 = 1;
	int max1 = 9 - min1;
	
	int min2 = 1;
	int max2= 99 - min2;
	
	// random.nextInt(1) always returns 0, so every min2 filler is 98 and every min1 filler is 8.
	// For "IT" ("77"), the parts 98, 7, 98, 98, 8, 7, 8, 98 give "987989887898".
	String countrycode = Integer.toString(random.nextInt(min2)+ 98) + (isofirst) + Integer.toString(random.nextInt(min2)+ 98) +
			Integer.toString(random.nextInt(min2)+ 98) + Integer.toString(random.nextInt(min1)+ 8) + (isosecond) +
			Integer.toString(random.nextInt(min1)+ 8) + Integer.toString(random.nextInt(min2)+ 98);
	
	return countrycode;
}


    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.newslistmenu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
        // menu_offline_list opens MyReadingListActivity with "wikiornews" set to "news", and
        // addnews opens NewsEdit; any other item is still reported as handled.
        switch (item.getItemId()) {
                     
        case R.id.menu_offline_list:
        	
        	Intent intentlist = new Intent(getApplication(), MyReadingListActivity.class);
        	intentlist.putExtra("wikiornews", "news");
        	startActivity(intentlist);  	 	
        	break;
            
            case R.id.addnews:
                                	
            	Intent i = new Intent(this, NewsEdit.class);
                startActivity(i);
                break;
                
        }

        return true;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    menu.setHeaderIcon(R.drawable.addprefs);
	    menu.setHeaderTitle("Prefs");
	    
	    //determine which item was long clicked
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // The adapter id of a cursor-backed row is its _id, so the database lookups here and in
	    // onContextItemSelected use that key.
	    long id = info.id;
	    
	    newsCursor = mDbHelper.fetchMyNews(id);
        startManagingCursor(newsCursor);
        // Offers item 2 when mynews is 0 and item 3 when it is 1; onContextItemSelected matches
        // those ids. With no row found, only the header and a toast appear.
        if ( newsCursor != null && newsCursor.getCount() >0 ){
            int mynews = newsCursor.getInt(newsCursor.getColumnIndexOrThrow("mynews"));

            	 if (mynews == 0)
            		 menu.add(Menu.NONE, 2, Menu.NONE, "Add to prefs");
            	 else if (mynews == 1)
            		 menu.add(Menu.NONE, 3, Menu.NONE, "Remove from prefs");               
       }
       else{
       	Toast.makeText(getBaseContext(), "Sorry! You have a problem in Newspaper app, try to uninstall and reinstall this app!", 4).show();
       }
	 
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	     
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    int positioncontextitem = info.position;
	    
	    long id = info.id;
	    
	    // Used only to read the name for the toast; the flag itself is written by id.
	    newsCursor = mDbHelper.fetchNews(id);
        startManagingCursor(newsCursor);
       
	    switch (item.getItemId())
	    {        
	        case 2:  //add to prefs
	        	if ( newsCursor != null && newsCursor.getCount() >0 ){
	            newsName = newsCursor.getString(newsCursor.getColumnIndexOrThrow("name"));
	        Toast.makeText(getBaseContext(), newsName + " added to prefs", 4).show();
	        
	        int mynews = 1;
        	// filldata then rebuilds the adapter, and setSelection scrolls back to the row's old
        	// position so the list does not restart at the top.
        	mDbHelper.addprefs(id, mynews);
        	filldata();
        	getListView().setSelection(positioncontextitem);
	        	}
	        else{
	        	Toast.makeText(getBaseContext(), "Sorry! You have a problem in Newspaper app, try to uninstall and reinstall this app!", 4).show();
	        }
	        
	        break;
	        	        
	        case 3:  //remove from prefs
	        	if ( newsCursor != null && newsCursor.getCount() >0 ){
	            newsName = newsCursor.getString(newsCursor.getColumnIndexOrThrow("name"));
	        Toast.makeText(getBaseContext(), newsName + " removed from prefs", 4).show();
	        
	        int mynews = 0;
        	mDbHelper.addprefs(id, mynews);
        	filldata();
        	getListView().setSelection(positioncontextitem);
	        	}
	        else{
	        	Toast.makeText(getBaseContext(), "Sorry! You have a problem in Newspaper app, try to uninstall and reinstall this app!", 4).show();
	        }
	
	        	        
	        return true;
	            	        	        
	        default:
	        	break;
	    }

	    return super.onContextItemSelected(item);
	
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        detectunlock();
        
         // Passes the clicked row's _id to News under the key "_id".
         Intent h = new Intent(this, News.class);
         h.putExtra("_id", id);
         startActivityForResult(h, ACTIVITY_NEWSPAPER);
         
    }

     @Override
	protected void onActivityResult(int requestCode, int resultCode,
    Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
	 
	}

	
	@Override
	protected void onPause() {
	    super.onPause();

	}

	@Override
	protected void onStop() {
	    super.onStop();
	    Log.i(TAG, "on stop");
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    Log.i(TAG, "on resume");
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    Log.i(TAG, "db closed");
        
        // Guarded in case the helper was never created.
        if (mDbHelper != null){
        	mDbHelper.close();
        }
	}

	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
    // Only the "pref" key redraws the list; both the prefs toggle and updatelist's first-run write
    // lead here.
    if (key.equals("pref")) {
    	Log.i(TAG, "preferencies changed");
        filldata();
	        
    }	    
}

	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event)  
		{
	        // Back returns RESULT_OK to the caller, finishes and consumes the key; other keys use
	        // the default handling.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            setResult(RESULT_OK, null);
	            home.finish();
	           
	            return true;
	            
	        }
	        else {
	        	 
	            return super.onKeyDown(keyCode, event);
	            
	          }
	    }
	 
	 public void showadmob(){
   		//admob/////////////
   		
   		Integer unlock = detectunlock();
		 // Loads an ad only when unlockapp is 0 or 2; any other stored value leaves the AdView
		 // without a request. setContentView must have run first for the lookup to succeed.
		 if (unlock==0 || unlock==2){
   		
   						
   		// Look up the AdView, as a result of the ID
   		AdView adView = (AdView) this.findViewById(R.id.ad_layout);
   		
   		// Start loading the ad in the background.
   		adView.loadAd(new AdRequest());
   		
		 } 
   }
	
	 private Integer detectunlock(){
		 
		 preferences = PreferenceManager.getDefaultSharedPreferences(this);
		 // Defaults to 0 when the key is absent.
		 Integer unlock = preferences.getInt("unlockapp", 0);
		  	        
			if (unlock == null) {
				SharedPreferences prefs = null;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("unlockapp", 0);
				editor.commit();
				unlock = 0;
			}
		
				return unlock;
		}
	
	 
	 public void welcome()
	    {	
	    		Intent welc = new Intent(getApplicationContext(), Welcome_nogold.class);  
	    		startActivity(welc);
	    }
	 
	 
	 
	 
	 /**
	  * All five AdListener callbacks are empty, so ad events change nothing in this activity.
	  */
	 @Override
		public void onDismissScreen(Ad arg0) {
			
		}




		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode arg1) {
			
		}




		@Override
		public void onLeaveApplication(Ad arg0) {
			
		}




		@Override
		public void onPresentScreen(Ad arg0) {
			
		}




		@Override
		public void onReceiveAd(Ad ad) {
			
		}
	 
	 //downloadnewsforCountry
		private class downloadnewsforCountry extends AsyncTask<String, Void, String> {
			
            /**
             * Opened on the UI thread before the fetch; this task dismisses it only on a bad
             * response.
             */
            @Override
			protected void onPreExecute() {
				waitdialog = ProgressDialog.show(newslist.this, "", "Loading Newspapers", true);
			}
			@Override
			protected String doInBackground(String... url) {
				Log.i(TAG, "downloadnewsforCountry - inizio");
				
				String stringNewsinsert = null;
				try {
					stringNewsinsert = streamtostring(url[0].toString());
				} catch (IOException e) {
					e.printStackTrace();
				}

				return stringNewsinsert;

				}
			
			@Override
			protected void onPostExecute(String stringNewsinsert) {
					
				// A usable response is longer than 4 characters and has "444" among its last four.
				// The last five characters are then cut, so a 30-character response keeps its
				// first 25. Anything else, including "" from a failed connection, shows the
				// network toast and closes the dialog.
				if (stringNewsinsert != null && stringNewsinsert.length() > 4) {
					
					if (stringNewsinsert.substring(stringNewsinsert.length() - 4).contains("444")){
							
							try{
								newstringall = stringNewsinsert.substring(0, stringNewsinsert.length() - 5);
							}catch(Exception e) {
								e.printStackTrace();
							}
							new storenewsall().execute(newstringall);
						}
						else{
							Log.i(TAG, "downloadnewsforCountry - stringa corrotta");
							
							Toast.makeText(getBaseContext(),"No network connection. Please try again later", 6).show();
 							if (waitdialog.isShowing()){
 			        			waitdialog.dismiss();
 			        			}	
						}
					Log.i(TAG, "downloadnewsforCountry - fine");
				}

				else {
					Log.i(TAG, "downloadnewsforCountry - risposta del server errata");
					
					Toast.makeText(getBaseContext(),"No network connection. Please try again later", 6).show();
					if (waitdialog.isShowing()){
	        			waitdialog.dismiss();
	        			}
				}
				
			}		
			
		}
		
		/**
		 * Splits the trimmed response on '#' in the background, so "a#b#c" yields three tokens and
		 * trailing empty pieces are dropped by split. The count returned by execSQL, or 0 when it
		 * throws, chooses between rebinding the list and the database error toast.
		 */
		private class storenewsall extends AsyncTask<String, Void, Integer>{

      	 @Override
   	 	protected Integer doInBackground(String... params) {

      		 String delims = "[#]";
             String[] tokens = params[0].split(delims);	
             
             Integer countdb = 0;
             
             
             try{
            countdb = mDbHelper.execSQL(tokens);
             }catch(Exception e){
            	 e.printStackTrace();
             }
             
             return countdb;
         	}
      
		@Override
   	 	protected void onPostExecute(Integer countdb) {			
			
			count = countdb;

				if (count > 0){

					try{
						// A failure while rebinding is only printed, so the dialog below still
						// closes.
						fillDataall();
					}catch(Exception e) {
						e.printStackTrace();
						Log.i(TAG, "storenewsall - problema in filldata");
						
						}
					
					if (waitdialog.isShowing()){
			        	waitdialog.dismiss();
			        	}
					
			}else{
				Log.i(TAG, "storenewsall - problema inserimento nel db");
				Toast.makeText(getBaseContext(),"Problem in db. Please try again later", 6).show();
				if (waitdialog.isShowing()){
		        			waitdialog.dismiss();
		        			}
			}
     	}
	 }	
	 
}

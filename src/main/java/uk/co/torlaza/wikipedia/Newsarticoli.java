/*
 * Shows a news article in a WebView, loading the URL passed in the Intent extras under the "URL"
 * key. onCreate reads the "url" preference into urltype before fillwebview runs. fillwebview sets
 * up the view, the ad banner and the load, and it runs again on each refresh. The menu can save
 * the page. For that, an AsyncTask reads the URL, title and thumbnail on the UI thread. It then
 * calls downloadingAndStore in the background, which stores the page on external storage and
 * inserts a row through the content resolver. The "downloading" preference is "yes" while a save
 * runs. The "unlockapp" value read by detectunlock decides whether saving is allowed and whether
 * ads appear.
 */
package uk.co.torlaza.wikipedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class Newsarticoli extends Activity  { 


	 String TAG = "newsapp";

		/**
		 * Both thumbnail sizes start at 0 and are computed together the first time
		 * getDesiredThumbnailWidth runs, then kept for the life of the process.
		 */
		private static int THUMBNAIL_WIDTH = 0;
	    private static int THUMBNAIL_HEIGHT = 0;
	    private Long mRowId;

		private newsadapter mDbHelper;

	 
	final Activity MyActivity = this;
	String url = null;
	String urlnotmobile = null;
	String country = null;
	String urlfilter = null;
	String useragent, fontsize;
	SharedPreferences preferences;
	String urltype;
	boolean gfilter;
	private ProgressBar pd;
	int mobileint;
	/**
	 * Pixel size of the display, filled by screenmode in onCreate before any call of showadmob
	 * compares them.
	 */
	int dispheight;
	int dispwidth;

	/**
	 * Assigned by findViewById in fillwebview, so menu, key and save handlers reach it only after
	 * onCreate has called fillwebview.
	 */
	WebView myweb;	
	
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.menunewsarticoli, menu);
       return true;
   }
	
	//Managing function OPTIONS MENU ITEM
  @Override public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
 
          // Returns RESULT_OK to the activity that started this one, then closes.
          case R.id.home1:
      	    setResult(RESULT_OK);
  			finish();
            return true;

            
          case R.id.copytext1:
  	        try {
  	            // Simulated shift press starts text selection in the WebView
  	            KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
  	            shiftPressEvent.dispatch(myweb);
  	        } catch (Exception e) {
  	            throw new AssertionError(e);
  	        }
        	return true;
  
          case R.id.refresh1:
        	  // The cache mode set in fillwebview prefers cached copies, so the cache is emptied
        	  // first to make the refresh fetch the page from the network.
        	  myweb.clearCache(true);
        	  refreshpage();
        	  return true;
        	  
          case R.id.fontsize1:
      		// Font and user agent choices made there take effect when this activity resumes,
      		// because onResume calls updatePreferencesData.
      		Intent em = new Intent(this, preferences_news.class);
   			startActivity(em);
        	  return true;
        	  
          case R.id.save1:
        	  // Reads the preference again, because it may have changed since onCreate.
        	  updateUrlType();
        	  
        	  // Only the exact value "notmobile" blocks saving; an unset preference reads as ""
        	  // and falls to the save path. The dialog's OK and cancel handlers do nothing beyond
        	  // closing it.
        	  if(urltype.equals("notmobile"))
        	  { 
        		  String title = "Newspaper";
        		  String message = "Sorry, you can't save articles in Desktop mode...";
        		  AlertDialog.Builder ad = new AlertDialog.Builder(Newsarticoli.this);
        		  ad.setTitle(title);
        		  ad.setMessage(message);
        		  ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {

        			            public void onClick(DialogInterface dialog,
        			                    int which) {
        			            }});
        			          ad.setCancelable(true);
        			          ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

        			            public void onCancel(DialogInterface dialog) {
        			            }
        			        });
        			          ad.show();
        	  }
        	  else{
        		  // An unlock value of 0 or 3 opens Welcome_nogold instead of saving; any other
        		  // value saves the page.
        		  Integer unlockdetect = detectunlock();
            	if(unlockdetect == 0 || unlockdetect == 3 )
              	{

              		Intent unlock1 = new Intent(getApplicationContext(), Welcome_nogold.class);
          			startActivity(unlock1);					
              	}
              	else{
        		  savePage();
              	}
        	  }
        	  
        	  return true;

          default:
              return super.onOptionsItemSelected(item);
      }
  } 
  
  
  
  public void screenmode()
  {

	    // Stores the display size in pixels for showadmob; for example, a portrait 480x800 screen
	    // gives dispwidth 480 and dispheight 800.
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	     dispheight = dm.heightPixels;
	     dispwidth = dm.widthPixels;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      getWindow().requestFeature(Window.FEATURE_PROGRESS);
      
      this.screenmode();
      setContentView(R.layout.newsarticoli);
      // Must run before fillwebview, which compares urltype with "mobile".
      updateUrlType();
      
      preferences = PreferenceManager.getDefaultSharedPreferences(this);
      
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
      url = extras.getString("URL");        
      }
      
      ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getActiveNetworkInfo();
      // A null active network means no connection, so a toast is shown and finish is called.
      if (info == null){
      	  Context context = getApplicationContext();
      	  CharSequence text = "Please ensure you have a connection to INTERNET then try to relaunch Newspaper mobile";
      	  int duration = Toast.LENGTH_LONG;
      	  
      	  Toast toast = Toast.makeText(context, text, duration);
      	  toast.show();  
          finish();
      }
      
	  fillwebview(url);

  }
  
 

  public void refreshpage()
	 {
		 	// getUrl gives the page now shown, which may be a followed link, so the refresh
		 	// reloads that page rather than the one from the Intent; all WebView settings and the
		 	// ad are applied again.
		 	String urladesso = myweb.getUrl();
		    fillwebview(urladesso);
	 }

  
  public void fillwebview(String url)
  {
      //START DOWNLOAD PAGE IN WEBVIEW
	  	myweb = (WebView) findViewById(R.id.webview);	
	  	pd=(ProgressBar) findViewById(R.id.progressbar_default);

	  	myweb.getSettings().setJavaScriptEnabled(true);

	  	//Method to set the initial scale of page rendered in webview on the screen BASED ON DISPLAY DENSITY
	  	float dispfactor = this.getResources().getDisplayMetrics().density * 100;

	  	// Any value other than "mobile", including an unset "", takes the desktop branch. In
	  	// mobile mode the initial scale follows density, e.g. density 1.5 gives 150, so the page
	  	// starts at 150%.
	  	if (urltype.equals("mobile"))
	  	{
	  	myweb.setInitialScale(Math.round(dispfactor));
	  	myweb.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
	  	}
	  	else
	  	{	
	  		myweb.setInitialScale(1);
	  		myweb.getSettings().setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 6.1; pl; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3");
	  	}
	  	 
	  	
	    myweb.getSettings().setBuiltInZoomControls(true);
	    myweb.getSettings().setUseWideViewPort(true);
	    myweb.getSettings().setSavePassword(false);
	    myweb.getSettings().setSaveFormData(true);
	    myweb.getSettings().setAllowFileAccess(true);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    	myweb.getSettings().setAllowFileAccessFromFileURLs(false);
	    	myweb.getSettings().setAllowUniversalAccessFromFileURLs(false);
	    }
	    
     // Plugins are only switched on for SDK levels 8 to 10
     if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR_MR1 
             && Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
         	
     	 myweb.getSettings().setPluginState(WebSettings.PluginState.ON);
     }
     
	    // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it has expired, and goes to the
	    // network only when no copy exists.
	    myweb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	    
		//Default Import font settings
		updatePreferencesData();

	  	// The chrome client shows the page title in the textitle view and drives the progress bar.
	  	myweb.setWebChromeClient(new WebChromeClient() {
			
			String titlenews = null;
			TextView myText = (TextView) findViewById(R.id.textitle);

			
			public void onReceivedTitle(WebView view, String title) {
			      titlenews = title; 
			      myText.setText(titlenews);
			      }	  
			

	  		public void onProgressChanged(WebView view, int progress) {
	  			// The bar is shown when a load in progress finds it hidden, and at 100 it is reset
	  			// to 0 and hidden again, ready for the next load.
	  			if (progress < 100 && pd.getVisibility() == ProgressBar.INVISIBLE) {
	  				pd.setVisibility(ProgressBar.VISIBLE);	  				
	  			 }
	  			pd.setProgress(progress);
	  			if (progress == 100) {
	  				pd.setProgress(0);
	  				pd.setVisibility(ProgressBar.INVISIBLE);
	  			}
	  		 }

	  		 });
	  	
	  	myweb.setWebViewClient(new WebViewClient() {
		  	
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		  	      Toast.makeText(getBaseContext(), "Error: " + errorCode + "Not valid URL", 6).show();
		  	      }
	  	      
	  	// Loading the link in this same WebView and returning true keeps navigation inside the
	  	// activity and its back history.
	  	public boolean shouldOverrideUrlLoading(WebView view, String url){
		         view.loadUrl(url);
		         return true;
		         }
		  });
	  	//END DOWNLOAD PAGE IN WEBVIEW
	  	showadmob();
		myweb.loadUrl(url);
  }
  

	private void updatePreferencesData(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// An unset font preference gives "", which is not "auto" and fails parseInt, so the
		// default font size stays. A value such as " 18 " is trimmed and sets size 18.
		fontsize = prefs.getString("font", "");
		useragent = prefs.getString("user_agent", "normal");
	      
		if(!fontsize.equals("auto"))
		{
		   try{
		   int setfontsize2 = Integer.parseInt(fontsize.trim());
		   WebSettings webSettings = myweb.getSettings();	  
		   webSettings.setDefaultFontSize(setfontsize2);
		   }
		   catch (NumberFormatException nfe) {
		   }
		}
		
		// Runs after fillwebview has set the mobile or desktop agent, so any stored agent other
		// than "normal" replaces it.
		if(!useragent.equals("normal"))
		{
			WebSettings webSettings = myweb.getSettings();
			webSettings.setUserAgentString(useragent);
		}
	}

  
  private void savePage() {
	  // Runs downloadingAndToDBTask, whose onPreExecute reads the page on the UI thread before
	  // doInBackground starts.
	  new downloadingAndToDBTask().execute((Void) null);

  }
  
  /**
   * Marks the download in preferences before starting, then does the download and database insert
   * off the UI thread, then shows the result.
   */
  private class downloadingAndToDBTask  extends AsyncTask<Void, Void, String> {
  	ProgressDialog pd = null;
  	String theUrl, title;
  	Bitmap screenshot;
  	
  @Override
	protected void onPreExecute(){
	super.onPreExecute();
	// WebView methods answer only on the UI thread: the page is read here, saved in the background.
	theUrl = myweb.getOriginalUrl();
	title = myweb.getTitle();
	// The thumbnail is drawn here on the UI thread from the WebView's current picture.
	screenshot = createScreenshot(Newsarticoli.this, myweb);
	
	Log.i("Tagemi", "start download");
	Toast.makeText(getBaseContext(), "downloading article...", 6).show();
	  	
	  	//change preferences_news downloading value
	  	SharedPreferences.Editor editor = preferences.edit();
	  	// Marks a save as running; downloadingAndStore sets the value back to "no" when it
	  	// finishes.
	  	editor.putString("downloading", "yes");
	  	editor.commit();

	
}

@Override
protected String doInBackground(Void... params) {
	
		// The "news" tag is stored in the row's app column.
		return downloadingAndStore(Newsarticoli.this, myweb, theUrl, title, screenshot, "news");
	}




@Override
protected void onPostExecute(String result) {
	
	super.onPostExecute(result);
	Log.i("Tagemi", "stop download");
	// Shows whichever of the three outcome strings downloadingAndStore returned.
	Toast.makeText(Newsarticoli.this, result, Toast.LENGTH_LONG).show();

	}

  }
  
  
/**
 * Runs on the background thread of downloadingAndToDBTask, with the WebView's URL, title and
 * picture read before on the UI thread. Returns the text of one of three outcomes: saved, save
 * error or no SD card. The row's app is "news" here, "wiki" for the page of the wikipedia activity.
 */
static String downloadingAndStore(Context context, WebView myweb, String theUrl, String title, Bitmap screenshot, String app)
{
    String results = null;
    
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        File sdCard = Environment.getExternalStorageDirectory();
        // Pages are kept in the "wikiencyclopedia" folder at the root of external storage, created
        // if it is absent.
        File dir = new File(String.format("%s/wikiencyclopedia", sdCard));
        if (!dir.exists()) dir.mkdir();

        String locator = WikipediaPageDownloader.download( theUrl,  dir,  myweb);
        
        // An empty locator means the download failed, and nothing is inserted.
        if (locator.isEmpty()) {
        	results = context.getText(R.string.save_error).toString();
        } else {
        	// One timestamp serves as both download_time and modified, so a new row has equal
        	// values in both.
        	long now = System.currentTimeMillis();
            ContentValues cvs2 = new ContentValues();
            cvs2.put("title", title);
            cvs2.put("download_time", now);
            cvs2.put("modified", now);
            cvs2.put("locator", locator);
            // The thumbnail column holds null when no screenshot could be captured.
            cvs2.put("thumbnail", bitmapToBytes(screenshot));
            cvs2.put("online_url", theUrl);
            cvs2.put("app", app);
            context.getContentResolver().insert(Wikipedia_cp.WikipediaColumns.CONTENT_URI, cvs2);
            
            results = context.getText(R.string.save_success).toString();
        }
    } else {
    	results = context.getText(R.string.sd_card_error).toString();
    }

    //put the prefernces back to downloading "no", whatever the outcome
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("downloading", "no");
    editor.commit();
    
    return results;
}

	  	
	  	  /**
	  	   * Sizes come from density-independent 90x80, e.g. density 2.0 gives 180x160 pixels. Both
	  	   * statics are set here at once, so height is valid after any width call.
	  	   */
	  	  static int getDesiredThumbnailWidth(Context c) {
	          if (THUMBNAIL_WIDTH == 0) {
	              float density = c.getResources().getDisplayMetrics().density;
	              THUMBNAIL_WIDTH = (int) (90.0f * density);
	              THUMBNAIL_HEIGHT = (int) (80.0f * density);
	          }
	          return THUMBNAIL_WIDTH;
	      }
	      
	      /**
	       * Returns the height cached by getDesiredThumbnailWidth, computing both sizes on the
	       * first call.
	       */
	      static int getDesiredThumbnailHeight(Context c) {
	          // Makes sure THUMBNAIL_HEIGHT has been initialised.
	          getDesiredThumbnailWidth(c);
	          return THUMBNAIL_HEIGHT;
	      }
	  	  
	  /**
	   * Returns null when capturePicture gives no picture. The picture is scaled evenly so its
	   * width fits the thumbnail width; what lies below the thumbnail height is cut off. For a 980
	   * px wide page and a 180 px thumbnail, the scale is about 0.18.
	   */
	  static Bitmap createScreenshot(Context context, WebView view) {
	      Bitmap b = null;
	      
	      Picture p = view.capturePicture();
	      if (p != null) {
	          b = Bitmap.createBitmap(
	                  getDesiredThumbnailWidth(context),
	                  getDesiredThumbnailHeight(context),
	                  Bitmap.Config.ARGB_4444);
	          Canvas c = new Canvas(b);
	          
	          int srcw = p.getWidth();
	          // With width 0 no scale is applied, which also avoids dividing by zero, and the
	          // picture is drawn at full size, clipped to the bitmap.
	          if (srcw > 0) {  // sanity; it could be 0
	              int dstw = getDesiredThumbnailWidth(context);
	              float scale = ((float) dstw) / srcw;
	              c.scale(scale, scale);
	          }
	          p.draw(c);
	      }

	      return b;
	      }
	  
	  /**
	   * Returns null for a null bitmap. Otherwise it returns PNG bytes; PNG is lossless, so the
	   * quality value 100 does not change the result.
	   */
	  private static byte[] bitmapToBytes(Bitmap bitmap) {
	      byte[] bytes = null;
	      if (bitmap != null) {
	          ByteArrayOutputStream os = new ByteArrayOutputStream();
	          bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
	          bytes = os.toByteArray();
	      }
	      return bytes;
	  }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // WebView.saveState writes the view's back and forward history into the same bundle.
        super.onSaveInstanceState(outState);
        // Save the state of the rest
        myweb.saveState(outState);
    }
  
  
  // MANAGE EVENTS OF THE APP :PAUSE, RESUME...
  @Override
  protected void onPause() {
      super.onPause();
  }

	@Override
	protected void onResume(){
		super.onResume();
		updatePreferencesData();
		
	}

  
  // Manage BACK Button
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back steps through the WebView history first; on the first page it finishes the activity,
      // and the event still goes to the superclass.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && myweb.canGoBack()) {
      	myweb.goBack(); 
          return true;
      }
      else if ((keyCode == KeyEvent.KEYCODE_BACK) && !myweb.canGoBack()){
        	
    	  MyActivity.finish();
      }
        
      return super.onKeyDown(keyCode, event);  
   }

  
	protected void onDestroy(){
		super.onDestroy();
	}	
	
	  @Override
	  protected void onStop() { 
	        super.onStop();
	  }
	  
	  /**
	   * Stores the "url" preference in urltype, "" when unset; fillwebview and the save menu both
	   * read urltype.
	   */
	  private void updateUrlType()
	  {
	   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	   urltype = prefs.getString("url", "");
	   
	  }
	  
	  public void showadmob()
	  {
		 AdView adView;
		  
		  // Ads appear only for unlock values 0 and 2.
		  Integer unlock = detectunlock();
		  
		  if(unlock == 0 || unlock == 2){
		  
		  	//AD MOB
		  	int maxsizedisplay = (dispheight > dispwidth) ? dispheight : dispwidth;
		  	// At least one side must be over 401 px. The 728x90 banner needs both sides over 728
		  	// px, e.g. 800x1280; a 480x800 screen gets 320x50, and a 320x400 screen gets no ad.
		  	if(maxsizedisplay > 401)
		  	{ 	  	  	
		  	if((dispwidth > 728)&&(dispheight > 728))
		  	{
				adView = new AdView(this, new AdSize(728,90), "YOUR_ADMOB_PUBLISHER_ID");	
		  	}
		  	else
		  	{
				adView = new AdView(this, new AdSize(320,50), "YOUR_ADMOB_PUBLISHER_ID");
		  	}
		  	 
		  	LinearLayout layout = (LinearLayout)findViewById(R.id.ad_layoutweb3);
		  	
		  	  // A refresh fills the page again: its banner replaces the one shown.
		  	  layout.removeAllViews();
		  	  layout.addView(adView);
		  	  adView.loadAd(new AdRequest());	
		  	  }
		  }
	  }
	  
	  /**
	   * Reads the "unlockapp" int, with 0 when it is unset, and also stores the default
	   * preferences in the preferences field. The callers compare the result with 0, 2 and 3.
	   */
	  private Integer detectunlock()
	  {
	   	preferences = PreferenceManager.getDefaultSharedPreferences(this);
	   	Integer unlock = preferences.getInt("unlockapp", 0);
	   	if(unlock == null)
	   	{ 		
	   		SharedPreferences prefs = null;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("unlockapp", 0);
			editor.commit();
			unlock = 0;	
	   	}
	   	return unlock;

	  
	  }

}

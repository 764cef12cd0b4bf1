/*
 * Shows the score for a finished quiz and compares it with a high score stored per quiz title in
 * the default shared preferences. A higher or equal score is saved as the new high score. The
 * close button returns RESULT_OK to the caller. The quizzes button may open the purchase screen,
 * based on two preference flags: an unlock level and a welcome marker.
 */
package uk.co.torlaza.wikipedia.trivia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import uk.co.torlaza.wikipedia.PurchaseActivity;
import uk.co.torlaza.wikipedia.R;

public class Result extends Activity implements View.OnClickListener {

	private Button btnClose; 
	private Button btnQuizzes;
	private TextView txtTitle;
	private TextView txtHighScore;
	private TextView txtYourScore;
	
	private SharedPreferences prefs ;
	boolean isfirst = true;
	int totalPoints = 0;
	/**
	 * Read from preferences in onCreate; -1 means no score has been stored for this title yet.
	 */
	int highScore; 
	String title = "";
	
	private final Handler mTwitterHandler = new Handler();
	private  Button btnShare;
	public SharedPreferences sp;

	/**
	 * Posting this Runnable shows a confirmation toast.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getBaseContext(), "Tweet sent !", Toast.LENGTH_LONG).show();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ResultReview", "onCreate");
		setContentView(R.layout.result);
		this.ShowAdmob();
		
		btnClose = (Button) findViewById(R.id.rClose);
		btnQuizzes = (Button) findViewById(R.id.rQuizzes);
		txtTitle = (TextView) findViewById(R.id.rTitle);
		txtHighScore = (TextView) findViewById(R.id.rHighScore);
		txtYourScore = (TextView) findViewById(R.id.rYourScore);
		
		btnClose.setOnClickListener(this);
		btnQuizzes.setOnClickListener(this);
		Intent resultReview = getIntent();
		// The caller must supply extras with an int "Points" and a string "Title"; getExtras()
		// returns null for an Intent without extras, and the next call would then throw.
		totalPoints = resultReview.getExtras().getInt("Points");
		title = resultReview.getStringExtra("Title");
		txtTitle.setText(title);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The key is the title plus "HS", so each quiz title keeps its own high score; a quiz
		// titled Space is stored under SpaceHS.
		highScore = prefs.getInt(title + "HS", -1);
		
		if(highScore == -1) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt(title + "HS", totalPoints);	
			prefsEditor.commit();
			
			txtHighScore.setText("");
			txtYourScore.setText("With "+ totalPoints + " points you have set a new High score!");
		} else {
			
			// A tie is not greater, so it takes the else branch: a stored 40 and a score of 40
			// rewrite 40 and report a new high score.
			if(highScore > totalPoints) {
				txtHighScore.setText("Highscore: " + highScore);
				txtYourScore.setText("You have scored " + totalPoints + " points.");
				
			} else {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putInt(title + "HS", totalPoints);	
				prefsEditor.commit();
				
				txtHighScore.setText("");
				txtYourScore.setText("With "+ totalPoints + " points you have set a new High score!");
			}
			
		}
		

	}
	
	public void onClick(View v) {
		if(v.getId() == btnClose.getId()) {
			setResult(RESULT_OK);
			finish();	
		}
		// The two checks are independent. Only the quizzes button reaches here, and the return
		// value of the extra detectunlock call is discarded.
		if(v.getId()== btnQuizzes.getId()) {
			
			welcome ();
			detectunlock();
			
		}
		
	}
	
	private boolean IsOnline(Context context) {
        Log.i("MainPage", "IsOnline");
		ConnectivityManager cm =
      (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	@SuppressLint("NewApi")
	public void ShowAdmob() {
		Log.i("showadmob", "show");
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dispheight = metrics.heightPixels;
        int dispwidth = metrics.widthPixels;
		AdView adView;
        if (dispwidth > 728 && dispheight > 728) {
        	//Make admob AdView, placed into AdSize 728 x 90
       
        	 adView = new AdView(this, new AdSize(728,90), "YOUR_ADMOB_PUBLISHER_ID"); 
        }else{
        	//Make admob AdView, placed into AdSize.SMART_BANNER       
        	 adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        }

		
		LinearLayout layout = (LinearLayout)findViewById(R.id.ad_layout);
		layout.addView(adView);
		if(Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB) {  
	        adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		//Initiate a generic request to load it with an ad        
		adView.loadAd(new AdRequest());
    }
		
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Log.i("History", "onPause");
		super.onPause();
	}
	
	@Override
	protected void onResume() 
    {
        super.onResume();
        Log.i("History", "onResume");
        
    }
	public void welcome () {

		// Unlock levels 0 (also the default when nothing is stored), 2 and 3 go on to the welcome
		// check; any other level skips the purchase screen. Each detectunlock call reads
		// preferences again.
		if( detectunlock()==0||detectunlock()==2||detectunlock()==3){
			// showelcome only ever stores "show", so after the first call this condition holds
			// every time the unlock level matches.
			if(showelcome().equals("show")){
				
				Intent intentupgrade = new Intent(getApplication(),PurchaseActivity.class);
				intentupgrade.putExtra("welcome_nogold", true);
		        startActivity(intentupgrade);
								
			}
			
		}
    }
	
		// saving

		SharedPreferences preferences;
		/**
		 * Returns the stored marker; an empty or missing value is replaced with "show" and
		 * committed before it is returned.
		 */
		private String showelcome() {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);

			String show = preferences.getString("showelcome", "");

			if (show.equals("")) {

				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("showelcome", "show");
				editor.commit();
				
				show="show";

				Log.i("Tagemi", "show true");

				

			}
			Log.i("Tagemi","show" );
			return show;

		}
		private Integer detectunlock() {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);

			Integer unlock = preferences.getInt("unlockapp", 0);

			
			return unlock;

		}
}

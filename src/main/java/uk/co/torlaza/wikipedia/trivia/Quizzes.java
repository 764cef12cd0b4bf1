/*
 * Loads a list of quizzes in the background and shows it as a list with an ad banner above it,
 * then starts a game for the row the user taps. The settings are read from bundled assets first;
 * they decide whether the quiz list comes from a URL or from the assets. The loaded list is kept
 * in one activity field. The loader task fills it, the adapter displays it, and the tap handler
 * reads it. The chosen quiz goes to the game screen through the static Utils.quiz, not through the
 * Intent.
 */
package uk.co.torlaza.wikipedia.trivia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import uk.co.torlaza.wikipedia.R;
import uk.co.torlaza.wikipedia.trivia.utils.Config;
import uk.co.torlaza.wikipedia.trivia.utils.PListHelper;
import uk.co.torlaza.wikipedia.trivia.utils.Quiz;
import uk.co.torlaza.wikipedia.trivia.utils.Utils;

public class Quizzes extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Shown by FetchQuizes before loading starts and dismissed when loading finishes.
	 */
	private ProgressDialog progressDialog;
	private ListView listView = null;
	/**
	 * Stays null until loading finishes, and stays null if the list could not be parsed.
	 */
	private ArrayList<Quiz> listOfQuizzes = null;

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quizzes);
		
		// Must run after setContentView, because ShowAdmob looks up R.id.ad_layout in the inflated
		// layout.
		this.ShowAdmob();

		listView = (ListView) findViewById(R.id.qListView);
		listView.setOnItemClickListener(this);

		// Create an object for subclass of AsyncTask
		FetchQuizes task = new FetchQuizes();
		// Execute the task
		task.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Guards against a tap arriving before any quiz list has been loaded.
		if (listOfQuizzes != null) {
			Intent aQuizIntent = new Intent(this, PlayGame.class);
			// The game screen reads the selected quiz from this static field, so it must be set
			// before startActivity.
			Utils.quiz = listOfQuizzes.get(position);
			startActivity(aQuizIntent);
		}
	}

	

	@SuppressLint("NewApi")
	public void ShowAdmob() {
		Log.i("showadmob", "show");
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dispheight = metrics.heightPixels;
        int dispwidth = metrics.widthPixels;
		AdView adView;
        // Both sides must exceed 728 pixels for the fixed banner: 800x1280 gets 728x90, while
        // 720x1280 falls back to a smart banner.
        if (dispwidth > 728 && dispheight > 728) {
        	//Make admob AdView, placed into AdSize 728 x 90
       
        	 adView = new AdView(this, new AdSize(728,90), "YOUR_ADMOB_PUBLISHER_ID"); 
        }else{
        	//Make admob AdView, placed into AdSize.SMART_BANNER       
        	 adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        }

		
		LinearLayout layout = (LinearLayout)findViewById(R.id.ad_layout);
		layout.addView(adView);
		// Build.VERSION.SDK is a string, so it is parsed first; only API levels above HONEYCOMB
		// (12 and up) switch the ad to software rendering.
		if(Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB) {  
	        adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		//Initiate a generic request to load it with an ad        
		adView.loadAd(new AdRequest());
    }
		
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume()
    {
        super.onResume();
    }

	// Subclass of AsyncTask
	private class FetchQuizes extends AsyncTask<Void, Void, Void> {
		private Config config;

		protected void onPreExecute() {
			// Runs on the UI thread, so the config is parsed here before any background work
			// starts.
			progressDialog = ProgressDialog.show(Quizzes.this, "Loading",
					"Fetching questions...");
			config = PListHelper.parseConfigFile(PListHelper
					.readConfigFromAssets(getApplicationContext()));
			super.onPreExecute();
		}

		/**
		 * Writes the result straight into the outer activity's field instead of returning it, so
		 * onPostExecute and onItemClick both read it from there.
		 */
		protected Void doInBackground(Void... params) {
			// Fetch Quizzes List
			if (config.getQuizzesUrl() != null) {
				listOfQuizzes = PListHelper
						.parseQuizzesPlist(PListHelper
								.readQuizzesListFromUrl(config.getQuizzesUrl()));
			} else {
				listOfQuizzes = PListHelper
						.parseQuizzesPlist(PListHelper
								.readQuizzesListFromAssets(getApplicationContext()));
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			progressDialog.dismiss();

			// If the parse yielded null, no adapter is set and the list stays blank after the
			// dialog closes.
			if (listOfQuizzes != null) {
				// Show Quizzes on ListView through Adapter
				listView.setAdapter(new QuizzesListAdapter(Quizzes.this,
						listOfQuizzes));
			}
			super.onPostExecute(result);
		}
	}

	// ListView Adapter Class
	public class QuizzesListAdapter extends BaseAdapter {
		private ArrayList<Quiz> _listOfQuizzes = null;
		private Context context;

		public QuizzesListAdapter(Context context,
				ArrayList<Quiz> listOfQuizzes) {
			Log.i("QuizzesPage", "QuizzesListAdapter: Constructor");
			_listOfQuizzes = listOfQuizzes;
			this.context = context;
		}

		@Override
		public int getCount() {
			return _listOfQuizzes.size();
		}

		@Override
		public Object getItem(int position) {
			return _listOfQuizzes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("QuizzesPage", "QuizzesListAdapter: getView");
			View rootView = convertView;

			// A new row is inflated only when there is no recycled view; its ViewHolder is stored
			// as the tag so later reuse skips findViewById.
			if (rootView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				rootView = inflater.inflate(R.layout.row, null);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.name = (TextView) rootView.findViewById(R.id.rTitle);
				viewHolder.description = (TextView) rootView
						.findViewById(R.id.rDescription);
				viewHolder.imageName = (ImageView) rootView.findViewById(R.id.rImage);
				rootView.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) rootView.getTag();
			holder.name.setText(_listOfQuizzes.get(position).getName());
			holder.description.setText(_listOfQuizzes.get(position).getDescription());
			String imageName = _listOfQuizzes.get(position).getImageName();
			// A recycled row loses its previous bitmap, so a quiz with no image name or a missing
			// asset shows none.
			holder.imageName.setImageBitmap(null);
			if(imageName != null) {
				AssetManager assetManager = getAssets();
			    InputStream inputStream;
				try {
					// The image is opened from assets and decoded on the UI thread each time the
					// row is bound, for example images/foo.png for an image name of foo.png.
					inputStream = assetManager.open("images/" + imageName);
					holder.imageName.setImageBitmap(BitmapFactory.decodeStream(inputStream));
					inputStream.close();
				} catch (IOException e) {
					// On a missing asset the error is only logged, and the row keeps the null
					// bitmap set above.
					e.printStackTrace();
				}
			}

			return rootView;
		}
	}

	/**
	 * Holds the three child views of one row, so each row looks them up once.
	 */
	static class ViewHolder {
		protected TextView name;
		protected TextView description;
		protected ImageView imageName;
	}
}

package uk.co.torlaza.wikipedia;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

/**
 * Adds a newspaper of the user's own (in prefs) to the list of the country chosen in the preferences.
 */
public class NewsEdit extends Activity {

	private EditText mNameText;
	private EditText mUrlText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsedit);
		mNameText = (EditText) findViewById(R.id.name);
		mUrlText = (EditText) findViewById(R.id.url);

		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String country = PreferenceManager.getDefaultSharedPreferences(NewsEdit.this).getString("country", "");
				// The adapter's database is shared by every adapter (static), so it is left open
				// for newslist, which closes it.
				newsadapter mDbHelper = new newsadapter(NewsEdit.this);
				mDbHelper.open();
				mDbHelper.createNews(mNameText.getText().toString(), mUrlText.getText().toString(), country, 1, country);
				setResult(RESULT_OK);
				finish();
			}
		});

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}

/*
 * Shows the settings screen defined by the preferences XML and saves it to the default shared
 * preferences.
 */
package uk.co.torlaza.wikipedia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class preferences extends PreferenceActivity{

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

}

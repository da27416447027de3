/*
 * Shows the app's preference screen, built from R.xml.settings, under the title "Einstellungen".
 */
package jaltadex.news;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class settings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Einstellungen");
		addPreferencesFromResource(R.xml.settings);
	}
}

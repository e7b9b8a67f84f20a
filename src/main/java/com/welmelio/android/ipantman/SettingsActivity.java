package com.welmelio.android.ipantman;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen (menu_settings). Each preference is saved in the default shared preferences;
 * AntPlusManApplication.loadUserPreferences reads them back when the sensor list resumes.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values are saved as they change. The statics are refreshed only when loadUserPreferences
        // runs again.
        addPreferencesFromResource(R.xml.preferences);
    }
}

package com.bralelix.hpc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences the app reads: barometer use and the space needed dialog.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

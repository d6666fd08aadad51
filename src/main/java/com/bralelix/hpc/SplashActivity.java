package com.bralelix.hpc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import roboguice.RoboGuice;

/**
 * Launcher: starts the service, then opens the disclaimer on first use or the movement selection
 * once the disclaimer was accepted. An intent with the "Exit" extra only closes it, and so does the
 * service's notification (its "from_notification" extra), which brings back the screen in use.
 */
public class SplashActivity extends Activity {

    static {
        System.loadLibrary("hexo-plus-controller");
        RoboGuice.setUseAnnotationDatabases(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra("Exit", false) && !getIntent().getBooleanExtra("from_notification", false)) {
            startService(new Intent(this, HexoPlusService.class));
            boolean accepted = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean(getResources().getString(R.string.disclaimer_key), false);
            Intent intent = new Intent(this, DisclaimerActivity.class);
            if (accepted) {
                intent = new Intent(this, SelectMovementActivity.class);
                intent.putExtra("Before Flight", true);
            }
            startActivity(intent);
        }
        finish();
    }
}

/*
 * Sets up app-wide state when the process starts. It reads the battery charge from the sticky
 * battery broadcast, derives a device identifier by MD5-hashing ANDROID_ID, initialises Flurry
 * with the version string and that identifier, and logs an App_Start event with the battery level
 * and whether another package is installed. The battery receiver stays registered, so batteryLevel
 * keeps following later broadcasts.
 */
package com.bralelix.hpc;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.bralelix.hpc.common.Flurry;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HpcApplication extends Application {

	private float batteryLevel = 0;

	private BatteryReceiver batteryReceiver;

	public HpcApplication() {
		batteryReceiver=new BatteryReceiver();
	}

	@Override public void onCreate(){
		super.onCreate();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = registerReceiver(batteryReceiver, ifilter);
		// The sticky intent returned by registerReceiver gives the current level before the event
		// below is logged.
		batteryReceiver.onReceive(null, batteryStatus);

		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceId = hash(androidId);
        Flurry.init(getResources().getString(R.string.version), deviceId, this);
        Flurry.event("App_Start")
                .add("Battery_Level", batteryLevel())
                .add("10_App_Installed", is10appInstalled())
                .log();
	}

    private String hash(String androidId) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md5.digest(androidId.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            String md5String = number.toString(16);
            // BigInteger drops leading zero hex digits, so the result is left-padded with spaces
            // and these are turned into zeros; a 31-digit result gains one leading '0' to make 32.
            return String.format("%32s", md5String).replace(' ', '0');
        } catch (NoSuchAlgorithmException e) {
            L.e("Unable to get MD5, can't hash android id",e);
            // When MD5 is unavailable the null result goes on to Flurry.init as the device id.
            return null;
        }
    }

    public boolean is10appInstalled() {
        return isAppInstalled("com.then10");
    }

    private boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            // Absence is signalled only by NameNotFoundException; the returned package info is not
            // used.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            L.w(uri+" is not installed", e);
        }
        return app_installed;
    }

    private float batteryLevel() {
		return batteryLevel;
	}

	private class BatteryReceiver extends BroadcastReceiver{

		@Override public void onReceive(Context context, Intent intent) {
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (scale > 0) {
				// A fraction, not a percent: the float cast keeps level 45 on scale 100 as 0.45
				// instead of dividing down to 0.
				batteryLevel = (float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / scale;
			}
		}
	}

}

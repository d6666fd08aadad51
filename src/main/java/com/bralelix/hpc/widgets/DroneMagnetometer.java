/*
 * Stores the time of the last magnetometer calibration in the default shared preferences.
 * Calibration counts as needed unless that time falls on the current day. A missing key reads as 0
 * (the epoch), so a drone never calibrated always needs calibration.
 */
package com.bralelix.hpc.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.util.Calendar;

public class DroneMagnetometer
{
   private SharedPreferences prefs;
   private Calendar lastCalibrationDate;

   public static final String key = "last calibration date";

   public DroneMagnetometer(Context context)
   {
      // The application context keeps this object from holding on to an activity.
      prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

      lastCalibrationDate = Calendar.getInstance();
      lastCalibrationDate.setTimeInMillis(prefs.getLong(key, 0));
   }

   public boolean isCalibrationNeeded()
   {
      // DateUtils.isToday compares local calendar days, so a calibration at 23:59 is needed again
      // one minute later, after midnight.
      return !DateUtils.isToday(lastCalibrationDate.getTimeInMillis());
   }

   public void saveNowAsLastCalibrationDate()
   {
      lastCalibrationDate = Calendar.getInstance();
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong(key, lastCalibrationDate.getTimeInMillis());
      // apply writes in the background; the field has already been updated, so isCalibrationNeeded
      // is right at once.
      editor.apply();
   }
}

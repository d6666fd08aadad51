/*
 * Shows the hardware group of preflight checks (drone battery, phone battery, drone status and
 * drone attitude), each as a title, a status icon and a details line. A listener is created once
 * the view exists. It receives PreflightChecks results and passes each row, with the "hardware"
 * group and that row's check key, to the inherited setIconAndDetails. The listener is registered
 * through setPfcListener in onResume and removed in onPause, so results only reach this screen
 * while it is resumed.
 */
package com.bralelix.hpc.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelix.hpc.R;
import com.bralelix.hpc.link.PreflightChecks;
import com.bralelix.hpc.link.UiReceiver;

import roboguice.inject.InjectView;

public class PfcHardwareFragment extends PfcFragment
{
   /**
    * Each check has three injected views (title, icon, details) taken from the inflated layout,
    * and the listener passes them together as one row.
    */
   @InjectView(R.id.pfc_hardware_drone_battery_check_title)            private TextView droneBattTitle;
   @InjectView(R.id.pfc_hardware_drone_battery_check_check)            private ImageView droneBatt;
   @InjectView(R.id.pfc_hardware_drone_battery_check_details)          private TextView droneBattDetails;
   @InjectView(R.id.pfc_hardware_phone_battery_check_title)            private TextView phoneBattTitle;
   @InjectView(R.id.pfc_hardware_phone_battery_check_check)            private ImageView phoneBatt;
   @InjectView(R.id.pfc_hardware_phone_battery_check_details)          private TextView phoneBattDetails;
   @InjectView(R.id.pfc_hardware_drone_status_check_title)             private TextView sensorsTitle;
   @InjectView(R.id.pfc_hardware_drone_status_check_check)             private ImageView sensors;
   @InjectView(R.id.pfc_hardware_drone_status_check_details)           private TextView sensorsDetails;
   @InjectView(R.id.pfc_hardware_drone_attitude_check_title)           private TextView droneAttitudeTitle;
   @InjectView(R.id.pfc_hardware_drone_attitude_check_check)           private ImageView droneAttitude;
   @InjectView(R.id.pfc_hardware_drone_attitude_check_details)         private TextView droneAttitudeDetails;

   /**
    * Stays null until onViewCreated runs; onResume comes after that in the fragment lifecycle, so
    * setPfcListener always gets a real instance.
    */
   private PFCListener pfcListener;

   public static PfcHardwareFragment newInstance()
   {
      return new PfcHardwareFragment();
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);

      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself; attaching here as well would add it twice.
      View v = inflater.inflate(R.layout.fragment_pfc_hardware, container, false);

      return v;
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Removing on pause stops result callbacks from writing into views of a fragment that is no
      // longer in the foreground.
      removePfcListener(pfcListener);
   }

   @Override
   public void onResume()
   {
      super.onResume();
      setPfcListener(pfcListener);
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);

      // A new listener is made for each created view, so it always refers to the views injected
      // for that view.
      pfcListener = new PFCListener();
   }

   private class PFCListener implements UiReceiver.PreflightChecksListener
   {
      /**
       * Every call refreshes all four rows from the same checks object, so the rows never show
       * results from different rounds.
       */
      @Override public void onPreflightChecksResults(PreflightChecks checks)
      {
         setIconAndDetails(droneBatt, droneBattDetails, droneBattTitle, checks, "hardware","drone_battery_check");
         setIconAndDetails(phoneBatt, phoneBattDetails, phoneBattTitle, checks,"hardware","phone_battery_check");
         setIconAndDetails(sensors, sensorsDetails, sensorsTitle, checks, "hardware","drone_status_check");
         setIconAndDetails(droneAttitude, droneAttitudeDetails, droneAttitudeTitle, checks, "hardware","drone_attitude_check");
      }
   }
}

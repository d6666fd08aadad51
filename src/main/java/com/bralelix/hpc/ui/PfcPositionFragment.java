/*
 * Shows the position group of preflight checks (phone barometer, phone GPS precision and drone GPS
 * precision) as title, icon and details rows. As on the hardware screen, a listener created in
 * onViewCreated is registered on resume and removed on pause. It forwards each PreflightChecks
 * result row by row to setIconAndDetails under the "position" group.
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

public class PfcPositionFragment extends PfcFragment
{
   /**
    * Views come in triples per check (title, icon, details), and one triple is handed to
    * setIconAndDetails for each check.
    */
   @InjectView(R.id.pfc_position_phone_barometer_check_title)        private TextView phoneBarometerTitle;
   @InjectView(R.id.pfc_position_phone_barometer_check_check)        private ImageView phoneBarometer;
   @InjectView(R.id.pfc_position_phone_barometer_check_details)      private TextView phoneBarometerDetails;
   @InjectView(R.id.pfc_position_drone_gps_precision_title)          private TextView droneGpsTitle;
   @InjectView(R.id.pfc_position_drone_gps_precision_check)          private ImageView droneGps;
   @InjectView(R.id.pfc_position_drone_gps_precision_details)        private TextView droneGpsDetails;
   @InjectView(R.id.pfc_position_phone_gps_precision_check_title)   private TextView phoneGpsTitle;
   @InjectView(R.id.pfc_position_phone_gps_precision_check_check)   private ImageView phoneGps;
   @InjectView(R.id.pfc_position_phone_gps_precision_check_details) private TextView phoneGpsDetails;

   /**
    * Created in onViewCreated, before onResume registers it and onPause removes it, so both calls
    * see the same instance.
    */
   private PFCListener pfcListener;

   public static PfcPositionFragment newInstance()
   {
      return new PfcPositionFragment();
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);

      // The layout is inflated without attaching it, because the fragment manager places the
      // returned view in the container.
      View v = inflater.inflate(R.layout.fragment_pfc_position, container, false);

      return v;
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Unregistering here keeps results from updating this screen while it is paused.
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

      pfcListener = new PFCListener();
   }

   private class PFCListener implements UiReceiver.PreflightChecksListener
   {
      @Override public void onPreflightChecksResults(PreflightChecks checks)
      {
         // Keys are passed exactly as written; the drone GPS key has no "_check" suffix, unlike
         // the two phone keys.
         setIconAndDetails(phoneBarometer, phoneBarometerDetails, phoneBarometerTitle, checks,"position", "phone_barometer_check");
         setIconAndDetails(phoneGps, phoneGpsDetails, phoneGpsTitle, checks,"position","phone_gps_precision_check");
         setIconAndDetails(droneGps, droneGpsDetails, droneGpsTitle, checks, "position", "drone_gps_precision");
      }
   }
}

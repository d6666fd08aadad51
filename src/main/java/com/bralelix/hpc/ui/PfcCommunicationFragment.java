/*
 * Shows five communication preflight checks, each as a status icon, a details line and a title.
 * The listener is created in onViewCreated, which runs before onResume registers it with the
 * shared handler. onPause unregisters it, so updates only reach the views while the fragment is in
 * the foreground. Each update sends every row through setIconAndDetails with the category
 * "communication" and that row's check name.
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

public class PfcCommunicationFragment extends PfcFragment {
    @InjectView(R.id.pfc_communication_phone_bluetooth_connection_check_check)
    private ImageView phoneBt;
    @InjectView(R.id.pfc_communication_phone_bluetooth_connection_check_details)
    private TextView phoneBtDetails;
    @InjectView(R.id.pfc_communication_phone_bluetooth_connection_check_title)
    private TextView phoneBtTitle;

    @InjectView(R.id.pfc_communication_drone_communication_check)
    private ImageView droneBt;
    @InjectView(R.id.pfc_communication_drone_communication_details)
    private TextView droneBtDetails;
    @InjectView(R.id.pfc_communication_drone_communication_title)
    private TextView droneBtTitle;

    @InjectView(R.id.pfc_communication_phone_gps_connection_check_check)
    private ImageView phoneGps;
    @InjectView(R.id.pfc_communication_phone_gps_connection_check_details)
    private TextView phoneGpsDetails;
    @InjectView(R.id.pfc_communication_phone_gps_connection_check_title)
    private TextView phoneGpsTitle;

    @InjectView(R.id.pfc_communication_phone_wifi_connection_check_check)
    private ImageView phoneWifi;
    @InjectView(R.id.pfc_communication_phone_wifi_connection_check_details)
    private TextView phoneWifiDetails;
    @InjectView(R.id.pfc_communication_phone_wifi_connection_check_title)
    private TextView phoneWifiTitle;

    @InjectView(R.id.pfc_communication_firmware_consistency_check_check)
    private ImageView versions;
    @InjectView(R.id.pfc_communication_firmware_consistency_check_details)
    private TextView versionsDetails;
    @InjectView(R.id.pfc_communication_firmware_consistency_check_title)
    private TextView versionsTitle;


    /**
     * One instance is used for both registering and removing, so the handler can match it on
     * removal.
     */
    private PFCListener pfcListener;

    public static PfcCommunicationFragment newInstance() {
        return new PfcCommunicationFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_pfc_communication, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.removePfcListener(pfcListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setPfcListener(pfcListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new listener is made each time the view is created. The one made for an earlier view
        // was already removed in onPause.
        pfcListener = new PFCListener();
    }

    private class PFCListener implements UiReceiver.PreflightChecksListener {

        @Override
        public void onPreflightChecksResults(PreflightChecks preflightChecks) {
            // The category and check name also build the title's string resource name, e.g.
            // "pfc_communication_phone_bluetooth_connection_check".
            setIconAndDetails(phoneBt, phoneBtDetails, phoneBtTitle, preflightChecks, "communication", "phone_bluetooth_connection_check");
            setIconAndDetails(droneBt, droneBtDetails, droneBtTitle, preflightChecks, "communication", "drone_communication");
            setIconAndDetails(phoneGps, phoneGpsDetails, phoneGpsTitle, preflightChecks, "communication", "phone_gps_connection_check");
            setIconAndDetails(phoneWifi, phoneWifiDetails, phoneWifiTitle, preflightChecks, "communication", "phone_wifi_connection_check");
            setIconAndDetails(versions, versionsDetails, versionsTitle, preflightChecks, "communication", "firmware_consistency_check");
        }
    }
}

/*
 * Summary screen of the preflight checks. It shows one status icon each for the communication,
 * hardware and position categories, plus an overall illustration. The listener is created in
 * onViewCreated, registered in onResume and removed in onPause, as in the other check fragments.
 * Tapping a category title asks the hosting PreflightChecksActivity to show that category's
 * detailed checks.
 */
package com.bralelix.hpc.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelix.hpc.PreflightChecksActivity;
import com.bralelix.hpc.R;
import com.bralelix.hpc.link.PreflightChecks;
import com.bralelix.hpc.link.UiReceiver;

import roboguice.inject.InjectView;

public class PfcGlobalStatusFragment extends PfcFragment {
    //Title check
    @InjectView(R.id.pfc_general_status)
    private ImageView generalStatus;

    //Communication checks
    @InjectView(R.id.pfc_general_communication_check)
    private ImageView communicationStatus;
    @InjectView(R.id.pfc_general_communication_title)
    private TextView communicationTitle;

    //Hardware checks
    @InjectView(R.id.pfc_general_hardware_check)
    private ImageView hardwareStatus;
    @InjectView(R.id.pfc_general_hardware_title)
    private TextView hardwareTitle;

    @InjectView(R.id.pfc_general_position_check)
    private ImageView positionStatus;
    @InjectView(R.id.pfc_general_position_title)
    private TextView positionTitle;

    private PFCListener pfcListener;

    public static PfcGlobalStatusFragment newInstance() {
        return new PfcGlobalStatusFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_pfc_global_status, container, false);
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

        pfcListener = new PFCListener();
        // Each title click casts the host to PreflightChecksActivity, so this fragment must be
        // hosted there.
        communicationTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PreflightChecksActivity)getActivity()).displayCommunicationDetails();
            }
        });
        hardwareTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PreflightChecksActivity)getActivity()).displayHardwareDetails();
            }
        });
        positionTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PreflightChecksActivity)getActivity()).displayPositionDetails();
            }
        });
    }

    private class PFCListener implements UiReceiver.PreflightChecksListener {

        @Override
        public void onPreflightChecksResults(PreflightChecks preflightChecks) {
            // Each icon reflects a whole category, from isReadyToFly called with only the category
            // name.
            statusIcon(communicationStatus, preflightChecks.isReadyToFly("communication"));
            statusIcon(hardwareStatus, preflightChecks.isReadyToFly("hardware"));
            statusIcon(positionStatus, preflightChecks.isReadyToFly("position"));

            // The overall call with no arguments picks the check illustration when true and the
            // checklist illustration otherwise.
            generalStatus.setImageResource(preflightChecks.isReadyToFly() ? R.drawable.pfc_illustr_check : R.drawable.pfc_illustr_checklist);
        }
    }
}

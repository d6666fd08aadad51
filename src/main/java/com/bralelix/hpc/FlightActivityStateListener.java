/*
 * Turns emergency-state changes from the flight state handler into dialogs on the flight screen
 * and logs an analytics failsafe event for most of them. Each emergency state with a case maps to
 * one dialog type requested through the shared DialogManager. The two cleared-pending states show
 * a dialog without logging, and OK dismisses all dialogs. FlightActivity registers this listener
 * while resumed and also calls onResume with the current state, so the same mapping runs on each
 * change and on every resume. Ordinary state changes are ignored.
 */
package com.bralelix.hpc;

import android.support.v4.app.FragmentManager;

import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.link.FlightStateHandlerInterface;
import com.bralelix.hpc.link.UiReceiver;
import com.bralelix.hpc.widgets.CustomDialogFragment;
import com.bralelix.hpc.widgets.DialogManager;

public class FlightActivityStateListener implements UiReceiver.FlightStateListener {

    private FragmentManager fragmentManager;
    private DialogManager dialogManager;
    private FlightActivity activity;

    public FlightActivityStateListener(FlightActivity activity, DialogManager dialogManager) {
        this.activity = activity;
        // Captured once at construction and reused for every dialog, so the listener must be built
        // once the activity's fragment manager is available, as FlightActivity does in onCreate.
        this.fragmentManager = activity.getSupportFragmentManager();
        this.dialogManager = dialogManager;
    }

    @Override
    public void onStateChanged(FlightStateHandlerInterface.State state) {
    }

    @Override
    public void onEmergencyStateChanged(FlightStateHandlerInterface.EmergencyState emergencystate, FlightStateHandlerInterface.State previousState) {
        displayEmergencyDialog(emergencystate, previousState);
    }

    private void logFlurryFailsafe(String reason) {
        Flurry.event("Failsafe_Triggered").add("Failsafe_Name", reason).log();
    }

    private void displayEmergencyDialog(FlightStateHandlerInterface.EmergencyState state, FlightStateHandlerInterface.State previousState) {
        // A state with no case here produces no dialog and no log. Every case calls
        // requestOnlyDialog with false, so the cases differ only in dialog type and event name.
        switch (state) {
            case DRONE_KILLED:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.AFTER_KILL, false, fragmentManager);
                logFlurryFailsafe("Drone_Killed");
                break;
            case DRONE_BATTERY:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.DRONE_CRITICAL_BATTERY, false, fragmentManager);
                logFlurryFailsafe("Battery_critical");
                break;
            case DRONE_GPS:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.DRONE_GPS_LOST, false, fragmentManager);
                logFlurryFailsafe("Drone_GPS_Failsafe");
                break;
            case DRONE_ATTITUDE:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.DRONE_KO, false, fragmentManager);
                logFlurryFailsafe("Drone_Attitude_KO");
                break;
            case GCS:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.CONNEXION_LOST, false, fragmentManager);
                logFlurryFailsafe("Telemetry_Lost");
                break;
            case GCS_LONG:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.CONNEXION_LOST_FOREVER, false, fragmentManager);
                logFlurryFailsafe("Telemetry_Lost_For_More_Than_30s");
                break;
            case GEOFENCE:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.DRONE_GEO_FENCE, false, fragmentManager);
                logFlurryFailsafe("Geo_Fence");
                break;
            case PHONE_GPS:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.PHONE_GPS_LOST, false, fragmentManager);
                logFlurryFailsafe("Phone_GPS_Failsafe");
                break;
            case PHONE_BATTERY:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.PHONE_CRITICAL_BATTERY, false, fragmentManager);
                logFlurryFailsafe("Phone_Battery_critical");
                break;
            case DRONE_COMPASS:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.DRONE_COMPASS, false, fragmentManager);
                logFlurryFailsafe("Drone_COMPASS_Failsafe");
                break;
            case DRONE_BAROMETER:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.DRONE_BAROMETER, false, fragmentManager);
                logFlurryFailsafe("Drone_BAROMETER_Failsafe");
                break;
            // The two cleared states show their dialog but log nothing.
            case CLEARED_PENDING_ACTION:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.FAILSAFE_CLEARED_ACTION, false, fragmentManager);
                break;
            case CLEARED_PENDING_ACK:
                dialogManager.requestOnlyDialog(CustomDialogFragment.DialogType.FAILSAFE_CLEARED, false, fragmentManager);
                break;
            case OK:
                // OK dismisses everything. Because onResume replays the state, each resume while
                // the state is OK logs another Failsafe_cleared event.
                this.dialogManager.dismissAllDialogs();
                logFlurryFailsafe("Failsafe_cleared");
                break;
        }
    }


    /**
     * Called directly from FlightActivity.onPostResume with the current emergency and previous
     * states, not by the state handler.
     */
    public void onResume(FlightStateHandlerInterface.EmergencyState emergencystate, FlightStateHandlerInterface.State previousState) {
        displayEmergencyDialog(emergencystate, previousState);
    }
}

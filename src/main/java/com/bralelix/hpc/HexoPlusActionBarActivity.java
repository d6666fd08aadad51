/*
 * Base activity that, while registered with the injected notification handler, turns
 * firmware-consistency values into update or error dialogs. It registers in onResume and
 * unregisters in onStop, so it keeps receiving notifications while paused but still visible.
 */
package com.bralelix.hpc;

import com.google.inject.Inject;
import com.bralelix.hpc.link.GlobalNotificationHandler;
import com.bralelix.hpc.link.UiReceiver;
import com.bralelix.hpc.widgets.CustomDialogFragment;
import com.bralelix.hpc.widgets.DialogManager;
import com.bralelix.hpc.widgets.FirmwareConsistency;

import roboguice.activity.RoboActionBarActivity;

public abstract class HexoPlusActionBarActivity extends RoboActionBarActivity implements UiReceiver.GlobalNotificationListener {

    @Inject
    GlobalNotificationHandler notificationHandler;
    @Inject
    DialogManager dialogManager;

    @Override
    public void onFirmwareConsistencyReceived(int firmwareConsistencyValue) {
        // Raw values are converted with FirmwareConsistency.fromInteger. Only the four listed
        // results request a dialog; any other result leaves the screen unchanged.
        FirmwareConsistency firmwareConsistency = FirmwareConsistency.fromInteger(firmwareConsistencyValue);
        switch (firmwareConsistency) {
            case INTERNAL_ERROR:
                dialogManager.requestDialog(CustomDialogFragment.DialogType.INTERNAL_ERROR, false, getSupportFragmentManager());
                break;
            case FIRMWARE_OUTDATED:
                dialogManager.requestDialog(CustomDialogFragment.DialogType.UPDATE_DRONE, false, getSupportFragmentManager());
                break;
            case PARAMETERS_OUTDATED:
                dialogManager.requestDialog(CustomDialogFragment.DialogType.FINALISE_DRONE_UPDATE, false, getSupportFragmentManager());
                break;
            case APPLICATION_OUTDATED:
                dialogManager.requestDialog(CustomDialogFragment.DialogType.UPDATE_PHONE, false, getSupportFragmentManager());
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeListener in onStop rather than onPause, so a pause followed by a
        // resume calls addListener again without a removal in between.
        notificationHandler.addListener(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        notificationHandler.removeListener(this);
    }
}

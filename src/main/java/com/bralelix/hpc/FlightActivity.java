/*
 * Hosts the in-flight screen. It places the injected main flight fragment, turns drone and phone
 * status updates into warning dialogs, and lets the user raise a kill-motors dialog by
 * long-pressing the screen while airborne. FlightListener handles status updates and dialog
 * dismissals, and FlightActivityStateListener turns emergency-state changes into dialogs. Both are
 * created in onCreate, registered in onPostResume and unregistered in onPause. On each resume the
 * current emergency state is replayed, so a failsafe raised while paused still appears. Back and
 * the navigation helpers leave for other activities depending on the flight state.
 */
package com.bralelix.hpc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.link.FlightStateHandlerInterface;
import com.bralelix.hpc.link.MainHandler;
import com.bralelix.hpc.link.UiReceiver;
import com.bralelix.hpc.widgets.CustomDialogFragment;
import com.bralelix.hpc.widgets.DialogManager;
import com.bralelix.hpc.widgets.ExitHelper;
import com.bralelix.hpc.widgets.MainFlightFragment;

import roboguice.RoboGuice;

public class FlightActivity extends HexoPlusActionBarActivity {

    static {
        // Runs once when the class loads, before any instance exists and so before any field
        // injection.
        System.loadLibrary("hexo-plus-controller");
        RoboGuice.setUseAnnotationDatabases(false);
    }

    /**
     * Keeps the bad-GPS dialog instance so that the later cleared update dismisses that same
     * dialog.
     */
    private CustomDialogFragment dialogBadGps;
    /**
     * This private field hides the injected dialogManager of HexoPlusActionBarActivity. This
     * activity's own dialogs use the instance created in onCreate, while the base class's firmware
     * dialogs still use the injected one.
     */
    private DialogManager dialogManager;

    private ExitHelper exitHelper;

    @Inject
    private Factory factory;
    @Inject
    private MainHandler mainhandler;
    @Inject
    private MainFlightFragment mainFlightFragment;

    @Inject
    private FlightStateHandlerInterface flightStateHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight);

        // When the activity is recreated, the fragment manager restores the fragment itself, so
        // adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flight_main_container, mainFlightFragment)
                    .commit();
        }

        // Manages dialogs
        this.dialogManager = new DialogManager();

        // Listens to UI events
        flightListener = new FlightListener();

        // Listens the drone state
        flightStateListener = new FlightActivityStateListener(this, dialogManager);

        // A long click on the transparency layer kills the motors
        emergencyTransparencyLayer = findViewById(R.id.emergency_transparency_layer);
        // killMotorsListener is set by a field initialiser, so it already exists when onCreate
        // attaches it here and to the container below.
        emergencyTransparencyLayer.setOnLongClickListener(killMotorsListener);

        killMotorsTransparencyLayer = findViewById(R.id.flight_dialog_transparency_layer);

        RelativeLayout flightActivityContainer = (RelativeLayout) findViewById(R.id.flight_activity_container);
        flightActivityContainer.setOnLongClickListener(killMotorsListener);

        Flurry.onPageView();

        exitHelper = new ExitHelper(this, factory);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Listeners are added after resume completes and removed at the start of onPause, so
        // callbacks arrive only while the activity is in the foreground.
        addListeners();
        // Replays the current emergency state, because changes that happened while the listener
        // was unregistered were not delivered.
        flightStateListener.onResume(flightStateHandler.getEmergencyState(), flightStateHandler.getPreviousState());
    }

    @Override
    protected void onPause() {
        removeListeners();
        super.onPause();
    }

    private void addListeners() {
        mainhandler.addStatusUpdateListener(flightListener);
        dialogManager.setDialogManagerListener(flightListener);
        flightStateHandler.addFlightStateListener(flightStateListener);
    }

    private void removeListeners() {
        mainhandler.removeStatusUpdateListener(flightListener);
        // Clearing the dialog listener stops dismissals from changing this activity's layers while
        // it is paused.
        dialogManager.setDialogManagerListener(null);
        flightStateHandler.removeFlightStateListener(flightStateListener);
    }

    @SuppressWarnings("unused")
    private void callListenersWithCurrentState() {
        factory.getUiReceiver().setState(flightStateHandler.getState().getIndex());
        factory.getUiReceiver().setEmergencyState(flightStateHandler.getEmergencyState().getIndex());
    }

    public void open10app() {
        HpcApplication application = (HpcApplication) getApplication();
        boolean is10AppInstalled = application.is10appInstalled();
        // Launches and logs only when the application reports the other app as installed;
        // otherwise nothing happens.
        if (is10AppInstalled) {
            Flurry.event("10_App_Launch").log();
            Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.then10");
            startActivity(intent);
        }
    }

    public void openPfcActivity() {
        Intent intent = new Intent(this, PreflightChecksActivity.class);
        // If a PreflightChecksActivity is already in the task, the activities above it, including
        // this one, are finished rather than a new screen being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // EMERGENCY LAYER
    private View emergencyTransparencyLayer;

    /**
     * Show the emergency transparency layer
     */
    void showEmergencyLayer() {
        if (emergencyTransparencyLayer != null) {
            emergencyTransparencyLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stop showing the transparency layer
     */
    void hideEmergencyLayer() {
        if (emergencyTransparencyLayer != null) {
            emergencyTransparencyLayer.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isNewMovementSelectedWhenLaunchingActivity() {
        Bundle bundle = getIntent().getExtras();
        // Reads the current intent, which onNewIntent replaces, so this reflects the latest
        // launch. Missing extras or a missing flag give false.
        return bundle != null && bundle.getBoolean("New Movement Selected");
    }

    public void exit() {
        exitHelper.exitApplication();
    }

    // DISPLAY SELECTION
    private boolean hasNotTakenOff() {
        FlightStateHandlerInterface.State state = flightStateHandler.getState();
        // These are the two ground states, and every other state counts as having taken off here.
        return state == FlightStateHandlerInterface.State.GETTING_READY_TO_FLY
                || state == FlightStateHandlerInterface.State.LANDED_AND_READY;
    }

    private void displaySelectionMovementActivity() {
        Intent intent = new Intent(this, SelectMovementActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Leaving is allowed on the ground or while paused. In flight the user is told to pause
        // first and the activity stays.
        if (hasNotTakenOff() || flightStateHandler.getState() == FlightStateHandlerInterface.State.PAUSED) {
            displaySelectionMovementActivity();
        } else {
            Toast.makeText(this, "Press pause to start another movement", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first launch intent, and
        // isNewMovementSelectedWhenLaunchingActivity would read old extras.
        this.setIntent(intent);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    private class FlightListener implements UiReceiver.UpdateStatusListener, DialogManager.DialogManagerListener {

        @Override
        public void onBatteryStatusUpdated(int battery_charge, int battery_voltage) {
        }

        @Override
        public void onDroneBatteryAlertUpdated(boolean alert_low) {
            if (alert_low) {
                dialogManager.requestDialog(CustomDialogFragment.DialogType.DRONE_LOW_BATTERY, false, getSupportFragmentManager());
                logFlurryFailsafe("Battery_low");
            }
        }

        @Override
        public void onDroneGpsAccuracyUpdated(boolean isConnected, int nofSatellites, int quality) {
        }

        @Override
        public void onDroneBadGpsQualityUpdated(boolean is_raised, boolean is_cleared) {
            // If both flags are set, raising wins and no dismissal happens.
            if (is_raised) {
                dialogBadGps = dialogManager.requestDialog(CustomDialogFragment.DialogType.DRONE_GPS_BAD, false, getSupportFragmentManager());
                logFlurryFailsafe("Drone_GPS_Bad_Quality");
            } else if (is_cleared) {
                // Dismisses the stored instance, whereas the phone GPS warning below is dismissed
                // by type.
                dialogManager.dismissDialog(dialogBadGps);
                logFlurryFailsafe("Drone_GPS_Bad_Quality_Recovered");
            }
        }

        @Override
        public void onPhoneGpsAccuracyUpdated(int accuracy) {
        }

        @Override
        public void onPhoneGpsWarningUpdated(boolean is_raised, boolean is_cleared) {
            if (is_raised) {
                dialogManager.requestDialog(CustomDialogFragment.DialogType.PHONE_GPS_BAD, true, getSupportFragmentManager());
                logFlurryFailsafe("Phone_Gps_Bad_Quality");
            } else if (is_cleared) {
                dialogManager.dismissDialog(CustomDialogFragment.DialogType.PHONE_GPS_BAD);
                logFlurryFailsafe("Phone_GPS_Bad_Quality_Recovered");
            }
        }

        @Override
        public void onDialogDismissed(CustomDialogFragment.DialogType dialogType) {
            if (dialogType == CustomDialogFragment.DialogType.KILL_MOTORS) {
                // Only the kill-motors dialog hides its own layer, but every dismissal hides the
                // emergency layer.
                killMotorsTransparencyLayer.setVisibility(View.INVISIBLE);
            }
            hideEmergencyLayer();
        }

        @Override
        public void onTakeOffFinished() {
        }

        @Override
        public void onMagnetometerCalibrationSuccess() {
        }

    }

    private FlightListener flightListener;
    private FlightActivityStateListener flightStateListener;

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    //KILL MOTORS
    private View killMotorsTransparencyLayer;
    private View.OnLongClickListener killMotorsListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            FlightStateHandlerInterface.State state = flightStateHandler.getState();
            // On the ground the long press is not consumed and nothing is shown. In any other
            // state it logs an event, covers the screen with the kill layer and asks for
            // confirmation through the KILL_MOTORS dialog; the layer is hidden again in
            // onDialogDismissed.
            if (state == FlightStateHandlerInterface.State.GETTING_READY_TO_FLY || state == FlightStateHandlerInterface.State.LANDED_AND_READY) {
                return false;
            }
            Flurry.event("Kill_Triggered").log();
            killMotorsTransparencyLayer.setVisibility(View.VISIBLE);
            dialogManager.requestDialog(CustomDialogFragment.DialogType.KILL_MOTORS, true, getSupportFragmentManager());
            return true;
        }
    };

    private void logFlurryFailsafe(String reason) {
        Flurry.event("Failsafe_Triggered").add("Failsafe_Name", reason).log();
    }
}

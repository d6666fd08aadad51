/*
 * Drives the flight screen. It turns flight-state changes from the injected state handler into
 * text, progress-bar and notification updates, and it sends analytics events for each state. It
 * also owns one CountDownTimer shared by refreshDisplay, the button-manager callbacks and the
 * timer's own callbacks; when the timer finishes, it presses start on the UI. Battery data comes
 * from two places: a sticky phone-battery broadcast and drone status updates from MainHandler.
 * Both are kept in fields so defaultParams can attach them to every analytics event. Listeners are
 * registered in onCreateView and onViewCreated and removed in onDestroyView and onDetach.
 */
package com.bralelix.hpc.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.software.shell.fab.ActionButton;
import com.bralelix.hpc.FlightActivity;
import com.bralelix.hpc.MainActivity;
import com.bralelix.hpc.R;
import com.bralelix.hpc.SelectMovementActivity;
import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.link.FlightStateHandlerInterface;
import com.bralelix.hpc.link.MainHandler;
import com.bralelix.hpc.link.UiReceiver;
import com.bralelix.hpc.ui.MovementResources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Host activity must be a FlightActivity, because openPfcActivity and showLandingDialog cast
 * getActivity() to it.
 */
public class MainFlightFragment extends RoboFragment {
    /**
     * Stays null until onViewCreated builds it, and is set back to null in onDetach;
     * refreshDisplay checks it for null before forwarding the state.
     */
    private FlightButtonManager buttonManager;

    @InjectView(R.id.flight_movement_image)
    private ImageView image;
    @InjectView(R.id.flight_movement_image_background)
    private ImageView imageBackground;

    @InjectView(R.id.flight_main_information)
    TextView displayInfo;

    @InjectView(R.id.flight_land_fab)
    ActionButton landDuringTakeoffButton; // dual button
    @InjectView(R.id.flight_pause_button)
    ActionButton pauseButton;   // dual button
    @InjectView(R.id.flight_takeoff_abutton)
    ActionButton takeOffButton; // dual button
    @InjectView(R.id.flight_timesand_button)
    ActionButton timesandButton;// dual button
    @InjectView(R.id.skip_button)
    Button skipButton;
    @InjectView(R.id.debug_button)
    Button debugButton;

    @InjectView(R.id.flight_timesand_progress)
    ProgressBar timeSandProgress;
    @InjectView(R.id.flight_progress_bar)
    private ProgressBar progressBar;
    @InjectView(R.id.flight_movement_name)
    private TextView name;
    @InjectView(R.id.flight_battery_label)
    TextView batteryLabel;

    @InjectView(R.id.flight_menu)
    RelativeLayout actionMenu;

    @InjectView(R.id.flight_action_menu_transparency)
    View transparentLayer;

    @Inject Factory factory;

    @Inject FlightStateHandlerInterface flightStateHandler;

    @Inject MainHandler mainHandler;

    FlightStateHandlerInterface.State stateOnPaused;

    UiReceiver.UpdateStatusListener updateStatusListener;

    UiReceiver.FlightStateListener flightStateListener;

    /**
     * Holds the single running countdown, or null when none runs; onFinish, onCountdownPause and
     * cancelAllCountdowns all clear it, so a null check tells whether a timer is live.
     */
    private CountDownTimer countDown;

    /**
     * Durations in milliseconds: the go-to-start countdown lasts 1 ms, and the play-movement
     * countdown lasts 3000 ms, shown as 3 seconds.
     */
    private final int goingToStartCountDownInMs = 1;
    private final int playMovementCountDownInMs = 3000;

    /**
     * Drone values stay 0 until the first onBatteryStatusUpdated, so analytics logged before that
     * report zeros.
     */
    private int remainingBattery = 0;
    private int batteryVoltage =0;

    private Intent batteryStatus;

    /**
     * Phone battery as a fraction from 0 to 1 (level/scale), not a percentage, so it is logged as
     * a string such as "0.45".
     */
    private float batteryLevel=0;
    private BatteryReceiver batteryReceiver = new BatteryReceiver();

    /**
     * Created anew in each onCreateView; refreshDisplay asks it isCalibrationNeeded, and the
     * status listener records a successful calibration on it.
     */
    private DroneMagnetometer magnetoCalibration;

    private String batteryLevel(){
        return String.valueOf(batteryLevel);
    }

    /**
     * Builds a new map on each call, so callers may add their own keys to an event without
     * affecting other events.
     */
    private Map<String, String> defaultParams() {
        Map<String, String> params = new HashMap<>();
        params.put("Drone_Battery", String.valueOf(remainingBattery));
        params.put("Drone_Voltage", String.valueOf(batteryVoltage));
        params.put("Phone_Battery", batteryLevel());
        return params;
    }

    /**
     * Throws ClassCastException if the fragment is hosted by any activity other than
     * FlightActivity.
     */
    private void openPfcActivity() {
        ((FlightActivity) getActivity()).openPfcActivity();
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must stay
     * even though it is empty.
     */
    public MainFlightFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flight_main, container, false);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns the latest
        // battery intent right away.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryStatus = getActivity().registerReceiver(batteryReceiver, ifilter);
        // Feeds that returned intent straight into the receiver, so batteryLevel holds a value
        // before the next broadcast arrives; a null context is fine because onReceive never reads
        // it.
        batteryReceiver.onReceive(null, batteryStatus);


        magnetoCalibration = new DroneMagnetometer(getActivity());

        /*
            This listener updates the UI
         */
        flightStateListener = new UiReceiver.FlightStateListener() {
            @Override
            public void onStateChanged(FlightStateHandlerInterface.State newState) {
                // Any running countdown is cancelled first, so that refreshDisplay sees countDown
                // as null for IN_START_POSITION and starts a fresh full-length timer.
                cancelAllCountdowns();
                refreshDisplay(newState);
                logAnalytics(newState);
            }

            @Override
            public void onEmergencyStateChanged(FlightStateHandlerInterface.EmergencyState newEmergencyState,
                                                FlightStateHandlerInterface.State oldState) {
                // Every case only breaks, so emergency changes cause no UI action here; landing
                // dialogs appear only when refreshDisplay reaches LANDED.
                switch (newEmergencyState) {
                    // drone failsafe landing
                    case DRONE_BATTERY: break;
                    case DRONE_GPS: break;
                    case DRONE_COMPASS: break;
                    case GCS: break;
                    case GCS_LONG: break;
                    case PHONE_BATTERY: break;
                }
            }
        };

        // Paired with removeFlightStateListener in onDetach, not onDestroyView, so state changes
        // keep arriving between those two callbacks.
        flightStateHandler.addFlightStateListener(flightStateListener);

        return rootView;
    }

    /**
     * Updates the interface with: the name, the icon, and the color of the movement chosen
     */
    private void updateNameOfMovement() {
        String movement = factory.getMovementsLibrary().getSelectedCameraMovement();

        name.setText(movement);
        // The movement name comes from the factory's movements library, and MovementResources maps
        // it to both the icon and the tint.
        image.setImageResource(MovementResources.idForMovement(getResources(), movement));

        int color = MovementResources.colorForMovement(getActivity().getResources(), movement);
        imageBackground.setColorFilter(color);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs again in onResume, so a movement picked in SelectMovementActivity appears when the
        // user returns.
        updateNameOfMovement();

        // components are created, but they may not be initialized, so if
        // the FlightStateListener received a notification from the state handler before this method was called,
        // its notification would get lost.  so we check for the current state explicitly
        flightStateListener.onStateChanged(flightStateHandler.getState());

        /* configure button manager */
        buttonManager = new FlightButtonManager(factory, getActivity().getSupportFragmentManager(),
                flightStateHandler,
                skipButton, debugButton,
                timesandButton, takeOffButton, landDuringTakeoffButton,
                pauseButton, actionMenu, transparentLayer);

        /* listen to button pushes  */
        buttonManager.setButtonListener(new FlightButtonManager.ButtonManagerListener() {
            // Starts a new timer of full length for the current state rather than continuing from
            // the remaining time; states other than the two countdown states start nothing.
            @Override
            public void onCountdownResume() {
                startCountDown(flightStateHandler.getState());
            }

            @Override
            public void onCountdownPause() {
                // Cancelling and then nulling lets a later refreshDisplay of IN_START_POSITION
                // start a fresh timer instead of restarting this one.
                if (countDown != null) {
                    countDown.cancel();
                }
                countDown = null;
            }

            @Override
            public void onSelectMovementRequest() {
                Intent intent = new Intent(getActivity(), SelectMovementActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing SelectMovementActivity to the top,
                // closing the activities above it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            public void onToastRequest(CharSequence text) {
                Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDebugPressed() {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
            }
        });

        // Only the battery-status and magnetometer-success callbacks do anything; the other
        // callbacks are left empty on purpose.
        updateStatusListener = new UiReceiver.UpdateStatusListener() {
            @Override
            public void onTakeOffFinished() {

            }

            @Override
            public void onPhoneGpsAccuracyUpdated(int gpsAccuracyM) {

            }

            @Override
            public void onDroneGpsAccuracyUpdated(boolean isLocked, int hDop, int vDop) {

            }

            @Override
            public void onDroneBadGpsQualityUpdated(boolean enable, boolean showMessage) {

            }

            @Override
            public void onDroneBatteryAlertUpdated(boolean enable) {

            }

            // Remaining is written into the label as a percent, for example 62 gives "Your battery
            // is 62% full".
            @Override
            public void onBatteryStatusUpdated(int remaining, int voltage) {
                remainingBattery = remaining;
                batteryVoltage = voltage;

                batteryLabel.setText("Your battery is " + remaining + "% full");

                // getCompoundDrawablesRelative returns the start, top, end and bottom slots; empty
                // slots are null and are skipped, and each drawable present gets remaining as its
                // level.
                Drawable[] batteryDrawables = batteryLabel.getCompoundDrawablesRelative();
                for (Drawable drawable : batteryDrawables) {
                    if (drawable != null) {
                        drawable.setLevel(remaining);
                    }
                }
            }

            @Override
            public void onPhoneGpsWarningUpdated(boolean enable, boolean showMessage) {

            }

            @Override
            public void onMagnetometerCalibrationSuccess() {
                magnetoCalibration.saveNowAsLastCalibrationDate();
            }
        };
        // Removed again in onDestroyView, so each new view registers exactly one status listener.
        mainHandler.addStatusUpdateListener(updateStatusListener);
    }

    @Override
    public void onDestroyView() {
        // Undoes what onCreateView and onViewCreated registered, so a new view registers them once
        // again.
        getActivity().unregisterReceiver(batteryReceiver);
        mainHandler.removeStatusUpdateListener(updateStatusListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("Flight Fragment", "onPause is called");
        // Logged with no battery parameters, unlike the foreground event in onResume.
        Flurry.event("App_In_Background").add("Context", "Flight screen").log();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("Flight Fragment", "onResume is called");
        updateNameOfMovement();

        // defaultParams is read here, so the foreground event carries the latest battery values
        // the fragment knows.
        Flurry.event("App_In_Foreground").add(defaultParams()).add("Context", "Flight screen").log();

        // Refreshing here also restarts an IN_START_POSITION countdown from its full 3000 ms, as
        // described in refreshDisplay.
        refreshDisplay(flightStateHandler.getState());

        Bundle newMovement = getActivity().getIntent().getExtras();
        if (newMovement != null) {
            if (newMovement.getBoolean("New Movement Selected")) {
                // Clearing the flag on the activity's own intent makes each selection handled
                // once; later onResume calls read false.
                getActivity().getIntent().putExtra("New Movement Selected", false);
                // Each state gets a fixed sequence of UI presses: PAUSED sends stop then start,
                // STOPPED sends start only, IN_START_POSITION sends pause, stop, then start. Any
                // other state sends nothing.
                switch (flightStateHandler.getState()) {
                    case PAUSED:
                        factory.getUi().setStopButtonIsPressed();
                        factory.getUi().setStartButtonIsPressed();
                        break;
                    case STOPPED:
                        factory.getUi().setStartButtonIsPressed();
                        break;
                    case IN_START_POSITION:
                        factory.getUi().setPauseButtonIsPressed();
                        factory.getUi().setStopButtonIsPressed();
                        factory.getUi().setStartButtonIsPressed();
                        break;
                }
            }
        }

    }

    @Override
    public void onDetach() {
        buttonManager = null;
        // Undoes the addFlightStateListener call from onCreateView; nulling buttonManager first
        // means a late refreshDisplay skips the button update.
        flightStateHandler.removeFlightStateListener(flightStateListener);
        super.onDetach();
    }

    /**
     * Only TEMPO_BEFORE_GO_TO_START and IN_START_POSITION get a timer; any other state returns
     * early and leaves countDown unchanged.
     */
    private void startCountDown(FlightStateHandlerInterface.State state) {
        int countDownInMs = 0;

        switch (state) {
            case TEMPO_BEFORE_GO_TO_START:
                countDownInMs = goingToStartCountDownInMs;
                break;
            case IN_START_POSITION:
                countDownInMs = playMovementCountDownInMs;
                break;
            default:
                return;
        }

        // Ticks every 10 ms for the chosen duration, so onTick fires about 300 times for the 3000
        // ms countdown.
        countDown = new CountDownTimer(countDownInMs, 10) {
            @Override
            public void onTick(long millisUntilFinished) {

                // isAdded() will be false when the fragment is no longer being displayed
                if (isAdded()) {
                    // The text is picked from the handler's current state, not the state that
                    // started the timer.
                    switch (flightStateHandler.getState()) {
                        case TEMPO_BEFORE_GO_TO_START:
                            // Seconds are rounded up by adding 1 and truncating: 1500 ms left
                            // gives 1.5 + 1 = 2.5, shown as "2s".
                            displayInfo.setText(getString(R.string.going_to_start_countdown) + String.valueOf((int) (millisUntilFinished/1000. + 1)) + "s");
                            // With a 1 ms duration, millisUntilFinished is 0 or 1, so this
                            // evaluates to 100 or 0.
                            progressBar.setProgress((int) ((goingToStartCountDownInMs - millisUntilFinished) * 100 / goingToStartCountDownInMs));
                            break;
                        default:
                            displayInfo.setText(getString(R.string.play_movement_countdown) + String.valueOf((int) (millisUntilFinished/1000. + 1)) + "\nseconds");
                            // Divides by 3000/100 = 30, so 1500 ms left gives (3000 - 1500) / 30 =
                            // 50 percent; a duration not divisible by 100 would truncate that
                            // divisor.
                            progressBar.setProgress((int) ((playMovementCountDownInMs - millisUntilFinished)/(playMovementCountDownInMs/100)));
                            break;
                    }
                }
            }

            @Override
            public void onFinish() {
                // Cleared before the start press, so if that press triggers a state change that
                // reaches refreshDisplay, a new timer can start.
                countDown = null;
                    factory.getUi().setStartButtonIsPressed();
            }
        };

        countDown.start();

        Log.d("countdown", "countdown started");
    }

    /**
     * Logs the cancel message even when no timer was running.
     */
    private void cancelAllCountdowns() {
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
        Log.d("countdown", "countdown canceled");
    }

    /**
     * Picks a landing dialog from the failsafe cause: GCS and GCS_LONG show none, and any cause
     * not listed falls through to the generic LANDED dialog.
     */
    private void showLandingDialog(FlightStateHandlerInterface.EmergencyState failsafeLandingcause) {
        switch(failsafeLandingcause) {
            case DRONE_BATTERY:
                ((FlightActivity)getActivity()).getDialogManager().requestDialog(CustomDialogFragment.DialogType.LAND_DRONE_BATTERY, false, getFragmentManager());
                break;
            case DRONE_GPS:
                ((FlightActivity)getActivity()).getDialogManager().requestDialog(CustomDialogFragment.DialogType.LAND_DRONE_GPS, false, getFragmentManager());
                break;
            case DRONE_COMPASS:
                ((FlightActivity)getActivity()).getDialogManager().requestDialog(CustomDialogFragment.DialogType.LAND_DRONE_COMPASS, false, getFragmentManager());
                break;
            case DRONE_BAROMETER:
                ((FlightActivity)getActivity()).getDialogManager().requestDialog(CustomDialogFragment.DialogType.LAND_DRONE_BAROMETER, false, getFragmentManager());
                break;
            case PHONE_BATTERY:
                ((FlightActivity)getActivity()).getDialogManager().requestDialog(CustomDialogFragment.DialogType.LAND_PHONE_BATTERY, false, getFragmentManager());
                break;
            case GCS:
            case GCS_LONG:
                // do nothing
                break;
            default:
                ((FlightActivity)getActivity()).getDialogManager().requestDialog(CustomDialogFragment.DialogType.LANDED, false, getFragmentManager());
                break;
        }
    }

    /**
     * Every call first resets the shared views (battery label shown, time-sand hidden, progress
     * determinate at 0), so each case sets only what differs from that baseline.
     */
    private void refreshDisplay(FlightStateHandlerInterface.State state) {
        batteryLabel.setVisibility(View.VISIBLE);
        timeSandProgress.setVisibility(View.INVISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);

        // set appropriate text in case the user does not need to take an action
        switch(state) {

            case PAUSED:
                displayInfo.setText(R.string.shooting_pause);
                factory.updateNotificationSubText(getResources().getString(R.string.shooting_pause));
                break;
            case STOPPED:
                displayInfo.setText(R.string.shooting_over);
                factory.updateNotificationSubText(getResources().getString(R.string.shooting_over));
                break;
            case IN_START_POSITION:
                displayInfo.setText(R.string.shooting_starts);
                if (countDown == null) {
                    startCountDown(state);
                } else {
                    // When refreshDisplay is called from onResume, an existing timer is cancelled
                    // first, since start() alone adds a second tick chain, then begins again from
                    // its full duration.
                    countDown.cancel();
                    countDown.start();
                }
                factory.updateNotificationSubText(getResources().getString(R.string.shooting_starts));
                break;
            case TEMPO_BEFORE_GO_TO_START:
                // This state sets no text and no notification subtext; it either asks for
                // magnetometer calibration or presses start at once.
                progressBar.setIndeterminate(true);
                if (magnetoCalibration.isCalibrationNeeded()) {
                    factory.getUi().requestMagnetoCalibration();
                } else {
                    factory.getUi().setStartButtonIsPressed();
                }
                break;
            // Opens the pre-flight screen of the host FlightActivity through openPfcActivity.
            case GETTING_READY_TO_FLY:
                openPfcActivity();
                factory.updateNotificationSubText(getResources().getString(R.string.preparing));
                break;
            case LANDED_AND_READY:
                displayInfo.setText(R.string.ready);
                factory.updateNotificationSubText(getResources().getString(R.string.ready));
                break;
            case TAKING_OFF:
                displayInfo.setText(R.string.take_off);
                progressBar.setIndeterminate(true);
                factory.updateNotificationSubText(getResources().getString(R.string.take_off));
                break;
            case MAGNETO_CALIBRATION:
                displayInfo.setText(R.string.mag_calib);
                progressBar.setIndeterminate(true);
                factory.updateNotificationSubText(getResources().getString(R.string.mag_calib));
                break;
            case GOING_TO_START_POSITION:
                displayInfo.setText(R.string.go_first_position);
                progressBar.setIndeterminate(true);
                factory.updateNotificationSubText(getResources().getString(R.string.go_first_position));
                break;
            case PLAYING_MOVEMENT:
                displayInfo.setText(R.string.shooting_movement);
                progressBar.setIndeterminate(true);
                factory.updateNotificationSubText(getResources().getString(R.string.shooting_movement));
                break;
            case LANDING:
                progressBar.setIndeterminate(true);
                displayInfo.setText(R.string.landing);
                factory.updateNotificationSubText(getResources().getString(R.string.landing));
                break;
            case COME_TO_ME:
                displayInfo.setText(R.string.come_to_me);
                progressBar.setIndeterminate(true);
                factory.updateNotificationSubText(getResources().getString(R.string.come_to_me));
                break;
            case COME_TO_ME_PAUSED:
                displayInfo.setText(R.string.come_to_me_paused);
                factory.updateNotificationSubText(getResources().getString(R.string.come_to_me_paused));
                break;
            case RC:
                displayInfo.setText(R.string.rc);
                factory.updateNotificationSubText(getResources().getString(R.string.rc));
                break;
            case LANDED:

                displayInfo.setText(R.string.landed);
                factory.updateNotificationSubText(getResources().getString(R.string.landed));

                // The dialog type depends on the cause the handler reports when the state reaches
                // LANDED.
                showLandingDialog(flightStateHandler.getFailsafeLandingCause());
                break;
        }

        // During onViewCreated's first refresh, the manager may not exist yet; the buttons then
        // catch up at the refresh in onResume.
        if (buttonManager != null)
            buttonManager.refreshDisplay(state);
    }

    /**
     * States with no case here, such as TEMPO_BEFORE_GO_TO_START, COME_TO_ME and
     * COME_TO_ME_PAUSED, log nothing.
     */
    private void logAnalytics(FlightStateHandlerInterface.State state) {
        switch(state) {

            case PAUSED:
                Flurry.event("Pause_Movement").add(defaultParams()).log();
                break;

            case STOPPED:
                Flurry.event("Stop_Movement").add(defaultParams()).log();
                break;

            case IN_START_POSITION:
                Flurry.event("Start_Position").add(defaultParams()).log();
                break;

            case GETTING_READY_TO_FLY:
                Flurry.event("Getting_Ready_To_Fly").add(defaultParams()).log();
                break;

            case LANDED_AND_READY:
                Flurry.event("Ready_To_Fly_Check").add(defaultParams()).add("Result", "OK").log();
                break;

            case TAKING_OFF:
                // Uses the device's default locale, so the decimal separator in the 14-digit
                // coordinates can differ from one device to another.
                String positionParam =  String.format(Locale.getDefault(), "latitude: %.14f ", factory.getGpsReader().getLatitude()) +
                                        String.format(Locale.getDefault(), "longitude: %.14f", factory.getGpsReader().getLongitude());

                Flurry.event("Take_off").add(defaultParams()).add("position", positionParam).log();
                Log.d("Take_off", positionParam);
                break;

            case MAGNETO_CALIBRATION:
                Flurry.event("Magneto_Calibration").add(defaultParams()).log();
                break;

            case GOING_TO_START_POSITION:
                Flurry.event("Go_To_Start_Position").add(defaultParams()).log();
                break;

            case PLAYING_MOVEMENT:
                Flurry.event("Play_Movement").add(defaultParams()).log();
                break;

            case LANDING:
                Flurry.event("Land_Here").add(defaultParams()).log();
                break;

            case RC:
                Flurry.event("RC").add(defaultParams()).log();
                break;

            case LANDED:
                Flurry.event("LANDED").add(defaultParams()).log();
                break;

        }
    }

    /**
     * Inner class, so it writes straight into the fragment's batteryLevel field.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // A missing scale defaults to -1, and a missing level defaults to 0.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // The scale check skips the update when scale is missing or zero, which avoids
            // dividing by zero and keeps the previous value; level 45 and scale 100 store 0.45.
            if(scale > 0) batteryLevel = (float)level / scale;
        }
    }
}

/*
 * Tests the flight screen end to end through Harness. Most tests call fly(), which walks from the
 * launcher through the preflight checks' Go to FlightActivity and records every state change in
 * seen. Some tests click buttons and poll the state handler with waitFor. Others push states
 * directly through the injected UiReceiver, then idle(0) so the screen reacts before the
 * assertions run. The static flightScreen and dialogButton are shared with FailsafeTest.
 */
package com.bralelix.hpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.link.FlightStateHandlerInterface;
import com.bralelix.hpc.link.FlightStateHandlerInterface.EmergencyState;
import com.bralelix.hpc.link.FlightStateHandlerInterface.State;
import com.bralelix.hpc.link.UiReceiver;
import com.bralelix.hpc.widgets.CustomDialogFragment.DialogType;
import com.bralelix.hpc.widgets.DialogManager;
import com.bralelix.hpc.widgets.DroneMagnetometer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The flight screen, its dialogs and the debug screen, through the controller stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FlightTest {
    /**
     * Reassigned by the start-position test, which opens a second FlightActivity.
     */
    private FlightActivity flight;
    private FlightStateHandlerInterface states;
    /**
     * Holds, in order, every state seen since fly(). It lets tests check brief states such as
     * MAGNETO_CALIBRATION or COME_TO_ME that a waitFor poll every 50 ms could miss.
     */
    private final List<State> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Harness.phoneAfterOnboarding();
    }

    /** From the launcher to the flight screen, through the preflight checks' Go. */
    static FlightActivity flightScreen() throws Exception {
        // The activity comes from DroneLinkTest.preflightChecks().
        PreflightChecksActivity checks = DroneLinkTest.preflightChecks();
        View go = checks.findViewById(R.id.pfc_go);
        // Go is clicked only once it is visible, so the click reaches a shown button.
        Harness.waitUntil("Go", () -> go.getVisibility() == View.VISIBLE);
        go.performClick();
        // follow() starts whatever the click asked the system for and returns the front activity;
        // the cast fails if that is not the flight screen.
        return (FlightActivity) Harness.follow();
    }

    private void fly() throws Exception {
        flight = flightScreen();
        // The state handler is taken from the injected Factory, the same handler whose listener
        // records states below.
        states = Harness.inject(Factory.class).getFlightStateHandler();
        // Only state changes are recorded; emergency changes are ignored here and read through
        // getEmergencyState() instead.
        states.addFlightStateListener(new UiReceiver.FlightStateListener() {
            @Override
            public void onStateChanged(State state) {
                seen.add(state);
            }

            @Override
            public void onEmergencyStateChanged(EmergencyState state, State cause) {
            }
        });
    }

    @After
    public void tearDown() {
        Harness.shutDown();
    }

    /**
     * The state's name becomes the timeout message; like any waitUntil, it fails after 40 s of
     * real time.
     */
    private void waitFor(State state) throws InterruptedException {
        Harness.waitUntil(state.toString(), () -> states.getState() == state);
    }

    private String info() {
        return ((TextView) flight.findViewById(R.id.flight_main_information)).getText().toString();
    }

    private int visibility(int id) {
        return flight.findViewById(id).getVisibility();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) flight.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads only the first posted notification and throws if none has been posted yet.
     */
    private CharSequence notificationText() {
        List<Notification> all = shadowOf(Harness.app.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The button of a dialog's own list (not the builder's), by its text. */
    static Button dialogButton(DialogFragment dialog, int text) {
        // Only direct children of dialog_layout are searched, so a button nested deeper is not
        // found.
        ViewGroup layout = (ViewGroup) dialog.getDialog().findViewById(R.id.dialog_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // The resource text is resolved through the application, so the match follows the
            // current locale's strings.
            if (child instanceof Button && ((Button) child).getText().toString().equals(Harness.app.getString(text))) {
                return (Button) child;
            }
        }
        // Fails the calling test rather than returning null.
        throw new AssertionError("No button " + Harness.app.getString(text));
    }

    @Test
    public void aMovementIsFlownFromTakeOffToLanding() throws Exception {
        fly();
        // The flight screen opens on the movement named by SelectMovementTest.FOLLOW.
        assertEquals(SelectMovementTest.FOLLOW, ((TextView) flight.findViewById(R.id.flight_movement_name)).getText().toString());
        assertEquals("Ready to take off", info());
        assertEquals("Ready to take off", notificationText());
        flight.findViewById(R.id.flight_takeoff_abutton).performClick();
        waitFor(State.IN_START_POSITION);
        // No calibration date was saved, so this takeoff passes through MAGNETO_CALIBRATION, and
        // afterwards the magnetometer reports none needed.
        assertTrue(seen.contains(State.MAGNETO_CALIBRATION));
        assertFalse(new DroneMagnetometer(flight).isCalibrationNeeded());
        // Advancing the app clock 1000 ms into the countdown leaves it reading 2 seconds.
        Harness.idle(1000);
        assertEquals("Shooting starts in 2\nseconds", info());
        waitFor(State.PLAYING_MOVEMENT);
        assertEquals("Shooting the movement", notificationText());
        Harness.waitUntil("the battery", () -> ((TextView) flight.findViewById(R.id.flight_battery_label)).getText().toString().startsWith("Your battery is"));

        // Landing is reached through the pause menu, whose land label is only shown once PAUSED is
        // reached.
        flight.findViewById(R.id.flight_pause_button).performClick();
        waitFor(State.PAUSED);
        assertEquals(View.VISIBLE, visibility(R.id.flight_menu));
        flight.findViewById(R.id.flight_land_button_label).performClick();
        waitFor(State.LANDED);
        assertEquals("Landed", info());
        DialogFragment landed = dialog("landed after a movement");
        assertNotNull(landed);
        dialogButton(landed, R.string.dialog_landed_close).performClick();
        // Closing the landed dialog also removes the flight notification.
        assertTrue(shadowOf(Harness.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void theNotificationBringsBackTheFlightScreen() throws Exception {
        fly();
        Notification notification = shadowOf(Harness.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Replays the notification's content intent as an activity start.
        Harness.start(shadowOf(notification.contentIntent).getSavedIntent());
        Harness.idle(0);
        assertNull(shadowOf(Harness.app).getNextStartedActivity());
        assertNull(shadowOf(Harness.app).getNextStartedService());
        // Harness.start added a new activity, yet front() still returns the first screen; so the
        // new one was finishing, and no other activity or service was started.
        assertEquals(flight, Harness.front());
    }

    @Test
    public void eachStateShowsItsButtons() throws Exception {
        fly();
        UiReceiver controller = Harness.inject(UiReceiver.class);
        // States are pushed by index straight into the controller, and idle(0) lets the screen
        // update before each check.
        controller.setState(State.TAKING_OFF.getIndex());
        Harness.idle(0);
        assertEquals(View.VISIBLE, visibility(R.id.flight_land_fab));
        assertEquals(View.INVISIBLE, visibility(R.id.flight_takeoff_abutton));
        controller.setState(State.PLAYING_MOVEMENT.getIndex());
        Harness.idle(0);
        assertEquals(View.VISIBLE, visibility(R.id.flight_pause_button));
        assertEquals(View.INVISIBLE, visibility(R.id.flight_land_fab));
        assertEquals(View.INVISIBLE, visibility(R.id.flight_menu));
        controller.setState(State.PAUSED.getIndex());
        Harness.idle(0);
        assertEquals(View.VISIBLE, visibility(R.id.flight_menu));
        assertEquals(View.VISIBLE, visibility(R.id.flight_ctm_button));
        // In PAUSED the come-to-me button is shown and the RTL button is gone; in
        // COME_TO_ME_PAUSED the come-to-me button is gone too.
        assertEquals(View.GONE, visibility(R.id.flight_rtl_button));
        controller.setState(State.COME_TO_ME_PAUSED.getIndex());
        Harness.idle(0);
        assertEquals(View.VISIBLE, visibility(R.id.flight_menu));
        assertEquals(View.GONE, visibility(R.id.flight_ctm_button));
        assertEquals("Come to me paused", notificationText());

        // From the paused menu, next opens the movement selection, which follow() starts.
        flight.findViewById(R.id.flight_next_button_label).performClick();
        assertEquals(SelectMovementActivity.class, Harness.follow().getClass());
    }

    @Test
    public void pausingTheCountdownHoldsTheStartUntilPlay() throws Exception {
        fly();
        flight.findViewById(R.id.flight_takeoff_abutton).performClick();
        waitFor(State.IN_START_POSITION);
        flight.findViewById(R.id.flight_pause_button).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.flight_menu));
        // 4000 ms of app clock, then 300 ms of real time for the controller's ticks, must leave
        // the start held while paused.
        Harness.idle(4000);
        Thread.sleep(300);
        Harness.idle(0);
        assertEquals(State.IN_START_POSITION, states.getState());

        flight.findViewById(R.id.flight_play_button).performClick();
        assertEquals(View.INVISIBLE, visibility(R.id.flight_menu));
        // After play, 3100 ms of app clock lets the countdown run out before PLAYING_MOVEMENT is
        // awaited.
        Harness.idle(3100);
        waitFor(State.PLAYING_MOVEMENT);
    }

    @Test
    public void aFlightScreenOpenedInTheStartPositionCountsDownOnce() throws Exception {
        fly();
        // The controller is in the start position before a second flight screen is opened over the
        // first.
        Harness.inject(UiReceiver.class).setState(State.IN_START_POSITION.getIndex());
        Harness.idle(0);
        Harness.start(new Intent(Harness.app, FlightActivity.class));
        flight = (FlightActivity) Harness.front();
        // A one-element array so the anonymous watcher can count the text changes.
        int[] ticks = {0};
        ((TextView) flight.findViewById(R.id.flight_main_information)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ticks[0]++;
            }
        });
        // 100 ms of app clock at one tick per 10 ms gives about 10 changes; the bound of 11 allows
        // one extra, so more would mean the countdown was started more than once.
        Harness.idle(100);
        // One tick every 10 ms.
        assertTrue("ticks: " + ticks[0], ticks[0] > 0 && ticks[0] <= 11);
    }

    @Test
    public void aCalibrationDoneTodayIsNotAskedAgain() throws Exception {
        // The calibration date is saved before fly(), so this takeoff must reach
        // GOING_TO_START_POSITION without passing MAGNETO_CALIBRATION.
        new DroneMagnetometer(Harness.app).saveNowAsLastCalibrationDate();
        fly();
        flight.findViewById(R.id.flight_takeoff_abutton).performClick();
        waitFor(State.GOING_TO_START_POSITION);
        assertFalse(seen.contains(State.MAGNETO_CALIBRATION));
    }

    @Test
    public void backLeavesOnlyOnTheGroundOrPaused() throws Exception {
        fly();
        UiReceiver controller = Harness.inject(UiReceiver.class);
        controller.setState(State.PLAYING_MOVEMENT.getIndex());
        Harness.idle(0);
        // While a movement plays, back shows a toast and starts nothing.
        flight.onBackPressed();
        assertEquals("Press pause to start another movement", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Harness.app).getNextStartedActivity());

        controller.setState(State.PAUSED.getIndex());
        Harness.idle(0);
        flight.onBackPressed();
        // Once PAUSED, back starts SelectMovementActivity, checked by class name without following
        // it.
        assertEquals(SelectMovementActivity.class.getName(), shadowOf(Harness.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLongPressKillsTheMotorsOnlyOnceTheDroneHasTakenOff() throws Exception {
        fly();
        View screen = flight.findViewById(R.id.flight_activity_container);
        // Before takeoff the long press is not consumed and no kill dialog is added.
        assertFalse(screen.performLongClick());
        assertNull(dialog("kill motors"));

        flight.findViewById(R.id.flight_takeoff_abutton).performClick();
        waitFor(State.TAKING_OFF);
        assertTrue(screen.performLongClick());
        Harness.idle(0);
        // The transparency layer covers the screen while the kill dialog is open, and is hidden
        // again once the kill is confirmed.
        assertEquals(View.VISIBLE, visibility(R.id.flight_dialog_transparency_layer));
        AlertDialog kill = (AlertDialog) dialog("kill motors").getDialog();
        // Confirming with the positive button sets DRONE_KILLED and brings the "after kill"
        // dialog.
        kill.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitUntil("the after kill dialog", () -> dialog("after kill") != null);
        assertEquals(EmergencyState.DRONE_KILLED, states.getEmergencyState());
        assertEquals(View.INVISIBLE, visibility(R.id.flight_dialog_transparency_layer));
    }

    @Test
    public void aDialogGivesWayOnlyToAMoreUrgentOneOfItsFamily() throws Exception {
        fly();
        DialogManager dialogs = flight.getDialogManager();
        FragmentManager manager = flight.getSupportFragmentManager();
        // Low then critical drone battery are both accepted; repeating either is refused while the
        // critical one stands.
        assertNotNull(dialogs.requestDialog(DialogType.DRONE_LOW_BATTERY, false, manager));
        assertNotNull(dialogs.requestDialog(DialogType.DRONE_CRITICAL_BATTERY, false, manager));
        assertNull(dialogs.requestDialog(DialogType.DRONE_LOW_BATTERY, false, manager));
        assertNull(dialogs.requestDialog(DialogType.DRONE_CRITICAL_BATTERY, false, manager));
        // The phone dialogs are accepted alongside the drone battery dialog.
        assertNotNull(dialogs.requestDialog(DialogType.PHONE_GPS_BAD, true, manager));
        assertNotNull(dialogs.requestDialog(DialogType.PHONE_LOW_BATTERY, true, manager));
        Harness.idle(0);
        // The critical battery dialog replaced the low one.
        assertNull(dialog("drone low battery"));
        assertNotNull(dialog("drone critical battery"));
        assertEquals(flight.getString(R.string.dialog_phone_low_battery_title),
                ((TextView) dialog("phone low battery").getDialog().findViewById(R.id.dialog_title)).getText().toString());

        // requestOnlyDialog closes the dialogs already open before showing its own.
        dialogs.requestOnlyDialog(DialogType.AFTER_KILL, false, manager);
        Harness.idle(0);
        assertNull(dialog("drone critical battery"));
        assertNull(dialog("phone gps bad"));
        assertNotNull(dialog("after kill"));
    }

    @Test
    public void theLandingDialogFollowsTheFailsafeCause() throws Exception {
        fly();
        UiReceiver controller = Harness.inject(UiReceiver.class);
        // The failsafe cause is set before LANDED, so the landed dialog names the battery failsafe
        // rather than the movement.
        controller.failsafeLandingCause(EmergencyState.DRONE_BATTERY.getIndex());
        controller.setState(State.LANDED.getIndex());
        Harness.idle(0);
        assertNotNull(dialog("landed after drone battery failsafe"));
        assertNull(dialog("landed after a movement"));

        // With GCS as the cause, landing must not bring the movement's landed dialog.
        controller.setState(State.LANDING.getIndex());
        controller.failsafeLandingCause(EmergencyState.GCS.getIndex());
        controller.setState(State.LANDED.getIndex());
        Harness.idle(0);
        assertNull(dialog("landed after a movement"));
    }

    @Test
    public void lostTelemetryInFlightRaisesTheConnexionFailsafesAndTheDroneDoesWhatItsFsGcsSays() throws Exception {
        // fsGcs is set before fly() so the drone has the value from the start of the link; the
        // connexion-lost message must then be the _2 variant.
        Harness.drone.fsGcs = 2;
        fly();
        flight.findViewById(R.id.flight_takeoff_abutton).performClick();
        waitFor(State.TAKING_OFF);
        Harness.drone.telemetry = false;
        Harness.waitUntil("the connexion lost dialog", () -> dialog("connexion lost") != null);
        TextView message = (TextView) dialog("connexion lost").getDialog().findViewById(R.id.dialog_message);
        assertEquals(flight.getString(R.string.dialog_connexion_lost_message_2), message.getText().toString());
        Harness.drone.telemetry = true;
        Harness.waitUntil("the failsafe cleared dialog", () -> dialog("Failsafe cleared") != null);
        ((AlertDialog) dialog("Failsafe cleared").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitUntil("the emergency to end", () -> states.getEmergencyState() == EmergencyState.OK);
        assertNull(dialog("Failsafe cleared"));

        Harness.drone.telemetry = false;
        // Real time is used because the controller's ticks run on it.
        long lost = System.currentTimeMillis();
        Harness.waitUntil("the connexion lost forever dialog", () -> dialog("connexion lost forever") != null);
        // The "lost forever" dialog appears only after at least 30 s without telemetry, which fits
        // within waitUntil's 40 s limit.
        assertTrue(System.currentTimeMillis() - lost >= 30000);
        Harness.drone.telemetry = true;
        Harness.waitUntil("the failsafe cleared action dialog", () -> dialog("Failsafe cleared action") != null);
        // During the long loss the drone passed through COME_TO_ME.
        assertTrue(seen.contains(State.COME_TO_ME));
        dialogButton(dialog("Failsafe cleared action"), R.string.dialog_button_land_here).performClick();
        waitFor(State.LANDED);
    }

    @Test
    public void theDroneFlownByItsRadioControlSaysSoThenWaitsForTheUser() throws Exception {
        fly();
        flight.findViewById(R.id.flight_takeoff_abutton).performClick();
        waitFor(State.TAKING_OFF);
        // The test pairs drone status 7 with the RC state, and status 0 with a return to STOPPED.
        Harness.drone.status = 7;
        waitFor(State.RC);
        Harness.idle(0);
        assertEquals("Flown by remote control", info());
        Harness.drone.status = 0;
        waitFor(State.STOPPED);
        Harness.idle(0);
        // Once STOPPED, the menu is shown so the user can choose what comes next.
        assertEquals(View.VISIBLE, visibility(R.id.flight_menu));
    }

    @Test
    public void aCriticalDroneBatteryLandsTheDroneAndSaysWhy() throws Exception {
        fly();
        flight.findViewById(R.id.flight_takeoff_abutton).performClick();
        waitFor(State.TAKING_OFF);
        // Battery 15 brings the low dialog; battery 9 then replaces it with the critical one and
        // lands the drone.
        Harness.drone.battery = 15;
        Harness.waitUntil("the low battery dialog", () -> dialog("drone low battery") != null);
        Harness.drone.battery = 9;
        Harness.waitUntil("the critical battery dialog", () -> dialog("drone critical battery") != null);
        assertNull(dialog("drone low battery"));
        waitFor(State.LANDED);
        assertNotNull(dialog("landed after drone battery failsafe"));
    }

    @Test
    public void theDebugScreenShowsTheDroneAndPhoneValuesAndSendsItsCommands() throws Exception {
        fly();
        flight.findViewById(R.id.debug_button).performClick();
        MainActivity debug = (MainActivity) Harness.follow();
        // The test waits on hdop because the values arrive over the link; the other fields are
        // read once it shows 90.
        Harness.waitUntil("the drone values", () -> ((TextView) debug.findViewById(R.id.hdop_value)).getText().toString().equals("90"));
        assertEquals("120", ((TextView) debug.findViewById(R.id.vdop_value)).getText().toString());
        assertEquals("80", ((TextView) debug.findViewById(R.id.remaining_battery_value)).getText().toString());
        assertEquals("5", ((TextView) debug.findViewById(R.id.accuracy_value)).getText().toString());
        assertTrue(debug.findViewById(R.id.takeoff_button).isEnabled());

        debug.findViewById(R.id.takeoff_button).performClick();
        Harness.waitUntil("the take-off toast", () -> "Take off finished".equals(ShadowToast.getTextOfLatestToast()));
        debug.findViewById(R.id.land_button).performClick();
        waitFor(State.LANDING);
        // An hdop of 300 must bring the bad GPS toast and disable takeoff on the debug screen.
        Harness.drone.hdop = 300;
        Harness.waitUntil("the bad GPS toast", () -> "Drone Bad GPS Quality!".equals(ShadowToast.getTextOfLatestToast()));
        Harness.waitUntil("takeoff disabled", () -> !debug.findViewById(R.id.takeoff_button).isEnabled());
        Harness.drone.battery = 15;
        // The toast text, with its double space, is matched exactly.
        Harness.waitUntil("the low battery toast", () -> "Remaining Battery :  low ".equals(ShadowToast.getTextOfLatestToast()));
    }
}

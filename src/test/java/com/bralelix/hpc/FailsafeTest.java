/*
 * Runs one test per row of failsafes(). Each run takes off, applies the row's input to the drone
 * or to the phone's location, waits for the row's dialog tag and checks that the state handler
 * reports the row's EmergencyState. Rows with a clear action wait for STOPPED, apply it and pick
 * "land here" in the cleared-action dialog. Rows with a landed dialog then expect LANDED. The row
 * without one expects the drone still taking off and the failsafe dialog still open. Every run
 * starts from an onboarded phone and shuts the harness down afterwards.
 */
package com.bralelix.hpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.DialogFragment;

import com.bralelix.hpc.link.FlightStateHandlerInterface;
import com.bralelix.hpc.link.FlightStateHandlerInterface.EmergencyState;
import com.bralelix.hpc.link.FlightStateHandlerInterface.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.Arrays;
import java.util.List;

/**
 * Each failsafe raised in flight from the drone's or the phone's values: its dialog, then the
 * landing dialog where it lands the drone, or the "choose an action" dialog once it clears.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FailsafeTest {
    /**
     * The emergency state the handler must report once the row's dialog is up.
     */
    private final EmergencyState emergency;
    private final Runnable input;
    private final String dialog;
    /**
     * Null when the row never clears the failsafe; otherwise it undoes the input while the drone
     * is stopped.
     */
    private final Runnable clear;
    /**
     * Null when the failsafe must not land the drone, which sends the test into the 2.5 s check
     * instead.
     */
    private final String landedDialog;
    private FlightActivity flight;

    /**
     * Receives the five columns of a failsafes() row in their order.
     */
    public FailsafeTest(EmergencyState emergency, Runnable input, String dialog, Runnable clear, String landedDialog) {
        this.emergency = emergency;
        this.input = input;
        this.dialog = dialog;
        this.clear = clear;
        this.landedDialog = landedDialog;
    }

    /**
     * The name template uses column 0, so each case is named after its EmergencyState.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> failsafes() {
        // Columns are the emergency, the input, the dialog tag, the clear action or null, and the
        // landed dialog tag or null. In the PHONE_GPS row, locate(100) reports a 100 m accuracy to
        // raise the failsafe and locate(5) reports 5 m to clear it.
        return Arrays.asList(new Object[][] {
            {EmergencyState.DRONE_GPS, (Runnable) () -> Harness.drone.hdop = 300, "drone gps lost", null, "landed after drone gps failsafe"},
            {EmergencyState.DRONE_COMPASS, (Runnable) () -> Harness.drone.status = 4, "drone compass failsafe", null, "landed after drone compass failsafe"},
            {EmergencyState.DRONE_BAROMETER, (Runnable) () -> Harness.drone.status = 5, "drone barometer failsafe", null, "landed after drone barometer failsafe"},
            {EmergencyState.DRONE_ATTITUDE, (Runnable) () -> Harness.drone.status = 3, "drone ko", null, null},
            {EmergencyState.GEOFENCE, (Runnable) () -> Harness.drone.status = 6, "drone_geo_fence", (Runnable) () -> Harness.drone.status = 0, "landed after a movement"},
            {EmergencyState.PHONE_GPS, (Runnable) () -> Harness.locate(100), "phone gps lost", (Runnable) () -> Harness.locate(5), "landed after a movement"},
        });
    }

    @Before
    public void setUp() throws Exception {
        Harness.phoneAfterOnboarding();
    }

    @After
    public void tearDown() {
        Harness.shutDown();
    }

    /**
     * Returns null until a fragment with that tag has been added, which the waits below poll on.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) flight.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void theFailsafeShowsItsDialogAndTheDroneActsOnIt() throws Exception {
        flight = FlightTest.flightScreen();
        FlightStateHandlerInterface states = Harness.inject(FlightStateHandlerInterface.class);
        flight.findViewById(R.id.flight_takeoff_abutton).performClick();
        // The input is applied only once TAKING_OFF is reached, so every failsafe is raised in
        // flight.
        Harness.waitUntil("the take-off", () -> states.getState() == State.TAKING_OFF);
        input.run();
        Harness.waitUntil(dialog, () -> dialog(dialog) != null);
        assertEquals(emergency, states.getEmergencyState());
        if (clear != null) {
            // Both clearing rows must reach STOPPED before the clear action runs.
            Harness.waitUntil("the drone waiting", () -> states.getState() == State.STOPPED);
            clear.run();
            Harness.waitUntil("the failsafe cleared action dialog", () -> dialog("Failsafe cleared action") != null);
            // Choosing "land here" is why both clearing rows expect "landed after a movement"
            // instead of a failsafe-specific dialog.
            FlightTest.dialogButton(dialog("Failsafe cleared action"), R.string.dialog_button_land_here).performClick();
        }
        if (landedDialog != null) {
            Harness.waitUntil(landedDialog, () -> dialog(landedDialog) != null);
            assertEquals(State.LANDED, states.getState());
        } else {
            // The sleep gives the controller 2.5 s of real time, and idle(0) then drains what it
            // posted to the main looper before the state is read.
            Thread.sleep(2500);
            Harness.idle(0);
            assertEquals(State.TAKING_OFF, states.getState());
            assertNotNull(dialog(dialog));
        }
    }
}

/*
 * Runs the app under Robolectric through a shared Harness, which sets up a phone past onboarding
 * before each test and shuts down after it. Tests launch the app, connect the drone or leave it
 * unlinked, and set values such as battery, firmware minor and parameters version on
 * Harness.drone. They then wait with Harness.waitUntil until the screens or the injected
 * singletons show the change. Helpers reach the preflight checks screen, and they compare check
 * icons by the drawable resource each ImageView was created from.
 */
package com.bralelix.hpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelix.hpc.link.Barometer;
import com.bralelix.hpc.link.FlightStateHandlerInterface;
import com.bralelix.hpc.link.FsGcsManager;
import com.bralelix.hpc.link.IoManagerInterface;
import com.bralelix.hpc.link.UpdateFirmware;
import com.bralelix.hpc.link.VersionManager;
import com.bralelix.hpc.widgets.FirmwareConsistency;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * The drone link, the phone's state and sensors reaching the controller, the preflight checks and
 * the firmware consistency, through the two stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DroneLinkTest {

    /**
     * Each test starts from a phone that has passed onboarding, and tearDown shuts the harness
     * down after it.
     */
    @Before
    public void setUp() throws Exception {
        Harness.phoneAfterOnboarding();
    }

    @After
    public void tearDown() {
        Harness.shutDown();
    }

    /**
     * Reads the small icon of the first notification the shadow manager recorded; the tests use it
     * to read the link status.
     */
    private int notificationIcon() {
        return shadowOf(Harness.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).getSmallIcon().getResId();
    }

    /** Launches, links the drone, gives a 5 m location and selects a movement: the preflight checks. */
    static PreflightChecksActivity preflightChecks() {
        return preflightChecks(true);
    }

    /**
     * With linked false the drone is never connected, so the checks start without telemetry.
     * Tapping item 1 of the movement grid is expected to open the checks screen.
     */
    static PreflightChecksActivity preflightChecks(boolean linked) {
        SelectMovementActivity selection = (SelectMovementActivity) Harness.launch();
        if (linked) {
            Harness.connectDrone();
        }
        Harness.locate(5);
        GridView grid = (GridView) selection.findViewById(R.id.movement_grid);
        // performItemClick needs an item view, so the adapter builds one for position 1, and the
        // tap reaches MovementChooser's click listener.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        return (PreflightChecksActivity) Harness.follow();
    }

    private static int icon(Activity activity, int id) {
        // The ImageView holds no resource id of its own, so the test compares the resource its
        // drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void broadcast(String action, BluetoothDevice device) {
        Harness.app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The 1300 ms idle lets work posted within that time run before the next assertion.
        Harness.idle(1300);
    }

    @Test
    public void theLinkConnectsToTheBondedDroneAndFollowsTheConnectionBroadcasts() throws Exception {
        // Another bonded device, whose services the phone has not cached yet, comes first.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        // This device has a drone-like name and is bonded before the drone, so the checks below
        // show that the link does not take it for the drone.
        shadowOf(other).setName("HEXO+ 0007");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(other, Harness.device)));
        Harness.launch();
        IoManagerInterface link = Harness.inject(IoManagerInterface.class);
        assertEquals(R.drawable.icon_status_disconnected, notificationIcon());
        assertFalse(link.bluetoothIsUpAndRunning());
        // A connection broadcast for the other device must leave the link down.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, other);
        assertFalse(link.bluetoothIsUpAndRunning());

        Harness.connectDrone();
        assertEquals(R.drawable.icon_status_connected, notificationIcon());
        assertTrue(link.bluetoothIsUpAndRunning());
        // A disconnect of the other device must leave the drone link up.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, other);
        assertTrue(link.bluetoothIsUpAndRunning());
        UpdateFirmware firmware = Harness.inject(UpdateFirmware.class);
        // Telemetry from the connected drone is expected to report firmware 4.4.
        Harness.waitUntil("the drone's telemetry", firmware::isDroneFirmwareReceived);
        assertEquals("4.4", firmware.getDroneFirmwareVersion());

        // A disconnect of the drone itself takes the link down and switches the notification icon
        // once pending work has run, with no extra delay.
        Harness.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, Harness.device));
        Harness.idle(0);
        assertEquals(R.drawable.icon_status_disconnected, notificationIcon());
        assertFalse(link.bluetoothIsUpAndRunning());

        // Reconnecting after a loss brings back both the link and the connected icon.
        Harness.connectDrone();
        assertEquals(R.drawable.icon_status_connected, notificationIcon());
        assertTrue(link.bluetoothIsUpAndRunning());
    }

    @Test
    public void aConnectThatFailsClosesItsSocket() throws Exception {
        BluetoothSocket socket = Harness.device.createRfcommSocketToServiceRecord(UUID.fromString(Harness.SPP));
        // The drone is off: every connect fails.
        socket.close();
        Harness.launch();
        // The wait ends when writing to the socket's input feeder throws IOException, which the
        // test takes as the streams being closed.
        Harness.waitUntil("the socket's streams to close", () -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(0);
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    @Test
    public void checksPassWithTheDroneAndThePhoneReadyAndGoOpensTheFlightScreen() throws Exception {
        // With the default values every check passes: Go appears, and the general status and the
        // three group icons show a check.
        PreflightChecksActivity checks = preflightChecks();
        View go = checks.findViewById(R.id.pfc_go);
        Harness.waitUntil("Go", () -> go.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.pfc_illustr_check, icon(checks, R.id.pfc_general_status));
        assertEquals(R.drawable.pfc_ic_check, icon(checks, R.id.pfc_general_communication_check));
        assertEquals(R.drawable.pfc_ic_check, icon(checks, R.id.pfc_general_hardware_check));
        assertEquals(R.drawable.pfc_ic_check, icon(checks, R.id.pfc_general_position_check));

        // Go opens the flight screen.
        go.performClick();
        assertEquals(FlightActivity.class, Harness.follow().getClass());
    }

    @Test
    public void aFailingCheckShowsItsDetailsAndGoWaitsForAllToPass() throws Exception {
        // A 25% drone battery fails the hardware check while the communication check still passes.
        Harness.drone.battery = 25;
        PreflightChecksActivity checks = preflightChecks();
        Harness.waitUntil("the checks", () -> icon(checks, R.id.pfc_general_communication_check) == R.drawable.pfc_ic_check);
        assertEquals(R.drawable.pfc_ic_error, icon(checks, R.id.pfc_general_hardware_check));
        assertEquals(View.INVISIBLE, checks.findViewById(R.id.pfc_go).getVisibility());

        // Tapping the hardware title opens its details: the drone battery at 25% fails and the
        // phone battery at 80% passes.
        checks.findViewById(R.id.pfc_general_hardware_title).performClick();
        Harness.idle(0);
        assertEquals("Drone battery: 25%", ((TextView) checks.findViewById(R.id.pfc_hardware_drone_battery_check_title)).getText().toString());
        assertEquals(R.drawable.pfc_ic_error, icon(checks, R.id.pfc_hardware_drone_battery_check_check));
        assertEquals("Phone battery: 80%", ((TextView) checks.findViewById(R.id.pfc_hardware_phone_battery_check_title)).getText().toString());
        assertEquals(R.drawable.pfc_ic_check, icon(checks, R.id.pfc_hardware_phone_battery_check_check));

        // At 90% the battery check passes. Go stays hidden while the details are open and shows
        // once back returns to the summary.
        Harness.drone.battery = 90;
        Harness.waitUntil("the drone battery check", () -> icon(checks, R.id.pfc_hardware_drone_battery_check_check) == R.drawable.pfc_ic_check);
        assertEquals(View.INVISIBLE, checks.findViewById(R.id.pfc_go).getVisibility());
        checks.onBackPressed();
        Harness.idle(0);
        assertEquals(View.VISIBLE, checks.findViewById(R.id.pfc_go).getVisibility());
    }

    @Test
    public void theChecksGoOnAndOneThatFailsAfterAllPassedHidesGo() throws Exception {
        // Unlinked, the drone battery reads no telemetry. Connecting later makes all checks pass,
        // which shows the checks keep running.
        PreflightChecksActivity checks = preflightChecks(false);
        checks.findViewById(R.id.pfc_general_hardware_title).performClick();
        Harness.idle(0);
        TextView battery = (TextView) checks.findViewById(R.id.pfc_hardware_drone_battery_check_title);
        Harness.waitUntil("the checks", () -> battery.getText().toString().equals("Drone battery: no telemetry"));
        checks.onBackPressed();
        Harness.connectDrone();
        View go = checks.findViewById(R.id.pfc_go);
        Harness.waitUntil("Go", () -> go.getVisibility() == View.VISIBLE);

        // Wi-Fi turning on after all checks passed fails the communication check and hides Go
        // again.
        Harness.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        Harness.waitUntil("Go to hide", () -> go.getVisibility() == View.INVISIBLE);
        assertEquals(R.drawable.pfc_ic_error, icon(checks, R.id.pfc_general_communication_check));
    }

    @Test
    public void theDevSkipButtonPassesTheChecksAndOpensTheFlightScreen() throws Exception {
        // Even with the hardware check failing, the skip button leads to the flight screen and
        // sets the state to LANDED_AND_READY.
        Harness.drone.battery = 25;
        PreflightChecksActivity checks = preflightChecks();
        Harness.waitUntil("the checks", () -> icon(checks, R.id.pfc_general_hardware_check) == R.drawable.pfc_ic_error);
        checks.findViewById(R.id.pfc_skip_button).performClick();
        // The 150 ms idle runs work the skip posts within that time before the next screen is
        // followed.
        Harness.idle(150);

        assertEquals(FlightActivity.class, Harness.follow().getClass());
        assertEquals(FlightStateHandlerInterface.State.LANDED_AND_READY, Harness.inject(FlightStateHandlerInterface.class).getState());
    }

    @Test
    public void theBarometerSendsTheAverageOfEachFivePressures() throws Exception {
        // The phone declares a barometer and a device model is set before the checks start.
        shadowOf(Harness.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER, true);
        ShadowBuild.setModel("Nexus 5");
        Harness.drone.battery = 25;
        PreflightChecksActivity checks = preflightChecks();
        Barometer barometer = Harness.inject(Barometer.class);
        // The first five pressures average (1000+1001+1002+1003+1004)/5 = 1002.0. The sixth, 990,
        // starts a new group of five that never completes, so the title shows 1002.0 hPa.
        for (float pressure : new float[] {1000, 1001, 1002, 1003, 1004, 990}) {
            barometer.sensorChanged(pressure);
        }
        checks.findViewById(R.id.pfc_general_position_title).performClick();
        Harness.idle(0);
        TextView title = (TextView) checks.findViewById(R.id.pfc_position_phone_barometer_check_title);
        Harness.waitUntil("the pressure", () -> title.getText().toString().equals("Phone barometer: 1002.0 hPa"));
        assertEquals(R.drawable.pfc_ic_check, icon(checks, R.id.pfc_position_phone_barometer_check_check));
    }

    @Test
    public void theDroneVersionsGiveEachConsistencyAndTheFsGcsValueIsKept() throws Exception {
        // The test expects firmware minor 3 to give FIRMWARE_OUTDATED and the update_drone dialog,
        // and the FS GCS value 2 to reach FsGcsManager.
        Harness.drone.firmwareMinor = 3;
        Harness.drone.fsGcs = 2;
        SelectMovementActivity selection = (SelectMovementActivity) Harness.launch();
        Harness.connectDrone();
        VersionManager versions = Harness.inject(VersionManager.class);
        Harness.waitUntil("the consistency", () -> versions.getFirmwareConsistency() == FirmwareConsistency.FIRMWARE_OUTDATED);
        assertNotNull(selection.getSupportFragmentManager().findFragmentByTag("update_drone"));
        Harness.waitUntil("the FS GCS value", () -> Harness.inject(FsGcsManager.class).getValue() == 2);

        // Minor 4 with parameters version 6 is expected to give PARAMETERS_OUTDATED and the
        // finalise dialog.
        Harness.drone.firmwareMinor = 4;
        Harness.drone.parametersVersion = 6;
        Harness.waitUntil("the finalise dialog", () -> selection.getSupportFragmentManager().findFragmentByTag("finalise_drone_update") != null);
        assertEquals(FirmwareConsistency.PARAMETERS_OUTDATED, versions.getFirmwareConsistency());

        // Minor 5 is expected to ask for a phone update.
        Harness.drone.firmwareMinor = 5;
        Harness.waitUntil("the update phone dialog", () -> selection.getSupportFragmentManager().findFragmentByTag("update_phone") != null);

        // Minor 4 with parameters version 8 is expected to give UPDATE_PARAMETERS_MANUALLY, and
        // minor -1 the internal error dialog.
        Harness.drone.firmwareMinor = 4;
        Harness.drone.parametersVersion = 8;
        Harness.waitUntil("the parameters to update by hand", () -> versions.getFirmwareConsistency() == FirmwareConsistency.UPDATE_PARAMETERS_MANUALLY);
        Harness.drone.firmwareMinor = -1;
        Harness.waitUntil("the internal error dialog", () -> selection.getSupportFragmentManager().findFragmentByTag("internal_error") != null);
    }
}

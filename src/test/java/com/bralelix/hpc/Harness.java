package com.bralelix.hpc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralelix.hpc.link.Factory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import stubs.Drone;

/**
 * The host's part that a phone and its system would play: it gives the app a battery, Bluetooth
 * with a bonded HEXO+ (the drone stand-in on its socket), GPS and granted permissions, then starts
 * the services and activities the app asks for.
 */
public final class Harness {
    static final String SPP = "00001101-0000-1000-8000-00805f9b34fb";
    static Application app;
    static Drone drone;
    static BluetoothDevice device;
    /** The phone's storage, kept for the whole run as a phone keeps it (the app's log file is there). */
    static final File SDCARD = new File("target", "sdcard-" + ProcessHandle.current().pid()).getAbsoluteFile();
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private Harness() {
    }

    /** Gives the phone what a device has (date, storage, battery 80 %, an Android id), then creates the application. */
    static Application phone() throws Exception {
        services.clear();
        activities.clear();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        Context system = ActivityThread.currentActivityThread().getSystemContext();
        Settings.Secure.putString(system.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4e60");
        system.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("HEXO+ 0042");
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString(SPP)});
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP));
        drone = new Drone(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        drone.start();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        return app;
    }

    /** The phone of a user who accepted the disclaimer in an earlier run. */
    static Application phoneAfterOnboarding() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(phone()).edit().putBoolean("disclaimer_key", true).commit();
        return app;
    }

    /** Starts the app through its launcher intent and returns the activity in front. */
    static Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher);
        return follow();
    }

    /** The drone links up: the ACL-connected broadcast, then the 1.2 s the link manager waits. */
    static void connectDrone() {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle(1300);
    }

    /** A phone location with its accuracy, as the GPS provider gives it. */
    static void locate(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.1885);
        location.setLongitude(5.7245);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle(0);
    }

    /** Starts what the app asked the system for, services first; returns the activity in front. */
    @SuppressWarnings("unchecked")
    static Activity follow() {
        for (boolean more = true; more; ) {
            idle(0);
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) load(name), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
                more = true;
            }
            if ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                start(intent);
                more = true;
            }
        }
        return front();
    }

    @SuppressWarnings("unchecked")
    static void start(Intent intent) {
        activities.add(Robolectric.buildActivity((Class<? extends Activity>) load(intent.getComponent().getClassName()), intent).setup());
    }

    /** Recreates a started activity as the system does on a configuration change; returns the new one. */
    static Activity recreate(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller.recreate().get();
            }
        }
        throw new IllegalArgumentException("Not started: " + activity);
    }

    /** The last started activity that is not finishing. */
    static Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) {
                return activities.get(i).get();
            }
        }
        return null;
    }

    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    static <T> T inject(Class<T> type) {
        return RoboGuice.getInjector(app).getInstance(type);
    }

    /** Runs the main looper for the given time of the app's clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the controller's real-time ticks run until the condition holds; fails after 40 s. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
            idle(50);
        }
    }

    /** The texts on the screen: the activity's, then its open dialog's if any. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Ends what the run started, as the end of the process would: drone, activities, services. */
    static void shutDown() {
        if (drone != null) {
            drone.stop();
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already paused, stopped or destroyed by the app itself.
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        if (app != null) {
            inject(Factory.class).stopSensors();
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

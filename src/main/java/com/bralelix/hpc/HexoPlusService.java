/*
 * Keeps the app's background work running as an Android started service. Each start command hands
 * the service to the injected Factory, subscribes it to connection events and registers receivers
 * for Bluetooth, Wi-Fi, battery and GPS changes. Each receiver pushes the phone's current state
 * once at registration and again on later broadcasts through the native publish methods, which are
 * linked by the library loaded in the static block. A persistent notification is built on the
 * first start, and its icon follows the connection callbacks. Stopping or destroying the service
 * cancels notifications, stops the factory's sensors and unregisters the receivers.
 */
package com.bralelix.hpc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;
import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.link.IoManagerInterface;

import roboguice.RoboGuice;
import roboguice.service.RoboService;

public class HexoPlusService extends RoboService implements Factory.ConnectionListener {

    @Inject
    Factory factory;

    @Inject
    IoManagerInterface bluetoothManager;


    /**
     * Every notify call uses this id together with notificationTag, so later calls replace the one
     * notification instead of adding new ones.
     */
    private int notificationId = 1324682;
    private NotificationManager manager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Starts at 0, so the first reading is published unless the phone reports exactly 0 percent.
     */
    private int lastPhoneBatteryLevel = 0;
    private int currentPhoneBatteryLevel = 0;
    private String notificationTag = "HexoPlusNotification";
    /**
     * Written by the connection callbacks, which can run before the notification exists;
     * showNotification reads it to choose the first icon.
     */
    private boolean bluetoothConnected;
    private final BluetoothReceiver bluetoothReceiver = new BluetoothReceiver();
    private final WifiReceiver wifiReceiver = new WifiReceiver();
    private final BatteryReceiver batteryReceiver = new BatteryReceiver();
    private final GpsReceiver gpsReceiver = new GpsReceiver();

    /**
     * Guards the one-time wake-up and notification so they happen only on the first start command;
     * it is set only after the receivers are registered.
     */
    private boolean isRunning;

    static {
        System.loadLibrary("hexo-plus-controller");
        RoboGuice.setUseAnnotationDatabases(false);
    }

    public HexoPlusService() {
        L.i();
        isRunning = false;
        bluetoothConnected = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, not just the first, so the factory is given this instance
        // each time.
        factory.setService(this);
        factory.addConnectionListener(this);

        if (!isRunning) {
            // run() is called directly rather than start(), so doServiceWork executes on the
            // calling thread and finishes before showNotification.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doServiceWork();
                }
            }).run();
            showNotification();
        }

        // Each register method also pushes the current state, so the native side is informed
        // without waiting for the next broadcast.
        registerBluetoothStateChanged();
        registerWifiStateChanged();
        registerBatteryReceiver();
        registerGpsReceiver();

        isRunning = true;

        Flurry.onStartSession(this);

        // The Bluetooth manager may supply no receiver or filter, and registration happens only
        // when both are present.
        BroadcastReceiver broadcastReceiver = bluetoothManager.getBluetoothBroadcastReceiver();
        IntentFilter intentFilter = bluetoothManager.getBluetoothIntentFilter();
        if (broadcastReceiver != null && intentFilter != null) {
            registerReceiver(broadcastReceiver, intentFilter);
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it; it runs
        // again only on a new start command.
        return START_NOT_STICKY;
    }

    private void registerBatteryReceiver() {
        IntentFilter battery_filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // registerReceiver returns the last sticky battery broadcast, which is passed straight to
        // the receiver so the current level is published at once; the null context is unused
        // there.
        Intent batteryIntent = registerReceiver(batteryReceiver, battery_filter);
        batteryReceiver.onReceive(null, batteryIntent);
    }

    private void registerWifiStateChanged() {
        // The state is read before registering, and notifyWifiState then publishes only if Wi-Fi
        // is fully enabled or disabled.
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        IntentFilter wifi_filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, wifi_filter);
        wifiReceiver.notifyWifiState(wifiState);
    }

    private void registerBluetoothStateChanged() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
        bluetoothReceiver.notifyBluetoothState(BluetoothAdapter.getDefaultAdapter().getState());
    }

    private void registerGpsReceiver() {
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(gpsReceiver, filter);
        // GpsReceiver ignores the intent and queries LocationManager itself, so a null intent is
        // enough, but it needs a real context.
        gpsReceiver.onReceive(getApplicationContext(), null);
    }


    @Override
    public void onDestroy() {
        L.i("Service is destroyed");
        // Cancels the notification and stops the factory's sensors before the receivers are
        // unregistered.
        this.onStop();
        Flurry.onEndSession(this.getApplicationContext());

        super.onDestroy();
        BroadcastReceiver broadcastReceiver = bluetoothManager.getBluetoothBroadcastReceiver();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(wifiReceiver);
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(gpsReceiver);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service, which leads to onDestroy.
        stopSelf();
    }


    /**
     * Calls onStop directly, so notifications are cancelled and sensors stopped now, and onDestroy
     * runs onStop again when the system destroys the service.
     */
    public void stop() {
        this.stopSelf();
        onStop();
    }

    private void onStop() {
        // manager is only set in showNotification; cancelAll removes every notification this app
        // has posted.
        this.manager.cancelAll();
        factory.stopSensors();
    }

    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Integer percent: level 90 on scale 200 gives 9000 / 200 = 45; a missing scale (-1)
            // or 0 skips the update and avoids dividing by zero.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (scale > 0) {
                currentPhoneBatteryLevel = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100) / scale;

                // Publishes only when the percentage changes, since the system sends battery
                // broadcasts for other changes too.
                if (currentPhoneBatteryLevel != lastPhoneBatteryLevel) {
                    publishPhoneBatteryLevel(currentPhoneBatteryLevel);

                    L.w("CHANGE PHONE BATTERY LEVEL : " + currentPhoneBatteryLevel);

                    lastPhoneBatteryLevel = currentPhoneBatteryLevel;
                }
            }
        }

    }

    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (wifiStateChanged(intent)) {

                // A missing state extra falls back to WIFI_STATE_UNKNOWN, which matches no case
                // below and publishes nothing.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                notifyWifiState(state);
            }
        }

        void notifyWifiState(int state) {
            // Only the settled ENABLED and DISABLED states are published; ENABLING, DISABLING and
            // UNKNOWN are ignored.
            switch (state) {
                case (WifiManager.WIFI_STATE_ENABLED):
                    L.w("WIFI ENABLED ON");
                    publishPhoneWifiStatus(true);
                    break;
                case (WifiManager.WIFI_STATE_DISABLED):
                    L.w("WIFI DISABLED OFF");
                    publishPhoneWifiStatus(false);
                    break;
            }

        }

        private boolean wifiStateChanged(Intent intent) {
            return intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION);
        }
    }


    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (bluetoothStateChanged(intent)) {

                // A missing extra falls back to ERROR, which matches no case and publishes
                // nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                notifyBluetoothState(state);
            }
        }

        void notifyBluetoothState(int state) {
            // Only ON and OFF reach the native side; the turning states are just logged.
            switch (state) {
                case (BluetoothAdapter.STATE_ON):
                    L.i("Bluetooth on");
                    publishPhoneBluetoothStatus(true);
                    break;
                case (BluetoothAdapter.STATE_TURNING_ON):
                    L.i("Turning Bluetooth on...");
                    break;
                case (BluetoothAdapter.STATE_OFF):
                    L.w("Bluetooth off");
                    publishPhoneBluetoothStatus(false);
                    break;
                case (BluetoothAdapter.STATE_TURNING_OFF):
                    L.w("Turning Bluetooth off...");
                    break;
            }

        }

        private boolean bluetoothStateChanged(Intent intent) {
            return intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

    }

    private class GpsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The providers-changed broadcast fires for any provider, so the GPS state is re-read
            // and may be published unchanged.
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                L.i("Phone GPS ON");
                publishPhoneGpsStatus(true);
            } else {
                L.w("Phone GPS OFF");
                publishPhoneGpsStatus(false);
            }
        }
    }


    private void doServiceWork() {
        factory.wakeUpAll();
    }


    private void showNotification() {
        Intent resultIntent = new Intent(this, SplashActivity.class);
        // The flags bring an existing SplashActivity to the top instead of stacking a new one, and
        // the extra lets it tell it was opened from the notification.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.putExtra("from_notification",true);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);

        // The builder is kept in a field so later icon and subtext updates rebuild the same
        // notification; setOngoing stops the user from swiping it away.
        notificationBuilder = new NotificationCompat.Builder(this)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(getText(R.string.service_notification_title))
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        if (bluetoothConnected) {
            notificationBuilder.setSmallIcon(R.drawable.icon_status_connected);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.icon_status_disconnected);
        }

        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationTag, notificationId, notificationBuilder.build());
    }


    /**
     * Requires showNotification to have run first, because it creates both notificationBuilder and
     * manager.
     */
    public void updateNotificationSubText(String text) {
        notificationBuilder.setContentText(text);
        manager.notify(notificationTag, notificationId, notificationBuilder.build());
    }

    @Override
    public void onConnected() {
        setNotificationAsConnected();
    }

    @Override
    public void onConnectionLost() {
        setNotificationAsNotConnected();
    }

    private void setNotificationAsConnected() {
        bluetoothConnected = true;

        // Before the notification exists, only the flag is recorded, and showNotification applies
        // it later.
        if (notificationBuilder != null) {
            notificationBuilder.setSmallIcon(R.drawable.icon_status_connected);
            manager.notify(notificationTag, notificationId, notificationBuilder.build());
        }
    }

    private void setNotificationAsNotConnected() {
        bluetoothConnected = false;

        if (notificationBuilder != null) {
            notificationBuilder.setSmallIcon(R.drawable.icon_status_disconnected);
            manager.notify(notificationTag, notificationId, notificationBuilder.build());
        }
    }


    /**
     * Implemented in the native library loaded in the static block; the receivers above are the
     * only callers shown.
     */
    public native void publishPhoneBatteryLevel(int level);

    public native void publishPhoneWifiStatus(boolean status);

    public native void publishPhoneBluetoothStatus(boolean status);

    public native void publishPhoneGpsStatus(boolean status);
}

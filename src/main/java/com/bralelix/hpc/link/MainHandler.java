/*
 * Receives Android messages posted by UiReceiver and passes each one to every registered
 * UpdateStatusListener, choosing the callback from msg.what. Numbers travel in arg1 and arg2,
 * while warning flags travel in the message Bundle under the keys "is_raised", "is_cleared" and
 * "alert_low". Those keys must match the ones UiReceiver writes. Listeners are added and removed
 * through the two public methods and are kept in one static list, so every instance of this class
 * shares them.
 */
package com.bralelix.hpc.link;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.inject.Singleton;

import java.util.LinkedList;
import java.util.List;

/**
 * MainHandler is used as a receiver for NDK jni messages
 */
@Singleton
public class MainHandler extends Handler {
    /**
     * The what codes below must stay distinct from each other, because handleMessage picks the
     * callback by this value alone; UiReceiver sets them when it builds each message.
     */
    public static final int MSG_DRONE_GPS_ACCURATE = 2;
    public static final int MSG_DRONE_GPS_NO_ACCURATE = 3;
    public static final int MSG_PHONE_GPS_ACCURATE = 4;
    public static final int MSG_TAKE_OFF_FINISHED = 5;
    public static final int MSG_BATTERY_STATUS = 6;
    public static final int MSG_DRONE_BAD_GPS_QUALITY = 12;
    public static final int MSG_DRONE_BATTERY_ALERT = 13;
    public static final int MSG_MAGNETOMETER_CALIBRATION_SUCCESS = 15;

    /**
     * Static, so the list is shared by all instances rather than owned by one; a listener added
     * twice is called twice, and remove drops only one copy.
     */
    private static List<UiReceiver.UpdateStatusListener> statusListeners = new LinkedList<>();

    public static final int MSG_PHONE_GPS_WARNING = 11;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        Bundle dataWarning = null;

        // Unknown what codes fall through to default and are ignored.
        switch (msg.what) {
            //GPS Drone
            case MSG_DRONE_GPS_ACCURATE:
                for (UiReceiver.UpdateStatusListener listener : statusListeners) {
                    // For both the accurate and not-accurate codes, arg1 carries hdop and arg2
                    // carries vdop, as set by UiReceiver.droneGpsAccuracy.
                    listener.onDroneGpsAccuracyUpdated(true, msg.arg1, msg.arg2);
                }
                break;
            case MSG_PHONE_GPS_WARNING:
                for (UiReceiver.UpdateStatusListener listener : statusListeners) {
                    listener.onPhoneGpsWarningUpdated(msg.getData().getBoolean("is_raised"), msg.getData().getBoolean("is_cleared"));
                }
                break;
            case MSG_DRONE_BAD_GPS_QUALITY:
                for (UiReceiver.UpdateStatusListener listener : statusListeners) {
                    dataWarning = msg.getData();
                    listener.onDroneBadGpsQualityUpdated(dataWarning.getBoolean("is_raised"), dataWarning.getBoolean("is_cleared"));
                }
                break;
            case MSG_DRONE_BATTERY_ALERT:
                for (UiReceiver.UpdateStatusListener listener : statusListeners) {
                    dataWarning = msg.getData();
                    listener.onDroneBatteryAlertUpdated(dataWarning.getBoolean("alert_low"));
                }
                break;
            case MSG_TAKE_OFF_FINISHED:
                for (UiReceiver.UpdateStatusListener listener : statusListeners) {
                    listener.onTakeOffFinished();
                }
                break;

            case MSG_MAGNETOMETER_CALIBRATION_SUCCESS:
                for (UiReceiver.UpdateStatusListener listener : statusListeners) {
                    listener.onMagnetometerCalibrationSuccess();
                }
                break;
            case MSG_DRONE_GPS_NO_ACCURATE:
                for (UiReceiver.UpdateStatusListener listener : statusListeners) {
                    listener.onDroneGpsAccuracyUpdated(false, msg.arg1, msg.arg2);
                }
                break;
            case MSG_BATTERY_STATUS:
                for (UiReceiver.UpdateStatusListener listener : statusListeners) {
                    // arg1 is the current level and arg2 the time, both ints from
                    // UiReceiver.batteryStatus.
                    listener.onBatteryStatusUpdated(msg.arg1, msg.arg2);
                }
                break;
            case MSG_PHONE_GPS_ACCURATE:
                for (UiReceiver.UpdateStatusListener listener : statusListeners) {
                    listener.onPhoneGpsAccuracyUpdated(msg.arg1);
                }
                break;
            default:
                break;
        }

    }

    public void addStatusUpdateListener(UiReceiver.UpdateStatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusUpdateListener(UiReceiver.UpdateStatusListener listener) {
        statusListeners.remove(listener);
    }
}

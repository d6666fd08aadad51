/*
 * Called from native code, turning each callback into an Android Message and posting it to the
 * handler that owns that kind of event, so listener work runs on that handler's thread instead of
 * the caller's. GPS, battery, takeoff, magnetometer and warning events go to MainHandler.
 * Preflight results, flight state, firmware and parameter progress, firmware consistency and FS
 * GCS values each have their own handler. Numbers travel in arg1 and arg2, and flags or arrays
 * travel in a Bundle. The nested interfaces are the listener contracts those handlers call.
 */
package com.bralelix.hpc.link;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.bralelix.hpc.L;

import roboguice.RoboGuice;

/**
 * UIReceiver is a jni interface used for NDK messages
 */

@Singleton
public class UiReceiver {
    // Global Injected Modules

    @Inject
    MainHandler handler;
    @Inject
    PreflightChecksHandler preflightChecksHandler;
    @Inject
    FlightStateHandler flightStateHandler;
    @Inject
    FsGcsNotificationHandler fsGcsNotificationHandler;
    @Inject
    UpdateFirmware updateFirmware;
    @Inject
    GlobalNotificationHandler globalNotificationHandler;
    @Inject
    UpdateParameters updateParameters;

    @Inject
    UiReceiver(Context context) {
        L.i();
        // Members are injected before the native register call, so every handler field is already
        // set when native callbacks can begin.
        RoboGuice.getInjector(context).injectMembers(this);
        register();
    }

    // Native bindings

    private native void register();

    // GPS

    public void droneGpsAccuracy(boolean accurate, int hdop, int vdop) {
        Message msg = new Message();
        msg.arg1 = hdop;
        msg.arg2 = vdop;
        // One what code per accuracy state lets MainHandler tell them apart, while hdop and vdop
        // ride in arg1 and arg2.
        msg.what = accurate ? MainHandler.MSG_DRONE_GPS_ACCURATE
                : MainHandler.MSG_DRONE_GPS_NO_ACCURATE;
        handler.sendMessage(msg);
    }

    public void phoneGpsAccuracy(int accuracy) {
        Message msg = new Message();
        msg.arg1 = accuracy;
        msg.what = MainHandler.MSG_PHONE_GPS_ACCURATE;
        handler.sendMessage(msg);
    }

    public void takeOffFinished() {
        Message msg = new Message();
        msg.what = MainHandler.MSG_TAKE_OFF_FINISHED;
        handler.sendMessage(msg);
    }

    public void batteryStatus(int currentLevel, int time) {
        Message msg = new Message();
        msg.arg1 = currentLevel;
        msg.arg2 = time;
        msg.what = MainHandler.MSG_BATTERY_STATUS;
        handler.sendMessage(msg);
    }

    public void droneBatteryAlert(boolean alert_low) {
        Message msg = new Message();
        Bundle alert_lowdata = new Bundle();
        // The key must match the "alert_low" key MainHandler reads back.
        alert_lowdata.putBoolean("alert_low", alert_low);
        msg.setData(alert_lowdata);
        msg.what = MainHandler.MSG_DRONE_BATTERY_ALERT;
        handler.sendMessage(msg);
    }

    public void phoneGpsWarning(boolean raised, boolean cleared) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putBoolean("is_raised", raised);
        data.putBoolean("is_cleared", cleared);
        msg.setData(data);
        msg.what = MainHandler.MSG_PHONE_GPS_WARNING;
        handler.sendMessage(msg);
    }

    //State

    public void setState(int number) {
        Message msg = new Message();
        msg.arg1 = number;
        // On flightStateHandler, what 1 is a flight state, 2 an emergency state and 3 a failsafe
        // landing cause, each with the number in arg1.
        msg.what = 1;
        flightStateHandler.sendMessage(msg);
        L.w("State Received : " + number);
    }

    public void droneBadGpsQuality(boolean raised, boolean cleared) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putBoolean("is_raised", raised);
        data.putBoolean("is_cleared", cleared);
        msg.setData(data);
        msg.what = MainHandler.MSG_DRONE_BAD_GPS_QUALITY;
        handler.sendMessage(msg);
    }

    //MAGNETOMETER

    public void magnetometerCalibrationSuccess() {
        Message msg = new Message();
        msg.what = MainHandler.MSG_MAGNETOMETER_CALIBRATION_SUCCESS;
        handler.sendMessage(msg);
    }

    //Preflight checks

    public void preflightChecksResult(String[] checksResult) {
        Message msg = new Message();
        Bundle data = new Bundle();
        // PreflightChecksHandler reads the array back under the same "checks" key and does not
        // look at what, so no what code is set.
        data.putStringArray("checks", checksResult);
        msg.setData(data);
        preflightChecksHandler.sendMessage(msg);
    }

    //Firmware update

    public void firmwareUpdateNotification(int state, int progress) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = state;
        msg.arg2 = progress;
        updateFirmware.sendMessage(msg);
    }

    //Parameters update

    public void parametersUpdateNotification(int state, double percentage) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = state;
        // The cast truncates toward zero, so 57.9 percent arrives as 57; Message args hold only
        // ints.
        msg.arg2 = (int) percentage;
        updateParameters.sendMessage(msg);
    }

    // FAILSAFE

    public void failsafeLandingCause(int state) {

        L.w("FailsafeLanding EmergencyState Cause : " + state);
        Message msg = new Message();
        msg.arg1 = state;
        msg.what = 3;
        flightStateHandler.sendMessage(msg);

    }

    //Firmware consistency

    public void firmwareConsistencyStatus(int status) {
        Message msg = new Message();
        // On globalNotificationHandler, what 1 marks a firmware consistency status.
        msg.what = 1;
        msg.arg1 = status;
        globalNotificationHandler.sendMessage(msg);
        L.w("FIRMWARE_CCONSISTENCY_STATUS : " + status);

    }

    public void setEmergencyState(int number) {
        Message msg = new Message();
        msg.arg1 = number;
        msg.what = 2;
        flightStateHandler.sendMessage(msg);
        L.w("Emergency State\u00a0: " + number);
    }

    /**
     * The value is logged before the arrays are checked, so it reaches the log even when the
     * arrays don't match.
     */
    public void failsafeGcsParameterValue(int fsGcsValue, String[] options, String[] values) {

        L.w("PARAM_FS_GCS_ENABLE_CHNAGED : " + fsGcsValue);
        Message msg = new Message();
        msg.arg1 = fsGcsValue;
        Bundle mBundle = new Bundle();

        // Only option and value arrays of equal length are posted; otherwise an error is logged
        // and no message is sent, so listeners hear nothing about that value.
        if (options.length == values.length) {
            mBundle.putStringArray("options", options);
            mBundle.putStringArray("values", values);
            msg.setData(mBundle);
            msg.what = 1;
            fsGcsNotificationHandler.sendMessage(msg);
        } else L.e("Unable to read FS GCS options");

    }

    // Notification listeners

    public interface FlightStateListener {
        void onStateChanged(FlightStateHandlerInterface.State state);

        /**
         * Gives the emergency state together with the flight state named as its cause.
         */
        void onEmergencyStateChanged(FlightStateHandlerInterface.EmergencyState state, FlightStateHandlerInterface.State cause);
    }

    public interface PreflightChecksListener {
        /**
         * Receives the parsed snapshot; PreflightChecksHandler passes the same object to every
         * listener.
         */
        void onPreflightChecksResults(PreflightChecks checks);
    }

    public interface GlobalNotificationListener {
        void onFirmwareConsistencyReceived(int status);
    }

    public interface FsGcsNotificationListener {
        void onFsGcsDroneValueReceived(String[] options, String[] values, int fsGcsValue);
    }

    public interface UpdateStatusListener {
        /**
         * hdop and vdop are the ints passed to UiReceiver.droneGpsAccuracy.
         */
        void onDroneGpsAccuracyUpdated(boolean isAccurate, int hdop, int vdop);

        void onPhoneGpsAccuracyUpdated(int currentLevel);

        void onTakeOffFinished();

        void onBatteryStatusUpdated(int currentLevel, int time);

        void onDroneBatteryAlertUpdated(boolean alert_low);

        /**
         * Both flags come straight from the native call, so raised and cleared are not forced to
         * differ.
         */
        void onPhoneGpsWarningUpdated(boolean isRaised, boolean isCleared);

        void onDroneBadGpsQualityUpdated(boolean isRaised, boolean isCleared);

        void onMagnetometerCalibrationSuccess();
    }
}

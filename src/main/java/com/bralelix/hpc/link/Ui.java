/*
 * Java entry points into native code for user actions: the constructor calls the native create,
 * and each public method reports one button press or the magnetometer calibration request to the
 * native side.
 */
package com.bralelix.hpc.link;

import com.bralelix.hpc.L;

public class Ui {
    Ui() {
        L.i();
        create();
    }

    private native void create();

    public native void setTakeoffButtonIsPressed();

    public native void setLandButtonIsPressed();

    public native void setStartButtonIsPressed();

    public native void setPauseButtonIsPressed();

    public native void setStopButtonIsPressed();

    public native void setUploadButtonIsPressed();

    public native void setSkipButtonIsPressed();

    public native void setHeartBeatButtonIsPressed();

    public native void setKillButtonIsPressed();

    public native void requestMagnetoCalibration();

    public native void setEmergencyAckButtonIsPressed();

    public native void setComeToMeButtonIsPressed();
}

package com.bralelix.hpc.link;

import android.os.Handler;
import android.os.Message;

import com.google.inject.Singleton;

import java.util.LinkedList;
import java.util.List;

/**
 * Receives the drone's FS GCS parameter from UiReceiver (what 1: value in arg1, "options" and
 * "values" in the data) and tells the listeners.
 */
@Singleton
public class FsGcsNotificationHandler extends Handler {
    private final List<UiReceiver.FsGcsNotificationListener> listeners = new LinkedList<>();

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            for (UiReceiver.FsGcsNotificationListener listener : listeners) {
                listener.onFsGcsDroneValueReceived(msg.getData().getStringArray("options"),
                        msg.getData().getStringArray("values"), msg.arg1);
            }
        }
    }

    public void addListener(UiReceiver.FsGcsNotificationListener listener) {
        listeners.add(listener);
    }
}

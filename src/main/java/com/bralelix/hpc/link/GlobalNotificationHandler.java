package com.bralelix.hpc.link;

import android.os.Handler;
import android.os.Message;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives the global notifications UiReceiver sends (what 1 = firmware consistency in arg1) and
 * tells the listeners.
 */
@Singleton
public class GlobalNotificationHandler extends Handler {
    private final List<UiReceiver.GlobalNotificationListener> listeners = new LinkedList<>();
    /**
     * Null until the first firmware consistency arrives.
     */
    private Integer lastFirmwareConsistency = null;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            lastFirmwareConsistency = msg.arg1;
            for (UiReceiver.GlobalNotificationListener listener : new ArrayList<>(listeners)) {
                listener.onFirmwareConsistencyReceived(msg.arg1);
            }
        }
    }

    /**
     * With replayLast, the last firmware consistency received, if any, is given to the new
     * listener at once.
     */
    public void addListener(UiReceiver.GlobalNotificationListener listener, boolean replayLast) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (replayLast && lastFirmwareConsistency != null) {
            listener.onFirmwareConsistencyReceived(lastFirmwareConsistency);
        }
    }

    public void removeListener(UiReceiver.GlobalNotificationListener listener) {
        listeners.remove(listener);
    }
}

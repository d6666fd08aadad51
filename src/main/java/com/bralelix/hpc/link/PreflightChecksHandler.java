/*
 * Turns each incoming message's "checks" string array into a PreflightChecks, keeps it as the
 * latest result and passes it to every registered listener. addAndSendPreflightChecksListener also
 * replays the latest result to the new listener at once, so a listener registered after results
 * arrived still sees them.
 */
package com.bralelix.hpc.link;

import android.os.Handler;
import android.os.Message;

import com.google.inject.Singleton;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is in charge of notifying application components each time the drone send preflight checks results (pre-take off checks)
 */
@Singleton
public class PreflightChecksHandler extends Handler implements PreflightChecksHandlerInterface {
    /**
     * Static, so shared by all instances of this handler.
     */
    private static List<UiReceiver.PreflightChecksListener> listeners = new LinkedList<>();
    protected PreflightChecks lastChecks = null;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        PreflightChecks checks = new PreflightChecks(msg.getData().getStringArray("checks"));
        lastChecks = checks;
        send();
    }

    protected void send() {
        for (UiReceiver.PreflightChecksListener listener : listeners) {
            listener.onPreflightChecksResults(lastChecks);
        }
    }

    public void addPreflightChecksListener(UiReceiver.PreflightChecksListener listener) {
        listeners.add(listener);
    }

    public void addAndSendPreflightChecksListener(UiReceiver.PreflightChecksListener listener) {
        listeners.add(listener);

        // Skipped until the first message has arrived.
        if (lastChecks != null) listener.onPreflightChecksResults(lastChecks);
    }

    public void removePreflightChecksListener(UiReceiver.PreflightChecksListener listener) {
        listeners.remove(listener);
    }
}

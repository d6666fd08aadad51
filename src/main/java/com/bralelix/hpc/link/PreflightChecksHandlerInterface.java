/*
 * Declares the message entry point and listener registration of PreflightChecksHandler, so callers
 * can depend on these methods rather than on the Handler subclass.
 */
package com.bralelix.hpc.link;

import android.os.Message;

public interface PreflightChecksHandlerInterface {
    public void handleMessage(Message msg);

    public void addPreflightChecksListener(UiReceiver.PreflightChecksListener listener);

    public void addAndSendPreflightChecksListener(UiReceiver.PreflightChecksListener listener);

    public void removePreflightChecksListener(UiReceiver.PreflightChecksListener listener);
}

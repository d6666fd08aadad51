package com.bralelix.hpc.link;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Keeps the drone's FS GCS value (what the drone does when the phone link is lost), which picks
 * the connexion lost messages.
 */
@Singleton
public class FsGcsManager implements UiReceiver.FsGcsNotificationListener {
    private Integer value = 0;

    @Inject
    FsGcsManager(FsGcsNotificationHandler handler) {
        handler.addListener(this);
    }

    @Override
    public void onFsGcsDroneValueReceived(String[] options, String[] values, int fsGcsValue) {
        value = fsGcsValue;
    }

    public Integer getValue() {
        return value;
    }
}

/*
 * Holds one injected instance of each controller part and gives the service and screens access to
 * several of them. wakeUpAll must run before the parts are used: it initialises the drone link
 * with this hub and the device adapter, passes that link to the native side, starts the phone
 * sensors, GPS, firmware version tracking and preflight check logging, and starts the scheduler
 * last. stopSensors undoes the starting part. Connection listeners hear about link changes through
 * notifyConnected and notifyDisconnected. The service, once set, receives notification text and
 * the stop request.
 */
package com.bralelix.hpc.link;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.bralelix.hpc.HexoPlusService;
import com.bralelix.hpc.L;
import com.bralelix.hpc.scheduler.Scheduler;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hub of the controller's parts. wakeUpAll starts them (drone link, phone sensors, GPS, versions,
 * scheduler) and hands the drone link to the native controller.
 */
@Singleton
public class Factory {
    /**
     * Callbacks run by notifyConnected and notifyDisconnected, one call per registered listener
     * per event.
     */
    public interface ConnectionListener {
        void onConnected();

        void onConnectionLost();
    }

    @Inject private Ui ui;
    @Inject private UiReceiver uiReceiver;
    @Inject private FlightStateHandlerInterface flightStateHandler;
    @Inject private CameraMovementsLibrary movementsLibrary;
    @Inject private GpsReader gpsReader;
    @Inject private Scheduler scheduler;
    @Inject private IoManagerInterface ioManager;
    @Inject private DeviceAdapterInterface deviceAdapter;
    @Inject private Accelerometer accelerometer;
    @Inject private Compass compass;
    @Inject private Rotation rotation;
    @Inject private Barometer barometer;
    @Inject private VersionManager versionManager;
    @Inject private GlobalNotificationHandler globalNotificationHandler;
    @Inject private PreflightChecksHandlerInterface preflightChecksHandler;
    // Created here so that it listens before the drone sends its FS GCS value.
    @Inject private FsGcsManager fsGcsManager;

    /**
     * Set by the service and cleared by stopService; while it is null, updateNotificationSubText
     * does nothing.
     */
    private HexoPlusService service;
    private boolean awake = false;
    /**
     * A copy-on-write set keeps a listener added twice only once. A listener may add or remove
     * listeners during a notify loop, because each loop walks the snapshot taken when it began.
     */
    private final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();

    public Ui getUi() {
        return ui;
    }

    public UiReceiver getUiReceiver() {
        return uiReceiver;
    }

    public FlightStateHandlerInterface getFlightStateHandler() {
        return flightStateHandler;
    }

    public CameraMovementsLibrary getMovementsLibrary() {
        return movementsLibrary;
    }

    public GpsReader getGpsReader() {
        return gpsReader;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setService(HexoPlusService service) {
        this.service = service;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void notifyConnected() {
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
    }

    public void notifyDisconnected() {
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnectionLost();
        }
    }

    public void wakeUpAll() {
        L.i();
        // The link is initialised with this hub before setIoManager hands it to the native
        // controller.
        ioManager.Initialize(this, deviceAdapter);
        setIoManager(ioManager);
        accelerometer.Start();
        compass.Start();
        rotation.Start();
        barometer.init();
        gpsReader.Start();
        versionManager.initFirmwareVersion();
        // With true, a firmware consistency that arrived before this call is replayed at once, so
        // the version manager still gets it.
        globalNotificationHandler.addListener(versionManager, true);
        preflightChecksHandler.addPreflightChecksListener(new PreflightChecksLogger());
        // The scheduler starts only after the link and every sensor have started.
        scheduler.Start();
        awake = true;
    }

    /**
     * Does nothing unless wakeUpAll ran since the last stop, so the scheduler stores its CPU load
     * once per run.
     */
    public void stopSensors() {
        if (awake) {
            awake = false;
            accelerometer.Stop();
            compass.Stop();
            rotation.Stop();
            barometer.Stop();
            gpsReader.Stop();
            scheduler.Stop();
        }
    }

    /**
     * Returns false when no service runs, so the caller stops the sensors itself.
     */
    public boolean stopService() {
        if (service == null) {
            return false;
        }
        // The field is cleared before stop runs, so any call made during stop sees no service: a
        // second stopService returns false and updateNotificationSubText is skipped.
        HexoPlusService running = service;
        service = null;
        running.stop();
        return true;
    }

    public void updateNotificationSubText(String text) {
        if (service != null) {
            service.updateNotificationSubText(text);
        }
    }

    public native void requestPhoneDroneInitialization();

    private native void setIoManager(IoManagerInterface ioManager);
}

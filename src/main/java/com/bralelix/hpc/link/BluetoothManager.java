/*
 * Keeps a serial link to a paired device: the first bonded device whose name has a fixed prefix
 * and that lists the service UUID gets an RFCOMM socket, which is then connected. Initialize must
 * run first; it stores factory and adapter, searches for the device, builds the intent filter and
 * starts a timer retrying connect every three seconds. The caller registers the returned receiver
 * with that filter, and its broadcasts set the link state: the device's ACL connect stops the
 * timer and marks the link up 1200 ms later, while a disconnect or Bluetooth switching off marks
 * it down and restarts the timer.
 */
package com.bralelix.hpc.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.bralelix.hpc.L;
import com.bralelix.hpc.common.Flurry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@Singleton
public class BluetoothManager implements IoManagerInterface {
  private static final String drone_uuid 	= "00001101-0000-1000-8000-00805f9b34fb";
  private DeviceAdapterInterface deviceAdapter;
  private IntentFilter bluetoothIntentFilter;
  private static final long reconnectionDelayInMS = 3000;

  private BluetoothDevice device  = null;
  private BluetoothSocket socket  = null;
  private InputStream     inStream  = null;
  private OutputStream    outStream = null;
  private InputStreamReader stream = null;
  private boolean         socketOpen = false;
  /**
   * Set only through onConnect by the ACL-connected broadcast, not by socket.connect() succeeding,
   * and cleared by onDisconnect.
   */
  private boolean socketConnected = false;
  private Factory factory;

  private Timer connexionTimer;

  private BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
        // Any completed pairing rescans the bonded devices, since the new bond may be the device
        // looked for.
        if(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) ==
            BluetoothDevice.BOND_BONDED) {
          // Store BT Device paired
          findDevice();
        }
      } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) && isDrone(intent)) {
        Runnable runnable = new Runnable() {
          @Override
          public void run() {
            onConnect();
          }
        };

        // onConnect runs 1200 ms later on this Handler's looper thread; the retry timer is stopped
        // at once so it does not open another socket meanwhile.
        new Handler().postDelayed(runnable,1200);
        stopConnexionTimer();
      } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) && isDrone(intent)) {
        onDisconnect();
      } else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
        // Switching Bluetooth off is treated as a disconnect, which also restarts the retry timer;
        // switching it on rescans for the device.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
          // Bluetooth apparently switch off
          onDisconnect();
        } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
          findDevice();
        }
      }
    }
  };

  /**
   * The ACL broadcasts come for every device, a headset too; only the drone's change the link.
   */
  private boolean isDrone(Intent intent) {
    return device != null && device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
  }

  @Inject
  public BluetoothManager() {
    L.i();
  }

  private void createBluetoothIntentFilter() {
    bluetoothIntentFilter = new IntentFilter();
    bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
  }

  private void findDevice() {
    // Cleared first, so when no bonded device matches, device stays null, connect does nothing and
    // every ACL broadcast is ignored.
    device = null;
    for(BluetoothDevice d : deviceAdapter.getDevices()){
      // getName can return null, hence the check; only the first device matching both the name
      // prefix and the UUID is kept.
      if(d.getName() != null && d.getName().startsWith("HEXO+")) {
        if(findDeviceFromUUID(d)) {
          device = d;
          break;
        }
      }
    }
  }

  private boolean findDeviceFromUUID(BluetoothDevice btDevice) {
    // getUuids is null while the device's services are not cached.
    if (btDevice != null && btDevice.getUuids() != null) {
      for (ParcelUuid parcelUuid : btDevice.getUuids()) {
        if (drone_uuid.equalsIgnoreCase(getUuid(parcelUuid))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns an empty string for a null ParcelUuid or UUID, which never equals the service UUID.
   */
  private String getUuid(ParcelUuid parcelUuid) {
    String uuid = "";
    if (parcelUuid != null) {
      final UUID parcelUuidUUID = parcelUuid.getUuid();
      if (parcelUuidUUID != null) {
        uuid = parcelUuidUUID.toString();
      }
    }
    return uuid;
  }

  @Override
  public int Initialize(Factory factoryP,DeviceAdapterInterface deviceAdapterP) {
    L.i();

    factory = factoryP;
    deviceAdapter = deviceAdapterP;

    findDevice();
    createBluetoothIntentFilter();
    startConnexionTimer();
    return 0;
  }

  @Override
  public void Reconnect(){
    connect();
  }

  private boolean isRemoteDeviceFound() {
    return device != null;  
  }

  private boolean isBluetoothReadyToConnect() {
    return isRemoteDeviceFound() && deviceAdapter.isEnabled();  
  }

  private boolean isSocketOpen() {
    return socketOpen && (socket != null);
  }

  private boolean isSocketConnected() {
    return (socket != null) && socketConnected;
  }


  private void openSocket() {
    try {
      socket = device.createRfcommSocketToServiceRecord(UUID.fromString(drone_uuid));

      inStream = socket.getInputStream();
      outStream = socket.getOutputStream();
      stream = new InputStreamReader(inStream);

      socketOpen = true;
    } catch (IOException e) {
      socketOpen = false;
      L.e("Bluetooth Socket can't be opened",e);
    }
  }

  private void connectSocket() {
    if (isSocketOpen()) {
      try{
        deviceAdapter.cancelDiscovery();
        // Discovery is cancelled first because an ongoing discovery slows a connect; connect()
        // blocks until it succeeds or throws.
        socket.connect();
      }catch(IOException e){
        L.e("Unable to connect socket",e);
        // The next attempt opens a new socket, so this one is closed now.
        Close();
      } catch(NullPointerException npe) {
        L.e("Unable to connect socket",npe);
      }
    }
  }

  /**
   * Only logs warnings when no device is found or the adapter is off; from the timer this runs
   * every three seconds until the link is marked up.
   */
  public void connect() {
    if (isBluetoothReadyToConnect()) {
      openSocket();

      if(isSocketOpen())
        connectSocket();
    }

    warnIfNeeded();
  }

  private void warnIfNeeded() {
    if (! isRemoteDeviceFound()) L.w("No Device Found");
    if (! deviceAdapter.isSupported()) L.w("Device Does Not Support Bluetooth");
    if (! deviceAdapter.isEnabled()) L.w("Bluetooth is not activated");
    if (! isSocketOpen()) L.w("Socket can't be opened");
    if (! isSocketConnected()) L.w("Socket can't connect");
  }

  @Override
  public int Read(byte[] buffer,int size) {
    int res = 0;
    if (bluetoothIsUpAndRunning()) {
      try {
        // ready() reports whether input is available, so the read does not block when nothing has
        // arrived; then 0 is returned, as when the link is down or the read throws. Otherwise
        // read's count is returned, which is -1 at end of stream.
        if(stream.ready()) {
          res = inStream.read(buffer, 0, size);
        }
      } catch (IOException e) {
        L.e("Exception during read",e);
      }
    }
    return res;
  }

  @Override
  public int Write(byte[] buffer,int size) {
    if (bluetoothIsUpAndRunning()) {
      try {
        // The result is 0 whether the bytes were written, the link was down or the write threw.
        outStream.write(buffer, 0, size);
      } catch (IOException e) {
        L.e("Exception during write",e);
      }
    }
    return 0;
  }

  @Override
  public boolean bluetoothIsUpAndRunning() {
    return deviceAdapter.isEnabled() && isRemoteDeviceFound() && isSocketConnected();
  }

  @Override
  public int Close() {
    // socket is set to null only when its close succeeds; socketOpen and socketConnected keep
    // their values.
    if (socket != null) {
      try{
        inStream.close();
        outStream.close();
      } catch (IOException e1) { L.e("Unable to close streams",e1); }

      try {
        socket.close();
        socket = null;
      } catch (IOException e) {
        L.e("Unable to close socket",e);
      }
    }
    return 0;
  }

  @Override
  public boolean isDataAvailableForRead() {
    if (bluetoothIsUpAndRunning()) {
      try {
        if(inStream.available() > 0) return true;
      } catch (IOException e) {L.e("Unable to read inStream",e);}
    }
    return false;
  }

  private void onConnect() {
    socketConnected = true;
    factory.requestPhoneDroneInitialization();
    factory.notifyConnected();
    Flurry.event("Drone_Connected").log();
  }

  private void onDisconnect() {
    socketConnected = false;
    factory.notifyDisconnected();
    Flurry.event("Drone_Disconnected").log();
    startConnexionTimer();
  }

  @Override
  public IntentFilter getBluetoothIntentFilter() {
    return bluetoothIntentFilter;
  }

  @Override
  public BroadcastReceiver getBluetoothBroadcastReceiver() {
    return bluetoothBroadcastReceiver;
  }

  private void startConnexionTimer() {
    stopConnexionTimer();

    connexionTimer =	new Timer();
    TimerTask t = new TimerTask() {
      @Override
      public void run() {
        // Skips the attempt while discovery runs, when no device was found, or once the link is
        // up; runs on the Timer's own thread.
        if(!isSocketConnected() && BluetoothManager.this.isRemoteDeviceFound() && !deviceAdapter.isDiscovering()) {
          BluetoothManager.this.Reconnect();
        }
      }
    };

    connexionTimer.schedule(t,0,reconnectionDelayInMS);
  }

  private void stopConnexionTimer() {
    if(connexionTimer != null){
      connexionTimer.cancel();
      connexionTimer.purge();
      connexionTimer = null;
    }
  }
}

package com.bralelix.hpc.link;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * The drone link as the native controller and the service use it; BluetoothManager implements it
 * over RFCOMM.
 */
public interface IoManagerInterface {
    public int Initialize(Factory factory, DeviceAdapterInterface deviceAdapter);
    public void Reconnect();
    public int Read(byte[] buffer, int size);
    public int Write(byte[] buffer, int size);
    public boolean bluetoothIsUpAndRunning();
    public int Close();
    public boolean isDataAvailableForRead();
    public IntentFilter getBluetoothIntentFilter();
    public BroadcastReceiver getBluetoothBroadcastReceiver();
}

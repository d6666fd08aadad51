/*
 * Abstracts the adapter calls BluetoothManager makes; BtAdapter implements it over
 * BluetoothAdapter.
 */
package com.bralelix.hpc.link;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

public interface DeviceAdapterInterface {
  public Set<BluetoothDevice> getDevices();
  public boolean isSupported();
  public boolean isEnabled();
  public boolean isDiscovering();
  public void cancelDiscovery();
}

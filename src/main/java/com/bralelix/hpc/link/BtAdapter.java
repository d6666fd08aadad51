/*
 * Exposes the default Bluetooth adapter through DeviceAdapterInterface; the adapter is null on
 * hardware without Bluetooth, and every method checks isSupported so it then reports false or does
 * nothing.
 */
package com.bralelix.hpc.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

public class BtAdapter implements DeviceAdapterInterface {

  private BluetoothAdapter adapter;

  public BtAdapter(){
    adapter = BluetoothAdapter.getDefaultAdapter();
  }

  @Override
  public Set<BluetoothDevice> getDevices(){
    Set<BluetoothDevice> devices = null;
    if (isSupported()){
      devices =  adapter.getBondedDevices();
    }

    // Callers always get a set, empty when Bluetooth is unsupported or the adapter returns null.
    if(devices == null)
      devices = new HashSet<BluetoothDevice>();

    return devices;
  }

  @Override
  public boolean isSupported(){
    return adapter != null;
  }

  @Override
  public boolean isEnabled(){
    return isSupported() && adapter.isEnabled();
  }

  @Override
  public boolean isDiscovering(){
    return isSupported() && adapter.isDiscovering();
  }

  @Override
  public void cancelDiscovery(){
    if (isSupported())
      adapter.cancelDiscovery();
  }
}

/*
 * Progress event data for the Bluetooth scan that also carries the device behind the update.
 * BluetoothDeviceScanTask passes null for timer updates and the found device when a scan result
 * arrives.
 */
package com.bribero.jogtracker.service;

import android.bluetooth.BluetoothDevice;

import com.bribero.core.event.ProgressEventArgs;

public class BluetoothDeviceScanProgressEventArgs extends ProgressEventArgs {
  public BluetoothDevice getBluetoothDevice() {
    return bluetoothDevice;
  }

  public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
    this.bluetoothDevice = bluetoothDevice;
  }

  /**
   * Package-private, so classes in this package can also set it directly.
   */
  BluetoothDevice bluetoothDevice;

  public BluetoothDeviceScanProgressEventArgs(String message, 
                                         int currentProgress,
                                         int maxProgress,
                                         BluetoothDevice bluetoothDevice) {
    super(message, currentProgress, maxProgress);
    setBluetoothDevice(bluetoothDevice);
  }
}

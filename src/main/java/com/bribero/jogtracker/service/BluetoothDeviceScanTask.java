/*
 * Runs a Bluetooth Low Energy scan for a fixed ten-second period on an AsyncTask. It reports
 * elapsed time and each found device through onProgress, and the outcome through onCompleted.
 * doInBackground starts the scan with scanLeDevice, then polls the scanning flag, which a delayed
 * Handler runnable clears when the period ends; cancellation stops the scan early. updateProgress
 * is shared by the polling loop, which passes a null device, and by the scan callback, which
 * passes the found device. Construct the task on a thread with a Looper, because the Handler
 * created there runs the stop runnable.
 */
package com.bribero.jogtracker.service;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.bribero.core.event.Event;
import com.bribero.core.os.AsyncTaskResult;

import java.util.UUID;

public class BluetoothDeviceScanTask extends AsyncTask<Void, BluetoothDeviceScanProgressEventArgs, AsyncTaskResult<Boolean>> {

  private Context context;
  private long startTime = 0;
  private Handler handler;

  /**
   * Scan length in milliseconds; also sent as the maximum progress value.
   */
  private static final long SCAN_PERIOD = 10000;
  /**
   * Read by the background loop and written by the Handler runnable and by scanLeDevice.
   */
  private boolean scanning;
  private BluetoothManager bluetoothManager;
  private BluetoothAdapter bluetoothAdapter;

  private UUID[] gattCharacteristicUUIDs;

  private Event<BluetoothDeviceScanProgressEventArgs> onProgress = new Event<BluetoothDeviceScanProgressEventArgs>();
  private Event<AsyncTaskResult<Boolean>> onCompleted = new Event<AsyncTaskResult<Boolean>>();

  public Event<BluetoothDeviceScanProgressEventArgs> getOnProgress() {
    return onProgress;
  }

  public Event<AsyncTaskResult<Boolean>> getOnCompleted() {
    return onCompleted;
  }

  // Device scan callback.
  private BluetoothAdapter.LeScanCallback leScanCallback =
      new BluetoothAdapter.LeScanCallback() {

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
      // Each advertisement publishes progress carrying its device, so a device seen several times
      // is reported several times.
      updateProgress(device);
    }
  };


  public BluetoothDeviceScanTask(Context context, UUID[] gattCharacteristicUUIDs) {
    this.context = context;
    this.gattCharacteristicUUIDs = gattCharacteristicUUIDs;
    // The no-argument Handler binds to the constructing thread's Looper, and the stop runnable
    // posted in scanLeDevice runs there.
    this.handler = new Handler();
  }

  @Override
  protected AsyncTaskResult<Boolean> doInBackground(Void... arguments) {
    try {
      startTime = System.currentTimeMillis();
      updateProgress(null);

      scanLeDevice(true);
      // Polls every 250 ms, publishing elapsed time, until the delayed runnable clears scanning or
      // the task is cancelled. If scanLeDevice returned without starting a scan, scanning is still
      // false and the loop is skipped.
      while(scanning && !isCancelled()) {
        Thread.sleep(250);
        updateProgress(null);
      }
      if (isCancelled()) {
        scanLeDevice(false);
      }
      updateProgress(null);
      // Reports true even when the permission was missing or the adapter could not be obtained,
      // because scanLeDevice returns quietly in those cases.
      return new AsyncTaskResult<Boolean>(true);
    }
    catch (Exception e) {
      return new AsyncTaskResult<Boolean>(e);
    }
  }

  @Override
  protected void onProgressUpdate(BluetoothDeviceScanProgressEventArgs... progress) {
    getOnProgress().notifyListeners(this, progress[0]);
    super.onProgressUpdate(progress);
  }

  @Override
  protected void onPostExecute(AsyncTaskResult<Boolean> result) {
    // Both normal completion and cancellation raise onCompleted on the UI thread, so listeners
    // must tell the two apart from the result itself.
    getOnCompleted().notifyListeners(this, result);
  }

  @Override
  protected void onCancelled(AsyncTaskResult<Boolean> result) {
    getOnCompleted().notifyListeners(this, result);
  }

  private void scanLeDevice(final boolean enable) throws Exception {
    // On Android 12 and later, scanning needs the BLUETOOTH_SCAN runtime permission; without it,
    // nothing is started.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && 
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
      // do nothing
    }
    else {
      try {
        getAdapter(context);
      }
      catch (Exception e) {
        // Adapter errors, such as Bluetooth being disabled, are dropped here, so no scan starts
        // and doInBackground still finishes normally.
        return;
      }
      if (enable) {
        // Stops scanning after a pre-defined scan period.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            scanning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && 
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
              // do nothing
            }
            else {
              bluetoothAdapter.stopLeScan(leScanCallback);
            }
          }
        }, SCAN_PERIOD);

        scanning = true;
        // A non-null UUID array limits the scan to devices advertising those UUIDs; null scans for
        // all devices.
        if (gattCharacteristicUUIDs != null) {
          bluetoothAdapter.startLeScan(gattCharacteristicUUIDs, leScanCallback);
        }
        else {
          bluetoothAdapter.startLeScan(leScanCallback);
        }
      } 
      else {
        scanning = false;
        bluetoothAdapter.stopLeScan(leScanCallback);
      }
    }
  }

  /**
   * Caches the manager and the adapter in fields, so the BLE-support and manager checks run only
   * until an adapter has been stored.
   */
  private BluetoothAdapter getAdapter(Context context) throws Exception {
    if (this.bluetoothAdapter == null) {
      if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        throw new Exception("Bluetooth Low Energy not present");
      }

      // Initializes a Bluetooth adapter through BluetoothManager.
      if (bluetoothManager == null) {
        bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
          throw new Exception("Bluetooth not present");
        }
      }
      if (bluetoothAdapter == null) {
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
          throw new Exception("Bluetooth not present");
        }
        else {
          if (!bluetoothAdapter.isEnabled()) {
            throw new Exception("Bluetooth disabled");
          }
        }
      }
    }
    return this.bluetoothAdapter;
  }

  private void updateProgress(BluetoothDevice bluetoothDevice) {
    // Progress is elapsed milliseconds against SCAN_PERIOD. For example, 2500 ms into the scan
    // gives 2500 of 10000, and the final update can slightly exceed the maximum.
    publishProgress(new BluetoothDeviceScanProgressEventArgs("", (int)(System.currentTimeMillis() - startTime), (int)SCAN_PERIOD, bluetoothDevice));
  }
}

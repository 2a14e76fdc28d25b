package com.bribero.biomonitor;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.bribero.core.bluetooth.BluetoothUtil;

/**
 * BioMonitor implementation exclusively for Bluetooth Low Energy
 * compatible heart rate monitoring devices.
 * This implementation is intended for standard Bluetooth Low Energy
 * profile compliant devices.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLowEnergyService implements BioMonitor {
	/**
	 * Logcat tag for the GATT state change log line.
	 */
	private final static String TAG = "BluetoothLowEnergyService";

	// Bit in the heart rate measurement flags byte selecting the 16-bit value format
	private static final int FLAG_HEART_RATE_FORMAT_UINT16 = 0x01;

	private String mDeviceName;
	private String mDeviceAddress;

	/**
	 * Null until the first connect and again after close; connect reuses a non-null client with
	 * connect() instead of opening a new link.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
	private Context mContext;
	/**
	 * Set during service discovery and left null if no discovered service has the heart rate
	 * measurement characteristic; the request and cancel methods then do nothing.
	 */
	private BluetoothGattCharacteristic mHeartRateMeasurementCharacteristic;

	// Device connect call back
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Every state change is forwarded to listeners, on the thread the callback runs on,
        // whatever the status value, and before service discovery starts.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        	Log.d(TAG, "onConnectionStateChange: status = " + status + ", newState = " + newState);
    		BioMonitorStatusManager.notifyConnectionStateChanged(gattDeviceStateToBioMonitorDeviceState(newState));
            // Services can only be discovered on a live link; onServicesDiscovered then turns on
            // heart rate notifications.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
            	// Attempts to discover services after successful connection.
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Each pass overwrites the field, so if no service has the characteristic it ends up
            // null.
            for (BluetoothGattService gattService : gatt.getServices()) {
            	// Find the heart rate measurement service, and attempt to get notifications
            	mHeartRateMeasurementCharacteristic = gattService.getCharacteristic(BluetoothUtil.UUID_HEART_RATE_MEASUREMENT);
            	if(mHeartRateMeasurementCharacteristic != null) {
            		requestHeartRateUpdates();
            		// Stop at the first match so notifications are turned on only once.
            		break;
            	}
            }
        }
        
        // Only successful reads are parsed.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // For all characteristics not associated with notifications.
            if (status == BluetoothGatt.GATT_SUCCESS)
            	parseCharacteristic(characteristic);
        }

        // Notifications carry no status, so every one is parsed.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // For all characteristics associated with notifications.
            parseCharacteristic(characteristic);
        }
    };

	/**
	 * Constructor
	 * @param name Device name
	 * @param address Device address
	 */
	public BluetoothLowEnergyService(String name, String address){
		mDeviceName = name;
		mDeviceAddress = address;
	}
	
	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#connect(android.content.Context)
	 */
	public void connect(Context c) throws BioMonitorException {
		// A null or empty address fails with ERROR_DEVICE_NOT_FOUND before any Bluetooth call is
		// made.
		if(mDeviceAddress == null || mDeviceAddress.equals(""))
			throw new BioMonitorException(BioMonitorException.ERROR_DEVICE_NOT_FOUND);

		// Needed by getAdapter and connectGatt below.
		mContext = c;
		
		// Get the default adapter
		getAdapter();
		
		// Establish link to GATT server on remote device, without auto-connect
		if(mBluetoothGatt == null) {
			// autoConnect false makes a single direct connection attempt rather than waiting in
			// the background for the device to come into range.
			mBluetoothGatt = mBluetoothAdapter
				.getRemoteDevice(mDeviceAddress)
				.connectGatt(mContext, false, mGattCallback);
		} else {
	        // Reconnect the existing GATT client
	        mBluetoothGatt.connect();
		}
	}

	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#disconnect()
	 */
	public void disconnect() throws BioMonitorException {
		// Notifications are turned off before disconnect() so the descriptor write is issued while
		// the link is still up. close() must still be called to release the client.
		if(mBluetoothGatt != null) {
			// Disables heart rate notifications
			cancelHeartRateUpdates();
			// Disconnects an existing connection or cancel a pending connection
			mBluetoothGatt.disconnect();
		}
	}

	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#close()
	 */
	public void close() throws BioMonitorException {
		// After using a given BLE device, the app must call this method to ensure resources are released properly.
		if(mBluetoothGatt != null) {
	        // A closed client cannot be reused; clearing it makes the next connect call
	        // connectGatt again.
	        mBluetoothGatt.close();
	        mBluetoothGatt = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#getMonitorTypeCode()
	 */
	public String getMonitorTypeCode() {
		return BioMonitorToolkit.MONITOR_TYPE_BTLE;
	}

	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#getDeviceName()
	 */
	public String getDeviceName() {
		return mDeviceName;
	}

	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#getDeviceAddress()
	 */
	public String getDeviceAddress() {
		return mDeviceAddress;
	}

	/**
	 * Get the active Bluetooth adapter.
	 * 
	 * @return BluetoothAdapter The device's default adapter.
	 * @throws BioMonitorException 
	 */
	private BluetoothAdapter getAdapter() throws BioMonitorException {
		// Once an adapter has been stored, later calls return it without repeating the checks
		// below.
		if (mBluetoothAdapter == null) {
			// Make sure we have BTLE on the device
			if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// The order of the checks decides the error code: no BLE feature, then no
				// Bluetooth service or adapter, then Bluetooth disabled.
				throw new BioMonitorException(BioMonitorException.ERROR_BTLE_NOT_PRESENT);
			}
			
			if(mBluetoothManager == null) {
				// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		        // BluetoothAdapter through BluetoothManager.
		        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		        if (mBluetoothManager == null) {
		            throw new BioMonitorException(BioMonitorException.ERROR_BT_NOT_PRESENT);
		        }
			}
			
	        if(mBluetoothAdapter == null) {
				BluetoothAdapter adapter = mBluetoothManager.getAdapter();
				if (adapter == null) {
					throw new BioMonitorException(BioMonitorException.ERROR_BT_NOT_PRESENT);
				} else if (adapter.isEnabled() == false) {
					throw new BioMonitorException(BioMonitorException.ERROR_BT_DISABLED);
				}
				mBluetoothAdapter = adapter;
	        }
		}
		
		return mBluetoothAdapter;
	}
	
	/**
	 * Parses a characteristic that has notified a value change.
	 * Currently only supports Heart Rate Measurement characteristics.
	 * @param characteristic Characteristic that holds the new value.
	 */
	private void parseCharacteristic(BluetoothGattCharacteristic characteristic) {
		if(BluetoothUtil.UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // The first byte of the measurement value holds the flags
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // Bit 0 of the flags byte picks the width of the value at offset 1. For example, bytes
            // 00 48 give 72 as UINT8, and bytes 01 48 00 give 72 as a little-endian UINT16.
            int format;
            if ((flag & FLAG_HEART_RATE_FORMAT_UINT16) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            // A UINT16 reading above 32767 becomes negative after shortValue.
            final short heartRate = characteristic.getIntValue(format, 1).shortValue();
            BioMonitorStatusManager.notifyHeartRateReceived(heartRate);
		}
	}
	
	/**
	 * Sends a request to the remote device to start updating the host device 
	 * with the heart rate measurement every time it becomes available.
	 * The client will know that the heart rate has been updated
	 * through a notification event.
	 */
	private void requestHeartRateUpdates() {
		// Both steps are needed. setCharacteristicNotification only routes incoming notifications
		// to the callback, and the device sends them only after ENABLE_NOTIFICATION_VALUE is
		// written to its client characteristic configuration descriptor.
		if(mBluetoothGatt != null && mHeartRateMeasurementCharacteristic != null) {
            // Enable local notifications
            mBluetoothGatt.setCharacteristicNotification(mHeartRateMeasurementCharacteristic, true);
            // Enables remote notifications
            BluetoothGattDescriptor descriptor = mHeartRateMeasurementCharacteristic.getDescriptor(BluetoothUtil.UUID_CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
		}
	}
	
	/**
	 * Cancels heart rate measurement updates from the remote device.
	 */
	private void cancelHeartRateUpdates() {
		// Does nothing if services have not been discovered or no heart rate characteristic was
		// found.
		if(mBluetoothGatt != null && mHeartRateMeasurementCharacteristic != null) {
            // Disable local notifications
            mBluetoothGatt.setCharacteristicNotification(mHeartRateMeasurementCharacteristic, false);
            // Disable remote notifications
            BluetoothGattDescriptor descriptor = mHeartRateMeasurementCharacteristic.getDescriptor(BluetoothUtil.UUID_CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Converts Gatt server Device State to BioMonitor Device State.
	 * @param gattState GATT server device state.
	 * @return BioMonitor device state.
	 */
	private int gattDeviceStateToBioMonitorDeviceState(int gattState) {
        // Any other GATT state maps to STATE_NONE, which listeners receive as a disconnect.
        switch(gattState) {
        case BluetoothProfile.STATE_CONNECTED: return BioMonitorStatusManager.STATE_CONNECTED;
        case BluetoothProfile.STATE_CONNECTING: return BioMonitorStatusManager.STATE_CONNECTING;
        case BluetoothProfile.STATE_DISCONNECTED: return BioMonitorStatusManager.STATE_DISCONNECTED;
        case BluetoothProfile.STATE_DISCONNECTING: return BioMonitorStatusManager.STATE_DISCONNECTING;
    	default: return BioMonitorStatusManager.STATE_NONE;
        }
	}

	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#setTime()
	 */
	public void setTime() throws BioMonitorException {
		// Not implemented
	}

	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#setHrInterval(byte)
	 */
	public void setHrInterval(byte hrInterval) throws BioMonitorException {
		// Not implemented
	}

	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#getSerialNumber()
	 */
	public void getSerialNumber() throws BioMonitorException {
		// Not implemented
	}

	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#setSerialNumber(long)
	 */
	public void setSerialNumber(long serialNum) throws BioMonitorException {
		// Not implemented
	}

	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#getUserID()
	 */
	public void getUserID() throws BioMonitorException {
		// Not implemented
	}

	/* (non-Javadoc)
	 * @see com.bribero.biomonitor.BioMonitor#setUserID(java.lang.String)
	 */
	public void setUserID(String uid) throws BioMonitorException {
		// Not implemented
	}

}

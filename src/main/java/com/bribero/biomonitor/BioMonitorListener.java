package com.bribero.biomonitor;

/**
 * Event listener for BioMonitor events.
 */
public interface BioMonitorListener {
	/**
	 * Notify listeners that a serial number has been received.
	 * @param serialNumber Serial number value
	 */
	void onSerialNumberReceived(long serialNumber);
	
	/**
	 * Notify listeners that the device is listening.
	 */
	void onDeviceListen();

	/**
	 * Notify listeners that the device 
	 * is attempting to establish a connection.
	 */
	void onDeviceConnecting();

	/**
	 * Notify listeners that the device has just connected
	 */
	void onDeviceConnected();
	
	/**
	 * Notify listeners that the device is in the process of disconnecting
	 */
	void onDeviceDisconnecting();
	
	/**
	 * Notify listeners that the device has disconnected
	 */
	void onDeviceDisconnected();

	/**
	 * Notify listeners that a user ID value has been received.
	 * @param uid User ID string
	 */
	void onUserIdReceived(String uid);

	/**
	 * Notify listeners that a heart rate value has been received.
	 * @param heartRate Heart rate value
	 */
	void onHeartRateReceived(short heartRate);
}

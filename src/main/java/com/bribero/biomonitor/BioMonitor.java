package com.bribero.biomonitor;

import android.content.Context;

/**
 * Bio Monitor interface.
 * All heart rate monitoring devices must
 * implement this interface.
 */
public interface BioMonitor {
	
	/**
	 * Connect to the monitoring device.
	 * 
	 * @param c Context in which to do work.
	 * @throws BioMonitorException
	 */
	void connect(Context c) throws BioMonitorException;
	
	/**
	 * Disconnect from the monitoring device.
	 * @throws BioMonitorException
	 */
	void disconnect() throws BioMonitorException;
	
	/**
	 * Close connection and perform any necessary cleanup.
	 * @throws BioMonitorException
	 */
	void close() throws BioMonitorException;

	/**
	 * Set the heart rate monitor interval.
	 * 
	 * @param hrInterval Interval value
	 * @throws BioMonitorException
	 */
	void setHrInterval(byte hrInterval) throws BioMonitorException;

	/**
	 * Set the time for the monitor to the current system time of the device.
	 * @throws BioMonitorException
	 */
	void setTime() throws BioMonitorException;

	/**
	 * Get the user id of the monitor.
	 * @throws BioMonitorException
	 */
	void getUserID() throws BioMonitorException;
	
    /**
     * Set the user id of the monitor.
     * 
     * @param uid User ID string
     * @throws BioMonitorException
     */
	void setUserID(String uid) throws BioMonitorException;

	/**
	 * Get the serial number of the monitoring device.
	 * @throws BioMonitorException
	 */
	void getSerialNumber() throws BioMonitorException;
	
	/**
	 * Set the serial number of the monitoring device.
	 * 
	 * @param serialNum Serial number value
	 * @throws BioMonitorException
	 */
	void setSerialNumber(long serialNum) throws BioMonitorException;

	/**
	 * Get the monitor type code for this device.
	 * @return Monitor type code string (i.e. "SmartHR") 
	 */
	String getMonitorTypeCode();
	
	/**
	 * Gets the name of the device.
	 * 
	 * @return Device name string
	 */
	String getDeviceName();

	/**
	 * Get the device address.
	 * 
	 * @return Device address string
	 */
	String getDeviceAddress();
}

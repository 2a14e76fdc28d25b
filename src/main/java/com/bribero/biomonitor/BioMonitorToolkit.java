package com.bribero.biomonitor;

/**
 * Holds constants for working with BioMonitors.
 */
public class BioMonitorToolkit {
	/**
	 * BioMonitor type code for SmartHR device.
	 */
	public static final String MONITOR_TYPE_SMARTHR = "SmartHR";
	
	/**
	 * BioMonitor type code for Bluetooth Low Energy 
	 * compatible device.
	 */
	public static final String MONITOR_TYPE_BTLE = "BluetoothLowEnergy";
	
	/**
	 * BioMonitor type code for no device selected.
	 */
	public static final String MONITOR_TYPE_NONE = "None";

	/**
	 * Array containing all supported device types
	 */
	public static String[] MONITOR_TYPES = {
		MONITOR_TYPE_NONE,
		MONITOR_TYPE_BTLE,
		MONITOR_TYPE_SMARTHR,
	};
}

package com.bribero.biomonitor;

import android.os.Build;

import com.bribero.core.app.AppUtil;
import com.alreno.smarthr.SmartHrService;

/**
 * Factory class to create instances of BioMonitor interface.
 */
public class BioMonitorFactory {
	/**
	 * Create an instance of a BioMonitor interface.
	 * 
	 * @param className Monitor type code of the BioMonitor implementation.
	 * @param deviceName Name of the device.
	 * @param deviceAddress Device address.
	 * @return BioMonitor implementation, or <code>null</code>
	 * if there is no BioMonitor associated with the specified type code.
	 */
	public static BioMonitor createBioMonitor(String className, String deviceName, String deviceAddress) {
		// The BLE type needs API level 18 (JELLY_BEAN_MR2), and on older SDKs it returns null like
		// an unknown code. className must not be null, since equals is called on it.
		if(className.equals(BioMonitorToolkit.MONITOR_TYPE_BTLE) && 
				AppUtil.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return new BluetoothLowEnergyService(deviceName, deviceAddress);
		} else if(className.equals(BioMonitorToolkit.MONITOR_TYPE_SMARTHR))
			return new SmartHrService(deviceName);
		else 
			return null;
	}
}

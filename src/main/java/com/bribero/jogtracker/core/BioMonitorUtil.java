/*
 * Builds the choices for heart-rate monitor settings: the type codes the device can use, their
 * display names from string resources, and the paired Bluetooth device names with a leading none
 * entry.
 */
package com.bribero.jogtracker.core;

import android.content.Context;

import com.bribero.core.bluetooth.BluetoothUtil;
import com.bribero.jogtracker.R;

import java.util.ArrayList;

public class BioMonitorUtil 
{
	public static String TypeCodeToName(Context context, String code)
	{
		// A code without a matching resource is returned as given, and a null code throws
		// NullPointerException in the string switch.
		switch(code)
		{
			case "None":
				return context.getString(R.string.bioMonitorNone);
				
			case "BluetoothLowEnergy":
				return context.getString(R.string.bioMonitorBTLE);
				
			case "SmartHR":
				return context.getString(R.string.bioMonitorSmartHR);
				
			default:
				return code;  //put the code right in the friendly name.
		}
	}
	
	public static String[] getMonitorTypeCodes(Context context)
	{
		ArrayList<String> monitors = new ArrayList<String>();
		// None is always first and SmartHR always last. BluetoothLowEnergy sits between them only
		// when it is supported, so positions differ across devices.
		monitors.add("None");		
				
		if(FeatureSet.isBluetoothLowEnergyAvailable(context))
		{
			monitors.add("BluetoothLowEnergy");
		}
		
		monitors.add("SmartHR");

		return monitors.toArray(new String[monitors.size()]);
	}
	
	public static String[] getMonitorTypeNames(Context context, String[] typeCodes)
	{
		String names[] = new String[typeCodes.length];
		
		int i = 0;
		for(String typeCode : typeCodes)
		{
			names[i] = TypeCodeToName(context, typeCode);
			i++;
		}
		
		return names;
	}
	
	public static String[] getMonitorDeviceNames(Context context)
	{
		String pairedDeviceNames[] = BluetoothUtil.getPairedDeviceNames();
		
		// Slot 0 holds the none label and the paired names follow, shifted by one, so two paired
		// devices give an array of three.
		String deviceNames[] = new String[pairedDeviceNames.length + 1];
		deviceNames[0] = context.getString(R.string.bioMonitorDeviceNameNone);
		
		for(int i = 0; i < pairedDeviceNames.length; i++)
		{
			deviceNames[i+1] = pairedDeviceNames[i];
		}
		
		return deviceNames;
	}
}

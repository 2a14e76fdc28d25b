/*
 * Reports whether a default Bluetooth adapter exists and lists bonded device names. It also builds
 * 128-bit GATT UUIDs from 16-bit values, as the two constants here do.
 */
package com.bribero.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;
import java.util.UUID;

public class BluetoothUtil {
	
	public final static UUID UUID_HEART_RATE_MEASUREMENT =
			getGattCharacteristicUUID(0x2A37);
	
	public final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG =
			getGattCharacteristicUUID(0x2902);
	
	/**
	 * Returns an empty array when there is no adapter; otherwise one name per bonded device, in
	 * the set's iteration order.
	 */
	public static String[] getPairedDeviceNames() {
		String[] names = new String[0];
		
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			final Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			
			names = new String[pairedDevices.size()];
			int itemIndex = 0;
			for (final BluetoothDevice device : pairedDevices)
				names[itemIndex++] = device.getName();
		}
		
		return names;
	}
	
	public static boolean deviceSupportsBluetooth() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}
	
	public static UUID getGattCharacteristicUUID(final int characteristic) {
		// The value becomes four hex digits in the base UUID, so 0x2A37 yields
		// 00002a37-0000-1000-8000-00805f9b34fb.
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", characteristic));
	}
}

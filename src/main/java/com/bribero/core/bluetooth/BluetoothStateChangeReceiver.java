/*
 * Logs each Bluetooth adapter state change it receives, turning the previous and new state codes
 * from the intent extras into readable words.
 */
package com.bribero.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothStateChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "BluetoothStateChangeReceiver";
	
	@Override
	public void onReceive (Context context, Intent intent) {
		// A missing extra reads as 0, which is reported as "<unknown>", like any code outside 10
		// to 13.
		final int prevState = intent.getExtras().getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);
		final int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
		
		Log.d(TAG, "Bluetooth State: " + getStateDescription(prevState) + " ==> " + getStateDescription(state));
	}
	
	private String getStateDescription(int state) {
		switch (state) {
		case 10:
			return "Off";
		case 11:
			return "Turning on";
		case 12:
			return "On";
		case 13:
			return "Turning off";
		default:
			return "<unknown>";
		}
	}
}

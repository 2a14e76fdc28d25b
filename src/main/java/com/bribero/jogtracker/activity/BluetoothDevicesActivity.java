/*
 * Lets the user pick a Bluetooth device and hands the choice back to the activity that started it.
 * onCreate reads two launch extras, whether to list low-energy devices and a list of GATT
 * characteristic UUIDs, and passes them to the device-list fragment declared in the layout. When
 * that fragment reports a click, the device name and address go back as result extras with
 * RESULT_OK and the activity finishes.
 */
package com.bribero.jogtracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bribero.jogtracker.R;
import com.bribero.jogtracker.fragment.BluetoothDevicesFragment;

import java.util.ArrayList;
import java.util.UUID;

public class BluetoothDevicesActivity extends AppCompatActivity
		implements BluetoothDevicesFragment.OnFragmentInteractionListener {

	/**
	 * The key string differs from the constant's name, so launchers must use the constant rather
	 * than a literal.
	 */
	public static final String SHOW_BTLE_DEVICES = "SHOW_BLE_DEVICES";
	private static final String GATT_CHARACTERISTIC_UUIDS = "GATT_CHARACTERISTIC_UUIDS";
	public final static String DEVICE_NAME = "DEVICE_NAME";
	public final static String DEVICE_ADDRESS = "DEVICE_ADDRESS";

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	///////////////////////////////////////////////////////////////////////
	// Lifecycle and data management methods
	///////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is being created.
		setContentView(R.layout.btdevices);
		setWindowInsets();

		if (getSupportActionBar() != null) {
			// Sets the navigation logo
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setLogo(R.drawable.logo);
		}

		// Defaults used when the intent has no extras: classic devices only, and an empty list
		// that becomes a zero-length array.
		boolean showBLEDevices = false;
		ArrayList<UUID> UUIDList = new ArrayList<>();
		// Get the extra data from the Intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			showBLEDevices = extras.getBoolean(SHOW_BTLE_DEVICES);
			// Returns null when extras exist but hold no UUID list, so the fragment then receives
			// a null array rather than an empty one.
			UUIDList = (ArrayList<UUID>) extras.getSerializable(GATT_CHARACTERISTIC_UUIDS);
		}
		UUID UUIDs[] = null;
		if (UUIDList != null) {
			// Copied element by element because the fragment setter takes an array, not a list.
			UUIDs = new UUID[UUIDList.size()];
			for (int index = 0; index < UUIDList.size(); index++)
				UUIDs[index] = UUIDList.get(index);
		}

		// Pass the parameters to the fragment
		BluetoothDevicesFragment fragment = (BluetoothDevicesFragment) getSupportFragmentManager()
				.findFragmentById(R.id.btdevices_btdevices_fragment);
		// The fragment comes from the layout, so this guards against that lookup failing.
		if (fragment != null) {
			fragment.setShowBluetoothLowEnergyDevices(showBLEDevices);
			fragment.setGattCharacteristicUUIDs(UUIDs);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onBluetoothDeviceClick(BluetoothDevicesFragment fragment, String deviceName,
									   String deviceAddress) {
		Intent returnIntent = new Intent();
		// The caller's onActivityResult reads these two keys back from the returned intent's
		// extras.
		returnIntent.putExtra(DEVICE_NAME, deviceName);
		returnIntent.putExtra(DEVICE_ADDRESS, deviceAddress);

		this.setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	///////////////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////////////

	private void setWindowInsets() {
		RelativeLayout rootLayout = findViewById(R.id.btdevices_root_layout);

		ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> {
			// Padding is only applied from Android Q, since toPlatformInsets needs that level;
			// below it the insets are still consumed, with no padding.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Insets paddingInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).toPlatformInsets();
				v.setPadding(paddingInsets.left, paddingInsets.top, paddingInsets.right, paddingInsets.bottom);
			}
			// Consuming the insets stops child views from padding for the system bars a second
			// time.
			return WindowInsetsCompat.CONSUMED;
		});
	}
}

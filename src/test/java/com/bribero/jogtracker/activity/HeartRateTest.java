/*
 * Tests a Bluetooth heart-rate monitor from choosing it in the settings to its readings landing in
 * a jog. Setup grants every permission, turns on Bluetooth LE with one paired device named
 * `SMART_HR`, and then starts the service. The recording tests set the monitor preferences and
 * start a jog through `RecordJogTest.startJog`. They then reach into the service by reflection for
 * the socket or GATT object and feed it data through Robolectric's shadows. Readings are read back
 * through the service binder. Because the jog's heart-rate log is filled on a timer, those tests
 * advance the main looper's clock before checking it. Rows in the settings screen are driven
 * through `SettingsTest`'s helpers.
 */
package com.bribero.jogtracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bribero.core.bluetooth.BluetoothUtil;
import com.bribero.jogtracker.AppHost;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.JogTrackerService;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;

/** A heart-rate monitor picked in the settings and read during a jog; Robolectric's Bluetooth stands in for it. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {
	/**
	 * Name given to the paired device in setup; it must show in the device list and be saved as
	 * the chosen device name.
	 */
	private static final String SMART_HR = "SmartHR-1";
	/**
	 * The same address is stored as the LE monitor's address in one test and used for the device
	 * found by the scan in another.
	 */
	private static final String LE_ADDRESS = "AA:BB:CC:DD:EE:01";
	/**
	 * Created by `AppHost.service()` at the end of setup, after Bluetooth is prepared, and shared
	 * by every `binder()` call.
	 */
	private ServiceController<JogTrackerService> service;
	private BluetoothAdapter adapter;

	@Before
	public void deviceWithBluetooth() throws Exception {
		AppHost.newProcess();
		AppHost.editPreferences(p -> p.setShowWelcomeWizardNextLaunch(false));
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) AppHost.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice smartHr = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(smartHr).setName(SMART_HR);
		shadowOf(adapter).setBondedDevices(Set.of(smartHr));
		service = AppHost.service();
	}

	private JogTrackerServiceBinder binder() {
		// Asks the service for a new binder on every call and casts it to
		// `JogTrackerServiceBinder`; each call reads the service's current state.
		return (JogTrackerServiceBinder) service.get().onBind(new Intent());
	}

	private static Object field(Object owner, String name) throws Exception {
		// `getDeclaredField` searches only the runtime class itself, so a field declared in a
		// superclass throws `NoSuchFieldException`, and a null owner throws a
		// `NullPointerException`.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private List<BioLog> heartRatesOfTheJog() {
		return binder().getCurrentJog().getBioLogs();
	}

	@Test
	public void aSmartHrMonitorIsPickedAndSaved() {
		BioMonitorPreferencesActivity settings = Robolectric.buildActivity(BioMonitorPreferencesActivity.class).setup().get();
		ListView rows = settings.findViewById(R.id.pref_lvMain);
		// Clicks the first row's checkbox before the type and name rows are set; the saved
		// preferences checked below must then report the monitor as in use.
		rows.getChildAt(0).findViewById(R.id.pref_item_chkCheckBox).performClick();
		SettingsTest.clickRow(settings, R.string.bioMonitorDeviceTypeTitle);
		SettingsTest.pick(2);                      // None, Bluetooth LE, SmartHR
		SettingsTest.clickRow(settings, R.string.bioMonitorDeviceNameTitle);
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		BluetoothDevicesActivity devices = Robolectric.buildActivity(BluetoothDevicesActivity.class, picker.intent).setup().get();
		AppHost.idle();
		ListView list = devices.findViewById(R.id.btdevices_list_view);
		assertEquals(2, list.getAdapter().getCount());   // "none", then the paired monitor
		assertEquals(SMART_HR, ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.btdevice_item_title_text_view)).getText().toString());
		// Clicks the row at position 1, the paired monitor. The picker finishes, and its result
		// code and intent are passed back to the settings screen by hand, whose name row must then
		// show the device.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(devices.isFinishing());
		shadowOf(settings).receiveResult(picker.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		assertEquals(SMART_HR, SettingsTest.rowSubtitle(settings, R.string.bioMonitorDeviceNameTitle));
		// Nothing is stored until Save is clicked; the type picked at index 2 must be saved as the
		// code "SmartHR".
		settings.findViewById(R.id.preferences_saveButton).performClick();

		Preferences prefs = AccountTest.preferences();
		assertTrue(prefs.getUseBioMonitor());
		assertEquals("SmartHR", prefs.getBioMonitorTypeCode());
		assertEquals(SMART_HR, prefs.getBioMonitorDeviceName());
	}

	@Test
	public void heartRatesFromASmartHrReachTheJog() throws Exception {
		AppHost.editPreferences(p -> {
			p.setUseBioMonitor(true);
			p.setBioMonitorTypeCode("SmartHR");
			p.setBioMonitorDeviceName(SMART_HR);
		});
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		RecordJogTest.startJog(main, 0);
		// Reads the serial object as soon as the jog starts, but reads its connected thread's
		// socket only after the binder reports a connection. Read any earlier, that thread can
		// still be null, and `field` would then throw.
		Object serial = field(field(service.get(), "mBioMonitor"), "mSerialService");
		AppHost.idleUntil(() -> binder().isBioMonitorConnected());
		BluetoothSocket socket = (BluetoothSocket) field(field(serial, "mConnectedThread"), "mSocket");
		// The socket's output stream is requested before the test starts feeding input.
		socket.getOutputStream();
		// The test feeds two bytes into the socket and then waits until the binder reports 72 as
		// the current heart rate.
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { (byte) 0xf2, 72 });
		shadowOf(socket).getInputStreamFeeder().flush();
		AppHost.idleUntil(() -> binder().getCurrentHeartRate() == 72);
		// Advances 21 seconds so the timed work that copies the current rate into the jog runs
		// before its bio logs are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(heartRatesOfTheJog().stream().anyMatch(b -> b.getHeartRate() == 72));
	}

	@Test
	public void heartRatesFromAnLeMonitorReachTheJogAndTheStatusDialogDisconnects() throws Exception {
		AppHost.editPreferences(p -> {
			p.setUseBioMonitor(true);
			p.setBioMonitorTypeCode("BluetoothLowEnergy");
			p.setBioMonitorDeviceName("HRM");
			p.setBioMonitorDeviceAddress(LE_ADDRESS);
		});
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		RecordJogTest.startJog(main, 0);
		// The GATT object is read out of the monitor by reflection, so the test can hand it
		// discoverable services and call its callback directly.
		BluetoothGatt gatt = (BluetoothGatt) field(field(service.get(), "mBioMonitor"), "mBluetoothGatt");

		// The monitor: a heart rate service, connected, then notifying a measurement of 81 bpm.
		BluetoothGattService heartRateService = new BluetoothGattService(java.util.UUID.fromString(
				"0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BluetoothUtil.UUID_HEART_RATE_MEASUREMENT,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		measurement.addDescriptor(new BluetoothGattDescriptor(BluetoothUtil.UUID_CLIENT_CHARACTERISTIC_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		heartRateService.addCharacteristic(measurement);
		// The service is registered with the GATT shadow before the connected callback is
		// delivered; the binder must then report the monitor as connected.
		shadowOf(gatt).addDiscoverableService(heartRateService);
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		AppHost.idle();
		assertTrue(binder().isBioMonitorConnected());
		// 81 is the value the jog's logs must contain after the 21-second advance below.
		measurement.setValue(new byte[] { 0, 81 });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(heartRatesOfTheJog().stream().anyMatch(b -> b.getHeartRate() == 81));

		main.findViewById(R.id.map_bio_status_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		DialogFragment status = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		Button connect = status.getDialog().findViewById(R.id.bios_connect_button);
		// While connected, the dialog's button reads "disconnect". The same `Button` object is
		// checked again after the disconnect, so the dialog must update it in place to "connect".
		assertEquals(main.getString(R.string.disconnect), connect.getText().toString());
		connect.performClick();
		AppHost.idle();
		// The monitor turned off its notifications, then answers the disconnect.
		assertTrue(java.util.Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE,
				measurement.getDescriptor(BluetoothUtil.UUID_CLIENT_CHARACTERISTIC_CONFIG).getValue()));
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(binder().isBioMonitorConnected());
		assertEquals(main.getString(R.string.connect), connect.getText().toString());
	}

	@Test
	public void theBluetoothPermissionIsAskedWithItsRationaleWhenDue() {
		// Both Bluetooth permissions are denied and a rationale is due for connect, so enabling
		// the monitor makes the main screen start the Bluetooth rationale screen. After its grant
		// result comes back, the first permission requested must be `BLUETOOTH_SCAN`.
		shadowOf(AppHost.app()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
		AppHost.editPreferences(p -> p.setUseBioMonitor(true));
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		ShadowActivity.IntentForResult rationale = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RequestBluetoothPermissionActivity.class.getName(), rationale.intent.getComponent().getClassName());
		RequestBluetoothPermissionActivity screen = Robolectric.buildActivity(RequestBluetoothPermissionActivity.class, rationale.intent).setup().get();
		screen.findViewById(R.id.btr_grant_button).performClick();
		shadowOf(main).receiveResult(rationale.intent, shadowOf(screen).getResultCode(), null);
		AppHost.idle();
		assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void aCustomTargetRangeTypedOnTheStartScreenOutlastsAGpsFix() {
		AppHost.editPreferences(p -> p.setUseBioMonitor(true));
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		main.findViewById(R.id.btnStart).performClick();
		Intent startIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		JogStartActivity start = Robolectric.buildActivity(JogStartActivity.class, startIntent).setup().get();
		AppHost.idle();
		// Clears the high field and types 130 into the low one before the GPS fix arrives. The
		// range layout must still be visible after the fix, and the values typed around it, 130
		// and 160, must be the ones saved when the jog starts.
		type(start, R.id.start_target_heart_rate_high_edit_text, "");
		type(start, R.id.start_target_heart_rate_low_edit_text, "130");
		AppHost.gpsFix(45, -75, -1);
		AppHost.idle();
		assertEquals(start.getString(R.string.goodAccuracyNotification),
				((TextView) start.findViewById(R.id.start_location_text_view)).getText().toString());
		assertTrue(start.findViewById(R.id.start_target_heart_rate_range_layout).isShown());
		type(start, R.id.start_target_heart_rate_high_edit_text, "160");
		start.findViewById(R.id.start_start_button).performClick();
		Preferences prefs = AccountTest.preferences();
		assertEquals(130, prefs.getLastTargetHeartRateLow());
		assertEquals(160, prefs.getLastTargetHeartRateHigh());
	}

	/** Types the text, ending with a key as a keyboard does. */
	private static void type(Activity screen, int editTextId, String text) {
		android.widget.EditText editText = screen.findViewById(editTextId);
		editText.setText(text);
		// `setText` dispatches no key event, so a key-up is sent as well; any key listener on the
		// field then sees the new text, and the looper is idled afterwards.
		editText.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_0));
		AppHost.idle();
	}

	@Test
	public void theLeScanListsTheDevicesItFinds() throws Exception {
		BioMonitorPreferencesActivity settings = Robolectric.buildActivity(BioMonitorPreferencesActivity.class).setup().get();
		SettingsTest.clickRow(settings, R.string.bioMonitorDeviceTypeTitle);
		SettingsTest.pick(1);                      // Bluetooth LE
		SettingsTest.clickRow(settings, R.string.bioMonitorDeviceNameTitle);
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		BluetoothDevicesActivity devices = Robolectric.buildActivity(BluetoothDevicesActivity.class, picker).setup().get();
		AppHost.idle();
		devices.findViewById(R.id.btdevices_search_button).performClick();
		// The search button starts an LE scan. The test waits until a scan callback is registered
		// before reporting a device to it.
		AppHost.idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
		BluetoothDevice found = adapter.getRemoteDevice(LE_ADDRESS);
		shadowOf(found).setName("HRM-LE");
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(found, -50, new byte[0]);
		ListView list = devices.findViewById(R.id.btdevices_list_view);
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 2);
		// Advances ten seconds and then waits until no scan callback is left, so the scan has
		// ended before the found device is picked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AppHost.idleUntil(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Picking the found device returns its address in the result intent under
		// `DEVICE_ADDRESS`.
		assertEquals(LE_ADDRESS, shadowOf(devices).getResultIntent().getStringExtra(BluetoothDevicesActivity.DEVICE_ADDRESS));
	}
}

/*
 * Tests the first launch of `JogTrackerActivity`, the permission requests that follow it, and the
 * GPS status and troubleshooting screens. Each test starts a new `AppHost` process and service. A
 * test whose subject is not the wizard clears the show-wizard flag in the preferences first, so
 * the main screen goes straight to its permission queue. Robolectric only records permission
 * requests and started intents, so every test reads the request or intent back from the shadow
 * activity. The test then answers it by hand, either with `onRequestPermissionsResult` or with
 * `receiveResult` on the main activity, and idles the looper. Saved settings are read back through
 * `AccountTest.preferences`.
 */
package com.bribero.jogtracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.AppHost;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.model.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The first launch's wizard, the permission queue and the GPS help. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	@Before
	public void newProcess() throws Exception {
		AppHost.newProcess();
		// Starts the service on top of the new process, so every test here runs with the service
		// present.
		AppHost.service();
	}

	/**
	 * Idles the main looper after each click, so work the click posts is done before the next
	 * assertion.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		AppHost.idle();
	}

	@Test
	public void theWizardSavesUnitsAndWeightAndDoesNotComeBack() throws Exception {
		// On a first launch the main screen starts the welcome wizard for a result. The main
		// activity is then paused and stopped, as it would be behind the wizard.
		ActivityController<JogTrackerActivity> controller = Robolectric.buildActivity(JogTrackerActivity.class).setup();
		JogTrackerActivity main = controller.get();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		controller.pause().stop();
		assertEquals(WelcomeWizardActivity.class.getName(), started.intent.getComponent().getClassName());

		WelcomeWizardActivity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class, started.intent).setup().get();
		click(wizard, R.id.wwiz_next_button);
		click(wizard, R.id.wwiz_kilometers_radio_button);
		// The wizard's back button is exercised in the middle of the flow: units, then location,
		// then back to units, and the units subtitle is checked to confirm it returned there.
		click(wizard, R.id.wwiz_next_button);          // location permission
		click(wizard, R.id.wwiz_back_button);          // back to the units
		assertEquals(wizard.getString(R.string.displayUnitsTitle2),
				((TextView) wizard.findViewById(R.id.wwiz_sub_title_text_view)).getText().toString());
		click(wizard, R.id.wwiz_next_button);
		click(wizard, R.id.locr_grant_button);          // the embedded rationale asks the system
		// The shadow only records the request, so the test reads it back and delivers a grant
		// itself; the wizard then moves to the GPS tips page.
		ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		AppHost.idle();
		assertEquals(wizard.getString(R.string.gpsTipsTitle),
				((TextView) wizard.findViewById(R.id.wwiz_title_text_view)).getText().toString());
		click(wizard, R.id.wwiz_next_button);          // body weight
		click(wizard, R.id.wwiz_enter_body_weight_radio_button);
		((EditText) wizard.findViewById(R.id.wwiz_body_weight_edit_text)).setText("70");
		((Spinner) wizard.findViewById(R.id.wwiz_weight_units_spinner)).setSelection(1);
		click(wizard, R.id.wwiz_next_button);          // JogTracker Pro
		click(wizard, R.id.wwiz_upgrade_button);
		// The upgrade button must start an activity whose data URI contains the expected package
		// name; only that substring is checked.
		assertTrue(shadowOf(wizard).getNextStartedActivity().getData().toString().contains("com.bribero.jogtrackerpro"));
		EditText weight = wizard.findViewById(R.id.wwiz_body_weight_edit_text);
		// 99999999999 is above `Integer.MAX_VALUE` (2147483647), so this entry must leave the
		// wizard open; resetting the field to 70 then lets Done finish it with `RESULT_OK`.
		weight.setText("99999999999");                 // more than an int holds: the wizard stays
		click(wizard, R.id.wwiz_done_button);
		assertFalse(wizard.isFinishing());
		weight.setText("70");
		click(wizard, R.id.wwiz_done_button);
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

		// Kilometres, 70 kg and the cleared show-wizard flag must all be in the stored preferences
		// once the wizard finishes.
		Preferences prefs = AccountTest.preferences();
		assertTrue(prefs.isDisplayKm());
		assertEquals(70, prefs.getBodyWeight());
		assertTrue(prefs.isBodyWeightKg());
		assertFalse(prefs.getShowWelcomeWizardNextLaunch());

		// Back on the main screen the permission queue starts with location.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		controller.restart().resume();
		AppHost.idle();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

		// A new process with the stored flag cleared must not start the wizard again. Started
		// intents are cleared first, and the loop below drains every intent the new main activity
		// starts; implicit intents, which have no component, pass the check.
		AppHost.newProcess();
		shadowOf(AppHost.app()).clearNextStartedActivities();
		JogTrackerActivity again = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		for (Intent next = shadowOf(again).getNextStartedActivity(); next != null; next = shadowOf(again).getNextStartedActivity()) {
			assertTrue(next.getComponent() == null || !WelcomeWizardActivity.class.getName().equals(next.getComponent().getClassName()));
		}
	}

	@Test
	public void skipOnlyClearsTheFlag() {
		WelcomeWizardActivity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class).setup().get();
		click(wizard, R.id.wwiz_skip_button);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
		Preferences prefs = AccountTest.preferences();
		assertFalse(prefs.getShowWelcomeWizardNextLaunch());
		assertFalse(prefs.isDisplayKm());
	}

	@Test
	public void aRationaleIsShownWhenDueThenThePermissionIsGrantedOrRefused() {
		AppHost.editPreferences(p -> p.setShowWelcomeWizardNextLaunch(false));
		shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.ACCESS_FINE_LOCATION, true);
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		ShadowActivity.IntentForResult rationale = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RequestFineLocationPermissionActivity.class.getName(), rationale.intent.getComponent().getClassName());
		assertNull(shadowOf(main).getLastRequestedPermission());

		RequestFineLocationPermissionActivity screen = Robolectric.buildActivity(
				RequestFineLocationPermissionActivity.class, rationale.intent).setup().get();
		click(screen, R.id.locr_privacy_policy_textview);
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
		click(screen, R.id.locr_grant_button);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Only after the rationale's `RESULT_OK` reaches the main activity does it make the system
		// request for fine location.
		shadowOf(main).receiveResult(rationale.intent, Activity.RESULT_OK, null);
		AppHost.idle();

		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		// Grants the permissions in the shadow application first, so any later permission check
		// also sees them as granted, and then delivers the callback.
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		AppHost.idle();

		// Next in the queue: notifications (Android 13+), asked without a rationale, and refused.
		asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		AppHost.idle();
		// After the notification permission is refused, the main activity must make no further
		// request: the last recorded request is still the same object. It must also stay open.
		assertTrue(asked == shadowOf(main).getLastRequestedPermission());
		assertFalse(main.isFinishing());
	}

	@Test
	public void notNowSkipsTheGroup() {
		// Location is already granted and a rationale is due only for notifications, so the queue
		// opens with the notification rationale.
		AppHost.editPreferences(p -> p.setShowWelcomeWizardNextLaunch(false));
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.POST_NOTIFICATIONS, true);
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		ShadowActivity.IntentForResult rationale = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RequestNotificationPermissionActivity.class.getName(), rationale.intent.getComponent().getClassName());
		RequestNotificationPermissionActivity screen = Robolectric.buildActivity(
				RequestNotificationPermissionActivity.class, rationale.intent).setup().get();
		click(screen, R.id.notr_not_now_button);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		shadowOf(main).receiveResult(rationale.intent, Activity.RESULT_CANCELED, null);
		AppHost.idle();
		// After "not now" returns `RESULT_CANCELED`, no permission request is made at all, so the
		// notification group is skipped.
		assertNull(shadowOf(main).getLastRequestedPermission());
	}

	@Test
	public void theGpsStatusShowsAccuracyAndTroubleshootOpensTheTips() {
		AppHost.editPreferences(p -> p.setShowWelcomeWizardNextLaunch(false));
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.POST_NOTIFICATIONS);
		LocationManager locationManager = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the main activity is built, so the status dialog
		// opened by the GPS button sees GPS as on.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		click(main, R.id.map_gps_button);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45);
		fix.setLongitude(-75);
		// An accuracy of 8 must show as "good" and as "8" followed by the metres string in the
		// dialog.
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(fix);
		android.location.GnssStatus.Builder satellites = new android.location.GnssStatus.Builder();
		for (int i = 1; i <= 5; i++) {
			// The eighth argument, `usedInFix`, is true only for satellites 1 to 4, so 4 of the 5
			// are in use and the dialog must show "4 / 5".
			satellites.addSatellite(android.location.GnssStatus.CONSTELLATION_GPS, i, 30, 45, i * 60, true, true,
					i <= 4, false, 0, false, 0);
		}
		shadowOf(locationManager).simulateGnssStatus(satellites.build());
		// Advances the main looper one second so the posted fix and satellite status reach the
		// dialog before its text is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

		// The status dialog is found by its fragment tag "dialog"; the same tag is used for the
		// heart-rate status dialog in `HeartRateTest`.
		DialogFragment status = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals(main.getString(R.string.good), text(status, R.id.gpsstatus_accuracy_rating_text_view));
		assertEquals("8 " + main.getString(R.string.meters), text(status, R.id.gpsstatus_accuracy_text_view));
		assertEquals("4 / 5", text(status, R.id.gpsstatus_satellites_text_view));
		status.getDialog().findViewById(R.id.gpsstatus_troubleshoot_button).performClick();
		AppHost.idle();
		Intent troubleshoot = shadowOf(main).getNextStartedActivity();
		assertEquals(GpsTroubleshootActivity.class.getName(), troubleshoot.getComponent().getClassName());

		// GPS is turned off before the tips screen is built, so it must report GPS as disabled.
		// Its enable button opens location settings, and its contact button opens a chooser.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		GpsTroubleshootActivity tips = Robolectric.buildActivity(GpsTroubleshootActivity.class, troubleshoot).setup().get();
		assertEquals(tips.getString(R.string.gpsDisabled),
				((TextView) tips.findViewById(R.id.gpst_gps_enabled_text_view)).getText().toString());
		click(tips, R.id.gpst_enable_button);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tips).getNextStartedActivity().getAction());
		click(tips, R.id.gpst_contact_button);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(tips).getNextStartedActivity().getAction());
	}

	/**
	 * Asserts the view exists, so a missing id fails with a clear assertion instead of a
	 * `NullPointerException` on `getText`.
	 */
	private static String text(DialogFragment dialog, int id) {
		TextView view = dialog.getDialog().findViewById(id);
		assertNotNull(view);
		return view.getText().toString();
	}
}

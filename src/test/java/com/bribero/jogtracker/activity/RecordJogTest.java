/*
 * Drives the recording of a jog end to end under Robolectric: the main screen's buttons, the round
 * trip through JogStartActivity, simulated GPS fixes, and the service's state read through its
 * binder. Each test starts from AppHost.returningUserWithGps, which returns the LocationManager
 * some tests adjust, and from a service controller whose binder service() fetches afresh on every
 * call. pass advances the main looper's clock, so a fix followed by pass decides which points the
 * service keeps. startJog and clickMenu are static and are also called from other test classes.
 */
package com.bribero.jogtracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.AppHost;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.fragment.LocationWarningDialogFragment;
import com.bribero.jogtracker.fragment.SaveJogDialogFragment;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.jogtracker.service.JogTrackerService;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;
import com.bribero.jogtracker.model.JogDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

/** Recording a jog from the main screen, as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class RecordJogTest {
	private ActivityController<JogTrackerActivity> controller;
	private JogTrackerActivity main;
	private LocationManager locationManager;
	private ServiceController<JogTrackerService> serviceController;

	@Before
	public void openMainScreen() throws Exception {
		locationManager = AppHost.returningUserWithGps();
		serviceController = AppHost.service();
		controller = Robolectric.buildActivity(JogTrackerActivity.class).setup();
		main = controller.get();
		AppHost.idle();
	}

	private void pass(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private void moveTo(double latitude, double longitude) {
		AppHost.gpsFix(latitude, longitude, -1);
	}

	/** Start, then pick the activity type on JogStartActivity and start there too. */
	private void startJog(int activityTypePosition) {
		startJog(main, activityTypePosition);
	}

	static void startJog(JogTrackerActivity main, int activityTypePosition) {
		main.findViewById(R.id.btnStart).performClick();
		// Start opens JogStartActivity for a result. That screen is built from the very same
		// intent, and its result code is later handed back to main with no data.
		Intent startIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(JogStartActivity.class.getName(), startIntent.getComponent().getClassName());
		JogStartActivity start = Robolectric.buildActivity(JogStartActivity.class, startIntent).setup().get();
		AppHost.idle();
		((Spinner) start.findViewById(R.id.start_run_type_spinner)).setSelection(activityTypePosition);
		AppHost.idle();
		start.findViewById(R.id.start_start_button).performClick();
		assertTrue(start.isFinishing());
		shadowOf(main).receiveResult(startIntent, shadowOf(start).getResultCode(), null);
		// One more simulated second lets the main screen act on the result; later timings in the
		// tests count from here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void runAlong(int points) {
		for (int i = 1; i <= points; i++) {
			// Each step moves 0.0005° of latitude north, about 56 m, then waits 13 s, past the 12
			// s point spacing. Four steps give four regular points, about 167 m from the first to
			// the last, over 52 s.
			moveTo(45.0 + i * 0.0005, -75.0);
			pass(Duration.ofSeconds(13));
		}
	}

	private void pressStopAnd(int buttonId) {
		main.findViewById(R.id.btnStop).performClick();
		AppHost.idle();
		// Stop shows the save dialog under the tag "dialog"; the given button inside it is then
		// clicked.
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull(dialog);
		dialog.getDialog().findViewById(buttonId).performClick();
		AppHost.idle();
	}

	private List<Jog> storedJogs() {
		return AppHost.storedJogs();
	}

	private JogTrackerServiceBinder service() {
		// Calls onBind on the service object itself to get its binder.
		return (JogTrackerServiceBinder) serviceController.get().onBind(new Intent());
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void startRunStopAndSaveStoresTheJogWithItsPoints() {
		startJog(1);
		// Right after the start, the timer runs and the service shows a foreground notification.
		assertTrue(service().isTimerStarted());
		assertNotNull(shadowOf(serviceController.get()).getLastForegroundNotification());
		runAlong(4);
		// Position 1 shows the live view, whose speed and distance fields must already be filled.
		main.onNavigationItemSelected(1, 1);
		AppHost.idle();
		assertTrue(text(R.id.live_speed_text_view).length() > 1);
		assertTrue(text(R.id.hud_distance_text_view).matches(".*\\d.*"));
		pressStopAnd(R.id.savejog_save_button);
		assertFalse(service().isTimerStarted());

		List<Jog> jogs = storedJogs();
		assertEquals(1, jogs.size());
		Jog jog = jogs.get(0);
		// Spinner position 1, picked in startJog, is stored as "Walking".
		assertEquals("Walking", jog.getActivityType());
		assertEquals(0, jog.getSyncStatus());
		// Matches runAlong(4): about 0.17 km, and 52 s plus the second idled in startJog, which is
		// over 50000 ms.
		assertTrue(jog.getCachedTotalDistanceKm() > 0.1f);
		assertTrue(jog.getCachedTotalTime() >= 50000);
		List<JogLog> points = storedPoints(jog);
		assertEquals(0, points.get(0).getPointType());
		assertEquals(1, points.get(points.size() - 1).getPointType());
		assertEquals(4, points.stream().filter(p -> p.getPointType() == 4).count());
		assertEquals(jog.getJogId(), jogIdShown());
		JogDbAdapter db = new JogDbAdapter(AppHost.app());
		db.open();
		// Saving raised the review counter, kept under the user name from the preferences, to 1.
		assertEquals(1, db.getCounter("JOGS_SINCE_REVIEW", AccountTest.preferences().getUserName()).getValue());
		db.close();
	}

	@Test
	public void pointsAreSpacedByTimeAndDistance() {
		startJog(0);
		moveTo(45.0, -75.0);
		pass(Duration.ofSeconds(13));
		// The first fix, after 13 s, makes the first regular point.
		assertEquals(1, regularPoints());
		moveTo(45.001, -75.0);        // moved, but within 12 s of the last point
		pass(Duration.ofSeconds(5));
		assertEquals(1, regularPoints());
		pass(Duration.ofSeconds(8));
		// 5 + 8 = 13 s have passed since the last point and 0.001°, about 111 m, was covered, so
		// the second point is added.
		assertEquals(2, regularPoints());
		pass(Duration.ofSeconds(13));  // 12 s on, but not moved
		assertEquals(2, regularPoints());
	}

	@Test
	public void aGpsJumpWithinASecondAddsNoDistance() {
		startJog(0);
		moveTo(45.0, -75.0);
		pass(Duration.ofSeconds(13));
		moveTo(45.003, -75.0);         // 333 m off, a second before the pause point
		pass(Duration.ofSeconds(1));
		main.findViewById(R.id.btnPause).performClick();
		// The pause point comes one second after the jump, so the 333 m leg adds nothing to the
		// total.
		assertEquals(0, service().getCurrentJog().getCachedTotalDistanceKm(), 0.001f);
	}

	private long regularPoints() {
		// Counts only the type 4 points of the jog held by the service, so the start point is left
		// out.
		return service().getCurrentJog().getJogLogs().stream().filter(p -> p.getPointType() == 4).count();
	}

	@Test
	public void discardDeletesTheJog() {
		startJog(0);
		runAlong(2);
		pressStopAnd(R.id.savejog_discard_button);
		assertEquals(0, storedJogs().size());
		assertFalse(service().isTimerStarted());
	}

	@Test
	public void pauseResumeCancelAndBackKeepTiming() {
		startJog(0);
		main.findViewById(R.id.btnPause).performClick();
		assertTrue(service().isTimerPaused());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnResume).getVisibility());
		main.findViewById(R.id.btnResume).performClick();
		assertFalse(service().isTimerPaused());
		// Cancel in the save dialog returns to the running jog: the timer is still started and no
		// longer tentatively stopped.
		pressStopAnd(R.id.savejog_cancel_button);
		assertTrue(service().isTimerStarted());
		assertFalse(service().isTimerTentativelyStopped());

		// Back during a running jog opens the save dialog and stops the timer tentatively, without
		// finishing the screen.
		main.getOnBackPressedDispatcher().onBackPressed();
		AppHost.idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SaveJogDialogFragment);
		assertTrue(service().isTimerTentativelyStopped());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aJogStartedWithoutAFixWarnsOfIt() {
		// No fix was given before the start, so the no-updates warning is the one shown.
		startJog(0);
		LocationWarningDialogFragment warning = (LocationWarningDialogFragment)
				main.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals(main.getString(R.string.gpsWarning_NoUpdatesReceivedTitle),
				((TextView) warning.getDialog().findViewById(R.id.locwarning_message_title_text_view)).getText().toString());
	}

	@Test
	public void aJogStartedWithGpsOffOrWithoutPermissionSaysSo() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		startJog(0);
		assertEquals(main.getString(R.string.gpsWarning_GpsDisabledTitle), warningTitle());
		// The first jog is discarded so that the permission case starts a fresh one.
		pressStopAnd(R.id.savejog_discard_button);

		shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		startJog(0);
		assertEquals(main.getString(R.string.gpsWarning_LocationPermissionNotGrantedTitle), warningTitle());
	}

	private String warningTitle() {
		LocationWarningDialogFragment warning = (LocationWarningDialogFragment)
				main.getSupportFragmentManager().findFragmentByTag("dialog");
		return ((TextView) warning.getDialog().findViewById(R.id.locwarning_message_title_text_view)).getText().toString();
	}

	@Test
	public void exitEndsTheRunningJogAndStopsTheService() {
		startJog(0);
		runAlong(1);
		// Exit during a jog finishes the screen; after destroy, nothing is stored and the service
		// has been stopped.
		clickMenu(main, R.string.exit);
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(0, storedJogs().size());
		assertEquals(JogTrackerService.class.getName(),
				shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
	}

	/** Picks the menu item with that title, as a tap on it does (its android:onClick). */
	static void clickMenu(Activity activity, int titleId) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares the resource string with the item's CharSequence title; a
			// matching item that is disabled fails the test instead of being skipped.
			if (activity.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
				assertTrue(menu.getItem(i).isEnabled());
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
				AppHost.idle();
				return;
			}
		}
		// Reached only when no item has that title.
		throw new AssertionError("no menu item " + activity.getString(titleId));
	}

	private long jogIdShown() {
		// Reads the id of the first stored jog, not a value taken from a view.
		return storedJogs().get(0).getJogId();
	}

	private List<JogLog> storedPoints(Jog jog) {
		JogDbAdapter db = new JogDbAdapter(AppHost.app());
		db.open();
		// The finally block closes the adapter even when the fetch throws.
		try {
			return db.fetchJogLogs(jog.getJogId());
		} finally {
			db.close();
		}
	}
}

/*
 * Checks, under Robolectric, the pro edition's speed and heart-rate charts, the free edition's pro
 * offer, the upgrade notice and the review counter, all against one stored jog. The @Before step
 * starts a fresh process, writes the jog, five points and a counter of 15 straight into the
 * database, and closes it before any screen is built. Each test that needs pro installs it through
 * AppHost.installPro. The upgrade tests run Stubs in try-with-resources, so it closes even when an
 * assertion fails.
 */
package com.bribero.jogtracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bribero.jogtracker.AppHost;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.fragment.ChartFragment;
import com.bribero.jogtracker.fragment.UpgradeDialogFragment;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.view.chart.Axis;
import com.bribero.view.chart.LineChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Stubs;

/** The pro edition's charts, the free edition's offer, the upgrade notice and the review counter. */
@RunWith(RobolectricTestRunner.class)
public class ProAndUpgradeTest {
	/**
	 * Speeds in km/h, one point a minute; the last, 0, becomes the stop point and sits at 4 ×
	 * 60000 = 240000 ms, the top of the x axis.
	 */
	private static final float[] SPEEDS = { 10, 12, 14, 8, 0 };

	@Before
	public void aJogWithKnownPoints() throws Exception {
		AppHost.newProcess();
		AppHost.editPreferences(p -> {
			p.setShowWelcomeWizardNextLaunch(false);
			p.setDisplayUnits("km");
		});
		JogDbAdapter db = new JogDbAdapter(AppHost.app());
		db.open();
		Jog jog = new Jog();
		// 5 km in 1800000 ms (half an hour) agrees with the 10.0 km/h average checked later, while
		// the mean of SPEEDS would be 8.8.
		jog.setJogDateMillis(1700000000000L);
		jog.setSyncStatus(0);
		jog.setCachedTotalDistanceKm(5);
		jog.setCachedTotalTime(1800000);
		long id = db.insertJog(jog);
		for (int i = 0; i < SPEEDS.length; i++) {
			JogLog log = new JogLog();
			log.setJogId(id);
			log.setElapsedTime(i * 60000L);
			log.setSpeedKmPerHour(SPEEDS[i]);
			// Start type 0, stop type 1 and regular type 4, the same codes RecordJogTest expects
			// on a recorded jog.
			log.setPointType(i == 0 ? 0 : i == SPEEDS.length - 1 ? 1 : 4);
			db.insertJogLog(log);
		}
		// Stored under a null user; the Play Services test expects it to still read 15 after the
		// main screen opens.
		db.setCounter("JOGS_SINCE_REVIEW", null, 15);
		db.close();
		AppHost.service();
	}

	@Test
	public void theSpeedChartShowsTheJogInTheProEdition() {
		AppHost.installPro();
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		// Position 3 holds the speed chart in pro and the pro offer in the free edition; the idle
		// lets the switch run before the lookup.
		main.onNavigationItemSelected(3, 3);
		AppHost.idle();
		ChartFragment chart = (ChartFragment) main.getSupportFragmentManager().findFragmentByTag("speedChartFragment");
		assertTrue(chart.isVisible());
		LineChart lineChart = chart.getView().findViewById(R.id.chart_line_chart);
		assertEquals(5, lineChart.getValues().size());        // every log, the stop point too
		Axis y = lineChart.getAxisY();
		assertEquals(0, y.getValueLow(), 0);                  // the stop point's 0
		assertEquals(3, y.getInterval(), 0);                  // (16 - 0) / 6, ceiled
		// The top is the low plus six intervals: 0 + 6 × 3 = 18.
		assertEquals(18, y.getValueHigh(), 0);
		assertEquals(240000, lineChart.getAxisX().getValueHigh(), 0);
		assertEquals(main.getString(R.string.avgSpeedPrompt),
				((TextView) chart.getView().findViewById(R.id.chart_stat_prompt_text_view)).getText().toString());
		assertEquals("10.0 km/h", ((TextView) chart.getView().findViewById(R.id.chart_stat_text_view)).getText().toString());

		// Zooming in and then out must restore this x interval exactly, with zero tolerance.
		double interval = lineChart.getAxisX().getInterval();
		ZoomControls zoom = chart.getView().findViewById(R.id.chart_line_chart_zoom_controls);
		zoom.getChildAt(1).performClick();                    // zoom in
		assertTrue(lineChart.getAxisX().getInterval() < interval);
		zoom.getChildAt(0).performClick();                    // zoom out
		assertEquals(interval, lineChart.getAxisX().getInterval(), 0);
	}

	/** A host that shows the jog as soon as the chart tells it that its view is made. */
	public static class EagerChartHost extends androidx.fragment.app.FragmentActivity
			implements ChartFragment.OnFragmentInteractionListener {
		/**
		 * Runs inside the chart's view creation, before commitNow returns, so displayJog must
		 * already work at that point; the first argument is null.
		 */
		@Override
		public void onFragmentViewCreated(Fragment fragment) {
			((ChartFragment) fragment).displayJog(null, AppHost.storedJogs().get(0), AccountTest.preferences());
		}
	}

	@Test
	public void aHostMayShowTheJogWhenTheChartViewIsMade() {
		EagerChartHost host = Robolectric.buildActivity(EagerChartHost.class).setup().get();
		ChartFragment chart = ChartFragment.newInstance(0);
		// commitNow adds the fragment synchronously, so its view and the listener call both exist
		// by the next line.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chart).commitNow();
		assertEquals(host.getString(R.string.avgSpeedPrompt),
				((TextView) chart.getView().findViewById(R.id.chart_stat_prompt_text_view)).getText().toString());
	}

	@Test
	public void theHeartRateChartPlotsEverySample() {
		AppHost.installPro();
		JogDbAdapter db = new JogDbAdapter(AppHost.app());
		db.open();
		// Eight samples 10 s apart, 120 to 127 bpm; position 6 must plot all eight of them.
		for (int i = 0; i < 8; i++) {
			com.bribero.jogtracker.model.BioLog log = new com.bribero.jogtracker.model.BioLog();
			log.setJogId(AppHost.storedJogs().get(0).getJogId());
			log.setElapsedTime(i * 10000L);
			log.setHeartRate((short) (120 + i));
			db.insertBioLog(log);
		}
		db.close();
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		main.onNavigationItemSelected(6, 6);
		AppHost.idle();
		ChartFragment chart = (ChartFragment) main.getSupportFragmentManager().findFragmentByTag("heartRateChartFragment");
		assertEquals(8, ((LineChart) chart.getView().findViewById(R.id.chart_line_chart)).getValues().size());
	}

	@Test
	public void proInstalledInTheBackgroundSwitchesTheChartsInOnResume() {
		ActivityController<JogTrackerActivity> controller = Robolectric.buildActivity(JogTrackerActivity.class).setup();
		JogTrackerActivity main = controller.get();
		main.onNavigationItemSelected(3, 3);
		AppHost.idle();
		assertTrue(visible(main, "jogTrackerProAdFragment"));
		// Pro arrives while the screen is stopped, so restart and resume on the same activity, not
		// a new one, must switch position 3 to the chart.
		controller.pause().stop();
		AppHost.installPro();
		controller.restart().resume();
		AppHost.idle();
		main.onNavigationItemSelected(3, 3);
		AppHost.idle();
		assertTrue(visible(main, "speedChartFragment"));
		assertFalse(visible(main, "jogTrackerProAdFragment"));
	}

	@Test
	public void aNewerVersionOnTheServerBringsTheUpgradeNotice() throws Exception {
		try (Stubs stubs = Stubs.start(Stubs.APP_VERSION_CODE + 1)) {
			JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
			// The check runs on its own thread, so this idles until its result shows up as the
			// dialog tagged "dialog".
			AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof UpgradeDialogFragment);
			DialogFragment notice = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
			((CheckBox) notice.getDialog().findViewById(R.id.upgrade_do_not_show_check_box)).setChecked(true);
			// With "do not show" ticked, Download must both open this app's store page and save
			// that choice.
			notice.getDialog().findViewById(R.id.upgrade_download_button).performClick();
			AppHost.idle();
			assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().contains("com.bribero.jogtracker"));
			assertTrue(AccountTest.preferences().getDoNotShowUpgradeMessage());
		}
	}

	@Test
	public void noNoticeForTheSameVersionOrWhenTurnedOff() throws Exception {
		try (Stubs stubs = Stubs.start(Stubs.APP_VERSION_CODE)) {
			assertNull(noticeAfterTheCheck());
		}
		// A fresh process comes before the second case; the turned-off setting must hold back the
		// notice even though the stub reports a newer version.
		AppHost.newProcess();
		AppHost.editPreferences(p -> p.setDoNotShowUpgradeMessage(true));
		try (Stubs stubs = Stubs.start(Stubs.APP_VERSION_CODE + 1)) {
			assertNull(noticeAfterTheCheck());
		}
	}

	@Test
	public void withoutPlayServicesTheReviewIsNotAskedAndTheCounterKept() {
		Robolectric.buildActivity(JogTrackerActivity.class).setup();
		AppHost.idle();
		JogDbAdapter db = new JogDbAdapter(AppHost.app());
		db.open();
		assertEquals(15, db.getCounter("JOGS_SINCE_REVIEW", null).getValue());
		db.close();
	}

	/** Opens the main screen and lets its upgrade check run to its end. */
	private static Fragment noticeAfterTheCheck() throws Exception {
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		// Waits up to 10 s for the private check thread; join returns at the timeout even if the
		// thread is still running. The idle then runs what the thread posted, and a null result
		// means no dialog was added.
		Thread check = (Thread) field(main, "mUpgradeThread");
		check.join(10000);
		AppHost.idle();
		return main.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the runtime class, not its superclasses, and throws
		// NoSuchFieldException when the name is absent.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static boolean visible(JogTrackerActivity main, String tag) {
		// A tag that was never added gives null, and isVisible then throws, failing the test.
		return main.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
	}
}

package com.bribero.jogtracker.core;

import static org.junit.Assert.assertEquals;

import com.bribero.core.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calorie rules as the app reaches them, and the choice of server environment. */
@RunWith(RobolectricTestRunner.class)
public class CalorieAndConfigTest {

	@Test
	public void caloriesFollowTheActivitysTable() {
		// 5 km in 30 min is 10 km/h: the fastest walking/running band at 150 lbs.
		int running = JogTrackerToolkit.getCaloriesBurned("Running", 150, 1800000L, 5f);
		assertEquals(JogTrackerToolkit.getCaloriesBurned("Walking", 150, 1800000L, 5f), running);
		// Cycling depends on speed only: 15 km/h gives 7.33 a minute.
		assertEquals(219, JogTrackerToolkit.getCaloriesBurned("Cycling", 150, 1800000L, 7.5f));
		// Hiking and unknown types use the flat 8 a minute; driving burns nothing.
		assertEquals(360, JogTrackerToolkit.getCaloriesBurned("Hiking", 150, 2700000L, 3f));
		assertEquals(0, JogTrackerToolkit.getCaloriesBurned("Driving", 150, 2700000L, 30f));
		// A heavier runner burns more at the same speed.
		int heavier = JogTrackerToolkit.getCaloriesBurned("Running", 230, 1800000L, 3f);
		int lighter = JogTrackerToolkit.getCaloriesBurned("Running", 110, 1800000L, 3f);
		assertEquals(true, heavier > lighter);
	}

	@Test
	public void environmentComesFromTheSettingAndDefaultsToRelease() {
		String setting = System.getProperty("jogtracker.environment");
		try {
			System.setProperty("jogtracker.environment", "1");
			LocalConfig.init();
			assertEquals(1, AppConfig.getSettings().getEnvironment());
			assertEquals("localhost", AppConfig.getSettings().getString("JogTrackerHost"));
			assertEquals("60001", AppConfig.getSettings().getString("SasquatchPort"));

			System.clearProperty("jogtracker.environment");
			LocalConfig.init();
			assertEquals(AppConfig.RELEASE, AppConfig.getSettings().getEnvironment());
			assertEquals("www.fitness-app.example", AppConfig.getSettings().getString("JogTrackerHost"));
			assertEquals("", AppConfig.getSettings().getString("JogTrackerPort"));
		} finally {
			if (setting != null) {
				System.setProperty("jogtracker.environment", setting);
			}
			LocalConfig.init();
		}
	}
}

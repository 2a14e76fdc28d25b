package com.bribero.jogtracker.activity;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.bribero.jogtracker.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before public void host() { AppHost.initWorkManager(); AppHost.service(); }
	private void opens(Class<? extends Activity> cls) {
		Activity a = Robolectric.buildActivity(cls).setup().get();
		assertNotNull(a.findViewById(android.R.id.content));
	}
	@Test public void main() { opens(JogTrackerActivity.class); }
	@Test public void start() { opens(JogStartActivity.class); }
	@Test public void login() { opens(LoginActivity.class); }
	@Test public void create() { opens(CreateAccountActivity.class); }
	@Test public void prefs() { opens(PreferencesActivity.class); }
	@Test public void ann() { opens(AnnouncementPreferencesActivity.class); }
	@Test public void apr() { opens(AutoPauseResumePreferencesActivity.class); }
	@Test public void bio() { opens(BioMonitorPreferencesActivity.class); }
	@Test public void bt() { opens(BluetoothDevicesActivity.class); }
	@Test public void rb() { opens(RequestBluetoothPermissionActivity.class); }
	@Test public void rl() { opens(RequestFineLocationPermissionActivity.class); }
	@Test public void rn() { opens(RequestNotificationPermissionActivity.class); }
	@Test public void ww() { opens(WelcomeWizardActivity.class); }
	@Test public void gt() { opens(GpsTroubleshootActivity.class); }
}

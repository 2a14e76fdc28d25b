/*
 * Checks three things: that each activity opens with its layout shown, that the main menu's items
 * start the expected screens or intents, and that every layout file without a fragment tag
 * inflates on its own. @Before starts a fresh process with the welcome wizard off and calls
 * AppHost.service(). Each test then builds its screens through the full setup lifecycle.
 */
package com.bribero.jogtracker.activity;

import static com.bribero.jogtracker.activity.RecordJogTest.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bribero.jogtracker.AppHost;
import com.bribero.jogtracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Every screen opens with its layout; the main menu's items reach their handlers. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before
	public void host() throws Exception {
		AppHost.newProcess();
		AppHost.editPreferences(p -> p.setShowWelcomeWizardNextLaunch(false));
		AppHost.service();
	}

	private Activity opens(Class<? extends Activity> cls, int rootId) {
		// setup takes the activity through create, start and resume; isShown then requires the
		// root and all its ancestors to be visible and attached.
		Activity activity = Robolectric.buildActivity(cls).setup().get();
		View root = activity.findViewById(rootId);
		assertNotNull(root);
		assertTrue(root.isShown());
		return activity;
	}

	/** No jog runs and nothing has bound the service yet: Start alone shows. */
	@Test
	public void main() {
		Activity main = opens(JogTrackerActivity.class, R.id.activity_main_root_layout);
		assertTrue(main.findViewById(R.id.btnStart).isShown());
		// Pause, Resume and Stop must be GONE, not merely invisible.
		for (int id : new int[] { R.id.btnPause, R.id.btnResume, R.id.btnStop }) {
			assertEquals(View.GONE, main.findViewById(id).getVisibility());
		}
	}
	@Test public void jogStart() { opens(JogStartActivity.class, R.id.jogstart_root_layout); }
	@Test public void login() { opens(LoginActivity.class, R.id.login_activity_root_layout); }
	@Test public void createAccount() { opens(CreateAccountActivity.class, R.id.account_root_layout); }
	@Test public void preferences() { opens(PreferencesActivity.class, R.id.pref_lvMain); }
	@Test public void announcementPreferences() { opens(AnnouncementPreferencesActivity.class, R.id.pref_lvMain); }
	@Test public void autoPauseResumePreferences() { opens(AutoPauseResumePreferencesActivity.class, R.id.pref_lvMain); }
	@Test public void bioMonitorPreferences() { opens(BioMonitorPreferencesActivity.class, R.id.pref_lvMain); }
	/**
	 * These screens are checked through a list or a button rather than a root layout.
	 */
	@Test public void bluetoothDevices() { opens(BluetoothDevicesActivity.class, R.id.btdevices_list_view); }
	@Test public void bluetoothPermission() { opens(RequestBluetoothPermissionActivity.class, R.id.btr_grant_button); }
	@Test public void locationPermission() { opens(RequestFineLocationPermissionActivity.class, R.id.locr_grant_button); }
	@Test public void notificationPermission() { opens(RequestNotificationPermissionActivity.class, R.id.notr_grant_button); }
	@Test public void welcomeWizard() { opens(WelcomeWizardActivity.class, R.id.wwiz_root_layout); }
	@Test public void gpsTroubleshoot() { opens(GpsTroubleshootActivity.class, R.id.gpst_contact_button); }

	@Test
	public void theMenuItemsReachTheirHandlers() {
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		clickMenu(main, R.string.settings);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		clickMenu(main, R.string.login);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		clickMenu(main, R.string.website);
		// Website opens a view intent; Contact us opens a chooser whose inner intent carries a
		// mailto address.
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		clickMenu(main, R.string.contactUs);
		Intent contact = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto", contact.getData().getScheme());
		// Get Pro opens a link naming the pro package, and Exit finishes the screen.
		clickMenu(main, R.string.getJogTrackerPro);
		assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().contains("com.bribero.jogtrackerpro"));
		clickMenu(main, R.string.exit);
		assertTrue(main.isFinishing());
	}

	/**
	 * Every layout of the app inflates in a plain host (a class it names is wrong otherwise); those
	 * that embed fragments need their own hosts and open with the screens above.
	 */
	@Test
	public void everyLayoutInflates() throws Exception {
		// The path is relative to the working directory. listFiles gives null when the folder is
		// absent, and a count above 30 shows it was found.
		File[] layouts = new File("src/main/res/layout").listFiles();
		assertTrue(layouts.length > 30);
		for (File file : layouts) {
			// A plain text search, so any file containing "<fragment" is skipped entirely.
			if (new String(java.nio.file.Files.readAllBytes(file.toPath())).contains("<fragment")) {
				continue;
			}
			String name = file.getName().replace(".xml", "");
			// getIdentifier gives 0 for a name with no layout resource, and inflating 0 throws.
			int id = AppHost.app().getResources().getIdentifier(name, "layout", AppHost.app().getPackageName());
			// Each layout gets a fresh host activity.
			AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
			// The FrameLayout supplies layout params without the view being attached; the layout's
			// name serves as the assert message.
			assertNotNull(name, host.getLayoutInflater().inflate(id, new FrameLayout(host), false));
		}
	}
}

/*
 * Drives the settings screens through their list rows and single-choice dialogs, then checks the
 * saved Preferences and their effect on the service during a jog. Rows are found by title text
 * through rowIndex, which builds each row with the adapter, and are clicked with performItemClick;
 * pick makes a choice in the latest AlertDialog. Each test starts from
 * AppHost.returningUserWithGps and a service controller, and binder() calls onBind on the service
 * object to get its binder. Time-driven behaviour, announcements and auto pause alike, moves
 * forward through pass, with the fixes set by at.
 */
package com.bribero.jogtracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bribero.jogtracker.AppHost;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.FeatureSet;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.JogTrackerService;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Locale;

/** Settings, announcements and auto pause/resume, and their effect on a running jog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ServiceController<JogTrackerService> service;
	private LocationManager locationManager;

	@Before
	public void newProcess() throws Exception {
		locationManager = AppHost.returningUserWithGps();
		service = AppHost.service();
	}

	private JogTrackerServiceBinder binder() {
		return (JogTrackerServiceBinder) service.get().onBind(new Intent());
	}

	/** Taps the settings row with that title. */
	static void clickRow(Activity screen, int titleId) {
		ListView list = screen.findViewById(R.id.pref_lvMain);
		// A missing title gives -1, and the test fails here with the title in the message.
		int i = rowIndex(screen, titleId);
		if (i < 0) {
			throw new AssertionError("no row " + screen.getString(titleId));
		}
		// The view passed in is a freshly built row; its position and id are both i.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		AppHost.idle();
	}

	static boolean hasRow(Activity screen, int titleId) {
		return rowIndex(screen, titleId) >= 0;
	}

	/** The value shown under the row with that title. */
	static String rowSubtitle(Activity screen, int titleId) {
		ListView list = screen.findViewById(R.id.pref_lvMain);
		// With no such row, rowIndex gives -1 and getView fails.
		View row = list.getAdapter().getView(rowIndex(screen, titleId), null, list);
		return ((TextView) row.findViewById(R.id.pref_item_txtSubtitle)).getText().toString();
	}

	@Test
	public void rowsThatOpenAChoiceShowTheArrow() {
		assertTrue(arrowShown(PreferencesActivity.class, R.string.prefTitle_displayUnits));
		assertFalse(arrowShown(PreferencesActivity.class, R.string.prefTitle_autoUpload));
		assertTrue(arrowShown(AnnouncementPreferencesActivity.class, R.string.announceTimePrompt));
		assertTrue(arrowShown(AutoPauseResumePreferencesActivity.class, R.string.autoPausePrompt));
		assertTrue(arrowShown(BioMonitorPreferencesActivity.class, R.string.bioMonitorDeviceTypeTitle));
	}

	private static boolean arrowShown(Class<? extends Activity> screen, int titleId) {
		Activity settings = Robolectric.buildActivity(screen).setup().get();
		ListView list = settings.findViewById(R.id.pref_lvMain);
		View row = list.getAdapter().getView(rowIndex(settings, titleId), null, list);
		// Rows that open a choice show the arrow image; the auto-upload row, a checkbox, has none.
		return row.findViewById(R.id.pref_item_imgMore).getVisibility() == View.VISIBLE;
	}

	private static int rowIndex(Activity screen, int titleId) {
		ListView list = screen.findViewById(R.id.pref_lvMain);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// contentEquals compares the string with the CharSequence of the row title; the first
			// match wins.
			if (screen.getString(titleId).contentEquals(((TextView) row.findViewById(R.id.pref_item_txtTitle)).getText())) {
				return i;
			}
		}
		return -1;
	}

	/** Picks an item of the single-choice dialog that is showing. */
	static void pick(int position) {
		// Works only when the latest dialog shown is an AlertDialog with a list.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppHost.idle();
	}

	private void pass(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private void at(double latitude, float speedMetersPerSecond) {
		// Longitude is fixed at -75, and the speed is given in metres per second.
		AppHost.gpsFix(latitude, -75, speedMetersPerSecond);
	}

	@Test
	public void aSavedGpsFrequencyReachesTheService() {
		// startHeart runs before the change, so the check below reads the GPS requests the service
		// makes after the save.
		binder().startHeart();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		clickRow(settings, R.string.prefTitle_positionFrequency);
		// Choice 2 is 20 m.
		pick(2);
		settings.findViewById(R.id.preferences_saveButton).performClick();
		AppHost.idle();
		assertEquals(20, AccountTest.preferences().getGpsUpdateFrequencyMeters());
		java.util.List<android.location.LocationRequest> requests = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
		// Only the latest GPS request has to carry the 20 m minimum distance.
		assertEquals(20f, requests.get(requests.size() - 1).getMinUpdateDistanceMeters(), 0f);
	}

	@Test
	public void theCalorieCalculatorTakesABodyWeightInKg() {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		clickRow(settings, R.string.prefTitle_calorieCalculator);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ccalc_enter_body_weight_radio_button).performClick();
		((android.widget.EditText) dialog.findViewById(R.id.ccalc_body_weight_edit_text)).setText("80");
		((android.widget.Spinner) dialog.findViewById(R.id.ccalc_weight_units_spinner)).setSelection(1);
		dialog.findViewById(R.id.ccalc_ok_button).performClick();
		settings.findViewById(R.id.preferences_saveButton).performClick();
		Preferences prefs = AccountTest.preferences();
		// Spinner position 1 is kg; 80 kg is about 176.4 lb, stored as 176.
		assertEquals(80, prefs.getBodyWeight());
		assertTrue(prefs.isBodyWeightKg());
		assertEquals(176, prefs.getBodyWeightLbs());
	}

	@Test
	public void theRowsOpenTheirScreensAndTheCheckboxesAreSaved() {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		clickRow(settings, R.string.prefTitle_credentials);
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		clickRow(settings, R.string.prefTitle_welcomeWizard);
		assertEquals(WelcomeWizardActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		ListView list = settings.findViewById(R.id.pref_lvMain);
		// Clicks the checkbox on both rows, which flips each one; the save must store the opposite
		// of each value read before.
		for (int titleId : new int[] { R.string.prefTitle_upgradeAlert, R.string.prefTitle_autoUpload }) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (settings.getString(titleId).contentEquals(((TextView) row.findViewById(R.id.pref_item_txtTitle)).getText())) {
					row.findViewById(R.id.pref_item_chkCheckBox).performClick();
				}
			}
		}
		// Read before the save, so it holds the old values.
		Preferences before = AccountTest.preferences();
		settings.findViewById(R.id.preferences_saveButton).performClick();
		Preferences after = AccountTest.preferences();
		assertEquals(!before.getDoNotShowUpgradeMessage(), after.getDoNotShowUpgradeMessage());
		assertEquals(!before.getAutoSyncJogs(), after.getAutoSyncJogs());
	}

	@Test
	public void cancelKeepsTheStoredSettings() {
		// Every edit below is cancelled, so each value checked must equal the one read here.
		Preferences before = AccountTest.preferences();
		editThenCancel(PreferencesActivity.class, R.string.prefTitle_displayUnits, 1);
		editThenCancel(AnnouncementPreferencesActivity.class, R.string.announceTimePrompt, 6);
		editThenCancel(AutoPauseResumePreferencesActivity.class, R.string.autoPausePrompt, 4);
		editThenCancel(BioMonitorPreferencesActivity.class, R.string.bioMonitorDeviceTypeTitle, 1);
		Preferences after = AccountTest.preferences();
		assertEquals(before.isDisplayKm(), after.isDisplayKm());
		assertEquals(before.getAnnounceTimeIntervalSeconds(), after.getAnnounceTimeIntervalSeconds());
		assertEquals(before.getAutoPauseIntervalSeconds(), after.getAutoPauseIntervalSeconds());
		assertEquals(before.getBioMonitorTypeCode(), after.getBioMonitorTypeCode());
	}

	/**
	 * Picks a choice on one row, turns the screen (Android pauses, and so saves, the old one), then
	 * Cancel; Android then pauses and ends the screen.
	 */
	private static void editThenCancel(Class<? extends Activity> screen, int rowTitleId, int choice) {
		org.robolectric.android.controller.ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(screen).setup();
		clickRow(controller.get(), rowTitleId);
		pick(choice);
		controller.recreate();
		controller.get().findViewById(R.id.preferences_cancelButton).performClick();
		assertTrue(controller.get().isFinishing());
		// Ending the lifecycle runs the final pause of the cancelled screen.
		controller.pause().stop().destroy();
	}

	@Test
	public void withoutVoiceDataTheAnnouncementsRowOffersToInstallIt() {
		// With voice data marked absent, the announcements row opens a dialog offering to install
		// it instead of opening the announcement screen.
		FeatureSet.setIsVoiceDataInstalled(false);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		clickRow(settings, R.string.prefTitle_useAnnouncements);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.announce_install_voice_data_button).performClick();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void announcementsAreSpokenAtTheirIntervalDuringAJog() {
		// The default locale is made available, and onInit is then called by hand with SUCCESS;
		// the assert that follows shows that this sets the voice data flag.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(FeatureSet.isVoiceDataInstalled());

		// The settings screen opens the announcement settings, where time is set to every 30 s.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		clickRow(settings, R.string.prefTitle_useAnnouncements);
		Intent next = shadowOf(settings).getNextStartedActivity();
		AnnouncementPreferencesActivity announcements = Robolectric.buildActivity(AnnouncementPreferencesActivity.class, next).setup().get();
		clickRow(announcements, R.string.announceTimePrompt);
		// Choice 1 is every 30 s.
		pick(1);
		announcements.findViewById(R.id.preferences_saveButton).performClick();
		AppHost.idle();
		Preferences prefs = AccountTest.preferences();
		assertTrue(prefs.getUseAnnouncements());
		assertEquals(30, prefs.getAnnounceTimeIntervalSeconds());

		// startJog already idled one second, so the times below count from that point.
		RecordJogTest.startJog(main, 0);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The count is taken at 20 s; the 15 s that follow, reaching 35 s, must add the 30 s
		// announcement.
		pass(Duration.ofSeconds(20));
		int spokenBefore = tts.getSpokenTextList().size();
		pass(Duration.ofSeconds(15));
		assertEquals(spokenBefore + 1, tts.getSpokenTextList().size());
		pass(Duration.ofSeconds(20));      // 55 s: nothing due
		assertEquals(spokenBefore + 1, tts.getSpokenTextList().size());
		pass(Duration.ofSeconds(11));      // 66 s: the 60 s one
		assertTrue(tts.getSpokenTextList().size() > spokenBefore + 1);
		assertFalse(main.isFinishing());
	}

	@Test
	public void autoPauseAndResumeInTheProEditionOnly() {
		// Free edition first: the settings have no auto pause row, and even with the settings
		// turned on, 15 s at 0 m/s must not pause the timer.
		JogTrackerActivity free = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		PreferencesActivity freeSettings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertFalse(hasRow(freeSettings, R.string.prefTitle_autoPauseResume));
		// Auto pause after 10 s at rest and auto resume after 5 s of movement, written straight
		// into the stored preferences.
		AppHost.editPreferences(p -> {
			p.setUseAutoPauseResume(true);
			p.setAutoPauseIntervalSeconds(10);
			p.setAutoResumeIntervalSeconds(5);
		});
		// The timer is started on the service directly, with no start screen involved.
		binder().startHeart();
		binder().startTimer();
		at(45, 0);
		pass(Duration.ofSeconds(15));
		assertFalse(binder().isTimerPaused());
		// The free run's timer is stopped and its screen finished before pro is installed.
		binder().stopTimer(false);
		free.finish();

		AppHost.installPro();
		JogTrackerActivity main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		assertTrue(FeatureSet.isProEdition());
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// In pro, the row exists and opens the auto pause screen.
		clickRow(settings, R.string.prefTitle_autoPauseResume);
		assertEquals(AutoPauseResumePreferencesActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		RecordJogTest.startJog(main, 0);
		at(45, 0);
		// 15 s at rest is past the 10 s pause interval, so the timer pauses and Resume is shown.
		pass(Duration.ofSeconds(15));
		assertTrue(binder().isTimerPaused());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnResume).getVisibility());
		// Moves 0.001°, about 111 m, at 3 m/s; 7 s is past the 5 s resume interval, so Pause shows
		// again.
		at(45.001, 3);
		pass(Duration.ofSeconds(7));
		assertFalse(binder().isTimerPaused());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnPause).getVisibility());
	}
}

/*
 * Tests the main screen's browsing, delete, share, resend and view switching against three jogs
 * written straight into the database, one day apart, before the screen is built. The middle jog is
 * the only one with sync status 1, and that status decides which path share and resend take. Dates
 * are compared as text through dateOf, so the list button and this helper must format the same
 * instant alike.
 */
package com.bribero.jogtracker.activity;

import static com.bribero.jogtracker.activity.RecordJogTest.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bribero.jogtracker.AppHost;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.fragment.ConfirmDeleteDialogFragment;
import com.bribero.jogtracker.fragment.JogTrackerProAdFragment;
import com.bribero.jogtracker.fragment.UploadBeforeShareDialogFragment;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Browsing, deleting, sharing and resending saved jogs from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SavedJogsTest {
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86400000.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private static final long FIRST_DAY = 1700000000000L;
	private JogTrackerActivity main;

	@Before
	public void threeSavedJogs() throws Exception {
		AppHost.newProcess();
		AppHost.editPreferences(p -> p.setShowWelcomeWizardNextLaunch(false));
		JogDbAdapter db = new JogDbAdapter(AppHost.app());
		db.open();
		for (int i = 0; i < 3; i++) {
			Jog jog = new Jog();
			jog.setJogDateMillis(FIRST_DAY + i * DAY);
			// Jog 1 alone gets sync status 1; the distances are 1, 2 and 3 km.
			jog.setSyncStatus(i == 1 ? 1 : 0);
			jog.setCachedTotalDistanceKm(i + 1);
			db.insertJog(jog);
		}
		db.close();
		AppHost.service();
		main = Robolectric.buildActivity(JogTrackerActivity.class).setup().get();
		AppHost.idle();
	}

	private String shownDate() {
		return ((Button) main.findViewById(R.id.activity_main_list_button)).getText().toString();
	}

	private String dateOf(int jog) {
		// Formats with the default locale and time zone; jog 2, for example, is FIRST_DAY +
		// 172800000 ms.
		return new SimpleDateFormat("MMM dd/yy hh:mm a").format(new Date(FIRST_DAY + jog * DAY));
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		AppHost.idle();
	}

	private List<Jog> storedJogs() {
		return AppHost.storedJogs();
	}

	@Test
	public void firstPrevNextLastMoveThroughTheJogs() {
		// The screen opens on the latest jog.
		assertEquals(dateOf(2), shownDate());
		click(R.id.activity_main_first_button);
		assertEquals(dateOf(0), shownDate());
		click(R.id.activity_main_prev_button);
		// Prev on the first jog stays on it.
		assertEquals(dateOf(0), shownDate());
		click(R.id.activity_main_next_button);
		assertEquals(dateOf(1), shownDate());
		click(R.id.activity_main_last_button);
		assertEquals(dateOf(2), shownDate());
		click(R.id.activity_main_prev_button);
		assertEquals(dateOf(1), shownDate());
	}

	@Test
	public void deleteAsksThenRemovesTheDisplayedJog() {
		click(R.id.activity_main_first_button);
		clickMenu(main, R.string.delete);
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialog instanceof ConfirmDeleteDialogFragment);
		// Cancel, and then Back, must each leave all three jogs in place.
		dialog.getDialog().findViewById(R.id.confirmdelete_cancel_button).performClick();
		AppHost.idle();
		assertEquals(3, storedJogs().size());
		clickMenu(main, R.string.delete);
		dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		dialog.getDialog().cancel();                         // Back
		AppHost.idle();
		assertEquals(3, storedJogs().size());

		clickMenu(main, R.string.delete);
		dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		dialog.getDialog().findViewById(R.id.confirmdelete_ok_button).performClick();
		AppHost.idle();
		List<Jog> left = storedJogs();
		assertEquals(2, left.size());
		assertFalse(left.stream().anyMatch(j -> j.getJogDateMillis() == FIRST_DAY));
		// After the first jog is deleted, the screen shows the next one, jog 1.
		assertEquals(dateOf(1), shownDate());
	}

	@Test
	public void shareSendsASyncedJogAndAsksToUploadAnother() {
		// The latest jog has sync status 0, so share first asks to upload it, and OK is pressed in
		// that dialog.
		clickMenu(main, R.string.shareTitle);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof UploadBeforeShareDialogFragment);
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
				.findViewById(R.id.uploadbeforeshare_ok_button).performClick();
		AppHost.idle();

		// Prev reaches the middle jog, with status 1, which is shared at once through a chooser
		// wrapping ACTION_SEND.
		click(R.id.activity_main_prev_button);
		clickMenu(main, R.string.shareTitle);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Relies on storedJogs() putting the middle jog at index 1; its sync id must appear in the
		// shared link.
		String syncId = storedJogs().get(1).getSyncID();
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("HistoryDetails.aspx?SyncID=" + syncId));
	}

	@Test
	public void resendMarksTheJogForUploadAndSyncs() throws Exception {
		click(R.id.activity_main_prev_button);
		clickMenu(main, R.string.resend);
		Jog jog = storedJogs().get(1);
		// Resend sets the jog back to status 0 and its last synced point index to -1, and queues
		// one unique work item named "SyncJogs".
		assertEquals(0, jog.getSyncStatus());
		assertEquals(-1, jog.getLastSyncedJogLogIndex());
		// get() blocks on the future returned by the work query.
		List<WorkInfo> work = WorkManager.getInstance(main).getWorkInfosForUniqueWork("SyncJogs").get();
		assertEquals(1, work.size());
	}

	@Test
	public void theViewListSwitchesViewsAndTheFreeEditionShowsTheProOffer() {
		// Position 2 swaps the map for the summary of the latest, unsynced jog, which shows
		// notAssigned as its upload value and running as its activity.
		main.onNavigationItemSelected(2, 2);
		AppHost.idle();
		assertTrue(visible("summaryFragment"));
		assertFalse(visible("mapFragment"));
		Fragment summary = main.getSupportFragmentManager().findFragmentByTag("summaryFragment");
		assertEquals(main.getString(R.string.notAssigned), ((android.widget.TextView) summary.getView()
				.findViewById(R.id.summary_uploaded_text_view)).getText().toString());
		assertTrue(((android.widget.TextView) summary.getView().findViewById(R.id.summary_activity_text_view))
				.getText().toString().equals(main.getString(R.string.running)));
		main.onNavigationItemSelected(3, 3);
		AppHost.idle();
		// The free edition puts the pro offer at position 3, and its button opens a link naming
		// the pro package.
		assertTrue(visible("jogTrackerProAdFragment"));
		assertFalse(visible("speedChartFragment"));
		Fragment ad = main.getSupportFragmentManager().findFragmentByTag("jogTrackerProAdFragment");
		assertTrue(ad instanceof JogTrackerProAdFragment);
		ad.getView().findViewById(R.id.jogtrackerproad_get_pro_button).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().contains("com.bribero.jogtrackerpro"));
	}

	private boolean visible(String tag) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
		// Gives null for a tag that was never added, and the call then throws.
		return f.isVisible();
	}
}

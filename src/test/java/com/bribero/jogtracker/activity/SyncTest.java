/*
 * Drives the main screen's Sync menu against the stub servers and checks what lands in the local
 * jog database. A jog is written straight into the database, the activity and its service are
 * opened, and `syncFromMenu` clicks Sync and reads the result pop-up. The long test then switches
 * to a second install with the same account, checks the jog and its detail arrive, deletes it
 * there and syncs back. Other tests cover a jog with no points, a stub answering 500, auto-upload
 * with its hourly work, and a sync with no login.
 */
package com.bribero.jogtracker.activity;

import static com.bribero.jogtracker.activity.RecordJogTest.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.AppHost;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.JogLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.Stubs;

/** Syncing jogs between two installs with the same account, through the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Recreated before each test, and closed after it by `stopStubs`.
	 */
	private Stubs stubs;
	/**
	 * Set by `openMain`. `closeMain` needs it, so it may only run after `openMain`.
	 */
	private ActivityController<JogTrackerActivity> controller;
	private ServiceController<?> service;

	@Before
	public void startStubs() throws Exception {
		// Background work runs on a real four-thread pool here. That lets the sync proceed on its
		// own threads while `syncFromMenu` holds the stubs' locks on the test thread.
		AppHost.workExecutor = java.util.concurrent.Executors.newFixedThreadPool(4);
		AppHost.newProcess();
		stubs = Stubs.start();
	}

	@After
	public void stopStubs() throws Exception {
		// Switches work back to a synchronous executor once each test has finished.
		AppHost.workExecutor = new androidx.work.testing.SynchronousExecutor();
		stubs.close();
	}

	/**
	 * Turns the welcome wizard off first, so the main activity opens directly. The service is kept
	 * so `closeMain` can destroy it too.
	 */
	private JogTrackerActivity openMain() {
		AppHost.editPreferences(p -> p.setShowWelcomeWizardNextLaunch(false));
		service = AppHost.service();
		controller = Robolectric.buildActivity(JogTrackerActivity.class).setup();
		AppHost.idle();
		return controller.get();
	}

	private void closeMain() {
		controller.pause().stop().destroy();
		service.destroy();
	}

	private static List<Jog> storedJogs(JogDbAdapter db) {
		return db.fetchAllJogs();
	}

	/**
	 * The adapter is closed in `finally`, so a failing assertion inside `use` still releases it.
	 */
	private static void withDb(java.util.function.Consumer<JogDbAdapter> use) {
		JogDbAdapter db = new JogDbAdapter(AppHost.app());
		db.open();
		try {
			use.accept(db);
		} finally {
			db.close();
		}
	}

	/**
	 * Inserts an unsynced jog, with status 0, plus three points and two heart rates. The second
	 * install later expects exactly these counts. The one-element array carries the new id out of
	 * the lambda, because a lambda can't assign a local.
	 */
	private static long saveJogWithLogs(String user) {
		long[] id = new long[1];
		withDb(db -> {
			Jog jog = new Jog();
			jog.setUserName(user);
			jog.setJogDateMillis(1700000000000L);
			jog.setSyncStatus(0);
			jog.setCachedTotalDistanceKm(1.5f);
			id[0] = db.insertJog(jog);
			for (int i = 0; i < 3; i++) {
				JogLog log = new JogLog();
				log.setJogId(id[0]);
				log.setLatitude(45 + i * 0.001);
				log.setLongitude(-75);
				log.setElapsedTime(i * 15000L);
				// For `i` = 0, 1, 2 this gives point types 0, 4 and 1, at elapsed times 0, 15000
				// and 30000 ms.
				log.setPointType(i == 0 ? 0 : i == 2 ? 1 : 4);
				db.insertJogLog(log);
			}
			for (int i = 1; i <= 2; i++) {
				BioLog bio = new BioLog();
				bio.setJogId(id[0]);
				bio.setHeartRate((short) (120 + i));
				// Gives heart rates 121 and 122 at 20000 and 40000 ms.
				bio.setElapsedTime(i * 20000L);
				db.insertBioLog(bio);
			}
		});
		return id[0];
	}

	@Test
	public void aJogSyncsToASecondInstallWithItsDetailAndItsDeletionComesBack() throws Exception {
		// Install A: an account and a saved jog, synced from the menu.
		AccountTest.createAccount("sam", "pw");
		saveJogWithLogs("sam");
		JogTrackerActivity main = openMain();
		assertEquals(main.getString(R.string.syncComplete), syncFromMenu(main));
		// A successful sync moves the jog's status from 0 to 1. Its sync id is kept so the copy on
		// install B can be matched to it.
		withDb(db -> assertEquals(1, storedJogs(db).get(0).getSyncStatus()));
		String syncId = withResult(db -> storedJogs(db).get(0).getSyncID());
		closeMain();

		// Install B: the same account logs in and syncs the jog's summary down; displaying it
		// downloads its points and heart rates.
		AppHost.switchInstall("install-a", null);
		// Install B has no local jogs. Only logging in as the same account links it to the
		// uploaded jog.
		AccountTest.logIn("sam", "pw");
		JogTrackerActivity second = openMain();
		syncFromMenu(second);
		// Waits until exactly one jog exists and its detail flag is set. That flag is the sign
		// that the points and heart rates have been fetched.
		AppHost.idleUntil(() -> withResult(db -> storedJogs(db).size() == 1
				&& storedJogs(db).get(0).getIsJogDetailDownloaded()));
		TextView date = second.findViewById(R.id.activity_main_list_button);
		// The list button shows the `noJogs` text until a jog is displayed.
		AppHost.idleUntil(() -> !second.getString(R.string.noJogs).contentEquals(date.getText()));
		withDb(db -> {
			Jog jog = storedJogs(db).get(0);
			assertEquals(syncId, jog.getSyncID());
			assertEquals("sam", jog.getUserName());
			assertEquals(3, db.fetchJogLogs(jog.getJogId()).size());
			assertEquals(2, db.fetchBioLogs(jog.getJogId()).size());
		});

		// B deletes it and syncs.
		android.view.MenuItem delete = org.robolectric.Shadows.shadowOf(second).getOptionsMenu().findItem(R.id.activity_main_delete_action);
		// Waits for the delete action to be enabled before clicking it, then confirms in the
		// dialog.
		AppHost.idleUntil(delete::isEnabled);
		clickMenu(second, R.string.delete);
		((DialogFragment) second.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
				.findViewById(R.id.confirmdelete_ok_button).performClick();
		AppHost.idle();
		assertEquals(second.getString(R.string.syncComplete), syncFromMenu(second));
		closeMain();

		// Back on install A, the next sync deletes it there too.
		AppHost.switchInstall("install-b", "install-a");
		JogTrackerActivity first = openMain();
		withDb(db -> assertEquals(1, storedJogs(db).size()));
		syncFromMenu(first);
		withDb(db -> assertTrue(storedJogs(db).isEmpty()));
	}

	@Test
	public void aJogWithoutPointsIsUploadedToo() throws Exception {
		AccountTest.createAccount("sam", "pw");
		withDb(db -> {
			Jog jog = new Jog();
			jog.setUserName("sam");
			jog.setJogDateMillis(1700000000000L);
			jog.setSyncStatus(0);
			db.insertJog(jog);
		});
		JogTrackerActivity main = openMain();
		assertEquals(main.getString(R.string.syncComplete), syncFromMenu(main));
		withDb(db -> assertEquals(1, storedJogs(db).get(0).getSyncStatus()));
	}

	@Test
	public void aServerErrorDuringTheSyncIsNoSuccess() throws Exception {
		AccountTest.createAccount("sam", "pw");
		saveJogWithLogs("sam");
		JogTrackerActivity main = openMain();
		// The real stub is replaced on the same port by one that answers every request with 500.
		// Its handler locks `stubs.sasquatch`, so the lock held in `syncFromMenu` still delays its
		// replies.
		stubs.sasquatch.shutdown();
		stubs.StubServer failing = new stubs.StubServer() {
			@Override
			protected Reply answer(String method, String path, org.eclipse.jetty.util.Fields params, String body,
					org.eclipse.jetty.server.Request request) {
				synchronized (stubs.sasquatch) {
					return status(500);
				}
			}
		};
		failing.listen(Stubs.SASQUATCH_PORT);
		try {
			assertFalse(main.getString(R.string.syncComplete).equals(syncFromMenu(main)));
		} finally {
			failing.shutdown();
			// Puts the original stub back on the port, whether or not the assertion passed.
			stubs.sasquatch.listen(Stubs.SASQUATCH_PORT);
		}
	}

	@Test
	public void saveWithAutoUploadSyncsTheJogAndAnHourlySyncIsScheduled() throws Exception {
		AccountTest.createAccount("kim", "pw");
		AppHost.editPreferences(p -> p.setAutoSyncJogs(true));
		JogTrackerActivity main = openMain();
		java.util.List<androidx.work.WorkInfo> scheduled = androidx.work.WorkManager.getInstance(main)
				.getWorkInfosForUniqueWork("SyncJogs").get();
		// 3600000 ms is one hour. The app has scheduled the periodic sync as soon as it opened
		// with auto-sync on.
		assertEquals(3600000L, scheduled.get(0).getPeriodicityInfo().getRepeatIntervalMillis());

		recordAndSave(main, true);
		// Auto-upload is checked in the save dialog, so the saved jog reaches status 1 without any
		// menu sync.
		AppHost.idleUntil(() -> withResult(db -> storedJogs(db).get(0).getSyncStatus() == 1));
	}

	@Test
	public void saveWithAutoUploadOffLeavesNoHourlySync() throws Exception {
		AccountTest.createAccount("kim", "pw");
		AppHost.editPreferences(p -> p.setAutoSyncJogs(true));
		JogTrackerActivity main = openMain();
		recordAndSave(main, false);
		// Unchecking the box in the save dialog turns the auto-sync preference off. `allMatch` is
		// also true when no work is listed, so the test passes whether the hourly work was
		// cancelled or never scheduled.
		assertFalse(AccountTest.preferences().getAutoSyncJogs());
		assertTrue(androidx.work.WorkManager.getInstance(main).getWorkInfosForUniqueWork("SyncJogs").get()
				.stream().allMatch(work -> work.getState().isFinished()));
	}

	/**
	 * The fine-location permission must be granted before a jog can start. Stop opens the save
	 * dialog, whose auto-sync box is set before Save is pressed.
	 */
	private static void recordAndSave(JogTrackerActivity main, boolean autoUpload) {
		org.robolectric.Shadows.shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		RecordJogTest.startJog(main, 0);
		main.findViewById(R.id.btnStop).performClick();
		AppHost.idle();
		android.app.Dialog save = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		((android.widget.CheckBox) save.findViewById(R.id.savejog_auto_sync_check_box)).setChecked(autoUpload);
		save.findViewById(R.id.savejog_save_button).performClick();
		AppHost.idle();
	}

	@Test
	public void aSyncWithoutLoginOpensTheLoginScreen() throws Exception {
		JogTrackerActivity main = openMain();
		assertEquals(main.getString(R.string.loginRequired), syncFromMenu(main));
		assertEquals(LoginActivity.class.getName(), org.robolectric.Shadows.shadowOf(main)
				.getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Picks Sync from the menu and returns the pop-up that reports the result. The stubs are held
	 * until the screen has seen the sync running, as a real server's delay would let it.
	 */
	private String syncFromMenu(JogTrackerActivity main) throws Exception {
		// `mIsSyncRunning` is private, so it is read through reflection.
		java.lang.reflect.Field running = JogTrackerActivity.class.getDeclaredField("mIsSyncRunning");
		running.setAccessible(true);
		// Both stub servers lock these same objects while answering. Holding them stalls every
		// reply until the screen reports the sync running. Without this, a fast sync could finish
		// before the running state is ever seen.
		synchronized (stubs.site) {
			synchronized (stubs.sasquatch) {
				clickMenu(main, R.string.syncjogs);
				AppHost.idleUntil(() -> isTrue(running, main));
			}
		}
		// The locks are released by now, so the sync can finish. The HUD text then holds the
		// result message.
		AppHost.idleUntil(() -> !isTrue(running, main));
		return ((TextView) main.findViewById(R.id.hud_notification_text_view)).getText().toString();
	}

	/**
	 * Wraps the checked `IllegalAccessException` in an `AssertionError`, so the check can sit
	 * inside an `idleUntil` lambda.
	 */
	private static boolean isTrue(java.lang.reflect.Field field, Object owner) {
		try {
			return field.getBoolean(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Same as `withDb`, but returns the lambda's result so it can feed assertions and `idleUntil`.
	 */
	private static <T> T withResult(java.util.function.Function<JogDbAdapter, T> use) {
		JogDbAdapter db = new JogDbAdapter(AppHost.app());
		db.open();
		try {
			return use.apply(db);
		} finally {
			db.close();
		}
	}
}

package com.bribero.jogtracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.JogTrackerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Android would play: WorkManager's start-up, and binding to the app's own
 * JogTrackerService (Robolectric hands bound clients a null binder unless told which to give).
 */
public final class AppHost {
	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs work at once on the caller's thread, unless a test sets another executor. */
	public static java.util.concurrent.Executor workExecutor = new SynchronousExecutor();

	public static void initWorkManager() {
		WorkManagerTestInitHelper.initializeTestWorkManager(app(),
				new Configuration.Builder().setExecutor(workExecutor).build());
	}

	/** Creates the real service and hands its binder to whoever binds it. */
	public static ServiceController<JogTrackerService> service() {
		ServiceController<JogTrackerService> controller = Robolectric.buildService(JogTrackerService.class).create();
		Intent intent = new Intent(app(), JogTrackerService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), JogTrackerService.class), controller.get().onBind(intent));
		return controller;
	}

	/**
	 * Installs a com.bribero.jogtrackerpro package signed like the app, as buying the pro edition
	 * does; the app's own signature check then unlocks its pro features.
	 */
	public static void installPro() {
		android.content.pm.Signature signature = new android.content.pm.Signature("0123456789abcdef");
		org.robolectric.shadows.ShadowPackageManager packages = shadowOf(app().getPackageManager());
		packages.getInternalMutablePackageInfo(app().getPackageName()).signatures =
				new android.content.pm.Signature[] { signature };
		android.content.pm.PackageInfo pro = new android.content.pm.PackageInfo();
		pro.packageName = "com.bribero.jogtrackerpro";
		pro.signatures = new android.content.pm.Signature[] { signature };
		packages.installPackage(pro);
	}

	/** Changes the stored preferences as a settings screen would. */
	public static Preferences editPreferences(java.util.function.Consumer<Preferences> edit) {
		JogDbAdapter db = new JogDbAdapter(app());
		db.open();
		try {
			Preferences prefs = db.fetchOrCreatePreferences();
			edit.accept(prefs);
			db.updatePreferences(prefs);
			return prefs;
		} finally {
			db.close();
		}
	}

	/**
	 * Robolectric keeps one class loader for a whole run, so the main screen's static state (a
	 * process's lifetime on a device) is cleared before each test, as a new process would have it.
	 */
	public static void newProcess() throws Exception {
		// The main screen does this first in every process, before any request class loads.
		com.bribero.jogtracker.core.LocalConfig.init();
		setStatic(com.bribero.jogtracker.activity.JogTrackerActivity.class, "ranOnce", false);
		setStatic(com.bribero.jogtracker.activity.JogTrackerActivity.class, "mJogHistory", new java.util.ArrayList<>());
		setStatic(com.bribero.jogtracker.activity.JogTrackerActivity.class, "mDisplayedJogIndex", -1);
		setStatic(com.bribero.jogtracker.activity.JogTrackerActivity.class, "mWelcomeWizardPending", false);
		setStatic(com.bribero.core.http.CookieMonster.class, "cookieJar", new java.util.HashMap<>());
		setStatic(com.bribero.core.http.HttpUtil.class, "accessTokens", new java.util.HashMap<>());
		setStatic(com.bribero.sasquatch.SasquatchSynchronizer.class, "singleton", null);
		setStatic(com.bribero.biomonitor.BioMonitorStatusManager.class, "mListeners", new java.util.ArrayList<>());
		setStatic(com.bribero.jogtracker.service.JogTrackerService.class, "mListeners", new java.util.ArrayList<>());
		setStatic(com.bribero.jogtracker.model.Identity.class, "identityChangeListeners", new java.util.ArrayList<>());
		setStatic(com.bribero.jogtracker.model.Preferences.class, "preferenceChangeListeners", new java.util.ArrayList<>());
		com.bribero.jogtracker.core.FeatureSet.setIsProEdition(false);
		com.bribero.jogtracker.model.Identity.getCurrent().setUserName(null);
		initWorkManager();
	}

	/**
	 * Swaps the app's databases for another install's: the current ones are kept under
	 * keepAs and those kept under restore (if any) come back. Then the process starts anew.
	 */
	private static final java.util.Map<String, java.util.Map<String, ?>> keptPreferences = new java.util.HashMap<>();

	public static void switchInstall(String keepAs, String restore) throws Exception {
		java.io.File dir = app().getDatabasePath("JogTracker").getParentFile();
		java.io.File kept = new java.io.File(dir.getParentFile(), keepAs);
		if (!dir.renameTo(kept)) {
			throw new AssertionError("cannot keep " + dir);
		}
		if (restore != null && !new java.io.File(dir.getParentFile(), restore).renameTo(dir)) {
			throw new AssertionError("cannot restore " + restore);
		}
		// The shared preferences are held in memory for the process: swap their contents too.
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app());
		keptPreferences.put(keepAs, new java.util.HashMap<>(prefs.getAll()));
		android.content.SharedPreferences.Editor editor = prefs.edit().clear();
		keptPreferences.getOrDefault(restore, java.util.Map.of()).forEach((key, value) -> {
			if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else {
				editor.putString(key, String.valueOf(value));
			}
		});
		editor.commit();
		newProcess();
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		java.lang.reflect.Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Lets the main looper and the app's background tasks run until the condition holds. */
	public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}

	/**
	 * A returning user on a device with GPS on: the wizard done, location and notifications
	 * allowed. Returns the location manager that stands in for the GPS.
	 */
	public static android.location.LocationManager returningUserWithGps() throws Exception {
		newProcess();
		editPreferences(p -> p.setShowWelcomeWizardNextLaunch(false));
		shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
		android.location.LocationManager locationManager =
				(android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		return locationManager;
	}

	/** The device's GPS reports a fix: -1 for no speed. */
	public static void gpsFix(double latitude, double longitude, float speedMetersPerSecond) {
		android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		if (speedMetersPerSecond >= 0) {
			location.setSpeed(speedMetersPerSecond);
		}
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE))
				.simulateLocation(location);
	}

	/** The jogs the app has stored. */
	public static java.util.List<com.bribero.jogtracker.model.Jog> storedJogs() {
		JogDbAdapter db = new JogDbAdapter(app());
		db.open();
		try {
			return db.fetchAllJogs();
		} finally {
			db.close();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

package com.bribero.jogtracker.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.bribero.biomonitor.BioMonitor;
import com.bribero.biomonitor.BioMonitorException;
import com.bribero.biomonitor.BioMonitorFactory;
import com.bribero.biomonitor.BioMonitorListener;
import com.bribero.biomonitor.BioMonitorStatusManager;
import com.bribero.core.config.AppConfig;
import com.bribero.core.convert.Convert;
import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.activity.JogTrackerActivity;
import com.bribero.jogtracker.core.AvgSpeedCalculator;
import com.bribero.jogtracker.core.FeatureSet;
import com.bribero.jogtracker.core.JogTrackerToolkit;
import com.bribero.jogtracker.core.LocalConfig;
import com.bribero.jogtracker.core.SampleJogData;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Identity;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

/**
 * Service that continues to run in the background, keeps track of the
 * location and creates jogs. This service runs independently of whether or
 * not the main activity is running. An example of this is if the user creates
 * a jog and then turns off the screen. The activity may be destroyed by Android
 * but the service is able to continue to keep track of the jog's locations
 * until the jog is saved.
 */
public class JogTrackerService extends Service implements
		LocationListener, PreferenceChangeListener, Runnable, BioMonitorListener {

	// If less than this specified amount of time has elapsed since the last jog
	// log (point) was added then don't create another jog log.
	private static final long JOG_LOG_MIN_TIME_BETWEEN = 12000;

	// If the user is less than this many meters from the last jog log (point)
	// then don't create another jog log.
	private static final float JOG_LOG_MIN_DISTANCE_BETWEEN = 1;

	// If less than this specified amount of time has elapsed since the last bio
	// log (one log contains a timestamp and a heart rate value) was added then
	// don't create another bio log.
	private static final long BIO_LOG_MIN_TIME_BETWEEN = 20000;

	// Minimum time in milliseconds between GPS location updates.
	private static final long GPS_MIN_TIME_BETWEEN = 1000;

	// The maximum number of jog logs (track points) that are allowed for a single
	// jog.
	private static final int MAX_JOG_LOGS_PER_JOG = 10000;

	// The maximum number of bio logs that are allowed for a single jog. A bio
	// log contains a timestamp and a heart rate.
	private static final int MAX_BIO_LOGS_PER_JOG = 10000;

	// Interval in seconds at which heart rate updates are requested from the
	// heart rate monitor.
	private static final byte BIO_HEART_RATE_INTERVAL = 2;

	private Handler mHandler;

	private NotificationManager mNM;

	// Is the timer started?
	private boolean mTimerStarted;

	// Is the timer paused?
	private boolean mTimerPaused;

	// A flag to indicate that the user has clicked stop but not yet confirmed
	// it. While in this state the timer is paused.
	private boolean mTimerTentativelyStopped;

	private JogDbAdapter mDbHelper;

	/**
	 * Position of the last stored jog point, used as the base for the minimum-distance check.
	 */
	private double mLastJogLogLatitude;
	private double mLastJogLogLongitude;
	private long mLastJogLogTime;
	private long mLastBioLogTime;

	// Listeners that are notified of service events.
	private static ArrayList<JogTrackerServiceListener> mListeners =
		new ArrayList<JogTrackerServiceListener>();


	// Minimum distance in meters between GPS location updates. It is
	// initialized from the preferences in the onCreate override.
	private float GPS_MIN_DISTANCE_BETWEEN = 0;


	/**
	 * Accuracy in meters from the last GPS fix. It is 0 when the fix has none.
	 */
	private float mCurrentAccuracy;


	private int mCurrentSatellites;
	private int mCurrentSatellitesUsed;

	// Whether the service is currently tracking location updates. Location
	// updates are only re-registered while this is set.
	private boolean mTrackingLocation = false;

	// The LocationManager object to gain access to the current GPS coordinates.
	private LocationManager mLocationManager = null;

	// The current GPS location.
	private double mCurrentLatitude;
	private double mCurrentLongitude;
	/**
	 * In elapsedRealtime milliseconds. It is 0 until the first fix.
	 */
	private long mCurrentLocationTime = 0;
	private double mCurrentAltitude = 0;

	// Does the user's device supply us with a speed?
	private boolean mDeviceHasSpeed = false;

	// If so then this field will get updated. It is only updated when the
	// received speed is no more than 40 meters per second.
	private float mDeviceSpeedMetersPerSecond = 0;

	// Current speed of the user.
	private float mCurrentSpeedMilesPerHour = 0;
	private float mCurrentSpeedKmPerHour = 0;

	// Current pace of the user.
	private float mCurrentPaceMinutesPerMile = 0;
	private float mCurrentPaceMinutesPerKm = 0;

	private boolean mIsBioMonitorConnected = false;
	private short mCurrentHeartRate = 0;
	private long mCurrentHeartRateTime = 0;

	// Flag to indicate if we have received at least one location update. If
	// not then when we do receive one we will show a popup message that location
	// has been found.
	private boolean mAtLeastOneLocationUpdateReceived;

	private boolean notifiedPoorAccuracy = false, notifiedGoodAccuracy = false;

	private BioMonitor mBioMonitor = null;


	// Last time when a time interval for an amount of time of walking was
	// announced. We need to know the last announcement time so that we can know
	// what the next announcement time has to be. Basically the idea is that an
	// announcement should occur every 60 seconds. And so if the user is at
	// 2 minutes and our interval is 60 seconds then we know that an announce
	// should have been done at 1 minute and one at 2 minutes. If an announce
	// had been performed at 1 minute we would know via this field to not
	// announce again at 2 minutes.
	private long mLastAnnounceTimeMs = 0;

	// Like mLastAnnounceTimeMs but based on the distance units traveled rather
	// than time.
	private float mLastAnnounceTimeUnits = 0;

	// Last time when a time interval for distance being traveled was announced.
	// Basically works the same as mLastAnnounceTimeMs.
	private long mLastAnnounceDistanceMs = 0;

	// Like mLastAnnounceTimeUnits but for the distance announcement.
	private float mLastAnnounceDistanceUnits = 0;

	// Last time when a time interval for speed was announced.
	// Basically works the same as mLastAnnounceTimeMs.
	private long mLastAnnounceSpeedMs = 0;

	// Like mLastAnnounceTimeUnits but for the speed announcement.
	private float mLastAnnounceSpeedUnits = 0;

	// Last time when a time interval for pace was announced.
	// Basically works the same as mLastAnnounceTimeMs.
	private long mLastAnnouncePaceMs = 0;

	// Like mLastAnnounceTimeUnits but for the pace announcement.
	private float mLastAnnouncePaceUnits = 0;

	// Last time when a time interval for heart rate was announced.
	// Basically works the same as mLastAnnounceTimeMs.
	private long mLastAnnounceHeartRateMs = 0;

	// Like mLastAnnounceTimeUnits but for the heart rate announcement.
	private float mLastAnnounceHeartRateUnits = 0;

	// Contains what time the speed became zero, or -1 if not set. We use this
	// for the automatic pause feature. The speed has to stay 0 for a certain
	// period before we can auto pause the timer.
	private long mSpeedZeroStartMs = -1;

	// Like mSpeedZeroStartMs but for the time the speed became non zero. Used
	// for the automatic resume feature.
	private long mSpeedNonZeroStartMs = -1;

	/**
	 * Heartbeat time of the last start or resume.
	 */
	private long mStartTime = 0;
	private long mStopTime = 0;

	/**
	 * Running time banked across earlier spans. The current span is added on pause or stop.
	 */
	private long mMillisPriorToLastResume = 0;

	private boolean mHeartBeating = false;

	/**
	 * Set at construction so timer arithmetic has a base before the first tick.
	 */
	private long mHeartbeatTime = SystemClock.elapsedRealtime();

	private Jog mCurrentJog;

	private int mSampleJogDataTicks = 0;
	private SampleJogData mSampleJogData = new SampleJogData();

	private int mSampleHeartRateDataTicks = 0;


	private Preferences mPreferences;

	private AvgSpeedCalculator mAvgSpeedCalculator = new AvgSpeedCalculator();

	/**
	 * Binds the service (client) to the service.
	 * @param intent Intent
	 * @return
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new _JogTrackerServiceBinder();
	}

	/**
	 * Inner class to handle communication between client and service.
	 * Implements present service methods.
	 */
	private class _JogTrackerServiceBinder extends Binder implements JogTrackerServiceBinder {

		@Override
		public void startHeart() {
			_startHeart();
		}

		@Override
		public void stopHeart() {
			_stopHeart();
		}

		@Override
		public boolean isHeartBeating() {
			return mHeartBeating;
		}

		@Override
		public double getCurrentLatitude() {
			return mCurrentLatitude;
		}

		@Override
		public double getCurrentLongitude() {
			return mCurrentLongitude;
		}

		@Override
		public long getCurrentLocationTime() {
			return mCurrentLocationTime;
		}

		@Override
		public float getCurrentAccuracy() {
			return mCurrentAccuracy;
		}

		@Override
		public int getCurrentSatellitesUsed() {
			return mCurrentSatellitesUsed;
		}

		@Override
		public int getCurrentSatellites() {
			return mCurrentSatellites;
		}

		@Override
		public void startTrackingLocation() {
			_startTrackingLocation();
		}

		@Override
		public void stopTrackingLocation() {
			_stopTrackingLocation();
		}

		@Override
		public void onLocationPermissionGranted() {
			_onLocationPermissionGranted();
		}

		@Override
		public void startTimer() {



			if (mPreferences.getUseBioMonitor()) {
				// The foreground id must be non-zero. The connected-device type is added only when
				// a heart rate monitor is in use.
				ServiceCompat.startForeground(getService(), 1,
						getServiceForegroundNotification(),
						ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
			} else {
				ServiceCompat.startForeground(getService(), 1,
						getServiceForegroundNotification(),
						ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
			}

			mTimerStarted = true;
			mTimerTentativelyStopped = false;
			// The start time is taken from the last tick, not the clock, so all timer arithmetic
			// shares one base. It can lag real time by up to one tick interval.
			mStartTime = mHeartbeatTime;
			mMillisPriorToLastResume = 0;
			mLastAnnounceTimeMs = 0;
			mLastAnnounceTimeUnits = 0;
			mLastAnnounceDistanceMs = 0;
			mLastAnnounceDistanceUnits = 0;
			mLastAnnounceSpeedMs = 0;
			mLastAnnounceSpeedUnits = 0;
			mLastAnnouncePaceMs = 0;
			mLastAnnouncePaceUnits = 0;
			mLastAnnounceHeartRateMs = 0;
			mLastAnnounceHeartRateUnits = 0;
			// The still marker is cleared so a zero-speed span from before the start cannot
			// trigger an immediate auto pause.
			mSpeedZeroStartMs = -1;
			resetCurrentJog();
			// The jog row is inserted first so the start point below carries a valid jog id.
			long jogId = mDbHelper.insertJog(mCurrentJog);
			mCurrentJog.setJogId(jogId);
			// Point type 0: start.
			updateJogLog(true, 0);
			displayLocationWarnings();
		}

		@Override
		public void stopTimerTentative() {
			_stopTimerTentative();
		}

		@Override
		public void stopTimerCancel() {
			mTimerPaused = false;
			mTimerTentativelyStopped = false;
			// The timer continues from this tick. Time spent in the tentative stop is not counted,
			// because it was never banked.
			mStartTime = mHeartbeatTime;
		}

		@Override
		public void stopTimer(boolean isSaving) {
			mTimerStarted = false;
			mTimerPaused = false;
			if (isSaving) {
				// Point type 1: stop.
				updateJogLog(true, 1);
				// Sync status 0 marks a saved jog. resetCurrentJog sets -1 for a jog in progress.
				mCurrentJog.setSyncStatus(0);
				mCurrentJog.updateTotalTimeDistanceAndSpeed();
				mCurrentJog.updateTotalBioMetrics();
				mDbHelper.updateJog(mCurrentJog);
			} else {
				mDbHelper.deleteJog(mCurrentJog.getJogId());
			}
			resetCurrentJog();

			// Flag value 1 is STOP_FOREGROUND_REMOVE, so the notification is removed as well.
			stopForeground(STOP_FOREGROUND_REMOVE);
		}

		@Override
		public void pauseTimer() {
			_pauseTimer();
		}

		@Override
		public void resumeTimer() {
			_resumeTimer();
		}

		@Override
		public boolean isTimerStarted() {
			return mTimerStarted;
		}

		@Override
		public boolean isTimerPaused() {
			return mTimerPaused;
		}

		@Override
		public long getTotalTime() {
			return _getTotalTime();
		}

		@Override
		public float getCurrentSpeedMilesPerHour() {
			return mCurrentSpeedMilesPerHour;
		}

		@Override
		public float getCurrentSpeedKmPerHour() {
			return mCurrentSpeedKmPerHour;
		}

		@Override
		public float getCurrentPaceMinutesPerMile() {
			return mCurrentPaceMinutesPerMile;
		}

		@Override
		public float getCurrentPaceMinutesPerKm() {
			return mCurrentPaceMinutesPerKm;
		}

		@Override
		public Jog getCurrentJog() {
			return mCurrentJog;
		}

		@Override
		public boolean isBioMonitorConnected() {
			return _getIsBioMonitorConnected();
		}

		@Override
		public void connectBioMonitor() {
			_connectBioMonitor();
		}

		@Override
		public void disconnectBioMonitor() {
			_disconnectBioMonitor();
		}

		@Override
		public short getCurrentHeartRate() {
			return mCurrentHeartRate;
		}

		@Override
		public long getCurrentHeartRateTime() {
			return mCurrentHeartRateTime;
		}

		@Override
		public boolean isTimerTentativelyStopped() {
			return mTimerTentativelyStopped;
		}

	}

	/**
	 * Initializes the service: database, preferences, location manager and
	 * the BioMonitor.
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		// The Handler binds to the creating thread's looper, so run() ticks on that thread.
		mHandler = new Handler();

		// Create the database adapter and open the database.
		mDbHelper = new JogDbAdapter(this);
		mDbHelper.open();

		// Create a Preferences object and initialize its data from the database.
		mPreferences = mDbHelper.fetchOrCreatePreferences();

		Preferences.addPreferenceChangeListener(this);

		// Initialize GPS_MIN_DISTANCE_BETWEEN from the preferences.
		GPS_MIN_DISTANCE_BETWEEN = mPreferences.getGpsUpdateFrequencyMeters();

		// Initialize the LocalConfig static class.
		LocalConfig.init();

		mNM = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		// Preferences must be loaded first, because resetCurrentJog reads them.
		resetCurrentJog();


		mLocationManager = (LocationManager)
				getSystemService(Context.LOCATION_SERVICE);


		// Notify listeners of the last known location right away so that a
		// current position is available before the first location update.
		Location location = getLastKnownLocation();
		// The last known position is given to listeners right away so they have a position before
		// the first update.
		if (location != null) {
			notifyLocationChanged(
					location.getLatitude(),
					location.getLongitude(),
					SystemClock.elapsedRealtime(),
					true);
		}

		BioMonitorStatusManager.addListener(this);
		initBioMonitor();
	} // End onCreate().

	@Override
	public void onDestroy() {
		// The listener lists are static, so the service must remove itself or it stays referenced
		// after destruction.
		Preferences.removePreferenceChangeListener(this);
		BioMonitorStatusManager.removeListener(this);
		_stopHeart();
		_closeBioMonitor();

		// Leave the foreground state and remove the notification.
		stopForeground(STOP_FOREGROUND_REMOVE);

		mDbHelper.close();

		super.onDestroy();
	}



	// Start tracking location.
	public void _startTrackingLocation() {


		// Guarded so repeat calls do not reset state mid-session. The accuracy and first-fix flags
		// are reset so their popups show again for a new session.
		if (! mTrackingLocation) {
			mAtLeastOneLocationUpdateReceived = false;
			mCurrentAccuracy = 0;
			notifiedGoodAccuracy = false;
			notifiedPoorAccuracy = false;
			registerLocationUpdates();
			mTrackingLocation = true;
		}
	}


	// Stop tracking location.
	public void _stopTrackingLocation() {
		if (mTrackingLocation) {
			mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
			unregisterLocationUpdates();
			mTrackingLocation = false;
		}
	}

	public void _onLocationPermissionGranted() {

		// Re-register for location updates now that permission is granted,
		// but only if location is being tracked.
		if (mTrackingLocation) {
			// Re-registering is skipped when tracking is off, so a late permission grant does not
			// start updates on its own.
			registerLocationUpdates();
		}
	}

	public long _getTotalTime() {
		if (mTimerPaused) {
			return mMillisPriorToLastResume;
		}
		// Running total = time banked before the last resume plus the current span. For example,
		// with 60000 ms banked, a resume at 1000000 and a tick at 1030000, the total is 90000 ms.
		// While paused only the banked part counts, so the total stays frozen.
		return mMillisPriorToLastResume + (mHeartbeatTime - mStartTime);
	}

	public void _startHeart() {


		_startTrackingLocation();
		if (mPreferences.getUseBioMonitor()
				&& ! _getIsBioMonitorConnected()) {
			_connectBioMonitor();
		}
		// The first tick runs 500 ms later, and from then on run() schedules itself.
		mHandler.postDelayed(this, 500);
		mHeartBeating = true;
	}

	public void _stopHeart() {

		mHandler.removeCallbacks(this);
		_stopTrackingLocation();
		_disconnectBioMonitor();
		mHeartBeating = false;
	}

	private void invokeMethod(Method method, Object[] args) {
		try {
			// Invocation failures are logged and not rethrown.
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.w("JogTrackerService", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.w("JogTrackerService", "Unable to invoke method", e);
		}
	}

	private void _connectBioMonitor() {
		if (mBioMonitor != null) {
			try {
				mBioMonitor.connect(getApplicationContext());
			} catch (BioMonitorException e) {
				notifyShowPopupMessage(e.getMessage());
			}
		}
	}

	private void _disconnectBioMonitor() {
		if (mBioMonitor != null) {
			try {
				mBioMonitor.disconnect();
			} catch (BioMonitorException e) {
				notifyShowPopupMessage(e.getMessage());
			}
		}
	}

	private void _closeBioMonitor() {
		if (mBioMonitor != null) {
			try {
				mBioMonitor.close();
			} catch (BioMonitorException e) {
				notifyShowPopupMessage(e.getMessage());
			}
		}
	}

	private boolean _getIsBioMonitorConnected() {
		return mIsBioMonitorConnected;
	}

	private void resetCurrentJog() {
		mCurrentJog = new Jog();
		// A null user name is stored as an empty string.
		if (Identity.getCurrent().getUserName() == null) {
			mCurrentJog.setUserName("");
		} else {
			mCurrentJog.setUserName(Identity.getCurrent().getUserName());
		}
		mCurrentJog.setActivityType(mPreferences.getLastActivity());
		mCurrentJog.setBodyWeight(mPreferences.getBodyWeightLbs());
		mCurrentJog.setTargetHeartRateLow(mPreferences.getLastTargetHeartRateLow());
		mCurrentJog.setTargetHeartRateHigh(mPreferences.getLastTargetHeartRateHigh());

		mCurrentJog.setTargetHeartRateMax(JogTrackerToolkit.getTargetHeartRateMax(mPreferences.getAge()));

		mCurrentJog.setJogDateToCurrentDate();
		mCurrentJog.setJogLogs(new ArrayList<JogLog>());
		mCurrentJog.setBioLogs(new ArrayList<BioLog>());
		mCurrentJog.setSyncStatus(-1);
	}

	/**
	 * Pauses the timer. A pause point will be recorded in the jog log.
	 */
	public void _pauseTimer() {
		// The span is banked before the pause point is logged, so the point records the full
		// running time up to the pause.
		mTimerPaused = true;
		mStopTime = mHeartbeatTime;
		mMillisPriorToLastResume = mMillisPriorToLastResume +
				(mStopTime - mStartTime);
		// Point type 2: pause.
		updateJogLog(true, 2);
		mSpeedNonZeroStartMs = -1;
	}

	/**
	 * Resumes the timer. A resume point will be recorded in the jog log.
	 */
	public void _resumeTimer() {
		mTimerPaused = false;
		mTimerTentativelyStopped = false;
		// The start is reset before the resume point is logged, so that point's elapsed time
		// equals the banked total.
		mStartTime = mHeartbeatTime;
		// Point type 3: resume.
		updateJogLog(true, 3);
		mSpeedZeroStartMs = -1;
	}

	/**
	 * Create a JogLog object and then insert it into the database.
	 * @param isForcedUpdate If true then don't check our criteria to see if we
	 *                       should insert depending upon criteria such as how
	 *                       much time has elapsed since the last update or 
	 *                       how far we have moved since the last update. Simply
	 *                       create a JogLog object and insert it into the
	 *                       database.
	 * @param pointType The point type: 0 start, 1 stop, 2 pause, 3 resume,
	 *                  4 regular point.
	 */
	private void updateJogLog(boolean isForcedUpdate, int pointType) {

		// See how much time has elapsed since the last jog point was added. 
		long timeElapsedSinceLastJogLogAdded = (mHeartbeatTime - mLastJogLogTime);

		// See how much of a distance the user's has moved since their location
		// was last sampled.
		float[] results = new float[3];
		Location.distanceBetween(mLastJogLogLatitude, mLastJogLogLongitude,
				mCurrentLatitude, mCurrentLongitude, results);


		// Unless the point is forced, both rules must hold: at least 12 s since the last stored
		// point and at least 1 m moved. results[0] is the distance in meters from
		// Location.distanceBetween.
		if (isForcedUpdate
				||
				(
						timeElapsedSinceLastJogLogAdded >= JOG_LOG_MIN_TIME_BETWEEN
								&&
								results[0] >= JOG_LOG_MIN_DISTANCE_BETWEEN
				)) {

			// At the cap the popup is shown and nothing is stored. The last-point fields are not
			// updated, so every later tick that qualifies shows the popup again.
			if (mCurrentJog.getJogLogs().size() >= MAX_JOG_LOGS_PER_JOG) {
				notifyShowPopupMessage(getString(R.string.maxJogLogsReached));
				return;
			}

			// Create a new JogLog object. A JogLog represents a single point on
			// the jog such as the longitude, latitude, speed.
			JogLog jogLog = new JogLog();
			jogLog.setJogId(mCurrentJog.getJogId());

			// Without a real fix or sample data, the point keeps only its jog id, point type and
			// elapsed time. Position, speed and altitude are left unset.
			if (mAtLeastOneLocationUpdateReceived ||
					AppConfig.getSettings().getBoolean("UseSampleJogData")) {
				jogLog.setLatitude(mCurrentLatitude);
				jogLog.setLongitude(mCurrentLongitude);
				jogLog.setSpeedKmPerHour(mCurrentSpeedKmPerHour);
				jogLog.setAltitude(mCurrentAltitude);
			}

			// Determine the reading's elapsed time. This is defined as the total
			// amount of time that the timer has been running for up to this
			// point in time.
			long elapsedTime;
			// The start point always has elapsed time 0. Stop, pause and resume points use only
			// the banked time. _pauseTimer banks the span before it logs, and _resumeTimer leaves
			// the banked time unchanged. Regular points add the running span.
			switch (pointType) {
				case 0:
					elapsedTime = 0;
					break;
				case 1:
					elapsedTime = mMillisPriorToLastResume;
					break;
				case 2:
					elapsedTime = mMillisPriorToLastResume;
					break;
				case 3:
					elapsedTime = mMillisPriorToLastResume;
					break;
				default:
					elapsedTime = mMillisPriorToLastResume + (mHeartbeatTime - mStartTime);
			}
			jogLog.setElapsedTime(elapsedTime);

			jogLog.setPointType(pointType);

			// The point is added to the list before the totals are recalculated, so the totals
			// include it. The jog row is saved before the point row gets its database id.
			mCurrentJog.getJogLogs().add(jogLog);

			// Do various calculations such as updating the total distance.
			mCurrentJog.updateTotalTimeDistanceAndSpeed();

			// Store the updated totals.
			mDbHelper.updateJog(mCurrentJog);

			// Store the new data point. Set the id of jogLog to the newly created
			// id which will be generated by the database.
			jogLog.setJogLogId(mDbHelper.insertJogLog(jogLog));

			mLastJogLogLatitude = mCurrentLatitude;
			mLastJogLogLongitude = mCurrentLongitude;
			mLastJogLogTime = mHeartbeatTime;

			notifyJogLogAdded(jogLog);
		} else {

			// Keep track of the potential total distance that the user has traveled,
			// even though we didn't store this location in our jog logs.
			mCurrentJog.setPotentialTotalDistanceKm(
					mCurrentJog.getCachedTotalDistanceKm() + Convert.metersToKm(results[0]));
			// Points that are not stored still raise the potential distance: the cached stored
			// total plus the distance from the last stored point. For example, 2.0 km stored plus
			// 350 m gives 2.35 km. Announcements read this value.
			mCurrentJog.setPotentialTotalDistanceMiles(
					Convert.kmToMiles(mCurrentJog.getPotentialTotalDistanceKm()));
		}

	} // End updateJogLog().

	/**
	 * Create a BioLog object and then insert it into the database.
	 */
	private void updateBioLog(boolean isForcedUpdate) {

		// See how much time has elapsed since the last bio log point was added. 
		long timeElapsedSinceLastBioLogAdded = (mHeartbeatTime - mLastBioLogTime);
		// Unless the log is forced, a bio log needs at least 20 s since the last one and a
		// non-zero heart rate. A rate of 0 means no reading yet after a connect or disconnect.
		if (isForcedUpdate
				||
				(
						timeElapsedSinceLastBioLogAdded >= BIO_LOG_MIN_TIME_BETWEEN
								&&
								mCurrentHeartRate != 0
				)) {

			if (mCurrentJog.getBioLogs().size() >= MAX_BIO_LOGS_PER_JOG) {
				notifyShowPopupMessage(getString(R.string.maxBioLogsReached));
				return;
			}

			// Create a new BioLog object. A BioLog contains a heart rate and
			// the elapsed time at which it was recorded.
			BioLog bioLog = new BioLog();
			bioLog.setJogId(mCurrentJog.getJogId());
			bioLog.setHeartRate(mCurrentHeartRate);

			// Bio logs always use the running-time formula, even on a forced update.
			long elapsedTime = mMillisPriorToLastResume + (mHeartbeatTime - mStartTime);
			bioLog.setElapsedTime(elapsedTime);

			mCurrentJog.getBioLogs().add(bioLog);

			// Update the bio metric totals.
			mCurrentJog.updateTotalBioMetrics();

			// Store the updated totals.
			mDbHelper.updateJog(mCurrentJog);

			// Store the new data point. Set the id of bioLog to the newly created
			// id which will be generated by the database.
			bioLog.setBioLogId(mDbHelper.insertBioLog(bioLog));

			mLastBioLogTime = mHeartbeatTime;

			notifyBioLogAdded(bioLog);
		}

	} // End updateBioLog().

	/**
	 * Called when the user clicks stop but has not yet confirmed it. The timer
	 * is paused until the stop is either confirmed or cancelled.
	 */
	private void _stopTimerTentative() {
		boolean isTimerAlreadyPaused = mTimerPaused;

		mTimerPaused = true;
		mStopTime = mHeartbeatTime;
		mTimerTentativelyStopped = true;
		// Time is banked only if the timer was running, so a stop after a pause does not add the
		// paused span twice. For example, paused with 300000 banked, a tentative stop leaves
		// 300000.
		if (isTimerAlreadyPaused == false) {
			mMillisPriorToLastResume = mMillisPriorToLastResume +
					(mStopTime - mStartTime);
		}
	}

	/**
	 * Displays a warning re: location and GPS if necessary. There are conditions
	 * that may warrant a warning such as if the user hasn't turned on GPS on
	 * their device.
	 */
	private void displayLocationWarnings() {
		String shortWarning = "";
		String detailedWarning = "";
		// Checks run from most to least basic. Only the first matching problem is reported.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			shortWarning = getString(R.string.gpsWarning_LocationPermissionNotGrantedTitle);
			detailedWarning = getString(R.string.gpsWarning_LocationPermissionNotGranted);
		} else if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
			shortWarning = getString(R.string.gpsWarning_NoGpsTitle);
			detailedWarning = getString(R.string.gpsWarning_NoGps);
		} else if (! mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			shortWarning = getString(R.string.gpsWarning_GpsDisabledTitle);
			detailedWarning = getString(R.string.gpsWarning_GpsDisabled);
		} else if (! mAtLeastOneLocationUpdateReceived) {
			shortWarning = getString(R.string.gpsWarning_NoUpdatesReceivedTitle);
			detailedWarning = getString(R.string.gpsWarning_NoUpdatesReceived);
		} else {
			// We know GPS is enabled and we know that we have received
			// at least one update so we'll see now how long it has been since
			// the last location time and see if that is going to produce a
			// warning that the location time is potentially stale.
			long locationTimeDifference = mHeartbeatTime - mCurrentLocationTime;
			// 300000 ms is five minutes between the last fix and the current tick.
			if (locationTimeDifference > 300000) { // 5 minutes.
				shortWarning = getString(R.string.gpsWarning_PossibleStaleLocationTitle);
				detailedWarning = getString(R.string.gpsWarning_PossibleStaleLocation);
			}
		}
		if (! shortWarning.equals("")) {
			notifyShowWarningMessage(shortWarning, detailedWarning);
		}
	}

	/**
	 * Goes ahead and determines if any sort of announcement is necessary now
	 * based on the total time so far, total distance, etc. If none is needed
	 * then not much happens. But if one is needed then it performs that
	 * announcement.
	 */
	private void announceTDSP() {

		// Nothing is announced before the timer starts or while it is paused. The total time is
		// frozen during a pause, so no time threshold can be crossed anyway.
		if (! mTimerStarted
				||
				mTimerPaused) {
			return;
		}

		long totalTimeMs = _getTotalTime();

		boolean isTimeToAnnounceTime = false;
		boolean isTimeToAnnounceDistance = false;
		boolean isTimeToAnnounceSpeed = false;
		boolean isTimeToAnnouncePace = false;
		boolean isTimeToAnnounceHeartRate = false;

		// For announcements based on an amount of time that has past, we basically
		// just do modulo division to find a multiple of the interval that is
		// equal to or less than the total time. Then if the existing last
		// announcement number is less than this new announcement number that
		// means we have now gone past the announcement time interval modulo
		// division offset so of course we can then announce and then record
		// that new announce value.

		// Announce time.
		int timeIntervalToAnnounceTimeMs = mPreferences.getAnnounceTimeIntervalSeconds() * 1000;
		// Time-based check. For example, with a 60 s interval (60000 ms) and a total of 125000 ms,
		// the floor multiple is 120000. That is above the last value of 60000, so one announcement
		// is made and 120000 is stored. An interval of 0 turns this off.
		if (timeIntervalToAnnounceTimeMs > 0
				&&
				((totalTimeMs / timeIntervalToAnnounceTimeMs) * timeIntervalToAnnounceTimeMs) > mLastAnnounceTimeMs) {
			isTimeToAnnounceTime = true;
			mLastAnnounceTimeMs = (totalTimeMs / timeIntervalToAnnounceTimeMs) * timeIntervalToAnnounceTimeMs;
		}
		// The units-based check for every announcement type (time, distance, speed, pace and heart
		// rate) is driven by the potential distance, in km or miles according to the display
		// setting.
		if (mPreferences.getAnnounceTimeIntervalUnits() > 0) {
			float targetIntervalUnits = mPreferences.getAnnounceTimeIntervalUnits();
			float nextTargetInterval = mLastAnnounceTimeUnits + targetIntervalUnits;
			float currentTotalDistanceUnits;
			if (mPreferences.isDisplayKm()) {
				currentTotalDistanceUnits = mCurrentJog.getPotentialTotalDistanceKm();
			} else {
				currentTotalDistanceUnits = mCurrentJog.getPotentialTotalDistanceMiles();
			}
			if (currentTotalDistanceUnits >= nextTargetInterval) {
				isTimeToAnnounceTime = true;
				// The last value snaps down to a whole multiple of the interval. For example, with
				// a 0.5 interval, last 1.0 and distance 1.62, the next target is 1.5 and 1.62
				// reaches it, so the new last value is floor(3.24) × 0.5 = 1.5. Several intervals
				// crossed in one tick give only one announcement.
				mLastAnnounceTimeUnits =
						((float) Math.floor(currentTotalDistanceUnits / targetIntervalUnits)) * targetIntervalUnits;
			}
		}

		// Announce distance.
		int timeIntervalToAnnounceDistanceMs = mPreferences.getAnnounceDistanceIntervalSeconds() * 1000;
		if (timeIntervalToAnnounceDistanceMs > 0
				&&
				((totalTimeMs / timeIntervalToAnnounceDistanceMs) * timeIntervalToAnnounceDistanceMs) > mLastAnnounceDistanceMs) {
			isTimeToAnnounceDistance = true;
			mLastAnnounceDistanceMs = (totalTimeMs / timeIntervalToAnnounceDistanceMs) * timeIntervalToAnnounceDistanceMs;
		}
		if (mPreferences.getAnnounceDistanceIntervalUnits() > 0) {
			float targetIntervalUnits = mPreferences.getAnnounceDistanceIntervalUnits();
			float nextTargetInterval = mLastAnnounceDistanceUnits + targetIntervalUnits;
			float currentTotalDistanceUnits;
			if (mPreferences.isDisplayKm()) {
				currentTotalDistanceUnits = mCurrentJog.getPotentialTotalDistanceKm();
			} else {
				currentTotalDistanceUnits = mCurrentJog.getPotentialTotalDistanceMiles();
			}
			if (currentTotalDistanceUnits >= nextTargetInterval) {
				isTimeToAnnounceDistance = true;
				mLastAnnounceDistanceUnits =
						((float) Math.floor(currentTotalDistanceUnits / targetIntervalUnits)) * targetIntervalUnits;
			}
		}

		// Announce speed.
		int timeIntervalToAnnounceSpeedMs = mPreferences.getAnnounceSpeedIntervalSeconds() * 1000;
		if (timeIntervalToAnnounceSpeedMs > 0
				&&
				((totalTimeMs / timeIntervalToAnnounceSpeedMs) * timeIntervalToAnnounceSpeedMs) > mLastAnnounceSpeedMs) {
			isTimeToAnnounceSpeed = true;
			mLastAnnounceSpeedMs = (totalTimeMs / timeIntervalToAnnounceSpeedMs) * timeIntervalToAnnounceSpeedMs;
		}
		if (mPreferences.getAnnounceSpeedIntervalUnits() > 0) {
			float targetIntervalUnits = mPreferences.getAnnounceSpeedIntervalUnits();
			float nextTargetInterval = mLastAnnounceSpeedUnits + targetIntervalUnits;
			float currentTotalDistanceUnits;
			if (mPreferences.isDisplayKm()) {
				currentTotalDistanceUnits = mCurrentJog.getPotentialTotalDistanceKm();
			} else {
				currentTotalDistanceUnits = mCurrentJog.getPotentialTotalDistanceMiles();
			}
			if (currentTotalDistanceUnits >= nextTargetInterval) {
				isTimeToAnnounceSpeed = true;
				mLastAnnounceSpeedUnits =
						((float) Math.floor(currentTotalDistanceUnits / targetIntervalUnits)) * targetIntervalUnits;
			}
		}

		// Announce Pace.
		int timeIntervalToAnnouncePaceMs = mPreferences.getAnnouncePaceIntervalSeconds() * 1000;
		if (timeIntervalToAnnouncePaceMs > 0
				&&
				((totalTimeMs / timeIntervalToAnnouncePaceMs) * timeIntervalToAnnouncePaceMs) > mLastAnnouncePaceMs) {
			isTimeToAnnouncePace = true;
			mLastAnnouncePaceMs = (totalTimeMs / timeIntervalToAnnouncePaceMs) * timeIntervalToAnnouncePaceMs;
		}
		if (mPreferences.getAnnouncePaceIntervalUnits() > 0) {
			float targetIntervalUnits = mPreferences.getAnnouncePaceIntervalUnits();
			float nextTargetInterval = mLastAnnouncePaceUnits + targetIntervalUnits;
			float currentTotalDistanceUnits;
			if (mPreferences.isDisplayKm()) {
				currentTotalDistanceUnits = mCurrentJog.getPotentialTotalDistanceKm();
			} else {
				currentTotalDistanceUnits = mCurrentJog.getPotentialTotalDistanceMiles();
			}
			if (currentTotalDistanceUnits >= nextTargetInterval) {
				isTimeToAnnouncePace = true;
				mLastAnnouncePaceUnits =
						((float) Math.floor(currentTotalDistanceUnits / targetIntervalUnits)) * targetIntervalUnits;
			}
		}

		// Announce the heart rate.
		int timeIntervalToAnnounceHeartRateMs = mPreferences.getAnnounceHeartRateIntervalSeconds() * 1000;
		if (timeIntervalToAnnounceHeartRateMs > 0
				&&
				((totalTimeMs / timeIntervalToAnnounceHeartRateMs) * timeIntervalToAnnounceHeartRateMs) > mLastAnnounceHeartRateMs) {
			isTimeToAnnounceHeartRate = true;
			mLastAnnounceHeartRateMs = (totalTimeMs / timeIntervalToAnnounceHeartRateMs) * timeIntervalToAnnounceHeartRateMs;
		}
		if (mPreferences.getAnnounceHeartRateIntervalUnits() > 0) {
			float targetIntervalUnits = mPreferences.getAnnounceHeartRateIntervalUnits();
			float nextTargetInterval = mLastAnnounceHeartRateUnits + targetIntervalUnits;
			float currentTotalDistanceUnits;
			if (mPreferences.isDisplayKm()) {
				currentTotalDistanceUnits = mCurrentJog.getPotentialTotalDistanceKm();
			} else {
				currentTotalDistanceUnits = mCurrentJog.getPotentialTotalDistanceMiles();
			}
			if (currentTotalDistanceUnits >= nextTargetInterval) {
				isTimeToAnnounceHeartRate = true;
				mLastAnnounceHeartRateUnits =
						((float) Math.floor(currentTotalDistanceUnits / targetIntervalUnits)) * targetIntervalUnits;
			}
		}

		if (isTimeToAnnounceTime
				||
				isTimeToAnnounceDistance
				||
				isTimeToAnnounceSpeed
				||
				isTimeToAnnouncePace
				||
				isTimeToAnnounceHeartRate) {
			notifyAnnounce(isTimeToAnnounceTime,
					isTimeToAnnounceDistance,
					isTimeToAnnounceSpeed,
					isTimeToAnnouncePace,
					isTimeToAnnounceHeartRate);
		}

	} // End announceTDSP().

	/**
	 * Goes ahead and performs auto pause and resume features. This basically
	 * just checks to see if the user stopped moving for a while in which case
	 * the timer is auto paused, and then auto resumed if it looks like movement
	 * has started again.
	 */
	private void autoPR() {

		// Check to see if auto pause and resume is available on this device
		// and enabled by the user.
		if (! FeatureSet.isAutoPauseResumeAvailable()
				||
				! mPreferences.getUseAutoPauseResume()) {
			return;
		}

		// How many milliseconds the user has to have no movement for before we
		// pause. If this is 0 then no auto pausing is done.
		int allowableTimeBeforeAutoPauseMs = mPreferences.getAutoPauseIntervalSeconds() * 1000;

		// How many milliseconds the user has to have movement for before we
		// resume. If this is 0 then no auto resuming is done.
		int allowableTimeBeforeAutoResumeMs = mPreferences.getAutoResumeIntervalSeconds() * 1000;

		// The speed markers use -1 for "not set", so the later "> 0" checks also skip the unset
		// state. For example, with a 30 s auto-pause interval and zero speed since 100000, the
		// timer pauses at a heartbeat of 130000 or later.
		if (! mTimerStarted) {
			// The timer hasn't started yet.
		} else if (! mTimerPaused) {
			// The timer has started and is currently in a running state.

			// Check to see if auto pause is enabled.
			if (allowableTimeBeforeAutoPauseMs > 0) {

				// Make sure that the user has had 0 speed for enough time to allow
				// the timer to auto pause.
				if (mSpeedZeroStartMs > 0
						&&
						(mHeartbeatTime - mSpeedZeroStartMs) >= allowableTimeBeforeAutoPauseMs) {

					// Auto pause the timer.
					_pauseTimer();
					// _pauseTimer clears the moving marker, so an auto resume needs a fresh span
					// of movement measured after the pause.
					notifyAutoPause();
				}
			}
		} else if (! mTimerTentativelyStopped) {
			// The timer has started and is currently paused but is not in a
			// tentative stop state.

			// Check to see if auto resume is enabled.
			if (allowableTimeBeforeAutoResumeMs > 0) {

				// Make sure that the user has had non-zero speed for enough time to allow
				// the timer to auto resume.
				if (mSpeedNonZeroStartMs > 0
						&&
						(mHeartbeatTime - mSpeedNonZeroStartMs) >= allowableTimeBeforeAutoResumeMs) {

					// Auto resume the timer.
					_resumeTimer();
					// A tentative stop is excluded above, so a stop that is waiting for
					// confirmation is never resumed by movement.
					notifyAutoResume();
				}
			}
		}
	} // End autoPR().

	// Update the current speed and do it in many different units.
	private void updateCurrentSpeed() {

		if (mDeviceHasSpeed) {
			// Set the speed from the received value.
			mCurrentSpeedKmPerHour = (mDeviceSpeedMetersPerSecond * 3.6f);
			// A device-supplied speed is used directly. For example, 2.5 m/s × 3.6 = 9 km/h.
			// Points older than half a second are dropped so the calculator's list stays short.
			mAvgSpeedCalculator.purgeOldSpeedPoints(500); // 1/2 second.
		} else {
			// Calculate the speed from the location points received within a
			// time period that depends on the current speed and the GPS update
			// distance.
			int numMsBeforeSpeedPointExpires;
			// The averaging window depends on the current speed band and on the GPS update
			// distance. A minimum update distance of 20 m or more gets the longer window in each
			// band.
			if (mCurrentSpeedKmPerHour <= 5) {

				// The user is walking or jogging very slowly.
				if (GPS_MIN_DISTANCE_BETWEEN >= 20) {
					numMsBeforeSpeedPointExpires = 90000;
				} else {
					numMsBeforeSpeedPointExpires = 45000;
				}
			} else if (mCurrentSpeedKmPerHour <= 20) {

				// The user is jogging.
				if (GPS_MIN_DISTANCE_BETWEEN >= 20) {
					numMsBeforeSpeedPointExpires = 16000;
				} else {
					numMsBeforeSpeedPointExpires = 12000;
				}
			} else {

				// The user is riding a bike or driving a car probably.
				if (GPS_MIN_DISTANCE_BETWEEN >= 20) {
					numMsBeforeSpeedPointExpires = 12000;
				} else {
					numMsBeforeSpeedPointExpires = 6000;
				}
			}
			mAvgSpeedCalculator.purgeOldSpeedPoints(numMsBeforeSpeedPointExpires);
			mCurrentSpeedKmPerHour = mAvgSpeedCalculator.getCurrentSpeedKmPerHour();
		}

		// For example, 10 km/h × 0.6213712 gives about 6.21 mph.
		mCurrentSpeedMilesPerHour = mCurrentSpeedKmPerHour * 0.6213712f;

		// Calculate the current pace in minutes per distance unit. Very low
		// speeds give a pace of 0.
		if (mCurrentSpeedMilesPerHour < 0.25) {
			// Pace is 60 divided by speed. For example, 10 km/h gives 6 min/km. Speeds below 0.25
			// give a pace of 0 instead of a huge value from dividing by a near-zero number.
			mCurrentPaceMinutesPerMile = 0;
		} else {
			mCurrentPaceMinutesPerMile = 60 / mCurrentSpeedMilesPerHour;
		}
		if (mCurrentSpeedKmPerHour < 0.25) {
			mCurrentPaceMinutesPerKm = 0;
		} else {
			mCurrentPaceMinutesPerKm = 60 / mCurrentSpeedKmPerHour;
		}

		// Above 0.5 km/h counts as moving. Each marker is set only at the moment of change and
		// clears the opposite marker, so it holds the start of the current moving or still span.
		if (mCurrentSpeedKmPerHour > 0.5) {
			// The user is moving.

			// Record when the speed became non zero, used for the auto resume
			// feature.
			if (mSpeedNonZeroStartMs == -1) {
				mSpeedNonZeroStartMs = mHeartbeatTime;
				mSpeedZeroStartMs = -1;
			}
		} else {
			// The user is not moving.

			// This one works on the mSpeedZeroStartMs field.
			if (mSpeedZeroStartMs == -1) {
				mSpeedZeroStartMs = mHeartbeatTime;
				mSpeedNonZeroStartMs = -1;
			}
		}

	} // End updateCurrentSpeed().

	@Override
	public void run() {

		mHeartbeatTime = SystemClock.elapsedRealtime();

		long nextTimeToNextTickInMs = 500;

		if (mTimerStarted && ! mTimerPaused) {

			// Check to see if we need to update our current location with 
			// some sample jog data.
			if (AppConfig.getSettings().getBoolean("UseSampleJogData")) {
				mSampleJogDataTicks++;
				// Sample points advance every 9 ticks, about 4.5 s at 500 ms ticks.
				if (mSampleJogDataTicks >= 9) {
					LatLng nextLatLng = mSampleJogData.getNext();
					mCurrentLocationTime = mHeartbeatTime;
					mCurrentLatitude = nextLatLng.latitude;
					mCurrentLongitude = nextLatLng.longitude;
					mSampleJogDataTicks = 0;
					mAvgSpeedCalculator.addPoint(mCurrentLatitude, mCurrentLongitude, mCurrentLocationTime);
					Random randomGenerator = new Random();
					// nextInt(15) gives 0 to 14, so the altitude is 90 to 104.
					mCurrentAltitude = randomGenerator.nextInt(15) + 90;
					notifyLocationChanged(mCurrentLatitude, mCurrentLongitude, mCurrentLocationTime, true);
				}
			}

			if (AppConfig.getSettings().getBoolean("UseSampleHeartRateData")) {
				mSampleHeartRateDataTicks++;
				// Sample heart rate data also marks the monitor as connected.
				if (mSampleHeartRateDataTicks >= 4) {
					mIsBioMonitorConnected = true;
					mCurrentHeartRateTime = mHeartbeatTime;
					Random randomGenerator = new Random();
					// nextInt(35) gives 0 to 34, so the heart rate is 115 to 149.
					mCurrentHeartRate = (short) (randomGenerator.nextInt(35) + 115);
					mSampleHeartRateDataTicks = 0;
					notifyHeartRateChanged(mCurrentHeartRate, mCurrentHeartRateTime);
				}
			}

			// Point type 4: regular point.
			updateJogLog(false, 4);
			updateBioLog(false);


			// Schedule the next tick on the next half second boundary of the
			// total time, but not sooner than 100 ms from now.
			nextTimeToNextTickInMs = 500 - (_getTotalTime() % 500);
			// Ticks are aligned to half-second steps of total time so the shown time changes
			// evenly. A total of 1230 ms gives a 270 ms delay. A total of 1480 ms gives 20 ms,
			// which is raised to 100 ms so ticks never bunch up.
			if (nextTimeToNextTickInMs < 100) {
				nextTimeToNextTickInMs = 100;
			}
		}

		// Update the current speed while the timer is started or paused.
		if (mTimerStarted || mTimerPaused) {
			// Speed keeps updating while paused so auto resume can detect movement.
			updateCurrentSpeed();
		}

		notifyTick();
		announceTDSP();
		autoPR();

		// Set up the next repeat of this function.
		mHandler.removeCallbacks(this);
		// The pending callback is removed before posting again, so only one tick is ever queued
		// even if run() was also started by _startHeart().
		mHandler.postDelayed(this, nextTimeToNextTickInMs);
	} // End run().

	private void registerLocationUpdates() {
		// Old registrations are removed first, so re-registering after a preference or permission
		// change never leaves a duplicate listener.
		mLocationManager.removeUpdates(this);

		// Don't register for updates when using sample data or when the
		// location permission has not been granted.
		if (AppConfig.getSettings().getBoolean("UseSampleJogData")
				||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
			return;
		}

		// Register to get location updates from the GPS location provider.
		//
		// Params:
		//   Name of provider, min time to use from last update,
		//     min distance to use from last update, listener.
		//
		if (! mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			notifyShowPopupMessage(getString(R.string.gpsWarning_GpsDisabled));
		} else {
			notifyShowMessage(getString(R.string.determiningLocation));
		}
		// The GPS request needs the provider to exist. The GNSS status callback is registered
		// either way.
		if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					GPS_MIN_TIME_BETWEEN,
					GPS_MIN_DISTANCE_BETWEEN,
					this);
		}
		mLocationManager.registerGnssStatusCallback(mGnssStatusCallback,
				null);
	}

	private void unregisterLocationUpdates() {
		mLocationManager.removeUpdates(this);
	}

	private final GnssStatus.Callback mGnssStatusCallback = new GnssStatus.Callback() {
		@Override
		public void onStarted() {
			// Do nothing at this point.
		}

		@Override
		public void onStopped() {
			// Do nothing at this point.
		}

		@Override
		public void onFirstFix(int ttffMillis) {
			// Do nothing at this point.
		}

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			// The count is rebuilt from each status report. Used counts only satellites in the
			// current fix.
			mCurrentSatellitesUsed = 0;
			mCurrentSatellites = status.getSatelliteCount();
			for (int i = 0; i < status.getSatelliteCount(); i++) {
				if (status.usedInFix(i)) {
					mCurrentSatellitesUsed += 1;
				}
			}
		}
	};

	/**
	 * Called whenever the location changes.
	 */
	@Override
	public void onLocationChanged(Location location) {
		boolean isGps = location.getProvider().equals(LocationManager.GPS_PROVIDER);

		if (isGps) {

			if (! mAtLeastOneLocationUpdateReceived) {
				notifyShowPopupMessage(getString(R.string.locationFound));
			}

			if (! mAtLeastOneLocationUpdateReceived) {
				mAtLeastOneLocationUpdateReceived = true;
			}
		} else {

			// We're not GPS.

			// If we have received a GPS location then ignore providers other
			// than GPS (could be one of the network ones).
			if (mAtLeastOneLocationUpdateReceived) {
				// Other providers are used only until the first GPS fix. The flag is reset in
				// _startTrackingLocation, so each tracking session starts open to any provider
				// again.
				return;
			}
		}

		// Location time uses the same elapsedRealtime base as mHeartbeatTime, so the five-minute
		// staleness check in displayLocationWarnings can compare the two.
		mCurrentLocationTime = SystemClock.elapsedRealtime();

		mCurrentLatitude = location.getLatitude();
		mCurrentLongitude = location.getLongitude();

		if (isGps) {
			// Use the device supplied speed if there is one, ignoring speeds
			// above 40 meters per second.
			if (location.hasSpeed()) {
				mDeviceHasSpeed = true;
				// Speeds above 40 m/s keep the previous value. Once any GPS fix carries a speed,
				// mDeviceHasSpeed stays true for the rest of the service's life.
				if (location.getSpeed() <= 40) {
					mDeviceSpeedMetersPerSecond = location.getSpeed();
				}
			}

			// The lower the accuracy number the greater the accuracy.
			if (location.hasAccuracy()) {
				mCurrentAccuracy = location.getAccuracy();

				// Notify the user if the GPS accuracy turns good or poor.
				if (! notifiedGoodAccuracy && mCurrentAccuracy <= 50) {
					// At most one of the two flags is set at a time, so each change across the 50
					// m line produces one popup, not one popup per fix.
					notifyShowPopupMessage(getString(R.string.goodAccuracyNotification));
					notifiedGoodAccuracy = true;
					notifiedPoorAccuracy = false;
				} else if (! notifiedPoorAccuracy && mCurrentAccuracy > 50) {
					notifyShowPopupMessage(getString(R.string.poorAccuracyNotification));
					notifiedGoodAccuracy = false;
					notifiedPoorAccuracy = true;
				}
			} else {
				mCurrentAccuracy = 0;
			}
		}


		if (location.hasAltitude()) {
			mCurrentAltitude = location.getAltitude();
		} else {
			mCurrentAltitude = 0;
		}

		// Add the latitude and longitude to the list of latitudes and
		// longitudes so that our current speed can be updated.
		mAvgSpeedCalculator.addPoint(mCurrentLatitude, mCurrentLongitude, mCurrentLocationTime);

		// Notify the activity we have new lat/lng info.
		notifyLocationChanged(mCurrentLatitude, mCurrentLongitude, mCurrentLocationTime,
				notifiedGoodAccuracy);

	} // End onLocationChanged().

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}

	// Interface for the BioMonitorListener.
	@Override
	public void onDeviceConnecting() {
	}

	@Override
	public void onDeviceConnected() {
		mIsBioMonitorConnected = true;

		// Set the device time and subscribe to receive heart rate measurement
		// notifications.
		try {
			mBioMonitor.setTime();
			mBioMonitor.setHrInterval(BIO_HEART_RATE_INTERVAL);
		} catch (BioMonitorException e) {
			notifyShowPopupMessage(e.getMessage());
		}

		mCurrentHeartRateTime = mHeartbeatTime;
		// The rate is reset to 0 until the first reading arrives, and bio logs skip a rate of 0.
		mCurrentHeartRate = 0;
		notifyHeartRateChanged(mCurrentHeartRate, mCurrentHeartRateTime);

	}


	@Override
	public void onDeviceDisconnected() {
		mIsBioMonitorConnected = false;
		mCurrentHeartRateTime = mHeartbeatTime;
		mCurrentHeartRate = 0;
		notifyHeartRateChanged(mCurrentHeartRate, mCurrentHeartRateTime);
	}

	@Override
	public void onDeviceDisconnecting() {
	}

	@Override
	public void onDeviceListen() {
	}

	@Override
	public void onHeartRateReceived(short heartRate) {
		// The reading is stamped with the last tick time, not the current clock.
		mCurrentHeartRateTime = mHeartbeatTime;
		mCurrentHeartRate = heartRate;
		notifyHeartRateChanged(mCurrentHeartRate, mCurrentHeartRateTime);
	}

	@Override
	public void onSerialNumberReceived(long unixTimeDiff) {
	}

	@Override
	public void onUserIdReceived(String userId) {
	}

	// Called when a preference is updated.
	@Override
	public void onPreferencesChanged() {
		mPreferences = mDbHelper.fetchOrCreatePreferences();
		// Updates are re-registered only when the GPS distance actually changed and tracking is
		// on.
		if (GPS_MIN_DISTANCE_BETWEEN != mPreferences.getGpsUpdateFrequencyMeters()) {
			GPS_MIN_DISTANCE_BETWEEN = mPreferences.getGpsUpdateFrequencyMeters();
			if (mTrackingLocation) {
				registerLocationUpdates();
			}
		}

		// Check to see if any biomonitor settings were changed. And create or
		// resetup the BioMonitor object if the settings were changed.
		if (isBioMonitorSettingsChanged()) {
			initBioMonitor();
		}
	}

	/**
	 * Asks the listeners to show a message.
	 * @param message
	 */
	private synchronized void notifyShowMessage(String message) {
		for (JogTrackerServiceListener listener : mListeners) {
			listener.showMessage(message);
		}
	}

	/**
	 * Asks the listeners to show a popup message.
	 * @param message
	 */
	private synchronized void notifyShowPopupMessage(String message) {
		for (JogTrackerServiceListener listener : mListeners) {
			listener.showPopupMessage(message);
		}
	}

	private synchronized void notifyShowWarningMessage(String shortWarning, String detailedWarning) {
		for (JogTrackerServiceListener listener : mListeners) {
			listener.showWarningMessage(shortWarning, detailedWarning);
		}
	}

	private synchronized void notifyTick() {
		for (JogTrackerServiceListener listener : mListeners) {
			listener.onTick();
		}
	}

	private synchronized void notifyLocationChanged(double latitude, double longitude, long currentLocationTime, boolean isGpsGoodAccuracy) {
		for (JogTrackerServiceListener listener : mListeners) {
			listener.onLocationChanged(latitude, longitude, currentLocationTime, isGpsGoodAccuracy);
		}
	}

	private synchronized void notifyHeartRateChanged(short currentHeartRate, long currentHeartRateTime) {
		for (JogTrackerServiceListener listener : mListeners) {
			listener.onHeartRateChanged(currentHeartRate, currentHeartRateTime);
		}
	}

	private synchronized void notifyJogLogAdded(JogLog jogLog) {
		for (JogTrackerServiceListener listener : mListeners) {
			listener.onJogLogAdded(jogLog);
		}
	}

	private synchronized void notifyBioLogAdded(BioLog bioLog) {
		for (JogTrackerServiceListener listener : mListeners) {
			listener.onBioLogAdded(bioLog);
		}
	}

	private synchronized void notifyAnnounce(boolean isTimeToAnnounceTime,
	                                         boolean isTimeToAnnounceDistance,
	                                         boolean isTimeToAnnounceSpeed,
	                                         boolean isTimeToAnnouncePace,
	                                         boolean isTimeToAnnounceHeartRate) {
		for (JogTrackerServiceListener listener : mListeners) {
			listener.onAnnounce(isTimeToAnnounceTime,
					isTimeToAnnounceDistance,
					isTimeToAnnounceSpeed,
					isTimeToAnnouncePace,
					isTimeToAnnounceHeartRate);
		}
	}

	private synchronized void notifyAutoPause() {
		for (JogTrackerServiceListener listener : mListeners) {
			listener.onAutoPause();
		}
	}

	private synchronized void notifyAutoResume() {
		for (JogTrackerServiceListener listener : mListeners) {
			listener.onAutoResume();
		}
	}

	/**
	 * The list is static, so listeners can register before a service instance exists. Duplicates
	 * are ignored.
	 */
	public static synchronized void addListener(JogTrackerServiceListener listener) {
		if (! mListeners.contains(listener)) {
			// We don't want to add a listener more than once.
			mListeners.add(listener);
		}
	}

	public static synchronized void removeListener(JogTrackerServiceListener listener) {
		// Every copy of the listener is removed.
		while (mListeners.contains(listener)) {
			// Remove every reference to the listener.
			mListeners.remove(listener);
		}
	}

	private Notification getServiceForegroundNotification() {

		String notificationTitle = getString(R.string.serviceForegroundTitle);
		long when = System.currentTimeMillis();

		Context context = getApplicationContext();
		String contentTitle = getString(R.string.serviceForegroundTitle);

		String contentText = getString(R.string.serviceForegroundText);
		if (mPreferences.getUseBioMonitor()) {
			contentText = getString(R.string.serviceForegroundTextWithBioMonitor);
		}

		Intent notificationIntent = new Intent(this, JogTrackerActivity.class);
		// FLAG_IMMUTABLE is required for PendingIntents on API 31 and up.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		// A channel must exist on API 26 and up before the notification is shown. Its id must
		// match the builder's channel id below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.channelName);
			String description = getString(R.string.channelDescription);
			NotificationChannel mChannel = new NotificationChannel("JogTrackerNotificationChannel", name,
					NotificationManager.IMPORTANCE_LOW);
			mChannel.setDescription(description);
			NotificationManager notificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(mChannel);
		}

		Notification notification = new NotificationCompat.Builder(context, "JogTrackerNotificationChannel")
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.setWhen(when)
				.setTicker(notificationTitle)
				.setSmallIcon(R.drawable.notification)
				.getNotification();

		return notification;
	}

	private boolean isBioMonitorSettingsChanged() {
		if (mBioMonitor != null) {
			if (! mPreferences.getUseBioMonitor()) {
				return true;
			}
			if (! StringUtil.stringEquals(mPreferences.getBioMonitorTypeCode(), mBioMonitor.getMonitorTypeCode())) {
				return true;
			}
			if (! StringUtil.stringEquals(mPreferences.getBioMonitorDeviceName(), mBioMonitor.getDeviceName())) {
				return true;
			}
			if (! StringUtil.stringEquals(mPreferences.getBioMonitorDeviceAddress(), mBioMonitor.getDeviceAddress())) {
				return true;
			}
		} else if (mPreferences.getUseBioMonitor()) {
			// A monitor that is enabled but missing, for example because a permission was lacking,
			// counts as changed, so each preference change retries creating it.
			return true;
		}
		return false;
	}

	/**
	 * Checks the preferences to see if a BioMonitor should be used and
	 * creates or releases it as necessary.
	 */
	private void initBioMonitor() {

		// Create a BioMonitor if one is requested.
		if (mPreferences.getUseBioMonitor()) {

			// Make sure we have all the requisite permissions.
			boolean hasPermission =
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED
					&&
					(
							Build.VERSION.SDK_INT < Build.VERSION_CODES.S
							||
							ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
					);

			// BLUETOOTH_CONNECT is required only from API 31 (S). Without the permissions the
			// monitor is disconnected and dropped.
			if (! hasPermission) {
				_disconnectBioMonitor();
				mBioMonitor = null;
			} else {
				_disconnectBioMonitor();
				_closeBioMonitor();
				mBioMonitor = BioMonitorFactory.createBioMonitor(
						mPreferences.getBioMonitorTypeCode(),
						mPreferences.getBioMonitorDeviceName(),
						mPreferences.getBioMonitorDeviceAddress());
			}


		} else {
			// Disconnect from and dereference the BioMonitor object.
			_disconnectBioMonitor();
			mBioMonitor = null;
		}
	}

	private Location getLastKnownLocation() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			// Only the GPS provider is queried. This returns null without the fine location
			// permission.
			return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else {
			return null;
		}
	}

	private Service getService() {
		return this;
	}

}

/*
 * Main screen of a GPS activity tracker: it binds to a background tracking service, passes the
 * service's ticks and location and heart rate events to a set of view fragments, and lets the user
 * start, pause, stop, save, browse, share, delete and re-sync recorded jogs. Jog history lives in
 * a static list with a static displayed index, and displayJog is the single path that loads logs,
 * updates the history controls and pushes a jog into every fragment. Syncs and jog-detail
 * downloads run as WorkManager work whose state is watched through LiveData. Runtime permissions
 * are asked one group at a time by a queue and state machine driven by checkPermissions.
 */
package com.bribero.jogtracker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.bribero.core.config.AppConfig;
import com.bribero.core.decimal.DecimalUtil;
import com.bribero.core.event.EventListener;
import com.bribero.core.http.CookieMonster;
import com.bribero.core.text.Format;
import com.bribero.core.text.StringUtil;
import com.bribero.core.time.TimeUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.client.JogTrackerRequest;
import com.bribero.jogtracker.core.FeatureSet;
import com.bribero.jogtracker.core.JogTrackerToolkit;
import com.bribero.jogtracker.core.LocalConfig;
import com.bribero.jogtracker.fragment.BioStatusDialogFragment;
import com.bribero.jogtracker.fragment.ChartFragment;
import com.bribero.jogtracker.fragment.ConfirmDeleteDialogFragment;
import com.bribero.jogtracker.fragment.GpsStatusDialogFragment;
import com.bribero.jogtracker.fragment.HUDFragment;
import com.bribero.jogtracker.fragment.JogTrackerFragment;
import com.bribero.jogtracker.fragment.JogTrackerProAdFragment;
import com.bribero.jogtracker.fragment.LiveFragment;
import com.bribero.jogtracker.fragment.LocationWarningDialogFragment;
import com.bribero.jogtracker.fragment.MapFragment;
import com.bribero.jogtracker.fragment.SaveJogDialogFragment;
import com.bribero.jogtracker.fragment.SummaryFragment;
import com.bribero.jogtracker.fragment.UpgradeDialogFragment;
import com.bribero.jogtracker.fragment.UploadBeforeShareDialogFragment;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Counter;
import com.bribero.jogtracker.model.Identity;
import com.bribero.jogtracker.model.IdentityChangeListener;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.model.WorkStatus;
import com.bribero.jogtracker.service.JogSynchronizer;
import com.bribero.jogtracker.service.JogTrackerService;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;
import com.bribero.jogtracker.service.JogTrackerServiceListener;
import com.bribero.jogtracker.service.UpgradeCheckThread;
import com.bribero.jogtracker.worker.DownloadJogDetailWorker;
import com.bribero.jogtracker.worker.SyncJogsWorker;
import com.bribero.sasquatch.SasquatchFileNotFoundException;
import com.bribero.sasquatch.SasquatchSynchronizer;
import com.bribero.sasquatch.model.ApplicationFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The activity implements the listener interface of each child fragment and dialog, so those
 * fragments call straight back into it; the action bar's list navigation also reports here and
 * chooses which entry of views is visible.
 */
public class JogTrackerActivity extends AppCompatActivity implements ServiceConnection, 
		JogTrackerServiceListener, PreferenceChangeListener, IdentityChangeListener, 
		TextToSpeech.OnInitListener, MapFragment.OnFragmentInteractionListener, 
		HUDFragment.OnFragmentInteractionListener, LiveFragment.OnFragmentInteractionListener, 
		SummaryFragment.OnFragmentInteractionListener, 
		JogTrackerProAdFragment.OnFragmentInteractionListener, 
		ChartFragment.OnFragmentInteractionListener, 
		SaveJogDialogFragment.OnFragmentInteractionListener, 
		UpgradeDialogFragment.OnFragmentInteractionListener, 
		ConfirmDeleteDialogFragment.OnFragmentInteractionListener, 
		LocationWarningDialogFragment.OnFragmentInteractionListener, 
		GpsStatusDialogFragment.OnFragmentInteractionListener, 
		BioStatusDialogFragment.OnFragmentInteractionListener, 
		UploadBeforeShareDialogFragment.OnFragmentInteractionListener, 
		ActionBar.OnNavigationListener {

	// Constants
	private final JogTrackerActivity self = this;
	private static final String TAG = "JogTrackerActivity";

	/**
	 * Key under which mUpgradeHandler reads the available version code, as a string, from the
	 * bundle of the message sent by the upgrade thread.
	 */
	public static final String BUNDLEKEY_VERSION = "com.bribero.jogtracker.version";
	public static final String BUNDLEKEY_ADNETWORKDEFAULT = 
			"com.bribero.jogtracker.adnetwork";
	public static final String BUNDLEKEY_ADLIST = 
			"com.bribero.jogtracker.adlist";
	public static final String BUNDLEKEY_APPMARKETUID = 
			"com.bribero.jogtracker.appmarketid";
	public static final String BUNDLEKEY_ADSDISABLED = 
			"com.bribero.jogtracker.adsdiabled";
	
	/**
	 * Upper bound on stored jogs: after each save the database drops older jogs beyond this count,
	 * and removeOldJogsFromJogHistoryCollection trims the front of the in-memory list to the same
	 * size so both stay in step.
	 */
	private static final int MAX_JOGS_TO_KEEP = 500;
	
	/**
	 * Positions in the action bar dropdown and indices into views. onNavigationItemSelected stores
	 * the list position directly as mCurrentView, so these values must follow the order of the
	 * entries in the mainViewNames array resource.
	 */
	private static final int VIEW_MAP = 0;
	private static final int VIEW_LIVE = 1;
	private static final int VIEW_SUMMARY = 2;
	private static final int VIEW_SPEED_CHART = 3;
	private static final int VIEW_PACE_CHART = 4;
	private static final int VIEW_ALTITUDE_CHART = 5;
	private static final int VIEW_HEART_RATE_CHART = 6;
	
	/**
	 * Indices into fragments, which holds each fragment object once. The last slot holds the
	 * upsell fragment that fills all four chart view slots when charting is not available.
	 */
	private static final int FRAGMENT_MAP = 0;
	private static final int FRAGMENT_LIVE = 1;
	private static final int FRAGMENT_SUMMARY = 2;
	private static final int FRAGMENT_SPEED_CHART = 3;
	private static final int FRAGMENT_PACE_CHART = 4;
	private static final int FRAGMENT_ALTITUDE_CHART = 5;
	private static final int FRAGMENT_HEART_RATE_CHART = 6;
	private static final int FRAGMENT_JT_PRO_AD = 7;

	// preferences group keys
	private static final String PREFERENCES_KEY_HANDSETID = 
			"com.bribero.jogtracker.handsetid";
	/**
	 * Keys in this activity's private SharedPreferences that checkForUpgrade uses to keep a
	 * generated handset identifier and a running launch count.
	 */
	private static final String PREFERENCES_KEY_LAUNCHCOUNT = 
			"com.bribero.jogtracker.launchCount";

	// Message types for the message handlers
	private static final int MESSAGE_HIDE_MESSAGE = 0;
	/**
	 * What-codes for the two UI handlers: the hide code is posted with a delay by
	 * showPopupMessage, and the heart rate code is posted by onHeartRateChanged so that the button
	 * refresh runs through heartRateHandler and not inside the service callback.
	 */
	private static final int MESSAGE_HEART_RATE_CHANGED = 1;

	// Request Codes
	private static final int PREFERENCES_REQUEST_CODE = 0;
	/**
	 * Request codes for startActivityForResult. onActivityResult branches only on the welcome
	 * wizard, jog start and three permission rationale codes; results for preferences, bio monitor
	 * and login are not inspected there.
	 */
	private static final int WELCOME_WIZARD_REQUEST_CODE = 1;
	private static final int BIO_MONITOR_REQUEST_CODE = 2;
	private static final int JOG_START_REQUEST_CODE = 3;
	private static final int LOGIN_REQUEST_CODE = 4;
	private static final int FINE_LOCATION_PERMISSION_REQUEST_CODE = 5;
	private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 6;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 7;

	// Dialogs
	private static final int SAVE_JOG_DIALOG_ID = 1;
	/**
	 * Identifiers understood by doShowDialog. Each builds a different DialogFragment, but all are
	 * shown under the one fragment tag dialog, which onStart looks up to re-attach a restored
	 * status dialog.
	 */
	private static final int UPGRADE_DIALOG_ID = 2;
	private static final int CONFIRM_DELETE_DIALOG_ID = 3;
	private static final int LOCATION_WARNING_DIALOG_ID = 4;
	private static final int GPS_STATUS_DIALOG_ID = 5;
	private static final int BIO_STATUS_DIALOG_ID = 6;
	private static final int UPLOAD_BEFORE_SHARE_DIALOG_ID = 7;

	// Actions to take after the user has authenticated
	private static final int POST_AUTHENTICATE_SYNC = 0;
	/**
	 * Values for postAuthenticateAction, read by onIdentityChanged once a user name is known: SYNC
	 * starts a sync, DOWNLOAD_JOG_DETAIL retries the detail download for the sync id kept in
	 * postAuthenticateActionParam, and NONE adds nothing beyond what the auto-sync preference asks
	 * for.
	 */
	private static final int POST_AUTHENTICATE_DOWNLOAD_JOG_DETAIL = 1;
	private static final int POST_AUTHENTICATE_NONE = 2;
	
	// Permission request groups
	private static final String PERMISSION_GROUP_LOCATION = "LOCATION";
	/**
	 * Entries of mPermissionRequestQueue. checkPermissions works on the head entry until it
	 * reaches the done state, then removes it. Entries are appended without a duplicate check; a
	 * repeated group whose permissions are already granted passes through to done without any
	 * prompt.
	 */
	private static final String PERMISSION_GROUP_BLUETOOTH = "BLUETOOTH";
	private static final String PERMISSION_GROUP_NOTIFICATION = "NOTIFICATION";
	
	// permission request processing states
	private static final int PERMISSION_REQUEST_STATE_INITIAL = 0;
	/**
	 * States of the per-group machine in checkPermissions. SHOWED_RATIONALE and
	 * PERMISSION_REQUESTED wait for an answer from onActivityResult or onRequestPermissionsResult
	 * and end the loop; the others are advanced inside the loop in the same call.
	 */
	private static final int PERMISSION_REQUEST_STATE_SHOWED_RATIONALE = 1;
	private static final int PERMISSION_REQUEST_STATE_RATIONALE_NOT_NEEDED = 2;
	private static final int PERMISSION_REQUEST_STATE_RATIONALE_GRANT = 3;
	private static final int PERMISSION_REQUEST_STATE_RATIONALE_SKIP = 4;
	private static final int PERMISSION_REQUEST_STATE_PERMISSION_REQUESTED = 5;
	private static final int PERMISSION_REQUEST_STATE_DONE = 6;
	
	// Request permission indices
	private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
	/**
	 * Request codes for ActivityCompat.requestPermissions, matched in onRequestPermissionsResult;
	 * they are numbered apart from the activity request codes above.
	 */
	private static final int PERMISSIONS_REQUEST_BLUETOOTH = 2;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 3;

	// Member Variables
	private static boolean ranOnce = false;
	/**
	 * Static, so the loaded list outlives recreation of the activity: because ranOnce is also
	 * static, a new instance in the same process reuses this list and skips the database load.
	 * Entries come in the order given by fetchAllJogs, filtered to the current user; a saved jog
	 * is appended at the end, and the last index is what gets selected as newest.
	 */
	private static ArrayList<Jog> mJogHistory = new ArrayList<Jog>();
	/**
	 * -1 means no history jog is shown; any other value is an index into mJogHistory, set only by
	 * displayJog and loadJogs.
	 */
	private static int mDisplayedJogIndex = -1;
	/**
	 * Set while the welcome wizard is open, so that an onCreate of a recreated instance neither
	 * launches the wizard again nor begins permission prompts beneath it.
	 */
	private static boolean mWelcomeWizardPending = false;
	
	/**
	 * Seven slots in view order. Without charting, four slots hold the same upsell fragment, so
	 * loops over views reach that fragment four times; showCurrentView hides through fragments
	 * instead, which visits each fragment once.
	 */
	private final JogTrackerFragment [] views = new JogTrackerFragment[7];
	private final JogTrackerFragment [] fragments = new JogTrackerFragment[8];
	/**
	 * Null whenever the activity is not bound. isTimerStarted, isTimerPaused and
	 * isTimerTentativelyStopped report false while it is null, which is how displayJog and
	 * updateStartButtons treat an unbound service as idle.
	 */
	private JogTrackerServiceBinder mJogTrackerService;
	private JogDbAdapter mDbHelper;
	private TextToSpeech mTts;
	private Preferences mPreferences;
	private Menu menu;
	/**
	 * True from onSaveInstanceState until the next onStart. While it is set, showCurrentView and
	 * doShowDialog skip their fragment transactions, because committing after state has been saved
	 * throws IllegalStateException.
	 */
	private boolean mInstanceStateSaved = false;
	/**
	 * Lets callbacks that can arrive after onDestroy, such as a late service connection, the
	 * review request result and the upgrade check result, see that this instance is gone and
	 * return early.
	 */
	private boolean mIsDestroyed = false;
	/**
	 * Set only by the exit menu action and by back while no timer runs. onDestroy then stops a
	 * running timer without saving and stops the service; an ordinary destroy, such as recreation,
	 * leaves the service running.
	 */
	private boolean mExiting = false;
	/**
	 * Counts ticks only while the timer is started or paused; startJog resets it to 0 and each
	 * fragment receives it in onTick.
	 */
	private long tickCount = 0;
	private int mCurrentView = VIEW_MAP;
	/**
	 * Set when the jog start screen returns OK; the next onTick clears it and calls startJog,
	 * which needs the service bound by the start button.
	 */
	private boolean mStartTimerOnNextTick = false;
	/**
	 * True while the jog start screen is open. onPause runs when that screen covers this one, and
	 * this flag keeps it from stopping the service heartbeat before the jog begins.
	 */
	private boolean mJogStartPending = false;
	private UpgradeCheckThread mUpgradeThread;
	/**
	 * Reset in onCreate and increased by onFragmentViewCreated each time a child fragment reports
	 * its view.
	 */
	private int createdFragmentViewCount = 0;
	/**
	 * Starts as SYNC, so an identity change before any explicit login request triggers a sync.
	 */
	private int postAuthenticateAction = POST_AUTHENTICATE_SYNC;
	private String postAuthenticateActionParam = null;
	private boolean mIsSyncRunning = false;
	/**
	 * Both the state and the queue are written to the saved-state bundle, so a half-finished
	 * permission sequence continues after recreation.
	 */
	private int mPermissionRequestState = PERMISSION_REQUEST_STATE_INITIAL;
	private ArrayList<String> mPermissionRequestQueue = new ArrayList<String>();
	/**
	 * Id of the one detail download being tracked. A new request cancels the previous one; the id
	 * is saved in the bundle so a recreated activity attaches its observer again, and the observer
	 * clears it on a terminal state.
	 */
	private UUID mDownloadJogDetailWorkId = null;
	private boolean mUseTextToSpeech = false;
	/**
	 * Live references to shown dialogs: the location warning gets its title and text after show,
	 * and the GPS and bio dialogs are refreshed on every tick. Each is cleared by its button
	 * callbacks, and onStart re-attaches a GPS or bio dialog that the fragment manager restored.
	 */
	private LocationWarningDialogFragment locationWarningDialog;
	private GpsStatusDialogFragment gpsStatusDialog;
	private BioStatusDialogFragment bioStatusDialog;
	
	// LifeCycle Events
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first so the fragment manager has restored any saved fragments
		// before the findFragmentByTag lookups further down.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setWindowInsets();
		
		// The pro flag is set before the fragment arrays are built; if it only turns true later,
		// onResume calls doUpgradedToProEdition to swap the chart fragments in.
		checkForProEdition();
	
		// The dropdown entries come from the mainViewNames array, and their positions are used as
		// VIEW_ indices.
		ArrayAdapter<CharSequence> dropdownAdapter = ArrayAdapter.
				createFromResource(this, 
								   R.array.mainViewNames, 
								   android.R.layout.simple_spinner_item);
		dropdownAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setLogo(R.drawable.logo);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(dropdownAdapter, this);
		}
		
		ImageButton firstButton = findViewById(R.id.activity_main_first_button);
		firstButton.setOnClickListener(firstJogClickListener);

		ImageButton prevButton = findViewById(R.id.activity_main_prev_button);
		prevButton.setOnClickListener(prevJogClickListener);
		
		ImageButton nextButton = findViewById(R.id.activity_main_next_button);
		nextButton.setOnClickListener(nextJogClickListener);
		
		ImageButton lastButton = findViewById(R.id.activity_main_last_button);
		lastButton.setOnClickListener(lastJogClickListener);
		
		Button listButton = findViewById(R.id.activity_main_list_button);
		listButton.setOnClickListener(listClickListener);
		
		final Button btnStart = findViewById(R.id.btnStart);
		btnStart.setOnClickListener(startClickListener);
		
		final Button btnStop = findViewById(R.id.btnStop);
		btnStop.setOnClickListener(stopClickListener);
		
		final Button btnPause = findViewById(R.id.btnPause);
		btnPause.setOnClickListener(pauseClickListener);

		final Button btnResume = findViewById(R.id.btnResume);
		btnResume.setOnClickListener(resumeClickListener);

		getOnBackPressedDispatcher().addCallback(backPressedCallback);

		// The database is opened before anything reads preferences or jogs; onDestroy closes it
		// and nulls the field, so it is usable only between the two.
		mDbHelper = new JogDbAdapter(this);
		mDbHelper.open();

		// get preferences object
		mPreferences = mDbHelper.fetchOrCreatePreferences();		
		
		// Check if this is the first time run
		if(!ranOnce) {
			// Runs once per process since ranOnce is static: config init, identity restore, cookie
			// setup, jog loading, auto-sync scheduling and the upgrade check are all skipped when
			// the activity is recreated.
			LocalConfig.init();
			
			// determine whether the user is logged in
			if(StringUtil.stringEquals(mPreferences.getPassword(), "***LOGGED_IN***")) {
				// Don't have a password, but we are logged in
				Identity.getCurrent().setUserName(mPreferences.getUserName());
			} else {
				// The stored password doubles as a login marker: the logged-in marker restores the
				// saved user name without a password, the logged-out marker clears the identity,
				// and any other value, such as a remembered real password, also restores the user
				// name.
				if(StringUtil.stringEquals(mPreferences.getPassword(), "***LOGGED_OUT***")) {
					Identity.getCurrent().setUserName(null);
				} else {
					Identity.getCurrent().setUserName(mPreferences.getUserName());
				}
			}
			
			CookieMonster.buyCookies(this, JogTrackerRequest.JOGTRACKER_HOST);
			
			loadJogs();
		
			// Depends on mPreferences and the identity set just above; it schedules nothing unless
			// auto sync is on and a user name exists.
			scheduleAutoSyncJogs();

			checkForUpgrade();
			
			ranOnce = true;
		}
		
		createdFragmentViewCount = 0;

		// On a fresh start all eight fragments are created and added to one container, and
		// showCurrentView later hides all but the selected one. On recreation the fragment manager
		// has already restored them, so they are found again by the same tags used here.
		if(savedInstanceState == null) {
			MapFragment mapFragment = MapFragment.newInstance();
			fragments[FRAGMENT_MAP] = mapFragment;

			LiveFragment liveFragment = LiveFragment.newInstance();
			fragments[FRAGMENT_LIVE] = liveFragment;

			SummaryFragment summaryFragment = SummaryFragment.newInstance();
			fragments[FRAGMENT_SUMMARY] = summaryFragment;
			
			// Chart types: 0 = speed, 1 = pace, 2 = altitude, 3 = heart rate
			ChartFragment speedChartFragment = ChartFragment.newInstance(0);
			fragments[FRAGMENT_SPEED_CHART] = speedChartFragment;

			ChartFragment paceChartFragment = ChartFragment.newInstance(1);
			fragments[FRAGMENT_PACE_CHART] = paceChartFragment;

			ChartFragment altitudeChartFragment = ChartFragment.newInstance(2);		
			fragments[FRAGMENT_ALTITUDE_CHART] = altitudeChartFragment;

			ChartFragment heartRateChartFragment = ChartFragment.newInstance(3);
			fragments[FRAGMENT_HEART_RATE_CHART] = heartRateChartFragment;
			
			JogTrackerProAdFragment adFragment = JogTrackerProAdFragment.newInstance();
			fragments[FRAGMENT_JT_PRO_AD] = adFragment;

			views[VIEW_MAP] = mapFragment;
			views[VIEW_LIVE] = liveFragment;
			views[VIEW_SUMMARY] = summaryFragment;
			
			// Without charting, all four chart positions in the dropdown show the single upsell
			// fragment; the chart fragments are still added so doUpgradedToProEdition can point
			// the view slots at them later.
			if(FeatureSet.isChartingAvailable()) {
				views[VIEW_SPEED_CHART] = speedChartFragment;
				views[VIEW_PACE_CHART] = paceChartFragment;
				views[VIEW_ALTITUDE_CHART] = altitudeChartFragment;
				views[VIEW_HEART_RATE_CHART] = heartRateChartFragment;
			} else {
				views[VIEW_SPEED_CHART] = adFragment;
				views[VIEW_PACE_CHART] = adFragment;
				views[VIEW_ALTITUDE_CHART] = adFragment;
				views[VIEW_HEART_RATE_CHART] = adFragment;
			}

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			
			transaction.add(R.id.activity_main_content_layout, mapFragment, "mapFragment");
			transaction.add(R.id.activity_main_content_layout, liveFragment, "liveFragment");
			transaction.add(R.id.activity_main_content_layout, summaryFragment, "summaryFragment");
			transaction.add(R.id.activity_main_content_layout, speedChartFragment, "speedChartFragment");
			transaction.add(R.id.activity_main_content_layout, paceChartFragment, "paceChartFragment");
			transaction.add(R.id.activity_main_content_layout, altitudeChartFragment, 
					"altitudeChartFragment");
			transaction.add(R.id.activity_main_content_layout, heartRateChartFragment, 
					"heartRateChartFragment");
			transaction.add(R.id.activity_main_content_layout, adFragment, "jogTrackerProAdFragment");
			
			// commit schedules the additions rather than running them at once, so the fragments
			// exist as objects but have not created views when showPressStartMessage below reaches
			// them.
			transaction.commit();
			
			showPressStartMessage();
		} else {
			// Values are read back under the keys written in onSaveInstanceState; both methods
			// must use identical key strings.
			mCurrentView = savedInstanceState.getInt("mCurrentView");
			
			fragments[FRAGMENT_MAP] = (JogTrackerFragment)
					getSupportFragmentManager().findFragmentByTag("mapFragment");
			
			fragments[FRAGMENT_LIVE] = (JogTrackerFragment)
					getSupportFragmentManager().findFragmentByTag("liveFragment");
			
			fragments[FRAGMENT_SUMMARY] = (JogTrackerFragment)
					getSupportFragmentManager().findFragmentByTag("summaryFragment");
			
			fragments[FRAGMENT_SPEED_CHART] = (JogTrackerFragment)
					getSupportFragmentManager().findFragmentByTag("speedChartFragment");
			
			fragments[FRAGMENT_PACE_CHART] = (JogTrackerFragment)
					getSupportFragmentManager().findFragmentByTag("paceChartFragment");

			fragments[FRAGMENT_ALTITUDE_CHART] = (JogTrackerFragment)
					getSupportFragmentManager().findFragmentByTag("altitudeChartFragment");

			fragments[FRAGMENT_HEART_RATE_CHART] = (JogTrackerFragment)
					getSupportFragmentManager().findFragmentByTag("heartRateChartFragment");

			fragments[FRAGMENT_JT_PRO_AD] = (JogTrackerFragment)
					getSupportFragmentManager().findFragmentByTag("jogTrackerProAdFragment");

			views[VIEW_MAP] = fragments[FRAGMENT_MAP];
			views[VIEW_LIVE] = fragments[FRAGMENT_LIVE];
			views[VIEW_SUMMARY] = fragments[FRAGMENT_SUMMARY];

			if(FeatureSet.isChartingAvailable()) {
				views[VIEW_SPEED_CHART] = fragments[FRAGMENT_SPEED_CHART];
				views[VIEW_PACE_CHART] = fragments[FRAGMENT_PACE_CHART];
				views[VIEW_ALTITUDE_CHART] = fragments[FRAGMENT_ALTITUDE_CHART];
				views[VIEW_HEART_RATE_CHART] = fragments[FRAGMENT_HEART_RATE_CHART];
			} else {
				views[VIEW_SPEED_CHART] = fragments[FRAGMENT_JT_PRO_AD];
				views[VIEW_PACE_CHART] = fragments[FRAGMENT_JT_PRO_AD];
				views[VIEW_ALTITUDE_CHART] = fragments[FRAGMENT_JT_PRO_AD];
				views[VIEW_HEART_RATE_CHART] = fragments[FRAGMENT_JT_PRO_AD];
			}

			// A jog that was being timed means the service is still running, so the activity only
			// binds to it again, and onServiceConnected redisplays it; otherwise the idle prompt
			// is shown.
			if(savedInstanceState.getBoolean("isTimerStarted")) {
				reconnectToJogTrackerService();
			} else {
				showPressStartMessage();
			}
			
			// A sync still running when the old instance saved state shows its message again here;
			// observeSyncJogsWorker below clears the flag when the work ends.
			mIsSyncRunning = savedInstanceState.getBoolean("isSyncRunning");
			
			if(mIsSyncRunning) {
				this.showMessage(getString(R.string.syncing));
			}
			
			mPermissionRequestState = savedInstanceState.getInt("permissionRequestState");
			mPermissionRequestQueue = savedInstanceState.getStringArrayList("permissionRequestQueue");
			
			String downloadJogDetailWorkIdString = savedInstanceState.getString("downloadJogDetailWorkId");
			if(!StringUtil.isNullOrEmpty(downloadJogDetailWorkIdString)) {
				mDownloadJogDetailWorkId = UUID.fromString(downloadJogDetailWorkIdString);
			}
		}
		
		getSupportActionBar().setSelectedNavigationItem(mCurrentView);

		initTextToSpeech();
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Attached on every creation and tied to this activity's lifecycle, so a sync already
		// running in WorkManager is picked up by a recreated instance.
		observeSyncJogsWorker();
		
		// Check if we have a pending download jog detail worker.
		if(mDownloadJogDetailWorkId != null) {
			observeDownloadJogDetailsWorker(mDownloadJogDetailWorkId);
		}

		// If the wizard is still open from an earlier instance none of this runs. Otherwise either
		// the wizard is launched, and its return seeds the permission queue, or, on a fresh start
		// only, the queue is seeded now; on recreation the restored queue is kept. The review
		// check runs whenever the wizard is not launched.
		if(!mWelcomeWizardPending) {
			if(mPreferences.getShowWelcomeWizardNextLaunch()) {
				startWelcomeWizardActivity();
			} else {
				if(savedInstanceState == null) {
					initPermissionRequestQueue();
				}
				checkReviewTrigger();
			}
		}
	}
	
	/**
	 * Listeners are removed first so that no service, preference or identity callback reaches this
	 * instance while it is being torn down.
	 */
	@Override
	public void onDestroy() {
		Preferences.removePreferenceChangeListener(this);
		Identity.removeIdentityChangeListener(this);
		JogTrackerService.removeListener(this);
		
		if(mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}
		
		if(mUpgradeThread != null) {
			mUpgradeThread.setCancelled(true);
			mUpgradeThread = null;
		}
		
		// When exiting, an active timer is stopped with stopTimer(false), the same call the
		// discard path uses, before the activity unbinds.
		if(mJogTrackerService != null) {
			if(mExiting && mJogTrackerService.isTimerStarted()) {
				mJogTrackerService.stopTimer(false);
			}
			
			disconnectFromJogTrackerService();
		}
		
		// The service is stopped only on an explicit exit; after an ordinary destroy it keeps
		// running so a jog in progress continues.
		if(mExiting) {
			Intent intent = new Intent(this, JogTrackerService.class);
			this.stopService(intent);
		}

		// The adapter is closed last among the resources, since the steps above may still touch
		// preferences.
		mDbHelper.close();
		mDbHelper = null;

		mIsDestroyed = true;
		
		super.onDestroy();
	}
	
	/**
	 * The menu is kept so refreshMenuItemState can rerun onPrepareOptionsMenu whenever sync, timer
	 * or identity state changes.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		this.menu = menu;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_main_actions, menu);

		return true;
	}

	/**
	 * Recomputes every item from current fields each time: share needs a stopped timer and at
	 * least one jog; delete and resend also need no sync running; the login item's title follows
	 * whether a user name is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem syncItem = menu.findItem(R.id.activity_main_sync_action);
		
		if(syncItem != null) {
			if(mIsSyncRunning) {
				syncItem.setEnabled(false);
				syncItem.setTitle(getString(R.string.syncInProgress));
			} else {
				syncItem.setEnabled(true);
				syncItem.setTitle(getString(R.string.syncjogs));
			}
		}
		
		final MenuItem shareItem = menu.findItem(R.id.activity_main_share_action);
		
		if(shareItem != null) {
			if(!isTimerStarted() && mJogHistory.size() > 0) {
				shareItem.setEnabled(true);
			} else {
				shareItem.setEnabled(false);
			}
		}

		final MenuItem deleteItem = menu.findItem(R.id.activity_main_delete_action);
		
		if(deleteItem != null) {
			if(!isTimerStarted() && mJogHistory.size() > 0 && !mIsSyncRunning) {
				deleteItem.setEnabled(true);
			} else {
				deleteItem.setEnabled(false);
			}
		}
		
		// set the login action title to "Login" or "Logout" as appropriate
		final MenuItem loginItem = menu.findItem(R.id.activity_main_login_action);
		
		if(loginItem != null) {
			if(Identity.getCurrent().getUserName() != null) {
				loginItem.setTitle(getString(R.string.logout));
			} else {
				loginItem.setTitle(getString(R.string.login));
			}
		}

		// enable resend item if we are not timing a run and no sync is running.
		final MenuItem resendItem = menu.findItem(R.id.activity_main_resend_action);
		
		if(resendItem != null) {
			if(!isTimerStarted() && mJogHistory.size() > 0 && !mIsSyncRunning) {
				resendItem.setEnabled(true);
			} else {
				resendItem.setEnabled(false);
			}
		}
		
		return true;
	}

	// Service Events
	public void onLocationChanged(double latValue, double lonValue, 
			long elapsedTimeMillis, boolean updateStorage) {
		// The coordinates and time in the arguments are not used; each fragment reads the current
		// position from the service in updateCurrentLocation.
		updateCurrentLocation();
	}

	/**
	 * The rate is not put in the message; the handler only refreshes the map fragment's bio
	 * monitor button, which reads its data from the service.
	 */
	public void onHeartRateChanged(short heartRate, long elapsedTimeMillis) {
		Message msg = new Message();
		msg.what = MESSAGE_HEART_RATE_CHANGED;
		heartRateHandler.sendMessage(msg);
	}

	/**
	 * Sends the same text to every entry in views, so a fragment that fills several slots receives
	 * it several times.
	 */
	public void showMessage(String message) {
		for(JogTrackerFragment view : views) {
			view.showMessage(message);
		}
	}
	
	public void hideMessage() {
		for(JogTrackerFragment view : views) {
			view.hideMessage();
		}
	}

	/**
	 * Any pending hide is removed before a new one is posted, so the text stays for 3000 ms after
	 * the latest popup; popups at 0 s and 2 s hide at 5 s, not 3 s.
	 */
	public void showPopupMessage(String message) {
		showMessage(message);
		Message msg = new Message();
		msg.what = MESSAGE_HIDE_MESSAGE;
		hideMessageHandler.removeMessages(MESSAGE_HIDE_MESSAGE);
		hideMessageHandler.sendMessageDelayed(msg, 3000);
	}
	
	/**
	 * The title and text are set after doShowDialog has shown the dialog, through the reference it
	 * stores in locationWarningDialog.
	 */
	public void showWarningMessage(String messageTitle, String message) {
		doShowDialog(LOCATION_WARNING_DIALOG_ID);
		
		if(locationWarningDialog != null) {
			locationWarningDialog.setMessageTitle(messageTitle);
			locationWarningDialog.setMessage(message);
		}
	}

	@Override
	public void onJogLogAdded(JogLog jogLog) {
		for(JogTrackerFragment view : views) {
			view.onJogLogAdded(mJogTrackerService, jogLog, mPreferences);
		}
	}

	@Override
	public void onBioLogAdded(BioLog bioLog) {
		for(JogTrackerFragment view : views) {
			view.onBioLogAdded(mJogTrackerService, bioLog, mPreferences);
		}
	}
	
	/**
	 * Runs on each service heartbeat. A start deferred by onReturnedFromJogStartActivity happens
	 * before the fragments are ticked, so this same tick already sees a started timer with
	 * tickCount 0.
	 */
	@Override
	public void onTick() {
		if(mStartTimerOnNextTick) {
			mStartTimerOnNextTick = false;
			
			startJog();
		}
		
		for(JogTrackerFragment view : views) {
			view.onTick(mJogTrackerService, mPreferences, tickCount);
		}
		
		// tickCount only advances while the timer runs or is paused; after a start the fragments
		// see 0, 1, 2 and so on, and it holds still when the timer is stopped.
		if(mJogTrackerService.isTimerStarted() || mJogTrackerService.isTimerPaused()) {
			tickCount++;
		}
		
		// Open status dialogs are refreshed from the service on every tick so they show live
		// accuracy, satellites and heart rate.
		if(gpsStatusDialog != null) {
			gpsStatusDialog.setAccuracy((int)mJogTrackerService.getCurrentAccuracy());
			gpsStatusDialog.setSatellitesUsed(mJogTrackerService.getCurrentSatellitesUsed());
			gpsStatusDialog.setSatellites(mJogTrackerService.getCurrentSatellites());
		}
		
		if(bioStatusDialog != null) {
			bioStatusDialog.setIsBioMonitorConnected(mJogTrackerService.isBioMonitorConnected());
			bioStatusDialog.setHeartRate(mJogTrackerService.getCurrentHeartRate());
		}
	} 

	/**
	 * Each requested part is queued with QUEUE_ADD, so the parts play in the order time, distance,
	 * speed, pace, heart rate without cutting each other off. Nothing is spoken unless speech
	 * initialised with a usable language and announcements are enabled.
	 */
	@Override
	public void onAnnounce(boolean doAnnounceTime, boolean doAnnounceDistance, boolean doAnnounceSpeed, 
			boolean doAnnouncePace, boolean doAnnounceHeartRate) {
		if(mUseTextToSpeech && mPreferences.getUseAnnouncements()) {
			if(doAnnounceTime) {
				mTts.speak(currentJogTimeToAnnouncement(), TextToSpeech.QUEUE_ADD, null);
			}
			
			if(doAnnounceDistance) {
				mTts.speak(currentJogDistanceToAnnouncement(), TextToSpeech.QUEUE_ADD, null);
			}
			
			if(doAnnounceSpeed) {
				mTts.speak(currentSpeedToAnnouncement(), TextToSpeech.QUEUE_ADD, null);
			}
			
			if(doAnnouncePace) {
				mTts.speak(currentPaceToAnnouncement(), TextToSpeech.QUEUE_ADD, null);
			}
			
			if(doAnnounceHeartRate) {
				mTts.speak(currentHeartRateToAnnouncement(), TextToSpeech.QUEUE_ADD, null);
			}
		}
	}
	
	/**
	 * The service paused the timer itself, so the buttons switch to showing Resume; the spoken
	 * notice uses the same speech and preference checks as onAnnounce.
	 */
	@Override
	public void onAutoPause() {
		updateStartButtons();
		
		if(mUseTextToSpeech && mPreferences.getUseAnnouncements()) {
			mTts.speak(getString(R.string.timerPausedAutomatically), 
					TextToSpeech.QUEUE_ADD, null);
		}
	}
	
	@Override
	public void onAutoResume() {
		updateStartButtons();
		
		if(mUseTextToSpeech && mPreferences.getUseAnnouncements()) {
			mTts.speak(getString(R.string.timerStartedAutomatically), 
					TextToSpeech.QUEUE_ADD, null);
		}
	}

	// JogTrackerService Connection Events
	public void onServiceConnected(ComponentName className, IBinder service) {
		// A bind can complete after onDestroy; returning early keeps a destroyed instance from
		// registering as a service listener.
		if(mIsDestroyed) {
			return;
		}
		
		JogTrackerService.addListener(this);

		mJogTrackerService = (JogTrackerServiceBinder)service;
		
		// make sure we have heart beats
		mJogTrackerService.startHeart();
		
		updateStartButtons();
		updateBioMonitorButton();
		
		// Redisplays the current history position; if the service already has a started timer,
		// displayJog shows the live jog instead.
		displayJog(mDisplayedJogIndex);
		hideMessage();
	}

	/**
	 * Called when the connection to the service is lost, not on unbindService; dropping the
	 * reference makes the helper methods treat the timer as stopped.
	 */
	public void onServiceDisconnected(ComponentName className) {
		JogTrackerService.removeListener(this);

		mJogTrackerService = null;
	}

	// Preferences events
	@Override
	public void onPreferencesChanged() {
		// get the new preferences
		Preferences newPreferences = mDbHelper.fetchOrCreatePreferences();

		// check to see if auto sync was just turned on or off
		boolean autoSyncJustTurnedOn = !mPreferences.getAutoSyncJogs() && newPreferences.getAutoSyncJogs();
		boolean autoSyncJustTurnedOff = mPreferences.getAutoSyncJogs() && !newPreferences.getAutoSyncJogs();
		// These transitions compare the old and new preferences before mPreferences is replaced.
		// Only an off-to-on change of the bio monitor or notification setting queues a permission
		// group, which is handled at the next checkPermissions call, such as the one in onResume.
		boolean bioMonitorJustTurnedOn = !mPreferences.getUseBioMonitor() && newPreferences.getUseBioMonitor();
		boolean notificationsJustTurnedOn = !mPreferences.getShowNotifications() && newPreferences.getShowNotifications();
		
		// set the member variable to reference the new preferences
		mPreferences = newPreferences;
		
		// if auto sync was just turned on, schedule auto sync task
		// if auto sync was just turned off, unschedule auto sync task
		if(autoSyncJustTurnedOn) {
			scheduleAutoSyncJogs();
		}
		
		if(autoSyncJustTurnedOff) {
			unscheduleAutoSyncJogs();
		}
		
		if(bioMonitorJustTurnedOn) {
			mPermissionRequestQueue.add(PERMISSION_GROUP_BLUETOOTH);
		}
		
		if(notificationsJustTurnedOn) {
			mPermissionRequestQueue.add(PERMISSION_GROUP_NOTIFICATION);
		}
		
		// redisplay the jog with the new preferences
		if(!isTimerStarted()) {
			// While a jog is being timed the live jog stays on screen; otherwise the history entry
			// is redrawn with the new units and settings.
			displayJog(mDisplayedJogIndex);
		}
		
		// update the heart beat start/stop button
		updateBioMonitorButton();
	}
	
	// Identity Events
	@Override
	public void onIdentityChanged() {
		// The history is reloaded because fetchJogsForCurrentUser filters by the current user
		// name; loadJogs keeps the previously shown jog selected if it is still in the list.
		loadJogs();
		
		displayJog(mDisplayedJogIndex);
		
		if(Identity.getCurrent().getUserName() != null) {
			scheduleAutoSyncJogs();
			
			// Reset sync date or first sync will not sync old jogs.
			JogSynchronizer.resetLastSyncDate(this);
			
			// If not doing post authenticate actions, or the user has request auto sync, sync now.
			if(postAuthenticateAction == POST_AUTHENTICATE_SYNC || mPreferences.getAutoSyncJogs()) {
				syncJogsNow();
			}

			// Reached after a detail download failed with an authentication error; the sync id
			// kept at that time is requested again now that a user is logged in.
			if(postAuthenticateAction == POST_AUTHENTICATE_DOWNLOAD_JOG_DETAIL) {
				downloadJogDetail(postAuthenticateActionParam);
			}
		} else {
			// On logout the periodic sync is cancelled; scheduleAutoSyncJogs will not reschedule
			// it while no user name is set.
			unscheduleAutoSyncJogs();
		}
		
		refreshMenuItemState();
	}

	// TextToSpeech Events
	@Override
	public void onInit(int status) {
		// Speech is enabled unless the engine failed to start or reports the default locale as
		// missing data or unsupported; the outcome is also recorded in FeatureSet.
		if(mTts != null && status == TextToSpeech.SUCCESS) {
			int result = mTts.isLanguageAvailable(Locale.getDefault());
			if(result != TextToSpeech.LANG_MISSING_DATA && 
					result != TextToSpeech.LANG_NOT_SUPPORTED) {
				mUseTextToSpeech = true;
				mTts.setLanguage(Locale.getDefault());
			} else {
				mUseTextToSpeech = false;
			}
		} else {
			mUseTextToSpeech = false;
		}
		
		FeatureSet.setIsVoiceDataInstalled(mUseTextToSpeech);
	}

	// Menu Action Events
	public void onSettingsAction(MenuItem item) {
		// The current preferences object goes to the settings screen as an intent extra; this
		// activity does not read that screen's result.
		Intent intent = new Intent(this, PreferencesActivity.class);
		intent.putExtra("Preferences", mPreferences);

		startActivityForResult(intent, PREFERENCES_REQUEST_CODE);
	}

	public void onSyncAction(MenuItem item) {
		mCurrentView = VIEW_MAP;
		showCurrentView();

		syncJogsNow();
	}
	
	public void onShareAction(MenuItem item) {
		doShareCurrentJog();
	}

	public void onDeleteAction(MenuItem item) {
		deleteCurrentJog();
	}
	
	public void onLoginAction(MenuItem item) {
		// A manual login asks for no follow-up action, although onIdentityChanged still syncs if
		// auto sync is enabled.
		postAuthenticateAction = POST_AUTHENTICATE_NONE;
		postAuthenticateActionParam = null;

		startLoginActivity();
	}
	
	public void onResendAction(MenuItem item) {
		mCurrentView = VIEW_MAP;
		showCurrentView();

		resendCurrentJog();
	}

	public void onWebsiteAction(MenuItem item) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.fitness-site.example"));

		startActivity(intent);
	}

	public void onContactAction(MenuItem item) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "info@fitness-site.example", null));

		intent.putExtra(Intent.EXTRA_SUBJECT,
				"JogTracker Feedback or Support Request");

		startActivity(Intent.createChooser(intent, getString(R.string.contactUs)));
	}

	public void onJogTrackerProAction(MenuItem item) {
		launchMarketIntent("com.bribero.jogtrackerpro");
	}
	
	public void onExitAction(MenuItem item) {
		// mExiting makes onDestroy stop any running timer without saving and stop the service.
		mExiting = true;

		finish();
	}
	
	// View Events
	@Override
	public void onGpsClick() {
		// The service is started and bound if needed so the dialog can show live data. The dialog
		// appears before the bind completes, so it opens with zeros and is filled in by the
		// following ticks; its dismiss listener unbinds again when no timer runs.
		if(mJogTrackerService == null) {
			this.connectToJogTrackerService();
		}
		this.doShowDialog(GPS_STATUS_DIALOG_ID);
	}

	@Override
	public void onBioStatusClick() {
		// From Build.VERSION_CODES.S on, the bio dialog requires both Bluetooth scan and connect
		// permissions; if either is denied the Bluetooth group is queued and the permission flow
		// runs instead. With the bio monitor preference off, checkPermissions finds nothing needed
		// and the group finishes without a prompt.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
				(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED)) {
			mPermissionRequestQueue.add(PERMISSION_GROUP_BLUETOOTH);
			this.checkPermissions();
		} else {
			if(mJogTrackerService == null) {
				this.connectToJogTrackerService();
			}
			this.doShowDialog(BIO_STATUS_DIALOG_ID);
		}
	}

	@Override
	public void onGetJogTrackerProClick() {
		launchMarketIntent("com.bribero.jogtrackerpro");
	}
	
	// Dialog Events
	@Override
	public void onSaveJogSave(SaveJogDialogFragment dialog) {
		// Any entry with the same jog id is removed before the live jog is appended, so the saved
		// jog appears once, at the end. The timer is stopped with saving before the unbind, the
		// database is pruned to MAX_JOGS_TO_KEEP and the list trimmed to match, and the last entry
		// is displayed only once the timer is stopped, so displayJog picks from history and not
		// the live jog.
		if(mJogTrackerService == null) {
			return;
		}
		
		removeJogFromJogHistoryCollection(mJogTrackerService.getCurrentJog().getJogId());

		mJogHistory.add(mJogTrackerService.getCurrentJog());

		mJogTrackerService.stopTimer(true);
		disconnectFromJogTrackerService();

		// clean up old jogs
		mDbHelper.deleteOldJogs(MAX_JOGS_TO_KEEP);

		// clean up deleted jogs from the in memory jog history
		removeOldJogsFromJogHistoryCollection();
		
		displayJog(mJogHistory.size() - 1);
		
		// The auto-sync choice from the dialog is written through a freshly fetched preferences
		// object rather than through mPreferences.
		Preferences preferences = mDbHelper.fetchOrCreatePreferences();
		preferences.setAutoSyncJogs(dialog.getAutoSyncJogs());
		mDbHelper.updatePreferences(preferences);
		
		updateStartButtons();
		
		displayJog(mJogHistory.size() - 1);

		// With auto sync on but nobody logged in, the user is sent to log in with a sync queued as
		// the action to run afterwards.
		if(mPreferences.getAutoSyncJogs()) {
			if(Identity.getCurrent().getUserName() == null) {
				postAuthenticateAction = POST_AUTHENTICATE_SYNC;
				postAuthenticateActionParam = null;
				startLoginActivity();
			} else {
				syncJogsNow();
			}
		}
		// Every saved jog increases the per-user review counter; checkReviewTrigger asks for a
		// review once it reaches 15 and requestReview sets it back to 0.
		mDbHelper.incrementCounter("JOGS_SINCE_REVIEW", mPreferences.getUserName());
	}

	@Override
	public void onSaveJogDiscard(SaveJogDialogFragment dialog) {
		// stopTimer(false) ends the jog without saving it, and any list entry with the live jog's
		// id is dropped first so the discarded jog is not shown in history.
		if(mJogTrackerService == null) {
			return;
		}

		removeJogFromJogHistoryCollection(mJogTrackerService.getCurrentJog().getJogId());

		mJogTrackerService.stopTimer(false);
		disconnectFromJogTrackerService();
		
		updateStartButtons();
		
		displayJog(mJogHistory.size() - 1);
	}
	
	@Override
	public void onSaveJogCancel(SaveJogDialogFragment dialog) {
		// Cancelling the save dialog undoes the tentative stop made by the stop button, so the
		// timer goes on running.
		if(isTimerTentativelyStopped() && mJogTrackerService != null) {
			mJogTrackerService.stopTimerCancel();
		}
		
		updateStartButtons();
	}

	@Override 
	public void onUpgradeDownload(UpgradeDialogFragment dialog) {
		launchMarketIntent("com.bribero.jogtracker");

		if(dialog.getDoNotShowAgain()) {
			mPreferences.setDoNotShowUpgradeMessage(true);
			mDbHelper.updatePreferences(mPreferences);
		}
	}
	
	@Override
	public void onUpgradeCancel(UpgradeDialogFragment dialog) {
		if(dialog.getDoNotShowAgain()) {
			mPreferences.setDoNotShowUpgradeMessage(true);
			mDbHelper.updatePreferences(mPreferences);
		}		
	}
	
	@Override
	public void onConfirmDeleteOk(ConfirmDeleteDialogFragment dialog) {
		// The sync layer is told first (a missing remote file is ignored), then the database row
		// and the list entry go. The position is kept where possible: deleting index 4 of 5 leaves
		// 4 entries, so index 4 is out of range and index 3 is shown; deleting the only jog shows
		// nothing (-1).
		if(mJogHistory.size() > 0) {
			Jog jogToDelete = mJogHistory.get(mDisplayedJogIndex);
		
			try {
				JogSynchronizer.onJogDeleted(this, jogToDelete);
			} catch (SasquatchFileNotFoundException ex) {
				// no action needed
			}
			
			mDbHelper.deleteJog(jogToDelete.getJogId());
			mJogHistory.remove(mDisplayedJogIndex);
				
			if(mJogHistory.size() == 0) {
				displayJog(-1);
			} else if(mDisplayedJogIndex >= mJogHistory.size()) {
				displayJog(mJogHistory.size() - 1);
			} else {
				displayJog(mDisplayedJogIndex);
			}
		}
	}
	
	@Override
	public void onConfirmDeleteCancel(ConfirmDeleteDialogFragment dialog) {
		// Cancel does nothing
	}

	@Override
	public void onLocationWarningOk(LocationWarningDialogFragment dialog) {
		// The status and warning dialog fields are cleared by their button callbacks so onTick
		// stops updating a dismissed dialog.
		locationWarningDialog = null;
	}

	@Override
	public void onGpsStatusOk(GpsStatusDialogFragment dialog) {
		gpsStatusDialog = null;
	}
	
	@Override 
	public void onGpsStatusTroubleshoot(GpsStatusDialogFragment dialog) {
		this.startGpsTroubleshootActivity();
		gpsStatusDialog = null;
	}

	@Override
	public void onBioStatusOk(BioStatusDialogFragment dialog) {
		bioStatusDialog = null;
	}
	
	@Override
	public void onBioStatusSetup(BioStatusDialogFragment dialog) {
		this.startBioMonitorPreferencesActivity();
		bioStatusDialog = null;
	}

	public void onUploadBeforeShareOk(UploadBeforeShareDialogFragment dialog) {
	}

	// Fragment Events
	public void onFragmentViewCreated(Fragment fragment) {
		// Counts child fragment views as they report being created; onCreate resets the count
		// before the fragments are added.
		createdFragmentViewCount++;
	}

	// Permission Events
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Every branch marks the current group done and calls checkPermissions to move on to the
		// next queued group, granted or not. Location counts as granted when either fine or coarse
		// was granted, matching the two-entry request array; the service and each view are then
		// notified.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch(requestCode) {
		case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
			if(grantResults != null && grantResults.length > 0) {
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED ||
						grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					
					if(mJogTrackerService != null) {
						mJogTrackerService.onLocationPermissionGranted();
					}

					for(JogTrackerFragment view : views) {
						view.onLocationPermissionGranted();
					}
				}
			}
			
			mPermissionRequestState = PERMISSION_REQUEST_STATE_DONE;
			this.checkPermissions();
			break;

		case PERMISSIONS_REQUEST_BLUETOOTH:
			// The bio monitor button is refreshed whatever the user answered, since its look
			// depends on whether Bluetooth access is now available.
			this.updateBioMonitorButton();
			mPermissionRequestState = PERMISSION_REQUEST_STATE_DONE;
			this.checkPermissions();
			break;
			
		case PERMISSIONS_REQUEST_NOTIFICATION:
			mPermissionRequestState = PERMISSION_REQUEST_STATE_DONE;
			this.checkPermissions();
			break;
			
		default:
		}
	}

	// Activity Life Cycle Events
	@Override
	protected void onStart() {
		// The state-saved flag is cleared first because showCurrentView below is skipped while it
		// is set. A status dialog restored under the tag dialog is stored in its field only when
		// that field is empty, so tick updates reach the restored instance.
		super.onStart();

		mInstanceStateSaved = false;
		
		Fragment dialog = getSupportFragmentManager().findFragmentByTag("dialog");
		
		if(dialog != null) {
			if(gpsStatusDialog == null && dialog.getClass() == GpsStatusDialogFragment.class) {
				gpsStatusDialog = (GpsStatusDialogFragment)dialog;
			} else if(bioStatusDialog == null && dialog.getClass() == BioStatusDialogFragment.class) {
				bioStatusDialog = (BioStatusDialogFragment)dialog;
			}
		}
		
		Preferences.addPreferenceChangeListener(this);
		Identity.addIdentityChangeListener(this);

		showCurrentView();
		updateCurrentLocation();
		
		updateBioMonitorButton();
	}
	
	@Override
	protected void onResume() {
		// The pro check runs again on each resume; a change from not pro to pro swaps the chart
		// views in without a restart.
		super.onResume();

		if(!FeatureSet.isProEdition()) {
			checkForProEdition(); // See if the user recently upgraded to Pro.
			if(FeatureSet.isProEdition()) {
				doUpgradedToProEdition();
			}
		}
		
		// The screen is kept on only when the feature is available and the user asked for it.
		if(FeatureSet.isWakeLockAvailable() && mPreferences.getUseWakeLock()) {
			acquireWakeLock();
		}

		if(mJogTrackerService != null) {
			mJogTrackerService.startHeart();
		}

		displayJog(mDisplayedJogIndex);
		
		// Resuming continues the permission queue; this covers the first launch, the return from
		// the welcome wizard and the return from system settings.
		checkPermissions();	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The flag is set before anything else so dialogs and fragment transactions requested
		// after this point are skipped. Whether the timer runs is saved so the next onCreate knows
		// whether to rebind or show the idle prompt.
		mInstanceStateSaved = true;
		
		outState.putInt("mCurrentView", mCurrentView);
		
		if(mJogTrackerService != null) {
			outState.putBoolean("isTimerStarted", mJogTrackerService.isTimerStarted());
		} else {
			outState.putBoolean("isTimerStarted", false);
		}
		
		outState.putBoolean("isSyncRunning", mIsSyncRunning);
		
		outState.putInt("permissionRequestState", mPermissionRequestState);
		outState.putStringArrayList("permissionRequestQueue", mPermissionRequestQueue);
		
		if(mDownloadJogDetailWorkId != null) {
			outState.putString("downloadJogDetailWorkId", mDownloadJogDetailWorkId.toString());
		} else {
			outState.putString("downloadJogDetailWorkId", null);
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		// The heartbeat is stopped only when nothing needs it: no timer running and no jog start
		// screen pending.
		super.onPause();

		releaseWakeLock();
		
		if (mJogTrackerService != null && mJogTrackerService.isHeartBeating() &&
				!mJogTrackerService.isTimerStarted() && !mJogStartPending) {
			mJogTrackerService.stopHeart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that carry no data intent are handled. Each permission rationale screen
		// reports OK to go on to the system prompt, or any other code to skip that group. A
		// cancelled jog start unbinds the service the start button bound, unless a timer is
		// already running.
		super.onActivityResult(requestCode, resultCode, data);

		if(data == null) {
			if(requestCode == WELCOME_WIZARD_REQUEST_CODE) {
				// The wizard finishing seeds the permission queue; checkPermissions in the
				// following onResume begins the prompts.
				mWelcomeWizardPending = false;
				initPermissionRequestQueue();
			} else if (requestCode == JOG_START_REQUEST_CODE) {
				mJogStartPending = false;
				if(resultCode == Activity.RESULT_OK) {
					onReturnedFromJogStartActivity();
				} else if (mJogTrackerService != null && !mJogTrackerService.isTimerStarted()) {
					disconnectFromJogTrackerService();
				}
			} else if (requestCode == FINE_LOCATION_PERMISSION_REQUEST_CODE) {
				if(resultCode == Activity.RESULT_OK) {
					mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_GRANT;
				} else {
					mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_SKIP;
				}

				this.checkPermissions();
			} else if (requestCode == BLUETOOTH_PERMISSION_REQUEST_CODE) {
				if(resultCode == Activity.RESULT_OK) {
					mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_GRANT;
				} else {
					mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_SKIP;
				}

				this.checkPermissions();
			} else if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
				if(resultCode == Activity.RESULT_OK) {
					mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_GRANT;
				} else {
					mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_SKIP;
				}

				this.checkPermissions();
			}
		}
	}
	
	// Private Methods
	private void connectToJogTrackerService() {
		// startService keeps the service alive after an unbind; bindService with flags 0 does not
		// create the service, so it only connects to the instance just started.
		Intent intent = new Intent(this, JogTrackerService.class);
		
		this.startService(intent);
		this.bindService(intent, this, 0);
	}
	
	/**
	 * Binds without startService, relying on a service that is still running from before
	 * recreation; with flags 0 nothing is created if it has stopped.
	 */
	private void reconnectToJogTrackerService() {
		Intent intent = new Intent(this, JogTrackerService.class);

		bindService(intent, this, 0);
	}
	
	/**
	 * The heartbeat is stopped only when no timer runs, and the reference is dropped before
	 * unbinding so the helper methods see the service as gone. The idle prompt is shown afterwards
	 * in every case.
	 */
	private void disconnectFromJogTrackerService() {
		if(mJogTrackerService != null) {
			if(mJogTrackerService.isHeartBeating() && 
					!mJogTrackerService.isTimerStarted()) {
				mJogTrackerService.stopHeart();
			}
			
			mJogTrackerService = null;
		}

		unbindService(this);
		JogTrackerService.removeListener(this);
		
		showPressStartMessage();
	}

	private void updateCurrentLocation() {
		for(JogTrackerFragment view : views) {
			view.updateCurrentLocation(mJogTrackerService);
		}
	}
	
	/**
	 * A running timer overrides the index: the live jog is shown and mDisplayedJogIndex is left
	 * alone so browsing resumes where it was. Any index out of range, including -1, clears the
	 * position and shows nothing; with 3 jogs, index 3 gives -1.
	 */
	private void displayJog(int jogIndex) {
		Jog jogToDisplay = null;
		
		// if a jog is in progress display it instead of jogs from the collection
		if(isTimerStarted()) {
			jogToDisplay = mJogTrackerService.getCurrentJog();
		} else if(jogIndex < 0 || jogIndex >= mJogHistory.size()) {
			mDisplayedJogIndex = -1;
		} else if(jogIndex >= 0 && jogIndex < mJogHistory.size()) {
			jogToDisplay = mJogHistory.get(jogIndex);
			mDisplayedJogIndex = jogIndex;
		}
		
		displayJog(jogToDisplay);
	}
	
	/**
	 * Jog and bio logs are loaded from the database only when the jog's lists are null, which
	 * includes jogs whose logs trimJogLogMemory released earlier. The history toolbar, navigation
	 * buttons and date label are updated before the jog goes to every view.
	 */
	private void displayJog(Jog jogToDisplay) {
		// Make sure we have logs for the jog
		if (jogToDisplay != null) {
			// Load the jog logs if not already loaded
			if (jogToDisplay.getJogLogs() == null) {
				jogToDisplay.setJogLogs(mDbHelper.fetchJogLogs(jogToDisplay.getJogId()));
			}

			// Load the bio logs if not already loaded
			if (jogToDisplay.getBioLogs() == null) {
				jogToDisplay.setBioLogs(mDbHelper.fetchBioLogs(jogToDisplay.getJogId()));
			}
		}

		// Show the jog history bar if not timing a jog
		this.showHistoryToolbar(!this.isTimerStarted());

		enablePrevNextButtons();

		Button listButton = findViewById(R.id.activity_main_list_button);

		if(jogToDisplay != null) {
			Date jogDate = new Date(jogToDisplay.getJogDateMillis());
			// The label uses the month abbreviation, two-digit day and year, and a 12-hour clock
			// with an AM/PM marker, in the default locale.
			SimpleDateFormat formatter = new SimpleDateFormat("MMM dd/yy hh:mm a");

			listButton.setText(formatter.format(jogDate));

			// If we don't have jog detail, load it now.
			if(!jogToDisplay.getIsJogDetailDownloaded()) {
				this.downloadJogDetail(jogToDisplay.getSyncID());
			}
		} else {
			listButton.setText(R.string.noJogs);
		}

		for(JogTrackerFragment view : views) {
			view.displayJog(mJogTrackerService, jogToDisplay, mPreferences);
		}

		trimJogLogMemory();

		refreshMenuItemState();
	}
	
	/**
	 * With no jogs both flags are true and all four buttons are disabled. With a non-empty list
	 * and no jog shown (-1) neither flag holds, so all four are enabled.
	 */
	private void enablePrevNextButtons() {
		final ImageButton firstButton = findViewById(R.id.activity_main_first_button);
		final ImageButton prevButton = findViewById(R.id.activity_main_prev_button);
		final ImageButton nextButton = findViewById(R.id.activity_main_next_button);
		final ImageButton lastButton = findViewById(R.id.activity_main_last_button);
		
		boolean firstJogDisplayed = mJogHistory.size() == 0 || mDisplayedJogIndex == 0;
		boolean lastJogDisplayed = mJogHistory.size() == 0 || mDisplayedJogIndex == mJogHistory.size() - 1;
		
		firstButton.setEnabled(!firstJogDisplayed);
		prevButton.setEnabled(!firstJogDisplayed);
		nextButton.setEnabled(!lastJogDisplayed);
		lastButton.setEnabled(!lastJogDisplayed);
	}

	/**
	 * A fresh random UUID is the default for the stored handset id; getting that same value back
	 * means none was stored, so it is saved now. The launch count goes up by one on every call, so
	 * the first launch stores 1.
	 */
	private void checkForUpgrade() {
		UUID uniqueGuid = UUID.randomUUID();
		SharedPreferences keyValuePairs = getPreferences(MODE_PRIVATE);

		String handsetId = keyValuePairs.getString(PREFERENCES_KEY_HANDSETID, uniqueGuid.toString());
		int launchCount = keyValuePairs.getInt(PREFERENCES_KEY_LAUNCHCOUNT, 0) + 1;

		if(handsetId.equalsIgnoreCase(uniqueGuid.toString())) {
			// Save the guid if it was just created
			SharedPreferences.Editor editor = keyValuePairs.edit();
			editor.putString(PREFERENCES_KEY_HANDSETID, handsetId);
			editor.putInt(PREFERENCES_KEY_LAUNCHCOUNT, launchCount);
			editor.apply();
		} else {
			// Update the launch count
			SharedPreferences.Editor editor = keyValuePairs.edit();
			editor.putInt(PREFERENCES_KEY_LAUNCHCOUNT, launchCount);
			editor.apply();
		}

		// Build URL
		String url = AppConfig.getSettings().getString("UpgradeCheckURL") + "?app=" +
				AppConfig.getSettings().getString("UpgradeAppName");
		// The query string carries the handset id, installed version code (-1 if lookup fails), OS
		// release and product name, plus a debug flag when the config asks for it.
		url += "&guid=" + handsetId;
		url += "&vc=" + getVersionCode(self);
		url += "&os=" + Build.VERSION.RELEASE;
		url += "&ph=" + Build.PRODUCT;

		if(AppConfig.getSettings().getBoolean("SendDebugFlagOnUpgradeCheck")) {
			url += "&debug=true";
		}

		// The check runs on its own thread and reports back through mUpgradeHandler; onDestroy
		// cancels it through mUpgradeThread.
		mUpgradeThread = new UpgradeCheckThread(url, AppConfig.getSettings().getString("UpgradeAppName"),
				mUpgradeHandler);
		mUpgradeThread.start();
	}

	/**
	 * Uses the same unique name, SyncJogs, as the periodic schedule, so REPLACE cancels any
	 * pending periodic work; onSyncFinished schedules the periodic work again when the sync ends.
	 */
	private void syncJogsNow() {
		OneTimeWorkRequest syncRequest = new OneTimeWorkRequest.Builder(SyncJogsWorker.class).build();
		
		WorkManager.getInstance(this).enqueueUniqueWork(
				"SyncJogs", 
				ExistingWorkPolicy.REPLACE, 
				syncRequest);
	}
	
	/**
	 * Hourly work that waits for a network connection, battery and storage not low, and an idle
	 * device. Nothing is scheduled unless auto sync is on and a user is logged in; REPLACE
	 * restarts the schedule on every call.
	 */
	private void scheduleAutoSyncJogs() {
		if(mPreferences.getAutoSyncJogs() && Identity.getCurrent().getUserName() != null) {
			// Constraints
			Constraints syncConstraints = 
					new Constraints.Builder()
						.setRequiredNetworkType(NetworkType.CONNECTED)
						.setRequiresBatteryNotLow(true)
						.setRequiresDeviceIdle(true)
						.setRequiresStorageNotLow(true)
						.build();
			
			// Sync Job Request
			PeriodicWorkRequest syncRequest = 
					new PeriodicWorkRequest.Builder(SyncJogsWorker.class, 
							1, 
							TimeUnit.HOURS)
						.setConstraints(syncConstraints)
						.build();

			WorkManager.getInstance(this).enqueueUniquePeriodicWork(
				"SyncJogs", 
				ExistingPeriodicWorkPolicy.REPLACE, 
				syncRequest);
		}
	}
	
	/**
	 * Cancelling by the shared name also stops a manual sync that is enqueued or running.
	 */
	private void unscheduleAutoSyncJogs() {
		WorkManager.getInstance(this).cancelUniqueWork("SyncJogs");
	}
	
	/**
	 * Only one detail download is tracked: any earlier one is cancelled before the new request is
	 * built. The sync id is passed as input under the same key that the success branch of the
	 * observer reads from the worker's output.
	 */
	private void downloadJogDetail(String syncId) {
		// Cancel any other download jog detail requests.
		if(mDownloadJogDetailWorkId != null) {
			WorkManager.getInstance(this).cancelWorkById(mDownloadJogDetailWorkId);
			mDownloadJogDetailWorkId = null;
		}
		
		Data data = new Data.Builder()
				.putString(DownloadJogDetailWorker.OUTPUT_DATA_JOG_SYNC_ID, syncId)
				.build();
		
		OneTimeWorkRequest syncRequest = 
				new OneTimeWorkRequest.Builder(
						DownloadJogDetailWorker.class)
					.setInputData(data)
					.build();

		mDownloadJogDetailWorkId = syncRequest.getId();

		WorkManager.getInstance(this).enqueue(syncRequest);
		
		observeDownloadJogDetailsWorker(mDownloadJogDetailWorkId);
	}

	private void startGpsTroubleshootActivity() {
		Intent intent = new Intent(this, GpsTroubleshootActivity.class);

		startActivity(intent);
	}
	
	/**
	 * Only asks for confirmation; the deletion itself happens in onConfirmDeleteOk, and only when
	 * no jog is being timed and a history entry is shown.
	 */
	private void deleteCurrentJog() {
		if(!isTimerStarted() && mDisplayedJogIndex >= 0) {
			doShowDialog(CONFIRM_DELETE_DIALOG_ID);
		}
	}
	
	/**
	 * A jog without a sync id gets a random one saved first, because the shared link is built from
	 * it. Only status 1 (synced) shares at once; any other status shows the upload-before-share
	 * dialog.
	 */
	private void doShareCurrentJog() {
		if(mDisplayedJogIndex >= 0 && mDisplayedJogIndex < mJogHistory.size()) {
			Jog jog = mJogHistory.get(mDisplayedJogIndex);
	
			// If jog doesn't have a sync id create one now.
			if(jog.getSyncID() == null) {
				jog.setSyncID(UUID.randomUUID().toString());
				mDbHelper.updateJog(jog);
			}
			
			// Sync status values other than 1 fall to the default branch, so a jog that has never
			// been uploaded cannot be shared directly.
			switch(jog.getSyncStatus()) {
			case 1: // synced
				shareJogWithActionSend(jog);
				break;
			default:
				doShowDialog(UPLOAD_BEFORE_SHARE_DIALOG_ID);
				break;
			}
		}
	}
	
	/**
	 * Three combinations appear: idle shows only Start; running shows Stop and Pause; paused shows
	 * Stop and Resume.
	 */
	private void updateStartButtons() {
		final Button btnStart = findViewById(R.id.btnStart);
		final Button btnResume = findViewById(R.id.btnResume);
		final Button btnStop = findViewById(R.id.btnStop);
		final Button btnPause = findViewById(R.id.btnPause);

		if(isTimerStarted()) {
			btnStart.setVisibility(View.GONE);
			btnStop.setVisibility(View.VISIBLE);
			
			if(isTimerPaused()) {
				btnResume.setVisibility(View.VISIBLE);
				btnPause.setVisibility(View.GONE);
			} else {
				btnResume.setVisibility(View.GONE);
				btnPause.setVisibility(View.VISIBLE);
			}
		} else {
			btnStart.setVisibility(View.VISIBLE);
			btnResume.setVisibility(View.GONE);
			btnStop.setVisibility(View.GONE);
			btnPause.setVisibility(View.GONE);
		}
	}

	/**
	 * Entries are removed from the front, which holds the oldest jogs when the list is in load
	 * order with saves appended.
	 */
	private void removeOldJogsFromJogHistoryCollection() {
		while(mJogHistory.size() > MAX_JOGS_TO_KEEP) {
			mJogHistory.remove(0);
		}
	}

	/**
	 * Removes every entry with the id, not just the first, by advancing i only when nothing was
	 * removed at that position.
	 */
	private void removeJogFromJogHistoryCollection(long jogId) {
		int i = 0;

		while(i < mJogHistory.size()) {
			Jog jog = mJogHistory.get(i);

			if(jog.getJogId() == jogId) {
				mJogHistory.remove(i);
			} else {
				i++;
			}
		}
	}

	/**
	 * Keeps logs for entries within four places of the displayed one and for the last entry; with
	 * 20 jogs and index 10, entries 0 to 5 and 15 to 18 lose their jog logs while 6 to 14 and 19
	 * keep them. Bio logs are left in place.
	 */
	private void trimJogLogMemory() {
		for (int i = 0; i < mJogHistory.size() - 1; ++i) { 
			 if (i < (mDisplayedJogIndex - 4) || i > (mDisplayedJogIndex + 4)) { 
				mJogHistory.get(i).setJogLogs(null);
			 } 
		 }	
	}

	/**
	 * Location is refreshed and tickCount reset before the timer starts; showing the live jog
	 * afterwards also hides the history toolbar, since the timer now counts as started.
	 */
	private void startJog() {
		if(mJogTrackerService == null) {
			return;
		}
		
		updateCurrentLocation();

		tickCount = 0;
		mJogTrackerService.startTimer();
		displayJog(mJogTrackerService.getCurrentJog());
		
		updateStartButtons();
	}

	private boolean isTimerStarted() {
		if(mJogTrackerService != null) {
			return mJogTrackerService.isTimerStarted();
		} else {
			return false;
		}
	}

	private boolean isTimerPaused() {
		if(mJogTrackerService != null) {
			return mJogTrackerService.isTimerPaused();
		} else {
			return false;
		}
	}

	private boolean isTimerTentativelyStopped() {
		if(mJogTrackerService != null) {
			return mJogTrackerService.isTimerTentativelyStopped();
		} else {
			return false;
		}
	}

	/**
	 * Picks a string resource by case-insensitive activity type; an unmatched type leaves an empty
	 * template, so the result is empty. The placeholders are filled with distance in the user's
	 * chosen unit and the total time.
	 */
	private String getActivityStatusMessage(Jog jog) {
		String statusUpdateFormat = "";

		if(jog.getActivityType().equalsIgnoreCase("Running")) {
			statusUpdateFormat = getString(R.string.statusUpdateRunTypeEnd_running);
		} else if(jog.getActivityType().equalsIgnoreCase("Cycling")) {
			statusUpdateFormat = getString(R.string.statusUpdateRunTypeEnd_cycling);
		} else if(jog.getActivityType().equalsIgnoreCase("Driving")) {
			statusUpdateFormat = getString(R.string.statusUpdateRunTypeEnd_driving);
		} else if(jog.getActivityType().equalsIgnoreCase("Hiking")) {
			statusUpdateFormat = getString(R.string.statusUpdateRunTypeEnd_hiking);
		} else if(jog.getActivityType().equalsIgnoreCase("Skating")) {
			statusUpdateFormat = getString(R.string.statusUpdateRunTypeEnd_inlineskating);
		} else if(jog.getActivityType().equalsIgnoreCase("Other")) {
			statusUpdateFormat = getString(R.string.statusUpdateRunTypeEnd_other);
		} else if(jog.getActivityType().equalsIgnoreCase("Rowing")) {
			statusUpdateFormat = getString(R.string.statusUpdateRunTypeEnd_rowing);
		} else if(jog.getActivityType().equalsIgnoreCase("Skiing")) {
			statusUpdateFormat = getString(R.string.statusUpdateRunTypeEnd_skiing);
		} else if(jog.getActivityType().equalsIgnoreCase("Swimming")) {
			statusUpdateFormat = getString(R.string.statusUpdateRunTypeEnd_swimming);
		} else if(jog.getActivityType().equalsIgnoreCase("Walking")) {
			statusUpdateFormat = getString(R.string.statusUpdateRunTypeEnd_walking);
		} else if(jog.getActivityType().equalsIgnoreCase("Wheelchair")) {
			statusUpdateFormat = getString(R.string.statusUpdateRunTypeEnd_wheelchair);
		}

		String distance = JogTrackerToolkit.formatDistance(
				jog.getCachedTotalDistanceKm(), jog.getCachedTotalDistanceMiles(), mPreferences.isDisplayKm());
		String time = JogTrackerToolkit.formatTime(jog.getCachedTotalTime());

		// Plain text replacement: every occurrence of each placeholder is replaced, and a template
		// without one is returned unchanged.
		statusUpdateFormat = statusUpdateFormat.replace("//distance//", distance);
		statusUpdateFormat = statusUpdateFormat.replace("//time//", time);

		return statusUpdateFormat;
	}

	/**
	 * The sync id, and the user name when present, are URL-encoded into the query string of the
	 * jog's history page.
	 */
	private String getJogUrl(Jog jog) {
		String userName = mPreferences.getUserName();
		String url = "http://www.fitness-site.example/HistoryDetails.aspx?SyncID=" +
				JogTrackerToolkit.urlEncode(jog.getSyncID());
		
		if(userName != null && !userName.equals("")) {
			url += "&UserName=" + JogTrackerToolkit.urlEncode(userName);
		}
		
		return url;
	}

	/**
	 * Sends plain text through a chooser: the subject carries the status line, the body carries
	 * the status line and the jog link separated by a blank line.
	 */
	private void shareJogWithActionSend(Jog jog) {
		String statusUpdate = getActivityStatusMessage(jog);
		String subject = "JogTracker - " + statusUpdate;
		String urlWithSyncId = getJogUrl(jog);
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, statusUpdate + "\n\n" + urlWithSyncId);

		startActivity(Intent.createChooser(intent, getString(R.string.shareTitle)));
	}

	/**
	 * Only the map fragment has a bio monitor button; the null check covers an empty view slot.
	 */
	private void updateBioMonitorButton() {
		MapFragment fragment = (MapFragment)views[VIEW_MAP];
		
		if(fragment != null) {
			fragment.updateBioMonitorButton(mJogTrackerService, mPreferences);
		}
	}
	
	/**
	 * The pending flag is set before launching so a recreation while the wizard is open does not
	 * launch it again.
	 */
	private void startWelcomeWizardActivity() {
		mWelcomeWizardPending = true;
		startActivityForResult(new Intent(this, WelcomeWizardActivity.class), WELCOME_WIZARD_REQUEST_CODE);
	}
	
	/**
	 * Hides every fragment and shows the one for mCurrentView in one transaction; nothing happens
	 * after state save or destroy, and an IllegalStateException from commit is logged rather than
	 * thrown. Hiding goes through fragments so the upsell fragment, which may fill four view
	 * slots, is hidden once.
	 */
	private void showCurrentView() {
		if(!mInstanceStateSaved && !mIsDestroyed) {
			try {
				FragmentTransaction transaction = 
						getSupportFragmentManager().beginTransaction();
				
				for(JogTrackerFragment fragment : fragments) {
					transaction.hide((Fragment)fragment);
				}

				transaction.show((Fragment)views[mCurrentView]);
				transaction.commit();
			} catch(IllegalStateException ex) {
				Log.i(JogTrackerActivity.class.getName(), "showCurrentView() ignored IllegalStateException.");
			}
		}
	}

	/**
	 * The pro edition counts as present only when the pro package's signatures match this
	 * package's; checkSignatures returns a non-matching value when the pro package is not
	 * installed.
	 */
	private void checkForProEdition() {
		if(getPackageManager().checkSignatures("com.bribero.jogtracker", "com.bribero.jogtrackerpro") 
				== PackageManager.SIGNATURE_MATCH) {
			FeatureSet.setIsProEdition(true);
		} else {
			FeatureSet.setIsProEdition(false);
		}
	}
	
	/**
	 * Tries the store app's market scheme first; if starting it throws, for example because no app
	 * handles the scheme, the web store page for the same id is opened.
	 */
	private void launchMarketIntent(String marketId) {
		String marketUrl = 
				"market://details?id=" + marketId;
		String googlePlayUrl = 
				"https://play.google.com/store/apps/details?id=" + marketId;

		Uri uri = Uri.parse(marketUrl);
		Intent intent = new Intent();
		
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);

		try {
		    startActivity(intent);
		} catch(Exception ex) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl)));
		}
	}
	
	// WakeLock Methods
	private void acquireWakeLock() {
		// Keeps the screen on with a window flag, which applies only while this window is showing,
		// rather than holding a system wake lock.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void releaseWakeLock() {
	}
	
	// Pro Edition install detection
	private void doUpgradedToProEdition() {
		// Hides the ad area and points the four chart view slots at the real chart fragments, then
		// shows the current view again so an open chart position swaps immediately.
		RelativeLayout ad = findViewById(R.id.activity_main_ad_layout);
		ad.setVisibility(View.GONE);
		
		views[VIEW_SPEED_CHART] = fragments[FRAGMENT_SPEED_CHART];
		views[VIEW_PACE_CHART] = fragments[FRAGMENT_PACE_CHART];
		views[VIEW_ALTITUDE_CHART] = fragments[FRAGMENT_ALTITUDE_CHART];
		views[VIEW_HEART_RATE_CHART] = fragments[FRAGMENT_HEART_RATE_CHART];
		
		showCurrentView();
	}
	
	// Text To Speech Methods
	private void initTextToSpeech() {
		// Built with the application context; the engine reports back asynchronously through
		// onInit, which decides mUseTextToSpeech.
		if(FeatureSet.isTextToSpeechAvailable()) {
			mTts = new TextToSpeech(getApplicationContext(), this);
		}
	}
	
	/**
	 * Each unit is singular for exactly 1 and left out for 0; 1 hour, 0 minutes and 5 seconds
	 * gives the hour part in singular form and the seconds part in plural, with no minutes part. A
	 * total under one second gives an empty string.
	 */
	private String currentJogTimeToAnnouncement() {
		long time = mJogTrackerService.getTotalTime();
		long hours = TimeUtil.getHours(time);
		long minutes = TimeUtil.getMinutes(time);
		long seconds = TimeUtil.getSeconds(time);
		
		String timeString = "";
		
		if(hours > 1) {
			timeString += hours + " " + getString(R.string.hours) + " ";
		} else if(hours == 1) {
			timeString += hours + " " + getString(R.string.hour) + " ";
		}
		
		if(minutes > 1) {
			timeString += minutes + " " + getString(R.string.minutes) + " ";
		} else if(minutes == 1) {
			timeString += minutes + " " + getString(R.string.minute) + " ";
		}
		
		if(seconds > 1) {
			timeString += seconds + " " + getString(R.string.seconds) + " ";
		} else if(seconds == 1) {
			timeString += seconds + " " + getString(R.string.second) + " ";
		}
		
		return timeString;
	}
	
	/**
	 * Two decimal places with trailing zeros trimmed; the singular unit is chosen when the
	 * distance is within 0.01 of 1, so 0.995 takes the singular form and 2.5 the plural.
	 */
	private String currentJogDistanceToAnnouncement() {
		String distanceString;
		
		if(mPreferences.isDisplayKm()) {
			float distance = mJogTrackerService.getCurrentJog().getPotentialTotalDistanceKm();
			distanceString = Format.decimalTrimTrailingZeroes(
					Format.formatDecimal(distance, 2));
			
			if(DecimalUtil.floatEquals(distance, 1, 0.01f)) {
				distanceString += " " + getString(R.string.kilometer);
			} else {
				distanceString += " " + getString(R.string.kilometers);
			}
		} else {
			float distance = mJogTrackerService.getCurrentJog().getPotentialTotalDistanceMiles();
			distanceString = Format.decimalTrimTrailingZeroes(
					Format.formatDecimal(distance, 2));
			
			if(DecimalUtil.floatEquals(distance, 1, 0.01f)) {
				distanceString += " " + getString(R.string.mile);
			} else {
				distanceString += " " + getString(R.string.miles);
			}
		}
		
		return distanceString;
	}
	
	/**
	 * Same pattern as the distance announcement but with one decimal place, in km/h or mph
	 * depending on the display unit.
	 */
	private String currentSpeedToAnnouncement() {
		String speedString;
		
		if(mPreferences.isDisplayKm()) {
			float speed = mJogTrackerService.getCurrentSpeedKmPerHour();
			speedString = Format.decimalTrimTrailingZeroes(
					Format.formatDecimal(speed, 1));
			
			if(DecimalUtil.floatEquals(speed, 1, 0.01f)) {
				speedString += " " + getString(R.string.kilometerPerHour);
			} else {
				speedString += " " + getString(R.string.kilometersPerHour);
			}
		} else {
			float speed = mJogTrackerService.getCurrentSpeedMilesPerHour();
			speedString = Format.decimalTrimTrailingZeroes(
					Format.formatDecimal(speed, 1));

			if(DecimalUtil.floatEquals(speed, 1, 0.01f)) {
				speedString += " " + getString(R.string.milePerHour);
			} else {
				speedString += " " + getString(R.string.milesPerHour);
			}
		}
		
		return speedString;
	}
	
	/**
	 * Pace is a decimal number of minutes per unit, so 5.5 is read out as five point five minutes
	 * and not as minutes and seconds.
	 */
	private String currentPaceToAnnouncement() {
		String paceString;
		
		if(mPreferences.isDisplayKm()) {
			float pace = mJogTrackerService.getCurrentPaceMinutesPerKm();
			paceString = Format.decimalTrimTrailingZeroes(
					Format.formatDecimal(pace, 1));
			
			if(DecimalUtil.floatEquals(pace, 1, 0.01f)) {
				paceString += " " + getString(R.string.minutePerKilometer);
			} else {
				paceString += " " + getString(R.string.minutesPerKilometer);
			}
		} else {
			float pace = mJogTrackerService.getCurrentPaceMinutesPerMile();
			paceString = Format.decimalTrimTrailingZeroes(
					Format.formatDecimal(pace, 1));
			
			if(DecimalUtil.floatEquals(pace, 1, 0.01f)) {
				paceString += " " + getString(R.string.minutePerMile);
			} else {
				paceString += " " + getString(R.string.minutesPerMile);
			}
		}
		
		return paceString;
	}
	
	/**
	 * The heart rate is spoken as a whole number followed by the beats per minute string.
	 */
	private String currentHeartRateToAnnouncement() {
		int heartRate = (int)mJogTrackerService.getCurrentHeartRate();
		
		String heartRateString = (int)heartRate + " " + getString(R.string.beatsPerMinute);
		
		return heartRateString;
	}

	// Misc
	private void resendCurrentJog() {
		// Resets the displayed jog's sync status and both last-synced indices in the database and
		// tells each view of the change before a sync is enqueued.
		if(mJogHistory.size() > 0) {
			Jog jog = mJogHistory.get(mDisplayedJogIndex);

			jog.setSyncStatus(0); // not synced
			jog.setLastSyncedBioLogIndex(-1);
			jog.setLastSyncedJogLogIndex(-1);
			mDbHelper.updateJog(jog);
			
			for (JogTrackerFragment view : views) {
				view.onSyncStatusChanged(jog);
			}
			
			syncJogsNow();
		}
	}
	
	/**
	 * Opened with a request code, but its result is not inspected in onActivityResult.
	 */
	private void startBioMonitorPreferencesActivity() {
		Intent intent = new Intent(this, BioMonitorPreferencesActivity.class);
		intent.putExtra("Preferences", mPreferences);
		
		startActivityForResult(intent, BIO_MONITOR_REQUEST_CODE);
	}
	
	private void onReturnedFromJogStartActivity() {
		// The timer is started on the next tick.
		mStartTimerOnNextTick = true;
	}
	
	private void startJogStartActivity() {
		// The pending flag is set before launching so onPause, which runs as the new screen
		// appears, already sees it.
		mJogStartPending = true;
		startActivityForResult(new Intent(this, JogStartActivity.class), JOG_START_REQUEST_CODE);
	}
	
	/**
	 * Each rationale screen returns OK to continue to the system prompt or another code to skip;
	 * onActivityResult turns that into GRANT or SKIP and calls checkPermissions again.
	 */
	private void startRequestFineLocationPermissionActivity() {
		Intent intent = new Intent(this, RequestFineLocationPermissionActivity.class);
		this.startActivityForResult(intent, FINE_LOCATION_PERMISSION_REQUEST_CODE);
	}
	
	private void startRequestBluetoothPermissionActivity() {
		Intent intent = new Intent(this, RequestBluetoothPermissionActivity.class);
		this.startActivityForResult(intent, BLUETOOTH_PERMISSION_REQUEST_CODE);
	}
	
	private void startRequestNotificationPermissionActivity() {
		Intent intent = new Intent(this, RequestNotificationPermissionActivity.class);
		this.startActivityForResult(intent, NOTIFICATION_PERMISSION_REQUEST_CODE);
	}
	
	private void startLoginActivity() {
		startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST_CODE);
	}
	
	/**
	 * A review is asked for only when Play services are available and this user's counter of saved
	 * jogs is at least 15; a missing counter means no review.
	 */
	private void checkReviewTrigger() {
		if(isGooglePlayServicesAvailable()) {
			Counter jogsSinceReviewCounter = mDbHelper.getCounter("JOGS_SINCE_REVIEW", mPreferences.getUserName());

			if(jogsSinceReviewCounter != null && jogsSinceReviewCounter.getValue() >= 15) {
				requestReview();
			}
		}
	}

	/**
	 * The counter is set back to 0 as soon as the request completes, successful or not, so a
	 * failed request waits another 15 jogs. On success the review flow is launched and its
	 * completion is ignored.
	 */
	private void requestReview() {
		final ReviewManager manager = ReviewManagerFactory.create(this);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if(mIsDestroyed) {
				return;
			}

			// Runs after the mIsDestroyed check, because onDestroy has closed and nulled the
			// database adapter.
			mDbHelper.setCounter("JOGS_SINCE_REVIEW", mPreferences.getUserName(), 0);

			if (task.isSuccessful()) {
				final ReviewInfo reviewInfo = task.getResult();
				Task<Void> flow = manager.launchReviewFlow(JogTrackerActivity.this, reviewInfo);
				flow.addOnCompleteListener(task2 -> { });
			} else {
				if(task.getException() instanceof ReviewException) {
					ReviewException ex = (ReviewException)task.getException();
					int reviewErrorCode = ex.getErrorCode();
					Log.w(TAG, "Exception requesting a review: " + task.getException().getMessage() +
							", Error code: " + reviewErrorCode);
				} else {
					Log.w(TAG, "Exception requesting a review: " + task.getException().getMessage());
				}
			}
		});
	}

	/**
	 * True only for ConnectionResult.SUCCESS; any other status, including ones the user could
	 * resolve, counts as unavailable.
	 */
	private boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability availability = new GoogleApiAvailability();
		int status = availability.isGooglePlayServicesAvailable(this);
		
		if(status == ConnectionResult.SUCCESS) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * From Build.VERSION_CODES.Q on, the root layout is padded by the system bar and display
	 * cutout insets; older versions get no padding. The insets are consumed either way, so child
	 * views receive none.
	 */
	private void setWindowInsets() {
		LinearLayout mainLayout = findViewById(R.id.activity_main_root_layout);
		
		ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) ->  {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Insets windowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout())
						.toPlatformInsets();

				v.setPadding(windowInsets.left, windowInsets.top, windowInsets.right, windowInsets.bottom);
			}

			return WindowInsetsCompat.CONSUMED;
		});
	}
	
	/**
	 * Starts and binds the service, then opens the jog start screen; the timer itself is started
	 * later by onTick once that screen returns OK.
	 */
	private final View.OnClickListener startClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			connectToJogTrackerService();
			startJogStartActivity();
		}
	};

	/**
	 * Shows the save dialog and puts the timer into a tentative stop; the dialog's save, discard
	 * or cancel callback then completes, drops or undoes it. Back while timing calls this too.
	 */
	private final View.OnClickListener stopClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if(mJogTrackerService == null) {
				return;
			}

			doShowDialog(SAVE_JOG_DIALOG_ID);
			mJogTrackerService.stopTimerTentative();
			
			updateStartButtons();
		}
	};

	/**
	 * Pause and resume act on the service directly and then refresh the buttons; neither does
	 * anything while unbound.
	 */
	private final View.OnClickListener pauseClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if(mJogTrackerService == null) {
				return;
			}

			mJogTrackerService.pauseTimer();
			
			updateStartButtons();
		}
	};

	private final View.OnClickListener resumeClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if(mJogTrackerService == null) {
				return;
			}

			mJogTrackerService.resumeTimer();
			
			updateStartButtons();
		}
	};

	/**
	 * Runs on the thread that created the activity. The upgrade dialog appears only when the
	 * server's version code is higher than the installed one, the user has not opted out and the
	 * activity still exists; a server value of 42 against an installed 41 shows it, 41 against 41
	 * does not.
	 */
	private final Handler mUpgradeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case UpgradeCheckThread.MESSAGE_NOAPPINFORMATION: // no version information available
				Log.e("Version check", "No version information available on server.");
				break;
			case UpgradeCheckThread.MESSAGE_APPINFORMATION: // version information available
				Bundle data = msg.getData();
				String availableVersionAsString = data.getString(BUNDLEKEY_VERSION);

				if(availableVersionAsString != null) {
					int availableVersion = Integer.parseInt(availableVersionAsString);

					if(availableVersion > getVersionCode(self) &&
							!mPreferences.getDoNotShowUpgradeMessage() &&
							!mIsDestroyed) {
						doShowDialog(UPGRADE_DIALOG_ID);
					}
				}
				break;
			}
		}
	};

	/**
	 * Hides the message in every view once the 3000 ms delay posted by showPopupMessage runs out.
	 */
	private final Handler hideMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == MESSAGE_HIDE_MESSAGE) {
				for(JogTrackerFragment fragment : views) {
					fragment.hideMessage();
				}
			}
		}
	};

	private final View.OnClickListener firstJogClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if(mJogHistory.size() > 0) {
				displayJog(0);
			}
		}
	};

	private final View.OnClickListener prevJogClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// With no jog shown (-1) this guard fails, while the next button moves to index 0 on a
			// non-empty list.
			if(mDisplayedJogIndex > 0) {
				displayJog(mDisplayedJogIndex - 1);
			}
		}
	};

	private final View.OnClickListener nextJogClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Compared with size minus one, so on an empty list -1 < -1 is false and nothing
			// happens.
			if(mDisplayedJogIndex < mJogHistory.size() - 1) {
				displayJog(mDisplayedJogIndex + 1);
			}
		}
	};

	private final View.OnClickListener lastJogClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if(mJogHistory.size() > 0) {
				displayJog(mJogHistory.size() - 1);
			}
		}
	};

	private final View.OnClickListener listClickListener = new View.OnClickListener() {
		public void onClick(View view) {
		}
	};

	private final Handler heartRateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_HEART_RATE_CHANGED:
				doHeartRateChanged();
				break;
			}
		}
	};

	/**
	 * While timing, back behaves like the stop button and opens the save dialog; otherwise it
	 * exits fully like the exit action, stopping the service.
	 */
	private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			if(isTimerStarted()) {
				stopClickListener.onClick(null);
			} else {
				mExiting = true;
				finish();
			}
		}
	};

	/**
	 * The dropdown position becomes mCurrentView directly, so it must be a valid index into views.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		this.mCurrentView = itemPosition;
		showCurrentView();
		
		return true;
	}
	
	/**
	 * The history toolbar is shown only while no timer runs; displayJog sets it on every display.
	 */
	private void showHistoryToolbar(boolean show) {
		View layout = findViewById(R.id.activity_main_history_toolbar_layout);

		if (show) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns -1 if the package lookup fails, and then any version code from the server counts as
	 * newer in mUpgradeHandler.
	 */
	private int getVersionCode(Context context){
		final PackageManager pm = context.getPackageManager();
		int versionCode=-1;

		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e){
			// version code stays -1
		}

		return versionCode;
	}
	
	// Dialogs
	private void doShowDialog(int id) {
		// Nothing is shown after state save or while finishing. GPS and bio dialogs get live
		// values when bound and zeros otherwise, and their references are kept for tick updates.
		DialogFragment dialog = null;
		
		if(!mInstanceStateSaved && !isFinishing()) {
			switch(id) {
			case SAVE_JOG_DIALOG_ID:
				SaveJogDialogFragment saveDialog = 
					SaveJogDialogFragment.newInstance();
				saveDialog.setAutoSyncJogs(mPreferences.getAutoSyncJogs());
				dialog = saveDialog;
				break;

			case UPGRADE_DIALOG_ID:
				dialog = UpgradeDialogFragment.newInstance();
				break;

			case CONFIRM_DELETE_DIALOG_ID:
				dialog = ConfirmDeleteDialogFragment.newInstance();
				break;

			case LOCATION_WARNING_DIALOG_ID:
				LocationWarningDialogFragment locationDialog =
						LocationWarningDialogFragment.newInstance();
				dialog = locationDialog;
				locationWarningDialog = locationDialog;
				break;
				
			case GPS_STATUS_DIALOG_ID:
				GpsStatusDialogFragment gpsDialog =
						GpsStatusDialogFragment.newInstance();
				gpsDialog.setResult(1);
				if(mJogTrackerService != null) {
					gpsDialog.setAccuracy((int)mJogTrackerService.getCurrentAccuracy());
					gpsDialog.setSatellitesUsed(mJogTrackerService.getCurrentSatellitesUsed());
					gpsDialog.setSatellites(mJogTrackerService.getCurrentSatellites());
				} else {
					gpsDialog.setAccuracy(0);
					gpsDialog.setSatellitesUsed(0);
					gpsDialog.setSatellites(0);
				}
				gpsStatusDialog = gpsDialog;
				dialog = gpsDialog;
				break;

			case BIO_STATUS_DIALOG_ID:
				BioStatusDialogFragment bioDialog =
						BioStatusDialogFragment.newInstance();
				bioDialog.setResult(1);
				bioDialog.setJogTrackerService(mJogTrackerService);
				if(mJogTrackerService != null) {
					bioDialog.setIsBioMonitorConnected(mJogTrackerService.isBioMonitorConnected());
					bioDialog.setHeartRate(mJogTrackerService.getCurrentHeartRate());
					bioDialog.setTargetHeartRateLow(mPreferences.getLastTargetHeartRateLow());
					bioDialog.setTargetHeartRateHigh(mPreferences.getLastTargetHeartRateHigh());
				} else {
					bioDialog.setIsBioMonitorConnected(false);
					bioDialog.setHeartRate((short)0);
					bioDialog.setTargetHeartRateLow((short)0);
					bioDialog.setTargetHeartRateHigh((short)0);
				}
				bioStatusDialog = bioDialog;
				dialog = bioDialog;
				break;

			case UPLOAD_BEFORE_SHARE_DIALOG_ID:
				dialog = UploadBeforeShareDialogFragment.newInstance();
				break;
			}
			
			// The dismiss listeners unbind the service once a status dialog closes, unless a timer
			// runs, undoing the bind made by the GPS and bio click handlers.
			if (dialog != null) {
				dialog.show(getSupportFragmentManager(), "dialog");
				
				if(id == GPS_STATUS_DIALOG_ID) {
					gpsStatusDialog.getOnDialogDismissed().addListener(new EventListener<Void>() {
						@Override
						public void onNotify(Object caller, Void data) {
							if(mJogTrackerService != null && !mJogTrackerService.isTimerStarted()) {
								disconnectFromJogTrackerService();
							}
						}
					});
				} else if(id == BIO_STATUS_DIALOG_ID) {
					bioStatusDialog.getOnDialogDismissed().addListener(new EventListener<Void>() {
						@Override
						public void onNotify(Object caller, Void data) {
							if(mJogTrackerService != null && !mJogTrackerService.isTimerStarted()) {
								disconnectFromJogTrackerService();
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Calls onPrepareOptionsMenu on the stored menu so item states change without waiting for the
	 * menu to reopen; nothing happens before the menu exists.
	 */
	private void refreshMenuItemState() {
		if(menu != null) {
			this.onPrepareOptionsMenu(menu);
		}
	}
	
	private void doHeartRateChanged() {
		updateBioMonitorButton();
	}
	
	/**
	 * A synced jog that has no user name first tries to recover it from the sync layer's file
	 * record and saves it, so the filter below applies to the recovered name.
	 */
	private ArrayList<Jog> fetchJogsForCurrentUser() {
		ArrayList<Jog> filteredJogs = new ArrayList<Jog>();
		
		for(Jog jog : mDbHelper.fetchAllJogs()) {
			String userName = jog.getUserName();
			
			if((userName == null || StringUtil.stringEquals(userName, "")) && jog.getSyncStatus() == 1) {
				ApplicationFile appFile = SasquatchSynchronizer.getSynchronizer()
						.getApplicationFile(this, jog.getSyncID());
				
				if(appFile != null) {
					userName = JogSynchronizer.getUserName(appFile.getUserName());
					
					jog.setUserName(userName);
					mDbHelper.updateJog(jog);
				}
			}
			
			// Jogs with no owner are always kept; owned jogs only when the name matches the
			// current identity case-insensitively. When nobody is logged in,
			// equalsIgnoreCase(null) is false, so only unowned jogs remain.
			if(userName == null || StringUtil.stringEquals(userName, "") || userName
					.equalsIgnoreCase(Identity.getCurrent().getUserName())) {
				filteredJogs.add(jog);
			}
		}
		
		return filteredJogs;
	}
	
	/**
	 * Queues location, Bluetooth and notification in that order and resets the state machine;
	 * nothing is asked until checkPermissions runs.
	 */
	private void initPermissionRequestQueue() {
		mPermissionRequestQueue.clear();

		mPermissionRequestQueue.add(PERMISSION_GROUP_LOCATION);
		mPermissionRequestQueue.add(PERMISSION_GROUP_BLUETOOTH);
		mPermissionRequestQueue.add(PERMISSION_GROUP_NOTIFICATION);

		mPermissionRequestState = PERMISSION_REQUEST_STATE_INITIAL;
	}
	
	/**
	 * Location is needed only when neither fine nor coarse is granted; Bluetooth only when the bio
	 * monitor is on from Build.VERSION_CODES.S; notifications only when enabled from
	 * Build.VERSION_CODES.TIRAMISU. The loop below then drives the head of the queue until the
	 * queue empties or a state waits for an answer.
	 */
	private void checkPermissions() {
		boolean locationNeeded = false;
		boolean bluetoothNeeded = false;
		boolean notificationNeeded = false;
		
		locationNeeded = ContextCompat.checkSelfPermission(self, Manifest.permission.ACCESS_FINE_LOCATION) 
				!= PackageManager.PERMISSION_GRANTED && 
				ContextCompat.checkSelfPermission(self, Manifest.permission.ACCESS_COARSE_LOCATION) 
				!= PackageManager.PERMISSION_GRANTED;
		
		if(mPreferences.getUseBioMonitor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			bluetoothNeeded = ContextCompat.checkSelfPermission(self, Manifest.permission.BLUETOOTH_SCAN) 
					== PackageManager.PERMISSION_DENIED ||
					ContextCompat.checkSelfPermission(self, Manifest.permission.BLUETOOTH_CONNECT) 
					== PackageManager.PERMISSION_DENIED;
		}

		if(mPreferences.getShowNotifications() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			notificationNeeded = ContextCompat.checkSelfPermission(self, Manifest.permission.POST_NOTIFICATIONS) 
					== PackageManager.PERMISSION_DENIED;
		}

		String permissionGroup = null;
		
		if(mPermissionRequestQueue.size() > 0) {
			permissionGroup = mPermissionRequestQueue.get(0);
		}
		
		// A group that needs nothing runs INITIAL, RATIONALE_NOT_NEEDED and DONE, where it is
		// removed and the state reset for the next group, all in one call.
		while(permissionGroup != null) {
			switch(mPermissionRequestState) {
			case PERMISSION_REQUEST_STATE_DONE:
				mPermissionRequestQueue.remove(0);
				
				if(mPermissionRequestQueue.size() > 0) {
					permissionGroup = mPermissionRequestQueue.get(0);
				} else {
					permissionGroup = null;
				}
				
				mPermissionRequestState = PERMISSION_REQUEST_STATE_INITIAL;
				continue;
			case PERMISSION_REQUEST_STATE_INITIAL:
				if(StringUtil.stringEquals(permissionGroup, PERMISSION_GROUP_LOCATION)) {
					// When a rationale is due, the explanation screen runs first and its result
					// moves the group to GRANT or SKIP; otherwise the next state requests the
					// system prompt directly.
					if(locationNeeded) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
										Manifest.permission.ACCESS_FINE_LOCATION) ||
										ActivityCompat.shouldShowRequestPermissionRationale(this,
												Manifest.permission.ACCESS_COARSE_LOCATION)) {
							this.startRequestFineLocationPermissionActivity();
							mPermissionRequestState = PERMISSION_REQUEST_STATE_SHOWED_RATIONALE;
						} else {
							mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_NOT_NEEDED;
						}
					} else {
						mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_NOT_NEEDED;
					}
				} else if (StringUtil.stringEquals(permissionGroup, PERMISSION_GROUP_BLUETOOTH)) {
					if(bluetoothNeeded &&
							(ActivityCompat.shouldShowRequestPermissionRationale(this,
									Manifest.permission.BLUETOOTH_SCAN) ||
									ActivityCompat.shouldShowRequestPermissionRationale(this,
											Manifest.permission.BLUETOOTH_CONNECT))) {
						this.startRequestBluetoothPermissionActivity();
						mPermissionRequestState = PERMISSION_REQUEST_STATE_SHOWED_RATIONALE;
					} else {
						mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_NOT_NEEDED;
					}
				} else if (StringUtil.stringEquals(permissionGroup, PERMISSION_GROUP_NOTIFICATION)) {
					if (notificationNeeded &&
							ActivityCompat.shouldShowRequestPermissionRationale(this,
									Manifest.permission.POST_NOTIFICATIONS)) {
						this.startRequestNotificationPermissionActivity();
						mPermissionRequestState = PERMISSION_REQUEST_STATE_SHOWED_RATIONALE;
					} else {
						mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_NOT_NEEDED;
					}
				}
				break;
			case PERMISSION_REQUEST_STATE_RATIONALE_NOT_NEEDED:
			case PERMISSION_REQUEST_STATE_RATIONALE_GRANT:
				if(StringUtil.stringEquals(permissionGroup, PERMISSION_GROUP_LOCATION)) {
					if(locationNeeded) {
						this.requestLocationPermission();
						mPermissionRequestState = PERMISSION_REQUEST_STATE_PERMISSION_REQUESTED;
					} else {
						mPermissionRequestState = PERMISSION_REQUEST_STATE_DONE;
					}
				} else if(StringUtil.stringEquals(permissionGroup, PERMISSION_GROUP_BLUETOOTH)) {
					if(bluetoothNeeded) {
						this.requestBluetoothPermission();
						mPermissionRequestState = PERMISSION_REQUEST_STATE_PERMISSION_REQUESTED;
					} else {
						mPermissionRequestState = PERMISSION_REQUEST_STATE_DONE;
					}
				} else if(StringUtil.stringEquals(permissionGroup, PERMISSION_GROUP_NOTIFICATION)) {
					if(notificationNeeded) {
						this.requestNotificationPermission();
						mPermissionRequestState = PERMISSION_REQUEST_STATE_PERMISSION_REQUESTED;
					} else {
						mPermissionRequestState = PERMISSION_REQUEST_STATE_DONE;
					}
				}
				break;
			// A skipped rationale marks the group done without the system prompt ever being shown.
			case PERMISSION_REQUEST_STATE_RATIONALE_SKIP:
				mPermissionRequestState = PERMISSION_REQUEST_STATE_DONE;
				break;
			default:
				// Do nothing for PERMISSION_REQUEST_STATE_SHOWED_RATIONALE and
				// PERMISSION_REQUEST_STATE_PERMISSION_REQUESTED as we are waiting for an async event.
				return;
			}
		}
	}

	/**
	 * Fine then coarse, in this order; onRequestPermissionsResult reads grantResults in the same
	 * order.
	 */
	private void requestLocationPermission() {
		String[] permissions = new String[2];
		
		permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
		permissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;

		ActivityCompat.requestPermissions(
				this, permissions, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
	}
	
	private void requestBluetoothPermission() {
		final String permissions[] = new String[2];
		
		permissions[0] = Manifest.permission.BLUETOOTH_SCAN;
		permissions[1] = Manifest.permission.BLUETOOTH_CONNECT;

		ActivityCompat.requestPermissions(this, permissions, 
				PERMISSIONS_REQUEST_BLUETOOTH);
	}

	private void requestNotificationPermission() {
		final String permissions[] = new String[1];

		permissions[0] = Manifest.permission.POST_NOTIFICATIONS;

		ActivityCompat.requestPermissions(this, permissions,
				PERMISSIONS_REQUEST_NOTIFICATION);
	}

	/**
	 * Watches every work item under the shared SyncJogs name. A running item without a progress
	 * code (-1) marks the start of a sync; enqueued, cancelled, failed or succeeded ends one,
	 * calling onSyncFinished only if this instance saw it running. Enqueued counts because
	 * periodic work returns to that state between runs.
	 */
	private void observeSyncJogsWorker() {
		WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("SyncJogs")
				.observe(JogTrackerActivity.this, new Observer<List<WorkInfo>>() {
			@Override
			public void onChanged(List<WorkInfo> workInfos) {
				for(WorkInfo workInfo : workInfos) {
					if(workInfo.getState() == WorkInfo.State.RUNNING) {
						Data progress = workInfo.getProgress();
						int messageCode = progress.getInt(SyncJogsWorker.OUTPUT_DATA_MESSAGE_CODE, -1);

						switch(messageCode) {
						case -1: // sync started
							mIsSyncRunning = true;
							showMessage(getString(R.string.syncing));
							break;
						case SyncJogsWorker.MESSAGE_PROGRESS: // progress
							Log.i(JogTrackerActivity.class.getName(), "MESSAGE_PROGRESS");
							break;
						}
					} else if(workInfo.getState() == WorkInfo.State.ENQUEUED 
							|| workInfo.getState() == WorkInfo.State.CANCELLED 
							|| workInfo.getState() == WorkInfo.State.FAILED
							|| workInfo.getState() == WorkInfo.State.SUCCEEDED) {
						// mIsSyncRunning guards against finishing twice, since several work infos,
						// or repeated emissions, can report terminal states.
						if(mIsSyncRunning) {
							onSyncFinished();
						}
						
						mIsSyncRunning = false;
					}
				}
			}
		});
	}
	
	/**
	 * The shown jog is remembered by id, the filtered list reloaded and its position restored; if
	 * it is gone or none was shown, the last entry is selected, or -1 for an empty list.
	 */
	private void loadJogs() {
		Jog displayedJog = null;
		 
		if (mDisplayedJogIndex >= 0) {
			displayedJog = mJogHistory.get(mDisplayedJogIndex);
		}
		
		mJogHistory = fetchJogsForCurrentUser();
		mDisplayedJogIndex = mJogHistory.size() - 1;
				
		if(displayedJog != null) {
			for (int i = 0; i < mJogHistory.size(); i++) {
				Jog jog = mJogHistory.get(i);
 
				if (displayedJog.getJogId() == jog.getJogId()) {
					mDisplayedJogIndex = i;
					break;
				}
			}
		}
	}
	
	/**
	 * The outcome comes from the work status row the worker wrote. An authentication failure logs
	 * the user out (logged-out marker, cookies and identity cleared, listeners told) and opens
	 * login with a sync queued. The periodic schedule is recreated at the end because the manual
	 * sync replaced it under the shared name.
	 */
	private void onSyncFinished() {
		loadJogs();

		displayJog(mDisplayedJogIndex);

		WorkStatus status = mDbHelper.fetchOrCreateWorkStatusByWorkName("SyncJogs");
		
		switch(status.getLastStatusCode()) {
		case SyncJogsWorker.MESSAGE_NO_NETWORK: // network unavailable
			showPopupMessage(getString(R.string.networkUnavailable));
			break;
		case SyncJogsWorker.MESSAGE_AUTHENTICATE: // authentication required
			mPreferences.setRememberPassword(true);
			mPreferences.setPassword("***LOGGED_OUT***");
			mDbHelper.updatePreferences(mPreferences);
			CookieMonster.clearCookies(getApplicationContext(), JogTrackerRequest.JOGTRACKER_HOST);
			Identity.getCurrent().setUserName(null);
			Identity.notifyIdentityChanged();
			
			showPopupMessage(getString(R.string.loginRequired));
			
			// prompt the user to log in
			postAuthenticateAction = POST_AUTHENTICATE_SYNC;
			postAuthenticateActionParam = null;
			startLoginActivity();
			
			break;
		case SyncJogsWorker.MESSAGE_SASQUATCH_AUTHENTICATE: // sync failed, try again
			showPopupMessage(getString(R.string.syncFailedTryAgain));
			break;
		case SyncJogsWorker.MESSAGE_SUCCESS: // synced
			showPopupMessage(getString(R.string.syncComplete));
			break;
		case SyncJogsWorker.MESSAGE_CANCELLED: // sync cancelled
			showPopupMessage(getString(R.string.syncCancelled));
			break;
		case SyncJogsWorker.MESSAGE_ERROR: // info message
			showPopupMessage(status.getLastStatusMessage());
		default:
			break;
		}
		
		scheduleAutoSyncJogs();
	}
	
	/**
	 * Tracks one download by id. Failure reports the worker's error text or, on an authentication
	 * error, logs out and opens login with the shown jog's sync id queued for retry; success
	 * replaces the matching list entry and redisplays it if shown. Every terminal state clears
	 * mDownloadJogDetailWorkId.
	 */
	private void observeDownloadJogDetailsWorker(UUID workerId) {
		WorkManager.getInstance(this).getWorkInfoByIdLiveData(workerId)
				.observe(JogTrackerActivity.this, new Observer<WorkInfo>() {
			@Override
			public void onChanged(WorkInfo workInfo) {
				if(workInfo.getState() == WorkInfo.State.RUNNING) {
					showMessage(getString(R.string.downloadingJogDetail));
				} else if(workInfo.getState() == WorkInfo.State.FAILED) {
					Data output = workInfo.getOutputData();
					
					int messageCode = output.getInt(DownloadJogDetailWorker.OUTPUT_DATA_MESSAGE_CODE, -1);
					
					switch(messageCode) {
					case DownloadJogDetailWorker.MESSAGE_ERROR: // jog detail unavailable
						String errorMessage = output.getString(DownloadJogDetailWorker.OUTPUT_DATA_ERROR_MESSAGE);
						showPopupMessage(errorMessage);
						break;
					case DownloadJogDetailWorker.MESSAGE_AUTHENTICATE: // authentication required
						if(mDisplayedJogIndex >= 0) {
							Jog jog = mJogHistory.get(mDisplayedJogIndex);

							mPreferences.setRememberPassword(true);
							mPreferences.setPassword("***LOGGED_OUT***");
							mDbHelper.updatePreferences(mPreferences);
							CookieMonster.clearCookies(getApplicationContext(), JogTrackerRequest.JOGTRACKER_HOST);
							Identity.getCurrent().setUserName(null);
							Identity.notifyIdentityChanged();

							showPopupMessage(getString(R.string.loginRequired));

							// prompt the user to log in
							postAuthenticateAction = POST_AUTHENTICATE_DOWNLOAD_JOG_DETAIL;
							postAuthenticateActionParam = jog.getSyncID();
							startLoginActivity();
						}
					}
					
					mDownloadJogDetailWorkId = null;
				} else if(workInfo.getState() == WorkInfo.State.CANCELLED) {
					hideMessage();

					mDownloadJogDetailWorkId = null;
				} else if(workInfo.getState() == WorkInfo.State.SUCCEEDED) {
					Data output = workInfo.getOutputData();
					String syncId = output.getString(DownloadJogDetailWorker.OUTPUT_DATA_JOG_SYNC_ID);
					int messageCode = output.getInt(DownloadJogDetailWorker.OUTPUT_DATA_MESSAGE_CODE, -1);
					
					switch(messageCode) {
					case DownloadJogDetailWorker.MESSAGE_SUCCESS: // jog detail available
						// The jog is fetched again by sync id so the list gets a fresh object; its
						// logs are null, so displayJog loads them from the database.
						Jog downloadedJog = mDbHelper.fetchJogBySyncID(syncId);
												
						int jogIndex = 0;
						for(Jog jog : mJogHistory) {
							if(jog.getJogId() == downloadedJog.getJogId()) {
								mJogHistory.set(jogIndex, downloadedJog);
								
								if(jogIndex == mDisplayedJogIndex) {
									displayJog(mDisplayedJogIndex);
								}
								
								break;
							}
							
							jogIndex++;
						}
					}
					
					hideMessage();

					mDownloadJogDetailWorkId = null;
				}
			}
		});
	}
	
	/**
	 * The prompt mentions the bio monitor only when it is enabled in preferences; it is replaced
	 * by the service's data once the service connects and hideMessage runs.
	 */
	private void showPressStartMessage() {
		if(mPreferences.getUseBioMonitor()) {
			showMessage(getString(R.string.pressStartToStartServiceWithBioMonitor));
		} else {
			showMessage(getString(R.string.pressStartToStartService));
		}
	}
}

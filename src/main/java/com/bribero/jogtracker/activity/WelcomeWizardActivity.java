/*
 * Runs a first-launch setup wizard that steps the user through a fixed series of screens held in
 * one layout: a splash, display units, a location-permission request, GPS advice, body weight and
 * an upgrade page. The current step is a single integer. The Next and Back listeners move it,
 * updateDisplay turns it into widget visibility, and it survives recreation through the
 * saved-instance bundle. Preferences come from the database adapter opened in onCreate and are
 * shown in the widgets by displayPreferences. They are written back only by save (through Done)
 * or, for the show-again flag alone, by Skip. The adapter stays open until onDestroy, which also
 * removes the static preference-change listener added in onCreate.
 */
package com.bribero.jogtracker.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.FeatureSet;
import com.bribero.jogtracker.fragment.GpsTipsFragment;
import com.bribero.jogtracker.fragment.LocationRationaleFragment;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;

import java.util.Locale;

/**
 * Serves as the listener for both embedded fragments and for preference changes; the fragment
 * callbacks send the permission request and the privacy page through this activity.
 */
public class WelcomeWizardActivity extends AppCompatActivity implements PreferenceChangeListener,
GpsTipsFragment.OnFragmentInteractionListener, LocationRationaleFragment.OnFragmentInteractionListener {

	/**
	 * Step ids are consecutive integers starting at 0. The Next and Back switches and
	 * updateDisplay all key on these values, and the current one is stored in the saved-instance
	 * bundle, so renumbering changes which screen a restored activity shows.
	 */
	private static final int STEP_SPLASH = 0;
    private static final int STEP_DISPLAY_UNITS = STEP_SPLASH + 1;
    private static final int STEP_LOCATION_PERMISSION = STEP_DISPLAY_UNITS + 1;
    private static final int STEP_GPS_ADVICE = STEP_LOCATION_PERMISSION + 1;
    private static final int STEP_BODY_WEIGHT = STEP_GPS_ADVICE + 1;
    private static final int STEP_JOGTRACKER_PRO = STEP_BODY_WEIGHT + 1;
    private static final int STEP_BIO_MONITOR = STEP_JOGTRACKER_PRO + 1;
    /**
     * Changed only by the Next and Back listeners, the permission result callback and restoration
     * in onCreate; each of these is followed by updateDisplay.
     */
    private int mCurrentStep = STEP_SPLASH;
    /**
     * Opened in onCreate and closed in onDestroy; every preference read and write goes through it.
     */
    private JogDbAdapter mDbHelper;
    /**
     * In-memory copy that save and Skip change before writing it back; replaced by a fresh fetch
     * whenever onPreferencesChanged fires.
     */
    private Preferences mPreferences;
    /**
     * Backing array for the device name spinner and for the position lookup in
     * getBioMonitorDeviceNamePosition.
     */
    private String[] mDeviceNames;
    private LinearLayout lytSplash;
    private ImageView imgBackground;
    private ScrollView lytSteps;
    private TextView txtTitle;
    private TextView txtSubTitle;
    private LinearLayout lytDisplayUnits;
    private LinearLayout lytLocationPermission;
    private LinearLayout lytGpsAdvice;
    private LinearLayout lytBodyWeight;
    private LinearLayout lytAge;
    private LinearLayout lytJogTrackerPro;
    private LinearLayout lytBioMonitor;
    private Button btnSkip;
    private Button btnBack;
    private Button btnNext;
    private Button btnDone;
    private RadioButton rbMiles;
    private RadioButton rbKilometers;
    private RadioButton rbDefaultSettings;
    private RadioButton rbEnterBodyWeight;
    private EditText edBodyWeight;
    private Spinner weightUnitsSpinner;
    private EditText edAge;
    private CheckBox chkUseBioMonitor;
    private RadioButton rbNone;
    private RadioButton rbSmartHR;
    private Spinner spinBioMonitorDeviceName;
    private LinearLayout lytBioMonitorOptions;
    /**
     * Request code sent with the location permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcomewizard);
        // Needs only the root layout, which exists once setContentView has run.
        setWindowInsets();
        lytSplash = findViewById(R.id.wwiz_splash);
        imgBackground = findViewById(R.id.wwiz_background_image_view);
        lytSteps = findViewById(R.id.wwiz_steps_scroll_view);
        txtTitle = findViewById(R.id.wwiz_title_text_view);
        txtSubTitle = findViewById(R.id.wwiz_sub_title_text_view);
        lytDisplayUnits = findViewById(R.id.wwiz_display_units_layout);
        lytLocationPermission = findViewById(R.id.wwiz_request_location_permission_layout);
        lytGpsAdvice = findViewById(R.id.wwiz_gps_advice_layout);
        lytBodyWeight = findViewById(R.id.wwiz_calorie_calculator_layout);
        lytAge = findViewById(R.id.wwiz_age_layout);
        lytJogTrackerPro = findViewById(R.id.wwiz_jog_tracker_pro_layout);
        lytBioMonitor = findViewById(R.id.wwiz_bio_monitor_layout);
        btnSkip = findViewById(R.id.wwiz_skip_button);
        btnBack = findViewById(R.id.wwiz_back_button);
        btnNext = findViewById(R.id.wwiz_next_button);
        btnDone = findViewById(R.id.wwiz_done_button);
        rbMiles = findViewById(R.id.wwiz_miles_radio_button);
        rbKilometers = findViewById(R.id.wwiz_kilometers_radio_button);
        rbDefaultSettings = findViewById(R.id.wwiz_default_settings_radio_button);
        rbEnterBodyWeight = findViewById(R.id.wwiz_enter_body_weight_radio_button);
        edBodyWeight = findViewById(R.id.wwiz_body_weight_edit_text);
        weightUnitsSpinner = findViewById(R.id.wwiz_weight_units_spinner);
        edAge = findViewById(R.id.wwiz_age_edit_text);
        chkUseBioMonitor = findViewById(R.id.wwiz_use_bio_monitor_checkbox);
        rbNone = findViewById(R.id.wwiz_none_radio_button);
        rbSmartHR = findViewById(R.id.wwiz_smarthr_radio_button);
        spinBioMonitorDeviceName = findViewById(R.id.wwiz_bio_monitor_device_name_spinner);
        lytBioMonitorOptions = findViewById(R.id.wwiz_bio_monitor_options_layout);
        Button btnUpgrade = findViewById(R.id.wwiz_upgrade_button);
        btnSkip.setOnClickListener(mSkipClickListener);
        btnBack.setOnClickListener(mBackClickListener);
        btnNext.setOnClickListener(mNextClickListener);
        btnDone.setOnClickListener(mDoneClickListener);
        rbDefaultSettings.setOnClickListener(mDefaultSettingsClickListener);
        rbEnterBodyWeight.setOnClickListener(mEnterBodyWeightClickListener);
        rbNone.setOnClickListener(mNoneClickListener);
        rbSmartHR.setOnClickListener(mSmartHRClickListener);
        chkUseBioMonitor.setOnCheckedChangeListener(mUseBioMonitorCheckedChangeListener);
        btnUpgrade.setOnClickListener(mUpgradeClickListener);
        // Spinner positions follow the weightUnits array order. displayPreferences and save both
        // treat position 1 as kilograms and any other position as pounds, so the array must keep
        // that order.
        ArrayAdapter<CharSequence> weightUnitsAdapter = ArrayAdapter.createFromResource(this, R.array.weightUnits,
        		android.R.layout.simple_spinner_item);
        weightUnitsAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        weightUnitsSpinner.setAdapter(weightUnitsAdapter);
        // A restored activity resumes on the step it was showing; the key matches the one written
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            mCurrentStep = savedInstanceState.getInt("mCurrentStep");
        } else {
            mCurrentStep = STEP_SPLASH;
        }
        // The adapter must be open before fetchOrCreatePreferences, which supplies the object
        // every later step reads.
        mDbHelper = new JogDbAdapter(this);
        mDbHelper.open();
        mPreferences = mDbHelper.fetchOrCreatePreferences();
        // Registered through a static hook, so it must be matched by the removal in onDestroy.
        Preferences.addPreferenceChangeListener(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo);
        }
        // Widgets are filled from stored preferences only on a fresh start. After recreation they
        // keep the state the framework restored for them, so only the dependent visibility is
        // recomputed.
        if (savedInstanceState == null) {
        	displayPreferences();
        } else {
        	adjustWidgetVisibility();
        }
        if (FeatureSet.isBioMonitorAvailable()) {
        	mDeviceNames = new String[0];
        } else {
        	mDeviceNames = new String[0];
        }
        // Must run after mDeviceNames is assigned, because the adapter wraps that array.
        populateBioMonitorDeviceNameSpinner();
        updateDisplay();
    }

	@Override
    public void onDestroy() {
        // Removes the listener added in onCreate before closing the adapter that
        // onPreferencesChanged reads from.
        Preferences.removePreferenceChangeListener(this);
        mDbHelper.close();
        super.onDestroy();
    }

	@Override
    protected void onResume() {
        // Reapplies the step layout each time the activity comes back to the foreground, for
        // example after the permission dialog or the store page.
        updateDisplay();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looked up from the layout on every start; the cast and the call assume a fragment with
        // this id is present.
        LocationRationaleFragment locationRationaleFragment = (LocationRationaleFragment) getSupportFragmentManager().findFragmentById(R.id.wwiz_location_rationale_fragment);
        locationRationaleFragment.setShowNotNowButton(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the step index is saved explicitly; onCreate reads it back under the same key.
        outState.putInt("mCurrentStep", mCurrentStep);
    }

	@Override
    public void onPreferencesChanged() {
        // Refetches the stored object and redraws the current step. The input widgets are not
        // refilled here, so values already typed stay as they are.
        mPreferences = mDbHelper.fetchOrCreatePreferences();
        updateDisplay();
    }

	/**
	 * Advances one step in the order splash, units, location, GPS advice, body weight, upgrade
	 * page. On the upgrade page, or on any other step, no case matches, so the step stays the same
	 * and updateDisplay only redraws it. On that page Next is hidden and Done takes its place.
	 */
	private final View.OnClickListener mNextClickListener = new View.OnClickListener() {
	    @Override
		public void onClick(View v) {
            switch (mCurrentStep) {
                case STEP_SPLASH:
                    mCurrentStep = STEP_DISPLAY_UNITS;
                    break;
                case STEP_DISPLAY_UNITS:
                    mCurrentStep = STEP_LOCATION_PERMISSION;
                    break;
                case STEP_LOCATION_PERMISSION:
                    mCurrentStep = STEP_GPS_ADVICE;
                    break;
                case STEP_GPS_ADVICE:
                    mCurrentStep = STEP_BODY_WEIGHT;
                    break;
                case STEP_BODY_WEIGHT:
                    mCurrentStep = STEP_JOGTRACKER_PRO;
                    break;
            }
            updateDisplay();
        }
    };

	/**
	 * Leaves the wizard only when save succeeds. If a number field fails to parse, the activity
	 * stays on the current step and shows nothing to explain why.
	 */
	private final View.OnClickListener mDoneClickListener = new View.OnClickListener() {
	    @Override
		public void onClick(View v) {
            if (save()) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

	/**
	 * Skipping writes only the show-again flag; the units, weight and age entered so far are not
	 * stored. The caller receives RESULT_CANCELED rather than RESULT_OK.
	 */
	private final View.OnClickListener mSkipClickListener = new View.OnClickListener() {
	    @Override
		public void onClick(View v) {
            mPreferences.setShowWelcomeWizardNextLaunch(false);
            mDbHelper.updatePreferences(mPreferences);
            setResult(RESULT_CANCELED);
            finish();
        }
    };

	/**
	 * Mirror of Next, moving one step back. The splash has no case, and Back is hidden there
	 * anyway; the bio monitor step returns to the upgrade page.
	 */
	private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
	    @Override
		public void onClick(View v) {
            switch (mCurrentStep) {
                case STEP_DISPLAY_UNITS:
                    mCurrentStep = STEP_SPLASH;
                    break;
                case STEP_LOCATION_PERMISSION:
                    mCurrentStep = STEP_DISPLAY_UNITS;
                    break;
                case STEP_GPS_ADVICE:
                    mCurrentStep = STEP_LOCATION_PERMISSION;
                    break;
                case STEP_BODY_WEIGHT:
                    mCurrentStep = STEP_GPS_ADVICE;
                    break;
                case STEP_JOGTRACKER_PRO:
                    mCurrentStep = STEP_BODY_WEIGHT;
                    break;
                case STEP_BIO_MONITOR:
                    mCurrentStep = STEP_JOGTRACKER_PRO;
                    break;
            }
            updateDisplay();
        }
    };

	/**
	 * No work is needed when a fragment's view is created.
	 */
	@Override
    public void onFragmentViewCreated(Fragment fragment) {
    }

	/**
	 * Turns mCurrentStep into visibility. Each step branch shows either the splash or the
	 * background and scroll container, shows one content layout and hides the others, and chooses
	 * the buttons. Skip appears only on the splash, and Done replaces Next on the last two steps.
	 * The age layout is set to GONE in every branch. An unknown step value matches no case and
	 * leaves the screen unchanged.
	 */
	private void updateDisplay() {
        switch (mCurrentStep) {
            // The splash branch hides the whole scroll container, so it leaves the individual step
            // layouts and titles untouched.
            case STEP_SPLASH:
                lytSplash.setVisibility(View.VISIBLE);
                imgBackground.setVisibility(View.GONE);
                lytSteps.setVisibility(View.GONE);
                btnSkip.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.GONE);
                btnNext.setVisibility(View.VISIBLE);
                btnDone.setVisibility(View.GONE);
                break;
            case STEP_DISPLAY_UNITS:
                lytSplash.setVisibility(View.GONE);
                imgBackground.setVisibility(View.VISIBLE);
                lytSteps.setVisibility(View.VISIBLE);
                txtTitle.setText(R.string.welcomeToJogTracker);
                txtSubTitle.setText(R.string.displayUnitsTitle2);
                lytDisplayUnits.setVisibility(View.VISIBLE);
                lytLocationPermission.setVisibility(View.GONE);
                lytGpsAdvice.setVisibility(View.GONE);
                lytBodyWeight.setVisibility(View.GONE);
                lytAge.setVisibility(View.GONE);
                lytJogTrackerPro.setVisibility(View.GONE);
                lytBioMonitor.setVisibility(View.GONE);
                btnSkip.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                btnDone.setVisibility(View.GONE);
                break;
            case STEP_LOCATION_PERMISSION:
                lytSplash.setVisibility(View.GONE);
                imgBackground.setVisibility(View.VISIBLE);
                lytSteps.setVisibility(View.VISIBLE);
                txtTitle.setText(R.string.fineLocationRationaleTitle);
                txtSubTitle.setText(R.string.fineLocationRationale);
                lytDisplayUnits.setVisibility(View.GONE);
                lytLocationPermission.setVisibility(View.VISIBLE);
                lytGpsAdvice.setVisibility(View.GONE);
                lytBodyWeight.setVisibility(View.GONE);
                lytAge.setVisibility(View.GONE);
                lytJogTrackerPro.setVisibility(View.GONE);
                lytBioMonitor.setVisibility(View.GONE);
                btnSkip.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                btnDone.setVisibility(View.GONE);
                break;
            case STEP_GPS_ADVICE:
                lytSplash.setVisibility(View.GONE);
                imgBackground.setVisibility(View.VISIBLE);
                lytSteps.setVisibility(View.VISIBLE);
                txtTitle.setText(R.string.gpsTipsTitle);
                txtSubTitle.setText(R.string.gpsTroubleshootIntro);
                lytDisplayUnits.setVisibility(View.GONE);
                lytLocationPermission.setVisibility(View.GONE);
                lytGpsAdvice.setVisibility(View.VISIBLE);
                lytBodyWeight.setVisibility(View.GONE);
                lytAge.setVisibility(View.GONE);
                lytJogTrackerPro.setVisibility(View.GONE);
                lytBioMonitor.setVisibility(View.GONE);
                btnSkip.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                btnDone.setVisibility(View.GONE);
                break;
            case STEP_BODY_WEIGHT:
                lytSplash.setVisibility(View.GONE);
                imgBackground.setVisibility(View.VISIBLE);
                lytSteps.setVisibility(View.VISIBLE);
                txtTitle.setText(R.string.calorieCalculatorTitle);
                txtSubTitle.setText(R.string.calorieCalculatorTitle2);
                lytDisplayUnits.setVisibility(View.GONE);
                lytLocationPermission.setVisibility(View.GONE);
                lytGpsAdvice.setVisibility(View.GONE);
                lytBodyWeight.setVisibility(View.VISIBLE);
                lytAge.setVisibility(View.GONE);
                lytJogTrackerPro.setVisibility(View.GONE);
                lytBioMonitor.setVisibility(View.GONE);
                btnSkip.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                btnDone.setVisibility(View.GONE);
                break;
            case STEP_JOGTRACKER_PRO:
                lytSplash.setVisibility(View.GONE);
                imgBackground.setVisibility(View.VISIBLE);
                lytSteps.setVisibility(View.VISIBLE);
                txtTitle.setText(R.string.jogTrackerProTitle);
                txtSubTitle.setText(R.string.jogTrackerProTitle2);
                lytDisplayUnits.setVisibility(View.GONE);
                lytLocationPermission.setVisibility(View.GONE);
                lytGpsAdvice.setVisibility(View.GONE);
                lytBodyWeight.setVisibility(View.GONE);
                lytAge.setVisibility(View.GONE);
                lytJogTrackerPro.setVisibility(View.VISIBLE);
                lytBioMonitor.setVisibility(View.GONE);
                btnSkip.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.GONE);
                btnDone.setVisibility(View.VISIBLE);
                break;
            case STEP_BIO_MONITOR:
            	lytSplash.setVisibility(View.GONE);
                imgBackground.setVisibility(View.VISIBLE);
                lytSteps.setVisibility(View.VISIBLE);
                txtTitle.setText(R.string.heartRateMonitorTitle);
                txtSubTitle.setText(R.string.heartRateMonitorTitle2);
                lytDisplayUnits.setVisibility(View.GONE);
                lytLocationPermission.setVisibility(View.GONE);
                lytGpsAdvice.setVisibility(View.GONE);
                lytBodyWeight.setVisibility(View.GONE);
                lytAge.setVisibility(View.GONE);
                lytJogTrackerPro.setVisibility(View.GONE);
                lytBioMonitor.setVisibility(View.VISIBLE);
                btnSkip.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.GONE);
                btnDone.setVisibility(View.VISIBLE);
                break;
        }
    }

	/**
	 * Nothing to do here, since onStart hides the Not Now button.
	 */
	@Override
	public void onLocationNotNow(LocationRationaleFragment fragment) {
	}

	@Override
	public void onLocationGrant(LocationRationaleFragment fragment) {
		// The answer arrives in onRequestPermissionsResult with the same request code.
		requestFineLocationPermission();
	}

	@Override
	public void onLocationPrivacyPolicy(LocationRationaleFragment fragment) {
		// Opens the privacy policy page in whatever app handles web links.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.runapp.example/privacy")));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request codes other than this one go only to the superclass.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
				// Move on to the GPS advice step whether or not the permission was granted
				mCurrentStep = STEP_GPS_ADVICE;
				updateDisplay();
				break;
		}
	}

	private void populateBioMonitorDeviceNameSpinner() {
        // The adapter wraps mDeviceNames directly; with an empty array the spinner has no items.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mDeviceNames);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinBioMonitorDeviceName.setAdapter(spinnerArrayAdapter);
    }

    private void displayPreferences() {
        // Any value other than exactly "km" shows miles, which matches save writing either "km" or
        // "mi".
        if (StringUtil.stringEquals("km", mPreferences.getDisplayUnits())) {
            rbKilometers.setChecked(true);
        } else {
            rbMiles.setChecked(true);
        }
        // A stored weight of 0 marks the default calorie settings; save writes the same value when
        // the default option is chosen.
        if (mPreferences.getBodyWeight() == 0) {
            rbDefaultSettings.setChecked(true);
        } else {
            rbEnterBodyWeight.setChecked(true);
        }
        // The number is filled in even while the field is hidden, so switching to the enter-weight
        // option shows the stored value; for example, a stored 0 shows as "0".
        edBodyWeight.setText(String.format(Locale.getDefault(), "%1d", mPreferences.getBodyWeight()));
        if (mPreferences.isBodyWeightKg()) {
            weightUnitsSpinner.setSelection(1);
        } else {
            weightUnitsSpinner.setSelection(0);
        }
        edAge.setText(String.format(Locale.getDefault(), "%1d", mPreferences.getAge()));
        chkUseBioMonitor.setChecked(mPreferences.getUseBioMonitor());
        // The two bio monitor radio buttons are kept exclusive by their click listeners, so both
        // are cleared before one of them is checked.
        rbNone.setChecked(false);
        rbSmartHR.setChecked(false);
        if (StringUtil.stringEquals("SmartHR", mPreferences.getBioMonitorTypeCode())) {
        	rbSmartHR.setChecked(true);
        } else {
        	rbNone.setChecked(true);
        }
        // Falls back to position 0 when the stored name is not in the list.
        int selectedBioMonitorDeviceName = getBioMonitorDeviceNamePosition(mPreferences.getBioMonitorDeviceName());
        spinBioMonitorDeviceName.setSelection(selectedBioMonitorDeviceName);
        // Runs last so the body weight field and the bio options follow the checked states just
        // set.
        adjustWidgetVisibility();
    }

	/**
	 * Choosing default settings only recomputes which body weight inputs are visible.
	 */
	private final View.OnClickListener mDefaultSettingsClickListener = new View.OnClickListener() {
	    @Override
		public void onClick(View v) {
            adjustWidgetVisibility();
        }
    };

	/**
	 * Choosing to enter a weight only recomputes which body weight inputs are visible.
	 */
	private final View.OnClickListener mEnterBodyWeightClickListener = new View.OnClickListener() {
	    @Override
		public void onClick(View v) {
            adjustWidgetVisibility();
        }
    };

	/**
	 * Unchecks the SmartHR option so that only one of the pair stays checked.
	 */
	private final View.OnClickListener mNoneClickListener = new View.OnClickListener() {
	    @Override
		public void onClick(View v) {
            rbSmartHR.setChecked(false);
        }
    };

	/**
	 * Unchecks the none option so that only one of the pair stays checked.
	 */
	private final View.OnClickListener mSmartHRClickListener = new View.OnClickListener() {
	    @Override
		public void onClick(View v) {
            rbNone.setChecked(false);
        }
    };

	/**
	 * Only toggles the options panel; the body weight inputs are left as they are.
	 */
	private final CompoundButton.OnCheckedChangeListener mUseBioMonitorCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
	    @Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateBioMonitorOptionsDisplay();
        }
    };

	/**
	 * Shows the bio monitor options only while their box is checked, and the weight field and
	 * units spinner only while the enter-weight option is checked.
	 */
	private void adjustWidgetVisibility() {
        if (chkUseBioMonitor.isChecked()) {
            lytBioMonitorOptions.setVisibility(View.VISIBLE);
        } else {
            lytBioMonitorOptions.setVisibility(View.GONE);
        }
        if (rbEnterBodyWeight.isChecked()) {
            edBodyWeight.setVisibility(View.VISIBLE);
            weightUnitsSpinner.setVisibility(View.VISIBLE);
        } else {
            edBodyWeight.setVisibility(View.GONE);
            weightUnitsSpinner.setVisibility(View.GONE);
        }
    }

	/**
	 * Copies widget values into mPreferences and stores them, returning true. It returns false,
	 * without writing to the database, if the weight or age text is not a whole number. Fields set
	 * before such a failure stay changed in the in-memory object.
	 */
	private boolean save() {
        if (rbKilometers.isChecked()) {
            mPreferences.setDisplayUnits("km");
        } else {
            mPreferences.setDisplayUnits("mi");
        }
        // Default settings store weight 0 in pounds, the marker that displayPreferences reads
        // back.
        if (rbDefaultSettings.isChecked()) {
            mPreferences.setBodyWeight(0);
            mPreferences.setBodyWeightUnits("lbs");
        } else {
            String bodyWeightText = edBodyWeight.getText().toString().trim();
            // An empty or all-space field counts as 0; for example, "  " trims to "" and is stored
            // as 0.
            if (bodyWeightText.equals("")) {
                bodyWeightText = "0";
            }
            try {
                // Integer.valueOf rejects decimals and text, so "72.5" or "72kg" throws and save
                // returns false. By contrast, "72" with spinner position 1 stores 72 kg.
                mPreferences.setBodyWeight(Integer.valueOf(bodyWeightText));
            } catch (NumberFormatException e) {
                return false;
            }
            if (weightUnitsSpinner.getSelectedItemPosition() == 1) {
                mPreferences.setBodyWeightUnits("kg");
            } else {
                mPreferences.setBodyWeightUnits("lbs");
            }
        }
        // Age follows the same rule: a blank field stores 0, and non-numeric text stops the save.
        String strAge = edAge.getText().toString().trim();
        if (strAge.equals("")) strAge = "0";
        try {
            mPreferences.setAge(Integer.valueOf(strAge));
        } catch (NumberFormatException e) {
            return false;
        }
        // Sets the show-again flag to false in the same update as the other values.
        mPreferences.setShowWelcomeWizardNextLaunch(false);
        mDbHelper.updatePreferences(mPreferences);
        return true;
    }

	/**
	 * Scans the whole array and keeps the last index whose name matches, so among duplicates the
	 * later entry wins; for example, names {"A","B","B"} with "B" give 2. No match, or a null
	 * array, gives 0.
	 */
	private int getBioMonitorDeviceNamePosition(String deviceName) {
        int result = 0;
        int x;
        if (mDeviceNames != null) {
            for (x = 0; x < mDeviceNames.length; x++) {
                if (StringUtil.stringEquals(mDeviceNames[x], deviceName)) {
                    result = x;
                }
            }
        }
        return result;
    }

	/**
	 * Same check as the first part of adjustWidgetVisibility, called from the checkbox listener.
	 */
	private void updateBioMonitorOptionsDisplay() {
        if (chkUseBioMonitor.isChecked()) {
            lytBioMonitorOptions.setVisibility(View.VISIBLE);
        } else {
            lytBioMonitorOptions.setVisibility(View.GONE);
        }
    }

	private void launchMarketIntent() {
		// Asks a store app for the details page of this package.
		Uri marketUri = Uri.parse("market://details?id=com.bribero.jogtrackerpro");
		Intent marketIntent = new Intent();
		marketIntent.setAction(Intent.ACTION_VIEW);
		marketIntent.setData(marketUri);
		try {
			// Any exception here, not only a missing handler, triggers the fallback; the fallback
			// call itself is not guarded.
			startActivity(marketIntent);
		} catch (Exception ex) {
			// No store app available, fall back to the web store page
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=com.bribero.jogtrackerpro")));
		}
	}

	private final View.OnClickListener mUpgradeClickListener = new View.OnClickListener() {
	    @Override
		public void onClick(View v) {
            launchMarketIntent();
        }
    };

	private void requestFineLocationPermission() {
		// Requests fine location only; the result comes back through onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
	}

	private void setWindowInsets() {
		// The listener pads the root layout so its content clears the system bars and any display
		// cutout.
		ViewCompat.setOnApplyWindowInsetsListener((LinearLayout) findViewById(R.id.wwiz_root_layout), (v, windowInsets) -> {
			// toPlatformInsets returns android.graphics.Insets, which exists only from API 29,
			// hence the version check; on older versions no padding is applied.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Insets bars = windowInsets.getInsets(
						WindowInsetsCompat.Type.systemBars()
								| WindowInsetsCompat.Type.displayCutout()
				).toPlatformInsets();
				v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			}
			// Returning CONSUMED stops the insets from reaching child views on every API level, so
			// no child applies them a second time.
			return WindowInsetsCompat.CONSUMED;
		});
	}
}

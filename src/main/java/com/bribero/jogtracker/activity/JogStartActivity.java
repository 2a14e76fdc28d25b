package com.bribero.jogtracker.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.JogTrackerToolkit;
import com.bribero.jogtracker.core.LocalConfig;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.JogTrackerService;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;
import com.bribero.jogtracker.service.JogTrackerServiceListener;

import java.util.Locale;

/**
 * The Class JogStartActivity is responsible for presenting the user with options
 * to configure a new jog before it is started.
 */
public class JogStartActivity extends AppCompatActivity implements PreferenceChangeListener, ServiceConnection, JogTrackerServiceListener
{
	private JogTrackerServiceBinder  mJogTrackerService;


	private String                   localLastActivity;
	private short                    localTargetHeartRateHigh;
	private short                    localTargetHeartRateLow;
	private Preferences              mPreferences;
	private JogDbAdapter             mDbHelper;
	private boolean                  mIsDestroyed = false;
	private boolean                  isLocationFound = false;
	private boolean                  isLocationAccuracyGood = false;


	@Override
	public void onDestroy()
	{
		Preferences.removePreferenceChangeListener (this);

		mDbHelper.close();
		mIsDestroyed = true;

		super.onDestroy();
	}


	public void onPreferencesChanged()
	{
		// Reloads preferences only; the local limits and activity keep the user's current edits.
		mPreferences = mDbHelper.fetchOrCreatePreferences();

		updateDisplay();
	}


	/**
	 * This screen uses only location updates from the service, so the other listener callbacks are
	 * empty.
	 */
	public void onAutoPause()
	{
	}


	public void onAutoResume()
	{
	}


	public void onAnnounce (boolean kilometersChanged, boolean paceChanged, boolean heartRateChanged, boolean calories, boolean specialAnnouncement)
	{
	}


	public void onJogLogAdded (JogLog newJogLog)
	{
	}


	public void onBioLogAdded (BioLog newBioLog)
	{
	}


	public void onHeartRateChanged (short heartRate, long connectTimestamp)
	{
	}


	public void onTick()
	{
	}


	public void onLocationChanged (double latitude, double longitude, long time, boolean isLocationAccuracyGood)
	{
		// Once a fix arrives the screen never returns to waiting. The accuracy text follows the
		// latest update.
		isLocationFound = true;
		this.isLocationAccuracyGood = isLocationAccuracyGood;
		
		updateLocationDisplay();
	}


	/**
	 * Refreshes only the location status display, leaving the target heart rate controls as they are.
	 */
	private void updateLocationDisplay()
	{
		ProgressBar progressBar = (ProgressBar) findViewById (R.id.start_location_progress);
		ImageView imageView = (ImageView) findViewById (R.id.start_location_checkmark);
		TextView textView = (TextView) findViewById (R.id.start_location_text_view);
		
		if (isLocationFound)
		{
			progressBar.setVisibility (View.GONE);
			imageView.setVisibility (View.VISIBLE);
			
			if (isLocationAccuracyGood)
				textView.setText (R.string.goodAccuracyNotification);
			else
				textView.setText (R.string.poorAccuracyNotification);
		}
		else
		{
			progressBar.setVisibility (View.VISIBLE);
			imageView.setVisibility (View.GONE);
			textView.setText (R.string.waitingForGps);
		}
	}


	public void showWarningMessage (String id, String message)
	{
	}
	
	public void showMessage (String message)
	{
	}

	public void showPopupMessage (String message)
	{
	}


	/**
	 * Responds to the "Start" button click.  It records the current parameter selections
	 * into the app preferences and then ends the activity.
	 */
	private final View.OnClickListener mStartClickListener = new View.OnClickListener()
	{
		public void onClick (View v)
		{
			Spinner spinner;
			
			// Get option selections
			
			spinner = (Spinner) findViewById (R.id.start_run_type_spinner);
            // Spinner positions index Jog.ACTIVITY_TYPES directly, so Jog.getActivityNames must
            // list the same activities in the same order.
            mPreferences.setLastActivity (Jog.ACTIVITY_TYPES[spinner.getSelectedItemPosition()]);
            // Saves the local limits, which are either custom edits or the age-based values from
            // the last preset selection.
            mPreferences.setLastTargetHeartRateLow (localTargetHeartRateLow);
            mPreferences.setLastTargetHeartRateHigh (localTargetHeartRateHigh);
			
            mDbHelper.updatePreferences (mPreferences);
            
            setResult (RESULT_OK);
            finish();
		}
	};
	
	private final View.OnKeyListener mTargetHeartRateLowKeyListener = new View.OnKeyListener()
	{
		
		@Override
		public boolean onKey (View v, int keyCode, KeyEvent event)
		{
			EditText  editText;
			Spinner   spinner;
			
			// Manually keying in a low limit means a custom range, so set the spinner
			// selection to "Custom".
			
			spinner = (Spinner) findViewById (R.id.start_target_heart_rate_spinner);
			// 3 is the "Custom" position throughout this class. Reordering the range list means
			// updating every 3 here, in onItemSelected and in
			// updateTargetHeartRateRangeVisibility.
			spinner.setSelection (3);   // 3 = Custom
			
			// The listener runs before the EditText handles the key, and it fires on both key-down
			// and key-up. The key-up pass therefore parses the updated text, and returning false
			// lets typing proceed.
			try
            {
                editText = (EditText) findViewById (R.id.start_target_heart_rate_low_edit_text);
                localTargetHeartRateLow = Short.parseShort (editText.getText().toString());
            }
            catch (Exception e)
            {
                // Empty, non-numeric or out-of-range input (e.g. "40000", above 32767) becomes 0.
                // updateTargetHeartRateRangeSpinnerSelection treats 0 as no range set.
                localTargetHeartRateLow = 0;
            }
			
			return false;
		}
	};

	private final View.OnKeyListener mTargetHeartRateHighKeyListener = new View.OnKeyListener()
	{
		
		@Override
		public boolean onKey (View v, int keyCode, KeyEvent event)
		{
			EditText  editText;
			Spinner   spinner;
			
			// Manually keying in a high limit means a custom range, so set the spinner
			// selection to "Custom".
			
			spinner = (Spinner) findViewById (R.id.start_target_heart_rate_spinner);
			spinner.setSelection (3);   // 3 = Custom
			
			try 
			{
				editText = (EditText) findViewById (R.id.start_target_heart_rate_high_edit_text);
	            localTargetHeartRateHigh = Short.parseShort (editText.getText().toString());
			}
			catch (Exception e)
			{
				// Same fallback as the low limit: unparsable text stores 0.
				localTargetHeartRateHigh = 0;
			}
			
			return false;
		}
	};


	/**
	 * Responds to the "Target Heart Rate Range" spinner.
	 */
	private final AdapterView.OnItemSelectedListener mTargetHeartRateSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
		{
			// Custom keeps whatever the user typed. Any other position overwrites both limits from
			// the preset and the stored age.
			if (position != 3)  // 3 = Custom option
			{
				localTargetHeartRateLow = JogTrackerToolkit.getTargetHeartRateLow (position, mPreferences.getAge());
				localTargetHeartRateHigh = JogTrackerToolkit.getTargetHeartRateHigh (position, mPreferences.getAge());
			}
			
			updateTargetHeartRateRangeVisibility();
		}


		public void onNothingSelected (AdapterView<?> parent)  {  }
	};


	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.jogstart);

		setWindowInsets();

		LocalConfig.init();
		
		Button startButton = (Button) findViewById (R.id.start_start_button);
		startButton.setOnClickListener (mStartClickListener);
		
		Spinner spinner = (Spinner) findViewById (R.id.start_target_heart_rate_spinner);
		spinner.setOnItemSelectedListener (mTargetHeartRateSelectedListener);
		
		EditText editText = (EditText) findViewById (R.id.start_target_heart_rate_low_edit_text);
		editText.setOnKeyListener (mTargetHeartRateLowKeyListener);
		
		editText = (EditText) findViewById (R.id.start_target_heart_rate_high_edit_text);
		editText.setOnKeyListener (mTargetHeartRateHighKeyListener);
		
		mDbHelper = new JogDbAdapter (this);
		mDbHelper.open();
		
		mPreferences = mDbHelper.fetchOrCreatePreferences();
		Preferences.addPreferenceChangeListener (this);
		
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayUseLogoEnabled (true);
			getSupportActionBar().setDisplayShowHomeEnabled (true);
			getSupportActionBar().setLogo (R.drawable.logo);
		}
		
   		// A recreated activity restores in-progress choices instead of rereading the last saved
   		// preferences. These keys must match those written in onSaveInstanceState.
   		if (savedInstanceState != null)
		{
   			localLastActivity = savedInstanceState.getString ("localLastActivity");
   			localTargetHeartRateLow = savedInstanceState.getShort ("localTargetHeartRateLow");
   			localTargetHeartRateHigh = savedInstanceState.getShort ("localTargetHeartRateHigh");
		}
		else
		{
   			localLastActivity = mPreferences.getLastActivity();
			localTargetHeartRateLow = mPreferences.getLastTargetHeartRateLow();
			localTargetHeartRateHigh = mPreferences.getLastTargetHeartRateHigh();
		}
		
		// Order matters here. mPreferences and the local limits must be set before the spinners
		// are populated, and updateDisplay then writes the limits into the edit texts.
		populateSpinner (localLastActivity);
		populateTargetHeartRateSpinner();
		adjustWidgetVisibility();
		updateDisplay();
	}


	@Override
	protected void onPause()
	{
		disconnectFromJogTrackerService();
		
		super.onPause();
	}


	@Override
	protected void onResume()
	{
		connectToJogTrackerService();
		updateDisplay();

		super.onResume();
	}
	
	
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		outState.putString ("localLastActivity", localLastActivity);
		outState.putShort ("localTargetHeartRateLow", localTargetHeartRateLow);
		outState.putShort ("localTargetHeartRateHigh", localTargetHeartRateHigh);
	}


	/**
	 * Refreshes the target heart rate fields and the location status display.
	 */
	private void updateDisplay()
	{
		EditText  editText;
		
		// Runs before the edit texts are rewritten. It may reselect the spinner from the current
		// limits and also refreshes the custom-range editor visibility.
		updateTargetHeartRateRangeSpinnerSelection();
		
		editText = (EditText) findViewById (R.id.start_target_heart_rate_low_edit_text);
		// "%1d" sets a minimum width of one, so 145 prints as "145" and 0 as "0".
		editText.setText (String.format (Locale.getDefault(), "%1d", localTargetHeartRateLow));
		
		editText = (EditText) findViewById (R.id.start_target_heart_rate_high_edit_text);
		editText.setText (String.format (Locale.getDefault(), "%1d", localTargetHeartRateHigh));
		
		updateLocationDisplay();
	}
	
	
	private void populateSpinner (String lastActivity) 
	{
		Spinner spinner = (Spinner) findViewById (R.id.start_run_type_spinner);
		ArrayAdapter<String> dataAdapter;
		int position;
		
        dataAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_dropdown_item, Jog.getActivityNames (this));		
        dataAdapter.setDropDownViewResource (R.layout.custom_spinner_dropdown_item);
        spinner.setAdapter (dataAdapter);
        
        position = 0;
        
        for (int i=0; i<Jog.ACTIVITY_TYPES.length; i++)
        {
        	// The match is case-insensitive. A null or unknown lastActivity leaves the first
        	// activity selected.
        	if (Jog.ACTIVITY_TYPES[i].equalsIgnoreCase (lastActivity))
        	{
        		position = i;
        		break;
        	}
        }
        
        spinner.setSelection (position);
    }
	
	
	/**
	 * Populates the "Target Heart Rate Range" spinner with the age-specific
	 * options that apply.
	 */
	private void populateTargetHeartRateSpinner()
	{
		Spinner spinner;
		ArrayAdapter<CharSequence> dataAdapter;

		spinner = (Spinner) findViewById (R.id.start_target_heart_rate_spinner);

        dataAdapter = new ArrayAdapter<CharSequence> (this, android.R.layout.simple_spinner_item, 
        		                                      JogTrackerToolkit.getTargetHeartRateRanges (this, mPreferences.getAge()));
        dataAdapter.setDropDownViewResource (R.layout.custom_spinner_dropdown_item);
        spinner.setAdapter (dataAdapter);

        // The initial selection is the range matching the restored or saved limits for the stored
        // age.
        spinner.setSelection (JogTrackerToolkit.getTargetHeartRateRange (mPreferences.getAge(), localTargetHeartRateLow, localTargetHeartRateHigh));
	}
	

	/**
	 * Sets the "Target Heart Rate Range" spinner selection to match the currently
	 * set heart rate range, and then calls {@link #updateTargetHeartRateRangeVisibility()}
	 * to ensure that the range editor is in sync with the range limits.
	 */
	private void updateTargetHeartRateRangeSpinnerSelection()
	{
		Spinner spinner;
		
		spinner = (Spinner) findViewById (R.id.start_target_heart_rate_spinner);

		// If no range has been set, default to the first range
		
        if ((localTargetHeartRateLow > 0) && (localTargetHeartRateHigh > 0))
        	spinner.setSelection (JogTrackerToolkit.getTargetHeartRateRange (mPreferences.getAge(), localTargetHeartRateLow, localTargetHeartRateHigh));
        else
        	spinner.setSelection (0);

        updateTargetHeartRateRangeVisibility();
	}


	/**
	 * Update the visibility of the heart rate range input controls based on the
	 * current selection of the "Target Heart Rate Range" spinner.   If the "Custom"
	 * range is selected, then the range input controls are shown.  Otherwise they
	 * are hidden.
	 */
	private void updateTargetHeartRateRangeVisibility()
	{
		Spinner spinner;
		View    view;
		
		spinner = (Spinner) findViewById (R.id.start_target_heart_rate_spinner);
		view = findViewById (R.id.start_target_heart_rate_range_layout);
		
		if (spinner.getSelectedItemPosition() == 3)
			view.setVisibility (View.VISIBLE);
		else
			view.setVisibility (View.GONE);
	}
	

	/**
	 * Show or hide various widgets based on user preferences.  Specifically,
	 * heart rate widgets are shown only if the user has turned on the option
	 * for a bio-monitor.  The visibility of the target heart rate range input
	 * controls is then updated as well.
	 */
	private void adjustWidgetVisibility()
	{
		View      view;
		
		view = findViewById (R.id.start_target_heart_rate_layout);
		
		// findViewById returns null when the layout lacks this id. The range-editor visibility is
		// still updated in that case.
		if (view != null)
		{
			if (mPreferences.getUseBioMonitor())
				view.setVisibility (View.VISIBLE);
			else
				view.setVisibility (View.GONE);
		}
		
		updateTargetHeartRateRangeVisibility();
	}


	/**
	 * Connects to the JogTrackerService.
	 */
	private void connectToJogTrackerService()
	{
		// With flags 0 the bind does not create the service. onServiceConnected arrives only while
		// JogTrackerService exists, and until then the location status stays at waiting.
		bindService (new Intent (this, JogTrackerService.class), this, 0);
	}


	/**
	 * Disconnects from the JogTrackerService.
	 */
	private void disconnectFromJogTrackerService()
	{
		// Pairs with the bind in onResume. The listener is removed as well, so no service
		// callbacks reach a paused screen.
		unbindService (this);
		JogTrackerService.removeListener (this);
		mJogTrackerService = null;
	}


	/**
	 * Called when our connection to the JogTrackerService has been established,
	 * giving us the service object we can use to interact with the service.
	 */
	public void onServiceConnected (ComponentName name, IBinder service)
	{
		// A connection that completes after onDestroy is ignored, so a destroyed activity is never
		// registered as a listener.
		if (mIsDestroyed)
			return;

		JogTrackerService.addListener (this);
		mJogTrackerService = (JogTrackerServiceBinder) service;   
	}


	public void onServiceDisconnected (ComponentName className)
	{
	}
	
	
	/**
	 * Tries to solve the problem with Android status bar overlapping the app display.
	 */
	@SuppressWarnings("deprecation")
	private void setWindowInsets()
	{
		LinearLayout content;
		
		content = (LinearLayout) findViewById(R.id.jogstart_root_layout);
				
		ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) ->
		{
			// toPlatformInsets needs API 29. Older devices get no padding, yet the insets are
			// still consumed and not passed to child views.
			if (Build.VERSION.SDK_INT >= 29)
			{
				Insets systemBars = insets.getInsets (WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).toPlatformInsets();
				v.setPadding (systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			}
			
			return WindowInsetsCompat.CONSUMED;
		});
	}
}

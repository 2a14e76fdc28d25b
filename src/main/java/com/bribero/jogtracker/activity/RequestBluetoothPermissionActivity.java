/*
 * Explains the app's Bluetooth use and reports the user's answer to whatever started this screen.
 * A grant callback from BluetoothRationaleFragment finishes with RESULT_OK, "not now" finishes
 * with RESULT_CANCELED, and the privacy-policy callback opens a web page without finishing.
 * onCreate opens the JogDbAdapter, loads preferences and only then registers for preference
 * changes; onDestroy undoes these steps in reverse order.
 */
package com.bribero.jogtracker.activity;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bribero.jogtracker.R;
import com.bribero.jogtracker.fragment.BluetoothRationaleFragment;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;

/**
 * Explain application Bluetooth permissions usage
 */
public class RequestBluetoothPermissionActivity extends AppCompatActivity implements PreferenceChangeListener, BluetoothRationaleFragment.OnFragmentInteractionListener
{
	/**
	 * The jog database helper.
	 */
	private JogDbAdapter mDbHelper;
	/**
	 * The preferences.
	 */
	private Preferences mPreferences;

	@Override
	public void onDestroy()
	{
		// The listener is removed before the adapter closes, so a late change notification cannot
		// fetch through a closed database.
		Preferences.removePreferenceChangeListener(this);
		mDbHelper.close();
		super.onDestroy();
	}

	@Override
	public void onPreferencesChanged()
	{
		// The held Preferences object is stale after a change, so it is reloaded before the
		// display refresh.
		mPreferences = mDbHelper.fetchOrCreatePreferences();

		updateDisplay();
	}

	@Override
	public void onBluetoothGrant(BluetoothRationaleFragment fragment)
	{
		// The caller gets the choice only through the activity result; this activity makes no
		// permission request itself.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBluetoothNotNow(BluetoothRationaleFragment fragment)
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBluetoothPrivacyPolicy(BluetoothRationaleFragment fragment)
	{
		// The viewer is started on top of this screen, which stays open so the user comes back to
		// the same choice.
		Intent viewIntent = new Intent("android.intent.action.VIEW",
				Uri.parse("https://www.stridelog.example/privacy"));
		startActivity(viewIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.requestbluetoothpermission);
		setWindowInsets();

		// Open the database and retrieve the preferences.
		mDbHelper = new JogDbAdapter(this);
		mDbHelper.open();

		mPreferences = mDbHelper.fetchOrCreatePreferences();
		// Registration comes after the first fetch, so any callback finds the adapter already
		// open.
		Preferences.addPreferenceChangeListener(this);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setLogo(R.drawable.logo);
		}

		adjustWidgetVisibility();
		updateDisplay();
	}

	@Override
	protected void onResume()
	{
		// Runs on every resume, including the return from the privacy page.
		updateDisplay();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	private void adjustWidgetVisibility()
	{

	}

	private void updateDisplay()
	{

	}

	/**
	 * Sets the window insets listener.
	 */
	private void setWindowInsets() {
		ViewCompat.setOnApplyWindowInsetsListener(
				findViewById(R.id.requestbluetoothpermission_root_layout),
				(view, windowInsetsCompat) -> {
					// android.graphics.Insets and toPlatformInsets need API 29, so older devices
					// get no padding here.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Insets im = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).toPlatformInsets();
						view.setPadding(im.left, im.top, im.right, im.bottom);
					}
					// Returning CONSUMED stops the insets from reaching child views, so the root
					// padding is the only inset handling.
					return WindowInsetsCompat.CONSUMED;
				});
	}
}

/*
 * Shows a layout with a notification rationale and reports the user's choice to the launching
 * activity: the fragment's grant and "not now" callbacks set RESULT_OK or RESULT_CANCELED and then
 * finish. The privacy-policy callback opens a page instead and leaves the activity open. onCreate
 * opens a JogDbAdapter, loads preferences from it and registers for preference changes. onDestroy
 * undoes the registration and closes the adapter, so these two methods must stay paired.
 */
package com.bribero.jogtracker.activity;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bribero.jogtracker.R;
import com.bribero.jogtracker.fragment.NotificationRationaleFragment;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;

public class RequestNotificationPermissionActivity
        extends AppCompatActivity
        implements PreferenceChangeListener, NotificationRationaleFragment.OnFragmentInteractionListener
{
    private Preferences mPreferences;
    private JogDbAdapter mDbHelper;

    /** Activity lifecycle. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.requestnotificationpermission);
        // Must run after setContentView, because it looks up the root layout by id.
        setWindowInsets();

        mDbHelper = new JogDbAdapter(this);
        // The adapter is opened before fetchOrCreatePreferences uses it and stays open until
        // onDestroy closes it.
        mDbHelper.open();
        mPreferences = mDbHelper.fetchOrCreatePreferences();

        // The registration is made on the Preferences class rather than on an instance, so it
        // outlives this activity unless onDestroy removes it.
        Preferences.addPreferenceChangeListener(this);

        // The action bar can be null when the theme provides none, so the logo setup is skipped in
        // that case.
        if (getSupportActionBar() != null)
        {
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
        // Refreshes the display each time the activity comes back to the foreground, not only when
        // it is created.
        updateDisplay();
        super.onResume();
    }

    /** Activity lifecycle. */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /** Activity lifecycle. */
    @Override
    public void onDestroy()
    {
        // Unregistering first means onPreferencesChanged can no longer be called once the adapter
        // below is closed.
        Preferences.removePreferenceChangeListener(this);
        mDbHelper.close();

        super.onDestroy();
    }

    /** Implements the PreferenceChangeListener interface. */
    public void onPreferencesChanged()
    {
        // The change notification carries no data, so the preferences are read again from the
        // database.
        mPreferences = mDbHelper.fetchOrCreatePreferences();
        updateDisplay();
    }

    @Override
    public void onNotificationGrant(NotificationRationaleFragment fragment)
    {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onNotificationNotNow(NotificationRationaleFragment fragment)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNotificationPrivacyPolicy(NotificationRationaleFragment fragment)
    {
        // ACTION_VIEW hands the URI to whichever installed app handles web links.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fitapp.example/privacy"));
        startActivity(browserIntent);
    }

    private void adjustWidgetVisibility()
    {
    }

    private void updateDisplay()
    {
    }

    private void setWindowInsets()
    {
        LinearLayout root = findViewById(R.id.requestnotificationpermission_root_layout);

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            // android.graphics.Insets and toPlatformInsets need API 29 (Q), so on older devices no
            // padding is applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Insets insets = windowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).toPlatformInsets();
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            }

            // Returning CONSUMED stops the insets from also reaching child views, so the padding
            // is not applied twice.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}

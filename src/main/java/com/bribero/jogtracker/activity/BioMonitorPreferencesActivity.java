package com.bribero.jogtracker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.BioMonitorUtil;
import com.bribero.jogtracker.fragment.SingleChoiceDialogFragment;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;

import java.util.ArrayList;

/**
 * Edits the bio-monitor settings in local fields and writes them to Preferences only through
 * saveChanges, which runs on every pause and on Save.
 */
public class BioMonitorPreferencesActivity extends AppCompatActivity implements
        PreferenceChangeListener, SingleChoiceDialogFragment.OnFragmentInteractionListener {

    private static final int DEVICE_TYPE_DIALOG_ID = 0;
    private JogDbAdapter mDbHelper;
    private Preferences mPreferences;
    // The preferences as stored when the screen was first opened, whose values Cancel puts back.
    private Preferences mStoredPreferences;
    private String[] mMonitorTypeNames;
    private String[] mMonitorTypeCodes;
    /**
     * The four local fields are the working copy that is displayed, saved in the instance state
     * and written back to mPreferences.
     */
    private boolean localUseBioMonitor = false;
    private String localBioMonitorTypeCode = "";
    private String localBioMonitorDeviceName = "";
    private String localBioMonitorDeviceAddress = "";
    /**
     * These row positions are assigned by createListItems in the order the rows are added, so each
     * one must equal that row's index in listItems.
     */
    private static int LIST_ITEM_BIO_MONITOR;
    private static int LIST_ITEM_DEVICE_TYPE = 1;
    private static int LIST_ITEM_DEVICE_NAME = 2;

    private final ArrayList<ListItem> listItems = new ArrayList<>();
    /**
     * onActivityResult uses this code to recognise the result of the device picker.
     */
    private static final int DEVICE_NAME_REQUEST_CODE = 0;

    /**
     * The listener is removed before the database is closed, so a later change notification cannot
     * reach onPreferencesChanged and read through the closed adapter.
     */
    @Override
    public void onDestroy() {

        // Unregister the preference change listener
        Preferences.removePreferenceChangeListener( this );

        // Close the database
        mDbHelper.close();

        super.onDestroy();
    }

    /**
     * Only mPreferences is replaced, and the local fields are left alone. Pending edits are kept
     * and written over the reloaded object by saveChanges.
     */
    @Override
    public void onPreferencesChanged() {
        // Reload the preferences
        mPreferences = mDbHelper.fetchOrCreatePreferences();
    }

    /**
     * Called when a list item in the dialog fragment is clicked
     * 
     * @param dialog
     *            The dialog that called the action
     * @param which
     *            The item selected (zero based)
     */
    @Override
    public void onSingleChoiceItemClick(SingleChoiceDialogFragment dialog, int which) {
        // which indexes mMonitorTypeCodes because the dialog lists mMonitorTypeNames, which is
        // built in the same order.
        if (dialog.getDialogID() == DEVICE_TYPE_DIALOG_ID)
            localBioMonitorTypeCode = mMonitorTypeCodes[which];

        updateLocalDisplay();
    }

    /**
     * Called when the dialog fragment Cancel button is clicked
     * 
     * @param dialog
     *            The dialog that called the action
     */
    @Override
    public void onSingleChoiceCancel(SingleChoiceDialogFragment dialog) {
    }

    ///////////////////////////////////////////////////////////////////////
    // Lifecycle and data management methods
    ///////////////////////////////////////////////////////////////////////

    /**
     * This is the activity entry point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is being created.
        setContentView(R.layout.preferences);
        setWindowInsets();

        // Open the database
        mDbHelper = new JogDbAdapter(BioMonitorPreferencesActivity.this);
        mDbHelper.open();

        // Load the initial preference data
        mPreferences = mDbHelper.fetchOrCreatePreferences();

        // Register the preference change listener
        Preferences.addPreferenceChangeListener(this);

        // Names are derived from the codes so that index i in both arrays is the same monitor
        // type. monitorTypeToItemIndex and the dialog rely on this.
        mMonitorTypeCodes = BioMonitorUtil.getMonitorTypeCodes(this);
        mMonitorTypeNames = BioMonitorUtil.getMonitorTypeNames(this, mMonitorTypeCodes);

        // The action bar can be absent, depending on the theme.
        if (getSupportActionBar() != null) {
            // Sets the navigation logo
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo);
        }

        // Create the list view
        createListItems();

        // Get the list view object from the form
        ListView lvItems = (ListView) findViewById(R.id.pref_lvMain);

        // Initialize the adapter and assign to list view
        lvItems.setAdapter(new ListItemAdapter(this, R.layout.preferences_item, listItems));

        /*
         * The following statement tells the list view to invoke the
         * callback when an item in the list is clicked
         */
        lvItems.setOnItemClickListener(mListItemClickListener);

        // Attach a click listener to the button bar
        ((Button) findViewById(R.id.preferences_saveButton)).setOnClickListener(mSaveClickListener);
        ((Button) findViewById(R.id.preferences_cancelButton)).setOnClickListener(mCancelClickListener);

        // Load the local information
        if (savedInstanceState == null) {
            // On a fresh start the locals come from the stored preferences. On recreation they
            // come from the bundle, so unsaved edits survive.
            loadLocalsFromPreferences();
            mStoredPreferences = mDbHelper.fetchOrCreatePreferences();
        } else {
            // These keys must match the keys used in onSaveInstanceState. A missing string key
            // gives null, which updateLocalDisplay treats as "none".
            localUseBioMonitor = savedInstanceState.getBoolean("localUseBioMonitor");
            localBioMonitorTypeCode = savedInstanceState.getString("localBioMonitorTypeCode");
            localBioMonitorDeviceName = savedInstanceState.getString("localBioMonitorDeviceName");
            localBioMonitorDeviceAddress = savedInstanceState.getString("localBioMonitorDeviceAddress");
            mStoredPreferences = (Preferences) savedInstanceState.getSerializable("storedPreferences");
        }

        // Display preferences
        displayPreferences();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared here so that dialogs can be shown again once the activity is visible after a
        // state save.
        mInstanceStateSaved = false;
    }

    @Override
    protected void onPause() {
        // Every pause writes the locals to the database, whichever way the user leaves the screen.
        super.onPause();
        // Save the changes
        saveChanges();
    }

    /**
     * Set once the state has been saved. doShowDialog checks it because committing a fragment
     * after onSaveInstanceState throws IllegalStateException.
     */
    private boolean mInstanceStateSaved = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mInstanceStateSaved = true;
        super.onSaveInstanceState(outState);
        outState.putBoolean("localUseBioMonitor", localUseBioMonitor);
        outState.putString("localBioMonitorTypeCode", localBioMonitorTypeCode);
        outState.putString("localBioMonitorDeviceName", localBioMonitorDeviceName);
        outState.putString("localBioMonitorDeviceAddress", localBioMonitorDeviceAddress);
        outState.putSerializable("storedPreferences", mStoredPreferences);
    }

    /**
     * The device fields change only for the picker's request code and only when extras came back,
     * so a result without data keeps the previous device. The display is refreshed in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle the returning activity
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                if (requestCode == DEVICE_NAME_REQUEST_CODE) {
                    // Get device details
                    localBioMonitorDeviceName = extras.getString(BluetoothDevicesActivity.DEVICE_NAME);
                    localBioMonitorDeviceAddress = extras.getString(BluetoothDevicesActivity.DEVICE_ADDRESS);
                }
            }
        }
        updateLocalDisplay();
    }

    ///////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////

    private final OnItemClickListener mListItemClickListener = new OnItemClickListener() {
        // Only the type and name rows react to a row click. The bio-monitor row is toggled through
        // its check box instead.
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Get the clicked position
            if (position == LIST_ITEM_DEVICE_TYPE)
                // Bio-monitor Device Type
                doShowDialog( DEVICE_TYPE_DIALOG_ID );
            else if (position == LIST_ITEM_DEVICE_NAME)
                // Bio-monitor Device Name
                chooseDevice();
        }
    };

    private final OnClickListener mSaveClickListener = new OnClickListener() {
        public void onClick(View v) {

            // Save the changes
            saveChanges();

            // Now return to the main activity
            BioMonitorPreferencesActivity.this.setResult(Activity.RESULT_OK);
            BioMonitorPreferencesActivity.this.finish();
        }
    };

    /**
     * Hands back the current mPreferences under "Preferences" with RESULT_CANCELED. This requires
     * Preferences to be Serializable.
     */
    private final OnClickListener mCancelClickListener = new OnClickListener() {
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("Preferences", mPreferences);
            Intent passBackIntent = new Intent();
            passBackIntent.putExtras(bundle);
            // Return to the main activity
            BioMonitorPreferencesActivity.this.setResult(Activity.RESULT_CANCELED, passBackIntent);
            // onPause saves the local values, so they are put back to the ones stored when the
            // screen was first opened, and the following onPause writes those.
            Preferences edited = mPreferences;
            mPreferences = mStoredPreferences;
            loadLocalsFromPreferences();
            mPreferences = edited;
            BioMonitorPreferencesActivity.this.finish();
        }
    };

    private final OnClickListener mBioMonitorClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Toggle the BioMonitor option
            localUseBioMonitor = !localUseBioMonitor;
            updateLocalDisplay();
        }
    };

    /**
     * Copies the local fields into the row models and then redraws the list. The name row shows
     * "none" when there is no address, the address when the name is empty, and otherwise the name.
     */
    private void updateLocalDisplay() {
        // Update the bio-monitor items
        ListItem listItem = listItems.get(LIST_ITEM_BIO_MONITOR);
        listItem.checkBoxChecked = localUseBioMonitor;
        if (localUseBioMonitor)
            listItem.subTitle = getString(R.string.enabled);
        else
            listItem.subTitle = getString(R.string.disabled);

        listItem = listItems.get(LIST_ITEM_DEVICE_TYPE);
        // The result is -1 when the type code matches no known code, for example when it is empty
        // or null.
        int typeIndex = monitorTypeToItemIndex();
        if (typeIndex >= 0)
            listItem.subTitle = mMonitorTypeNames[typeIndex];
        else
            listItem.subTitle = getString(R.string.bioMonitorDeviceTypeNone);

        listItem = listItems.get(LIST_ITEM_DEVICE_NAME);
        if (StringUtil.isNullOrEmpty(localBioMonitorDeviceAddress) && StringUtil.isNullOrEmpty(localBioMonitorDeviceName))
            listItem.subTitle = getString(R.string.bioMonitorDeviceNameNone);
        else if (StringUtil.isNullOrEmpty(localBioMonitorDeviceName))
            listItem.subTitle = localBioMonitorDeviceAddress;
        else
            listItem.subTitle = localBioMonitorDeviceName;

        // Update the list
        ListView lvItems = (ListView) findViewById(R.id.pref_lvMain);
        // The adapter set in onCreate is read back here, so this method must not run before
        // setAdapter.
        ArrayAdapter<ListItem> adapter = (ArrayAdapter<ListItem>) lvItems.getAdapter();
        // Update the data and refresh the view
        adapter.notifyDataSetChanged();
    }

    /**
     * Display the preferences
     */
    private void displayPreferences() {
        // Display the data
        updateLocalDisplay();
    }

    /**
     * Encapsulate information on a list item
     * 
     */
    private class ListItem {
        String title;
        String subTitle;
        boolean checkBoxVisible;
        boolean checkBoxChecked;
        boolean moreImageVisible;
    }

    /**
     * Create the list items
     */
    private void createListItems() {
        // Rows are numbered in the order they are added: bio monitor 0, device type 1, device name
        // 2.
        int listPosition = 0;

        // Bio-monitor in use
        LIST_ITEM_BIO_MONITOR = listPosition++;
        ListItem item = new ListItem();
        item.title = getString(R.string.prefTitle_bioMonitor);
        item.subTitle = "";
        item.checkBoxVisible = true;
        // updateLocalDisplay overwrites this value before the list is first drawn.
        item.checkBoxChecked = mPreferences.getUseAnnouncements();
        item.moreImageVisible = false;
        listItems.add(item);

        // Bio-monitor Device Type
        LIST_ITEM_DEVICE_TYPE = listPosition++;
        item = new ListItem();
        item.title = getString(R.string.bioMonitorDeviceTypeTitle);
        item.subTitle = "";
        item.checkBoxVisible = false;
        item.moreImageVisible = true;
        listItems.add(item);

        // Bio-monitor Device Name
        LIST_ITEM_DEVICE_NAME = listPosition++;
        item = new ListItem();
        item.title = getString(R.string.bioMonitorDeviceNameTitle);
        item.subTitle = "";
        item.checkBoxVisible = false;
        item.moreImageVisible = true;
        listItems.add(item);
    }

    /**
     * Custom list item adapter
     * 
     */
    private class ListItemAdapter extends ArrayAdapter<ListItem> {

        private final ArrayList<ListItem> items;

        ListItemAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused. A new row is inflated only when none is supplied.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.preferences_item, null);
            }
            ListItem item = items.get(position);
            if (item != null) {

                // Data items
                TextView txtTitle = (TextView) v.findViewById(R.id.pref_item_txtTitle);
                TextView txtSubtitle = (TextView) v.findViewById(R.id.pref_item_txtSubtitle);
                CheckBox chkCheckBox = (CheckBox) v.findViewById(R.id.pref_item_chkCheckBox);
                ImageView imgMore = (ImageView) v.findViewById(R.id.pref_item_imgMore);

                // Set the text
                txtTitle.setText(item.title);
                txtSubtitle.setText(item.subTitle);

                // Set the check box visibility
                if (item.checkBoxVisible)
                    chkCheckBox.setVisibility(View.VISIBLE);
                else
                    chkCheckBox.setVisibility(View.GONE);
                // Set the check box initial state
                chkCheckBox.setChecked(item.checkBoxChecked);

                // Register the click on the check box
                if (position == LIST_ITEM_BIO_MONITOR)
                    chkCheckBox.setOnClickListener(mBioMonitorClickListener);
                else
                    chkCheckBox.setOnClickListener(null);

                if (item.moreImageVisible) {
                    imgMore.setVisibility(View.VISIBLE);
                } else
                    imgMore.setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * Linear search of the codes. It returns the first matching index, or -1 when nothing matches.
     */
    private int monitorTypeToItemIndex() {
        for (int index = 0; index < mMonitorTypeCodes.length; index++) {
            if (StringUtil.stringEquals(localBioMonitorTypeCode, mMonitorTypeCodes[index]))
                return index;
        }
        return -1;
    }

    private void loadLocalsFromPreferences() {
        localUseBioMonitor = mPreferences.getUseBioMonitor();
        localBioMonitorTypeCode = mPreferences.getBioMonitorTypeCode();
        localBioMonitorDeviceName = mPreferences.getBioMonitorDeviceName();
        localBioMonitorDeviceAddress = mPreferences.getBioMonitorDeviceAddress();
    }

    /**
     * Updates the preferences and saves them
     */
    private void saveChanges() {
        // Load the local settings to preferences
        mPreferences.setUseBioMonitor(localUseBioMonitor);
        mPreferences.setBioMonitorTypeCode(localBioMonitorTypeCode);
        mPreferences.setBioMonitorDeviceName(localBioMonitorDeviceName);
        mPreferences.setBioMonitorDeviceAddress(localBioMonitorDeviceAddress);
        // Update the preferences
        mDbHelper.updatePreferences(mPreferences);
    }

    /*
     *  Show the dialog
     */
    private void doShowDialog(int dialogID) {
        DialogFragment fragment = null;
        
        // A dialog is not shown after the state has been saved or while the activity is finishing.
        if (mInstanceStateSaved || isFinishing())
            return;
        
        // Display the appropriate dialog box
        switch (dialogID) {
            case DEVICE_TYPE_DIALOG_ID:
                // Show the device type dialog
                fragment = SingleChoiceDialogFragment.newInstance(DEVICE_TYPE_DIALOG_ID, getString(R.string.bioMonitorDeviceTypeTitle), mMonitorTypeNames, monitorTypeToItemIndex());
                break;
            default:
                break;
        }

        if (fragment != null) {
            fragment.show(getSupportFragmentManager(), "dialog" );
        }
    }

    /**
     * Launches the device picker. Its result arrives in onActivityResult under
     * DEVICE_NAME_REQUEST_CODE.
     */
    private void chooseDevice() {

        // Open the Bluetooth devices activity to choose devices
        Intent i = new Intent(BioMonitorPreferencesActivity.this, BluetoothDevicesActivity.class);

        // Add any extra information to the intent
        if ("BluetoothLowEnergy".equals(localBioMonitorTypeCode)) {
            i.putExtra(BluetoothDevicesActivity.SHOW_BTLE_DEVICES, true);
        } else {
            i.putExtra(BluetoothDevicesActivity.SHOW_BTLE_DEVICES, false);
        }
        startActivityForResult(i, DEVICE_NAME_REQUEST_CODE);
    }

    ///////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////

    private void setWindowInsets() {
        LinearLayout rootLayout = findViewById(R.id.preferences_root_layout);

        // android.graphics.Insets and toPlatformInsets need API 29, so padding is applied only
        // from Q onward. The insets are consumed on every version, so children never receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Insets paddingInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).toPlatformInsets();
                v.setPadding(paddingInsets.left, paddingInsets.top, paddingInsets.right, paddingInsets.bottom);
            }
            return WindowInsetsCompat.CONSUMED;
        });
    }
}

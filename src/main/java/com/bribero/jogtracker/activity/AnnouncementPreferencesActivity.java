/*
 * Lets the user edit spoken-announcement settings: an on/off switch and, for time, distance,
 * speed, pace and heart rate, an interval in seconds plus, when the distance-units feature is
 * available, one in distance units. Edits live in the local fields. updateLocalDisplay copies them
 * into the ListView rows built by createListItems. Tapping a row opens a
 * SingleChoiceDialogFragment whose choice returns through onSingleChoiceItemClick as an index into
 * the interval tables. saveChanges writes the locals through JogDbAdapter on Save and on every
 * onPause, so Cancel first reloads the locals from the preferences stored at first open.
 */
package com.bribero.jogtracker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.FeatureSet;
import com.bribero.jogtracker.fragment.SingleChoiceDialogFragment;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;

import java.util.ArrayList;

public class AnnouncementPreferencesActivity extends AppCompatActivity
        implements PreferenceChangeListener,
        SingleChoiceDialogFragment.OnFragmentInteractionListener {

    /**
     * Opened in onCreate and closed in onDestroy; every preferences read and write on this screen
     * goes through it.
     */
    private JogDbAdapter mDbHelper;

    /**
     * The working preferences object: saveChanges writes the locals into it and persists it,
     * onPreferencesChanged replaces it with a fresh fetch, and its isDisplayKm picks the metric or
     * imperial labels for distance choices.
     */
    private Preferences mPreferences;
    // The preferences as stored when the screen was first opened, whose values Cancel puts back.
    private Preferences mStoredPreferences;

    // Constants.
    private static final int[] ANNOUNCE_TDSP_BY_TIME_INTERVALS = {0, 30, 60, 90, 120, 300, 600};
    /**
     * Like the seconds table, this one gives the value for each choice position: position i in a
     * dialog's list maps to entry i. Both tables must keep the same length and order as the seven
     * labels built in getAnnounceTDSPItemNames and getAnnounceTDSPUnitsItemNames. Entry 0, the
     * value 0, is the one labelled never.
     */
    private static final float[] ANNOUNCE_TDSP_BY_DIST_INTERVALS = {0.0f, 0.25f, 0.5f, 1.0f, 1.5f, 2.0f, 5.0f};

    /**
     * Dialog IDs are passed to SingleChoiceDialogFragment and read back with getDialogID. This
     * tells onSingleChoiceItemClick which local field and which table a chosen position belongs
     * to. They only need to be distinct from one another and to match the cases in doShowDialog.
     */
    private static final int ANNOUNCE_TIME_BY_TIME_DIALOG_ID = 0;
    private static final int ANNOUNCE_TIME_BY_DIST_DIALOG_ID = 1;
    private static final int ANNOUNCE_DISTANCE_BY_TIME_DIALOG_ID = 2;
    private static final int ANNOUNCE_DISTANCE_BY_DIST_DIALOG_ID = 3;
    private static final int ANNOUNCE_SPEED_BY_TIME_DIALOG_ID = 4;
    private static final int ANNOUNCE_SPEED_BY_DIST_DIALOG_ID = 5;
    private static final int ANNOUNCE_PACE_BY_TIME_DIALOG_ID = 6;
    private static final int ANNOUNCE_PACE_BY_DIST_DIALOG_ID = 7;
    private static final int ANNOUNCE_HEART_RATE_BY_TIME_DIALOG_ID = 8;
    private static final int ANNOUNCE_HEART_RATE_BY_DIST_DIALOG_ID = 9;

    // Local values.
    private boolean localUseAnnouncements = true;
    /**
     * Working copies edited on screen. These defaults are overwritten in onCreate, from
     * mPreferences or from the saved instance state, before anything displays them. Fields ending
     * in Seconds take values from the seconds table, and fields ending in Units take values from
     * the distance table.
     */
    private int localAnnounceTimeIntervalSeconds = 60;
    private float localAnnounceTimeIntervalUnits = 0;
    private int localAnnounceDistanceIntervalSeconds = 60;
    private float localAnnounceDistanceIntervalUnits = 0;
    private int localAnnounceSpeedIntervalSeconds = 0;
    private float localAnnounceSpeedIntervalUnits = 0;
    private int localAnnouncePaceIntervalSeconds = 0;
    private float localAnnouncePaceIntervalUnits = 0;
    private int localAnnounceHeartRateIntervalSeconds = 0;
    private float localAnnounceHeartRateIntervalUnits = 0;

    // List item positions.
    private static int LIST_ITEM_ANNOUNCEMENTS;
    /**
     * Row models in display order. The adapter is built on this same list, so updateLocalDisplay
     * edits entries in place and only has to notify the adapter afterwards.
     */
    private final ArrayList<ListItem> listItems = new ArrayList<>();

    /**
     * Row positions are static, so all instances share them. The starting values match the layout
     * with the distance feature on: 0 switch, 1 header, 2 to 6 by time, 7 header, 8 to 12 by
     * distance. createListItems reassigns each of them before use.
     */
    private static int LIST_ITEM_ANNOUNCE_TIME_BY_TIME = 2;
    private static int LIST_ITEM_ANNOUNCE_TIME_BY_DIST = 8;

    private static int LIST_ITEM_ANNOUNCE_DISTANCE_BY_TIME = 3;
    private static int LIST_ITEM_ANNOUNCE_DISTANCE_BY_DIST = 9;

    private static int LIST_ITEM_ANNOUNCE_SPEED_BY_TIME = 4;
    private static int LIST_ITEM_ANNOUNCE_SPEED_BY_DIST = 10;

    private static int LIST_ITEM_ANNOUNCE_PACE_BY_TIME = 5;
    private static int LIST_ITEM_ANNOUNCE_PACE_BY_DIST = 11;

    private static int LIST_ITEM_ANNOUNCE_HEART_RATE_BY_TIME = 6;
    private static int LIST_ITEM_ANNOUNCE_HEART_RATE_BY_DIST = 12;

    /**
     * Set once onSaveInstanceState runs and cleared in onStart. While it is set, doShowDialog
     * shows nothing, because the support FragmentManager throws IllegalStateException when a
     * fragment is shown after state saving.
     */
    private boolean mInstanceStateSaved = false;

    /**
     * Unregisters before closing the adapter, so a later onPreferencesChanged can't call
     * fetchOrCreatePreferences on the closed database.
     */
    @Override
    public void onDestroy() {
        // Remove this as a listener for changes to preferences.
        Preferences.removePreferenceChangeListener(this);

        mDbHelper.close();
        super.onDestroy();
    }

    /**
     * Dismissing the dialog leaves the local value and the display as they were.
     */
    @Override
    public void onSingleChoiceCancel(SingleChoiceDialogFragment dialog) {
        // Do nothing.
    }

    /**
     * The dialog ID picks the local field, and item indexes the seconds or units table. For
     * example, position 4 in the speed-by-time dialog sets localAnnounceSpeedIntervalSeconds to
     * 120, and position 1 in a by-distance dialog gives 0.25. Nothing is persisted here; the value
     * reaches the database only through saveChanges. An item outside 0 to 6 would throw
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onSingleChoiceItemClick(SingleChoiceDialogFragment dialog, int item) {
        if (dialog.getDialogID() == ANNOUNCE_TIME_BY_TIME_DIALOG_ID) {
            localAnnounceTimeIntervalSeconds = ANNOUNCE_TDSP_BY_TIME_INTERVALS[item];
        } else if (dialog.getDialogID() == ANNOUNCE_TIME_BY_DIST_DIALOG_ID) {
            localAnnounceTimeIntervalUnits = ANNOUNCE_TDSP_BY_DIST_INTERVALS[item];
        } else if (dialog.getDialogID() == ANNOUNCE_DISTANCE_BY_TIME_DIALOG_ID) {
            localAnnounceDistanceIntervalSeconds = ANNOUNCE_TDSP_BY_TIME_INTERVALS[item];
        } else if (dialog.getDialogID() == ANNOUNCE_DISTANCE_BY_DIST_DIALOG_ID) {
            localAnnounceDistanceIntervalUnits = ANNOUNCE_TDSP_BY_DIST_INTERVALS[item];
        } else if (dialog.getDialogID() == ANNOUNCE_SPEED_BY_TIME_DIALOG_ID) {
            localAnnounceSpeedIntervalSeconds = ANNOUNCE_TDSP_BY_TIME_INTERVALS[item];
        } else if (dialog.getDialogID() == ANNOUNCE_SPEED_BY_DIST_DIALOG_ID) {
            localAnnounceSpeedIntervalUnits = ANNOUNCE_TDSP_BY_DIST_INTERVALS[item];
        } else if (dialog.getDialogID() == ANNOUNCE_PACE_BY_TIME_DIALOG_ID) {
            localAnnouncePaceIntervalSeconds = ANNOUNCE_TDSP_BY_TIME_INTERVALS[item];
        } else if (dialog.getDialogID() == ANNOUNCE_PACE_BY_DIST_DIALOG_ID) {
            localAnnouncePaceIntervalUnits = ANNOUNCE_TDSP_BY_DIST_INTERVALS[item];
        } else if (dialog.getDialogID() == ANNOUNCE_HEART_RATE_BY_TIME_DIALOG_ID) {
            localAnnounceHeartRateIntervalSeconds = ANNOUNCE_TDSP_BY_TIME_INTERVALS[item];
        } else if (dialog.getDialogID() == ANNOUNCE_HEART_RATE_BY_DIST_DIALOG_ID) {
            localAnnounceHeartRateIntervalUnits = ANNOUNCE_TDSP_BY_DIST_INTERVALS[item];
        }
        // Refreshes all rows so the changed row shows its new label at once.
        updateLocalDisplay();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        setWindowInsets();

        mDbHelper = new JogDbAdapter(this);
        mDbHelper.open();
        // mPreferences must be loaded before createListItems reads getUseAnnouncements and before
        // getAnnounceTDSPUnitsItemNames reads isDisplayKm.
        mPreferences = mDbHelper.fetchOrCreatePreferences();
        // Add this as a listener for changes to preferences.
        Preferences.addPreferenceChangeListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo);
        }

        // Builds the rows and sets the static positions before the adapter and the click listener,
        // which both depend on them, are attached.
        createListItems();

        final ListView itemList = (ListView) findViewById(R.id.pref_lvMain);
        // The adapter wraps listItems itself rather than a separate list, which is what lets
        // updateLocalDisplay edit rows in place.
        itemList.setAdapter(new ListItemAdapter(this, R.layout.preferences_item, listItems));
        itemList.setOnItemClickListener(mListItemClickListener);

        final Button saveButton = (Button) findViewById(R.id.preferences_saveButton);
        saveButton.setOnClickListener(mSaveClickListener);

        final Button cancelButton = (Button) findViewById(R.id.preferences_cancelButton);
        cancelButton.setOnClickListener(mCancelClickListener);

        // Load local values.
        if (savedInstanceState == null) {
            // First open: the locals come from mPreferences, and the snapshot Cancel restores is
            // taken by its own fetch before any onPause has written edits.
            loadLocalsFromPreferences();
            mStoredPreferences = mDbHelper.fetchOrCreatePreferences();
        } else {
            // Recreated activity: the locals and the Cancel snapshot come from the bundle written
            // in onSaveInstanceState, under the same keys. The snapshot must not be fetched again
            // here, since onPause has already written the edited values to the database.
            localUseAnnouncements = savedInstanceState.getBoolean("localUseAnnouncements");
            localAnnounceTimeIntervalSeconds = savedInstanceState.getInt("localAnnounceTimeIntervalSeconds");
            localAnnounceTimeIntervalUnits = savedInstanceState.getFloat("localAnnounceTimeIntervalUnits");
            localAnnounceDistanceIntervalSeconds = savedInstanceState.getInt("localAnnounceDistanceIntervalSeconds");
            localAnnounceDistanceIntervalUnits = savedInstanceState.getFloat("localAnnounceDistanceIntervalUnits");
            localAnnounceSpeedIntervalSeconds = savedInstanceState.getInt("localAnnounceSpeedIntervalSeconds");
            localAnnounceSpeedIntervalUnits = savedInstanceState.getFloat("localAnnounceSpeedIntervalUnits");
            localAnnouncePaceIntervalSeconds = savedInstanceState.getInt("localAnnouncePaceIntervalSeconds");
            localAnnouncePaceIntervalUnits = savedInstanceState.getFloat("localAnnouncePaceIntervalUnits");
            localAnnounceHeartRateIntervalSeconds = savedInstanceState.getInt("localAnnounceHeartRateIntervalSeconds");
            localAnnounceHeartRateIntervalUnits = savedInstanceState.getFloat("localAnnounceHeartRateIntervalUnits");
            // The cast relies on onSaveInstanceState having stored a Preferences under this key.
            mStoredPreferences = (Preferences) savedInstanceState.getSerializable("storedPreferences");
        }

        // Display the settings.
        displayPreferences();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing the flag here allows dialogs again once the activity is restarted after its
        // state was saved.
        mInstanceStateSaved = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the locals each time the screen leaves the foreground, including after Save and
        // Cancel call finish. That is why Cancel resets the locals instead of skipping the save.
        saveChanges();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Set first so doShowDialog refuses dialogs from this point on.
        mInstanceStateSaved = true;
        super.onSaveInstanceState(outState);
        outState.putBoolean("localUseAnnouncements", localUseAnnouncements);
        outState.putInt("localAnnounceTimeIntervalSeconds", localAnnounceTimeIntervalSeconds);
        outState.putFloat("localAnnounceTimeIntervalUnits", localAnnounceTimeIntervalUnits);
        outState.putInt("localAnnounceDistanceIntervalSeconds", localAnnounceDistanceIntervalSeconds);
        outState.putFloat("localAnnounceDistanceIntervalUnits", localAnnounceDistanceIntervalUnits);
        outState.putInt("localAnnounceSpeedIntervalSeconds", localAnnounceSpeedIntervalSeconds);
        outState.putFloat("localAnnounceSpeedIntervalUnits", localAnnounceSpeedIntervalUnits);
        outState.putInt("localAnnouncePaceIntervalSeconds", localAnnouncePaceIntervalSeconds);
        outState.putFloat("localAnnouncePaceIntervalUnits", localAnnouncePaceIntervalUnits);
        outState.putInt("localAnnounceHeartRateIntervalSeconds", localAnnounceHeartRateIntervalSeconds);
        outState.putFloat("localAnnounceHeartRateIntervalUnits", localAnnounceHeartRateIntervalUnits);
        // The snapshot is stored whole so a recreated activity can still cancel back to the values
        // from the first open.
        outState.putSerializable("storedPreferences", mStoredPreferences);
    }

    /**
     * Called through the listener registered in onCreate. Only mPreferences is refreshed; the
     * locals and the screen keep their current edits, which the next saveChanges writes into the
     * new object.
     */
    @Override
    public void onPreferencesChanged() {
        // Fetch the preferences object.
        mPreferences = mDbHelper.fetchOrCreatePreferences();
    }

    /**
     * Maps a tapped row to its dialog with if/else, because the positions are static fields set at
     * run time and can't serve as switch case constants. The switch row and the header rows match
     * no branch and open nothing. A position of -1 never equals a real row.
     */
    private final AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (position == LIST_ITEM_ANNOUNCE_TIME_BY_TIME) {
                doShowDialog(ANNOUNCE_TIME_BY_TIME_DIALOG_ID);
            } else if (position == LIST_ITEM_ANNOUNCE_TIME_BY_DIST) {
                doShowDialog(ANNOUNCE_TIME_BY_DIST_DIALOG_ID);
            } else if (position == LIST_ITEM_ANNOUNCE_DISTANCE_BY_TIME) {
                doShowDialog(ANNOUNCE_DISTANCE_BY_TIME_DIALOG_ID);
            } else if (position == LIST_ITEM_ANNOUNCE_DISTANCE_BY_DIST) {
                doShowDialog(ANNOUNCE_DISTANCE_BY_DIST_DIALOG_ID);
            } else if (position == LIST_ITEM_ANNOUNCE_SPEED_BY_TIME) {
                doShowDialog(ANNOUNCE_SPEED_BY_TIME_DIALOG_ID);
            } else if (position == LIST_ITEM_ANNOUNCE_SPEED_BY_DIST) {
                doShowDialog(ANNOUNCE_SPEED_BY_DIST_DIALOG_ID);
            } else if (position == LIST_ITEM_ANNOUNCE_PACE_BY_TIME) {
                doShowDialog(ANNOUNCE_PACE_BY_TIME_DIALOG_ID);
            } else if (position == LIST_ITEM_ANNOUNCE_PACE_BY_DIST) {
                doShowDialog(ANNOUNCE_PACE_BY_DIST_DIALOG_ID);
            } else if (position == LIST_ITEM_ANNOUNCE_HEART_RATE_BY_TIME) {
                doShowDialog(ANNOUNCE_HEART_RATE_BY_TIME_DIALOG_ID);
            } else if (position == LIST_ITEM_ANNOUNCE_HEART_RATE_BY_DIST) {
                doShowDialog(ANNOUNCE_HEART_RATE_BY_DIST_DIALOG_ID);
            }
        }
    };

    /**
     * Save persists at once, reports RESULT_OK and finishes; the onPause that follows writes the
     * same locals again.
     */
    private final View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveChanges();
            setResult(RESULT_OK);
            finish();
        }
    };

    private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // onPause saves the local values, so they are put back to the ones stored when the
            // screen was first opened, and the following onPause writes those.
            Preferences edited = mPreferences;
            // loadLocalsFromPreferences always reads mPreferences, so it is pointed at the
            // snapshot only for that call. It is then restored so onPause writes into the working
            // object and leaves the snapshot alone.
            mPreferences = mStoredPreferences;
            loadLocalsFromPreferences();
            mPreferences = edited;
            final Bundle bundle = new Bundle();
            // The result carries the working preferences object as it stands now; the reset locals
            // are written into it only by the onPause that follows finish.
            bundle.putSerializable("Preferences", mPreferences);

            final Intent preferences = new Intent();
            preferences.putExtras(bundle);
            setResult(RESULT_CANCELED, preferences);
            finish();
        }
    };

    /**
     * Only the switch row's check box gets this listener (see getView). Toggling changes only the
     * local value, and updateLocalDisplay then brings checkBoxChecked and the subtitle in line
     * with it.
     */
    private final View.OnClickListener mAnnouncementsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggle local use announcements value when the use announcement check box is clicked.
            localUseAnnouncements = !localUseAnnouncements;
            updateLocalDisplay();
        }
    };

    /**
     * Rewrites every row model from the locals, then asks the adapter to redraw. For each
     * interval, an index helper finds the local value in its table. An index above 0 shows that
     * label; 0 (value 0) or -1 (value not in the table) shows a never text. For example, pace
     * seconds 90 gives index 3 and prefValues[3], while 45 gives -1 and never.
     */
    private void updateLocalDisplay() {
        ListItem tempItem;
        String[] prefValues;
        String[] prefUnits;
        int prefIndex;

        // Display value for use announcements.
        tempItem = listItems.get(LIST_ITEM_ANNOUNCEMENTS);
        tempItem.checkBoxChecked = localUseAnnouncements;
        if (localUseAnnouncements) {
            tempItem.subTitle = getString(R.string.enabled);
        } else {
            tempItem.subTitle = getString(R.string.disabled);
        }

        // Display values for announce time prompts.
        prefValues = getAnnounceTDSPItemNames();
        // Both label arrays are rebuilt on each call; label i matches table entry i, so the
        // helpers' results index them directly.
        prefUnits = getAnnounceTDSPUnitsItemNames();

        tempItem = listItems.get(LIST_ITEM_ANNOUNCE_TIME_BY_TIME);
        prefIndex = announceTimeToItemIndex();
        // Index 0 is handled here instead of by prefValues[0], so that with both sections shown
        // the by-time rows can say never by time.
        if (prefIndex > 0) {
            tempItem.subTitle = prefValues[prefIndex];
        } else {
            if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
                tempItem.subTitle = getString(R.string.neverByTime);
            } else {
                tempItem.subTitle = getString(R.string.never);
            }
        }

        // By-distance rows exist only with the distance feature. Otherwise createListItems sets
        // their positions to -1, and this check skips them, since get(-1) would throw.
        if (LIST_ITEM_ANNOUNCE_TIME_BY_DIST >= 0) {
            tempItem = listItems.get(LIST_ITEM_ANNOUNCE_TIME_BY_DIST);
            prefIndex = announceTimeUnitsToItemIndex();
            if (prefIndex > 0) {
                tempItem.subTitle = prefUnits[prefIndex];
            } else {
                if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
                    tempItem.subTitle = getString(R.string.neverByDistance);
                } else {
                    tempItem.subTitle = getString(R.string.never);
                }
            }
        }

        // Display values for announce distance prompts.
        tempItem = listItems.get(LIST_ITEM_ANNOUNCE_DISTANCE_BY_TIME);
        // Same pattern as the time rows, for the distance interval.
        prefIndex = announceDistanceToItemIndex();
        if (prefIndex > 0) {
            tempItem.subTitle = prefValues[prefIndex];
        } else {
            if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
                tempItem.subTitle = getString(R.string.neverByTime);
            } else {
                tempItem.subTitle = getString(R.string.never);
            }
        }

        if (LIST_ITEM_ANNOUNCE_DISTANCE_BY_DIST >= 0) {
            tempItem = listItems.get(LIST_ITEM_ANNOUNCE_DISTANCE_BY_DIST);
            prefIndex = announceDistanceUnitsToItemIndex();
            if (prefIndex > 0) {
                tempItem.subTitle = prefUnits[prefIndex];
            } else {
                if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
                    tempItem.subTitle = getString(R.string.neverByDistance);
                } else {
                    tempItem.subTitle = getString(R.string.never);
                }
            }
        }

        // Display values for announce speed prompts.
        tempItem = listItems.get(LIST_ITEM_ANNOUNCE_SPEED_BY_TIME);
        // Same pattern for the speed interval.
        prefIndex = announceSpeedToItemIndex();
        if (prefIndex > 0) {
            tempItem.subTitle = prefValues[prefIndex];
        } else {
            if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
                tempItem.subTitle = getString(R.string.neverByTime);
            } else {
                tempItem.subTitle = getString(R.string.never);
            }
        }

        if (LIST_ITEM_ANNOUNCE_SPEED_BY_DIST >= 0) {
            tempItem = listItems.get(LIST_ITEM_ANNOUNCE_SPEED_BY_DIST);
            prefIndex = announceSpeedUnitsToItemIndex();
            if (prefIndex > 0) {
                tempItem.subTitle = prefUnits[prefIndex];
            } else {
                if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
                    tempItem.subTitle = getString(R.string.neverByDistance);
                } else {
                    tempItem.subTitle = getString(R.string.never);
                }
            }
        }

        // Display values for announce pace prompts.
        tempItem = listItems.get(LIST_ITEM_ANNOUNCE_PACE_BY_TIME);
        // Same pattern for the pace interval.
        prefIndex = announcePaceToItemIndex();
        if (prefIndex > 0) {
            tempItem.subTitle = prefValues[prefIndex];
        } else {
            if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
                tempItem.subTitle = getString(R.string.neverByTime);
            } else {
                tempItem.subTitle = getString(R.string.never);
            }
        }

        if (LIST_ITEM_ANNOUNCE_PACE_BY_DIST >= 0) {
            tempItem = listItems.get(LIST_ITEM_ANNOUNCE_PACE_BY_DIST);
            prefIndex = announcePaceUnitsToItemIndex();
            if (prefIndex > 0) {
                tempItem.subTitle = prefUnits[prefIndex];
            } else {
                if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
                    tempItem.subTitle = getString(R.string.neverByDistance);
                } else {
                    tempItem.subTitle = getString(R.string.never);
                }
            }
        }

        // Display values for announce heart rate prompts.
        tempItem = listItems.get(LIST_ITEM_ANNOUNCE_HEART_RATE_BY_TIME);
        // Same pattern for the heart-rate interval; its by-distance row is the last one in the
        // list.
        prefIndex = announceHeartRateToItemIndex();
        if (prefIndex > 0) {
            tempItem.subTitle = prefValues[prefIndex];
        } else {
            if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
                tempItem.subTitle = getString(R.string.neverByTime);
            } else {
                tempItem.subTitle = getString(R.string.never);
            }
        }

        if (LIST_ITEM_ANNOUNCE_HEART_RATE_BY_DIST >= 0) {
            tempItem = listItems.get(LIST_ITEM_ANNOUNCE_HEART_RATE_BY_DIST);
            prefIndex = announceHeartRateUnitsToItemIndex();
            if (prefIndex > 0) {
                tempItem.subTitle = prefUnits[prefIndex];
            } else {
                if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
                    tempItem.subTitle = getString(R.string.neverByDistance);
                } else {
                    tempItem.subTitle = getString(R.string.never);
                }
            }
        }

        // The adapter is looked up from the ListView each time; onCreate set a ListItemAdapter, an
        // ArrayAdapter, so the cast holds. Without notifyDataSetChanged the edited models would
        // not be redrawn.
        final ListView itemList = (ListView) findViewById(R.id.pref_lvMain);
        final ArrayAdapter adapter = (ArrayAdapter) itemList.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Used for the first display in onCreate. It draws from the locals, so they must be loaded
     * before it runs.
     */
    private void displayPreferences() {
        updateLocalDisplay();
    }

    /**
     * Appends rows in display order and records each clickable row's position in the static
     * fields, counting with prefNum. prefNum must always equal the number of rows added so far.
     * With the distance feature: 0 switch, 1 header, 2 to 6 by time, 7 header, 8 to 12 by
     * distance. Without it: 0 switch, 1 to 5 by time, and the by-distance positions are -1.
     * Subtitles start empty for updateLocalDisplay to fill.
     */
    private void createListItems() {
        ListItem item;

        LIST_ITEM_ANNOUNCEMENTS = 0;
        item = new ListItem();
        item.title = getString(R.string.prefTitle_useAnnouncements);
        item.subTitle = "";
        item.checkBoxVisible = true;
        // Starting check state from mPreferences; updateLocalDisplay replaces it with the local
        // value, which can differ after a restore.
        item.checkBoxChecked = mPreferences.getUseAnnouncements();
        item.moreImageVisible = false;
        listItems.add(item);

        // Voice prompts by time.
        int prefNum = 1;
        // A section header row has no check box, no more image, its own background and no click
        // action. It still takes a position, hence the extra increment.
        if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
            item = new ListItem();
            item.title = getString(R.string.announceByTimeTitle);
            item.subTitle = "";
            item.checkBoxVisible = false;
            item.moreImageVisible = false;
            item.useDefaultBackgroundColor = false;
            item.backgroundColor = Color.rgb(112, 138, 158);
            listItems.add(item);
            ++prefNum;
        }
        LIST_ITEM_ANNOUNCE_TIME_BY_TIME = prefNum;
        // Each position is assigned before its row is added, so it equals that row's index in
        // listItems.
        ++prefNum;
        item = new ListItem();
        item.title = getString(R.string.announceTimePrompt);
        item.subTitle = "";
        item.checkBoxVisible = false;
        item.moreImageVisible = true;
        listItems.add(item);

        LIST_ITEM_ANNOUNCE_DISTANCE_BY_TIME = prefNum;
        ++prefNum;
        item = new ListItem();
        item.title = getString(R.string.announceDistancePrompt);
        item.subTitle = "";
        item.checkBoxVisible = false;
        item.moreImageVisible = true;
        listItems.add(item);

        LIST_ITEM_ANNOUNCE_SPEED_BY_TIME = prefNum;
        ++prefNum;
        item = new ListItem();
        item.title = getString(R.string.announceSpeedPrompt);
        item.subTitle = "";
        item.checkBoxVisible = false;
        item.moreImageVisible = true;
        listItems.add(item);

        LIST_ITEM_ANNOUNCE_PACE_BY_TIME = prefNum;
        ++prefNum;
        item = new ListItem();
        item.title = getString(R.string.announcePacePrompt);
        item.subTitle = "";
        item.checkBoxVisible = false;
        item.moreImageVisible = true;
        listItems.add(item);

        LIST_ITEM_ANNOUNCE_HEART_RATE_BY_TIME = prefNum;
        ++prefNum;
        item = new ListItem();
        item.title = getString(R.string.announceHeartRatePrompt);
        item.subTitle = "";
        item.checkBoxVisible = false;
        item.moreImageVisible = true;
        listItems.add(item);

        // Add additional preferences if voice prompts by distance is enabled.
        if (FeatureSet.isVoicePromptByDistanceUnitsAvailable()) {
            item = new ListItem();
            item.title = getString(R.string.announceByDistanceTitle);
            item.subTitle = "";
            item.checkBoxVisible = false;
            item.moreImageVisible = false;
            item.useDefaultBackgroundColor = false;
            item.backgroundColor = Color.rgb(112, 138, 158);
            listItems.add(item);
            // Steps past the second header's position, taking prefNum from 7 to 8.
            ++prefNum;

            LIST_ITEM_ANNOUNCE_TIME_BY_DIST = prefNum;
            ++prefNum;
            item = new ListItem();
            item.title = getString(R.string.announceTimePrompt);
            item.subTitle = "";
            item.checkBoxVisible = false;
            item.moreImageVisible = true;
            listItems.add(item);

            LIST_ITEM_ANNOUNCE_DISTANCE_BY_DIST = prefNum;
            ++prefNum;
            item = new ListItem();
            item.title = getString(R.string.announceDistancePrompt);
            item.subTitle = "";
            item.checkBoxVisible = false;
            item.moreImageVisible = true;
            listItems.add(item);

            LIST_ITEM_ANNOUNCE_SPEED_BY_DIST = prefNum;
            ++prefNum;
            item = new ListItem();
            item.title = getString(R.string.announceSpeedPrompt);
            item.subTitle = "";
            item.checkBoxVisible = false;
            item.moreImageVisible = true;
            listItems.add(item);

            LIST_ITEM_ANNOUNCE_PACE_BY_DIST = prefNum;
            ++prefNum;
            item = new ListItem();
            item.title = getString(R.string.announcePacePrompt);
            item.subTitle = "";
            item.checkBoxVisible = false;
            item.moreImageVisible = true;
            listItems.add(item);

            // The last row needs no increment since nothing follows it.
            LIST_ITEM_ANNOUNCE_HEART_RATE_BY_DIST = prefNum;
            item = new ListItem();
            item.title = getString(R.string.announceHeartRatePrompt);
            item.subTitle = "";
            item.checkBoxVisible = false;
            item.moreImageVisible = true;
            listItems.add(item);
        } else {
            // -1 marks rows that don't exist; updateLocalDisplay tests for it, and no tapped
            // position can equal it.
            LIST_ITEM_ANNOUNCE_TIME_BY_DIST = -1;
            LIST_ITEM_ANNOUNCE_DISTANCE_BY_DIST = -1;
            LIST_ITEM_ANNOUNCE_SPEED_BY_DIST = -1;
            LIST_ITEM_ANNOUNCE_PACE_BY_DIST = -1;
            LIST_ITEM_ANNOUNCE_HEART_RATE_BY_DIST = -1;
        }
    }

    /**
     * Label i names entry i of ANNOUNCE_TDSP_BY_TIME_INTERVALS, and entry 0 is the never text for
     * value 0. The length of seven and the order must stay equal to that table, since the dialog
     * returns a position into it.
     */
    private String[] getAnnounceTDSPItemNames() {
        // Set up the array with the preference options.
        final String[] prefValues = new String[7];
        prefValues[0] = getString(R.string.never);
        prefValues[1] = getString(R.string.every) + " " + getString(R.string.thirtySeconds);
        prefValues[2] = getString(R.string.every) + " " + getString(R.string.sixtySeconds);
        prefValues[3] = getString(R.string.every) + " " + getString(R.string.ninetySeconds);
        prefValues[4] = getString(R.string.every) + " " + getString(R.string.twoMinutes);
        prefValues[5] = getString(R.string.every) + " " + getString(R.string.fiveMinutes);
        prefValues[6] = getString(R.string.every) + " " + getString(R.string.tenMinutes);

        return prefValues;
    }

    /**
     * Labels for ANNOUNCE_TDSP_BY_DIST_INTERVALS, worded as metric or imperial by
     * mPreferences.isDisplayKm. Only the wording changes; the stored numbers are the same for
     * both. The length and order must match that table.
     */
    private String[] getAnnounceTDSPUnitsItemNames() {
        // Set up the array with the preference options.
        final String[] prefUnits = new String[7];
        prefUnits[0] = getString(R.string.never);
        if (mPreferences.isDisplayKm()) {
            prefUnits[1] = getString(R.string.every) + " " + getString(R.string.quarterUnitsMetric);
            prefUnits[2] = getString(R.string.every) + " " + getString(R.string.halfUnitsMetric);
            prefUnits[3] = getString(R.string.every) + " " + getString(R.string.oneUnitsMetric);
            prefUnits[4] = getString(R.string.every) + " " + getString(R.string.oneAndHalfUnitsMetric);
            prefUnits[5] = getString(R.string.every) + " " + getString(R.string.twoUnitsMetric);
            prefUnits[6] = getString(R.string.every) + " " + getString(R.string.fiveUnitsMetric);
        } else {
            prefUnits[1] = getString(R.string.every) + " " + getString(R.string.quarterUnitsImperial);
            prefUnits[2] = getString(R.string.every) + " " + getString(R.string.halfUnitsImperial);
            prefUnits[3] = getString(R.string.every) + " " + getString(R.string.oneUnitsImperial);
            prefUnits[4] = getString(R.string.every) + " " + getString(R.string.oneAndHalfUnitsImperial);
            prefUnits[5] = getString(R.string.every) + " " + getString(R.string.twoUnitsImperial);
            prefUnits[6] = getString(R.string.every) + " " + getString(R.string.fiveUnitsImperial);
        }
        return prefUnits;
    }

    /**
     * Linear search for an exact match. It returns the value's position in the seconds table, or
     * -1 when the value is not one of the choices. The nine helpers below follow the same pattern,
     * each for its own local field and table.
     */
    private int announceTimeToItemIndex() {
        int index = 0;
        while (index < ANNOUNCE_TDSP_BY_TIME_INTERVALS.length) {
            if (localAnnounceTimeIntervalSeconds == ANNOUNCE_TDSP_BY_TIME_INTERVALS[index]) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Floats are compared with ==, so only a value equal to a table entry matches. Values set
     * through onSingleChoiceItemClick come straight from the table and always do.
     */
    private int announceTimeUnitsToItemIndex() {
        int index = 0;
        while (index < ANNOUNCE_TDSP_BY_DIST_INTERVALS.length) {
            if (localAnnounceTimeIntervalUnits == ANNOUNCE_TDSP_BY_DIST_INTERVALS[index]) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    private int announceDistanceToItemIndex() {
        int index = 0;
        while (index < ANNOUNCE_TDSP_BY_TIME_INTERVALS.length) {
            if (localAnnounceDistanceIntervalSeconds == ANNOUNCE_TDSP_BY_TIME_INTERVALS[index]) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    private int announceDistanceUnitsToItemIndex() {
        int index = 0;
        while (index < ANNOUNCE_TDSP_BY_DIST_INTERVALS.length) {
            if (localAnnounceDistanceIntervalUnits == ANNOUNCE_TDSP_BY_DIST_INTERVALS[index]) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Speed seconds against the seconds table; the result preselects the dialog and picks the
     * label.
     */
    private int announceSpeedToItemIndex() {
        int index = 0;
        while (index < ANNOUNCE_TDSP_BY_TIME_INTERVALS.length) {
            if (localAnnounceSpeedIntervalSeconds == ANNOUNCE_TDSP_BY_TIME_INTERVALS[index]) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    private int announceSpeedUnitsToItemIndex() {
        int index = 0;
        while (index < ANNOUNCE_TDSP_BY_DIST_INTERVALS.length) {
            if (localAnnounceSpeedIntervalUnits == ANNOUNCE_TDSP_BY_DIST_INTERVALS[index]) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Pace seconds against the seconds table, same contract.
     */
    private int announcePaceToItemIndex() {
        int index = 0;
        while (index < ANNOUNCE_TDSP_BY_TIME_INTERVALS.length) {
            if (localAnnouncePaceIntervalSeconds == ANNOUNCE_TDSP_BY_TIME_INTERVALS[index]) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    private int announcePaceUnitsToItemIndex() {
        int index = 0;
        while (index < ANNOUNCE_TDSP_BY_DIST_INTERVALS.length) {
            if (localAnnouncePaceIntervalUnits == ANNOUNCE_TDSP_BY_DIST_INTERVALS[index]) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    private int announceHeartRateToItemIndex() {
        int index = 0;
        while (index < ANNOUNCE_TDSP_BY_TIME_INTERVALS.length) {
            if (localAnnounceHeartRateIntervalSeconds == ANNOUNCE_TDSP_BY_TIME_INTERVALS[index]) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * As with the others, a -1 result goes unchanged to doShowDialog as the preselected position.
     */
    private int announceHeartRateUnitsToItemIndex() {
        int index = 0;
        while (index < ANNOUNCE_TDSP_BY_DIST_INTERVALS.length) {
            if (localAnnounceHeartRateIntervalUnits == ANNOUNCE_TDSP_BY_DIST_INTERVALS[index]) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Copies all eleven settings from whatever mPreferences currently refers to; the Cancel
     * listener relies on this by pointing mPreferences at the snapshot first.
     */
    private void loadLocalsFromPreferences() {
        localUseAnnouncements = mPreferences.getUseAnnouncements();
        localAnnounceTimeIntervalSeconds = mPreferences.getAnnounceTimeIntervalSeconds();
        localAnnounceTimeIntervalUnits = mPreferences.getAnnounceTimeIntervalUnits();
        localAnnounceDistanceIntervalSeconds = mPreferences.getAnnounceDistanceIntervalSeconds();
        localAnnounceDistanceIntervalUnits = mPreferences.getAnnounceDistanceIntervalUnits();
        localAnnounceSpeedIntervalSeconds = mPreferences.getAnnounceSpeedIntervalSeconds();
        localAnnounceSpeedIntervalUnits = mPreferences.getAnnounceSpeedIntervalUnits();
        localAnnouncePaceIntervalSeconds = mPreferences.getAnnouncePaceIntervalSeconds();
        localAnnouncePaceIntervalUnits = mPreferences.getAnnouncePaceIntervalUnits();
        localAnnounceHeartRateIntervalSeconds = mPreferences.getAnnounceHeartRateIntervalSeconds();
        localAnnounceHeartRateIntervalUnits = mPreferences.getAnnounceHeartRateIntervalUnits();
    }

    /**
     * Writes every local into mPreferences, then persists it with updatePreferences. The setters
     * must come before that call or the old values would be written. It runs on each onPause and
     * on Save.
     */
    private void saveChanges() {
        mPreferences.setUseAnnouncements(localUseAnnouncements);
        mPreferences.setAnnounceTimeIntervalSeconds(localAnnounceTimeIntervalSeconds);
        mPreferences.setAnnounceTimeIntervalUnits(localAnnounceTimeIntervalUnits);
        mPreferences.setAnnounceDistanceIntervalSeconds(localAnnounceDistanceIntervalSeconds);
        mPreferences.setAnnounceDistanceIntervalUnits(localAnnounceDistanceIntervalUnits);
        mPreferences.setAnnounceSpeedIntervalSeconds(localAnnounceSpeedIntervalSeconds);
        mPreferences.setAnnounceSpeedIntervalUnits(localAnnounceSpeedIntervalUnits);
        mPreferences.setAnnouncePaceIntervalSeconds(localAnnouncePaceIntervalSeconds);
        mPreferences.setAnnouncePaceIntervalUnits(localAnnouncePaceIntervalUnits);
        mPreferences.setAnnounceHeartRateIntervalSeconds(localAnnounceHeartRateIntervalSeconds);
        mPreferences.setAnnounceHeartRateIntervalUnits(localAnnounceHeartRateIntervalUnits);
        mDbHelper.updatePreferences(mPreferences);
    }

    /**
     * Builds the dialog for an ID from its title, the label list for its table and the current
     * position of the matching local, then shows it under the tag dialog. An ID with no case
     * leaves newFragment null, and nothing is shown.
     */
    private void doShowDialog(final int dialogID) {
        // Return immediately if the activity instance state has already been saved.
        if (mInstanceStateSaved || isFinishing()) return;

        final String tag = "dialog";
        DialogFragment newFragment = null;

        switch (dialogID) {
            case ANNOUNCE_TIME_BY_TIME_DIALOG_ID:
                newFragment = SingleChoiceDialogFragment.newInstance(
                        ANNOUNCE_TIME_BY_TIME_DIALOG_ID,
                        getString(R.string.announceTimeTitle),
                        getAnnounceTDSPItemNames(),
                        announceTimeToItemIndex());
                break;

            // By-distance dialogs use the units labels, worded by isDisplayKm as it is when the
            // dialog opens.
            case ANNOUNCE_TIME_BY_DIST_DIALOG_ID:
                newFragment = SingleChoiceDialogFragment.newInstance(
                        ANNOUNCE_TIME_BY_DIST_DIALOG_ID,
                        getString(R.string.announceTimeTitle),
                        getAnnounceTDSPUnitsItemNames(),
                        announceTimeUnitsToItemIndex());
                break;

            case ANNOUNCE_DISTANCE_BY_TIME_DIALOG_ID:
                newFragment = SingleChoiceDialogFragment.newInstance(
                        ANNOUNCE_DISTANCE_BY_TIME_DIALOG_ID,
                        getString(R.string.announceDistanceTitle),
                        getAnnounceTDSPItemNames(),
                        announceDistanceToItemIndex());
                break;

            case ANNOUNCE_DISTANCE_BY_DIST_DIALOG_ID:
                newFragment = SingleChoiceDialogFragment.newInstance(
                        ANNOUNCE_DISTANCE_BY_DIST_DIALOG_ID,
                        getString(R.string.announceDistanceTitle),
                        getAnnounceTDSPUnitsItemNames(),
                        announceDistanceUnitsToItemIndex());
                break;

            case ANNOUNCE_SPEED_BY_TIME_DIALOG_ID:
                newFragment = SingleChoiceDialogFragment.newInstance(
                        ANNOUNCE_SPEED_BY_TIME_DIALOG_ID,
                        getString(R.string.announceSpeedTitle),
                        getAnnounceTDSPItemNames(),
                        announceSpeedToItemIndex());
                break;

            case ANNOUNCE_SPEED_BY_DIST_DIALOG_ID:
                newFragment = SingleChoiceDialogFragment.newInstance(
                        ANNOUNCE_SPEED_BY_DIST_DIALOG_ID,
                        getString(R.string.announceSpeedTitle),
                        getAnnounceTDSPUnitsItemNames(),
                        announceSpeedUnitsToItemIndex());
                break;

            case ANNOUNCE_PACE_BY_TIME_DIALOG_ID:
                newFragment = SingleChoiceDialogFragment.newInstance(
                        ANNOUNCE_PACE_BY_TIME_DIALOG_ID,
                        getString(R.string.announcePaceTitle),
                        getAnnounceTDSPItemNames(),
                        announcePaceToItemIndex());
                break;

            case ANNOUNCE_PACE_BY_DIST_DIALOG_ID:
                newFragment = SingleChoiceDialogFragment.newInstance(
                        ANNOUNCE_PACE_BY_DIST_DIALOG_ID,
                        getString(R.string.announcePaceTitle),
                        getAnnounceTDSPUnitsItemNames(),
                        announcePaceUnitsToItemIndex());
                break;

            case ANNOUNCE_HEART_RATE_BY_TIME_DIALOG_ID:
                newFragment = SingleChoiceDialogFragment.newInstance(
                        ANNOUNCE_HEART_RATE_BY_TIME_DIALOG_ID,
                        getString(R.string.announceHeartRateTitle),
                        getAnnounceTDSPItemNames(),
                        announceHeartRateToItemIndex());
                break;

            case ANNOUNCE_HEART_RATE_BY_DIST_DIALOG_ID:
                newFragment = SingleChoiceDialogFragment.newInstance(
                        ANNOUNCE_HEART_RATE_BY_DIST_DIALOG_ID,
                        getString(R.string.announceHeartRateTitle),
                        getAnnounceTDSPUnitsItemNames(),
                        announceHeartRateUnitsToItemIndex());
                break;
        }

        if (newFragment != null) newFragment.show(getSupportFragmentManager(), tag);
    }

    /**
     * Row model read by ListItemAdapter.getView. useDefaultBackgroundColor false with a
     * backgroundColor marks a section header.
     */
    private class ListItem {
        String title;
        String subTitle;
        boolean checkBoxVisible;
        boolean checkBoxChecked;
        boolean moreImageVisible;
        boolean useDefaultBackgroundColor = true;
        int backgroundColor = 0;
    }

    /**
     * Binds ListItem models to the preferences_item layout, reusing convertView whenever the
     * ListView supplies one.
     */
    private class ListItemAdapter extends ArrayAdapter<ListItem> {

        private final ArrayList<ListItem> items;

        ListItemAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps the state of the row it last showed, so every attribute below
            // is set on each call rather than only when it differs from the layout default.
            View v = convertView;
            if (v == null) {
                final LayoutInflater inflater = getLayoutInflater();
                // Inflated with a null parent, so the item root's layout parameters are not
                // resolved against the ListView.
                v = inflater.inflate(R.layout.preferences_item, null);
            }
            final ListItem listItem = items.get(position);

            if (listItem != null) {
                final RelativeLayout container = (RelativeLayout) v.findViewById(R.id.pref_item_lytContainer);
                final TextView txtTitle = (TextView) v.findViewById(R.id.pref_item_txtTitle);
                final TextView txtSubtitle = (TextView) v.findViewById(R.id.pref_item_txtSubtitle);
                final CheckBox chkCheckBox = (CheckBox) v.findViewById(R.id.pref_item_chkCheckBox);
                final ImageView imgMore = (ImageView) v.findViewById(R.id.pref_item_imgMore);

                txtTitle.setText(listItem.title);
                txtSubtitle.setText(listItem.subTitle);

                if (listItem.checkBoxVisible) chkCheckBox.setVisibility(View.VISIBLE);
                else chkCheckBox.setVisibility(View.GONE);
                chkCheckBox.setChecked(listItem.checkBoxChecked);
                // Only the switch row's box toggles localUseAnnouncements. The listener is cleared
                // on other rows so a recycled switch view doesn't carry it elsewhere.
                if (position == LIST_ITEM_ANNOUNCEMENTS) chkCheckBox.setOnClickListener(mAnnouncementsClickListener);
                else chkCheckBox.setOnClickListener(null);

                if (listItem.moreImageVisible) imgMore.setVisibility(View.VISIBLE);
                else imgMore.setVisibility(View.GONE);

                // Header rows use their own color. Every other row sets rgb(48, 48, 48)
                // explicitly, so a recycled header view does not keep the header color.
                if (!listItem.useDefaultBackgroundColor) container.setBackgroundColor(listItem.backgroundColor);
                else container.setBackgroundColor(Color.rgb(48, 48, 48));
            }
            return v;
        }
    }

    /**
     * Pads the root layout by the system-bar and display-cutout insets so content is not drawn
     * under them. The padding is applied only on API 29 (Q) and up. On every version the insets
     * are returned as consumed, so child views never receive them.
     */
    private void setWindowInsets() {
        // Set window insets for the root layout.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.preferences_root_layout), (v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final androidx.core.graphics.Insets systemBarsAndCutout = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                // toPlatformInsets yields android.graphics.Insets, which exists only from API 29;
                // this is one reason the version check wraps this call.
                v.setPadding(
                        systemBarsAndCutout.toPlatformInsets().left,
                        systemBarsAndCutout.toPlatformInsets().top,
                        systemBarsAndCutout.toPlatformInsets().right,
                        systemBarsAndCutout.toPlatformInsets().bottom);
            }
            return WindowInsetsCompat.CONSUMED;
        });
    }
}

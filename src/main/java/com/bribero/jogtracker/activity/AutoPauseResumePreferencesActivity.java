package com.bribero.jogtracker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bribero.jogtracker.R;
import com.bribero.jogtracker.fragment.SingleChoiceDialogFragment;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;

import java.util.ArrayList;

/**
 * Edits the auto pause/resume settings on a local copy (the local* fields). The copy is written to
 * Preferences and the database by saveChanges.
 */
public class AutoPauseResumePreferencesActivity extends AppCompatActivity implements PreferenceChangeListener,
    SingleChoiceDialogFragment.OnFragmentInteractionListener {

  private static final int AUTO_PAUSE_DIALOG_ID = 0;
  private static final int   AUTO_RESUME_DIALOG_ID = 1;
  private        Preferences mPreferences;
  // The preferences as stored when the screen was first opened, whose values Cancel puts back.
  private        Preferences mStoredPreferences;

  // List items
  private static int LIST_ITEM_AUTO_PR = 0;
  private static int LIST_ITEM_AUTO_PAUSE = 1;
  private static int LIST_ITEM_AUTO_RESUME = 2;

  /** The valid intervals, in seconds, for use in auto-pause/resume.
   */
  private static final int[] AUTO_PR_INTERVALS =
      new int[]{ 0, 5 /*seconds*/, 10, 15, 30, 45, 60 };

  private boolean  localUseAutoPauseResume;
  private int      localAutoPauseIntervalSeconds;
  private int      localAutoResumeIntervalSeconds;

  private final ArrayList<ListItem> listItems = new ArrayList<>();
  private JogDbAdapter mDbHelper;
  private boolean      mInstanceStateSaved;

  /**
   * These defaults are replaced in onCreate, either from the database or from the saved instance
   * state.
   */
  public AutoPauseResumePreferencesActivity() {

    this.localUseAutoPauseResume = false;
    this.localAutoPauseIntervalSeconds  = 0;
    this.localAutoResumeIntervalSeconds = 0;
    this.mInstanceStateSaved            = false;

  }

  private final AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Row 0 is not handled here; its setting changes through its checkbox listener.
      if (position == LIST_ITEM_AUTO_PAUSE) {
        doShowDialog(AUTO_PAUSE_DIALOG_ID);
      } else if (position == LIST_ITEM_AUTO_RESUME) {
        doShowDialog(AUTO_RESUME_DIALOG_ID);
      }
    }
  };

  private final View.OnClickListener mSaveClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      saveChanges();
      // Save returns RESULT_OK with no data; the caller reads the result from the database.
      setResult(Activity.RESULT_OK);
      finish();
    }
  };

  private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // onPause saves the local values, so they are put back to the ones stored when the screen
      // was first opened, and the following onPause writes those.
      Preferences edited = mPreferences;
      mPreferences = mStoredPreferences;
      loadLocalsFromPreferences();
      mPreferences = edited;

      Bundle        bundle = new Bundle();
      final Intent result = new Intent();

      // Put the current preferences in a Preferences object which is included in the response.
      bundle.putSerializable("Preferences", mPreferences);
      result.putExtras(bundle);

      setResult(Activity.RESULT_CANCELED, result);
      finish();
    }
  };

  // Listener for when clicking on the auto pause/resume => main level checkbox
  private final View.OnClickListener mAutoPauseResumeClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Toggle the displayed value of this local variable (not the real one) and then sync everything.
      localUseAutoPauseResume = !localUseAutoPauseResume;
      updateLocalDisplay();
    }
  };

  @Override
  public void onDestroy() {
    // Unregistered before the database adapter closes, so no change callback reaches this activity
    // after mDbHelper is closed.
    Preferences.removePreferenceChangeListener(this);
    mDbHelper.close();
    super.onDestroy();
  }

  @Override
  public void onPreferencesChanged() {
    // Only the backing object is refreshed. The locals are not reloaded, so edits still in
    // progress on this screen are kept.
    mPreferences = mDbHelper.fetchOrCreatePreferences();
  }

  /**
   * Implement method of the SingleChoiceDialogFragment.OnFragmentInteractionListener interface
   *
   * @param which The fragment
   * @param index The index of the selected item
   */
  @Override
  public void onSingleChoiceItemClick(SingleChoiceDialogFragment which, int index) {

    if (which.getDialogID() == AUTO_PAUSE_DIALOG_ID) {
      // The index is a position in the label array. Those arrays line up one-to-one with
      // AUTO_PR_INTERVALS, so index 3 stores 15 seconds. The index must be in the range 0 to 6.
      this.localAutoPauseIntervalSeconds = AUTO_PR_INTERVALS[index];
    } else if (which.getDialogID() == AUTO_RESUME_DIALOG_ID) {
      this.localAutoResumeIntervalSeconds = AUTO_PR_INTERVALS[index];
    }
    updateLocalDisplay();

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.preferences);
    setWindowInsets();

    mDbHelper = new JogDbAdapter(this);
    mDbHelper.open();
    mPreferences = mDbHelper.fetchOrCreatePreferences();

    // Register for changes to the preferences
    Preferences.addPreferenceChangeListener(this);

    // Initialize the menu/action bar
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayUseLogoEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setLogo(R.drawable.logo);
    }

    // Initialize the list view
    createListItems();
    final ListView myList = findViewById(R.id.pref_lvMain);
    myList.setAdapter(new ListItemAdapter(this, R.layout.preferences_item, listItems));
    myList.setOnItemClickListener(mListItemClickListener);

    // Initialize the confirm and cancel buttons
    Button aButton;

    aButton = findViewById(R.id.preferences_saveButton);
    aButton.setOnClickListener(mSaveClickListener);

    aButton = findViewById(R.id.preferences_cancelButton);
    aButton.setOnClickListener(mCancelClickListener);

    // Initialize all of the locals
    if (savedInstanceState == null) {
      this.loadLocalsFromPreferences();
      mStoredPreferences = mDbHelper.fetchOrCreatePreferences();
    } else {
      // After recreation, the unsaved edits come back from the bundle instead of the database. The
      // keys must match the ones written in onSaveInstanceState.
      this.localUseAutoPauseResume  = savedInstanceState.getBoolean("localUseAutoPauseResume");
      this.localAutoPauseIntervalSeconds  = savedInstanceState.getInt("localAutoPauseIntervalSeconds");
      this.localAutoResumeIntervalSeconds = savedInstanceState.getInt("localAutoResumeIntervalSeconds");
      mStoredPreferences = (Preferences) savedInstanceState.getSerializable("storedPreferences");
    }
    // This must come after createListItems and after the locals are set, because
    // updateLocalDisplay reads listItems by position and the locals.
    displayPreferences();

  }

  @Override
  protected void onPause() {
    super.onPause();
    // The local values are written to the database on every pause. This also runs after the Save
    // and Cancel buttons call finish().
    saveChanges();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Cleared on every start so dialogs can be shown again after the activity returns to the
    // foreground.
    mInstanceStateSaved = false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Set before anything else so any click handled from here until the next onStart cannot open a
    // dialog.
    mInstanceStateSaved = true;
    super.onSaveInstanceState(outState);

    // Save the contents of all the controls in the same structure as the saveChanges function
    outState.putBoolean("localUseAutoPauseResume", this.localUseAutoPauseResume);
    outState.putInt("localAutoPauseIntervalSeconds",  this.localAutoPauseIntervalSeconds);
    outState.putInt("localAutoResumeIntervalSeconds", this.localAutoResumeIntervalSeconds);
    outState.putSerializable("storedPreferences", mStoredPreferences);
  }

  private class ListItem {
    String title;
    String subTitle;
    boolean checkBoxVisible;
    boolean checkBoxChecked;
    boolean moreImageVisible;
  }

  private class ListItemAdapter extends ArrayAdapter<ListItem> {

    private final ArrayList<ListItem> items;

    ListItemAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items) {
      super(context, textViewResourceId, items);
      this.items = items;
    }

    @Override
    public @NonNull
    View getView(final int position, View convertView, @NonNull ViewGroup parent) {
      final View         itemView;
      final ListItem     listItem;
      final ImageView    moreImageView;
      final CheckBox     checkBox;

      // A recycled view is reused when one is offered; otherwise a new one is inflated.
      itemView = ((convertView != null)
                  ? convertView
                  : getLayoutInflater().inflate(R.layout.preferences_item, null));
      listItem = items.get(position);

      if (listItem != null) {

        TextView title;
        TextView subTitle;

        title     = itemView.findViewById(R.id.pref_item_txtTitle);
        subTitle  = itemView.findViewById(R.id.pref_item_txtSubtitle);
        checkBox  = itemView.findViewById(R.id.pref_item_chkCheckBox);
        moreImageView = itemView.findViewById(R.id.pref_item_imgMore);

        title.setText(listItem.title);
        subTitle.setText(listItem.subTitle);
        if (listItem.checkBoxVisible) {
          checkBox.setVisibility(View.VISIBLE);
        } else {
          checkBox.setVisibility(View.GONE);
        }
        checkBox.setChecked(listItem.checkBoxChecked);
        // Rows are recycled through convertView, so a view that once showed row 0 may still carry
        // its listener. Clearing it on other rows keeps only row 0's checkbox toggling auto
        // pause/resume.
        if (position == LIST_ITEM_AUTO_PR) {
          checkBox.setOnClickListener(mAutoPauseResumeClickListener);
        } else {
          checkBox.setOnClickListener(null);
        }
        if (listItem.moreImageVisible) {
          moreImageView.setVisibility(View.VISIBLE);
        } else {
          moreImageView.setVisibility(View.GONE);
        }
      }
      return itemView;
    }
  }

  /**
   * Updates the list view to show all the current settings
   */
  private void updateLocalDisplay() {
    final String[]   autoPauseItemNames;
    final String[]   autoResumeItemNames;
    int autoPauseIndex;
    int       autoResumeIndex;
    ListItem pauseResumeItem;
    ListItem pauseItem;
    ListItem resumeItem;

    // listItems must already hold all three rows; get() throws on a missing position.
    pauseResumeItem = this.listItems.get(LIST_ITEM_AUTO_PR);
    pauseResumeItem.checkBoxChecked = this.localUseAutoPauseResume;
    if (pauseResumeItem.checkBoxChecked) {
      pauseResumeItem.subTitle = getString(R.string.enabled);
    } else {
      pauseResumeItem.subTitle = getString(R.string.disabled);
    }

    autoPauseItemNames  = getAutoPauseItemNames();
    autoResumeItemNames = getAutoResumeItemNames();

    pauseItem           = this.listItems.get(LIST_ITEM_AUTO_PAUSE);
    autoPauseIndex      = autoPauseToItemIndex();
    // The index is -1 when the stored interval is not in AUTO_PR_INTERVALS, for example 20
    // seconds. The row then shows the "never" label while the stored value is left unchanged.
    if (autoPauseIndex >= 0) {
      pauseItem.subTitle = autoPauseItemNames[autoPauseIndex];
    } else {
      // This should never happen
      pauseItem.subTitle = getString(R.string.never);
    }

    resumeItem          = this.listItems.get(LIST_ITEM_AUTO_RESUME);
    autoResumeIndex     = autoResumeToItemIndex();
    if (autoResumeIndex >= 0) {
      resumeItem.subTitle = autoResumeItemNames[autoResumeIndex];
    } else {
      // This should never happen
      resumeItem.subTitle = getString(R.string.never);
    }
    ((ArrayAdapter<?>) (((ListView) findViewById(R.id.pref_lvMain))).getAdapter()).notifyDataSetChanged();
  }

  private void displayPreferences() {
    updateLocalDisplay();
  }

  private void createListItems() {
    ListItem item;

    // These statics are the row positions used by the click listener and the adapter. They must
    // match the order in which the items are added below.
    LIST_ITEM_AUTO_PR = 0;
    item = new ListItem();
    item.title = getString(R.string.prefTitle_autoPauseResume);
    item.subTitle = "";
    item.checkBoxVisible = true;
    item.checkBoxChecked = mPreferences.getUseAnnouncements();
    item.moreImageVisible = false;
    this.listItems.add(item);

    LIST_ITEM_AUTO_PAUSE = 1;
    item = new ListItem();
    item.title = getString(R.string.autoPausePrompt);
    item.subTitle = "";
    item.checkBoxVisible = false;
    item.moreImageVisible = true;
    this.listItems.add(item);

    LIST_ITEM_AUTO_RESUME = 2;
    item = new ListItem();
    item.title = getString(R.string.autoResumePrompt);
    item.subTitle = "";
    item.checkBoxVisible = false;
    item.moreImageVisible = true;
    this.listItems.add(item);
  }

  /**
   * Returns the array of strings for display of the "labels" for the list of possible auto-pause intervals.
   * The actual intervals are defined in AUTO_PR_INTERVALS.
   * @return A string array with a list of auto-pause descriptions
   */
  private String[] getAutoPauseItemNames() {
    return new String [] {
        getString(R.string.never),
        getString(R.string.notMovingFor) + " " + getString(R.string.fiveSeconds),
        getString(R.string.notMovingFor) + " " + getString(R.string.tenSeconds),
        getString(R.string.notMovingFor) + " " + getString(R.string.fifteenSeconds),
        getString(R.string.notMovingFor) + " " + getString(R.string.thirtySeconds),
        getString(R.string.notMovingFor) + " " + getString(R.string.fortyFiveSeconds),
        getString(R.string.notMovingFor) + " " + getString(R.string.sixtySeconds)
    };
  }

  /**
   * Returns the array of strings for display of the "labels" for the list of possible auto-resume intervals.
   * The actual intervals are defined in AUTO_PR_INTERVALS.
   * @return A string array with a list of auto-resume descriptions
   */
  private String[] getAutoResumeItemNames() {
    return new String [] {
        getString(R.string.never),
        getString(R.string.movingFor) + " " + getString(R.string.fiveSeconds),
        getString(R.string.movingFor) + " " + getString(R.string.tenSeconds),
        getString(R.string.movingFor) + " " + getString(R.string.fifteenSeconds),
        getString(R.string.movingFor) + " " + getString(R.string.thirtySeconds),
        getString(R.string.movingFor) + " " + getString(R.string.fortyFiveSeconds),
        getString(R.string.movingFor) + " " + getString(R.string.sixtySeconds)
    };
  }

  /**
   * Converts the autoPauseIntervalSeconds locally stored value to the item index of the corresponding array of
   * display labels.
   * @return The index into AUTO_PR_INTERVALS which corresponds to the
   * currently selected auto-pause interval. If no match can be found, -1 is returned.
   */
  private int autoPauseToItemIndex() {

    // Linear search. The first matching entry wins, and the table holds no duplicates.
    for (int x = 0; x < AUTO_PR_INTERVALS.length; x++) {
      if (this.localAutoPauseIntervalSeconds == AUTO_PR_INTERVALS[x]) {
        return x;
      }
    }

    return -1;
  }

  /**
   * Converts the autoResumeIntervalSeconds local stored value to the item index of the corresponding array of
   * display labels.
   * @return The index into AUTO_PR_INTERVALS which corresponds to the
   * currently selected auto-resume interval. If no match can be found, -1 is returned.
   */
  private int autoResumeToItemIndex() {

    for (int x = 0; x < AUTO_PR_INTERVALS.length; x++) {
      if (this.localAutoResumeIntervalSeconds == AUTO_PR_INTERVALS[x]) {
        return x;
      }
    }

    return -1;
  }

  /**
   * Loads all of the local variables based on the real variables in mPreferences.
   */
  private void loadLocalsFromPreferences() {
    this.localUseAutoPauseResume  = mPreferences.getUseAutoPauseResume();
    this.localAutoPauseIntervalSeconds  = mPreferences.getAutoPauseIntervalSeconds();
    this.localAutoResumeIntervalSeconds = mPreferences.getAutoResumeIntervalSeconds();
  }

  private void saveChanges() {

    // Update all subordinate values
    mPreferences.setUseAutoPauseResume(this.localUseAutoPauseResume);
    mPreferences.setAutoPauseIntervalSeconds(this.localAutoPauseIntervalSeconds);
    mPreferences.setAutoResumeIntervalSeconds(this.localAutoResumeIntervalSeconds);

    mDbHelper.updatePreferences(mPreferences);
  }

  private void doShowDialog(int dialogID) {

    // Showing a DialogFragment after onSaveInstanceState makes the FragmentManager throw an
    // IllegalStateException, so no dialog opens once state is saved or while the activity is
    // finishing.
    if (!mInstanceStateSaved && !isFinishing()) {
      DialogFragment dialogFragment = null;
      final FragmentManager supportFragmentManager;

      switch (dialogID) {
        case AUTO_PAUSE_DIALOG_ID:
          dialogFragment = SingleChoiceDialogFragment.newInstance(AUTO_PAUSE_DIALOG_ID, getString(R.string.autoPauseTitle),
                                                                  getAutoPauseItemNames(), autoPauseToItemIndex());
          break;
        case AUTO_RESUME_DIALOG_ID:
          dialogFragment = SingleChoiceDialogFragment.newInstance(AUTO_RESUME_DIALOG_ID, getString(R.string.autoResumeTitle),
                                                                  getAutoResumeItemNames(), autoResumeToItemIndex());
          break;
      }

      if (dialogFragment != null) {
        supportFragmentManager = getSupportFragmentManager();
        // Both dialogs share the tag "dialog". The result comes back through
        // onSingleChoiceItemClick, which tells them apart by getDialogID().
        dialogFragment.show(supportFragmentManager, "dialog");
      }
    }

  }

  @Override
  public void onSingleChoiceCancel(SingleChoiceDialogFragment which) {
  }

  private void setWindowInsets() {
    LinearLayout layout = (LinearLayout) findViewById(R.id.preferences_root_layout);
    ViewCompat.setOnApplyWindowInsetsListener(layout, (v, windowInsets) -> {
      // Insets.toPlatformInsets needs API 29 (Q). On older versions the padding is left as the
      // layout sets it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() |
                                                   WindowInsetsCompat.Type.displayCutout()
        ).toPlatformInsets();
        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      }

      // Returning CONSUMED stops the insets from being passed on to child views, because the root
      // padding already accounts for them.
      return WindowInsetsCompat.CONSUMED;
    });
  }
}

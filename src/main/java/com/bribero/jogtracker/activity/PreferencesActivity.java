/*
 * Shows a settings screen as a list of rows built at startup; tapping a row opens a choice or
 * number dialog or another settings activity, and checkbox rows toggle flags. Dialog callbacks and
 * checkbox listeners change only the pending local values. updateLocalDisplay then copies those
 * values into the row objects and refreshes the adapter. Row positions are computed while the list
 * is built, because optional rows appear only when FeatureSet reports the feature, and both the
 * click listener and the adapter compare positions against them. Pending values survive recreation
 * through the saved instance state, together with the preferences as first loaded.
 */
package com.bribero.jogtracker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.FeatureSet;
import com.bribero.jogtracker.fragment.AnnouncementsDialogFragment;
import com.bribero.jogtracker.fragment.CalorieCalculatorDialogFragment;
import com.bribero.jogtracker.fragment.InputNumberDialogFragment;
import com.bribero.jogtracker.fragment.SingleChoiceDialogFragment;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;

import java.util.ArrayList;

/**
 * Edits are held in the local* fields and only written to mPreferences and the database by
 * saveChanges. That happens on Save and also in every onPause; Cancel first puts the stored
 * values back.
 */
public class PreferencesActivity extends AppCompatActivity implements PreferenceChangeListener,
  SingleChoiceDialogFragment.OnFragmentInteractionListener, InputNumberDialogFragment.OnFragmentInteractionListener,
  AnnouncementsDialogFragment.OnFragmentInteractionListener, CalorieCalculatorDialogFragment.OnFragmentInteractionListener {

  /**
   * Parallel to the names built by getDisplayUnitItemNames: a dialog choice at index i stores the
   * code at index i, so choice 1 stores "km".
   */
  private static final String[] DISPLAY_UNITS = { "mi", "km" };
  /**
   * Distances in meters, parallel to getPositionFrequencyItemNames; choice 3 of the frequency
   * dialog stores 50.
   */
  private static final int[] POSITION_FREQUENCIES = { 0, 10, 20, 50, 100 };
  /**
   * Parallel to getHudTextScalingItemNames, so choice 2 stores "unscaled".
   */
  private static final String[] HUD_TEXT_SCALING = { "fixed", "scaled", "unscaled" };

  /**
   * Request codes for startActivityForResult; onActivityResult acts on WELCOME_WIZARD_REQUEST_CODE
   * alone.
   */
  private static final int WELCOME_WIZARD_REQUEST_CODE = 0;
  private static final int ANNOUNCEMENTS_REQUEST_CODE = 1;
  private static final int AUTO_PR_REQUEST_CODE = 2;
  private static final int BIO_MONITOR_REQUEST_CODE = 3;
  private static final int LOGIN_REQUEST_CODE = 4;

  /**
   * Passed to the dialog fragments and read back through getDialogID, so the shared callbacks know
   * which local value to set.
   */
  private static final int DISPLAY_UNITS_DIALOG_ID = 0;
  private static final int GPS_FREQUENCY_DIALOG_ID = 1;
  private static final int CALORIE_CALCULATOR_DIALOG_ID = 2;
  private static final int AGE_DIALOG_ID = 3;
  private static final int ANNOUNCEMENTS_DIALOG_ID = 4;
  private static final int HUD_TEXT_SCALING_DIALOG_ID = 5;

  /**
   * List positions. They are static, so every instance shares them, and createListItems reassigns
   * each one on every onCreate, using -1 for a row that is not in the list. The initial values
   * here hold only until then. The click listener and the adapter compare positions against these,
   * and updateLocalDisplay indexes listItems with them.
   */
  private static int LIST_ITEM_DISPLAY_UNITS;
  private static int LIST_ITEM_POSITION_FREQUENCY = 1;
  private static int LIST_ITEM_CREDENTIALS = 2;
  private static int LIST_ITEM_AUTO_UPLOAD = 3;
  private static int LIST_ITEM_WAKE_LOCK = 4;
  private static int LIST_ITEM_CALORIE_CALCULATOR = 5;
  private static int LIST_ITEM_AGE = 6;
  private static int LIST_ITEM_ANNOUNCEMENTS = 7;
  private static int LIST_ITEM_AUTO_PR = 8;
  private static int LIST_ITEM_BIO_MONITOR = 9;
  private static int LIST_ITEM_NOTIFICATIONS = 10;
  private static int LIST_ITEM_UPGRADE_ALERT = 11;
  private static int LIST_ITEM_WELCOME_WIZARD = 12;

  private Preferences mPreferences;
  private JogDbAdapter mDbHelper;
  private String mVersionName;

  /**
   * Pending edits shown on screen; onCreate sets them from the stored preferences or from the
   * saved state.
   */
  private String localDisplayUnits = "mi";
  private int localFrequency = 0;
  private boolean localAutoSyncJogs = false;
  private boolean localUseWakeLock = false;
  private boolean localShowNotifications = false;
  private boolean localDoNotShowUpgradeMessage = false;
  private String localBodyWeightUnits = "lbs";
  private int localBodyWeight = 0;
  private int localAge = 35;
  private String localHudTextScaling = "fixed";
  /**
   * Row models in display order, so an index here equals the row's list position.
   */
  private final ArrayList<ListItem> listItems = new ArrayList<>();
  /**
   * Set in onSaveInstanceState and cleared in onStart; doShowDialog shows nothing while it is
   * true.
   */
  private boolean mInstanceStateSaved = false;
  // The preferences as stored when the screen was first opened, whose values Cancel puts back.
  private Preferences mStoredPreferences;

  /**
   * Maps a tapped position to its action by comparing it against the computed positions. Checkbox
   * rows and the version row match no branch, since checkboxes carry their own listeners. A
   * position stored as -1 never matches a tap.
   */
  private final AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
      if (position == LIST_ITEM_DISPLAY_UNITS) {
        doShowDialog(DISPLAY_UNITS_DIALOG_ID);
      } else if (position == LIST_ITEM_POSITION_FREQUENCY) {
        doShowDialog(GPS_FREQUENCY_DIALOG_ID);
      } else if (position == LIST_ITEM_CREDENTIALS) {
        startLoginActivity();
      } else if (position == LIST_ITEM_CALORIE_CALCULATOR) {
        doShowDialog(CALORIE_CALCULATOR_DIALOG_ID);
      } else if (position == LIST_ITEM_AGE) {
        doShowDialog(AGE_DIALOG_ID);
      } else if (position == LIST_ITEM_ANNOUNCEMENTS) {
        // Both checks must pass to open the announcement settings; otherwise the announcements
        // dialog is shown, and its install request arrives in onAnnouncementsInstallVoiceData.
        if (FeatureSet.isAnnouncementsAvailable() && FeatureSet.isVoiceDataInstalled()) {
          startAnnouncementPreferencesActivity();
        } else {
          doShowDialog(ANNOUNCEMENTS_DIALOG_ID);
        }
      } else if (position == LIST_ITEM_AUTO_PR) {
        startAutoPauseResumePreferencesActivity();
      } else if (position == LIST_ITEM_BIO_MONITOR) {
        startBioMonitorPreferencesActivity();
      } else if (position == LIST_ITEM_WELCOME_WIZARD) {
        startWelcomeWizardActivity();
      }
    }
  };

  /**
   * Saves before finishing; the onPause that follows finish runs saveChanges again with the same
   * values.
   */
  private final View.OnClickListener mSaveClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      saveChanges();
      PreferencesActivity.this.setResult(RESULT_OK);
      PreferencesActivity.this.finish();
    }
  };

  private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // onPause saves the local values, so they are put back to the ones stored when the screen
      // was first opened, and the following onPause writes those.
      Preferences edited = mPreferences;
      // loadLocalsFromPreferences reads mPreferences, so the stored copy is swapped in just for
      // that call; swapping back keeps the later save writing through the object loaded from the
      // database.
      mPreferences = mStoredPreferences;
      loadLocalsFromPreferences();
      mPreferences = edited;
      PreferencesActivity.this.setResult(RESULT_CANCELED);
      PreferencesActivity.this.finish();
    }
  };

  /**
   * Each checkbox listener flips only its local field; the row's checkBoxChecked is brought in
   * line the next time updateLocalDisplay runs.
   */
  private final View.OnClickListener mAutoUploadClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      localAutoSyncJogs = !localAutoSyncJogs;
    }
  };

  private final View.OnClickListener mUseWakeLockClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      localUseWakeLock = !localUseWakeLock;
    }
  };

  private final View.OnClickListener mShowNotificationsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      localShowNotifications = !localShowNotifications;
    }
  };

  /**
   * The local flag is the inverse of the checkbox: a checked box means the upgrade message is
   * shown.
   */
  private final View.OnClickListener mUpgradeAlertClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      localDoNotShowUpgradeMessage = !localDoNotShowUpgradeMessage;
    }
  };

  /**
   * Undoes the listener registration and database open done in onCreate.
   */
  @Override
  public void onDestroy() {
    Preferences.removePreferenceChangeListener(this);
    mDbHelper.close();
    super.onDestroy();
  }

  /**
   * Replaces mPreferences with a fresh copy from the database but keeps the local fields. The
   * display therefore still shows the pending edits, and the next saveChanges writes them into
   * that fresh copy.
   */
  @Override
  public void onPreferencesChanged() {
    // Called in case some other activity has made changes to preferences.
    mPreferences = mDbHelper.fetchOrCreatePreferences();
    updateLocalDisplay();
  }

  @Override
  public void onAnnouncementsCancel(AnnouncementsDialogFragment dialog) {
    // Do nothing
  }

  @Override
  public void onAnnouncementsOk(AnnouncementsDialogFragment dialog) {
    // Do nothing
  }

  /**
   * Asks the text-to-speech engine to install its voice data. If no activity handles the intent,
   * startActivity throws; the exception is only logged, and only when it carries a message.
   */
  @Override
  public void onAnnouncementsInstallVoiceData(AnnouncementsDialogFragment dialog) {
    Intent installIntent = new Intent();
    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

    try {
      startActivity(installIntent);
    } catch (Exception ex) {
      String s = ex.getMessage();
      if (s != null) {
        Log.w("PreferencesActivity", s);
      }
    }
  }

  @Override
  public void onCalorieCalculatorOk(CalorieCalculatorDialogFragment dialog) {
    //
    // CalorieCalculatorDialogFragment.OnFragmentInteractionListener interface
    // user has clicked OK (changes may be made)
    //
    localBodyWeightUnits = dialog.getBodyWeightUnits();
    // Both values are taken as the dialog reports them; nothing reaches the database until
    // saveChanges.
    localBodyWeight = dialog.getBodyWeight();
    updateLocalDisplay();
  }

  @Override
  public void onCalorieCalculatorCancel(CalorieCalculatorDialogFragment dialog) {
    //
    // CalorieCalculatorDialogFragment.OnFragmentInteractionListener interface
    // Do nothing
    //
  }

  @Override
  public void onSingleChoiceItemClick(SingleChoiceDialogFragment dialog, int itemPosition) {
    //
    // SingleChoiceDialogFragment.OnFragmentInteractionListener interface
    //
    if (dialog.getDialogID() == DISPLAY_UNITS_DIALOG_ID) {
      // itemPosition indexes the array parallel to the names this dialog showed, so position 1 of
      // the units dialog gives "km".
      localDisplayUnits = DISPLAY_UNITS[itemPosition];
    } else if (dialog.getDialogID() == GPS_FREQUENCY_DIALOG_ID) {
      localFrequency = POSITION_FREQUENCIES[itemPosition];
    } else if (dialog.getDialogID() == HUD_TEXT_SCALING_DIALOG_ID) {
      localHudTextScaling = HUD_TEXT_SCALING[itemPosition];
    }

    // Runs for any dialog ID, including one that matches none of the branches.
    updateLocalDisplay();
  }

  @Override
  public void onSingleChoiceCancel(SingleChoiceDialogFragment dialog) {
    //
    // SingleChoiceDialogFragment.OnFragmentInteractionListener interface
    // Do nothing
    //
  }

  @Override
  public void onInputNumberOk(InputNumberDialogFragment dialog) {
    //
    // InputNumberDialogFragment.OnFragmentInteractionListener interface
    //
    if (dialog.getDialogID() == AGE_DIALOG_ID) {
      String s = dialog.getValue();
      // Blank or missing text counts as 0, so clearing the field sets the age to 0.
      if (s == null || s.trim().equals("")) {
        s = "0";
      }

      try {
        // Surrounding spaces are trimmed first, so " 42 " gives 42; a sign is accepted, so "-5"
        // gives -5.
        localAge = Integer.valueOf(s.trim());
      } catch (NumberFormatException e) {
        // Text that is no whole number, such as too many digits, leaves the age as it was.
      }
      // Refreshes even when parsing failed; no row shows the age, so the list itself looks the
      // same.
      updateLocalDisplay();
    }
  }

  @Override
  public void onInputNumberCancel(InputNumberDialogFragment dialog) {
    //
    // InputNumberDialogFragment.OnFragmentInteractionListener interface
    // Do nothing
    //
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.preferences);
    setWindowInsets();

    // The database must be open and the preferences loaded before createListItems, which reads the
    // checkbox defaults from mPreferences.
    mDbHelper = new JogDbAdapter(this);
    mDbHelper.open();
    mPreferences = mDbHelper.fetchOrCreatePreferences();
    // Paired with the removal in onDestroy; while registered, this activity receives
    // onPreferencesChanged calls.
    Preferences.addPreferenceChangeListener(this);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayUseLogoEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setLogo(R.drawable.logo);
    }

    // mVersionName must be set before createListItems, which uses it as the version row's
    // subtitle; if the lookup fails, it stays null.
    try {
      mVersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException ex) {
      ex.printStackTrace();
    }

    createListItems();
    ListView lv = (ListView) findViewById(R.id.pref_lvMain);

    // The rows and their positions exist before the adapter is attached, and the adapter is
    // attached before displayPreferences, since updateLocalDisplay fetches it from the list view.
    ListItemAdapter liAdapter = new ListItemAdapter(this, R.layout.preferences_item, listItems);
    lv.setAdapter(liAdapter);
    lv.setOnItemClickListener(mListItemClickListener);

    Button b = (Button) findViewById(R.id.preferences_saveButton);
    b.setOnClickListener(mSaveClickListener);

    b = (Button) findViewById(R.id.preferences_cancelButton);
    b.setOnClickListener(mCancelClickListener);

    if (savedInstanceState == null) {
      // the activity is being started for the first time, retrieve preferences from the database
      loadLocalsFromPreferences();
      // Kept so that Cancel can restore these values even after onPause has already saved edits.
      mStoredPreferences = mDbHelper.fetchOrCreatePreferences();
    }
    else {
      // the activity was terminated, restore the local state that was last seen by the user
      localDisplayUnits = savedInstanceState.getString("localDisplayUnits");
      localFrequency = savedInstanceState.getInt("localFrequency");
      localAutoSyncJogs = savedInstanceState.getBoolean("localAutoSyncJogs");
      localUseWakeLock = savedInstanceState.getBoolean("localUseWakeLock");
      localShowNotifications = savedInstanceState.getBoolean("localShowNotifications");
      localDoNotShowUpgradeMessage = savedInstanceState.getBoolean("localDoNotShowUpgradeMessage");
      // Only body weight units fall back to the current value when the key is absent; the other
      // getters return null, 0 or false.
      localBodyWeightUnits = savedInstanceState.getString("localBodyWeightUnits", localBodyWeightUnits);
      localBodyWeight = savedInstanceState.getInt("localBodyWeight");
      localAge = savedInstanceState.getInt("localAge");
      localHudTextScaling = savedInstanceState.getString("HUDTextScaling");
      // Restored from the bundle so that Cancel after recreation still returns to the values from
      // the first opening, not to those onPause saved before recreation.
      mStoredPreferences = (Preferences) savedInstanceState.getSerializable("storedPreferences");
    }

    displayPreferences();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Cleared here so dialogs can be shown again once the activity is visible after a state save.
    mInstanceStateSaved = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Writes pending edits on every pause, including after Save or Cancel, so leaving by the back
    // button or for another activity also keeps them.
    saveChanges();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Set before anything else, so doShowDialog refuses dialogs from now until onStart.
    mInstanceStateSaved = true;
    super.onSaveInstanceState(outState);

    outState.putString("localDisplayUnits", localDisplayUnits);
    outState.putInt("localFrequency", localFrequency);
    outState.putBoolean("localAutoSyncJogs", localAutoSyncJogs);
    outState.putBoolean("localUseWakeLock", localUseWakeLock);
    outState.putBoolean("localShowNotifications", localShowNotifications);
    outState.putBoolean("localDoNotShowUpgradeMessage", localDoNotShowUpgradeMessage);
    outState.putString("localBodyWeightUnits", localBodyWeightUnits);
    outState.putInt("localBodyWeight", localBodyWeight);
    outState.putInt("localAge", localAge);
    outState.putString("HUDTextScaling", localHudTextScaling);
    // These keys must match the ones read in onCreate; the preferences travel as a Serializable.
    outState.putSerializable("storedPreferences", mStoredPreferences);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Handles only the wizard's result, and only when it returns RESULT_OK with no data intent. It
    // copies three values from mPreferences into the locals and keeps the other pending edits.
    if (intent == null && requestCode == WELCOME_WIZARD_REQUEST_CODE && resultCode  == RESULT_OK) {
      // the startWelcomeWizardActivity() was called, make the local values match the new preferences
      localDisplayUnits = mPreferences.getDisplayUnits();
      localBodyWeight = mPreferences.getBodyWeight();
      localAge = mPreferences.getAge();

      updateLocalDisplay();
    }

    // results for the other request codes are not handled
  }

  /**
   * Copies the pending values into the row models and tells the adapter to redraw. Unknown unit
   * codes show as miles, and unlisted distances show as exact location; for example,
   * localFrequency 30 shows exact location.
   */
  private void updateLocalDisplay() {
    ListItem li = listItems.get(LIST_ITEM_DISPLAY_UNITS);
    if (localDisplayUnits.equals("mi")) {
      li.subTitle = getString(R.string.miles);
    } else if (localDisplayUnits.equals("km")) {
      li.subTitle = getString(R.string.kilometers);
    } else {
      li.subTitle = getString(R.string.miles);
    }

    li = listItems.get(LIST_ITEM_POSITION_FREQUENCY);
    switch (localFrequency) {
      case 0: li.subTitle = getString(R.string.exactLocation); break;
      case 10: li.subTitle = getString(R.string.tenMeters); break;
      case 20: li.subTitle = getString(R.string.twentyMeters); break;
      case 50: li.subTitle = getString(R.string.fiftyMeters); break;
      case 100: li.subTitle = getString(R.string.oneHundredMeters); break;
      default:
        li.subTitle = getString(R.string.exactLocation); break;
    }

    li = listItems.get(LIST_ITEM_AUTO_UPLOAD);
    li.checkBoxChecked = localAutoSyncJogs;

    // Optional rows have position -1 when absent, and listItems.get(-1) would throw, so these rows
    // are checked. The auto upload and upgrade alert rows are always built.
    if (LIST_ITEM_WAKE_LOCK >= 0) {
      li = listItems.get(LIST_ITEM_WAKE_LOCK);
      li.checkBoxChecked = localUseWakeLock;
    }

    if (LIST_ITEM_NOTIFICATIONS >= 0) {
      li = listItems.get(LIST_ITEM_NOTIFICATIONS);
      li.checkBoxChecked = localShowNotifications;
    }

    li = listItems.get(LIST_ITEM_UPGRADE_ALERT);
    li.checkBoxChecked = !localDoNotShowUpgradeMessage;

    ListView lv = (ListView) findViewById(R.id.pref_lvMain);
    // The cast holds because onCreate attaches a ListItemAdapter before any call here.
    ArrayAdapter<ListItem> adapter = (ArrayAdapter<ListItem>) lv.getAdapter();
    adapter.notifyDataSetChanged();
  }

  /**
   * Used at the end of onCreate to show the starting values.
   */
  private void displayPreferences() {
    updateLocalDisplay();
  }

  /**
   * Model for one row; the adapter reads these fields every time the row is bound.
   */
  private class ListItem {

    String title;
    String subTitle;
    boolean checkBoxVisible;
    boolean checkBoxChecked;
    boolean moreImageVisible;

  }

  /**
   * Binds row models to the preferences_item layout, reusing convertView when the list offers one.
   */
  private class ListItemAdapter extends ArrayAdapter<ListItem> {

    private final ArrayList<ListItem> items;

    ListItemAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items) {
      super(context, textViewResourceId, items);
      this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      if (v == null) {
        LayoutInflater vi = getLayoutInflater();
        v = vi.inflate(R.layout.preferences_item, null);
      }

      ListItem item = items.get(position);
      if (item != null) {
        TextView txtTitle = v.findViewById(R.id.pref_item_txtTitle);
        TextView txtSubtitle = v.findViewById(R.id.pref_item_txtSubtitle);
        CheckBox chkCheckBox = v.findViewById(R.id.pref_item_chkCheckBox);
        ImageView imgMore = v.findViewById(R.id.pref_item_imgMore);

        txtTitle.setText(item.title);
        txtSubtitle.setText(item.subTitle);

        if (item.checkBoxVisible) {
          chkCheckBox.setVisibility(View.VISIBLE);
        } else {
          chkCheckBox.setVisibility(View.GONE);
        }
        // The checked state is set on every bind because a reused view may carry another row's
        // state.
        chkCheckBox.setChecked(item.checkBoxChecked);
        // Listeners are set per position and cleared for every other row, so a recycled view never
        // keeps a toggle listener from a checkbox row.
        if (position == LIST_ITEM_AUTO_UPLOAD) {
          chkCheckBox.setOnClickListener(mAutoUploadClickListener);
        } else if (position == LIST_ITEM_WAKE_LOCK) {
          chkCheckBox.setOnClickListener(mUseWakeLockClickListener);
        } else if (position == LIST_ITEM_NOTIFICATIONS) {
          chkCheckBox.setOnClickListener(mShowNotificationsClickListener);
        } else if (position == LIST_ITEM_UPGRADE_ALERT) {
          chkCheckBox.setOnClickListener(mUpgradeAlertClickListener);
        } else {
          chkCheckBox.setOnClickListener(null);
        }

        if (item.moreImageVisible) {
          imgMore.setVisibility(View.VISIBLE);
        } else {
          imgMore.setVisibility(View.GONE);
        }
      }

      return v;
    }

  }

  /**
   * Builds rows in display order and records each position as it goes, with nCount tracking the
   * next free position. With every optional feature available, positions run: display units 0,
   * announcements 1, auto pause 2, credentials 3, auto upload 4, wake lock 5, calorie 6, bio
   * monitor 7, frequency 8, notifications 9, upgrade alert 10, welcome wizard 11, version 12. With
   * none, credentials is 2, auto upload 3, calorie 4, frequency 5, upgrade alert 6, welcome wizard
   * 7 and version 8.
   */
  private void createListItems() {
    LIST_ITEM_DISPLAY_UNITS = 0;
    ListItem li = new ListItem();
    li.title = getString(R.string.prefTitle_displayUnits);
    li.subTitle = "";
    li.checkBoxVisible = false;
    li.moreImageVisible = true;
    listItems.add(li);

    LIST_ITEM_ANNOUNCEMENTS = LIST_ITEM_DISPLAY_UNITS + 1;
    li = new ListItem();
    li.title = getString(R.string.prefTitle_useAnnouncements);
    li.subTitle = getString(R.string.prefSubTitle_useAnnouncements);
    li.checkBoxVisible = false;
    li.moreImageVisible = true;
    listItems.add(li);

    // index of the next list item to be added
    int nCount = LIST_ITEM_ANNOUNCEMENTS + 1;

    if (FeatureSet.isAutoPauseResumeAvailable()) {
      LIST_ITEM_AUTO_PR = LIST_ITEM_ANNOUNCEMENTS + 1;
      li = new ListItem();
      li.title = getString(R.string.prefTitle_autoPauseResume);
      li.subTitle = getString(R.string.prefSubTitle_autoPauseResume);
      li.checkBoxVisible = false;
      li.moreImageVisible = true;
      listItems.add(li);
      ++nCount;
    } else {
      LIST_ITEM_AUTO_PR = -1;
    }

    LIST_ITEM_CREDENTIALS = nCount;
    li = new ListItem();
    li.title = getString(R.string.prefTitle_credentials);
    li.subTitle = getString(R.string.prefSubTitle_credentials);
    li.checkBoxVisible = false;
    li.moreImageVisible = true;
    listItems.add(li);

    LIST_ITEM_AUTO_UPLOAD = LIST_ITEM_CREDENTIALS + 1;
    li = new ListItem();
    li.title = getString(R.string.prefTitle_autoUpload);
    li.subTitle = getString(R.string.prefSubTitle_autoUpload);
    li.checkBoxVisible = true;
    li.checkBoxChecked = mPreferences.getAutoSyncJogs();
    li.moreImageVisible = false;
    listItems.add(li);

    // Skips past the credentials and auto upload rows just added.
    nCount += 2;

    if (FeatureSet.isWakeLockAvailable()) {
      LIST_ITEM_WAKE_LOCK = LIST_ITEM_AUTO_UPLOAD + 1;
      li = new ListItem();
      li.title = getString(R.string.prefTitle_useWakeLock);
      li.subTitle = getString(R.string.prefSubTitle_useWakeLock);
      li.checkBoxVisible = true;
      li.checkBoxChecked = mPreferences.getUseWakeLock();
      li.moreImageVisible = false;
      listItems.add(li);
      ++nCount;
    } else {
      LIST_ITEM_WAKE_LOCK = -1;
    }

    LIST_ITEM_CALORIE_CALCULATOR = nCount;
    li = new ListItem();
    li.title = getString(R.string.prefTitle_calorieCalculator);
    li.subTitle = getString(R.string.prefSubTitle_calorieCalculator);
    li.checkBoxVisible = false;
    li.moreImageVisible = true;
    listItems.add(li);

    LIST_ITEM_AGE = -1;  // age has no list item of its own

    ++nCount;

    if (FeatureSet.isBioMonitorAvailable()) {
      LIST_ITEM_BIO_MONITOR = LIST_ITEM_CALORIE_CALCULATOR + 1;
      li = new ListItem();
      li.title = getString(R.string.prefTitle_bioMonitor);
      li.subTitle = getString(R.string.prefSubTitle_bioMonitor);
      li.checkBoxVisible = false;
      li.moreImageVisible = true;
      listItems.add(li);
      ++nCount;
    } else {
      LIST_ITEM_BIO_MONITOR = -1;
    }

    LIST_ITEM_POSITION_FREQUENCY = nCount;
    li = new ListItem();
    li.title = getString(R.string.prefTitle_positionFrequency);
    li.subTitle = "";
    li.checkBoxVisible = false;
    li.moreImageVisible = true;
    listItems.add(li);

    ++nCount;

    if (FeatureSet.isNotificationPermissionAvailable()) {
      LIST_ITEM_NOTIFICATIONS = LIST_ITEM_POSITION_FREQUENCY + 1;
      li = new ListItem();
      li.title = getString(R.string.prefTitle_showNotifications);
      li.subTitle = getString(R.string.prefSubTitle_showNotifications);
      li.checkBoxVisible = true;
      li.checkBoxChecked = mPreferences.getShowNotifications();
      li.moreImageVisible = false;
      listItems.add(li);
      ++nCount;
    } else {
      LIST_ITEM_NOTIFICATIONS = -1;
    }

    LIST_ITEM_UPGRADE_ALERT = nCount;
    li = new ListItem();
    li.title = getString(R.string.prefTitle_upgradeAlert);
    li.subTitle = getString(R.string.prefSubTitle_upgradeAlert);
    li.checkBoxVisible = true;
    li.checkBoxChecked = !mPreferences.getDoNotShowUpgradeMessage();
    li.moreImageVisible = false;
    listItems.add(li);

    // The welcome wizard follows the upgrade alert without advancing nCount. No position is
    // recorded for the version row after it, so taps on the version row do nothing.
    LIST_ITEM_WELCOME_WIZARD = nCount + 1;
    li = new ListItem();
    li.title = getString(R.string.prefTitle_welcomeWizard);
    li.subTitle = getString(R.string.prefSubTitle_welcomeWizard);
    li.checkBoxVisible = false;
    li.moreImageVisible = true;
    listItems.add(li);

    li = new ListItem();
    li.title = getString(R.string.prefTitle_version);
    li.subTitle = mVersionName;
    if (FeatureSet.isProEdition()) {
      li.subTitle += " - " + getString(R.string.proFeaturesUnlocked);
    }
    li.checkBoxVisible = false;
    li.moreImageVisible = false;
    listItems.add(li);
  }

  private void doShowDialog(int dialogId) {
    // Showing a dialog after the activity's state has been saved is unsafe, so skip it.
    if (mInstanceStateSaved) {
      return;
    }

    if (isFinishing()) {
      return;
    }

    DialogFragment df = null;

    // Each dialog receives the current local value, so it opens on the pending choice. When the
    // local value matches no entry, the -1 from the ToItemIndex helpers is passed through as the
    // selected index.
    switch (dialogId) {
      case DISPLAY_UNITS_DIALOG_ID:
        df = SingleChoiceDialogFragment.newInstance(
          DISPLAY_UNITS_DIALOG_ID,
          getString(R.string.displayUnitsTitle),
          getDisplayUnitItemNames(),
          displayUnitsToItemIndex());
        break;
      case GPS_FREQUENCY_DIALOG_ID:
        df = SingleChoiceDialogFragment.newInstance(
          GPS_FREQUENCY_DIALOG_ID,
          getString(R.string.gpsFrequencyTitle),
          getPositionFrequencyItemNames(),
          positionFrequencyToItemIndex());
        break;

      case CALORIE_CALCULATOR_DIALOG_ID:
        CalorieCalculatorDialogFragment ccDialogFragment = CalorieCalculatorDialogFragment.newInstance();
        ccDialogFragment.setBodyWeightUnits(localBodyWeightUnits);
        ccDialogFragment.setBodyWeight(localBodyWeight);
        df = ccDialogFragment;
        break;

      case AGE_DIALOG_ID:
        df = InputNumberDialogFragment.newInstance(
          AGE_DIALOG_ID,
          getString(R.string.ageDialogTitle),
          Integer.valueOf(localAge).toString());
        break;

      case ANNOUNCEMENTS_DIALOG_ID:
        df = AnnouncementsDialogFragment.newInstance();
        break;

      case HUD_TEXT_SCALING_DIALOG_ID:
        df = SingleChoiceDialogFragment.newInstance(
          HUD_TEXT_SCALING_DIALOG_ID,
          getString(R.string.timerTextSize),
          getHudTextScalingItemNames(),
          hudTextScalingToItemIndex());
        break;
    default:
      break;
    }

    if (df != null) {
      FragmentManager fm = getSupportFragmentManager();
      // Every dialog is shown under the same tag.
      df.show(fm, "dialog");
    }
  }

  /**
   * The wizard's result is handled in onActivityResult.
   */
  private void startWelcomeWizardActivity() {
    Intent welcomeWizardIntent = new Intent(this, WelcomeWizardActivity.class);
    startActivityForResult(welcomeWizardIntent, WELCOME_WIZARD_REQUEST_CODE);
  }

  private void startAnnouncementPreferencesActivity() {
    Intent intent = new Intent(this, AnnouncementPreferencesActivity.class);
    // The current preferences object goes along as an extra; onActivityResult ignores this request
    // code.
    intent.putExtra("Preferences", mPreferences);
    startActivityForResult(intent, ANNOUNCEMENTS_REQUEST_CODE);
  }

  private void startAutoPauseResumePreferencesActivity() {
    Intent intent = new Intent(this, AutoPauseResumePreferencesActivity.class);
    intent.putExtra("Preferences", mPreferences);
    startActivityForResult(intent, AUTO_PR_REQUEST_CODE);
  }

  private void startBioMonitorPreferencesActivity() {
    Intent intent = new Intent(this, BioMonitorPreferencesActivity.class);
    intent.putExtra("Preferences", mPreferences);
    startActivityForResult(intent, BIO_MONITOR_REQUEST_CODE);
  }

  private void startLoginActivity() {
    Intent intent = new Intent(this, LoginActivity.class);
    startActivityForResult(intent, LOGIN_REQUEST_CODE);
  }

  /**
   * Reads from whatever mPreferences holds at the moment; Cancel relies on that by pointing it at
   * the stored copy first.
   */
  private void loadLocalsFromPreferences() {
    localDisplayUnits = mPreferences.getDisplayUnits();
    localFrequency = mPreferences.getGpsUpdateFrequencyMeters();
    localAutoSyncJogs = mPreferences.getAutoSyncJogs();
    localUseWakeLock = mPreferences.getUseWakeLock();
    localShowNotifications = mPreferences.getShowNotifications();
    localDoNotShowUpgradeMessage = mPreferences.getDoNotShowUpgradeMessage();
    localBodyWeightUnits = mPreferences.getBodyWeightUnits();
    localBodyWeight = mPreferences.getBodyWeight();
    localAge = mPreferences.getAge();
    localHudTextScaling = mPreferences.getHudTextScaling();
  }

  /**
   * Copies every pending value into mPreferences and then writes the whole record to the database,
   * so the database write must stay last.
   */
  private void saveChanges() {
    mPreferences.setDisplayUnits(localDisplayUnits);
    mPreferences.setGpsUpdateFrequencyMeters(localFrequency);
    mPreferences.setAutoSyncJogs(localAutoSyncJogs);
    mPreferences.setUseWakeLock(localUseWakeLock);
    mPreferences.setShowNotifications(localShowNotifications);
    mPreferences.setDoNotShowUpgradeMessage(localDoNotShowUpgradeMessage);
    mPreferences.setBodyWeightUnits(localBodyWeightUnits);
    mPreferences.setBodyWeight(localBodyWeight);
    mPreferences.setAge(localAge);
    mPreferences.setHudTextScaling(localHudTextScaling);
    mDbHelper.updatePreferences(mPreferences);
  }

  /**
   * Order must match DISPLAY_UNITS.
   */
  private String[] getDisplayUnitItemNames() {
    return new String[] {
      getString(R.string.miles), getString(R.string.kilometers),
    };
  }

  /**
   * Returns -1 when the local code is in no entry, for example any code other than "mi" or "km".
   */
  private int displayUnitsToItemIndex() {
    // depends on the order of DISPLAY_UNITS, currently { "mi", "km" }
    for (int i = 0; i < DISPLAY_UNITS.length; ++i) {
      if (StringUtil.stringEquals(localDisplayUnits, DISPLAY_UNITS[i])) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Order must match POSITION_FREQUENCIES.
   */
  private String[] getPositionFrequencyItemNames() {
    return new String[] {
        getString(R.string.exactLocation), getString(R.string.tenMeters),
        getString(R.string.twentyMeters), getString(R.string.fiftyMeters), getString(R.string.oneHundredMeters),
    };
  }

  /**
   * Returns -1 for a distance not in the table, for example 30.
   */
  private int positionFrequencyToItemIndex() {
    // depends on the order of POSITION_FREQUENCIES, currently { 0, 10, 20, 50, 100 }
    for (int i = 0; i < POSITION_FREQUENCIES.length; ++i) {
      if (localFrequency == POSITION_FREQUENCIES[i]) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Order must match HUD_TEXT_SCALING.
   */
  private String[] getHudTextScalingItemNames() {
    return new String[] {
      getString(R.string.fixedSize), getString(R.string.scaledToFontSize), getString(R.string.unscaled),
    };
  }

  /**
   * Returns -1 when the local value matches no entry.
   */
  private int hudTextScalingToItemIndex() {
    // depends on the order of HUD_TEXT_SCALING, currently { "fixed", "scaled", "unscaled" }
    for (int i = 0; i < HUD_TEXT_SCALING.length; ++i) {
      if (StringUtil.stringEquals(localHudTextScaling, HUD_TEXT_SCALING[i])) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Pads the root layout by the system bar and display cutout insets, so content is not drawn
   * under them.
   */
  private void setWindowInsets() {
    LinearLayout rootLayout = findViewById(R.id.preferences_root_layout);

    ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
      // android.graphics.Insets and toPlatformInsets need API 29, so older versions get no
      // padding.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {     // Added in API level 29 (Android 10)
        Insets systemInsets = insets.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).toPlatformInsets();

        // adjust parent layout for the system bar insets
        //
        v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
      }
      // Returning CONSUMED stops the insets from reaching child views, on every API level.
      return WindowInsetsCompat.CONSUMED;
    });
  }
}

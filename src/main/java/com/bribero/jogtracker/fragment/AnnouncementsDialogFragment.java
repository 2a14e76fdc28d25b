/*
 * Shows a dialog for choosing whether spoken announcements are used and how often time, distance,
 * speed, pace and heart rate are announced, then reports the choice to the host activity.
 * onCreateDialog builds the view and fills the settings fields from saved state or defaults.
 * onStart fills the spinners and selects the entries matching those fields. The OK button copies
 * the spinner positions back into the fields through ANNOUNCE_TDSP_INTERVALS. Each of the three
 * buttons records a result code, calls the matching OnFragmentInteractionListener method and
 * dismisses, so the host can read getResult() and the getters from that callback.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.FeatureSet;

public class AnnouncementsDialogFragment extends DialogFragment {

    /**
     * Result codes stored by the button listeners and returned by getResult(). Cancelling the
     * dialog without a button leaves the stored code unchanged.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_INSTALL_VOICE_DATA = 2;

    /**
     * Seconds for each spinner position, in the same order as the labels built by
     * getAnnounceTDSPItemNames(), with 0 meaning the "never" entry. Both have seven entries and
     * must stay in step, because the OK listener indexes this array with the selected position;
     * for example, position 4 gives 120 seconds.
     */
    private static int ANNOUNCE_TDSP_INTERVALS[] =
            {0, 30, 60, 90, 120, 300, 600};

    /**
     * Host activity, cast in onAttach and cleared in onDetach, so every callback checks it for
     * null first.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Alternative bodies of the dialog, of which onCreateDialog shows exactly one. lytHeartRate is
     * toggled separately by updateDisplay.
     */
    private LinearLayout lytNormal;
    private LinearLayout lytNoVoice;
    private LinearLayout lytNoVoiceData;
    private LinearLayout lytHeartRate;

    private Button btnOK;
    private Button btnCancel;
    private Button btnInstallVoiceData;
    private CheckBox chkUseAnnouncements;
    private Spinner spinnerTimeInterval;
    private Spinner spinnerDistanceInterval;
    private Spinner spinnerSpeedInterval;
    private Spinner spinnerPaceInterval;
    private Spinner spinnerHeartRateInterval;

    /**
     * Stays RESULT_CANCEL until a button listener or a caller of setResult changes it.
     */
    private int result = RESULT_CANCEL;

    /**
     * Confirmed settings. They change only through the setters or the OK button, never while the
     * user moves a spinner, so onSaveInstanceState stores confirmed values rather than unconfirmed
     * selections.
     */
    private boolean useAnnouncements = true;
    private int announceTimeIntervalSeconds = 60;
    private int announceDistanceIntervalSeconds = 60;
    private int announceSpeedIntervalSeconds = 0;
    private int announcePaceIntervalSeconds = 0;
    private int announceHeartRateIntervalSeconds = 0;

    /**
     * Fragment reference for the anonymous listeners below, where this names the listener object
     * instead.
     */
    private AnnouncementsDialogFragment self = this;

    public int getResult() {
        return this.result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * updateDisplay must run first because updateOptionsDisplay reads the checkbox that it has
     * just set. Both calls do nothing until the dialog and views exist, so calling this before
     * show() only stores the value.
     */
    public void setUseAnnouncements(boolean useAnnouncements) {

        this.useAnnouncements = useAnnouncements;
        updateDisplay(getDialog());
        updateOptionsDisplay(getDialog());
    }

    public boolean getUseAnnouncements() {
        return this.useAnnouncements;
    }

    /**
     * The display refresh selects the spinner entry whose seconds equal this value. A value that
     * is not in ANNOUNCE_TDSP_INTERVALS, such as 45, leaves the spinner where it was and is
     * replaced by the spinner's value when OK is pressed.
     */
    public void setAnnounceTimeIntervalSeconds(int seconds) {
        this.announceTimeIntervalSeconds = seconds;
        updateDisplay(getDialog());
    }

    public int getAnnounceTimeIntervalSeconds() {
        return this.announceTimeIntervalSeconds;
    }

    public void setAnnounceDistanceIntervalSeconds(int seconds) {
        this.announceDistanceIntervalSeconds = seconds;
        updateDisplay(getDialog());
    }

    public int getAnnounceDistanceIntervalSeconds() {
        return this.announceDistanceIntervalSeconds;
    }

    public void setAnnounceSpeedIntervalSeconds(int seconds) {
        this.announceSpeedIntervalSeconds = seconds;
        updateDisplay(getDialog());
    }

    public int getAnnounceSpeedIntervalSeconds() {
        return this.announceSpeedIntervalSeconds;
    }

    public void setAnnouncePaceIntervalSeconds(int seconds) {
        this.announcePaceIntervalSeconds = seconds;
        updateDisplay(getDialog());
    }

    public int getAnnouncePaceIntervalSeconds() {
        return this.announcePaceIntervalSeconds;
    }

    public void setAnnounceHeartRateIntervalSeconds(int seconds) {
        this.announceHeartRateIntervalSeconds = seconds;
        updateDisplay(getDialog());
    }

    public int getAnnounceHeartRateIntervalSeconds() {
        return this.announceHeartRateIntervalSeconds;
    }

    public static AnnouncementsDialogFragment newInstance() {

        AnnouncementsDialogFragment fragment = new AnnouncementsDialogFragment();
        return fragment;
    }

    public AnnouncementsDialogFragment() {

        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * The initial values are set before the view fields below are assigned, so on a new fragment
     * instance the setters' refresh calls find no views and only store values.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog;

        ViewGroup parent = null;
        View view = getActivity().getLayoutInflater().inflate(R.layout.announcementsdialog, parent, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.announcementsTitle);
        dialog = builder.create();

        // Restores the values written by onSaveInstanceState. Without saved state the fields are
        // reset to these defaults, replacing any values set before the dialog was created.
        if (savedInstanceState != null) {

            this.setUseAnnouncements(savedInstanceState.getBoolean("useAnnouncements"));
            this.setAnnounceTimeIntervalSeconds(savedInstanceState.getInt("announceTimeIntervalSeconds"));
            this.setAnnounceDistanceIntervalSeconds(savedInstanceState.getInt("announceDistanceIntervalSeconds"));
            this.setAnnounceSpeedIntervalSeconds(savedInstanceState.getInt("announceSpeedIntervalSeconds"));
            this.setAnnouncePaceIntervalSeconds(savedInstanceState.getInt("announcePaceIntervalSeconds"));
            this.setAnnounceHeartRateIntervalSeconds(savedInstanceState.getInt("announceHeartRateIntervalSeconds"));

        } else {

            this.setUseAnnouncements(true);
            this.setAnnounceTimeIntervalSeconds(60);
            this.setAnnounceDistanceIntervalSeconds(60);
            this.setAnnounceSpeedIntervalSeconds(120);
            this.setAnnouncePaceIntervalSeconds(120);
            this.setAnnounceHeartRateIntervalSeconds(0);
        }

        this.btnOK = (Button) view.findViewById(R.id.announce_ok_button);
        this.btnCancel = (Button) view.findViewById(R.id.announce_cancel_button);
        this.btnInstallVoiceData = (Button) view.findViewById(R.id.announce_install_voice_data_button);
        this.chkUseAnnouncements = (CheckBox) view.findViewById(R.id.announce_use_announcements_check_box);
        this.spinnerTimeInterval = (Spinner) view.findViewById(R.id.announce_time_interval_spinner);
        this.spinnerDistanceInterval = (Spinner) view.findViewById(R.id.announce_distance_interval_spinner);
        this.spinnerSpeedInterval = (Spinner) view.findViewById(R.id.announce_speed_interval_spinner);
        this.spinnerPaceInterval = (Spinner) view.findViewById(R.id.announce_pace_interval_spinner);
        this.spinnerHeartRateInterval = (Spinner) view.findViewById(R.id.announce_heart_rate_interval_spinner);
        this.lytHeartRate = (LinearLayout) view.findViewById(R.id.announce_heart_rate_layout);
        this.lytNormal = (LinearLayout) view.findViewById(R.id.announce_normal_layout);
        this.lytNoVoice = (LinearLayout) view.findViewById(R.id.announce_no_voice_layout);
        this.lytNoVoiceData = (LinearLayout) view.findViewById(R.id.announce_no_voice_data_layout);

        // Sets the checkbox before its listener is attached below, so this initial state does not
        // trigger updateOptionsDisplay. The spinners have no adapter yet and are selected again in
        // onStart.
        updateDisplay(dialog);

        this.btnOK.setOnClickListener(okListener);
        this.btnCancel.setOnClickListener(cancelListener);
        this.btnInstallVoiceData.setOnClickListener(installVoiceDataListener);
        this.chkUseAnnouncements.setOnCheckedChangeListener(useAnnouncementsCheckedChangeListener);

        // Hides all three bodies, then shows one. The no-voice body appears when announcements are
        // unavailable and the no-voice-data body when voice data is missing; otherwise the normal
        // settings appear.
        this.lytNormal.setVisibility(View.GONE);
        this.lytNoVoice.setVisibility(View.GONE);
        this.lytNoVoiceData.setVisibility(View.GONE);

        if (!FeatureSet.isAnnouncementsAvailable()) {

            this.lytNoVoice.setVisibility(View.VISIBLE);
            return dialog;
        }

        if (!FeatureSet.isVoiceDataInstalled()) {

            this.lytNoVoiceData.setVisibility(View.VISIBLE);
            return dialog;
        }

        this.lytNormal.setVisibility(View.VISIBLE);

        return dialog;
    }

    /**
     * Fills the spinners first and then reselects the entries for the current fields, because each
     * newly set adapter starts the spinner at position 0.
     */
    @Override
    public void onStart() {

        populateSpinners();
        updateDisplay(getDialog());

        super.onStart();
    }

    /**
     * Attaching throws ClassCastException, naming the activity, unless the host implements
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Saves the confirmed fields under keys that must match those read back in onCreateDialog.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        bundle.putBoolean("useAnnouncements", this.useAnnouncements);
        bundle.putInt("announceTimeIntervalSeconds", this.announceTimeIntervalSeconds);
        bundle.putInt("announceDistanceIntervalSeconds", this.announceDistanceIntervalSeconds);
        bundle.putInt("announceSpeedIntervalSeconds", this.announceSpeedIntervalSeconds);
        bundle.putInt("announcePaceIntervalSeconds", this.announcePaceIntervalSeconds);
        bundle.putInt("announceHeartRateIntervalSeconds", this.announceHeartRateIntervalSeconds);
    }

    /**
     * Runs when the dialog is cancelled without a button. It reports a cancel to the host but
     * leaves result and the settings fields as they were.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        if (listener != null) {
            listener.onAnnouncementsCancel(this);
        }
    }

    /**
     * Callbacks to the host activity, one per button. onAnnouncementsCancel is also sent from
     * onCancel.
     */
    public interface OnFragmentInteractionListener {

        void onAnnouncementsOk(AnnouncementsDialogFragment announcementsDialogFragment);
        void onAnnouncementsCancel(AnnouncementsDialogFragment announcementsDialogFragment);
        void onAnnouncementsInstallVoiceData(AnnouncementsDialogFragment announcementsDialogFragment);
    }

    /**
     * Copies the checkbox state and the five spinner positions, each mapped through
     * ANNOUNCE_TDSP_INTERVALS, into the fields. This happens before the host is notified so its
     * callback sees the new values, and dismiss() comes last.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            useAnnouncements = chkUseAnnouncements.isChecked();
            announceTimeIntervalSeconds =
                    ANNOUNCE_TDSP_INTERVALS[spinnerTimeInterval.getSelectedItemPosition()];
            announceDistanceIntervalSeconds =
                    ANNOUNCE_TDSP_INTERVALS[spinnerDistanceInterval.getSelectedItemPosition()];
            announceSpeedIntervalSeconds =
                    ANNOUNCE_TDSP_INTERVALS[spinnerSpeedInterval.getSelectedItemPosition()];
            announcePaceIntervalSeconds =
                    ANNOUNCE_TDSP_INTERVALS[spinnerPaceInterval.getSelectedItemPosition()];
            announceHeartRateIntervalSeconds =
                    ANNOUNCE_TDSP_INTERVALS[spinnerHeartRateInterval.getSelectedItemPosition()];

            setResult(RESULT_OK);

            if (listener != null) {
                listener.onAnnouncementsOk(self);
            }

            dismiss();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            setResult(RESULT_CANCEL);

            if (listener != null) {
                listener.onAnnouncementsCancel(self);
            }

            dismiss();
        }
    };

    /**
     * Records RESULT_INSTALL_VOICE_DATA and leaves the settings fields unchanged, as cancel does.
     */
    private View.OnClickListener installVoiceDataListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            setResult(RESULT_INSTALL_VOICE_DATA);

            if (listener != null) {
                listener.onAnnouncementsInstallVoiceData(self);
            }

            dismiss();
        }
    };

    /**
     * Only the spinners' enabled state follows the checkbox. useAnnouncements itself changes when
     * OK is pressed.
     */
    private CompoundButton.OnCheckedChangeListener useAnnouncementsCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            updateOptionsDisplay(getDialog());
        }
    };

    /**
     * Pushes the fields into the views, skipping any view not yet found, and does nothing without
     * a dialog. For each spinner it scans every interval and selects the matching position; for
     * example, 300 seconds selects position 5, and with no match the selection stays.
     */
    private void updateDisplay(Dialog dialog) {

        if (dialog == null) {
            return;
        }

        if (this.chkUseAnnouncements != null) {
            this.chkUseAnnouncements.setChecked(this.useAnnouncements);
        }

        if (this.spinnerTimeInterval != null) {
            for (int i = 0; i < this.ANNOUNCE_TDSP_INTERVALS.length; i++) {
                if (this.announceTimeIntervalSeconds == this.ANNOUNCE_TDSP_INTERVALS[i]) {
                    this.spinnerTimeInterval.setSelection(i);
                }
            }
        }

        if (this.spinnerDistanceInterval != null) {
            for (int i = 0; i < this.ANNOUNCE_TDSP_INTERVALS.length; i++) {
                if (this.announceDistanceIntervalSeconds == this.ANNOUNCE_TDSP_INTERVALS[i]) {
                    this.spinnerDistanceInterval.setSelection(i);
                }
            }
        }

        if (this.spinnerSpeedInterval != null) {
            for (int i = 0; i < this.ANNOUNCE_TDSP_INTERVALS.length; i++) {
                if (this.announceSpeedIntervalSeconds == this.ANNOUNCE_TDSP_INTERVALS[i]) {
                    this.spinnerSpeedInterval.setSelection(i);
                }
            }
        }

        if (this.spinnerPaceInterval != null) {
            for (int i = 0; i < this.ANNOUNCE_TDSP_INTERVALS.length; i++) {
                if (this.announcePaceIntervalSeconds == this.ANNOUNCE_TDSP_INTERVALS[i]) {
                    this.spinnerPaceInterval.setSelection(i);
                }
            }
        }

        if (this.spinnerHeartRateInterval != null) {

            for (int i = 0; i < this.ANNOUNCE_TDSP_INTERVALS.length; i++) {
                if (this.announceHeartRateIntervalSeconds == this.ANNOUNCE_TDSP_INTERVALS[i]) {
                    this.spinnerHeartRateInterval.setSelection(i);
                }
            }

            // The heart rate row is visible only when FeatureSet reports bio monitoring. It is
            // adjusted only once the heart rate spinner has been found.
            if (FeatureSet.isBioMonitorAvailable()) {

                this.lytHeartRate.setVisibility(View.VISIBLE);

            } else {

                this.lytHeartRate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Labels in ANNOUNCE_TDSP_INTERVALS order: "never" for 0, then "every", a space and the
     * duration string. It needs getDialog() to be non-null, so it is called only through
     * populateSpinners from onStart.
     */
    private String[] getAnnounceTDSPItemNames() {

        String[] itemNames = new String[]{
                getDialog().getContext().getString(R.string.never),
                getDialog().getContext().getString(R.string.every) + " "
                        + getDialog().getContext().getString(R.string.thirtySeconds),
                getDialog().getContext().getString(R.string.every) + " "
                        + getDialog().getContext().getString(R.string.sixtySeconds),
                getDialog().getContext().getString(R.string.every) + " "
                        + getDialog().getContext().getString(R.string.ninetySeconds),
                getDialog().getContext().getString(R.string.every) + " "
                        + getDialog().getContext().getString(R.string.twoMinutes),
                getDialog().getContext().getString(R.string.every) + " "
                        + getDialog().getContext().getString(R.string.fiveMinutes),
                getDialog().getContext().getString(R.string.every) + " "
                        + getDialog().getContext().getString(R.string.tenMinutes)
        };

        return itemNames;
    }

    /**
     * Gives each spinner its own adapter over a fresh label array. This runs on every onStart, so
     * updateDisplay must restore the selections afterwards.
     */
    private void populateSpinners() {

        ArrayAdapter<String> adapter;

        adapter = new ArrayAdapter<String>(getDialog().getContext(),
                android.R.layout.simple_spinner_item,
                getAnnounceTDSPItemNames());
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.spinnerTimeInterval.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(getDialog().getContext(),
                android.R.layout.simple_spinner_item,
                getAnnounceTDSPItemNames());
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.spinnerDistanceInterval.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(getDialog().getContext(),
                android.R.layout.simple_spinner_item,
                getAnnounceTDSPItemNames());
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.spinnerSpeedInterval.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(getDialog().getContext(),
                android.R.layout.simple_spinner_item,
                getAnnounceTDSPItemNames());
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.spinnerPaceInterval.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(getDialog().getContext(),
                android.R.layout.simple_spinner_item,
                getAnnounceTDSPItemNames());
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.spinnerHeartRateInterval.setAdapter(adapter);
    }

    /**
     * Enables the five spinners only while the checkbox is ticked. It returns early before the
     * dialog or checkbox exists, and since the checkbox is assigned together with the spinners, no
     * spinner field is used while null.
     */
    private void updateOptionsDisplay(Dialog dialog) {

        if (dialog == null) {
            return;
        }

        if (this.chkUseAnnouncements == null) {
            return;
        }

        this.spinnerTimeInterval.setEnabled(this.chkUseAnnouncements.isChecked());
        this.spinnerDistanceInterval.setEnabled(this.chkUseAnnouncements.isChecked());
        this.spinnerSpeedInterval.setEnabled(this.chkUseAnnouncements.isChecked());
        this.spinnerPaceInterval.setEnabled(this.chkUseAnnouncements.isChecked());
        this.spinnerHeartRateInterval.setEnabled(this.chkUseAnnouncements.isChecked());
    }
}

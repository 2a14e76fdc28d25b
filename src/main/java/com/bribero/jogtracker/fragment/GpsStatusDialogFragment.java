/*
 * Shows a dialog that describes the current GPS fix: an accuracy rating, the accuracy in meters,
 * satellites used out of satellites seen, and a strength bar. Callers push new readings through
 * setAccuracy, setSatellitesUsed and setSatellites. Each setter stores its value and redraws
 * through updateStatusDisplay, which does nothing while no dialog exists. The three readings are
 * saved in onSaveInstanceState and restored in onCreateDialog. A button press sets a result code,
 * notifies the host activity and dismisses, and every dismissal also fires the onDialogDismissed
 * event.
 */
package com.bribero.jogtracker.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bribero.core.event.Event;
import com.bribero.jogtracker.R;
import com.bribero.view.strengthbar.StrengthBar;

public class GpsStatusDialogFragment extends DialogFragment {

    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_TROUBLESHOOT = 2;

    public interface OnFragmentInteractionListener {
        void onGpsStatusOk(GpsStatusDialogFragment f);
        void onGpsStatusTroubleshoot(GpsStatusDialogFragment f);
    }

    private OnFragmentInteractionListener listener;

    /**
     * Default when the dialog closes without either button.
     */
    private int result = RESULT_CANCEL;

    private StrengthBar strengthBar;
    private TextView accuracyRatingTextView;
    private TextView accuracyTextView;
    private TextView satellitesTextView;
    /**
     * Accuracy in meters as shown by updateStatusDisplay; 0 means there is no reading yet.
     */
    private int accuracy;
    private int satellitesUsed;
    private int satellites;

    /**
     * Lets the anonymous click listeners pass the fragment, not themselves, to the host.
     */
    private GpsStatusDialogFragment self = this;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getAccuracy() {
        return accuracy;
    }

    /**
     * Can be called before the dialog exists; the value is kept and drawn once onCreateDialog
     * runs.
     */
    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;

        updateStatusDisplay(getDialog());
    }

    public int getSatellitesUsed() {
        return satellitesUsed;
    }

    public void setSatellitesUsed(int satellitesUsed) {
        this.satellitesUsed = satellitesUsed;

        updateStatusDisplay(getDialog());
    }

    public int getSatellites() {
        return satellites;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;

        updateStatusDisplay(getDialog());
    }

    /**
     * Raised from onDismiss with a null argument. Button presses also reach it, because they call
     * dismiss.
     */
    private Event<Void> onDialogDismissed = new Event<>();

    public Event getOnDialogDismissed() {
        return onDialogDismissed;
    }

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The result is set before the callback so the host can read getResult inside
            // onGpsStatusOk.
            setResult(RESULT_OK);
            if (listener != null)
                listener.onGpsStatusOk(self);
            dismiss();
        }
    };

    private View.OnClickListener troubleshootListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_TROUBLESHOOT);
            if (listener != null)
                listener.onGpsStatusTroubleshoot(self);
            dismiss();
        }
    };

    public GpsStatusDialogFragment() {

    }

    public static GpsStatusDialogFragment newInstance() {
        GpsStatusDialogFragment fragment = new GpsStatusDialogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies one through setView.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.gpsstatus, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.gpsStatusTitle);

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();

        // The views are kept in fields so later setter calls can update them without searching the
        // dialog again.
        accuracyRatingTextView = (TextView) view.findViewById(R.id.gpsstatus_accuracy_rating_text_view);
        accuracyTextView = (TextView) view.findViewById(R.id.gpsstatus_accuracy_text_view);
        satellitesTextView = (TextView) view.findViewById(R.id.gpsstatus_satellites_text_view);
        strengthBar = (StrengthBar) view.findViewById(R.id.gpsstatus_strength_bar);
        // 150 matches the scale in updateStatusDisplay, where 150 minus the accuracy gives the bar
        // position.
        strengthBar.setMaxValue(150);
        strengthBar.setPosition(0);

        // On recreation the readings saved by onSaveInstanceState are restored. Otherwise all
        // three start at zero, which shows the waiting message.
        if (savedInstanceState != null) {
            setAccuracy(savedInstanceState.getInt("accuracy"));
            setSatellitesUsed(savedInstanceState.getInt("satellitesUsed"));
            setSatellites(savedInstanceState.getInt("satellites"));
        }
        else {
            setAccuracy(0);
            setSatellitesUsed(0);
            setSatellites(0);
        }

        // The setters above draw through getDialog, which does not yet return this dialog while
        // onCreateDialog is running. The display is therefore drawn here directly against the new
        // dialog.
        updateStatusDisplay(dialog);

        ((Button)view.findViewById(R.id.gpsstatus_ok_button)).setOnClickListener(okListener);
        ((Button)view.findViewById(R.id.gpsstatus_troubleshoot_button)).setOnClickListener(troubleshootListener);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("accuracy", accuracy);
        outState.putInt("satellitesUsed", satellitesUsed);
        outState.putInt("satellites", satellites);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null)
            listener.onGpsStatusOk(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        onDialogDismissed.notifyListeners(this, null);
    }

    /**
     * Writes the readings into the views. A null dialog means nothing is shown yet, and the call
     * then does nothing.
     */
    private void updateStatusDisplay(Dialog dialog) {
        if (dialog != null) {
            int position = 0;

            // A reading counts only if the accuracy is nonzero and at least three satellites are
            // used. Otherwise the bar stays at 0 and the waiting message is shown.
            if (accuracy != 0 && satellitesUsed >= 3) {
                // A smaller accuracy value means a better fix and a fuller bar. Accuracy 20 gives
                // 130. Accuracy 200 gives -50, which is clamped to 0. Accuracy 2 gives 148, which
                // is raised to the full 150.
                position = 150 - accuracy;

                if (position < 0)
                    position = 0;
                if (position >= 148)
                    position = 150;

                if (accuracyTextView != null) {
                    // An accuracy of up to 50 meters rates good; 51 and above rates poor.
                    if (accuracy <= 50)
                        accuracyRatingTextView.setText(R.string.good);
                    else
                        accuracyRatingTextView.setText(R.string.poor);
                    accuracyTextView.setText(accuracy + " " + dialog.getContext().getString(R.string.meters));
                }
            } else {
                if (accuracyTextView != null) {
                    accuracyRatingTextView.setText(R.string.waitingForGps);
                    accuracyTextView.setText("");
                }
            }

            // Shows satellites used over satellites seen, for example 7 / 12 when 7 of 12 are
            // used.
            if (satellitesTextView != null)
                satellitesTextView.setText(Integer.toString(satellitesUsed) + " / " + Integer.toString(satellites));

            if (strengthBar != null) {
                strengthBar.setMaxValue(150);
                strengthBar.setPosition(position);
            }
        }
    }
}

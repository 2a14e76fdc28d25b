/*
 * Asks, in an AlertDialog built from the savedialog layout, whether to save, discard or cancel a
 * jog, with an auto-sync checkbox. Each button records a RESULT_ code, tells the host activity
 * through OnFragmentInteractionListener, then dismisses the dialog. A back press or a touch
 * outside goes to onCancel instead. The checkbox state is held in a field until the dialog exists
 * and is read from the checkbox while it does.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.R;

public class SaveJogDialogFragment extends DialogFragment {

    public static final int RESULT_SAVE = 0;
    public static final int RESULT_DISCARD = 1;
    public static final int RESULT_CANCEL = 2;

    /**
     * Starts as RESULT_CANCEL, and onCancel does not change it, so a dialog dismissed that way
     * reports cancel unless something set another result first.
     */
    private int result = RESULT_CANCEL;
    private boolean autoSyncJogs;

    /**
     * Reference for the anonymous listeners, where this means the listener.
     */
    private SaveJogDialogFragment self = this;

    private OnFragmentInteractionListener listener;

    // public methods

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public boolean getAutoSyncJogs() {
        // While the dialog exists, the checkbox is read so a user toggle is seen; before that, or
        // if the box is not found, the stored field is returned.
        CheckBox checkBox = getDialog() == null ? null : (CheckBox) getDialog().findViewById(R.id.savejog_auto_sync_check_box);
        if(checkBox != null) {
            return checkBox.isChecked();
        } else {
            return autoSyncJogs;
        }
    }

    public void setAutoSyncJogs(boolean autoSyncJogs) {
        // Updates the checkbox if one is showing and always stores the field, so onCreateDialog
        // can apply the value to a dialog built later.
        if(getDialog() != null) {
            CheckBox checkBox = (CheckBox) getDialog().findViewById(R.id.savejog_auto_sync_check_box);
            if (checkBox != null) {
                checkBox.setChecked(autoSyncJogs);
            }
        }
        this.autoSyncJogs = autoSyncJogs;
    }

    public SaveJogDialogFragment() {
        // Required empty public constructor
    }

    public static SaveJogDialogFragment newInstance() {
        return new SaveJogDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with no parent because AlertDialog supplies the container through setView.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.savedialog, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.saveJogTitle);
        AlertDialog dialog = builder.create();

        // set up the listeners
        Button saveButton = view.findViewById(R.id.savejog_save_button);
        // The buttons belong to the custom layout, not to AlertDialog's own button slots, so each
        // listener has to call dismiss itself.
        saveButton.setOnClickListener(saveListener);
        Button discardButton = view.findViewById(R.id.savejog_discard_button);
        discardButton.setOnClickListener(discardListener);
        Button cancelButton = view.findViewById(R.id.savejog_cancel_button);
        cancelButton.setOnClickListener(cancelListener);
        CheckBox checkBox = view.findViewById(R.id.savejog_auto_sync_check_box);
        // Applies a value given to setAutoSyncJogs before the dialog existed.
        checkBox.setChecked(autoSyncJogs);

        return dialog;
    }

    // interface methods

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // fails with a ClassCastException naming the activity.
        super.onAttach(activity);
        try {
            listener = (SaveJogDialogFragment.OnFragmentInteractionListener) activity;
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

    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The result is set before the callback and the dialog is dismissed after it, so the
            // host can call getResult and getAutoSyncJogs while the checkbox is still readable.
            setResult(RESULT_SAVE);
            if (listener != null) {
                listener.onSaveJogSave(self);
            }
            dismiss();
        }
    };

    private View.OnClickListener discardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_DISCARD);
            if (listener != null) {
                listener.onSaveJogDiscard(self);
            }
            dismiss();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCEL);
            if (listener != null) {
                listener.onSaveJogCancel(self);
            }
            dismiss();
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or a touch outside reaches this point instead of cancelListener; the result
        // is left as it was, and the host still gets onSaveJogCancel.
        if (listener != null) listener.onSaveJogCancel(this);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     *
     */
    public interface OnFragmentInteractionListener {
        void onSaveJogSave(SaveJogDialogFragment dialog);
        void onSaveJogDiscard(SaveJogDialogFragment dialog);
        void onSaveJogCancel(SaveJogDialogFragment dialog);
    }

}

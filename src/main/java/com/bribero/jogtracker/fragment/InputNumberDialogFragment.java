package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.R;

/** Displays a dialog used to allow the user input a number. */
public class InputNumberDialogFragment extends DialogFragment {
    /** Defines the constant for the user pressing OK. */
    public static final int RESULT_OK = 0;
    /** Defines the constant for the user pressing cancel or the modal. */
    public static final int RESULT_CANCEL = 1;

    /** Stores a reference to the listener of this dialog. */
    private OnFragmentInteractionListener listener;

    /** Stores the last known result. */
    private int result = RESULT_CANCEL;

    /** Returns the last known result code. */
    public int getResult() { return result; }
    /** Sets the last known result code. */
    public void setResult(int value) { result = value; }

    /** Stores the ID of this dialog. */
    private int dialogID = 0;

    /** Returns the ID of this dialog. */
    public int getDialogID() { return dialogID; }
    /** Sets the ID of this dialog. */
    public void setDialogID(int value) { dialogID = value; }

    /** Stores the title of this dialog. */
    private String title = "";

    /** Stores the value of this dialog. */
    private String value = "";

    /** Returns the value. */
    public String getValue() {
        // Reads the edit box first, because typing never updates the value field. The stored field
        // is used only when the edit box is not found.
        EditText editText = getDialog() == null ? null : (EditText)getDialog().findViewById(R.id.inum_value_edit_text);

        if (editText != null) {
            return editText.getText().toString();
        }

        return value;
    }
    /** Sets the value. */
    public void setValue(String value) {
        // Before the dialog exists, as in newInstance, this only stores the field. onCreateDialog
        // later copies it into the edit box.
        if (getDialog() != null) {
            EditText editText = (EditText) getDialog().findViewById(R.id.inum_value_edit_text);

            if (editText != null) {
                editText.setText(value);
            }
        }

        this.value = value;
    }

    /** Returns the title. */
    public String getTitle() {
        return title;
    }
    /** Sets the title. */
    public void setTitle(String value) {
        if (getDialog() != null) {
            getDialog().setTitle(value);
        }

        title = value;
    }

    /*
     Creates a new instance of this fragment.
      @return An instance of this fragment.
    */
    public static InputNumberDialogFragment newInstance(int dialogID, String title, String value) {
        InputNumberDialogFragment fragment = new InputNumberDialogFragment();
        fragment.setDialogID(dialogID);
        fragment.setTitle(title);
        fragment.setValue(value);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inside the anonymous listeners, this refers to the listener, so self is used to pass the
     * fragment itself.
     */
    private InputNumberDialogFragment self = this;

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The result is set before notifying, so the listener sees RESULT_OK from getResult.
            setResult(RESULT_OK);

            if (listener != null) {
                listener.onInputNumberOk(self);
            }

            // The listener runs before dismiss, so getValue can still read the typed text while
            // the dialog is showing.
            dismiss();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResult(RESULT_CANCEL);

            if (listener != null) {
                listener.onInputNumberCancel(self);
            }

            dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // No parent is given because the AlertDialog hosts the view.
        View view = inflater.inflate(R.layout.inputnumberdialog, null, false);

        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(getTitle());

        //First time through, the savedInstanceState is null.
        //However after they out the application, the savedInstanceState isn't null :O
        //So we need to check for this.
        AlertDialog dlg = builder.create();
        // After recreation the fields start at their defaults, so they are restored from the keys
        // written in onSaveInstanceState. This must happen before the edit box is filled below.
        if (savedInstanceState != null) {
            setTitle(savedInstanceState.getString("title"));
            setDialogID(savedInstanceState.getInt("dialogID"));
            setValue(savedInstanceState.getString("value"));
            dlg.setTitle(getTitle());
        }

        ((Button)view.findViewById(R.id.inum_ok_button)).setOnClickListener(okListener);
        ((Button)view.findViewById(R.id.inum_cancel_button)).setOnClickListener(cancelListener);
        ((EditText) view.findViewById(R.id.inum_value_edit_text)).setText(value);

        return dlg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to an activity that lacks the interface fails at once with ClassCastException.
        if (activity instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so that later clicks or cancels skip the null-checked callbacks.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("title", title);
        outState.putInt("dialogID", dialogID);
        outState.putString("value", getDialog() != null ? getValue() : value);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for back or outside-touch cancels, not for the buttons, which dismiss. The result
        // keeps its last value, RESULT_CANCEL unless OK was pressed.
        if (listener != null) {
            listener.onInputNumberCancel(this);
        }
    }

    /**
     This interface must be implemented by activities that contain this
     fragment to allow an interaction in this fragment to be communicated
     to the activity and potentially other fragments contained in that
     activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         This method is invoked when the OK button is clicked.
         */
        void onInputNumberOk(InputNumberDialogFragment f);
        /**
         * Invoked for the cancel button and for a cancelled dialog.
         */
        void onInputNumberCancel(InputNumberDialogFragment f);
    }

}

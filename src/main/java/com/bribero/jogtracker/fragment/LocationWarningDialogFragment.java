package com.bribero.jogtracker.fragment;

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

import com.bribero.jogtracker.R;

/**
 * Shows a fixed warning title plus a message title and message, with a single OK button. Both OK
 * and cancel report through onLocationWarningOk.
 */
public class LocationWarningDialogFragment extends DialogFragment {
    /** Defines the constant for the user pressing OK. */
    public static final int RESULT_OK = 0;
    /** Defines the constant for the user pressing cancel or the modal. */
    public static final int RESULT_CANCEL = 1;

    /** Stores the listener to send message to when buttons are clicked. */
    private OnFragmentInteractionListener listener;

    /** Stores the last known result. */
    private int result = RESULT_CANCEL;
    /** Returns the last known result code. */
    public int getResult() { return result; }
    /** Sets the last known result code. */
    public void setResult(int value) { result = value; }

    /** Stores the message title displayed to the user. */
    private String messageTitle = "";
    /** Returns the message title displayed to the user. */
    public String getMessageTitle() { return messageTitle; }
    /** Sets the message title displayed to the user. */
    public void setMessageTitle(String value) {
        // Before the dialog exists this only stores the field. onCreateDialog fills the text view
        // from it.
        if (getDialog() != null) {
            TextView messageTextView = (TextView)getDialog().findViewById(R.id.locwarning_message_title_text_view);

            if (messageTextView != null) {
                messageTextView.setText(value);
            }
        }

        messageTitle = value;
    }

    /** Stores the message displayed to the user. */
    private String message = "";
    /** Returns the message displayed to the user. */
    public String getMessage() { return message; }
    /** Sets the message displayed to the user. */
    public void setMessage(String value) {
        if (getDialog() != null) {
            TextView messageTextView = (TextView)getDialog().findViewById(R.id.locwarning_message_text_view);

            if (messageTextView != null) {
                messageTextView.setText(value);
            }
        }

        message = value;
    }

    /** Used by the on click events to reference this fragment. */
    private LocationWarningDialogFragment self = this;

    /*
      Creates a new instance of this fragment.
      @return An instance of this fragment.
     */
    public static LocationWarningDialogFragment newInstance() {
        LocationWarningDialogFragment fragment = new LocationWarningDialogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.locationwarningdialog, null, false);

        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // The dialog title is always the warning string. messageTitle goes into the layout's own
        // text view.
        builder.setTitle(R.string.warning);

        //First time through, the savedInstanceState is null.
        //However after they out the application, the savedInstanceState isn't null :O
        //So we need to check for this.
        AlertDialog dlg = builder.create();
        // Restored straight into the fields, not through the setters, before the text views are
        // filled below.
        if (savedInstanceState != null) {
            messageTitle = savedInstanceState.getString("messageTitle");
            message = savedInstanceState.getString("message");
        }

        ((Button)view.findViewById(R.id.locwarning_ok_button)).setOnClickListener(okListener);
        ((TextView) view.findViewById(R.id.locwarning_message_title_text_view)).setText(messageTitle);
        ((TextView) view.findViewById(R.id.locwarning_message_text_view)).setText(message);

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
        // Cleared on detach so later clicks or cancels skip the null-checked callback.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreateDialog.
        super.onSaveInstanceState(outState);
        outState.putString("messageTitle", messageTitle);
        outState.putString("message", message);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            // Cancel uses the same callback as OK but leaves the result unchanged, RESULT_CANCEL
            // by default, so the listener can tell the two apart with getResult.
            listener.onLocationWarningOk(this);
        }
    }

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Set before notifying so the listener sees RESULT_OK. Dismissing afterwards does not
            // trigger onCancel.
            setResult(RESULT_OK);

            if (listener != null) {
                listener.onLocationWarningOk(self);
            }

            dismiss();
        }
    };

    /**
     This interface must be implemented by activities that contain this
     fragment to allow an interaction in this fragment to be communicated
     to the activity and potentially other fragments contained in that
     activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         This method is invoked when the dialog is confirmed or cancelled.
         */
        void onLocationWarningOk(LocationWarningDialogFragment f);
    }

}

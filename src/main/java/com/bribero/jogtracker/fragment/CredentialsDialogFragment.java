/*
 * Shows a modal login dialog with user name and password fields and three buttons, and reports
 * which button was pressed to the host activity. onAttach requires the host to implement
 * OnFragmentInteractionListener. Each button handler records a result code, calls the matching
 * listener method and then dismisses. The user name and password are kept in fields until the
 * dialog exists, copied into the edit texts when it is built, and read back from the edit texts
 * while the dialog is alive.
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
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.R;

public class CredentialsDialogFragment extends DialogFragment {

    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_CREATE_ACCOUNT = 2;

    public interface OnFragmentInteractionListener {
        void onCredentialsOk(CredentialsDialogFragment f);
        void onCredentialsCancel(CredentialsDialogFragment f);
        void onCredentialsRegister(CredentialsDialogFragment f);
    }

    private OnFragmentInteractionListener listener;

    /**
     * Starts as RESULT_CANCEL, so a dialog closed without any button press reports cancel through
     * getResult.
     */
    private int result = RESULT_CANCEL;

    private String userName = "";
    private String password = "";

    /**
     * Inside the anonymous click listeners below, this means the listener, so they pass this field
     * to hand the host the fragment itself.
     */
    private CredentialsDialogFragment self = this;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getUserName() {
        // Returns what the user typed while the dialog exists; when there is no dialog it falls
        // back to the value last passed to setUserName, which may still be the empty default.
        EditText editText = getDialog() == null ? null : (EditText)getDialog().findViewById(R.id.cred_user_name_edit_text);
        if (editText != null)
            return editText.getText().toString();
        else
            return userName;
    }

    /**
     * Works before or after the dialog is built: the field keeps the value for onCreateDialog, and
     * an existing edit text is updated at once.
     */
    public void setUserName(String userName) {
        if (getDialog() != null) {
            EditText editText = (EditText) getDialog().findViewById(R.id.cred_user_name_edit_text);
            if (editText != null)
                editText.setText(userName);
        }
        this.userName = userName;
    }

    /**
     * Same lookup as getUserName, against the password field.
     */
    public String getPassword() {
        EditText editText = getDialog() == null ? null : (EditText)getDialog().findViewById(R.id.cred_password_edit_text);
        if (editText != null)
            return editText.getText().toString();
        else
            return password;
    }

    public void setPassword(String password) {
        if (getDialog() != null) {
            EditText editText = (EditText) getDialog().findViewById(R.id.cred_password_edit_text);
            if (editText != null)
                editText.setText(password);
        }
        this.password = password;
    }

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The result is set before the callback so the listener can read getResult inside
            // onCredentialsOk. dismiss comes last, so the edit texts can still be read during the
            // callback.
            setResult(RESULT_OK);
            if (listener != null)
                listener.onCredentialsOk(self);
            dismiss();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCEL);
            if (listener != null)
                listener.onCredentialsCancel(self);
            dismiss();
        }
    };

    private View.OnClickListener createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CREATE_ACCOUNT);
            if (listener != null)
                listener.onCredentialsRegister(self);
            dismiss();
        }
    };

    public CredentialsDialogFragment() {

    }

    public static CredentialsDialogFragment newInstance() {
        CredentialsDialogFragment fragment = new CredentialsDialogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated without a parent because the AlertDialog supplies one through
        // setView, which is why the lint warning about a null root is suppressed.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.credentialsdialog, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.credentialsTitle);

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();

        ((Button)view.findViewById(R.id.cred_ok_button)).setOnClickListener(okListener);
        ((Button)view.findViewById(R.id.cred_cancel_button)).setOnClickListener(cancelListener);
        ((Button)view.findViewById(R.id.cred_create_account_button)).setOnClickListener(createAccountListener);

        ((EditText)view.findViewById(R.id.cred_user_name_edit_text)).setText(userName);
        ((EditText)view.findViewById(R.id.cred_password_edit_text)).setText(password);

        // The returned dialog already has its button handlers and the cached user name and
        // password, so values set before it is shown appear in the fields.
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface fails here with a ClassCastException naming
        // the activity, instead of failing later at the first button press.
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops button and cancel callbacks from reaching an activity that
        // is no longer attached, because every call site checks for null.
        listener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null)
            listener.onCredentialsCancel(this);
    }
}

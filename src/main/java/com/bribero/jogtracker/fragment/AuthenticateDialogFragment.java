/*
 * Shows a login dialog with user name, password and remember-password fields and reports which of
 * its three buttons was pressed to the host activity. The accessors read from and write to the
 * dialog's views while they exist and fall back to cached fields otherwise. Values set before
 * show() therefore prefill the views in onCreateDialog, and values read during a button callback
 * reflect what the user typed. Each button records a result code, calls the matching
 * OnFragmentInteractionListener method, then dismisses.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.R;

public class AuthenticateDialogFragment extends DialogFragment {

    /**
     * Result codes set by the three buttons. result starts at RESULT_CANCEL, and cancelling the
     * dialog without a button leaves it unchanged.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_CREATE_ACCOUNT = 2;

    private OnFragmentInteractionListener listener;

    private int result = RESULT_CANCEL;

    /**
     * Cached values used to prefill the views and returned when no view is available. The getters
     * never write back here, so text typed in the dialog is not copied into these fields.
     */
    private String userName = "";
    private String password = "";
    private boolean rememberPassword = true;

    /**
     * Fragment reference for the anonymous listeners, where this names the listener object.
     */
    private AuthenticateDialogFragment self = this;

    public int getResult() {
        return this.result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Returns the live text of the user name field when the dialog and field exist, otherwise the
     * cached value, which is an empty string before any setUserName call.
     */
    public String getUserName() {

        String userName;

        EditText userNameEditText = getDialog() == null ? null : (EditText) getDialog().findViewById(R.id.auth_user_name_edit_text);
        if (userNameEditText != null) {
            userName = userNameEditText.getText().toString();
        } else {
            userName = this.userName;
        }

        return userName;
    }

    /**
     * Writes to the field when it is showing and always updates the cache, so the value also
     * reaches the next onCreateDialog.
     */
    public void setUserName(String userName) {

        if (getDialog() != null) {
            EditText userNameEditText = (EditText) getDialog().findViewById(R.id.auth_user_name_edit_text);
            if (userNameEditText != null) {
                userNameEditText.setText(userName);
            }
        }
        this.userName = userName;
    }

    public String getPassword() {

        String password;

        EditText passwordEditText = getDialog() == null ? null : (EditText) getDialog().findViewById(R.id.auth_password_edit_text);
        if (passwordEditText != null) {
            password = passwordEditText.getText().toString();
        } else {
            password = this.password;
        }

        return password;
    }

    public void setPassword(String password) {

        if (getDialog() != null) {
            EditText passwordEditText = (EditText) getDialog().findViewById(R.id.auth_password_edit_text);
            if (passwordEditText != null) {
                passwordEditText.setText(password);
            }
        }
        this.password = password;
    }

    /**
     * Same lookup as the text getters: the live checkbox state when available, otherwise the
     * cached flag, which is true by default.
     */
    public boolean getRememberPassword() {

        boolean rememberPassword;

        CheckBox rememberPasswordCheckBox = getDialog() == null ? null : (CheckBox) getDialog().findViewById(R.id.auth_remember_password_check_box);
        if (rememberPasswordCheckBox != null) {
            rememberPassword = rememberPasswordCheckBox.isChecked();
        } else {
            rememberPassword = this.rememberPassword;
        }

        return rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {

        if (getDialog() != null) {
            CheckBox rememberPasswordCheckBox = (CheckBox) getDialog().findViewById(R.id.auth_remember_password_check_box);
            if (rememberPasswordCheckBox != null) {
                rememberPasswordCheckBox.setChecked(rememberPassword);
            }
        }
        this.rememberPassword = rememberPassword;
    }

    public static AuthenticateDialogFragment newInstance() {

        AuthenticateDialogFragment fragment = new AuthenticateDialogFragment();
        return fragment;
    }

    public AuthenticateDialogFragment() {

        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Wires the buttons and fills the fields from the cached values. savedInstanceState is not
     * read, so a recreated dialog shows whatever the cache holds.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog;

        ViewGroup parent = null;
        View view = getActivity().getLayoutInflater().inflate(R.layout.authenticatedialog, parent, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.authenticateTitle);
        dialog = builder.create();

        Button btnOK = (Button) view.findViewById(R.id.auth_ok_button);
        Button btnCancel = (Button) view.findViewById(R.id.auth_cancel_button);
        Button btnCreateAccount = (Button) view.findViewById(R.id.auth_create_account_button);
        EditText etUserName = (EditText) view.findViewById(R.id.auth_user_name_edit_text);
        EditText etPassword = (EditText) view.findViewById(R.id.auth_password_edit_text);
        CheckBox cbRememberPassword = (CheckBox) view.findViewById(R.id.auth_remember_password_check_box);

        btnOK.setOnClickListener(okListener);
        btnCancel.setOnClickListener(cancelListener);
        btnCreateAccount.setOnClickListener(createAccountListener);

        etUserName.setText(this.userName);
        etPassword.setText(this.password);
        cbRememberPassword.setChecked(this.rememberPassword);

        return dialog;
    }

    /**
     * Attaching throws ClassCastException, naming the activity, unless the host implements
     * OnFragmentInteractionListener. onDetach clears the listener so later clicks notify no one.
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
     * Cancelling without a button reports a cancel to the host but leaves result as it was.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onAuthenticateCancel(this);
        }
    }

    /**
     * One callback per button: onAuthenticateRegister comes from the create account button, and
     * onAuthenticateCancel also comes from onCancel.
     */
    public interface OnFragmentInteractionListener {

        void onAuthenticateOk(AuthenticateDialogFragment authenticateDialogFragment);
        void onAuthenticateCancel(AuthenticateDialogFragment authenticateDialogFragment);
        void onAuthenticateRegister(AuthenticateDialogFragment authenticateDialogFragment);
    }

    /**
     * The host is notified before dismiss(), while the dialog is still open. getUserName(),
     * getPassword() and getRememberPassword() called from the callback therefore return what was
     * entered rather than the cached values.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            setResult(RESULT_OK);

            if (listener != null) {
                listener.onAuthenticateOk(self);
            }

            dismiss();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            setResult(RESULT_CANCEL);

            if (listener != null) {
                listener.onAuthenticateCancel(self);
            }

            dismiss();
        }
    };

    private View.OnClickListener createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            setResult(RESULT_CREATE_ACCOUNT);

            if (listener != null) {
                listener.onAuthenticateRegister(self);
            }

            dismiss();
        }
    };
}

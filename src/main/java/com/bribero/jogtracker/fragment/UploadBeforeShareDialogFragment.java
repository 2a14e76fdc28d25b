/*
 * Shows a one-button notice as an AlertDialog around an inflated layout, titled with the share
 * title. The host activity is taken as the listener in onAttach and released in onDetach. The OK
 * button reports to the host and then dismisses. A back press or outside touch closes the dialog
 * without telling the host, since onCancel is not overridden.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.R;

/**
 * Dialog that tells the user a jog must be uploaded before it can be shared, with one OK button.
 */
public class UploadBeforeShareDialogFragment extends DialogFragment
{
    private OnFragmentInteractionListener listener;

    /**
     * Takes no arguments, so a recreated fragment needs nothing restored.
     */
    public static UploadBeforeShareDialogFragment newInstance()
    {
        UploadBeforeShareDialogFragment fragment = new UploadBeforeShareDialogFragment();
        return fragment;
    }

    public UploadBeforeShareDialogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.uploadbeforesharedialog, null, false);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(R.string.shareTitle);
        AlertDialog dialog = dialogBuilder.create();

        Button okButton = (Button)dialogView.findViewById(R.id.uploadbeforeshare_ok_button);
        okButton.setOnClickListener(okListener);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Throws at attach time if the host lacks the interface, so the OK handler never meets
            // a host of the wrong type.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null)
                listener.onUploadBeforeShareOk(UploadBeforeShareDialogFragment.this);

            // Dismissed even when no listener is attached, so the dialog always closes on OK.
            UploadBeforeShareDialogFragment.this.dismiss();
        }
    };

    public interface OnFragmentInteractionListener
    {
        void onUploadBeforeShareOk(UploadBeforeShareDialogFragment fragment);
    }
}

/*
 * Builds the delete confirmation as an AlertDialog around an inflated layout. The OK and Cancel
 * buttons are the layout's own, not the builder's, and each carries a listener that reports first
 * and then dismisses. The host activity becomes the listener in onAttach and is dropped in
 * onDetach. A cancel by back press or outside touch reaches the host through onCancel instead.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.R;

/**
 * Dialog that asks whether to delete the displayed jog, with OK and Cancel buttons, and reports
 * the choice to the host activity, which does the deletion.
 */
public class ConfirmDeleteDialogFragment extends DialogFragment
{
    private OnFragmentInteractionListener listener;

    /**
     * Takes no arguments, so a recreated fragment has no Bundle to restore.
     */
    public static ConfirmDeleteDialogFragment newInstance()
    {
        ConfirmDeleteDialogFragment fragment = new ConfirmDeleteDialogFragment();
        return fragment;
    }

    public ConfirmDeleteDialogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with a null parent because the dialog, not a container, holds the view.
        // getActivity() is non-null only between attach and detach.
        View dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.confirmdeletedialog, null, false);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(R.string.delete);
        AlertDialog dialog = dialogBuilder.create();

        Button okButton = (Button)dialogView.findViewById(R.id.confirmdelete_ok_button);
        okButton.setOnClickListener(okListener);
        Button cancelButton = (Button)dialogView.findViewById(R.id.confirmdelete_cancel_button);
        cancelButton.setOnClickListener(cancelListener);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host that does not implement the interface fails here at once, with a message
            // naming it, rather than on the first click.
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
        // Cleared so a click arriving after detach reports nothing and the activity is no longer
        // referenced.
        listener = null;
    }

    /**
     * Runs for back-press or outside-touch cancels; the buttons use dismiss(), which does not.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        if(listener != null)
            listener.onConfirmDeleteCancel(this);
    }

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null)
                listener.onConfirmDeleteOk(ConfirmDeleteDialogFragment.this);

            // Reporting comes before dismissing. Since dismiss() does not lead to onCancel, OK
            // reaches the host exactly once.
            ConfirmDeleteDialogFragment.this.dismiss();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports the cancel here because the dismiss() below will not run onCancel.
            if(listener != null)
                listener.onConfirmDeleteCancel(ConfirmDeleteDialogFragment.this);

            ConfirmDeleteDialogFragment.this.dismiss();
        }
    };

    public interface OnFragmentInteractionListener
    {
        void onConfirmDeleteOk(ConfirmDeleteDialogFragment fragment);
        void onConfirmDeleteCancel(ConfirmDeleteDialogFragment fragment);
    }
}

/*
 * Shows an upgrade prompt with Download and Cancel buttons and a do-not-show-again checkbox, and
 * reports the choice to the host activity. Each button stores its result, calls the listener and
 * then dismisses the dialog. Cancelling by back press or touching outside goes through onCancel
 * and reports a cancel without changing the result. The checkbox is read from the live dialog, so
 * it can only be queried while the dialog exists.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bribero.jogtracker.R;

public class UpgradeDialogFragment extends DialogFragment
{
    public static final int RESULT_DOWNLOAD = 0;
    public static final int RESULT_CANCEL = 1;

    /**
     * Starts as cancel, so a dialog closed without pressing Download reports cancel.
     */
    private int result = RESULT_CANCEL;
    private OnFragmentInteractionListener listener;
    /**
     * The anonymous click listeners pass this reference, because "this" inside them is the
     * listener, not the fragment.
     */
    private UpgradeDialogFragment self = this;

    public int getResult()
    {
        return this.result;
    }

    public void setResult(int result)
    {
        this.result = result;
    }

    public boolean getDoNotShowAgain()
    {
        // Looks the checkbox up in the current dialog, so the dialog must already be created when
        // this is called.
        CheckBox checkBox = (CheckBox)this.getDialog().findViewById(R.id.upgrade_do_not_show_check_box);
        return checkBox.isChecked();
    }

    public void setDoNotShowAgain(boolean doNotShowAgain)
    {
        // Has no effect before the dialog exists; the checkbox keeps its layout default.
        if(this.getDialog() != null) {
            CheckBox checkBox = (CheckBox) this.getDialog().findViewById(R.id.upgrade_do_not_show_check_box);
            checkBox.setChecked(doNotShowAgain);
        }
    }

    public static UpgradeDialogFragment newInstance()
    {
        UpgradeDialogFragment fragment = new UpgradeDialogFragment();
        return fragment;
    }

    public UpgradeDialogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The root is null because the AlertDialog hosts the view, not an existing parent.
        View dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.upgradedialog, null, false);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(R.string.upgradeTitle);
        AlertDialog dialog = dialogBuilder.create();

        // The buttons come from the custom layout, not from the AlertDialog's own buttons. So each
        // click listener must dismiss the dialog itself.
        Button downloadButton = (Button)dialogView.findViewById(R.id.upgrade_download_button);
        downloadButton.setOnClickListener(downloadListener);
        Button cancelButton = (Button)dialogView.findViewById(R.id.upgrade_cancel_button);
        cancelButton.setOnClickListener(cancelListener);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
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

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Back press or an outside touch reports a cancel, with the result left as it was.
        if(listener != null)
            listener.onUpgradeCancel(this);
    }

    private View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The result is set before the listener runs, so the listener's getResult already
            // returns RESULT_DOWNLOAD.
            UpgradeDialogFragment.this.setResult(UpgradeDialogFragment.RESULT_DOWNLOAD);

            if(UpgradeDialogFragment.this.listener != null)
                UpgradeDialogFragment.this.listener.onUpgradeDownload(self);

            // Dismissing after the callback lets the listener still read the checkbox through the
            // dialog.
            UpgradeDialogFragment.this.dismiss();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Follows the same order as Download: set the result, notify, then dismiss.
            UpgradeDialogFragment.this.setResult(UpgradeDialogFragment.RESULT_CANCEL);

            if(UpgradeDialogFragment.this.listener != null)
                UpgradeDialogFragment.this.listener.onUpgradeCancel(self);

            UpgradeDialogFragment.this.dismiss();
        }
    };

    /**
     * Must be implemented by the host activity, as enforced in onAttach.
     */
    public interface OnFragmentInteractionListener
    {
        void onUpgradeDownload(UpgradeDialogFragment fragment);
        void onUpgradeCancel(UpgradeDialogFragment fragment);
    }

}

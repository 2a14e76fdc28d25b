/*
 * Shows a titled single-choice list in an AlertDialog and reports the tapped index, or a cancel,
 * to the host activity through OnFragmentInteractionListener. The caller's dialogID is readable
 * from the fragment passed back, so one host can tell several of these dialogs apart. The id,
 * title, items and checked index are fields set by newInstance, written in onSaveInstanceState and
 * restored in onCreateDialog after recreation.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SingleChoiceDialogFragment extends DialogFragment {

    /**
     * Id chosen by the caller and read back through getDialogID in the callbacks; the dialog
     * itself does not use it.
     */
    private int dialogID;
    private String title;
    private CharSequence[] items;
    /**
     * Index shown as selected when the list opens; AlertDialog treats -1 as no selection.
     */
    private int checkedItem;

    private SingleChoiceDialogFragment self = this;

    private OnFragmentInteractionListener listener;

    // public methods

    public int getDialogID() {
        return dialogID;
    }

    public void setDialogID(int dialogID) {
        this.dialogID = dialogID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Also changes the title of a dialog already showing; before the dialog exists, only the
        // field is set and onCreateDialog applies it.
        if(getDialog() != null) getDialog().setTitle(title);
        this.title = title;
    }

    public CharSequence[] getItems() {
        return items;
    }

    public void setItems(CharSequence[] items) {
        this.items = items;
    }

    public int getCheckedItem() {
        return checkedItem;
    }

    public void setCheckedItem(int checkedItem) {
        this.checkedItem = checkedItem;
    }

    // standard fragment methods

    public SingleChoiceDialogFragment() {
        // Required empty public constructor
    }

    public static SingleChoiceDialogFragment newInstance(int dialogId, String title, CharSequence[] items, int checkedItem) {
        // Values are set on fields, not as fragment arguments, so they survive recreation only
        // through onSaveInstanceState.
        SingleChoiceDialogFragment f = new SingleChoiceDialogFragment();
        f.setDialogID(dialogId);
        f.setTitle(title);
        f.setItems(items);
        f.setCheckedItem(checkedItem);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A non-null bundle means the fragment was recreated without newInstance, so the fields
        // are restored from the keys written in onSaveInstanceState.
        if(savedInstanceState != null) {
            setDialogID(savedInstanceState.getInt("dialogID"));
            setTitle(savedInstanceState.getString("title"));
            setItems(savedInstanceState.getCharSequenceArray("items"));
            setCheckedItem(savedInstanceState.getInt("checkedItem"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(items, checkedItem, clickListener);

        // create the final dialog
        AlertDialog dialog = builder.create();
        // The title is set on the built dialog instead of the builder, the same call setTitle uses
        // to change it later.
        dialog.setTitle(getTitle());
        return dialog;
    }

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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreateDialog.
        outState.putInt("dialogID", dialogID);
        outState.putString("title", title);
        outState.putCharSequenceArray("items", items);
        outState.putInt("checkedItem", checkedItem);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or a touch outside; no item index is reported.
        if (listener != null) listener.onSingleChoiceCancel(this);
    }

    // interface methods

    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped item's index into items; the dialog closes on the first tap,
            // with no confirm step.
            if (listener != null) {
                listener.onSingleChoiceItemClick(self, which);
            }
            dialog.dismiss();
        }
    };

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     *
     */
    public interface OnFragmentInteractionListener {
        void onSingleChoiceItemClick(SingleChoiceDialogFragment dialog, int which);
        void onSingleChoiceCancel(SingleChoiceDialogFragment dialog);
    }

}

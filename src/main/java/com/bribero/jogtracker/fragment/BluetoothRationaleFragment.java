/*
 * Shows the Bluetooth permission rationale screen with grant, not-now and privacy-policy controls.
 * Each click is passed to the host activity when it implements OnFragmentInteractionListener, and
 * is ignored otherwise. The not-now button's visibility is read and set through the inflated view,
 * so those accessors work only after onCreateView has run.
 */
package com.bribero.jogtracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bribero.jogtracker.R;

public class BluetoothRationaleFragment extends Fragment {

    /**
     * Lets the anonymous click listeners pass this fragment to the host callbacks.
     */
    private final BluetoothRationaleFragment self = this;

    public BluetoothRationaleFragment() {        // Required empty public constructor
    }

    /**
     * Only GONE counts as hidden; a button set to INVISIBLE still reports true.
     */
    public boolean getShowNotNowButton() {
        Button b = (Button)getView().findViewById(R.id.btr_not_now_button);
        if( b.getVisibility() == View.GONE ) {
            return false;
        }
        else {
            return true;
        }
    }
    /**
     * Uses GONE rather than INVISIBLE, so a hidden button takes up no layout space and
     * getShowNotNowButton reports false.
     */
    public void setShowNotNowButton(boolean value) {
        Button b = (Button) getView().findViewById(R.id.btr_not_now_button);
        if ( value == true ) {
            b.setVisibility(View.VISIBLE);
        }
        else {
            b.setVisibility(View.GONE);
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment BluetoothRationaleFragment.
     */
    public static BluetoothRationaleFragment newInstance() {
        BluetoothRationaleFragment fragment = new BluetoothRationaleFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wires all three controls to listeners that look up the activity at click time rather than
     * holding a reference to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.bluetoothrationale_fragment, container, false);

        TextView privacyPolicyView = (TextView)v.findViewById(R.id.btr_privacy_policy_textview);

        Button grantButton = (Button)v.findViewById(R.id.btr_grant_button);
        Button notNowButton = (Button)v.findViewById(R.id.btr_not_now_button);

        privacyPolicyView.setOnClickListener(mPrivacyPolicyClickListener);
        grantButton.setOnClickListener(mGrantClickListener);
        notNowButton.setOnClickListener(mNotNowClickListener);

        return v;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onBluetoothPrivacyPolicy(BluetoothRationaleFragment fragment);
        void onBluetoothNotNow(BluetoothRationaleFragment fragment);
        void onBluetoothGrant(BluetoothRationaleFragment fragment);
    }

    /**
     * The instanceof check makes a click a no-op when the fragment is detached (activity null) or
     * the host does not implement the interface.
     */
    private final View.OnClickListener mGrantClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentActivity a = getActivity();
            if (a instanceof OnFragmentInteractionListener) {
                OnFragmentInteractionListener listener = (OnFragmentInteractionListener) a;
                listener.onBluetoothGrant(self);
            }
        }
    };

    /**
     * Same lookup as the grant listener, reporting onBluetoothNotNow instead.
     */
    private final View.OnClickListener mNotNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentActivity a = getActivity();
            if (a instanceof OnFragmentInteractionListener) {
                OnFragmentInteractionListener listener = (OnFragmentInteractionListener) a;
                listener.onBluetoothNotNow(self);
            }
        }
    };

    /**
     * The privacy-policy text acts as a button; what it opens is left to the host activity.
     */
    private final View.OnClickListener mPrivacyPolicyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentActivity a = getActivity();
            if (a instanceof OnFragmentInteractionListener) {
                OnFragmentInteractionListener listener = (OnFragmentInteractionListener) a;
                listener.onBluetoothPrivacyPolicy(self);
            }
        }
    };
}

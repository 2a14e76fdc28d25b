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

/** Displays the reason for requesting location access and lets the user grant it. */
public class LocationRationaleFragment extends Fragment {
    /** Used by the on click events to reference this fragment. */
    private LocationRationaleFragment self = this;

    /**
     * Returns whether the not now button is shown.
     */
    public boolean getShowNotNowButton() {
        // Needs the view to exist. INVISIBLE counts as shown; only GONE counts as hidden.
        View rootView = getView();
        Button notNowButton = (Button) rootView.findViewById(R.id.locr_not_now_button);
        return notNowButton.getVisibility() != View.GONE;
    }

    /**
     * Needs the view to exist, so call it after onCreateView.
     */
    public void setShowNotNowButton(boolean value) {
        View rootView = getView();
        Button notNowButton = (Button) rootView.findViewById(R.id.locr_not_now_button);

        if (value) {
            notNowButton.setVisibility(View.VISIBLE);
        } else {
            notNowButton.setVisibility(View.GONE);
        }
    }


    /*
      Creates a new instance of this fragment.
      @return An instance of this fragment.
     */
    public static LocationRationaleFragment newInstance() {
        LocationRationaleFragment fragment = new LocationRationaleFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.locationrationale_fragment, container, false);

        TextView privacyPolicyTextView = (TextView)view.findViewById(R.id.locr_privacy_policy_textview);
        Button grantButton = (Button) view.findViewById(R.id.locr_grant_button);
        Button notNowButton = (Button) view.findViewById(R.id.locr_not_now_button);

        // Each click is forwarded to the host activity through the interface below.
        privacyPolicyTextView.setOnClickListener(mPrivacyPolicyClickListener);
        grantButton.setOnClickListener(mGrantClickListener);
        notNowButton.setOnClickListener(mNotNowClickListener);

        return  view;
    }

    /** Invoked when the grant button is clicked. */
    private final View.OnClickListener mGrantClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentActivity activity = getActivity();

            // If the activity does not implement the interface, the click is ignored silently;
            // nothing is checked at attach.
            if (activity instanceof OnFragmentInteractionListener) {
                ((OnFragmentInteractionListener)activity).onLocationGrant(self);
            }
        }
    };

    /** Invoked when the not now button is clicked. */
    private final View.OnClickListener mNotNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentActivity activity = getActivity();

            if (activity instanceof OnFragmentInteractionListener) {
                ((OnFragmentInteractionListener)activity).onLocationNotNow(self);
            }
        }
    };

    /** Invoked when the privacy policy is clicked. */
    private final View.OnClickListener mPrivacyPolicyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentActivity activity = getActivity();

            if (activity instanceof OnFragmentInteractionListener) {
                ((OnFragmentInteractionListener)activity).onLocationPrivacyPolicy(self);
            }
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
         * Called when the user agrees to grant location access.
         */
        void onLocationGrant(LocationRationaleFragment f);
        /**
         * Called when the user defers the request; the button may be hidden by
         * setShowNotNowButton.
         */
        void onLocationNotNow(LocationRationaleFragment f);
        /**
         * Called when the privacy policy text is tapped.
         */
        void onLocationPrivacyPolicy(LocationRationaleFragment f);

    }

}

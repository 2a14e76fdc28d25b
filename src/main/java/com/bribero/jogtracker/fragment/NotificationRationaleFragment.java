/*
 * Inflates the notificationrationale_fragment layout with a grant button, a not-now button and a
 * clickable privacy policy text, and reports each press to the host activity through
 * OnFragmentInteractionListener. Each click checks the host with instanceof at click time, so an
 * activity that does not implement the interface simply gets no callback instead of a crash.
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

public class NotificationRationaleFragment extends Fragment {

    public NotificationRationaleFragment() {
        // Required empty public constructor
    }

    /**
     * Reference to the fragment for the anonymous listeners, because inside them this means the
     * listener.
     */
    private final NotificationRationaleFragment self = this;

    private final View.OnClickListener mGrantClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // getActivity is read on each click and is null once detached; instanceof is then
            // false and the click is ignored.
            FragmentActivity activity = getActivity();
            if(activity instanceof OnFragmentInteractionListener) {
                ((OnFragmentInteractionListener)activity).onNotificationGrant(self);
            }
        }
    };

    private final View.OnClickListener mNotNowClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            FragmentActivity activity = getActivity();
            if(activity instanceof OnFragmentInteractionListener) {
                ((OnFragmentInteractionListener)activity).onNotificationNotNow(self);
            }
        }
    };

    private final View.OnClickListener mPrivacyPolicyClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            FragmentActivity activity = getActivity();
            if(activity instanceof OnFragmentInteractionListener) {
                ((OnFragmentInteractionListener)activity).onNotificationPrivacyPolicy(self);
            }
        }
    };

    /**
     * Sets the visibility of the not now button
     */
    public void setShowNotNowButton(boolean visible) {
        // The fragment's view must already exist, that is, only after onCreateView. GONE removes
        // the button from the layout instead of leaving an empty gap.
        Button b = getView().findViewById(R.id.notr_not_now_button);
        if(visible) {
            b.setVisibility(View.VISIBLE);
        } else {
            b.setVisibility(View.GONE);
        }
    }

    public boolean getShowNotNowButton() {
        Button b = getView().findViewById(R.id.notr_not_now_button);
        // Returns true for both VISIBLE and INVISIBLE, because only GONE counts as hidden.
        return b.getVisibility() != View.GONE;
    }

    public static NotificationRationaleFragment newInstance() {
        return new NotificationRationaleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.notificationrationale_fragment, container, false);

        TextView ppTextView = view.findViewById(R.id.notr_privacy_policy_textview);
        Button grantButton = view.findViewById(R.id.notr_grant_button);
        Button notNowButton = view.findViewById(R.id.notr_not_now_button);

        // The privacy policy text is wired to a listener in the same way as the two buttons.
        ppTextView.setOnClickListener(mPrivacyPolicyClickListener);
        grantButton.setOnClickListener(mGrantClickListener);
        notNowButton.setOnClickListener(mNotNowClickListener);

        return view;
    }

    public interface OnFragmentInteractionListener {
        void onNotificationGrant(NotificationRationaleFragment dialog);
        void onNotificationNotNow(NotificationRationaleFragment dialog);
        void onNotificationPrivacyPolicy(NotificationRationaleFragment dialog);
    }

}

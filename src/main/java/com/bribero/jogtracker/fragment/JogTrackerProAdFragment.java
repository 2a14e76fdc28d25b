/*
 * Shows the pro-edition offer in the slot where a chart would be. onCreateView inflates the ad
 * layout, wires its button to the host's onGetJogTrackerProClick, and then tells the host that the
 * view exists. The host is bound in onAttach and released in onDetach. All JogTrackerFragment
 * methods are empty, so the host can drive this fragment like any chart without checking which
 * kind it holds.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bribero.jogtracker.R;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;

/**
 * The free edition's view in place of each chart: it offers JogTracker Pro. It shows no jog, so
 * the host's jog callbacks do nothing here.
 */
public class JogTrackerProAdFragment extends Fragment implements JogTrackerFragment {

    public interface OnFragmentInteractionListener {
        void onFragmentViewCreated(Fragment fragment);
        void onGetJogTrackerProClick();
    }

    private OnFragmentInteractionListener listener;

    public JogTrackerProAdFragment() {
        // Required empty public constructor
    }

    public static JogTrackerProAdFragment newInstance() {
        JogTrackerProAdFragment fragment = new JogTrackerProAdFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jogtrackerproad_fragment, container, false);

        // The listener is read at click time, so a click after detach, when it is null, does
        // nothing.
        view.findViewById(R.id.jogtrackerproad_get_pro_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGetJogTrackerProClick();
                }
            }
        });

        // Called before the view is returned, so the host is notified while the view is not yet
        // added to the container.
        if (listener != null) {
            listener.onFragmentViewCreated(this);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Checked with instanceof rather than a caught cast, with the same outcome: a host lacking
        // the interface fails at attach time.
        if (activity instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Left empty, like the other interface methods below, because this view has no message area,
     * clock, location or jog to update.
     */
    @Override
    public void showMessage(String message) {
    }

    @Override
    public void hideMessage() {
    }

    @Override
    public void onTick(JogTrackerServiceBinder serviceBinder, Preferences prefs, long seconds) {
    }

    @Override
    public void onJogLogAdded(JogTrackerServiceBinder serviceBinder, JogLog jogLog, Preferences prefs) {
    }

    @Override
    public void onBioLogAdded(JogTrackerServiceBinder serviceBinder, BioLog bioLog, Preferences prefs) {
    }

    @Override
    public void onSyncStatusChanged(Jog jog) {
    }

    @Override
    public void updateCurrentLocation(JogTrackerServiceBinder serviceBinder) {
    }

    @Override
    public void displayJog(JogTrackerServiceBinder serviceBinder, Jog jog, Preferences prefs) {
    }

    @Override
    public void onLocationPermissionGranted() {
    }
}

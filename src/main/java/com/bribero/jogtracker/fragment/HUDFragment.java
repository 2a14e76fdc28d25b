/*
 * Shows a heads-up view of a jog: elapsed time, distance, a bar for current speed and an optional
 * notification line. The host drives it through the JogTrackerFragment calls. displayJog sets up
 * the view for a jog and for whether the timer runs. onTick refreshes the values from the service
 * binder while a jog is being timed. showMessage and hideMessage switch the notification line on
 * and off. Distances use kilometers or miles according to the preferences, and the host activity
 * must implement OnFragmentInteractionListener and is told once the view exists.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bribero.core.time.TimeUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.JogTrackerToolkit;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;
import com.bribero.view.strengthbar.StrengthBar;

public class HUDFragment extends Fragment implements JogTrackerFragment {

    /**
     * Top of the speed bar in km per hour, because onTick sets the bar position to the rounded
     * speed in km per hour.
     */
    private final static int SPEED_PROGRESS_BAR_MAX = 25;

    public interface OnFragmentInteractionListener {
        void onFragmentViewCreated(Fragment f);
    }

    private OnFragmentInteractionListener listener;

    public HUDFragment() {

    }

    public static HUDFragment newInstance() {
        HUDFragment fragment = new HUDFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.hud_fragment, container, false);

        StrengthBar strengthBar = (StrengthBar)view.findViewById(R.id.hud_speed_strength_bar);
        // The bar is drawn in a single white color and scaled to the speed range.
        strengthBar.setIsSingleColor(true);
        strengthBar.setSingleColor(Color.argb(255, 255, 255, 255));
        strengthBar.setPosition(0);
        strengthBar.setMaxValue(SPEED_PROGRESS_BAR_MAX);

        final TextView notificationTextView = (TextView)view.findViewById(R.id.hud_notification_text_view);
        // Stays hidden until showMessage is called.
        notificationTextView.setVisibility(View.GONE);

        if (listener != null)
            listener.onFragmentViewCreated(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onTick(final JogTrackerServiceBinder binder, final Preferences prefs, long periodicUpdateMillis) {
        final View view = getView();

        // Nothing is updated unless the timer is running or paused, so a stopped jog keeps
        // whatever displayJog showed.
        if (!binder.isTimerStarted() && !binder.isTimerPaused())
            return;

        final TextView clockTextView = (TextView)view.findViewById(R.id.hud_clock_text_view);
        final TextView distanceTextView = (TextView)view.findViewById(R.id.hud_distance_text_view);
        final StrengthBar speedStrengthBar = (StrengthBar)view.findViewById(R.id.hud_speed_strength_bar);

        // The clock shows the binder's total time, not the cached jog time that displayJog uses.
        clockTextView.setText(TimeUtil.getHourMinSecString(binder.getTotalTime()));

        final Jog jog = binder.getCurrentJog();
        // Without a current jog, a distance of zero is shown in the chosen unit.
        if (jog != null)
            distanceTextView.setText(JogTrackerToolkit.formatDistance(jog.getPotentialTotalDistanceKm(), jog.getPotentialTotalDistanceMiles(), prefs.isDisplayKm(), true));
        else
            distanceTextView.setText(JogTrackerToolkit.formatDistance(0, 0, prefs.isDisplayKm(), true));

        // Speed is rounded to whole km per hour: 9.4 shows 9 and 9.5 shows 10.
        speedStrengthBar.setPosition(Math.round(binder.getCurrentSpeedKmPerHour()));
    }

    /**
     * New jog log and bio log entries do not change this view; it redraws only from onTick and
     * displayJog.
     */
    public void onJogLogAdded(final JogTrackerServiceBinder binder, final JogLog jogLog, final Preferences prefs) {
    }

    public void onBioLogAdded(final JogTrackerServiceBinder binder, final BioLog bioLog, final Preferences prefs) {
     }

    @Override
    public void displayJog(final JogTrackerServiceBinder binder, final Jog j, final Preferences prefs) {
        final View view = getView();
        // A null binder is treated as a stopped timer.
        final boolean started = binder != null ? binder.isTimerStarted() : false;

        // The speed bar is visible only while the timer is started.
        showSpeedBar(started);

        final TextView clockTextView = (TextView)view.findViewById(R.id.hud_clock_text_view);
        final TextView distanceTextView = (TextView)view.findViewById(R.id.hud_distance_text_view);

        if (j != null) {
            // With the timer stopped, the jog's cached totals are shown. With the timer started,
            // both fields are cleared and onTick fills them on its next call.
            if (!started) {
                clockTextView.setText(TimeUtil.getHourMinSecString(j.getCachedTotalTime()));
                distanceTextView.setText(JogTrackerToolkit.formatDistance(j.getCachedTotalDistanceKm(), j.getCachedTotalDistanceMiles(), prefs.isDisplayKm(), true));
            }
            else {
                clockTextView.setText("");
                distanceTextView.setText("");
            }
        }
        else {
            // With no jog, zero time and zero distance are shown.
            clockTextView.setText(JogTrackerToolkit.formatTime(0));
            distanceTextView.setText(JogTrackerToolkit.formatDistance(0, 0, prefs.isDisplayKm(), true));
        }
        adjustHudTextScaling(prefs);
    }

    /**
     * Location, sync and permission changes do not change this view.
     */
    public void updateCurrentLocation(final JogTrackerServiceBinder binder) {
    }

    public void onSyncStatusChanged(final Jog j) {
   }

    public void onLocationPermissionGranted() {
     }

    @Override
    public void showMessage(String message) {
        // Makes the notification line visible and replaces its text. hideMessage hides the line
        // again but leaves the text in place.
        TextView notificationTextView = (TextView)getView().findViewById(R.id.hud_notification_text_view);
        notificationTextView.setVisibility(View.VISIBLE);
        notificationTextView.setText(message);
    }

    @Override
    public void hideMessage() {
        TextView notificationTextView = (TextView)getView().findViewById(R.id.hud_notification_text_view);
        notificationTextView.setVisibility(View.GONE);
    }

    private void showSpeedBar(boolean show) {
        final View speedBar = getView().findViewById(R.id.hud_speed_strength_bar);

        if (show)
            speedBar.setVisibility(View.VISIBLE);
        else
            speedBar.setVisibility(View.GONE);
    }

    private void adjustHudTextScaling(final Preferences prefs) {

    }
}

/*
 * Shows the live readouts of the current activity (activity icon and name, speed, pace, heart
 * rate, target heart-rate range and calories) and passes every JogTrackerFragment event except
 * onLocationPermissionGranted on to the child HUDFragment stored under live_hud_fragment. The host
 * activity must implement OnFragmentInteractionListener; onAttach enforces this and onCreateView
 * reports the new view to it. onTick refreshes the readouts while the timer is started or paused,
 * throttled by the seconds count, while displayJog resets them to placeholders. A notification
 * message is kept in notificationMessage so it outlives a missing view and saved state, and
 * displayJog replays it to the HUD.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.JogTrackerToolkit;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;

public class LiveFragment extends Fragment implements JogTrackerFragment {
    /**
     This interface must be implemented by activities that contain this
     fragment to allow an interaction in this fragment to be communicated
     to the activity and potentially other fragments contained in that
     activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         This method is invoked when the view of this fragment has been created.
         */
        void onFragmentViewCreated(Fragment fragment);
    }
    /**
     Creates a new instance of this fragment.
     @return A new instance of fragment LiveFragment.
     */
    public static LiveFragment newInstance() {
        LiveFragment fragment = new LiveFragment();
        return fragment;
    }

    /**
     * Holds the message last given to showMessage, or "" after hideMessage; "" means no message is
     * shown.
     */
    private String notificationMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the message written by onSaveInstanceState so that displayJog can show it
            // again after the fragment is recreated.
            notificationMessage = savedInstanceState.getString("notificationMessage");
        }

        Bundle bundle = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.live_fragment, container, false);

        // The listener was set in onAttach, which runs before onCreateView, so the activity hears
        // about the view as soon as it is inflated.
        OnFragmentInteractionListener listener = this.listener;
        if (listener != null) {
            listener.onFragmentViewCreated(this);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("notificationMessage", notificationMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement the listener makes attaching fail at once with
        // ClassCastException instead of failing later when the view is created.
        if (activity instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches the activity after the fragment has left it.
        listener = null;
    }

    /** The listener for this fragment. */
    private OnFragmentInteractionListener listener;

    @Override
    public void updateCurrentLocation(JogTrackerServiceBinder serviceBinder) {
        // Requires the HUD child fragment to be present in the inflated layout; the result of the
        // lookup is used directly.
        HUDFragment HUDFragment = (HUDFragment)getChildFragmentManager().findFragmentById(R.id.live_hud_fragment);
        HUDFragment.updateCurrentLocation(serviceBinder);
    }

    @Override
    public void onTick(JogTrackerServiceBinder serviceBinder, final Preferences prefs, final long seconds) {
        // Assumes the fragment's view exists, since it is used without a null check.
        View view = getView();

        // The readouts change only while the timer is started or paused; in any other state this
        // method only updates the HUD below.
        if ((serviceBinder.isTimerStarted()) || (serviceBinder.isTimerPaused())) {
            TextView activityTextView = (TextView)view.findViewById(R.id.live_activity_text_view);
            TextView speedTextView = (TextView)view.findViewById(R.id.live_speed_text_view);
            TextView paceTextView = (TextView)view.findViewById(R.id.live_pace_text_view);
            TextView heartRateTextView = (TextView)view.findViewById(R.id.live_heart_rate_text_view);
            TextView targetHeartRateTextView = (TextView)view.findViewById(R.id.live_target_heart_rate_text_view);
            TextView caloriesTextView = (TextView)view.findViewById(R.id.live_calories_text_view);
            ImageView heartRateWarningImageView = (ImageView)view.findViewById(R.id.live_heart_rate_warning_image_view);
            ImageView heartRateOkImageView = (ImageView)view.findViewById(R.id.live_heart_rate_ok_image_view);
            View heartRateLayout = view.findViewById(R.id.live_heart_rate_layout);
            View targetHeartRateLayout = view.findViewById(R.id.live_target_heart_rate_layout);
            ImageView activityImageView = (ImageView)view.findViewById(R.id.live_activity_image_view);

            Jog currentJog = serviceBinder.getCurrentJog();
            if (currentJog != null) {
                activityImageView.setImageResource(JogTrackerToolkit.getActivityDrawableId(currentJog.getActivityType()));
                activityTextView.setText(Jog.activityTypeToName(currentJog.getActivityType(), getActivity()));

                // Calories are refreshed on second 1 and then on every multiple of 10 (10, 20,
                // 30...). A jog with body weight 0 is computed from the preference weight in
                // pounds; otherwise the jog's cached value is shown.
                if ((seconds == 1) || ((seconds % 10) == 0)) {
                    if (currentJog.getBodyWeight() == 0) {
                        caloriesTextView.setText(JogTrackerToolkit.formatCalories(currentJog.getCaloriesBurned(prefs.getBodyWeightLbs())));
                    } else {
                        caloriesTextView.setText(JogTrackerToolkit.formatCalories(currentJog.getCachedCalories()));
                    }
                }

                // The target range is filled in only while a bio monitor is connected, so without
                // one it shows "-".
                if (serviceBinder.isBioMonitorConnected()) {
                    targetHeartRateTextView.setText(this.getString(R.string.targetHeartRateRange,
                            currentJog.getTargetHeartRateLow(),
                            currentJog.getTargetHeartRateHigh()));
                } else {
                    targetHeartRateTextView.setText("-");
                }
            } else {
                // With no current jog the icon falls back to the one for an empty activity type
                // and the calories show a formatted 0.
                activityImageView.setImageResource(JogTrackerToolkit.getActivityDrawableId(""));
                activityTextView.setText("");
                caloriesTextView.setText(JogTrackerToolkit.formatCalories(0));
                targetHeartRateTextView.setText("-");
            }

            // Each formatter receives both the metric and the imperial value and picks one by
            // prefs.isDisplayKm(); the strings are built on every tick but shown only on the
            // throttled ticks below.
            final String speed = JogTrackerToolkit.formatSpeed(serviceBinder.getCurrentSpeedKmPerHour(), serviceBinder.getCurrentSpeedMilesPerHour(), prefs.isDisplayKm());
            final String pace = JogTrackerToolkit.formatPace(serviceBinder.getCurrentPaceMinutesPerKm(), serviceBinder.getCurrentPaceMinutesPerMile(), prefs.isDisplayKm());
            final String heartRate = JogTrackerToolkit.formatHeartRate(serviceBinder.getCurrentHeartRate());

            // Speed, pace and heart rate are shown on second 1 and then every 4 seconds (4, 8,
            // 12...).
            if ((seconds == 1) || ((seconds % 4) == 0)) {
                speedTextView.setText(speed);
                paceTextView.setText(pace);
                heartRateTextView.setText(heartRate);

                // The high-limit check comes first, so a rate above the jog's upper target shows
                // the warning icon; a rate of 0 hides both icons; any other rate, also with no
                // jog, shows the OK icon.
                if ((currentJog != null) && (serviceBinder.getCurrentHeartRate() > currentJog.getTargetHeartRateHigh())) {
                    heartRateWarningImageView.setVisibility(View.VISIBLE);
                    heartRateOkImageView.setVisibility(View.GONE);
                } else if (serviceBinder.getCurrentHeartRate() == 0) {
                    heartRateWarningImageView.setVisibility(View.GONE);
                    heartRateOkImageView.setVisibility(View.GONE);
                } else {
                    heartRateWarningImageView.setVisibility(View.GONE);
                    heartRateOkImageView.setVisibility(View.VISIBLE);
                }
            }

            // The heart-rate rows stay visible when the bio monitor preference is on or the
            // current jog already has bio logs. This check runs on every tick, not only on
            // throttled ones.
            if (prefs.getUseBioMonitor() || ((currentJog != null) && (currentJog.getBioLogs().size())>0)) {
                heartRateLayout.setVisibility(View.VISIBLE);
                targetHeartRateLayout.setVisibility(View.VISIBLE);
            } else {
                heartRateLayout.setVisibility(View.GONE);
                targetHeartRateLayout.setVisibility(View.GONE);
            }
        }

        // The HUD receives every tick, whatever the timer state.
        HUDFragment HUDFragment = (HUDFragment)getChildFragmentManager().findFragmentById(R.id.live_hud_fragment);
        HUDFragment.onTick(serviceBinder, prefs, seconds);
    }

    @Override
    public void displayJog(JogTrackerServiceBinder serviceBinder, Jog currentJog, Preferences prefs) {
        View view = getView();
        // Stays false when the binder is null, so a missing binder gives the same "-" placeholders
        // as a stopped timer.
        boolean timerStarted = false;

        if (serviceBinder != null) {
            timerStarted = serviceBinder.isTimerStarted();
        }

        TextView activityTextView = (TextView)view.findViewById(R.id.live_activity_text_view);
        TextView speedTextView = (TextView)view.findViewById(R.id.live_speed_text_view);
        TextView paceTextView = (TextView)view.findViewById(R.id.live_pace_text_view);
        TextView heartRateTextView = (TextView)view.findViewById(R.id.live_heart_rate_text_view);
        TextView targetHeartRateTextView = (TextView)view.findViewById(R.id.live_target_heart_rate_text_view);
        TextView caloriesTextView = (TextView)view.findViewById(R.id.live_calories_text_view);
        ImageView heartRateWarningImageView = (ImageView)view.findViewById(R.id.live_heart_rate_warning_image_view);
        ImageView heartRateOkImageView = (ImageView)view.findViewById(R.id.live_heart_rate_ok_image_view);
        View heartRateLayout = view.findViewById(R.id.live_heart_rate_layout);
        View targetHeartRateLayout = view.findViewById(R.id.live_target_heart_rate_layout);
        ImageView activityImageView = (ImageView)view.findViewById(R.id.live_activity_image_view);

        // With a jog and a started timer the fields are blanked to wait for the next onTick; with
        // no jog or a timer that is not started they show "-". The icon is reset to the empty
        // activity type in every branch.
        if (currentJog != null) {
            if (!timerStarted) {
                activityImageView.setImageResource(JogTrackerToolkit.getActivityDrawableId(""));
                activityTextView.setText("-");
                speedTextView.setText("-");
                paceTextView.setText("-");
                heartRateTextView.setText("-");
                targetHeartRateTextView.setText("-");
                caloriesTextView.setText("-");
                heartRateWarningImageView.setVisibility(View.GONE);
                heartRateOkImageView.setVisibility(View.GONE);
            } else {
                activityImageView.setImageResource(JogTrackerToolkit.getActivityDrawableId(""));
                activityTextView.setText("");
                speedTextView.setText("");
                paceTextView.setText("");
                heartRateTextView.setText("");
                targetHeartRateTextView.setText("");
                caloriesTextView.setText("");
                heartRateWarningImageView.setVisibility(View.GONE);
                heartRateOkImageView.setVisibility(View.GONE);
            }
        } else {
            activityImageView.setImageResource(JogTrackerToolkit.getActivityDrawableId(""));
            activityTextView.setText("-");
            speedTextView.setText("-");
            paceTextView.setText("-");
            heartRateTextView.setText("-");
            targetHeartRateTextView.setText("-");
            caloriesTextView.setText("-");
            heartRateWarningImageView.setVisibility(View.GONE);
            heartRateOkImageView.setVisibility(View.GONE);
        }

        // Same visibility rule for the heart-rate rows as in onTick.
        if (prefs.getUseBioMonitor() || ((currentJog != null) && (currentJog.getBioLogs().size()>0))) {
            heartRateLayout.setVisibility(View.VISIBLE);
            targetHeartRateLayout.setVisibility(View.VISIBLE);
        } else {
            heartRateLayout.setVisibility(View.GONE);
            targetHeartRateLayout.setVisibility(View.GONE);
        }

        // Replays the stored message, so one that arrived while there was no view (showMessage
        // then returns early) reaches the HUD once the jog is drawn.
        if ("".equals(notificationMessage)) {
            hideMessage();
        } else {
            showMessage(notificationMessage);
        }

        HUDFragment HUDFragment = (HUDFragment)getChildFragmentManager().findFragmentById(R.id.live_hud_fragment);
        HUDFragment.displayJog(serviceBinder, currentJog, prefs);
    }

    @Override
    public void onJogLogAdded(JogTrackerServiceBinder serviceBinder, JogLog jogLog, Preferences prefs)  {
        HUDFragment HUDFragment = (HUDFragment)getChildFragmentManager().findFragmentById(R.id.live_hud_fragment);
        HUDFragment.onJogLogAdded(serviceBinder, jogLog, prefs);
    }

    @Override
    public void onBioLogAdded(JogTrackerServiceBinder serviceBinder, BioLog bioLog, Preferences prefs)  {
        HUDFragment HUDFragment = (HUDFragment)getChildFragmentManager().findFragmentById(R.id.live_hud_fragment);
        HUDFragment.onBioLogAdded(serviceBinder, bioLog, prefs);
    }

    @Override
    public void onSyncStatusChanged(Jog jog) {
        HUDFragment HUDFragment = (HUDFragment)getChildFragmentManager().findFragmentById(R.id.live_hud_fragment);
        HUDFragment.onSyncStatusChanged(jog);
    }

    @Override
    public void showMessage(String message) {
        // Stored before the view check so that the message is kept, and later saved or replayed,
        // even when no view exists yet.
        notificationMessage = message;
        View view = getView();
        if (view == null) {
            return;
        }

        HUDFragment HUDFragment = (HUDFragment)getChildFragmentManager().findFragmentById(R.id.live_hud_fragment);
        HUDFragment.showMessage(message);
    }

    @Override
    public void hideMessage() {
        // Cleared before the view check so that a later displayJog will not bring back a message
        // that was hidden while the view was missing.
        notificationMessage = "";
        View view = getView();
        if (view == null) {
            return;
        }

        HUDFragment HUDFragment = (HUDFragment)getChildFragmentManager().findFragmentById(R.id.live_hud_fragment);
        HUDFragment.hideMessage();
    }

    @Override
    public void onLocationPermissionGranted() {
    }
}

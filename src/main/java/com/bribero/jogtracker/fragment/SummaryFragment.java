/*
 * Shows the summary figures of a jog (activity, average and max speed, pace, heart rate, calories,
 * upload status) and passes location, tick, log, sync and message events on to a nested
 * HUDFragment. The HUD is looked up by id in the child fragment manager on each call. Two paths
 * fill the summary fields. onTick reads the service's current jog while its timer is running or
 * paused. displayJog shows whichever jog it is given. The notification message lives in a field
 * that outlives the view and is saved across recreation, so displayJog can show it again on the
 * HUD.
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

import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.JogTrackerToolkit;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;

public class SummaryFragment extends Fragment implements JogTrackerFragment
{
    /**
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Holds the HUD message, with "" meaning no message. It stays set even while there is no view,
     * and survives recreation through the saved state.
     */
    private String notificationMessage = "";

    public static SummaryFragment newInstance() {
        SummaryFragment fragment = new SummaryFragment();
        return fragment;
    }

    public SummaryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the message written in onSaveInstanceState under the same key.
        if(savedInstanceState != null)
            this.notificationMessage = savedInstanceState.getString("notificationMessage");
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.summary_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This key must match the one read back in onCreate.
        outState.putString("notificationMessage", this.notificationMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a message naming the host, rather than failing later on
            // first use of the listener.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the fragment does not keep the detached activity.
        listener = null;
    }

    @Override
    public void onLocationPermissionGranted()
    {
        // Don't do anything
    }

    @Override
    public void updateCurrentLocation(JogTrackerServiceBinder serviceBinder)
    {
        // The HUD is a child fragment declared in the summary layout under this id.
        HUDFragment hudFragment = (HUDFragment)this.getChildFragmentManager().findFragmentById(R.id.summary_hud_fragment);
        hudFragment.updateCurrentLocation(serviceBinder);
    }

    @Override
    public void onTick(JogTrackerServiceBinder serviceBinder, Preferences preferences, long ticks)
    {
        View view = this.getView();
        // Summary fields refresh only while the timer is running or paused. Otherwise they keep
        // whatever displayJog last set, but the HUD below still gets every tick.
        if(serviceBinder.isTimerStarted() || serviceBinder.isTimerPaused()) {
            TextView activityTextView = (TextView) view.findViewById(R.id.summary_activity_text_view);
            TextView averageSpeedTextView = (TextView) view.findViewById(R.id.summary_average_speed_text_view);
            TextView maxSpeedTextView = (TextView) view.findViewById(R.id.summary_max_speed_text_view);
            TextView paceTextView = (TextView) view.findViewById(R.id.summary_average_pace_text_view);
            TextView heartRateTextView = (TextView) view.findViewById(R.id.summary_average_heart_rate_text_view);
            TextView caloriesTextView = (TextView) view.findViewById(R.id.summary_calories_text_view);
            TextView uploadedTextView = (TextView)view.findViewById(R.id.summary_uploaded_text_view);
            View summaryAverageHeartRateLayout = view.findViewById(R.id.summary_average_heart_rate_layout);
            ImageView activityImageView = (ImageView)view.findViewById(R.id.summary_activity_image_view);
            // The service may have no current jog. In that case the fields show zeros in the
            // chosen units instead.
            Jog jog = serviceBinder.getCurrentJog();
            if (jog != null) {
                activityImageView.setImageResource(JogTrackerToolkit.getActivityDrawableId(jog.getActivityType()));
                activityTextView.setText(Jog.activityTypeToName(jog.getActivityType(), this.getActivity()));
                averageSpeedTextView.setText(JogTrackerToolkit.formatSpeed(jog.getCachedTotalSpeedKmPerHour(), jog.getCachedTotalSpeedMilesPerHour(), preferences.isDisplayKm()));
                maxSpeedTextView.setText(JogTrackerToolkit.formatSpeed(jog.getCachedMaxSpeedKmPerHour(), jog.getCachedMaxSpeedMilesPerHour(), preferences.isDisplayKm()));
                paceTextView.setText(JogTrackerToolkit.formatPace(jog.getCachedTotalPaceMinutesPerKm(), jog.getCachedTotalPaceMinutesPerMile(), preferences.isDisplayKm()));
                heartRateTextView.setText(JogTrackerToolkit.formatHeartRate(jog.getCachedAverageHeartRate()));
                // Calories are refreshed on the first tick and on every tenth tick after that: 1,
                // 10, 20, 30 and so on. Ticks 2 to 9 leave the previous text in place.
                if(ticks == 1 || ticks % 10 == 0) {
                    // When the jog's stored body weight is zero, calories are computed from the
                    // preference weight in pounds. Otherwise the jog's cached value is used.
                    if(jog.getBodyWeight() == 0)
                        caloriesTextView.setText(JogTrackerToolkit.formatCalories(jog.getCaloriesBurned(preferences.getBodyWeightLbs())));
                    else
                        caloriesTextView.setText(JogTrackerToolkit.formatCalories(jog.getCachedCalories()));
                }
            } else {
                // An empty activity type is passed so the toolkit picks its drawable for no
                // activity.
                activityImageView.setImageResource(JogTrackerToolkit.getActivityDrawableId(""));
                activityTextView.setText("");
                averageSpeedTextView.setText(JogTrackerToolkit.formatSpeed(0.0f, 0.0f, preferences.isDisplayKm()));
                maxSpeedTextView.setText(JogTrackerToolkit.formatSpeed(0.0f, 0.0f, preferences.isDisplayKm()));
                paceTextView.setText(JogTrackerToolkit.formatPace(0.0f, 0.0f, preferences.isDisplayKm()));
                heartRateTextView.setText(JogTrackerToolkit.formatHeartRate((short)0));
                caloriesTextView.setText(JogTrackerToolkit.formatCalories(0));
            }
            // While the timer runs, the upload line shows only "-". The real sync status is
            // written only by displaySyncStatus.
            uploadedTextView.setText("-");
            // The heart-rate row is shown if the bio monitor preference is on, or if the jog
            // already has bio logs. This keeps recorded heart data visible even after the monitor
            // is turned off.
            if(preferences.getUseBioMonitor() || (jog != null && jog.getBioLogs().size() > 0))
                summaryAverageHeartRateLayout.setVisibility(View.VISIBLE);
            else
                summaryAverageHeartRateLayout.setVisibility(View.GONE);
        }

        HUDFragment hudFragment = (HUDFragment)this.getChildFragmentManager().findFragmentById(R.id.summary_hud_fragment);
        hudFragment.onTick(serviceBinder, preferences, ticks);
    }

    @Override
    public void displayJog(JogTrackerServiceBinder serviceBinder, Jog jog, Preferences preferences)
    {
        View view = this.getView();
        // A null binder counts as a stopped timer, so the jog's cached totals are shown.
        boolean timerStarted = serviceBinder != null ? serviceBinder.isTimerStarted() : false;
        TextView activityTextView = (TextView)view.findViewById(R.id.summary_activity_text_view);
        TextView averageSpeedTextView = (TextView)view.findViewById(R.id.summary_average_speed_text_view);
        TextView maxSpeedTextView = (TextView)view.findViewById(R.id.summary_max_speed_text_view);
        TextView paceTextView = (TextView)view.findViewById(R.id.summary_average_pace_text_view);
        TextView averageHeartRateTextView = (TextView)view.findViewById(R.id.summary_average_heart_rate_text_view);
        TextView caloriesTextView = (TextView)view.findViewById(R.id.summary_calories_text_view);
        TextView uploadedTextView = (TextView)view.findViewById(R.id.summary_uploaded_text_view);
        View summaryAverageHeartRateLayout = view.findViewById(R.id.summary_average_heart_rate_layout);
        ImageView activityImageView = (ImageView)view.findViewById(R.id.summary_activity_image_view);
        if(jog != null) {
            // While the timer runs, the figures are blanked here because onTick fills them with
            // live values. When stopped, the jog's cached totals are shown.
            if(!timerStarted) {
                averageSpeedTextView.setText(JogTrackerToolkit.formatSpeed(jog.getCachedTotalSpeedKmPerHour(), jog.getCachedTotalSpeedMilesPerHour(), preferences.isDisplayKm()));
                maxSpeedTextView.setText(JogTrackerToolkit.formatSpeed(jog.getCachedMaxSpeedKmPerHour(), jog.getCachedMaxSpeedMilesPerHour(), preferences.isDisplayKm()));
                paceTextView.setText(JogTrackerToolkit.formatPace(jog.getCachedTotalPaceMinutesPerKm(), jog.getCachedTotalPaceMinutesPerMile(), preferences.isDisplayKm()));
                averageHeartRateTextView.setText(JogTrackerToolkit.formatHeartRate(jog.getCachedAverageHeartRate()));
                if(jog.getBodyWeight() == 0)
                    caloriesTextView.setText(JogTrackerToolkit.formatCalories(jog.getCaloriesBurned(preferences.getBodyWeightLbs())));
                else
                    caloriesTextView.setText(JogTrackerToolkit.formatCalories(jog.getCachedCalories()));
            } else {
                averageSpeedTextView.setText("");
                maxSpeedTextView.setText("");
                paceTextView.setText("");
                averageHeartRateTextView.setText("");
                caloriesTextView.setText("");
            }

            activityImageView.setImageResource(JogTrackerToolkit.getActivityDrawableId(jog.getActivityType()));
            activityTextView.setText(Jog.activityTypeToName(jog.getActivityType(), this.getActivity()));
            // Writes "Failed", "Yes" or "No" plus the user name into the upload line.
            displaySyncStatus(jog);
        } else {
            activityImageView.setImageResource(JogTrackerToolkit.getActivityDrawableId(""));
            // With no jog, every field shows "-" rather than a zero value, unlike the zeros onTick
            // writes.
            activityTextView.setText("-");
            averageSpeedTextView.setText("-");
            maxSpeedTextView.setText("-");
            paceTextView.setText("-");
            averageHeartRateTextView.setText("-");
            caloriesTextView.setText("-");
            uploadedTextView.setText("-");
        }

        if(preferences.getUseBioMonitor() || (jog != null && jog.getBioLogs().size() > 0))
            summaryAverageHeartRateLayout.setVisibility(View.VISIBLE);
        else
            summaryAverageHeartRateLayout.setVisibility(View.GONE);

        // Shows the stored message again, or hides the HUD message, so a message set while there
        // was no view still reaches the HUD.
        if("".equals(this.notificationMessage))
            this.hideMessage();
        else
            this.showMessage(notificationMessage);

        // The HUD gets the same jog and binder after the summary fields are filled.
        HUDFragment hudFragment = (HUDFragment)this.getChildFragmentManager().findFragmentById(R.id.summary_hud_fragment);
        hudFragment.displayJog(serviceBinder, jog, preferences);
    }

    @Override
    public void onJogLogAdded(JogTrackerServiceBinder serviceBinder, JogLog jogLog, Preferences preferences)
    {
        HUDFragment hudFragment = (HUDFragment)this.getChildFragmentManager().findFragmentById(R.id.summary_hud_fragment);
        hudFragment.onJogLogAdded(serviceBinder, jogLog, preferences);
    }

    @Override
    public void onBioLogAdded(JogTrackerServiceBinder serviceBinder, BioLog bioLog, Preferences preferences)
    {
        HUDFragment hudFragment = (HUDFragment)this.getChildFragmentManager().findFragmentById(R.id.summary_hud_fragment);
        hudFragment.onBioLogAdded(serviceBinder, bioLog, preferences);
    }

    @Override
    public void onSyncStatusChanged(Jog jog)
    {
        HUDFragment hudFragment = (HUDFragment)this.getChildFragmentManager().findFragmentById(R.id.summary_hud_fragment);
        hudFragment.onSyncStatusChanged(jog);
        // The HUD is told first, then this fragment's own upload line is rewritten from the same
        // jog.
        this.displaySyncStatus(jog);
    }

    @Override
    public void showMessage(String message)
    {
        // The message is stored before the view check, so one arriving with no view is kept and
        // shown by the next displayJog.
        this.notificationMessage = message;
        View view = this.getView();
        if(view == null)
            return;
        HUDFragment hudFragment = (HUDFragment)this.getChildFragmentManager().findFragmentById(R.id.summary_hud_fragment);
        hudFragment.showMessage(message);
    }

    @Override
    public void hideMessage()
    {
        // Clearing to "" makes the next displayJog hide the HUD message as well.
        this.notificationMessage = "";
        View view = this.getView();
        if(view == null)
            return;
        HUDFragment hudFragment = (HUDFragment)this.getChildFragmentManager().findFragmentById(R.id.summary_hud_fragment);
        hudFragment.hideMessage();
    }

    private void displaySyncStatus(Jog jog)
    {
        // Requires a created view and a non-null jog. Both callers pass the jog they were given.
        View view = this.getView();
        TextView uploadedTextView = (TextView)view.findViewById(R.id.summary_uploaded_text_view);
        // Sync status 2 means the upload failed, 1 means it succeeded
        String syncText = jog.getSyncStatus() == 2 ? getString(R.string.failed) :
                (jog.getSyncStatus() == 1 ? getString(R.string.yes) : getString(R.string.no));
        String userName = jog.getUserName();
        // A null or empty user name replaces the whole text with "not assigned" and drops the
        // status. Otherwise the name is appended, giving, for example, "Yes - " followed by the
        // name.
        if(userName == null || StringUtil.stringEquals(userName, ""))
            syncText = getString(R.string.notAssigned);
        else
            syncText += " - " + userName;
        uploadedTextView.setText(syncText);
    }

    /**
     * Must be implemented by the host activity, as enforced in onAttach.
     */
    public interface OnFragmentInteractionListener
    {
        public void onFragmentViewCreated(Fragment fragment);
    }
}

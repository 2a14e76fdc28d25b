/*
 * Defines the callbacks the host pushes to the screen fragments: timer ticks, new jog and bio log
 * entries, sync status, location updates, full redraws of a jog and notification messages, most of
 * them with the service binder and preferences passed in.
 */
package com.bribero.jogtracker.fragment;

import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;

public interface JogTrackerFragment {
    void showMessage(String message);
    void hideMessage();
    void onTick(JogTrackerServiceBinder serviceBinder, Preferences prefs, long seconds);
    void onJogLogAdded(JogTrackerServiceBinder serviceBinder, JogLog jogLog, Preferences prefs);
    void onBioLogAdded(JogTrackerServiceBinder serviceBinder, BioLog bioLog, Preferences prefs);
    void onSyncStatusChanged(Jog jog);

    void updateCurrentLocation(JogTrackerServiceBinder serviceBinder);
    // Displays/redraws the jog.
    void displayJog(JogTrackerServiceBinder serviceBinder, Jog jog, Preferences prefs);
    void onLocationPermissionGranted();
}

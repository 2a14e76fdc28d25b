package com.bribero.jogtracker.service;

import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.JogLog;

/**
 * Callbacks a client receives from the service. Heart rate is a short, matching
 * getCurrentHeartRate on the binder.
 */
public interface JogTrackerServiceListener {
  void onTick();

  /**
   * Used to announce the interval summary at the specified interval because 
   * the user specified interval time has elapsed.
   * 
   */
  void onAnnounce(boolean distance, boolean speed, boolean jogTime, boolean pace, boolean heartRate);
  
  /**
   * Called when the jog logging is automatically paused due to the user not 
   * moving for a certain period of time.
   */
  void onAutoPause();
  
  /**
   * Called when the jog logging has autoresumed because the user started moving again.
   */
  void onAutoResume();
  
  void showPopupMessage(String message);
  void showMessage(String message);
  void showWarningMessage(String caption, String message);
  
  void onJogLogAdded(JogLog jl);
  void onHeartRateChanged(short heartRate, long adjustedSystemMillis);
  void onBioLogAdded(BioLog bl);

  void onLocationChanged(double latitude, double longitude, long adjustedSystemMillis, boolean fix);
}

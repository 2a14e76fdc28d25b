/*
 * Declares what a client bound to the tracking service can call. A client can read the current
 * jog; start, pause, resume and stop its timer; switch location tracking, the heart and the bio
 * monitor on and off; and read the latest position, speed, pace, satellite and heart-rate
 * readings.
 */
package com.bribero.jogtracker.service;

import android.os.IBinder;

import com.bribero.jogtracker.model.Jog;

public interface JogTrackerServiceBinder extends IBinder {
  Jog getCurrentJog();
  
  boolean isTimerStarted();
  boolean isTimerPaused();
  
  void startTimer();
  void stopTimer(boolean sendNotification);
  void stopTimerTentative();
  void stopTimerCancel();
  void pauseTimer();
  void resumeTimer();
  
  void startTrackingLocation();
  void stopTrackingLocation();
  void onLocationPermissionGranted();
  
  public void startHeart();
  public void stopHeart();
  public boolean isHeartBeating();
  
  public boolean isBioMonitorConnected();
  public void connectBioMonitor();
  public void disconnectBioMonitor();
  
  long getTotalTime();
  
  double getCurrentLatitude();
  double getCurrentLongitude();
  long getCurrentLocationTime();
  float getCurrentSpeedKmPerHour();
  float getCurrentAccuracy();
  int getCurrentSatellites();
  int getCurrentSatellitesUsed();

  /**
   * Speed and pace also come in per-mile and per-km forms beside the km/h reading.
   */
  float getCurrentSpeedMilesPerHour();
  float getCurrentPaceMinutesPerKm();
  float getCurrentPaceMinutesPerMile();
  
  boolean isTimerTentativelyStopped();

  short getCurrentHeartRate();
  long getCurrentHeartRateTime();
}

/*
 * Holds one user's settings as a single serializable object: display and body-weight units, login
 * and sync options, social status update switches, the last activity and heart-rate targets, body
 * data, the biometric device, spoken announcement intervals, auto pause and resume, and display
 * options. An instance starts with its field defaults, plus miles and pounds from the constructor.
 * setPropertiesWithCursor then overwrites every field from the cursor's current row. The derived
 * checks read the stored unit strings, so those strings must equal the constants exactly. A static
 * listener list, shared by every instance, lets callers register for a change notice and broadcast
 * one; the notice does not say which instance changed.
 */
package com.bribero.jogtracker.model;

import android.database.Cursor;

import com.bribero.core.convert.Convert;

import java.io.Serializable;
import java.util.ArrayList;

public class Preferences implements Serializable{

	private static final long serialVersionUID = -1288404941540808171L;
	public static final String DISPLAY_UNITS_KM = "km";
	public static final String DISPLAY_UNITS_MI = "mi";
	public static final String WEIGHT_UNITS_LBS = "lbs";
	public static final String WEIGHT_UNITS_KG = "kg";
	public static final String LOGGED_IN_PASSWORD = "***LOGGED_IN***";
	public static final String LOGGED_OUT_PASSWORD = "***LOGGED_OUT***";
	/**
	 * The three allowed values for hudTextScaling, which defaults to fixed; neither the setter nor
	 * the cursor load checks that a stored value is one of them.
	 */
	public static final String HUD_TEXT_SCALING_FIXED = "fixed";
	public static final String HUD_TEXT_SCALING_SCALED = "scaled";
	public static final String HUD_TEXT_SCALING_UNSCALED = "unscaled";
	
	/**
	 * Row id read from the PreferencesId column; it stays 0 on an instance that was never loaded
	 * from a cursor.
	 */
	private long preferencesId;
	/**
	 * Must hold DISPLAY_UNITS_KM or DISPLAY_UNITS_MI for isDisplayKm and isDisplayMiles to be
	 * meaningful; any other string makes both return false, and null makes both throw
	 * NullPointerException.
	 */
	private String displayUnits;
	/**
	 * Same rule as displayUnits, using WEIGHT_UNITS_LBS and WEIGHT_UNITS_KG; getBodyWeightLbs
	 * depends on it through isBodyWeightKg.
	 */
	private String bodyWeightUnits;
	private boolean doNotShowUpgradeMessage = false;
	
	private boolean autoSyncJogs = true;
	private String userName;
	private boolean rememberPassword = true;
	private String password;
	private int gpsUpdateFrequencyMeters;
	
	private boolean enableSocialNetworkingUpdates = true;
	private boolean autoSocialNetStatusUpdate = false;
	private boolean updateSocialNetStatusAtStartOfJog = false;
	private boolean updateSocialNetStatusDuringJog = false;
	private boolean updateSocialNetStatusAtEndOfJog = false;
	/**
	 * Defaults to 5 minutes until a row is loaded.
	 */
	private int updateDuringJogTimeIntervalMinutes = 5;
	
	private String lastActivity = "Running";
	/**
	 * Kept as a short to match the cursor.getShort read in setPropertiesWithCursor; the high value
	 * at the next field is read the same way.
	 */
	private short lastTargetHeartRateLow;
	private short lastTargetHeartRateHigh;
	/**
	 * The number is in whatever unit bodyWeightUnits names, so the same 70 means 70 kg or 70 lbs
	 * depending on that string; use getBodyWeightLbs when pounds are needed.
	 */
	private int bodyWeight = 0;
	private int age = 35;
	private boolean useBioMonitor;
	private String bioMonitorTypeCode = "None";
	private String bioMonitorDeviceName;
	private String bioMonitorDeviceAddress;
	
	private boolean showWelcomeWizardNextLaunch = true;
	
	private boolean useWakeLock = false;
	
	private boolean useAnnouncements = true;
	/**
	 * Each announcement kind has a whole-second interval paired with a float units interval; only
	 * time and distance start at 60 seconds, and every other interval starts at 0.
	 */
	private int announceTimeIntervalSeconds = 60;
	private float announceTimeIntervalUnits = 0f;
	private int announceDistanceIntervalSeconds = 60;
	private float announceDistanceIntervalUnits = 0f;
	private int announceSpeedIntervalSeconds = 0;
	private float announceSpeedIntervalUnits = 0f;
	private int announcePaceIntervalSeconds = 0;
	private float announcePaceIntervalUnits = 0f;
	private int announceHeartRateIntervalSeconds = 0;
	private float announceHeartRateIntervalUnits = 0f;
	
	private boolean useAutoPauseResume = false;
	private int autoPauseIntervalSeconds = 0;
	private int autoResumeIntervalSeconds = 0;
	
	/**
	 * Starts as an empty string, but the cursor load stores whatever the DefaultAdNetwork column
	 * holds, including null.
	 */
	private String defaultAdNetwork = "";
	
	private String hudTextScaling = HUD_TEXT_SCALING_FIXED;
	
	private boolean showNotifications = true;
	
	/**
	 * Static, so one list is shared by all instances and is not written out when an instance is
	 * serialized; the three synchronized static methods below guard it with the class lock.
	 */
	private static ArrayList<PreferenceChangeListener> preferenceChangeListeners = new ArrayList<PreferenceChangeListener>();
	
	/**
	 * Setting both unit strings here gives isDisplayMiles, isDisplayKm, isBodyWeightLbs and
	 * isBodyWeightKg a non-null value to compare before any row is loaded; without it they would
	 * throw NullPointerException.
	 */
	public Preferences(){
		this.setDisplayUnits(DISPLAY_UNITS_MI);
		this.setBodyWeightUnits(WEIGHT_UNITS_LBS);
	}
	
	public long getPreferencesId() {
		return preferencesId;
	}
	
	public void setPreferencesId(long preferencesId) {
		this.preferencesId = preferencesId;
	}
	
	public String getDisplayUnits() {
		return displayUnits;
	}
	
	/**
	 * Despite the parameter name, this takes the unit string itself, for example DISPLAY_UNITS_KM,
	 * not a flag.
	 */
	public void setDisplayUnits(String useMiles) {
		this.displayUnits = useMiles;
	}
	
	public String getBodyWeightUnits() {
		return bodyWeightUnits;
	}

	public void setBodyWeightUnits(String bodyWeightUnits) {
		this.bodyWeightUnits = bodyWeightUnits;
	}

	public boolean getDoNotShowUpgradeMessage() {
		return doNotShowUpgradeMessage;
	}
	
	public void setDoNotShowUpgradeMessage(boolean doNotShowUpgradeMessage) {
		this.doNotShowUpgradeMessage = doNotShowUpgradeMessage;
	}
	
	public boolean getAutoSyncJogs() {
		return autoSyncJogs;
	}
	
	public void setAutoSyncJogs(boolean autoSyncJogs) {
		this.autoSyncJogs = autoSyncJogs;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public boolean getRememberPassword() {
		return rememberPassword;
	}

	public void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public int getGpsUpdateFrequencyMeters() {
		return gpsUpdateFrequencyMeters;
	}

	public void setGpsUpdateFrequencyMeters(int gpsUpdateFrequencyMeters) {
		this.gpsUpdateFrequencyMeters = gpsUpdateFrequencyMeters;
	}
	
	public void setEnableSocialNetworkingUpdates(boolean enableSocialNetworkingUpdates) {
		this.enableSocialNetworkingUpdates = enableSocialNetworkingUpdates;
	}

	public boolean getEnableSocialNetworkingUpdates() {
		return enableSocialNetworkingUpdates;
	}
	
	public void setAutoSocialNetStatusUpdate(boolean autoSocialNetStatusUpdate) {
		this.autoSocialNetStatusUpdate = autoSocialNetStatusUpdate;
	}
	
	public boolean getAutoSocialNetStatusUpdate() {
		return autoSocialNetStatusUpdate;
	}
	
	public void setUpdateSocialNetStatusAtStartOfJog(
			boolean updateSocialNetStatusAtStartOfJog) {
		this.updateSocialNetStatusAtStartOfJog = updateSocialNetStatusAtStartOfJog;
	}
	
	public boolean getUpdateSocialNetStatusAtStartOfJog() {
		return updateSocialNetStatusAtStartOfJog;
	}
	
	public void setUpdateSocialNetStatusDuringJog(
			boolean updateSocialNetStatusDuringJog) {
		this.updateSocialNetStatusDuringJog = updateSocialNetStatusDuringJog;
	}
	
	public boolean getUpdateSocialNetStatusDuringJog() {
		return updateSocialNetStatusDuringJog;
	}
	
	public void setUpdateSocialNetStatusAtEndOfJog(
			boolean updateSocialNetStatusAtEndOfJog) {
		this.updateSocialNetStatusAtEndOfJog = updateSocialNetStatusAtEndOfJog;
	}
	
	public boolean getUpdateSocialNetStatusAtEndOfJog() {
		return updateSocialNetStatusAtEndOfJog;
	}
	
	public void setUpdateDuringJogTimeIntervalMinutes(
			int updateDuringJogTimeIntervalMinutes) {
		this.updateDuringJogTimeIntervalMinutes = updateDuringJogTimeIntervalMinutes;
	}
	
	public int getUpdateDuringJogTimeIntervalMinutes() {
		return updateDuringJogTimeIntervalMinutes;
	}
	
	public void setLastActivity(String lastActivity) {
		this.lastActivity = lastActivity;
	}
	
	public String getLastActivity() {
		return lastActivity;
	}
	
	public void setLastTargetHeartRateLow(short lastTargetHeartRateLow) {
		this.lastTargetHeartRateLow = lastTargetHeartRateLow;
	}
	
	public short getLastTargetHeartRateLow() {
		return lastTargetHeartRateLow;
	}
	
	public void setLastTargetHeartRateHigh(short lastTargetHeartRateHigh) {
		this.lastTargetHeartRateHigh = lastTargetHeartRateHigh;
	}
	
	public short getLastTargetHeartRateHigh() {
		return lastTargetHeartRateHigh;
	}
	
	public void setBodyWeight(int bodyWeight){
		this.bodyWeight = bodyWeight;
	}
	
	public int getBodyWeight(){
		return bodyWeight;
	}
	
	/**
	 * Converts only when the unit is exactly kg; for lbs, and also for any unrecognized unit
	 * string, the stored number is returned unchanged. Math.round takes the converted value to the
	 * nearest whole pound, so a converted 154.5 becomes 155 and 154.4 becomes 154.
	 */
	public int getBodyWeightLbs(){
		if(isBodyWeightKg()){
			return Math.round(Convert.kilogramsToPounds(getBodyWeight()));
		}else{
			return getBodyWeight();
		}
	}
	
	public void setAge(int age){
		this.age = age;
	}
	
	public int getAge(){
		return age;
	}
	
	public void setUseBioMonitor(boolean useBioMonitor){
		this.useBioMonitor = useBioMonitor;
	}
	
	public boolean getUseBioMonitor(){
		return useBioMonitor;
	}
	
	public void setBioMonitorTypeCode(String bioMonitorTypeCode){
		this.bioMonitorTypeCode = bioMonitorTypeCode;
	}
	
	public String getBioMonitorTypeCode(){
		return bioMonitorTypeCode;
	}
	
	public void setBioMonitorDeviceName(String bioMonitorDeviceName){
		this.bioMonitorDeviceName = bioMonitorDeviceName;
	}
	
	public String getBioMonitorDeviceName(){
		return bioMonitorDeviceName;
	}
	
	public void setBioMonitorDeviceAddress(String bioMonitorDeviceAddress){
		this.bioMonitorDeviceAddress = bioMonitorDeviceAddress;
	}
	
	public String getBioMonitorDeviceAddress(){
		return bioMonitorDeviceAddress;
	}
	
	public void setShowWelcomeWizardNextLaunch(boolean showWelcomeWizardNextLaunch){
		this.showWelcomeWizardNextLaunch = showWelcomeWizardNextLaunch;
	}
	
	public boolean getShowWelcomeWizardNextLaunch(){
		return showWelcomeWizardNextLaunch;
	}
	
	public void setUseWakeLock(boolean useWakeLock){
		this.useWakeLock = useWakeLock;
	}
	
	public boolean getUseWakeLock(){
		return useWakeLock;
	}
	
	public void setUseAnnouncements(boolean useAnnouncements){
		this.useAnnouncements = useAnnouncements;
	}
	
	public boolean getUseAnnouncements(){
		return useAnnouncements;
	}
	
	public void setAnnounceTimeIntervalSeconds(int announceTimeIntervalSeconds){
		this.announceTimeIntervalSeconds = announceTimeIntervalSeconds;
	}
	
	public int getAnnounceTimeIntervalSeconds(){
		return announceTimeIntervalSeconds;
	}
	
	public void setAnnounceTimeIntervalUnits(float announceTimeIntervalUnits){
		this.announceTimeIntervalUnits = announceTimeIntervalUnits;
	}
	
	public float getAnnounceTimeIntervalUnits(){
		return announceTimeIntervalUnits;
	}
	
	public void setAnnounceDistanceIntervalSeconds(int announceDistanceIntervalSeconds){
		this.announceDistanceIntervalSeconds = announceDistanceIntervalSeconds;
	}
	
	public int getAnnounceDistanceIntervalSeconds(){
		return announceDistanceIntervalSeconds;
	}
	
	public void setAnnounceDistanceIntervalUnits(float announceDistanceIntervalUnits){
		this.announceDistanceIntervalUnits = announceDistanceIntervalUnits;
	}
	
	public float getAnnounceDistanceIntervalUnits(){
		return announceDistanceIntervalUnits;
	}
	
	public void setAnnounceSpeedIntervalSeconds(int announceSpeedIntervalSeconds){
		this.announceSpeedIntervalSeconds = announceSpeedIntervalSeconds;
	}
	
	public int getAnnounceSpeedIntervalSeconds(){
		return announceSpeedIntervalSeconds;
	}
	
	public void setAnnounceSpeedIntervalUnits(float announceSpeedIntervalUnits){
		this.announceSpeedIntervalUnits = announceSpeedIntervalUnits;
	}
	
	public float getAnnounceSpeedIntervalUnits(){
		return announceSpeedIntervalUnits;
	}
	
	public void setAnnouncePaceIntervalSeconds(int announcePaceIntervalSeconds){
		this.announcePaceIntervalSeconds = announcePaceIntervalSeconds;
	}
	
	public int getAnnouncePaceIntervalSeconds(){
		return announcePaceIntervalSeconds;
	}
	
	public void setAnnouncePaceIntervalUnits(float announcePaceIntervalUnits){
		this.announcePaceIntervalUnits = announcePaceIntervalUnits;
	}
	
	public float getAnnouncePaceIntervalUnits(){
		return announcePaceIntervalUnits;
	}
	
	public void setAnnounceHeartRateIntervalSeconds(int announceHeartRateIntervalSeconds){
		this.announceHeartRateIntervalSeconds = announceHeartRateIntervalSeconds;
	}
	
	public int getAnnounceHeartRateIntervalSeconds(){
		return announceHeartRateIntervalSeconds;
	}
	
	public void setAnnounceHeartRateIntervalUnits(float announceHeartRateIntervalUnits){
		this.announceHeartRateIntervalUnits = announceHeartRateIntervalUnits;
	}
	
	public float getAnnounceHeartRateIntervalUnits(){
		return announceHeartRateIntervalUnits;
	}
	
	public void setUseAutoPauseResume(boolean useAutoPauseResume){
		this.useAutoPauseResume = useAutoPauseResume;
	}
	
	public boolean getUseAutoPauseResume(){
		return useAutoPauseResume;
	}
	
	public void setAutoPauseIntervalSeconds(int autoPauseIntervalSeconds){
		this.autoPauseIntervalSeconds = autoPauseIntervalSeconds;
	}
	
	public int getAutoPauseIntervalSeconds(){
		return autoPauseIntervalSeconds;
	}
	
	public void setAutoResumeIntervalSeconds(int autoResumeIntervalSeconds){
		this.autoResumeIntervalSeconds = autoResumeIntervalSeconds;
	}
	
	public int getAutoResumeIntervalSeconds(){
		return autoResumeIntervalSeconds;
	}
	
	public void setDefaultAdNetwork(String defaultAdNetwork){
		this.defaultAdNetwork = defaultAdNetwork;
	}
	
	public String getDefaultAdNetwork(){
		return defaultAdNetwork;
	}
	
	public void setHudTextScaling(String hudTextScaling){
		this.hudTextScaling = hudTextScaling;
	}
	
	public String getHudTextScaling(){
		return hudTextScaling;
	}
	
	public void setShowNotifications(boolean showNotifications){
		this.showNotifications = showNotifications;
	}
	
	public boolean getShowNotifications(){
		return showNotifications;
	}
	
	/**
	 * Calls equals on the stored string, so the units must be non-null; a string that is neither
	 * unit constant returns false here and in isDisplayKm.
	 */
	public boolean isDisplayMiles(){
		return getDisplayUnits().equals(DISPLAY_UNITS_MI);
	}
	
	public boolean isDisplayKm(){
		return getDisplayUnits().equals(DISPLAY_UNITS_KM);
	}
	
	/**
	 * Same comparison rule as isDisplayMiles, so a null bodyWeightUnits throws here and in
	 * isBodyWeightKg, and an unknown unit gives false from both.
	 */
	public boolean isBodyWeightLbs(){
		return getBodyWeightUnits().equals(WEIGHT_UNITS_LBS);
	}
	
	public boolean isBodyWeightKg(){
		return getBodyWeightUnits().equals(WEIGHT_UNITS_KG);
	}
	
	/**
	 * Reads only the row the cursor is already positioned on, so the caller must move it to a row
	 * first. Every field is overwritten, so field defaults and the constructor's units survive
	 * only on an instance that is never loaded. Columns are found with getColumnIndex, which
	 * returns -1 for an absent column rather than throwing at the lookup.
	 */
	public void setPropertiesWithCursor(Cursor cursor){
		this.setPreferencesId(cursor.getLong(cursor.getColumnIndex("PreferencesId")));
		// The DisplayUnits and BodyWeightUnits columns must hold non-null unit strings, because
		// the is... unit checks call equals on the loaded value.
		this.setDisplayUnits(cursor.getString(cursor.getColumnIndex("DisplayUnits")));
		this.setBodyWeightUnits(cursor.getString(cursor.getColumnIndex("BodyWeightUnits")));
		// Boolean settings are stored as integers; any nonzero value, such as 1 or 2, loads as
		// true, and only 0 loads as false.
		this.setDoNotShowUpgradeMessage((cursor.getInt(cursor.getColumnIndex("DoNotShowUpgradeMessage")) != 0));
		this.setAutoSyncJogs((cursor.getInt(cursor.getColumnIndex("AutoSyncJogs")) != 0));
		this.setUserName(cursor.getString(cursor.getColumnIndex("UserName")));
		this.setRememberPassword((cursor.getInt(cursor.getColumnIndex("RememberPassword")) != 0));
		this.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
		// Read as a plain int; no range is enforced, so a value of 0 is kept as is.
		this.setGpsUpdateFrequencyMeters(cursor.getInt(cursor.getColumnIndex("GpsUpdateFrequencyMeters")));
		
		this.setEnableSocialNetworkingUpdates((cursor.getInt(cursor.getColumnIndex("EnableSocialNetworkingUpdates")) != 0));
		this.setAutoSocialNetStatusUpdate((cursor.getInt(cursor.getColumnIndex("AutoSocialNetStatusUpdate")) != 0));
		this.setUpdateSocialNetStatusAtStartOfJog((cursor.getInt(cursor.getColumnIndex("UpdateSocialNetStatusAtStartOfJog")) != 0));
		this.setUpdateSocialNetStatusDuringJog((cursor.getInt(cursor.getColumnIndex("UpdateSocialNetStatusDuringJog")) != 0));
		this.setUpdateSocialNetStatusAtEndOfJog((cursor.getInt(cursor.getColumnIndex("UpdateSocialNetStatusAtEndOfJog")) != 0));
		this.setUpdateDuringJogTimeIntervalMinutes(cursor.getInt(cursor.getColumnIndex("UpdateDuringJogTimeIntervalMinutes")));
		
		this.setLastActivity(cursor.getString(cursor.getColumnIndex("LastActivity")));
		// Both heart-rate targets are read with getShort so they fit the short fields without a
		// cast.
		this.setLastTargetHeartRateLow(cursor.getShort(cursor.getColumnIndex("LastTargetHeartRateLow")));
		this.setLastTargetHeartRateHigh(cursor.getShort(cursor.getColumnIndex("LastTargetHeartRateHigh")));
		this.setBodyWeight(cursor.getInt(cursor.getColumnIndex("BodyWeight")));
		this.setAge(cursor.getInt(cursor.getColumnIndex("Age")));
		this.setUseBioMonitor((cursor.getInt(cursor.getColumnIndex("UseBioMonitor")) != 0));
		this.setBioMonitorTypeCode(cursor.getString(cursor.getColumnIndex("BioMonitorTypeCode")));
		this.setBioMonitorDeviceName(cursor.getString(cursor.getColumnIndex("BioMonitorDeviceName")));
		this.setBioMonitorDeviceAddress(cursor.getString(cursor.getColumnIndex("BioMonitorDeviceAddress")));
		
		this.setShowWelcomeWizardNextLaunch((cursor.getInt(cursor.getColumnIndex("ShowWelcomeWizardNextLaunch")) != 0));
		
		this.setUseWakeLock((cursor.getInt(cursor.getColumnIndex("UseWakeLock")) != 0));
		
		this.setUseAnnouncements((cursor.getInt(cursor.getColumnIndex("UseAnnouncements")) != 0));
		// Each announcement kind reads its seconds value with getInt and its units value with
		// getFloat, keeping the int and float field types.
		this.setAnnounceTimeIntervalSeconds(cursor.getInt(cursor.getColumnIndex("AnnounceTimeIntervalSeconds")));
		this.setAnnounceTimeIntervalUnits(cursor.getFloat(cursor.getColumnIndex("AnnounceTimeIntervalUnits")));
		this.setAnnounceDistanceIntervalSeconds(cursor.getInt(cursor.getColumnIndex("AnnounceDistanceIntervalSeconds")));
		this.setAnnounceDistanceIntervalUnits(cursor.getFloat(cursor.getColumnIndex("AnnounceDistanceIntervalUnits")));
		this.setAnnounceSpeedIntervalSeconds(cursor.getInt(cursor.getColumnIndex("AnnounceSpeedIntervalSeconds")));
		this.setAnnounceSpeedIntervalUnits(cursor.getFloat(cursor.getColumnIndex("AnnounceSpeedIntervalUnits")));
		this.setAnnouncePaceIntervalSeconds(cursor.getInt(cursor.getColumnIndex("AnnouncePaceIntervalSeconds")));
		this.setAnnouncePaceIntervalUnits(cursor.getFloat(cursor.getColumnIndex("AnnouncePaceIntervalUnits")));
		this.setAnnounceHeartRateIntervalSeconds(cursor.getInt(cursor.getColumnIndex("AnnounceHeartRateIntervalSeconds")));
		this.setAnnounceHeartRateIntervalUnits(cursor.getFloat(cursor.getColumnIndex("AnnounceHeartRateIntervalUnits")));
		
		this.setUseAutoPauseResume((cursor.getInt(cursor.getColumnIndex("UseAutoPauseResume")) != 0));
		// Both pause and resume intervals are loaded even when UseAutoPauseResume is false; the
		// flag does not clear them.
		this.setAutoPauseIntervalSeconds(cursor.getInt(cursor.getColumnIndex("AutoPauseIntervalSeconds")));
		this.setAutoResumeIntervalSeconds(cursor.getInt(cursor.getColumnIndex("AutoResumeIntervalSeconds")));
		
		this.setDefaultAdNetwork(cursor.getString(cursor.getColumnIndex("DefaultAdNetwork")));
		
		// The column name here spells HUD in capitals, so it must match the table's column exactly
		// as written.
		this.setHudTextScaling(cursor.getString(cursor.getColumnIndex("HUDTextScaling")));
		
		this.setShowNotifications((cursor.getInt(cursor.getColumnIndex("ShowNotifications")) != 0));
	}
	
	/**
	 * contains compares with equals, so a listener equal to one already registered is skipped;
	 * this keeps each listener to one call per notifyPreferencesChanged.
	 */
	public synchronized static void addPreferenceChangeListener(PreferenceChangeListener pref){
		if(!preferenceChangeListeners.contains(pref)){
			preferenceChangeListeners.add(pref);
		}
	}
	
	/**
	 * Loops until no equal entry is left, so it removes every copy, even though
	 * addPreferenceChangeListener normally allows only one; removing a listener that was never
	 * added does nothing.
	 */
	public synchronized static void removePreferenceChangeListener(PreferenceChangeListener pref){
		while(preferenceChangeListeners.contains(pref)){
			preferenceChangeListeners.remove(pref);
		}
	}
	
	/**
	 * Calls listeners in registration order while holding the class lock, so add and remove from
	 * other threads wait until the loop ends. A listener that adds or removes a listener from
	 * inside onPreferencesChanged changes the list during the for-each loop, and the iterator then
	 * throws ConcurrentModificationException.
	 */
	public synchronized static void notifyPreferencesChanged()
	{
		for (PreferenceChangeListener preferenceChangeListener : preferenceChangeListeners)
		{
			preferenceChangeListener.onPreferencesChanged();
		}
	}
	
}

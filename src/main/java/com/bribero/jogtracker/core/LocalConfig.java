/*
 * Fills the shared AppConfig settings at startup: it picks the active environment, sets flags that
 * carry no environment number, then stores the same nine connection keys for each of the three
 * environments. Code that expects these values depends on init having run first.
 */
package com.bribero.jogtracker.core;

import com.bribero.core.config.AppConfig;

/**
 * Registers endpoint settings for environments 1, 2 and 3 and selects environment 3, or the one
 * the system property jogtracker.environment names (1 for the servers on this machine).
 */
public class LocalConfig {

	public static void init() {
		// Integer.getInteger returns the default 3 when the property is missing or is not a
		// decimal integer.
		AppConfig.getSettings().setEnvironment(Integer.getInteger("jogtracker.environment", 3));

		// These calls pass no environment number, unlike the per-environment blocks below.
		AppConfig.getSettings().set("UseSampleJogData", false);
		AppConfig.getSettings().set("UseSampleHeartRateData", false);

		AppConfig.getSettings().set("SendDebugFlagOnUpgradeCheck", false);
		AppConfig.getSettings().set("UpgradeAppName", "jogtracker");

		// Environment 1 sets explicit ports and empty virtual roots, while environments 2 and 3
		// leave the port empty; each block must define the same keys for switching environments to
		// work.
		AppConfig.getSettings().set(1, "SasquatchPrefix", "http");
		AppConfig.getSettings().set(1, "SasquatchHost", "localhost");
		AppConfig.getSettings().set(1, "SasquatchPort", "60001");
		AppConfig.getSettings().set(1, "SasquatchVroot", "");
		AppConfig.getSettings().set(1, "JogTrackerPrefix", "http");
		AppConfig.getSettings().set(1, "JogTrackerHost", "localhost");
		AppConfig.getSettings().set(1, "JogTrackerPort", "55916");
		AppConfig.getSettings().set(1, "JogTrackerVroot", "");
		AppConfig.getSettings().set(1, "UpgradeCheckURL", "http://localhost:55916/AppInfo/app_info_check");

		AppConfig.getSettings().set(2, "SasquatchPrefix", "http");
		AppConfig.getSettings().set(2, "SasquatchHost", "192.168.1.127");
		AppConfig.getSettings().set(2, "SasquatchPort", "");
		AppConfig.getSettings().set(2, "SasquatchVroot", "Sasquatch");
		AppConfig.getSettings().set(2, "JogTrackerPrefix", "http");
		AppConfig.getSettings().set(2, "JogTrackerHost", "192.168.1.127");
		AppConfig.getSettings().set(2, "JogTrackerPort", "");
		AppConfig.getSettings().set(2, "JogTrackerVroot", "JogTracker");		
		AppConfig.getSettings().set(2, "UpgradeCheckURL", "http://192.168.1.127/Vendor/AppInfo/app_info_check");		

		// Environment 3 is the only one using https for both hosts.
		AppConfig.getSettings().set(3, "SasquatchPrefix", "https");
		AppConfig.getSettings().set(3, "SasquatchHost", "www.vendor.example");
		AppConfig.getSettings().set(3, "SasquatchPort", "");
		AppConfig.getSettings().set(3, "SasquatchVroot", "Sasquatch");
		AppConfig.getSettings().set(3, "JogTrackerPrefix", "https");
		AppConfig.getSettings().set(3, "JogTrackerHost", "www.fitness-app.example");
		AppConfig.getSettings().set(3, "JogTrackerPort", "");
		AppConfig.getSettings().set(3, "JogTrackerVroot", "");
		AppConfig.getSettings().set(3, "UpgradeCheckURL", "https://www.vendor.example/AppInfo/app_info_check");		
	}
}

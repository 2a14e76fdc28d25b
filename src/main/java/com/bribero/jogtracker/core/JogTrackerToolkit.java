/*
 * Holds the app's shared constants and stateless static helpers: display formatting for time,
 * distance, speed, pace, calories and heart rate, the speed and pace arithmetic behind those
 * values, per-activity calorie and icon lookup, and target heart-rate zones. The zone methods
 * build on each other: getTargetHeartRateMax feeds the low and high bounds,
 * getTargetHeartRateRanges turns those bounds into labels, and getTargetHeartRateRange matches a
 * saved pair back to a zone constant. No state is kept between calls apart from the constants.
 */
package com.bribero.jogtracker.core;

import android.content.Context;
import android.graphics.Paint;

import com.bribero.core.text.Format;
import com.bribero.core.time.TimeUtil;
import com.bribero.jogtracker.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class JogTrackerToolkit {

	/**
	 * Follows the form isVersionA22OrAbove parses, one letter and then a decimal number.
	 */
	public static final String SOURCE_VERSION_CODE = "A114";
	
	public static final int NOTIFICATION_SERVICE_FOREGROUND = 1;

	/**
	 * formatSpeed and formatPace write their unit suffixes as literals, so in this class only BPM
	 * reaches formatted output and changing the others does not change what those methods print.
	 */
	public static final String KM_PER_HOUR = "km/h";
	public static final String MILES_PER_HOUR = "mph";
	public static final String MINUTES_PER_KM = "min/km";
	public static final String MINUTES_PER_MILE = "min/mi";
	public static final String FEET = "ft";
	public static final String METERS = "m";
	public static final String BPM = "bpm";
	
	/**
	 * The zone values double as indexes into the array getTargetHeartRateRanges returns, so they
	 * must stay 0 to 3 in this order.
	 */
	public static final int TARGET_HEART_RATE_RANGE_WEIGHT_LOSS = 0;
	public static final int TARGET_HEART_RATE_RANGE_AEROBIC = 1;
	public static final int TARGET_HEART_RATE_RANGE_ATHLETE = 2;
	public static final int TARGET_HEART_RATE_RANGE_CUSTOM = 3;
	
	public static int[] TARGET_HEART_RATE_RANGES = {TARGET_HEART_RATE_RANGE_WEIGHT_LOSS, TARGET_HEART_RATE_RANGE_AEROBIC,
		TARGET_HEART_RATE_RANGE_ATHLETE, TARGET_HEART_RATE_RANGE_CUSTOM};

	public static final String JOG_TRACKER_FREE_PACKAGE_NAME = "com.bribero.jogtracker";
	public static final String JOG_TRACKER_PRO_PACKAGE_NAME = "com.bribero.jogtrackerpro";

	public static final String PASSWORD_ENCODING_NONE = "n";
	public static final String PASSWORD_ENCODING_BASE64 = "b";
	public static final String PASSWORD_ENCODING_SIMPLE_CRYPT = "s";
	
	public static final String WAKELOCK_TAG = "com.bribero.jogtracker.wakelock";
	
	public static Paint getTransparentGrayPaint() {
		Paint p = new Paint();
    	// An alpha of 225 out of 255 makes the dark gray mostly opaque.
    	p.setARGB(225, 75, 75, 75);
    	return p;
	}
	
	public static String formatTime(long elapsedTime) {
		return TimeUtil.getHourMinSecString(elapsedTime);
	}

	public static String formatDistance(float kilometers, float miles, boolean metric) {
		return formatDistance(kilometers, miles, metric, false);
	}

	/**
	 * Only the argument for the chosen unit system is used and the other is ignored; the value
	 * gets at most two decimal places, padded to two with padWithZeroes.
	 */
	public static String formatDistance(float kilometers, float miles, boolean metric, boolean padWithZeroes) {
		if (metric) {
			return Format.formatDecimal(kilometers, 2, padWithZeroes) + " km";
		}
		else {
			return Format.formatDecimal(miles, 2, padWithZeroes) + " mi";
		}
	}
	
	public static String formatSpeed(float speedKm, float speedMi, boolean metric) {
		return formatSpeed(speedKm, speedMi, metric, 0);
	}
	
	/**
	 * The padding counts only the number, before the unit is appended: a number that formats to 3
	 * characters with leftPadding 5 gets two leading spaces.
	 */
	public static String formatSpeed(float speedKm, float speedMi, boolean metric, int leftPadding) {
		String value = "";
		if (metric) {
			value = Format.formatDecimal(speedKm, 1);
			value = padLeftWithSpaces(value, leftPadding);
			value += " km/h";
		}
		else {
			value = Format.formatDecimal(speedMi, 1);
			value = padLeftWithSpaces(value, leftPadding);
			value += " mph";
		}
		return value;
	}
	
	public static String formatPace(float paceMinKm, float paceMinMi, boolean metric) {
		return formatPace(paceMinKm, paceMinMi, metric, 0);
	}
	
	/**
	 * Works like formatSpeed, with one decimal place and padding applied before the unit.
	 */
	public static String formatPace(float paceMinKm, float paceMinMi, boolean metric, int leftPadding) {
		String value = "";
		if (metric) {
			value = Format.formatDecimal(paceMinKm, 1);
			value = padLeftWithSpaces(value, leftPadding);
			value += " min/km";
		}
		else {
			value = Format.formatDecimal(paceMinMi, 1);
			value = padLeftWithSpaces(value, leftPadding);
			value += " min/mi";
		}
		return value;
	}
	
	public static String formatCalories(int calories) {
		return calories + " Cal";
	}
	
	public static String formatHeartRate(short heartRate) {
		// Zero stands for no reading and shows as a dash instead of "0 bpm".
		if (heartRate == 0) {
			return "-";
		}
		return Short.toString(heartRate) + " " + BPM;
	}
	
	/**
	 * Prepends one space at a time until text reaches length, so "6.0" with 5 becomes "  6.0"; a
	 * length at or below the current length, including zero or negative, returns text unchanged.
	 */
	public static String padLeftWithSpaces(String text, int length) {
		while (text.length() < length) {
			text = " " + text;
		}
		return text;
	}
	
	/**
	 * Names match case-sensitively: Running and Walking share one formula, Driving burns nothing,
	 * and every other name, unknown ones included, uses the general formula; a null activityType
	 * throws NullPointerException.
	 */
	public static int getCaloriesBurned(String activityType, int weightPounds, long elapsedTime, float distanceKilometers) {
		if (activityType.equals("Running") || activityType.equals("Walking")) {
			return CalorieCalculator.getCaloriesBurnedWalkingRunning(weightPounds, elapsedTime, distanceKilometers);	
		}
		else if (activityType.equals("Cycling")) {
			return CalorieCalculator.getCaloriesBurnedCycling(weightPounds, elapsedTime, distanceKilometers);
		}
		else if (activityType.equals("Driving")) {
			return 0;
		}
		return CalorieCalculator.getCaloriesBurnedOther(weightPounds, elapsedTime, distanceKilometers);
	}
	
	public static String urlEncode(String s) {
		try {
			// URLEncoder uses form encoding, so a space becomes "+"; the empty-string fallback
			// runs only if UTF-8 is unavailable, which every Java platform must support.
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			return "";
		}
	}
	
	/**
	 * "A114" yields 114 and passes; a code with nothing or non-digits after the first character
	 * makes substring or Integer.valueOf throw.
	 */
	public static boolean isVersionA22OrAbove(String versionCode) {
		//version codes look like "A114"; the number follows the leading letter
		return Integer.valueOf(versionCode.substring(1)) >= 22;
	}
	
	/**
	 * Entries are stored by zone constant, so ret[zone] is that zone's label; the first three fill
	 * in the age's low and high bounds, while the custom label takes no arguments.
	 */
	public static String[] getTargetHeartRateRanges(Context context, int age) {
		String[] ret = new String[4];
		ret[0] = context.getString(R.string.heartRateRangeWeightLoss,
				JogTrackerToolkit.getTargetHeartRateLow(TARGET_HEART_RATE_RANGE_WEIGHT_LOSS, age),
				JogTrackerToolkit.getTargetHeartRateHigh(TARGET_HEART_RATE_RANGE_WEIGHT_LOSS, age));
		ret[1] = context.getString(R.string.heartRateRangeAerobic,
				JogTrackerToolkit.getTargetHeartRateLow(TARGET_HEART_RATE_RANGE_AEROBIC, age),
				JogTrackerToolkit.getTargetHeartRateHigh(TARGET_HEART_RATE_RANGE_AEROBIC, age));
		ret[2] = context.getString(R.string.heartRateRangeAthlete,
				JogTrackerToolkit.getTargetHeartRateLow(TARGET_HEART_RATE_RANGE_ATHLETE, age),
				JogTrackerToolkit.getTargetHeartRateHigh(TARGET_HEART_RATE_RANGE_ATHLETE, age));
		ret[3] = context.getString(R.string.heartRateRangeCustom);
		return ret;
	}
	
	/**
	 * Names match case-sensitively, and any name not listed falls back to the running icon.
	 */
	public static int getActivityDrawableId(String activityType) {
		if (activityType.equals("Cycling")) {
			return R.drawable.biking;
		}
		else if (activityType.equals("Driving")) {
			return R.drawable.driving;
		}
		else if (activityType.equals("Hiking")) {
			return R.drawable.hiking;
		}
		else if (activityType.equals("Other")) {
			return R.drawable.other;
		}
		else if (activityType.equals("Rowing")) {
			return R.drawable.rowing;
		}
		else if (activityType.equals("Running")) {
			return R.drawable.running;
		}
		else if (activityType.equals("Skating")) {
			return R.drawable.inline;
		}
		else if (activityType.equals("Skiing")) {
			return R.drawable.skiing;
		}
		else if (activityType.equals("Swimming")) {
			return R.drawable.swiming;
		}
		else if (activityType.equals("Walking")) {
			return R.drawable.walking;
		}
		else if (activityType.equals("Wheelchair")) {
			return R.drawable.wheelchair;
		}
		return R.drawable.running;
	}
	
	public static float getPaceMinutesPerUnit(float speedUnitsPerHour) {
		// Speeds below 0.25 units per hour return 0 rather than a pace above 240 minutes per unit,
		// which also avoids dividing by zero; 10 km/h gives 6.0 min/km.
		if (speedUnitsPerHour >= 0.25f) {
			//pace minutes per unit = (60 minutes/hour) / (units/hour)
			return 60 / speedUnitsPerHour;
		}
		return 0;
	}
	
	/**
	 * Works for any distance unit: 5 over 1,800,000 ms gives 10 per hour.
	 */
	public static float getSpeedUnitsPerHour(float distanceUnits, long elapsedTime) {
		if (elapsedTime == 0) {
			//divide by zero error prevention
			return 0.0f;
		}
		//elapsed time is in milliseconds; one hour is 3.6E6 milliseconds
		return (distanceUnits * 3600000f) / elapsedTime;
	}
	
	public static short getTargetHeartRateMax(int age) {
		//maximum heart rate approximated as 220 minus age
		return (short)(220 - age);
	}
	
	/**
	 * Each bound is a fixed fraction of 220 minus age, truncated by the short cast: at age 33 the
	 * maximum is 187 and the weight-loss low is 112, from 112.2; custom and unknown zones use the
	 * weight-loss fraction.
	 */
	public static short getTargetHeartRateLow(int theZone, int age) {
		short maxHeartRate = getTargetHeartRateMax(age);
		switch (theZone) {
			case TARGET_HEART_RATE_RANGE_AEROBIC:
				//aerobic
				return (short)(maxHeartRate * 0.75d);				
			case TARGET_HEART_RATE_RANGE_ATHLETE:
				//athlete
				return (short)(maxHeartRate * 0.85d);
			case TARGET_HEART_RATE_RANGE_WEIGHT_LOSS:
			default:
				//weight loss, also used for any other zone
				return (short)(maxHeartRate * 0.60d);				
		}
	}
	
	/**
	 * Each zone's high fraction equals the next zone's low fraction, so at age 40 the zones are
	 * 108–135, 135–153 and 153–180 and neighbours share an edge.
	 */
	public static short getTargetHeartRateHigh(int theZone, int age) {
		short maxHeartRate = getTargetHeartRateMax(age);
		switch (theZone) {
			case TARGET_HEART_RATE_RANGE_AEROBIC:
				//aerobic
				return (short)(maxHeartRate * 0.85d);				
			case TARGET_HEART_RATE_RANGE_ATHLETE:
				//athlete
				return (short)(maxHeartRate * 1.00d);
			case TARGET_HEART_RATE_RANGE_WEIGHT_LOSS:
			default:
				//weight loss, also used for any other zone
				return (short)(maxHeartRate * 0.75d);				
		}
	}
	
	/**
	 * Recomputes each preset for the given age and returns the first whose low and high both
	 * match, so age 40 with 135 and 153 gives aerobic; a pair that matches no preset, including
	 * one saved for a different age, is custom.
	 */
	public static int getTargetHeartRateRange(int age, short heartRateLow, short heartRateHigh) {
		short weightLossHrLow = getTargetHeartRateLow(TARGET_HEART_RATE_RANGE_WEIGHT_LOSS, age);
		short weightLossHrHigh = getTargetHeartRateHigh(TARGET_HEART_RATE_RANGE_WEIGHT_LOSS, age);
		if (weightLossHrLow == heartRateLow && weightLossHrHigh == heartRateHigh) {
			return TARGET_HEART_RATE_RANGE_WEIGHT_LOSS;
		}
		short aerobicHrLow = getTargetHeartRateLow(TARGET_HEART_RATE_RANGE_AEROBIC, age);
		short aerobicHrHigh = getTargetHeartRateHigh(TARGET_HEART_RATE_RANGE_AEROBIC, age);
		if (aerobicHrLow == heartRateLow && aerobicHrHigh == heartRateHigh) {
			return TARGET_HEART_RATE_RANGE_AEROBIC;
		}
		short athleteHrLow = getTargetHeartRateLow(TARGET_HEART_RATE_RANGE_ATHLETE, age);
		short athleteHrHigh = getTargetHeartRateHigh(TARGET_HEART_RATE_RANGE_ATHLETE, age);
		if (athleteHrLow == heartRateLow && athleteHrHigh == heartRateHigh) {
			return TARGET_HEART_RATE_RANGE_ATHLETE;		
		}
		return TARGET_HEART_RATE_RANGE_CUSTOM;
	}
}

/*
 * Estimates whole calories burned for an activity from body weight, elapsed milliseconds and
 * distance, by looking up a per-minute rate in one of three static tables of CalorieRange rows.
 * Each public entry point first builds its own table if needed, then passes it to
 * getCaloriesBurned. getCaloriesBurned turns distance and duration into a speed and minutes, and
 * asks getCaloriesPerMinute for the first row whose bounds contain the weight and speed. It then
 * multiplies that rate by the minutes and truncates the result. The tables are shared static
 * state, built once and then only read.
 */
package com.bribero.jogtracker.core;

import java.util.ArrayList;

/**
 * All members are static, so the class is used without creating an instance, and the tables live
 * for the life of the class.
 */
public class CalorieCalculator {

	/**
	 * Rows for the walking/running lookup; null until initWalkingRunningRanges runs, then reused
	 * by every later call.
	 */
	private static ArrayList<CalorieRange> walkingRunningRanges;
	/**
	 * Rows for the cycling lookup; null until initCyclingRanges runs.
	 */
	private static ArrayList<CalorieRange> cyclingRanges;
	/**
	 * Single catch-all row for the fallback lookup; null until initOtherRanges runs.
	 */
	private static ArrayList<CalorieRange> otherRanges;

	/**
	 * Builds 13 blocks of 13 rows each. Within a block the float pair (speed band) is shared and
	 * the integer pair (weight band) steps by 10 from below 115 up to 225 and above. Because
	 * lookup takes the first match, row order matters only if bands overlap; here they tile both
	 * axes without gaps, so any non-NaN weight and speed hits exactly one row.
	 */
	public static void initWalkingRunningRanges() {
		// Guard that makes repeated calls cheap, since every walking/running calculation calls
		// this before looking anything up.
		if (walkingRunningRanges != null) {
			return;
		}
		walkingRunningRanges = new ArrayList<CalorieRange>();
		// First block: null lower speed bound, so any speed below 4.02 lands here, including zero
		// or negative speeds.
		walkingRunningRanges.add(new CalorieRange(null, 115, null, 4.02f, 2.6f));
		walkingRunningRanges.add(new CalorieRange(115, 125, null, 4.02f, 2.6f));
		walkingRunningRanges.add(new CalorieRange(125, 135, null, 4.02f, 2.6f));
		walkingRunningRanges.add(new CalorieRange(135, 145, null, 4.02f, 2.9f));
		walkingRunningRanges.add(new CalorieRange(145, 155, null, 4.02f, 2.9f));
		walkingRunningRanges.add(new CalorieRange(155, 165, null, 4.02f, 3.2f));
		walkingRunningRanges.add(new CalorieRange(165, 175, null, 4.02f, 3.2f));
		walkingRunningRanges.add(new CalorieRange(175, 185, null, 4.02f, 3.5f));
		walkingRunningRanges.add(new CalorieRange(185, 195, null, 4.02f, 3.5f));
		walkingRunningRanges.add(new CalorieRange(195, 205, null, 4.02f, 3.8f));
		walkingRunningRanges.add(new CalorieRange(205, 215, null, 4.02f, 3.8f));
		walkingRunningRanges.add(new CalorieRange(215, 225, null, 4.02f, 3.8f));
		// A null upper weight bound closes the top of each block, so a weight of 225 or more, e.g.
		// 300, uses this row.
		walkingRunningRanges.add(new CalorieRange(225, null, null, 4.02f, 3.8f));
		// The next block starts at 4.02, the previous block's exclusive upper speed bound. A speed
		// of exactly 4.02 therefore falls here rather than in the first block.
		walkingRunningRanges.add(new CalorieRange(null, 115, 4.02f, 4.83f, 3.1f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 4.02f, 4.83f, 3.1f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 4.02f, 4.83f, 3.1f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 4.02f, 4.83f, 3.5f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 4.02f, 4.83f, 3.5f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 4.02f, 4.83f, 3.8f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 4.02f, 4.83f, 3.8f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 4.02f, 4.83f, 4.2f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 4.02f, 4.83f, 4.2f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 4.02f, 4.83f, 4.5f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 4.02f, 4.83f, 4.5f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 4.02f, 4.83f, 4.5f));
		walkingRunningRanges.add(new CalorieRange(225, null, 4.02f, 4.83f, 4.5f));
		walkingRunningRanges.add(new CalorieRange(null, 115, 4.83f, 5.63f, 3.6f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 4.83f, 5.63f, 3.6f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 4.83f, 5.63f, 3.6f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 4.83f, 5.63f, 4.0f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 4.83f, 5.63f, 4.0f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 4.83f, 5.63f, 4.4f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 4.83f, 5.63f, 4.4f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 4.83f, 5.63f, 4.8f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 4.83f, 5.63f, 4.8f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 4.83f, 5.63f, 5.3f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 4.83f, 5.63f, 5.3f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 4.83f, 5.63f, 5.3f));
		walkingRunningRanges.add(new CalorieRange(225, null, 4.83f, 5.63f, 5.3f));
		walkingRunningRanges.add(new CalorieRange(null, 115, 5.63f, 6.44f, 4.2f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 5.63f, 6.44f, 4.2f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 5.63f, 6.44f, 4.2f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 5.63f, 6.44f, 4.6f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 5.63f, 6.44f, 4.6f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 5.63f, 6.44f, 5.0f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 5.63f, 6.44f, 5.0f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 5.63f, 6.44f, 5.4f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 5.63f, 6.44f, 5.4f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 5.63f, 6.44f, 6.1f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 5.63f, 6.44f, 6.1f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 5.63f, 6.44f, 6.1f));
		walkingRunningRanges.add(new CalorieRange(225, null, 5.63f, 6.44f, 6.1f));
		walkingRunningRanges.add(new CalorieRange(null, 115, 6.44f, 8.0f, 4.7f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 6.44f, 8.0f, 4.7f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 6.44f, 8.0f, 4.7f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 6.44f, 8.0f, 5.2f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 6.44f, 8.0f, 5.2f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 6.44f, 8.0f, 5.8f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 6.44f, 8.0f, 5.8f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 6.44f, 8.0f, 6.4f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 6.44f, 8.0f, 6.4f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 6.44f, 8.0f, 7.0f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 6.44f, 8.0f, 7.0f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 6.44f, 8.0f, 7.0f));
		walkingRunningRanges.add(new CalorieRange(225, null, 6.44f, 8.0f, 7.0f));
		// From this block on, the top weight bands get larger rates than in slower blocks, e.g.
		// 11.8 here against 7.0 for 6.44 to 8.0.
		walkingRunningRanges.add(new CalorieRange(null, 115, 8.0f, 9.0f, 7.1f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 8.0f, 9.0f, 7.1f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 8.0f, 9.0f, 7.1f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 8.0f, 9.0f, 8.3f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 8.0f, 9.0f, 8.3f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 8.0f, 9.0f, 8.3f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 8.0f, 9.0f, 9.4f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 8.0f, 9.0f, 9.4f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 8.0f, 9.0f, 10.7f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 8.0f, 9.0f, 10.7f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 8.0f, 9.0f, 11.8f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 8.0f, 9.0f, 11.8f));
		walkingRunningRanges.add(new CalorieRange(225, null, 8.0f, 9.0f, 11.8f));
		walkingRunningRanges.add(new CalorieRange(null, 115, 9.0f, 10.0f, 8.1f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 9.0f, 10.0f, 8.1f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 9.0f, 10.0f, 8.1f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 9.0f, 10.0f, 9.8f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 9.0f, 10.0f, 9.8f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 9.0f, 10.0f, 9.8f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 9.0f, 10.0f, 11.0f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 9.0f, 10.0f, 11.0f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 9.0f, 10.0f, 12.6f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 9.0f, 10.0f, 12.6f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 9.0f, 10.0f, 14.4f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 9.0f, 10.0f, 14.4f));
		walkingRunningRanges.add(new CalorieRange(225, null, 9.0f, 10.0f, 14.4f));
		walkingRunningRanges.add(new CalorieRange(null, 115, 10.0f, 11.0f, 9.1f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 10.0f, 11.0f, 9.1f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 10.0f, 11.0f, 9.1f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 10.0f, 11.0f, 10.8f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 10.0f, 11.0f, 10.8f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 10.0f, 11.0f, 10.8f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 10.0f, 11.0f, 12.2f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 10.0f, 11.0f, 12.2f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 10.0f, 11.0f, 13.6f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 10.0f, 11.0f, 13.6f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 10.0f, 11.0f, 15.3f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 10.0f, 11.0f, 15.3f));
		walkingRunningRanges.add(new CalorieRange(225, null, 10.0f, 11.0f, 15.3f));
		walkingRunningRanges.add(new CalorieRange(null, 115, 11.0f, 12.0f, 10.2f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 11.0f, 12.0f, 10.2f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 11.0f, 12.0f, 10.2f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 11.0f, 12.0f, 11.8f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 11.0f, 12.0f, 11.8f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 11.0f, 12.0f, 11.8f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 11.0f, 12.0f, 13.1f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 11.0f, 12.0f, 13.1f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 11.0f, 12.0f, 14.7f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 11.0f, 12.0f, 14.7f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 11.0f, 12.0f, 16.6f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 11.0f, 12.0f, 16.6f));
		walkingRunningRanges.add(new CalorieRange(225, null, 11.0f, 12.0f, 16.6f));
		walkingRunningRanges.add(new CalorieRange(null, 115, 12.0f, 13.0f, 11.2f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 12.0f, 13.0f, 11.2f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 12.0f, 13.0f, 11.2f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 12.0f, 13.0f, 12.8f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 12.0f, 13.0f, 12.8f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 12.0f, 13.0f, 12.8f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 12.0f, 13.0f, 14.1f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 12.0f, 13.0f, 14.1f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 12.0f, 13.0f, 15.6f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 12.0f, 13.0f, 15.6f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 12.0f, 13.0f, 17.6f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 12.0f, 13.0f, 17.6f));
		walkingRunningRanges.add(new CalorieRange(225, null, 12.0f, 13.0f, 17.6f));
		walkingRunningRanges.add(new CalorieRange(null, 115, 13.0f, 14.0f, 12.1f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 13.0f, 14.0f, 12.1f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 13.0f, 14.0f, 12.1f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 13.0f, 14.0f, 13.8f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 13.0f, 14.0f, 13.8f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 13.0f, 14.0f, 13.8f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 13.0f, 14.0f, 15.0f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 13.0f, 14.0f, 15.0f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 13.0f, 14.0f, 17.0f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 13.0f, 14.0f, 17.0f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 13.0f, 14.0f, 18.9f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 13.0f, 14.0f, 18.9f));
		walkingRunningRanges.add(new CalorieRange(225, null, 13.0f, 14.0f, 18.9f));
		walkingRunningRanges.add(new CalorieRange(null, 115, 14.0f, 15.0f, 13.3f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 14.0f, 15.0f, 13.3f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 14.0f, 15.0f, 13.3f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 14.0f, 15.0f, 15.0f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 14.0f, 15.0f, 15.0f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 14.0f, 15.0f, 15.0f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 14.0f, 15.0f, 16.1f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 14.0f, 15.0f, 16.1f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 14.0f, 15.0f, 17.9f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 14.0f, 15.0f, 17.9f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 14.0f, 15.0f, 19.9f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 14.0f, 15.0f, 19.9f));
		walkingRunningRanges.add(new CalorieRange(225, null, 14.0f, 15.0f, 19.9f));
		walkingRunningRanges.add(new CalorieRange(null, 115, 15.0f, 16.0f, 14.3f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 15.0f, 16.0f, 14.3f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 15.0f, 16.0f, 14.3f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 15.0f, 16.0f, 15.9f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 15.0f, 16.0f, 15.9f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 15.0f, 16.0f, 15.9f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 15.0f, 16.0f, 17.0f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 15.0f, 16.0f, 17.0f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 15.0f, 16.0f, 18.8f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 15.0f, 16.0f, 18.8f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 15.0f, 16.0f, 20.8f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 15.0f, 16.0f, 20.8f));
		walkingRunningRanges.add(new CalorieRange(225, null, 15.0f, 16.0f, 20.8f));
		// Last block: a null upper speed bound, so every speed of 16.0 and above is treated the
		// same.
		walkingRunningRanges.add(new CalorieRange(null, 115, 16.0f, null, 15.4f));
		walkingRunningRanges.add(new CalorieRange(115, 125, 16.0f, null, 15.4f));
		walkingRunningRanges.add(new CalorieRange(125, 135, 16.0f, null, 15.4f));
		walkingRunningRanges.add(new CalorieRange(135, 145, 16.0f, null, 17.0f));
		walkingRunningRanges.add(new CalorieRange(145, 155, 16.0f, null, 17.0f));
		walkingRunningRanges.add(new CalorieRange(155, 165, 16.0f, null, 17.0f));
		walkingRunningRanges.add(new CalorieRange(165, 175, 16.0f, null, 18.1f));
		walkingRunningRanges.add(new CalorieRange(175, 185, 16.0f, null, 18.1f));
		walkingRunningRanges.add(new CalorieRange(185, 195, 16.0f, null, 19.9f));
		walkingRunningRanges.add(new CalorieRange(195, 205, 16.0f, null, 19.9f));
		walkingRunningRanges.add(new CalorieRange(205, 215, 16.0f, null, 21.9f));
		walkingRunningRanges.add(new CalorieRange(215, 225, 16.0f, null, 21.9f));
		walkingRunningRanges.add(new CalorieRange(225, null, 16.0f, null, 21.9f));
	}

	/**
	 * Cycling rows leave both weight bounds null, so the rate depends only on speed and body
	 * weight has no effect. A speed under 12.5 gives 4.0, 12.5 up to 18.5 gives 7.33, and 18.5 or
	 * more gives 10.66.
	 */
	public static void initCyclingRanges() {
		if (cyclingRanges != null) {
			return;
		}
		cyclingRanges = new ArrayList<CalorieRange>();
		cyclingRanges.add(new CalorieRange(null, null, null, 12.5f, 4.0f));
		cyclingRanges.add(new CalorieRange(null, null, 12.5f, 18.5f, 7.33f));
		cyclingRanges.add(new CalorieRange(null, null, 18.5f, null, 10.66f));
	}

	/**
	 * One row with every bound null, so it matches any weight and any speed, NaN included. Every
	 * result is therefore 8.0 calories per minute times the duration.
	 */
	public static void initOtherRanges() {
		if (otherRanges != null) {
			return;
		}
		otherRanges = new ArrayList<CalorieRange>();
		otherRanges.add(new CalorieRange(null, null, null, null, 8.0f));
	}

	/**
	 * Building the table before the lookup means callers need no separate setup call. Result is
	 * truncated whole calories, or 0 when no row matches.
	 */
	public static int getCaloriesBurnedWalkingRunning(int weightLbs, long durationMillis, float distance) {
		CalorieCalculator.initWalkingRunningRanges();
		return CalorieCalculator.getCaloriesBurned(walkingRunningRanges, weightLbs, durationMillis, distance);
	}

	/**
	 * Same flow as the walking/running entry point but against the speed-only cycling table;
	 * weightLbs is passed along but no cycling row constrains it.
	 */
	public static int getCaloriesBurnedCycling(int weightLbs, long durationMillis, float distance) {
		CalorieCalculator.initCyclingRanges();
		return CalorieCalculator.getCaloriesBurned(cyclingRanges, weightLbs, durationMillis, distance);
	}

	/**
	 * Uses the catch-all table, so distance and weight change nothing. For example, 30 minutes
	 * (1,800,000 ms) gives 30.0 × 8.0 = 240.
	 */
	public static int getCaloriesBurnedOther(int weightLbs, long durationMillis, float distance) {
		CalorieCalculator.initOtherRanges();
		return CalorieCalculator.getCaloriesBurned(otherRanges, weightLbs, durationMillis, distance);
	}

	/**
	 * Shared worker for the three entry points; expects its table to be already built by the
	 * caller.
	 */
	private static int getCaloriesBurned(ArrayList<CalorieRange> calorieRanges, int weightLbs, long durationMillis,
			float distance) {
		// Speed comes from the toolkit; the table bounds it is compared with are in whatever unit
		// that helper returns for this distance.
		float speedKmPerHour = JogTrackerToolkit.getSpeedUnitsPerHour(distance, durationMillis);
		// Dividing by 60000.0f keeps the fraction, e.g. 1,000,000 ms gives about 16.67 minutes
		// rather than 16.
		float durationMin = durationMillis / 60000.0f;
		Float caloriesPerMinute = getCaloriesPerMinute(calorieRanges, weightLbs, speedKmPerHour);
		// A missing row is reported as 0 calories instead of an error. With the walking/running or
		// cycling tables this happens only when the speed is NaN, since every row there bounds
		// speed.
		if (caloriesPerMinute == null) {
			return 0;
		}
		// The cast truncates toward zero. For example, 16.67 minutes at 4.0 per minute is about
		// 66.7 and becomes 66. Walking at weight 160 and speed 7.0 picks the 155–165, 6.44–8.0 row
		// at 5.8, and 20 minutes then yields 116.
		int caloriesBurned = (int) (durationMin * caloriesPerMinute);
		return caloriesBurned;
	}

	// The first range whose weight and speed bounds (lower inclusive, upper exclusive, null = open) match wins.
	private static Float getCaloriesPerMinute(ArrayList<CalorieRange> calorieRanges, int weightLbs,
			float speedKmPerHour) {
		// Rows are checked in list order and the loop stops at the first hit, so any overlapping
		// row placed earlier would shadow later ones.
		for (CalorieRange calorieRange : calorieRanges) {
			// Integer weight against an inclusive lower bound: 115 passes a row starting at 115
			// and fails the row below it.
			if (calorieRange.getWeightLowerLbs() != null && weightLbs < calorieRange.getWeightLowerLbs()) {
				continue;
			}
			// The upper weight bound is exclusive, so 125 skips the 115–125 row and matches
			// 125–135 instead.
			if (calorieRange.getWeightUpperLbs() != null && weightLbs >= calorieRange.getWeightUpperLbs()) {
				continue;
			}
			// The condition is written as a negated comparison, so a NaN speed fails every
			// non-null speed bound and can only match a row with both speed bounds null.
			if (calorieRange.getSpeedLowerKmPerHour() != null
					&& !(speedKmPerHour >= calorieRange.getSpeedLowerKmPerHour())) {
				continue;
			}
			// The upper speed bound is exclusive, e.g. exactly 12.5 while cycling skips the first
			// row and gets 7.33.
			if (calorieRange.getSpeedUpperKmPerHour() != null
					&& !(speedKmPerHour < calorieRange.getSpeedUpperKmPerHour())) {
				continue;
			}
			// Boxed Float return lets null stand for "no matching row" to the caller.
			return calorieRange.getCaloriesPerMinute();
		}
		// Reached only when no row matched; getCaloriesBurned turns this into 0.
		return null;
	}

}

package com.bribero.view.formatter;

import com.bribero.core.time.TimeUtil;

/**
 * Formatter which expects the value in seconds, and formats it into a standard hours:mins:secs format.
 *
 */
public class MinutesFormatter extends ValueFormatter {

	public String format(double value) {
		// Seconds are rounded to a whole number before formatting, so 59.6 is shown as 60 seconds.
		return TimeUtil.getHourMinSecString(Math.round(value));
	}

}

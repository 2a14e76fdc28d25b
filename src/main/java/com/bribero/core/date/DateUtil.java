/*
 * Orders two ISO date strings by comparing what Parse.parseDateISO returns for each.
 */
package com.bribero.core.date;

import com.bribero.core.text.Parse;

public class DateUtil {

	public static int compareDateISO(String date1, String date2) {
		return Parse.parseDateISO(date1).compareTo(Parse.parseDateISO(date2));
	}
}

package com.bribero.core.time;

/**
 * Class containing Time utilities 
 * 
 */
public class TimeUtil {

	/**
	 * Returns the number of hours represented by the specified time
	 * @param milliseconds The time to interpret  
	 * @return The number of hours 
	 */
	public static long getHours(long milliseconds) {
		return (milliseconds / (1000 * 60 * 60));
	}

	/**
	 * Returns the number of minutes represented by the specified time
	 * @param milliseconds The time to interpret  
	 * @return The number of minutes 
	 */
	public static long getMinutes(long milliseconds) {
		// This is the minutes within the hour. For 5,025,000 ms: the remainder after 3,600,000 is
		// 1,425,000, which gives 23 minutes, and the leftover 45,000 gives 45 seconds.
		return ((milliseconds % (1000 * 60 * 60)) / (1000 * 60));
	}

	/**
	 * Returns the number of seconds represented by the specified time
	 * @param milliseconds The time to interpret  
	 * @return The number of seconds 
	 */
	public static long getSeconds(long milliseconds) {
		return (((milliseconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
	}

	/**
	 * Returns a string representation of the specified number of milliseconds
	 * @param milliseconds The time to interpret  
	 * @return The string representation
	 */
	public static String getHourMinSecString(long milliseconds) {
		// Hours are not padded or capped, while minutes and seconds get two digits, so 5,025,000
		// ms gives "1:23:45".
		long hours 		= getHours			(milliseconds);
		long minutes 	= getMinutes		(milliseconds);
		long seconds 	= getSeconds		(milliseconds);

		StringBuilder builder = new StringBuilder();

		builder.append(hours);

		builder.append(":");
				
		if (minutes < 10) {
			builder.append("0");
		}
		
		builder.append(minutes);

		builder.append(":");
		
		if (seconds < 10) {
			builder.append("0");
		}
		
		builder.append(seconds);

		return builder.toString();
	}
}

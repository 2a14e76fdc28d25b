/*
 * Logs debug messages tagged with the milliseconds elapsed since the previous call, on the
 * elapsed-realtime clock; the first call reports zero.
 */
package com.bribero.core.logging;

import android.os.SystemClock;
import android.util.Log;

public class BreadCrumb {
	
	public static void leave(String Message) {
		long Now = SystemClock.elapsedRealtime();
		long ElapsedTime = (mLastBreadCrumbTime == 0) ? 0 : Now - mLastBreadCrumbTime;
		mLastBreadCrumbTime = Now;
		Log.d("Bread Crumb", "[" + ElapsedTime + "] Bread Crumb " + Message);
	};
	
	private static long mLastBreadCrumbTime = 0;

}

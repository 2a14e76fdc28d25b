package com.bribero.sasquatch;

/**
 * Contains constant values representing preference keys specific to Sasquatch.
 */
public class PrefKeys {

	// ------------------------------------------------------------------------
	//
	// Constants
	//
	// ------------------------------------------------------------------------

	/** The milliseconds value of the last sync date. */
	public final static String PREF_LAST_SYNC_DATE_MILLIS = "com.bribero.sasquatch.pref.lastsyncdatemillis";
}

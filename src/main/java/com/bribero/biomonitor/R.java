package com.bribero.biomonitor;

/**
 * Wrapper class for Android resources.
 */
public final class R {
	private R() { }
}

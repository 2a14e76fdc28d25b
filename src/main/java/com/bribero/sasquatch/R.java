package com.bribero.sasquatch;

public final class R {
	private R() {
	}
}

package com.bribero.view;

public final class R {

	private R() {
	}
}

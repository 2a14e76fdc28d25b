package com.bribero.core;

// Constructor is private so instantiation of this class isn't allowed.
public final class R {
	private R () { }
}

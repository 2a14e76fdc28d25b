package com.bribero.mountie;

public final class R {

	//#region Constructors
	
	private R() { }
	
	//#endregion
}

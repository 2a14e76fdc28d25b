package com.bribero.jogtracker.model;

// Implement this interface to be notified of identity changes
public interface IdentityChangeListener
{

	// Called when the identity changes
	public void onIdentityChanged();
	
}

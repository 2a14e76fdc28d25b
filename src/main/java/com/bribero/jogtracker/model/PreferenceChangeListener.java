package com.bribero.jogtracker.model;

// Implement this interface to be notified of preference changes
public interface PreferenceChangeListener
{
	
	// Called when preferences change
	public void onPreferencesChanged();
	
}

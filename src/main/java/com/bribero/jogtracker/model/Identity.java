/*
 * Keeps one shared current identity that holds a user name, plus a static list of listeners to
 * tell when it changes. Setting the name does not notify anyone, so callers must call
 * notifyIdentityChanged after changing it.
 */
package com.bribero.jogtracker.model;

import java.util.ArrayList;

public class Identity
{

	// Static
	private static Identity current = new Identity();
	private static ArrayList<IdentityChangeListener> identityChangeListeners = new ArrayList<IdentityChangeListener>();
	
	// State
	private String userName;
	
	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public static Identity getCurrent()
	{
		return current;
	}
	
	public static synchronized void addIdentityChangeListener(IdentityChangeListener listener)
	{
		// Skips duplicates, so each listener is called at most once for each notification.
		if (!identityChangeListeners.contains(listener))
		{
			identityChangeListeners.add(listener);
		}
		
	}
	
	public static synchronized void removeIdentityChangeListener(IdentityChangeListener listener)
	{
		while(identityChangeListeners.contains(listener))
		{
			identityChangeListeners.remove(listener);
		}
	}
	
	public static synchronized void notifyIdentityChanged()
	{
		// Calls listeners in the order they were added, on the caller's thread, while holding the
		// class lock.
		for (IdentityChangeListener listener : identityChangeListeners)
		{
			listener.onIdentityChanged();
		}
	}

}

/*
 * Holds the listeners for one event and calls each, in registration order, with a sender and an
 * argument. Every method locks the event, so a notification runs on the caller's thread while adds
 * and removes from other threads wait.
 */
package com.bribero.core.event;

import java.util.ArrayList;

public class Event<EventArgs> {
	
	private ArrayList<EventListener<EventArgs>> listeners =
			new ArrayList<EventListener<EventArgs>>();
	
	public synchronized void addListener(EventListener<EventArgs> listener) {
		if (listener != null && !this.listeners.contains(listener))
			this.listeners.add(listener);
	}
	
	public synchronized void removeListener(EventListener<EventArgs> listener) {
		if (listener == null)
			return;
		while (this.listeners.contains(listener))
			this.listeners.remove(listener);
	}
	
	public synchronized void notifyListeners(Object sender, EventArgs args) {
		for (EventListener<EventArgs> listener: this.listeners)
			listener.onNotify(sender, args);
	}
}

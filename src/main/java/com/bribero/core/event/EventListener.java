/*
 * Callback that Event.notifyListeners invokes with the sender and the event argument.
 */
package com.bribero.core.event;

public interface EventListener<EventArgs> {
	public void onNotify(Object sender, EventArgs args);
}

package com.bribero.biomonitor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Bio Monitor Status Manager.
 * This class can be used by BioMonitor implementations
 * to communicate status/events to all BioMonitorListeners.
 */
public class BioMonitorStatusManager {
    /**
     * Codes accepted by notifyConnectionStateChanged. Values outside 0 to 5 reach no listener.
     */
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    public static final int STATE_DISCONNECTING = 4; 
    public static final int STATE_DISCONNECTED = 5;
	
    /**
     * One list shared by every BioMonitor in the process. All access goes through synchronized
     * static methods, which lock on the class.
     */
    private static ArrayList<BioMonitorListener> mListeners = new ArrayList<BioMonitorListener>();
	
    /**
     * Adds a listener to the listener pool.
     * @param listener Class implementing the listener interface.
     */
    public synchronized static void addListener(BioMonitorListener listener) {
    	// Each listener is stored at most once, so it receives each event once.
    	if (!mListeners.contains(listener)) {
    		mListeners.add(listener);
    	}
    }
    
    /**
     * Removes a listener from the listener pool.
     * @param listener Class implementing the listener interface
     */
	public synchronized static void removeListener(BioMonitorListener listener) {
		// Loops until no equal entry remains, so every copy is removed.
		while (mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Notifies all listeners that the BioMonitor has received a serial number.
	 * 
	 * @param serialNumber Serial number value reported by the device.
	 */
	public synchronized static void notifySerialNumberReceived(long serialNumber) {
        // Listeners run on the caller's thread while the class lock is held. A listener that adds
        // or removes listeners from inside a callback changes the list during iteration, and the
        // iterator then throws ConcurrentModificationException.
        Iterator<BioMonitorListener> iter = mListeners.iterator();
		while (iter.hasNext()) {
			((BioMonitorListener)iter.next()).onSerialNumberReceived(serialNumber);
		}
	}

	/**
	 * Notifies all listeners that the connection state 
	 * of the BioMonitor has changed.
	 * 
	 * @param connectionState New connection state.
	 */
	public synchronized static void notifyConnectionStateChanged(int connectionState) {
        Iterator<BioMonitorListener> iter = mListeners.iterator();
		while (iter.hasNext()) {
			BioMonitorListener listener = (BioMonitorListener)iter.next();
			switch(connectionState) {
			case STATE_LISTEN:
				listener.onDeviceListen();
				break;
			case STATE_CONNECTING:
				listener.onDeviceConnecting();
				break;
			case STATE_CONNECTED:
				listener.onDeviceConnected();
				break;
			case STATE_DISCONNECTING:
				listener.onDeviceDisconnecting();
				break;
			case STATE_DISCONNECTED:
			// STATE_NONE is reported to listeners as a disconnect.
			case STATE_NONE:
				listener.onDeviceDisconnected();
				break;
			}
		}
	}

	/**
	 * Notifies all listeners that the BioMonitor has received a user ID.
	 * 
	 * @param uid User ID value reported by the device.
	 */
	public synchronized static void notifyUserIdReceived(String uid) {
        Iterator<BioMonitorListener> iter = mListeners.iterator();
		while (iter.hasNext()) {
			((BioMonitorListener)iter.next()).onUserIdReceived(uid);
		}
	}

	/**
	 * Notifies all listeners that the BioMonitor has received a heart rate reading.
	 * @param heartRate Heart rate value.
	 */
	public synchronized static void notifyHeartRateReceived(short heartRate) {
        Iterator<BioMonitorListener> iter = mListeners.iterator();
		while (iter.hasNext()) {
			((BioMonitorListener)iter.next()).onHeartRateReceived(heartRate);
		}
	}
}

/*
 * Runs a heartbeat loop in which run() is posted back to a Handler every 500 ms and acts on the
 * current run state until shutdown removes it. Position updates are queued and dequeued under the
 * object lock, so producers and the consumer may be on different threads.
 */
package com.bribero.jogtracker.service;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.bribero.core.logging.BreadCrumb;

import java.util.ArrayList;

public class JogTrackerThread extends Thread {
	
	public static final int RUN_STATE_INIT = 0;
	public static final int RUN_STATE_RUNNING = 1;
	public static final int RUN_STATE_SHUTDOWN = 2;
	
	private static final int MESSAGE_PROCESS_POSITION_QUEUE = 0;
	
	private int mRunState;
	private Handler mHeartbeatHandler;
	private Handler mCommHandler;
	/**
	 * First-in first-out queue of copied fixes; every access goes through the synchronized
	 * methods.
	 */
	private ArrayList<PositionUpdate> positionUpdates;

	public JogTrackerThread() {
		mRunState = RUN_STATE_INIT;
		
		positionUpdates = new ArrayList<PositionUpdate>();
	}

	public synchronized void setRunState(int runState) {
		mRunState = runState;
	}

	public synchronized int getRunState() {
		return mRunState;
	}
	
	public synchronized void queuePositionUpdate(Location location, long elapsedTime) {
		PositionUpdate positionUpdate = new PositionUpdate();
		// The copy means later changes to the caller's Location object do not alter the queued
		// fix.
		positionUpdate.location = new Location(location);
		positionUpdate.elapsedTime = elapsedTime;
		positionUpdates.add(positionUpdate);
	}
	
	/**
	 * Returns the oldest update, or null when the queue is empty.
	 */
	public synchronized PositionUpdate dequeuePositionUpdate() {
		if (positionUpdates.size() > 0) {
			return positionUpdates.remove(0);
		} else {
			return null;
		}
	}
	
	/**
	 * onInit must have run first, since mCommHandler is created there.
	 */
	public void processPositionQueue() {
		Message message = new Message();
		message.what = MESSAGE_PROCESS_POSITION_QUEUE;
		mCommHandler.sendMessage(message);
	}

	@Override
	public void run()
	{
		switch (mRunState)
		{
			case RUN_STATE_INIT:
				onInit();
				break;
				
			case JogTrackerThread.RUN_STATE_RUNNING:
				onRun();
				break;
				
			case JogTrackerThread.RUN_STATE_SHUTDOWN:
				onShutdown();
				return;
		}
		// The reschedule happens in every state except shutdown.
		mHeartbeatHandler.postDelayed(this, 500);
	}
	
	private void onInit() {
		BreadCrumb.leave("onInit");
		
		// Handlers created here bind to the Looper of the thread running onInit, so heartbeat and
		// queue messages are handled on that thread.
		mHeartbeatHandler = new Handler();

		mCommHandler = new Handler() {
			  public void handleMessage(Message message) {
				int messageId = message.what;
								
				switch (messageId) {
					case MESSAGE_PROCESS_POSITION_QUEUE:
						onProcessPositionQueue();
						break;
				}
			}
		};
	}
	
	private void onRun() {
		BreadCrumb.leave("onRun");
	}
	
	private void onShutdown() {
		BreadCrumb.leave("onShutdown");
		
		// Drops any pending heartbeat; together with the return above, which skips the repost,
		// this ends the loop.
		mHeartbeatHandler.removeCallbacks(this);
	}
	
	private void onProcessPositionQueue() {
		BreadCrumb.leave("onProcessPositionQueue");
	}
	
	
	public class PositionUpdate {
		public Location location;
		public long elapsedTime;
	}
}

package com.bribero.core.time;

/**
 * Stop watch which can run and accumulate time or be paused 
 */
public class StopWatch {
	/**
	 * Time in milliseconds indicating when the timer was started 
	 */
    private long startTime = 0;

    /**
     * Time in milliseconds indicating total accumulated time 
     */
    private long accumulatedTime;
    
    /**
     * Boolean indicating where the stopwatch is paused or not
     */
    private boolean isPaused;

    public StopWatch() {
    	isPaused=true;
        accumulatedTime = 0;
    }
    
    /**
     * The argument seeds accumulatedTime in milliseconds, not startTime. The watch still begins
     * paused until start() is called.
     */
    public StopWatch(long initialStartTime) {
    	isPaused=true;
        accumulatedTime = initialStartTime;
    }
    
    /**
     * @return A boolean indicating if this stop watch is currently paused
     */
    public boolean isStopWatchPaused() {
    	return isPaused;
    }
    
    /**
     * Reset any accumulatedTime to zero
     */
    public void reset() {
    	isPaused=true;
        accumulatedTime = 0;
    }
    
    /**
     * Initialize the starting time for recording time accumulate 
     */
    public void start() {
        // Calling start() while already running restarts the current interval without banking it,
        // so the time since the previous start() is lost.
        startTime = System.currentTimeMillis();
        isPaused = false;
    }
    
    /**
     * Stop recording time accumulate 
     */
    public void pause() {
        // The delta must be read before isPaused is set, because getCurrentTimeDelta() returns 0
        // once paused. A second pause() therefore adds nothing.
        long timeDeltaInMilliseconds = getCurrentTimeDelta();
        isPaused = true;
        accumulatedTime += timeDeltaInMilliseconds;
    }
    
    /**
     * @return The total elapsed accumulated time in milliseconds
     */
    public long getElapsedTimeInMilliseconds(){
    	return accumulatedTime + getCurrentTimeDelta();
    }

    /**
     * @return The total elapsed accumulated time in seconds
     */
    public long getElapsedTimeInSeconds() {
    	return getElapsedTimeInMilliseconds()/1000;
    }
    
    /**
     * Set the current accumulated time, in seconds
     */
    public void setAccumulatedTimeInSeconds(long accumulatedTimeInSeconds) {
    	boolean isPausedBeforeChange = isPaused;
    	// pause() stops counting, then the seconds value replaces the total, e.g. 90 becomes 90000
    	// ms. start() resets startTime so the time spent paused is not counted.
    	pause(); // stop counting but don't reset the count
    	accumulatedTime = accumulatedTimeInSeconds * 1000;
    	if (!isPausedBeforeChange) start();
    }
    
    private long getCurrentTimeDelta() {
        long timeDelta = System.currentTimeMillis() - startTime;
        long timeDeltaInMilliseconds = 0;
        // A paused watch contributes nothing. A negative delta, as when the system clock moves
        // backwards, counts as zero.
        if (timeDelta >= 0 && !isPaused) {
        	timeDeltaInMilliseconds = timeDelta;
        }
        return timeDeltaInMilliseconds;
    }    
}

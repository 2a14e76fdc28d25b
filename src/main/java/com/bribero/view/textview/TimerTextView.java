/*
 * Shows a StopWatch's elapsed seconds as text, counting up or counting down from
 * countDownFromTimeSeconds. The text changes only when UpdateDisplayedTime is called, so the
 * caller sets the refresh rate. setStopWatch must be called before the first update.
 */
package com.bribero.view.textview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.bribero.core.time.StopWatch;

/**
 * Special 'stopwatch' text view which updates its own display from a given StopWatch object.
 * Also displays descending count-down times.
 */
public class TimerTextView extends AppCompatTextView {
	private long countDownFromTimeSeconds = 0;
	/**
	 * Any value other than MODE_COUNTUP is handled as a count-down.
	 */
	private int mode = MODE_COUNTUP;
	private StopWatch stopWatch;
	public static final int MODE_COUNTUP = 0;
	public static final int MODE_COUNTDOWN = 1;

	public TimerTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimerTextView(Context context) {
		super(context);
	}

	public TimerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public long getCountDownFromTimeSeconds() { return countDownFromTimeSeconds; }
    public void setCountDownFromTimeSeconds(long timeSeconds) { this.countDownFromTimeSeconds = timeSeconds; }

    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }

    public void setStopWatch(StopWatch stopWatch) { this.stopWatch = stopWatch; }
    public void UpdateDisplayedTime() {
        long timeValue;
        if (mode == MODE_COUNTUP) {
            timeValue = stopWatch.getElapsedTimeInSeconds();
        } else {
            // Remaining time is clamped at zero once elapsed time passes the start value, so an
            // overrun shows 00:00.
            timeValue = countDownFromTimeSeconds - stopWatch.getElapsedTimeInSeconds();
            if (timeValue < 0)
                timeValue = 0;
        }

        // Splits into hours, minutes and seconds: 3725 becomes 1 h, 2 min, 5 s and is shown as
        // 01:02:05.
        long hours = timeValue / 3600;
        timeValue = timeValue - (hours * 3600);
        long mins = timeValue / 60;
        long secs = timeValue - (mins * 60);

        String txt;
        // The hours field is left out when zero, so 59 seconds shows as 00:59; hours of 10 or more
        // are printed without padding.
        if (hours > 9)
            txt = Long.toString(hours) + ":";
        else if (hours > 0)
            txt = "0" + Long.toString(hours) + ":";
        else
            txt = "";
        if (mins > 9)
            txt += Long.toString(mins) + ":";
        else
            txt += "0" + Long.toString(mins) + ":";
        if (secs > 9)
            txt += Long.toString(secs);
        else
            txt += "0" + Long.toString(secs);

        setText(txt);
    }
}

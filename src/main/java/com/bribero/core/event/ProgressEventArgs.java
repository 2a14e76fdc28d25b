package com.bribero.core.event;

/**
 * Arguments of a progress event: a message and the current and maximum progress.
 */
public class ProgressEventArgs {
	private final String message;
	private final int currentProgress;
	private final int maxProgress;

	public ProgressEventArgs(String message, int currentProgress, int maxProgress) {
		this.message = message;
		this.currentProgress = currentProgress;
		this.maxProgress = maxProgress;
	}

	public String getMessage() {
		return message;
	}

	public int getCurrentProgress() {
		return currentProgress;
	}

	public int getMaxProgress() {
		return maxProgress;
	}
}

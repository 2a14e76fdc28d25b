package com.bribero.core.event;

/**
 * Arguments of a progress event whose end is not known: the running total so far (e.g. bytes
 * read), starting at 0.
 */
public class IndeterminateProgressEventArgs {
	private final int progress;

	public IndeterminateProgressEventArgs(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}
}

/*
 * Turns raw download progress events into SasquatchDownloadProgressEventArgs for one
 * ApplicationFile. The listener from getDownloadProgressListener() is handed to a download. Each
 * event it receives is forwarded with the file's name, the event's progress and the file size.
 */
package com.bribero.sasquatch;

import com.bribero.core.event.EventListener;
import com.bribero.core.event.IndeterminateProgressEventArgs;
import com.bribero.sasquatch.model.ApplicationFile;

/**
 * An object that handles download progress events by converting them to
 * Sasquatch download progress events.
 */
class DownloadProgressListener {

	private DownloadProgressListener self = this;

	private ApplicationFile applicationFile;
	private EventListener<SasquatchDownloadProgressEventArgs> progressListener;

	public DownloadProgressListener(ApplicationFile applicationFile,
			EventListener<SasquatchDownloadProgressEventArgs> progressListener) {
		this.applicationFile = applicationFile;
		this.progressListener = progressListener;
	}

	private EventListener<IndeterminateProgressEventArgs> downloadProgressListener = new EventListener<IndeterminateProgressEventArgs>() {
		@Override
		public void onNotify(Object sender, IndeterminateProgressEventArgs e) {
			// A null progressListener is allowed: the event is then dropped. The sender passes
			// through unchanged.
			if (self.progressListener != null) {
				self.progressListener.onNotify(sender,
						new SasquatchDownloadProgressEventArgs(
								self.applicationFile.getFileName(), e
										.getProgress(), self.applicationFile
										.getFileSize()));
			}
		}
	};

	public EventListener<IndeterminateProgressEventArgs> getDownloadProgressListener() {
		return downloadProgressListener;
	}
}

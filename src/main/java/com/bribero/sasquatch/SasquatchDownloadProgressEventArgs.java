package com.bribero.sasquatch;

/**
 * Represents the arguments used by an event that is raised when a Sasquatch
 * request's download progress changes.
 */
public class SasquatchDownloadProgressEventArgs {

	/**
	 * Constructor.
	 * 
	 * @param fileName
	 *            The name of the file being downloaded.
	 * @param fileProgress
	 *            The number of bytes read so far.
	 * @param fileSize
	 *            Total size of the file being downloaded (in bytes.)
	 */
	public SasquatchDownloadProgressEventArgs(String fileName,
			int fileProgress, int fileSize) {
		// Values are stored exactly as given. For example, a fileProgress of 512 and a fileSize of
		// 2048 mean a quarter has been read.
		this.setFileName(fileName);
		this.setFileProgress(fileProgress);
		this.setFileSize(fileSize);
	}

	// ------------------------------------------------------------------------
	//
	// Properties
	//
	// ------------------------------------------------------------------------

	/**
	 * The name of the file being downloaded.
	 */
	private String fileName;

	/** @return The name of the file being downloaded. */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets the name of the file being downloaded.
	 * 
	 * @param fileName
	 *            The name of the file being downloaded.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The number of bytes read so far.
	 */
	private int fileProgress;

	/** @return The number of bytes read so far. */
	public int getFileProgress() {
		return fileProgress;
	}

	/**
	 * Set the number of bytes read so far.
	 * 
	 * @param fileProgress
	 *            The number of bytes read so far.
	 */
	public void setFileProgress(int fileProgress) {
		// Read count in bytes. As an int it cannot go beyond Integer.MAX_VALUE.
		this.fileProgress = fileProgress;
	}

	/**
	 * Total size of the file (in bytes.)
	 */
	private int fileSize;

	/** @return Total size of the file (in bytes.) */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Sets the total size of the file (in bytes.)
	 * 
	 * @param fileSize
	 *            Total size of the file (in bytes.)
	 */
	public void setFileSize(int fileSize) {
		// Expected total in bytes, taken from the caller rather than measured.
		this.fileSize = fileSize;
	}
}

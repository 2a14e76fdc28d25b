/*
 * Carries one sync progress report: a stage taken from the SYNC_STAGE constants numbered 0 to 4,
 * the file type code in progress, and a file position and count. The constructor routes every
 * value through its setter.
 */
package com.bribero.sasquatch;

public class SasquatchSyncProgressEventArgs {
        
	/**
	 * Stages are plain ints; nothing here restricts syncStage to these five values.
	 */
	public static final int SYNC_STAGE_GET_CHANGES = 0;
	public static final int SYNC_STAGE_GET_DELETED = 1;
	public static final int SYNC_STAGE_UPLOAD = 2;
	public static final int SYNC_STAGE_DOWNLOAD = 3;
	public static final int SYNC_STAGE_DELETE = 4;
	
	private int syncStage;
	public int getSyncStage() { return syncStage; }
	public void setSyncStage(int syncStage) { this.syncStage = syncStage; }

	private String fileTypeCode;
	public String getFileTypeCode() { return fileTypeCode; }
	public void setFileTypeCode(String fileTypeCode) { this.fileTypeCode = fileTypeCode; }

	private int fileProgress;
	public int getFileProgress() { return fileProgress; }
	public void setFileProgress(int fileProgress) { this.fileProgress = fileProgress; }

	private int fileCount;
	public int getFileCount() { return fileCount; }
	public void setFileCount(int fileCount) { this.fileCount = fileCount; }
	
	public SasquatchSyncProgressEventArgs(int syncStage, String fileTypeCode, 
			int fileProgress, int fileCount) {
		setSyncStage(syncStage);
		setFileTypeCode(fileTypeCode);
		setFileProgress(fileProgress);
		setFileCount(fileCount);
	}
}

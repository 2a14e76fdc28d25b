/*
 * Holds one file's record as a serializable bean: its sync UUID, type code, name, owning user,
 * timestamp text, access level, content type, size and published flag, together with flags for
 * upload, download, deferred download, content change and deletion. SasquatchDbAdapter maps each
 * field to a column of its ApplicationFiles table.
 */
package com.bribero.sasquatch.model;

import java.io.Serializable;

public class ApplicationFile implements Serializable {

	/**
	 * These are the access level codes; accessLevelCode is a free String and is not checked
	 * against them here.
	 */
	public static final String ACCESS_LEVEL_PRIVATE = "Private";
	public static final String ACCESS_LEVEL_PROTECTED = "Protected";
	public static final String ACCESS_LEVEL_PUBLIC = "Public";
	  
    // Used for data base persistence
    
	public static final int FLEN_SYNC_UUID = 36;
    /**
     * These widths become the varchar sizes in the CREATE TABLE and upgrade statements, so
     * changing one affects only newly created columns.
     */
    public static final int FLEN_FILE_TYPE_CODE = 16;
    public static final int FLEN_FILE_NAME = 256;
    public static final int FLEN_USER_NAME = 256;
    public static final int FLEN_TIMESTAMP = 27;
    public static final int FLEN_ACCEESS_LEVEL_CODE = 16;
    public static final int FLEN_CONTENT_TYPE = 100;
    public static final int FLEN_LOCAL_ID = 256;

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 4580574508388603261L;
	
	/**
	 * -1 marks a record that has not been stored yet. insertApplicationFile replaces it with the
	 * row id from the insert, and that id is -1 if the insert fails.
	 */
	private long applicationFileID = -1;
	public long getApplicationFileID() { return applicationFileID; }
	public void setApplicationFileID(long applicationFileID) { this.applicationFileID = applicationFileID; }

	private String syncUUID;
	public String getSyncUUID() { return syncUUID; }
	public void setSyncUUID(String syncUUID) { this.syncUUID = syncUUID; }
	
	private String fileTypeCode;
	public String getFileTypeCode() { return fileTypeCode; }
	public void setFileTypeCode(String fileTypeCode) { this.fileTypeCode = fileTypeCode; }

	private String fileName;
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }

	private String userName;
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }

	private String timestamp;
	public String getTimestamp() { return timestamp; }
	public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

	private String accessLevelCode;
	public String getAccessLevelCode() { return accessLevelCode; }
	public void setAccessLevelCode(String accessLevelCode) { this.accessLevelCode = accessLevelCode; }

	private String contentType;
	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; }

	/**
	 * Stored in an integer column; as an int, it is limited to Integer.MAX_VALUE bytes.
	 */
	private int fileSize;
	public int getFileSize() { return fileSize; }
	public void setFileSize(int fileSize) { this.fileSize = fileSize; }

	private boolean isPublished;
	public boolean getIsPublished() { return isPublished; }
	public void setIsPublished(boolean isPublished) { this.isPublished = isPublished; }
	
	private String localID;
	public String getLocalID() { return localID; }
	public void setLocalID(String localID) { this.localID = localID; }

	private boolean isUploaded;
	public boolean getIsUploaded() { return isUploaded; }
	public void setIsUploaded(boolean isUploaded) { this.isUploaded = isUploaded; }
	
	private boolean isDownloaded;
	public boolean getIsDownloaded() { return isDownloaded; }
	public void setIsDownloaded(boolean isDownloaded) { this.isDownloaded = isDownloaded; }
	
	private boolean isDownloadDeferred;
	public boolean getIsDownloadDeferred() { return isDownloadDeferred; }
	public void setIsDownloadDeferred(boolean isDownloadDeferred) { this.isDownloadDeferred = isDownloadDeferred; }

	private boolean isContentUpdated;
	public boolean getIsContentUpdated() { return isContentUpdated; }
	public void setIsContentUpdated(boolean isContentUpdated) { this.isContentUpdated = isContentUpdated; }
	
	private boolean isDeleted;
	public boolean getIsDeleted() { return isDeleted; }
	public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }

}

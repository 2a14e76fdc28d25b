/*
 * Filter for SasquatchDbAdapter.fetchApplicationFiles: each field left null adds no condition, so
 * a fresh instance matches all rows.
 */
package com.bribero.sasquatch.model;

public class ApplicationFileCriteria {
	      
	private String fileTypeCode;
	public String getFileTypeCode() { return fileTypeCode; }
	public void setFileTypeCode(String fileTypeCode) { this.fileTypeCode = fileTypeCode; }

	/**
	 * Matched case-insensitively.
	 */
	private String userName;
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	
	/**
	 * These are Boolean rather than boolean so that null can mean "no filter". True and false
	 * select rows stored as 1 and 0.
	 */
	private Boolean isPublished;
	public Boolean getIsPublished() { return isPublished; }
	public void setIsPublished(Boolean isPublished) { this.isPublished = isPublished; }
	
	private Boolean isUploaded;
	public Boolean getIsUploaded() { return isUploaded; }
	public void setIsUploaded(Boolean isUploaded) { this.isUploaded = isUploaded; }
	
	private Boolean isDownloaded;
	public Boolean getIsDownloaded() { return isDownloaded; }
	public void setIsDownloaded(Boolean isDownloaded) { this.isDownloaded = isDownloaded; }
	
	private Boolean isDownloadDeferred;
	public Boolean getIsDownloadDeferred() { return isDownloadDeferred; }
	public void setIsDownloadDeferred(Boolean isDownloadDeferred) { this.isDownloadDeferred = isDownloadDeferred; }
	
	private Boolean isDeleted;
	public Boolean getIsDeleted() { return isDeleted; }
	public void setIsDeleted(Boolean isDeleted) { this.isDeleted = isDeleted; }

}

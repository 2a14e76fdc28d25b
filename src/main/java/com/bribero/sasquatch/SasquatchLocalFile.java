/*
 * Holds one file's local id, name, type code, content type, text content and two flags as a bean
 * with getters and setters. The string fields start null and the flags start false.
 * isContentUpdated is written through setIsContenUpdated and read through getIsContentUpdated.
 */
package com.bribero.sasquatch;

/**
 * The listener's view of one catalogued Sasquatch file: the local id it is stored under, its
 * name, type and content. A listener sets LocalID in onDownloadFile.
 */
public class SasquatchLocalFile {
	
	public SasquatchLocalFile() {
		
	}
	
	/**
	 * Null until a caller sets it, like every string field here.
	 */
	private String localID;
	
	public String getLocalID(){
		return localID;
	}
	
	public void setLocalID(String localID)
	{
		this.localID = localID;
	}
	
	private String fileTypeCode;
	
	public String getFileTypeCode(){
		return fileTypeCode;
	}
	
	public void setFileTypeCode(String fileTypeCode)
	{
		this.fileTypeCode = fileTypeCode;
	}
	
	private String fileName;
	
	public String getFileName(){
		return fileName;
	}
	
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	
	private String contentType;
	
	public String getContentType(){
		return contentType;
	}
	
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	
	private String content;
	
	public String getContent(){
		return content;
	}
	
	public void setContent(String content)
	{
		this.content = content;
	}
	
	private boolean isPublished;
	
	public boolean getIsPublished(){
		return isPublished;
	}
	
	public void setIsPublished(boolean isPublished)
	{
		this.isPublished = isPublished;
	}
	
	private boolean isContentUpdated;
	
	public boolean getIsContentUpdated(){
		return isContentUpdated;
	}
	
	/**
	 * Sets the flag that getIsContentUpdated returns.
	 */
	public void setIsContenUpdated(boolean isContentUpdated)
	{
		this.isContentUpdated = isContentUpdated;
	}
}

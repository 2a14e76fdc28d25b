package com.bribero.sasquatch;

import com.bribero.sasquatch.model.ApplicationFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON transfer form of an application file. The keys written by toJSON must match the ones read
 * in setPropertiesWithJSONObject, or a round trip fails.
 */
public class ApplicationFileDTO {

	// ------------------------------------------------------------------------
	//
	// Properties
	//
	// ------------------------------------------------------------------------

	private String syncUUID;

	public String getSyncUUID() {
		return syncUUID;
	}

	public void setSyncUUID(String syncUUID) {
		this.syncUUID = syncUUID;
	}

	private String fileTypeCode;

	public String getFileTypeCode() {
		return fileTypeCode;
	}

	public void setFileTypeCode(String fileTypeCode) {
		this.fileTypeCode = fileTypeCode;
	}

	private String fileName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	private String timestamp;

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	private String accessLevelCode;

	public String getAccessLevelCode() {
		return accessLevelCode;
	}

	public void setAccessLevelCode(String accessLevelCode) {
		this.accessLevelCode = accessLevelCode;
	}

	private String contentType;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	private int fileSize;

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	private boolean isPublished;

	public boolean getIsPublished() {
		return isPublished;
	}

	public void setIsPublished(boolean isPublished) {
		this.isPublished = isPublished;
	}

	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	// -----------------------------------------------------------------------
	//
	// Constructors
	//
	// -----------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public ApplicationFileDTO() {
	}

	/**
	 * Constructs an ApplicationFileDTO from a JSON string.
	 * 
	 * @param jsonString
	 *            A JSON string containing a serialization of an
	 *            ApplicationFileDTO.
	 * @throws JSONException
	 *             If the JSON string does not contain a valid ApplicationFile.
	 */
	public ApplicationFileDTO(String jsonString) throws JSONException {
		// Throws JSONException when jsonString is not a JSON object, before any property is set.
		JSONObject jsonObj = new JSONObject(jsonString);
		setPropertiesWithJSONObject(jsonObj);
	}

	/**
	 * Constructs an ApplicationFileDTO from a JSON object.
	 * 
	 * @param jsonObj
	 *            A JSON object containing a serialization of an
	 *            ApplicationFileDTO.
	 * @throws JSONException
	 *             If the JSON object does not contain a valid ApplicationFile.
	 */
	public ApplicationFileDTO(JSONObject jsonObj) throws JSONException {
		setPropertiesWithJSONObject(jsonObj);
	}

	/**
	 * Converts this object to its JSON representation, including the file
	 * content.
	 * 
	 * @return A string containing a JSON serialization of the object.
	 * @throws JSONException
	 */
	public String toJSON() throws JSONException {
		// org.json drops a key whose value is put as null. A null Content still reads back as null
		// through isNull. Every other field must be non-null, because getString rejects the
		// missing key on parse.
		JSONObject json = new JSONObject();

		json.put("SyncUUID", getSyncUUID());
		json.put("FileTypeCode", getFileTypeCode());
		json.put("FileName", getFileName());
		json.put("UserName", getUserName());
		json.put("Timestamp", getTimestamp());
		json.put("AccessLevelCode", getAccessLevelCode());
		json.put("ContentType", getContentType());
		// FileSize is an int, so sizes above Integer.MAX_VALUE bytes cannot be carried.
		json.put("FileSize", getFileSize());
		json.put("IsPublished", getIsPublished());
		json.put("Content", getContent());

		return json.toString();
	}

	/**
	 * Constructs an ApplicationFileDTO from an ApplicationFile, excluding the
	 * content.
	 * 
	 * @param applicationFile
	 *            An ApplicationFile to populate this DTO object from.
	 */
	public ApplicationFileDTO(ApplicationFile applicationFile) {
		// Content is not copied and stays null. Callers that need it must set it separately.
		setSyncUUID(applicationFile.getSyncUUID());
		setFileTypeCode(applicationFile.getFileTypeCode());
		setFileName(applicationFile.getFileName());
		setUserName(applicationFile.getUserName());
		setTimestamp(applicationFile.getTimestamp());
		setAccessLevelCode(applicationFile.getAccessLevelCode());
		setContentType(applicationFile.getContentType());
		setFileSize(applicationFile.getFileSize());
		setIsPublished(applicationFile.getIsPublished());
	}

	// -----------------------------------------------------------------------
	//
	// Methods
	//
	// -----------------------------------------------------------------------

	/**
	 * Initializes the object on construction. This method is called by the
	 * other constructors to populate the object's properties from a JSONObject.
	 * 
	 * @param jsonObj
	 *            A JSONObject to populate the object from.
	 * @throws JSONException
	 */
	private void setPropertiesWithJSONObject(JSONObject jsonObj)
			throws JSONException {

		// Every key except Content is required. A missing key throws JSONException out of the
		// constructor, so no half-filled object is returned.
		setSyncUUID(jsonObj.getString("SyncUUID"));
		setFileTypeCode(jsonObj.getString("FileTypeCode"));
		setFileName(jsonObj.getString("FileName"));
		setUserName(jsonObj.getString("UserName"));
		setTimestamp(jsonObj.getString("Timestamp"));
		setAccessLevelCode(jsonObj.getString("AccessLevelCode"));
		setContentType(jsonObj.getString("ContentType"));
		setFileSize(jsonObj.getInt("FileSize"));
		setIsPublished(jsonObj.getBoolean("IsPublished"));

		// isNull is true for both a missing key and an explicit JSON null, so Content is the only
		// optional field.
		if (jsonObj.isNull("Content")) {
			setContent(null);
		} else {
			setContent(jsonObj.getString("Content"));
		}
	}
}

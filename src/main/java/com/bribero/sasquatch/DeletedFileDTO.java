package com.bribero.sasquatch;

import com.bribero.sasquatch.model.ApplicationFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a deleted file by its sync id and naming fields only. Unlike ApplicationFileDTO it has
 * no content, size, access level or published flag.
 */
public class DeletedFileDTO {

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

	// -----------------------------------------------------------------------
	//
	// Constructors
	//
	// -----------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public DeletedFileDTO() {
	}

	/**
	 * Constructs a DeletedFileDTO object from a JSON object.
	 * 
	 * @param jsonObj
	 *            A JSON object containing a serialization of a DeletedFileDTO.
	 * @throws JSONException
	 *             If the JSON object does not contain a valid DeletedFileDTO.
	 */
	public DeletedFileDTO(JSONObject jsonObj) throws JSONException {
		// All five keys are required, and getString throws JSONException when one is missing. Only
		// a parsed JSONObject is accepted here, not a raw string.
		setSyncUUID(jsonObj.getString("SyncUUID"));
		setFileTypeCode(jsonObj.getString("FileTypeCode"));
		setFileName(jsonObj.getString("FileName"));
		setUserName(jsonObj.getString("UserName"));
		setTimestamp(jsonObj.getString("Timestamp"));
	}

	/**
	 * Converts this object to its JSON representation.
	 * 
	 * @return A string containing a JSON serialization of the object.
	 * @throws JSONException
	 */
	public String toJSON() throws JSONException {
		JSONObject json = new JSONObject();

		// These keys must match the ones the JSONObject constructor reads. A null property is
		// dropped from the output and then rejected on parse.
		json.put("SyncUUID", getSyncUUID());
		json.put("FileTypeCode", getFileTypeCode());
		json.put("FileName", getFileName());
		json.put("UserName", getUserName());
		json.put("Timestamp", getTimestamp());

		return json.toString();
	}

	/**
	 * Constructs a DeletedFileDTO from an ApplicationFile.
	 * 
	 * @param applicationFile
	 *            An ApplicationFile to populate this DTO object from.
	 */
	public DeletedFileDTO(ApplicationFile applicationFile) {
		// Copies only the identifying fields, which are all that a deleted file keeps.
		setSyncUUID(applicationFile.getSyncUUID());
		setFileTypeCode(applicationFile.getFileTypeCode());
		setFileName(applicationFile.getFileName());
		setUserName(applicationFile.getUserName());
		setTimestamp(applicationFile.getTimestamp());
	}
}

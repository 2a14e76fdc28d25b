package com.bribero.sasquatch;

import com.bribero.core.text.Format;
import com.bribero.core.text.Parse;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries a single point in time, written to JSON as an ISO-formatted string.
 */
public class CurrentTimeDTO {

	// ------------------------------------------------------------------------
	//
	// Properties
	//
	// ------------------------------------------------------------------------

	private Date currentTime;

	public Date getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(Date currentTime) {
		this.currentTime = currentTime;
	}

	// -----------------------------------------------------------------------
	//
	// Constructors
	//
	// -----------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public CurrentTimeDTO() {
	}

	/**
	 * Constructs a CurrentTimeDTO from a JSON string.
	 * 
	 * @param jsonString
	 *            A JSON string containing a serialization of a CurrentTimeDTO.
	 * @throws JSONException
	 *             If the JSON string does not contain a valid CurrentTimeDTO.
	 */
	public CurrentTimeDTO(String jsonString) throws JSONException {
		// Throws JSONException when jsonString is not a JSON object.
		JSONObject jsonObj = new JSONObject(jsonString);
		setPropertiesWithJSONObject(jsonObj);
	}

	/**
	 * Constructs a CurrentTimeDTO from a JSON object.
	 * 
	 * @param jsonObj
	 *            A JSON object containing a serialization of a CurrentTimeDTO.
	 * @throws JSONException
	 *             If the JSON object does not contain a valid CurrentTimeDTO.
	 */
	public CurrentTimeDTO(JSONObject jsonObj) throws JSONException {
		setPropertiesWithJSONObject(jsonObj);
	}

	/**
	 * Converts this object to its JSON representation.
	 * 
	 * @return A string containing a JSON serialization of the object.
	 * @throws JSONException
	 */
	public String toJSON() throws JSONException {
		JSONObject json = new JSONObject();

		// Format.formatDateISO and Parse.parseDateISO must agree on one format, or output from
		// toJSON will not parse back into the same Date.
		json.put("CurrentTime", Format.formatDateISO(getCurrentTime()));

		return json.toString();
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
		// The CurrentTime key is required. getString throws JSONException when it is missing.
		setCurrentTime(Parse.parseDateISO(jsonObj.getString("CurrentTime")));
	}
}

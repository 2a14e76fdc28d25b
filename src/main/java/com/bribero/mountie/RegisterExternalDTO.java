/*
 * Carries the user name for an external-account registration. toJSON writes it under the
 * "UserName" key, and the JSON constructor reads it back from that same key.
 */
package com.bribero.mountie;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterExternalDTO implements Serializable {
	private static final long serialVersionUID = 4978038513183011207L;
	private String userName;
	
	public String getUserName() {
		return this.userName;
	}
	public void setUserName(String value) {
		this.userName = value;
	}	
	
	public RegisterExternalDTO() { }
	
	public RegisterExternalDTO(String json) throws JSONException {
		this.setPropertiesWithJSONObject(new JSONObject(json));
	}

	public String toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// If userName is null, JSONObject.put drops the key, so the body is then an empty object.
		json.put("UserName", this.getUserName());
		return json.toString();
	}
	
	private void setPropertiesWithJSONObject(JSONObject json) throws JSONException {		
		// getString throws when "UserName" is missing, so a parse never leaves the name silently
		// unset.
		setUserName(json.getString("UserName"));
	}
}

/*
 * Holds the access token returned by the token endpoints. Both parsing constructors read it from
 * the "access_token" key of a JSON object, given either as text or already parsed.
 */
package com.bribero.mountie;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenDTO implements Serializable {
	private static final long serialVersionUID = -4480001186884429452L;
	private String access_Token;
	
	public String getAccess_Token() {
		return this.access_Token;
	}
	public void setAccessToken(String value) {
		this.access_Token = value;
	}	
	
	public AccessTokenDTO() { }
	
	public AccessTokenDTO(String json) throws JSONException {
		this.setPropertiesWithJSONObject(new JSONObject(json));
	}
	
	public AccessTokenDTO(JSONObject json) throws JSONException {
		this.setPropertiesWithJSONObject(json);
	}	

	
	private void setPropertiesWithJSONObject(JSONObject json) throws JSONException {		
		// getString throws JSONException when the key is absent, so a response without a token
		// fails construction instead of leaving the field null.
		setAccessToken(json.getString("access_token"));
	}
}

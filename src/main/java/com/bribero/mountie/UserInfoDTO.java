/*
 * Holds the account details returned by the user-info request: user name, whether the account has
 * registered, and the login provider. The JSON constructor and toJSON use the same three keys,
 * UserName, HasRegistered and LoginProvider.
 */
package com.bribero.mountie;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoDTO implements Serializable {
	private static final long serialVersionUID = 7758341322322634600L;
	private String userName;
	private boolean hasRegistered;
	private String loginProvider;
	
	public String getUserName() {
		return this.userName;
	}
	public void setUserName(String value) {
		this.userName = value;
	}	

	public boolean getHasRegistered() {
		return this.hasRegistered;
	}
	public void setHasRegistered(boolean value) {
		this.hasRegistered = value;
	}	
	
	public String getLoginProvider() {
		return this.loginProvider;
	}
	public void setLoginProvider(String value) {
		this.loginProvider = value;
	}	
	
	public UserInfoDTO() { }
	
	public UserInfoDTO(String json) throws JSONException {
		this.setPropertiesWithJSONObject(new JSONObject(json));
	}
	
	public String toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("UserName", this.getUserName());
		// A primitive boolean is always written; a null UserName or LoginProvider makes put drop
		// that key.
		json.put("HasRegistered", this.getHasRegistered());
		json.put("LoginProvider", this.getLoginProvider());
		return json.toString();
	}

	private void setPropertiesWithJSONObject(JSONObject json) throws JSONException {		
		// All three keys are required: getString and getBoolean throw JSONException if any is
		// absent. A JSON null for LoginProvider fails as well, because getString rejects values
		// that are not strings.
		setUserName(json.getString("UserName"));
		setHasRegistered(json.getBoolean("HasRegistered"));
		setLoginProvider(json.getString("LoginProvider"));
	}
}

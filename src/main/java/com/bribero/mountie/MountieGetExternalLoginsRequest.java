/*
 * Fetches the server's list of external login options with a GET and turns the JSON array in the
 * response into ExternalLoginDTO objects. The body is read through the base class's progress and
 * cancel listeners and then parsed. The connection is disconnected whether reading and parsing
 * succeed or throw.
 */
package com.bribero.mountie;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MountieGetExternalLoginsRequest extends MountieRequest<List<ExternalLoginDTO>> {
	private String returnUrl;
	
	public MountieGetExternalLoginsRequest(String returnUrl) {
		this.returnUrl = returnUrl;
	}

	@Override
	public List<ExternalLoginDTO> execute() throws Exception {		
		// returnUrl is URL-encoded so that characters such as & or ? inside it stay within the one
		// query parameter.
		URL url = new URL(MountieRequest.MOUNTIE_URL_BASE + "/Account/ExternalLogins?returnUrl=" + URLEncoder.encode(this.returnUrl, "UTF-8") + "&generateState=true");
		HttpURLConnection urlConnection = HttpUtil.get(url);
		try {
			return this.parseJsonListOfExternalLoginDTO(InputStreamUtil.readAllString(new BufferedInputStream(urlConnection.getInputStream()), Charset.defaultCharset(), this.getLocalProgressListener(), this.getCancelListener()));
		} 
		finally {
			urlConnection.disconnect();
		}
	}
	
	/**
	 * Expects a top-level array: an object response or a non-object element throws JSONException,
	 * and an empty array gives an empty list.
	 */
	private List<ExternalLoginDTO> parseJsonListOfExternalLoginDTO(String json) throws JSONException {
		ArrayList<ExternalLoginDTO> list = new ArrayList<ExternalLoginDTO>();
		JSONArray array = new JSONArray(json);
		for(int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.getJSONObject(i);
			list.add(new ExternalLoginDTO(jsonObject));
		}
		return list;
	}
}

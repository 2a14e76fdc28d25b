/*
 * Logs in with user name and password using a password-grant form POST to /Token. It parses the
 * access token from the JSON reply and returns it with the server host as an AuthorizationDTO.
 */
package com.bribero.mountie;

import com.bribero.core.http.HttpUtil;
import com.bribero.jogtracker.client.AuthorizationDTO;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class MountiePostLoginRequest extends MountieRequest<AuthorizationDTO> {
	private String userName;
	private String password;
	
	public MountiePostLoginRequest(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	public AuthorizationDTO execute() throws Exception {		
		// Unlike the other requests, this one posts under the server root with no /api segment.
		URL url = new URL(MountieRequest.MOUNTIE_PREFIX_HOST_PORT_VROOT + "/Token");
		// Both values are URL-encoded as UTF-8, so a password containing & or = stays one field
		// instead of adding parameters.
		HttpURLConnection urlConnection = HttpUtil.postForm(url, ("grant_type=password&userName=" + URLEncoder.encode(this.userName, "UTF-8") + "&password=" + URLEncoder.encode(this.password, "UTF-8")).getBytes());
		try {
			// The reply must hold a string access_token or AccessTokenDTO throws; the finally
			// block still disconnects.
			AccessTokenDTO accessTokenDTO = new AccessTokenDTO(InputStreamUtil.readAllString(new BufferedInputStream(urlConnection.getInputStream()), Charset.defaultCharset(), this.getLocalProgressListener(), this.getCancelListener()));
			AuthorizationDTO authorizationDTO = new AuthorizationDTO();
			authorizationDTO.setHost(url.getHost());
			authorizationDTO.setAccessToken(accessTokenDTO.getAccess_Token());
			return authorizationDTO;
		}
		finally {
			urlConnection.disconnect();
		}
	}
}

/*
 * Gets a token for a child account by POSTing a childUserName form to /ChildAccount/Token. It then
 * pairs that token with the request's host in an AuthorizationDTO.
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

public class MountiePostChildLoginRequest extends MountieRequest<AuthorizationDTO> {
	private String childUserName;
	
	public MountiePostChildLoginRequest(String childUserName) {
		this.childUserName = childUserName;
	}

	@Override
	public AuthorizationDTO execute() throws Exception {		
		URL url = new URL(MountieRequest.MOUNTIE_URL_BASE + "/ChildAccount/Token");
		// The name is URL-encoded as UTF-8 so spaces, & or = in it cannot split the form body into
		// extra fields.
		HttpURLConnection urlConnection = HttpUtil.postForm(url, ("childUserName=" + URLEncoder.encode(this.childUserName, "UTF-8")).getBytes());
		try {
			AccessTokenDTO accessTokenDTO = new AccessTokenDTO(InputStreamUtil.readAllString(new BufferedInputStream(urlConnection.getInputStream()), Charset.defaultCharset(), this.getLocalProgressListener(), this.getCancelListener()));
			AuthorizationDTO authorizationDTO = new AuthorizationDTO();
			// url.getHost() drops the scheme, port and path, so a server configured with a port
			// still yields only the host name here.
			authorizationDTO.setHost(url.getHost());
			authorizationDTO.setAccessToken(accessTokenDTO.getAccess_Token());
			return authorizationDTO;
		}
		finally {
			urlConnection.disconnect();
		}
	}
}

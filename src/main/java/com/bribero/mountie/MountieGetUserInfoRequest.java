/*
 * GETs /Account/UserInfo and builds a UserInfoDTO from the whole response body, which must carry
 * UserName, HasRegistered and LoginProvider or parsing throws. Reading reports progress and
 * honours cancellation through the base-class listeners, and the connection is disconnected
 * afterwards.
 */
package com.bribero.mountie;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class MountieGetUserInfoRequest extends MountieRequest<UserInfoDTO> {
	public MountieGetUserInfoRequest() { }
	
	@Override
	public UserInfoDTO execute() throws Exception {		
		URL url = new URL(MountieRequest.MOUNTIE_URL_BASE + "/Account/UserInfo");
		HttpURLConnection urlConnection = HttpUtil.get(url);
		try {
			return new UserInfoDTO(InputStreamUtil.readAllString(new BufferedInputStream(urlConnection.getInputStream()), Charset.defaultCharset(), this.getLocalProgressListener(), this.getCancelListener()));
		} 
		finally {
			urlConnection.disconnect();
		}
	}
}

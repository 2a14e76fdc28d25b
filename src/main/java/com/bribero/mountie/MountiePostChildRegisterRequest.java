/*
 * Registers a child account by POSTing childUserName as a URL-encoded form to
 * /ChildAccount/Register. The response body is ignored, and the connection is disconnected
 * afterwards.
 */
package com.bribero.mountie;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class MountiePostChildRegisterRequest extends MountieRequest<Boolean> {
	private String childUserName;
	
	public MountiePostChildRegisterRequest(String childUserName) {
		this.childUserName = childUserName;
	}

	@Override
	public Boolean execute() throws Exception {		
		URL url = new URL(MountieRequest.MOUNTIE_URL_BASE + "/ChildAccount/Register");
		HttpURLConnection urlConnection = HttpUtil.postForm(url, ("childUserName=" + URLEncoder.encode(this.childUserName, "UTF-8")).getBytes());
		try {
			InputStreamUtil.readAllString(new BufferedInputStream(urlConnection.getInputStream()), Charset.defaultCharset(), this.getLocalProgressListener(), this.getCancelListener());
			// true is returned only after the body has been read. An error status or a read
			// failure throws instead, so this method never returns false.
			return true;
		}
		finally {
			urlConnection.disconnect();
		}
	}
}

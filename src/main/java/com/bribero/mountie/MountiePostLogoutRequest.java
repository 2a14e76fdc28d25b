/*
 * Logs out by POSTing an empty form to /Account/Logout, reading and discarding the reply, then
 * disconnecting.
 */
package com.bribero.mountie;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class MountiePostLogoutRequest extends MountieRequest<Void> {
	public MountiePostLogoutRequest() { }

	@Override
	public Void execute() throws Exception {		
		URL url = new URL(MountieRequest.MOUNTIE_URL_BASE + "/Account/Logout");
		// postForm takes a body, so an empty byte array is passed.
		HttpURLConnection urlConnection = HttpUtil.postForm(url, ("").getBytes());
		try {
			InputStreamUtil.readAllString(new BufferedInputStream(urlConnection.getInputStream()), Charset.defaultCharset(), this.getLocalProgressListener(), this.getCancelListener());
			return null;
		}
		finally {
			urlConnection.disconnect();
		}
	}
}

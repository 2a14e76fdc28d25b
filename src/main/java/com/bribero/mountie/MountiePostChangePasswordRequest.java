/*
 * POSTs the ChangePasswordDTO as a JSON body to /Account/ChangePassword and returns nothing on
 * success, disconnecting afterwards.
 */
package com.bribero.mountie;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class MountiePostChangePasswordRequest extends MountieRequest<Void> {
	private ChangePasswordDTO changePasswordDTO;
	
	public MountiePostChangePasswordRequest(ChangePasswordDTO changePasswordDTO) {
		this.changePasswordDTO = changePasswordDTO;
	}

	@Override
	public Void execute() throws Exception {		
		URL url = new URL(MountieRequest.MOUNTIE_URL_BASE + "/Account/ChangePassword");
		HttpURLConnection urlConnection = HttpUtil.postJSON(url, this.changePasswordDTO.toJSON().getBytes());
		try {
			// The body is read fully and then discarded. HttpURLConnection.getInputStream throws
			// for an error status, so reaching return means the server accepted the change.
			InputStreamUtil.readAllString(new BufferedInputStream(urlConnection.getInputStream()), Charset.defaultCharset(), this.getLocalProgressListener(), this.getCancelListener());
			return null;
		}
		finally {
			urlConnection.disconnect();
		}
	}
}

/*
 * Registers an account by POSTing the RegisterDTO's JSON to /Account/Register. It reads the reply
 * without using it and returns nothing.
 */
package com.bribero.mountie;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class MountiePostRegisterRequest extends MountieRequest<Void> {
	private RegisterDTO registerDTO;
	
	public MountiePostRegisterRequest(RegisterDTO registerDTO) {
		this.registerDTO = registerDTO;
	}

	@Override
	public Void execute() throws Exception {		
		URL url = new URL(MountieRequest.MOUNTIE_URL_BASE + "/Account/Register");
		HttpURLConnection urlConnection = HttpUtil.postJSON(url, this.registerDTO.toJSON().getBytes());
		try {
			// Reading the stream surfaces a failed registration as an exception from
			// getInputStream rather than as a return value.
			InputStreamUtil.readAllString(new BufferedInputStream(urlConnection.getInputStream()), Charset.defaultCharset(), this.getLocalProgressListener(), this.getCancelListener());
			return null;
		}
		finally {
			urlConnection.disconnect();
		}
	}
}

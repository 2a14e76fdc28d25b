/*
 * POSTs the RegisterExternalDTO, serialized as JSON with its UserName, to
 * /Account/RegisterExternal. The reply is read and discarded.
 */
package com.bribero.mountie;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class MountiePostRegisterExternalRequest extends MountieRequest<Void> {
	private RegisterExternalDTO registerExternalDTO;
	
	public MountiePostRegisterExternalRequest(RegisterExternalDTO registerExternalDTO) {
		this.registerExternalDTO = registerExternalDTO;
	}

	@Override
	public Void execute() throws Exception {		
		URL url = new URL(MountieRequest.MOUNTIE_URL_BASE + "/Account/RegisterExternal");
		HttpURLConnection urlConnection = HttpUtil.postJSON(url, this.registerExternalDTO.toJSON().getBytes());
		try {
			// Success is only reached when getInputStream does not throw for an error status; the
			// body itself is not used.
			InputStreamUtil.readAllString(new BufferedInputStream(urlConnection.getInputStream()), Charset.defaultCharset(), this.getLocalProgressListener(), this.getCancelListener());
			return null;
		}
		finally {
			urlConnection.disconnect();
		}
	}
}

/*
 * Uploads an application file: the DTO is serialized with toJSON and sent by HttpUtil.postJSON to
 * the appfile path, and the JSON response is parsed into a new ApplicationFileDTO that execute
 * returns.
 */
package com.bribero.sasquatch;

import com.bribero.core.http.HttpException;
import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class SasquatchPostApplicationFileRequest extends SasquatchRequest<ApplicationFileDTO> {

	private ApplicationFileDTO applicationFileDTO;
	
	public SasquatchPostApplicationFileRequest(ApplicationFileDTO applicationFileDTO) {
		this.applicationFileDTO = applicationFileDTO;
	}

	@Override
	public ApplicationFileDTO execute() throws HttpException, Exception {
		URL url = new URL(SASQUATCH_URL_BASE + "/appfile");
		// toJSON runs before any connection exists, so a null DTO fails here without opening
		// anything.
		HttpURLConnection urlConnection = HttpUtil.postJSON(url, applicationFileDTO.toJSON());
		try {
			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String json = InputStreamUtil.readAllString(in, Charset.defaultCharset(), getLocalProgressListener(), getCancelListener());
			// The caller gets an object built from the server's reply, not the one it passed in.
			ApplicationFileDTO result = new ApplicationFileDTO(json);
			return result;
		} finally {
			urlConnection.disconnect();
		}
	}

}

/*
 * Fetches one application file by its sync UUID with an HTTP GET to the appfile path and turns the
 * JSON response body into an ApplicationFileDTO.
 */
package com.bribero.sasquatch;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class SasquatchGetApplicationFileRequest extends SasquatchRequest<ApplicationFileDTO> {

	private String syncUUID;
	
	public SasquatchGetApplicationFileRequest(String syncUUID) {
		this.syncUUID = syncUUID;
	}

	@Override
	public ApplicationFileDTO execute() throws Exception {
		// The UUID is appended without encoding as the last path segment.
		URL url = new URL(SASQUATCH_URL_BASE + "/appfile/" + syncUUID);
		HttpURLConnection urlConnection = HttpUtil.get(url);
		try {
			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String json = InputStreamUtil.readAllString(in, Charset.defaultCharset(), getLocalProgressListener(), getCancelListener());
			ApplicationFileDTO result = new ApplicationFileDTO(json);
			return result;
		} finally {
			// Runs even when reading or parsing throws, so the connection opened by HttpUtil.get
			// is released on every path that follows it.
			urlConnection.disconnect();
		}
	}

}

/*
 * Asks the server for its current time with a GET to the currenttime path and builds a
 * CurrentTimeDTO from the JSON body, disconnecting afterwards whether or not reading succeeds.
 */
package com.bribero.sasquatch;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class SasquatchGetCurrentTimeRequest extends SasquatchRequest<CurrentTimeDTO> {

	public SasquatchGetCurrentTimeRequest() {
	}

	@Override
	public CurrentTimeDTO execute() throws Exception {
		URL url = new URL(SASQUATCH_URL_BASE + "/currenttime");
		HttpURLConnection urlConnection = HttpUtil.get(url);
		try {
			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			// The body is decoded with the platform default charset, not a fixed one.
			String json = InputStreamUtil.readAllString(in, Charset.defaultCharset(), getLocalProgressListener(), getCancelListener());
			CurrentTimeDTO result = new CurrentTimeDTO(json);
			return result;
		} finally {
			urlConnection.disconnect();
		}
	}

}

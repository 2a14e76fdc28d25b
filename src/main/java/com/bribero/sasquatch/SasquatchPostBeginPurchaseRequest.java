/*
 * Posts a BeginPurchaseDTO as JSON to the BeginPurchase path and returns a new BeginPurchaseDTO
 * parsed from the response body; the same DTO type carries both the request and the reply.
 */
package com.bribero.sasquatch;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class SasquatchPostBeginPurchaseRequest extends SasquatchRequest<BeginPurchaseDTO> {

	/**
	 * Final and set once, so one instance always posts from the same DTO object each time execute
	 * is called.
	 */
	private final BeginPurchaseDTO beginPurchaseDTO;

	public SasquatchPostBeginPurchaseRequest(BeginPurchaseDTO beginPurchaseDTO) {
		this.beginPurchaseDTO = beginPurchaseDTO;
	}

	@Override
	public BeginPurchaseDTO execute() throws Exception {
		URL url = new URL(SASQUATCH_URL_BASE + "/BeginPurchase");
		HttpURLConnection urlConnection = HttpUtil.postJSON(url, beginPurchaseDTO.toJSON());
		try {
			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String json = InputStreamUtil.readAllString(in, Charset.defaultCharset(), getLocalProgressListener(), getCancelListener());
			BeginPurchaseDTO result = new BeginPurchaseDTO(json);
			return result;
		} finally {
			urlConnection.disconnect();
		}
	}

}

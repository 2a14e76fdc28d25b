/*
 * Sends a ConfirmPurchaseDTO as JSON by POST to the ConfirmPurchase path, reads the whole reply
 * with the request's progress and cancel listeners, and returns it parsed into a fresh
 * ConfirmPurchaseDTO.
 */
package com.bribero.sasquatch;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class SasquatchPostConfirmPurchaseRequest extends SasquatchRequest<ConfirmPurchaseDTO> {

	private final ConfirmPurchaseDTO confirmPurchaseDTO;

	public SasquatchPostConfirmPurchaseRequest(ConfirmPurchaseDTO confirmPurchaseDTO) {
		this.confirmPurchaseDTO = confirmPurchaseDTO;
	}

	@Override
	public ConfirmPurchaseDTO execute() throws Exception {
		URL url = new URL(SASQUATCH_URL_BASE + "/ConfirmPurchase");
		HttpURLConnection urlConnection = HttpUtil.postJSON(url, confirmPurchaseDTO.toJSON());
		try {
			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String json = InputStreamUtil.readAllString(in, Charset.defaultCharset(), getLocalProgressListener(), getCancelListener());
			ConfirmPurchaseDTO result = new ConfirmPurchaseDTO(json);
			return result;
		} finally {
			// Disconnecting in finally releases the connection even if reading or parsing the
			// reply throws; a failure inside postJSON itself happens before the try.
			urlConnection.disconnect();
		}
	}

}

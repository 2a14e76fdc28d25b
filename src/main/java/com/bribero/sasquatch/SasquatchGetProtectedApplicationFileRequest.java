/*
 * Fetches an application file from the protectedappfile path, sending the sync UUID as a path
 * segment and five further values as query parameters, then parses the JSON response into an
 * ApplicationFileDTO. The connection is disconnected in finally after it opens.
 */
package com.bribero.sasquatch;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class SasquatchGetProtectedApplicationFileRequest extends SasquatchRequest<ApplicationFileDTO> {

	private String syncUUID;
	private String productSku;
	private String verificationToken;
	private String storeCode;
	private String purchaseInfo;
	private String signature;
	
	public SasquatchGetProtectedApplicationFileRequest(
			String syncUUID
			, String productSku
			, String verificationToken
			, String storeCode
			, String purchaseInfo
			, String signature
			) {
		this.syncUUID = syncUUID;
		this.productSku = productSku;
		this.verificationToken = verificationToken;
		this.storeCode = storeCode;
		this.purchaseInfo = purchaseInfo;
		this.signature = signature;
	}

	@Override
	public ApplicationFileDTO execute() throws Exception {
		String urlStr = SASQUATCH_URL_BASE + "/protectedappfile/" + syncUUID;
		// Only purchaseInfo and signature pass through URLEncoder with UTF-8, so productSku,
		// verificationToken and storeCode go into the query exactly as given; the two encoded
		// values must be non-null or URLEncoder throws.
		urlStr = urlStr + "?productSku=" + productSku;
		urlStr = urlStr + "&verificationToken=" + verificationToken;
		urlStr = urlStr + "&storeCode=" + storeCode;
		urlStr = urlStr + "&purchaseInfo=" + URLEncoder.encode(purchaseInfo, "UTF-8");
		urlStr = urlStr + "&signature=" + URLEncoder.encode(signature, "UTF-8");
		URL url = new URL(urlStr);
		HttpURLConnection urlConnection = HttpUtil.get(url);
		try {
			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String json = InputStreamUtil.readAllString(in, Charset.defaultCharset(), getLocalProgressListener(), getCancelListener());
			ApplicationFileDTO result = new ApplicationFileDTO(json);
			return result;
		} finally {
			urlConnection.disconnect();
		}
	}

}

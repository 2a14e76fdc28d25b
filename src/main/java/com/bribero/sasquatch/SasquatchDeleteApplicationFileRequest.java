package com.bribero.sasquatch;

import com.bribero.core.http.HttpException;
import com.bribero.core.http.HttpUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Deletes an application file on the server by its sync id, using an HTTP DELETE.
 */
public class SasquatchDeleteApplicationFileRequest extends
		SasquatchRequest<Boolean> {

	// ------------------------------------------------------------------------
	//
	// Properties
	//
	// ------------------------------------------------------------------------

	private String syncUUID;

	//
	// Constructors
	//

	/**
	 * Constructor.
	 * 
	 * @param syncUUID
	 *            Synchronization ID of the application file to delete.
	 */
	public SasquatchDeleteApplicationFileRequest(String syncUUID) {
		this.syncUUID = syncUUID;
	}

	//
	// Method Overrides
	//

	/**
	 * Executes the request to delete the application file.
	 * 
	 * @return True when the file was deleted or no longer exists.
	 */
	@Override
	public Boolean execute() throws Exception {
		// syncUUID is appended as is, so it must already be valid in a URL path.
		URL url = new URL(SASQUATCH_URL_BASE + "/appfile/" + this.syncUUID);

		try {
			HttpUtil.delete(url);
		} catch (HttpException ex) {
			// Return success if the page is not found.
			if (ex.getResponseCode() == HttpURLConnection.HTTP_GONE
					|| ex.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				// Gone and Not Found both mean the file is no longer there, so a repeated delete
				// still reports success.
				return true;
			}

			// Re-throw any other exceptions.
			throw ex;
		}

		return true;
	}
}

package com.bribero.sasquatch;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************
 * Represents a request for a list of Administrator files.
 *****************************************************************************/
public class SasquatchGetAdminFilesRequest extends
		SasquatchRequest<List<ApplicationFileDTO>> {

	// ------------------------------------------------------------------------
	//
	// Properties
	//
	// ------------------------------------------------------------------------

	private String fileTypeCode;
	/**
	 * Each of these may be null, and a null one is left out of the URL entirely.
	 */
	private Date minUpdatedDate;
	private Integer pageNumber;
	private Integer pageSize;

	//
	// Constructors
	//

	/**
	 * Constructor.
	 * 
	 * @param fileTypeCode
	 *            The type of admin files to retrieve.
	 */
	public SasquatchGetAdminFilesRequest(String fileTypeCode) {
		init(fileTypeCode, null, null, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param fileTypeCode
	 *            The type of admin files to retrieve.
	 * @param pageNumber
	 *            The page number of results to retrieve.
	 * @param pageSize
	 *            The number of records to retrieve.
	 */
	public SasquatchGetAdminFilesRequest(String fileTypeCode,
			Integer pageNumber, Integer pageSize) {
		init(fileTypeCode, null, pageNumber, pageSize);
	}

	/**
	 * Constructor.
	 * 
	 * @param fileTypeCode
	 *            The type of admin files to retrieve.
	 * @param minUpdatedDate
	 *            The minimum date to retrieve files from.
	 */
	public SasquatchGetAdminFilesRequest(String fileTypeCode,
			Date minUpdatedDate) {
		init(fileTypeCode, minUpdatedDate, null, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param fileTypeCode
	 *            The type of admin files to retrieve.
	 * @param minUpdatedDate
	 *            The minimum date to retrieve files from.
	 * @param pageNumber
	 *            The page number of results to retrieve.
	 * @param pageSize
	 *            The number of records to retrieve.
	 */
	public SasquatchGetAdminFilesRequest(String fileTypeCode,
			Date minUpdatedDate, Integer pageNumber, Integer pageSize) {
		init(fileTypeCode, minUpdatedDate, pageNumber, pageSize);
	}

	/**
	 * Initializes the request object using the constructors with arguments.
	 * 
	 * @param fileTypeCode
	 *            The type of admin files to retrieve.
	 * @param minUpdatedDate
	 *            The minimum date to retrieve files from.
	 * @param pageNumber
	 *            The page number of results to retrieve.
	 * @param pageSize
	 *            The number of records to retrieve.
	 */
	private void init(String fileTypeCode, Date minUpdatedDate,
			Integer pageNumber, Integer pageSize) {

		this.fileTypeCode = fileTypeCode;
		this.minUpdatedDate = minUpdatedDate;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	//
	// Method Overrides
	//

	/**
	 * Executes the request to get Administrator files.
	 * 
	 * @return The list of Administrator files.
	 */
	@Override
	public List<ApplicationFileDTO> execute() throws Exception {

		// end-point is constructed from the command's arguments.
		String urlAddress = SASQUATCH_URL_BASE + "/files/" + "AdminFiles";

		// Path segments are positional: type, date, page number, then page size. For example, type
		// "T", page 2 and size 50 give BASE/files/AdminFiles/T/2/50. Leaving out an earlier
		// segment shifts every later one left.
		if (this.fileTypeCode != null) {
			urlAddress += "/" + this.fileTypeCode;
		}

		if (this.minUpdatedDate != null) {
			// The date segment sits between the type and the paging segments.
			urlAddress += "/" + formatTimestampForURL(this.minUpdatedDate);
		}

		if (this.pageNumber != null) {
			urlAddress += "/" + this.pageNumber;
		}

		if (this.pageSize != null) {
			urlAddress += "/" + this.pageSize;
		}

		URL url = new URL(urlAddress);
		HttpURLConnection cmd = HttpUtil.get(url);
		try {
			// Unlike a delete, a GET failure is not caught here, so it reaches the caller.
			InputStream inputStream = new BufferedInputStream(
					cmd.getInputStream());
			// The body is decoded with the platform default charset. The base class's progress and
			// cancel listeners are passed through to the read.
			String jsonString = InputStreamUtil.readAllString(inputStream,
					Charset.defaultCharset(), this.getLocalProgressListener(),
					this.getCancelListener());
			return parseJsonListOfApplicationFileDTO(jsonString);
		} finally {
			// Runs even when reading or parsing throws, so the connection is always released.
			cmd.disconnect();
		}

	}

	/**
	 * Parses an admin file list into a list of ApplicationFileDTO objects.
	 * 
	 * @param jsonString
	 *            A JSON array of ApplicationFile.
	 * @throws JSONException
	 *             If the JSON string is not valid.
	 */
	private List<ApplicationFileDTO> parseJsonListOfApplicationFileDTO(
			String jsonString) throws JSONException {

		List<ApplicationFileDTO> list = new ArrayList<ApplicationFileDTO>();
		ApplicationFileDTO applicationFileDTO;
		// The response must be a JSON array of objects. An empty array gives an empty list. One
		// element missing a required key fails the whole parse with JSONException, and no partial
		// list is returned.
		JSONArray jsonArray = new JSONArray(jsonString);

		// populate the list from the JSON array
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			applicationFileDTO = new ApplicationFileDTO(jsonObj);
			list.add(applicationFileDTO);
		}

		return list;
	}
}

/*
 * Lists deleted files from the DeletedFiles path. Up to four optional filters are set once in a
 * constructor, then execute adds the non-null ones to the URL in a fixed order and sends a GET.
 * The response body is read in full with the request's progress and cancel listeners and parsed as
 * a JSON array of DeletedFileDTO. The connection is disconnected in finally.
 */
package com.bribero.sasquatch;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.io.InputStreamUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SasquatchGetDeletedFilesRequest extends SasquatchRequest<List<DeletedFileDTO>> {

	/**
	 * Null in any field means that filter is absent from the request URL.
	 */
	private String fileTypeCode;
	private Date minUpdatedDate;
	private Integer pageNumber;
	private Integer pageSize;
	
	public SasquatchGetDeletedFilesRequest(String fileTypeCode) {
		init(fileTypeCode, null, null, null);
	}

	public SasquatchGetDeletedFilesRequest(String fileTypeCode, Integer pageNumber, Integer pageSize) {
		init(fileTypeCode, null, pageNumber, pageSize);
	}

	public SasquatchGetDeletedFilesRequest(String fileTypeCode, Date minUpdatedDate) {
		init(fileTypeCode, minUpdatedDate, null, null);
	}

	public SasquatchGetDeletedFilesRequest(String fileTypeCode, Date minUpdatedDate, Integer pageNumber, Integer pageSize) {
		init(fileTypeCode, minUpdatedDate, pageNumber, pageSize);
	}

	@Override
	public List<DeletedFileDTO> execute() throws Exception {
		String urlStr = SASQUATCH_URL_BASE + "/files/DeletedFiles";
		// Filters are appended as path segments, each only when non-null; type "X", page 1 and
		// size 20 with no date produce ".../files/DeletedFiles/X/1/20".
		if (fileTypeCode != null) {
			urlStr = urlStr + "/" + fileTypeCode;
		}
		if (minUpdatedDate != null) {
			urlStr = urlStr + "/" + formatTimestampForURL(minUpdatedDate);
		}
		if (pageNumber != null) {
			urlStr = urlStr + "/" + pageNumber;
		}
		if (pageSize != null) {
			urlStr = urlStr + "/" + pageSize;
		}
		URL url = new URL(urlStr);
		HttpURLConnection urlConnection = HttpUtil.get(url);
		try {
			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String json = InputStreamUtil.readAllString(in, Charset.defaultCharset(), getLocalProgressListener(), getCancelListener());
			List<DeletedFileDTO> result = parseJsonListOfDeletedFileDTO(json);
			return result;
		} finally {
			urlConnection.disconnect();
		}
	}
	
	/**
	 * Common setter for the four constructors; omitted arguments arrive here as null.
	 */
	private void init(String fileTypeCode, Date minUpdatedDate, Integer pageNumber, Integer pageSize) {
		this.fileTypeCode = fileTypeCode;
		this.minUpdatedDate = minUpdatedDate;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	/**
	 * Keeps array order; "[]" gives an empty list, and a body that is not an array or an element
	 * that is not an object causes JSONException.
	 */
	private List<DeletedFileDTO> parseJsonListOfDeletedFileDTO(String json) throws JSONException {
		List<DeletedFileDTO> result = new ArrayList<DeletedFileDTO>();
		JSONArray a = new JSONArray(json);
		for (int i = 0; i < a.length(); i++) {
			JSONObject jsonObject = a.getJSONObject(i);
			DeletedFileDTO deletedFileDTO = new DeletedFileDTO(jsonObject);
			result.add(deletedFileDTO);
		}
		return result;
	}
}

/*
 * Posts the URL-encoded sync id as form data to the delete endpoint and turns the XML reply into a
 * DeleteJogDTO. A DeleteJogException raised while parsing, including NOT_SYNCED_YET, passes
 * straight to the caller. The connection is closed in every case.
 */
package com.bribero.jogtracker.client;

import com.bribero.core.http.HttpUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class JogTrackerPostDeleteJogRequest
	extends JogTrackerRequest<DeleteJogDTO>
{
	private final String syncID;
		
	public JogTrackerPostDeleteJogRequest(String syncID)
	{
		this.syncID = syncID;
	}
		
    public DeleteJogDTO execute() throws Exception
    {
    	URL submitURL = new URL(JOGTRACKER_URL_BASE + "/SvcDeleteJog.aspx");
    	
        // Encoded as UTF-8, so characters such as '&' or '=' in the id cannot break the form body.
        String data = "SyncID=" + URLEncoder.encode(syncID, "UTF-8");
        HttpURLConnection connection = HttpUtil.postForm(submitURL, data);

        try
        {
        	InputStream responseStream = new BufferedInputStream(connection.getInputStream());
        	return DeleteJogDTO.createFromXml(responseStream);
        }
        finally
        {
            connection.disconnect();
        }
    }
}

/*
 * Posts an empty form to the token endpoint and returns the host, access token and user name
 * parsed from the XML reply by AuthorizationDTO.createFromXml. Parse and server errors pass
 * straight to the caller, and the connection is closed in every case.
 */
package com.bribero.jogtracker.client;

import com.bribero.core.http.HttpUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JogTrackerPostSasquatchTokenRequest
	extends JogTrackerRequest<AuthorizationDTO>
{
	public JogTrackerPostSasquatchTokenRequest()
	{
	}
		
    public AuthorizationDTO execute() throws Exception
    {
    	URL submitURL = new URL(JOGTRACKER_URL_BASE + "/SvcSasquatchToken.aspx");
    	
        // The body is empty, so nothing identifying the user is sent in it.
        String data = "";
        HttpURLConnection connection = HttpUtil.postForm(submitURL, data);

        try
        {
        	InputStream responseStream = new BufferedInputStream(connection.getInputStream());
        	return AuthorizationDTO.createFromXml(responseStream);
        }
        finally
        {
            connection.disconnect();
        }
    }
}

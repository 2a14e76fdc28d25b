/*
 * Posts the user name and password as form data to the login endpoint, always asking to stay
 * logged in. It parses the XML reply with LoginDTO.createFromXml and closes the connection
 * afterwards, even on failure.
 */
package com.bribero.jogtracker.client;

import com.bribero.core.http.HttpUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class JogTrackerPostLoginRequest
	extends JogTrackerRequest<LoginDTO>
{
	private final String userName;
	private final String password;
		
	public JogTrackerPostLoginRequest(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}
		
    public LoginDTO execute() throws Exception
    {
    	URL submitURL = new URL(JOGTRACKER_URL_BASE + "/SvcLogin.aspx");
    	
        // Both values are URL-encoded in UTF-8. For example, user "a b" and password "x&y" give
        // "u=a+b&p=x%26y&stayLoggedIn=true".
        String data = "u=" + URLEncoder.encode(userName, "UTF-8") + "&p=" + URLEncoder.encode(password, "UTF-8") + "&stayLoggedIn=true";
        HttpURLConnection connection = HttpUtil.postForm(submitURL, data);

        try
        {
        	InputStream responseStream = new BufferedInputStream(connection.getInputStream());
        	return LoginDTO.createFromXml(responseStream);
        }
        finally
        {
            connection.disconnect();
        }
    }
}

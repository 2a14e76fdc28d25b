/*
 * Posts an empty form to the logout endpoint and checks only whether the XML reply reports
 * success. The method returns null to satisfy the Void result type. Any error reply becomes an
 * Exception carrying the server's message, or a generic one. The connection is closed in every
 * case.
 */
package com.bribero.jogtracker.client;

import com.bribero.core.http.HttpUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class JogTrackerPostLogoutRequest
	extends JogTrackerRequest<Void>
{
	public JogTrackerPostLogoutRequest()
	{
	}
		
    public Void execute() throws Exception
    {
    	URL submitURL = new URL(JOGTRACKER_URL_BASE + "/SvcLogout.aspx");
    	
        // The logout request needs no parameters, so an empty body is posted.
        String data = "";
        HttpURLConnection connection = HttpUtil.postForm(submitURL, data);

        try
        {
            InputStream responseStream = new BufferedInputStream(connection.getInputStream());
            // Called only for its checks, since nothing from the reply is returned. A thrown
            // exception skips the return and reaches the caller.
            parseResponse(responseStream);
            return null;
        }
        finally
        {
            connection.disconnect();
        }
    }

    private void parseResponse(InputStream is) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        Document doc = db.parse(is);

        // Any success element in the document counts, whatever its content.
        NodeList success = doc.getElementsByTagName("success");
        if (success == null || success.getLength() <= 0)
        {
            NodeList error = doc.getElementsByTagName("error");
            if (error != null && error.getLength() > 0)
            {
                Node e = error.item(0);
                if (e.getFirstChild() != null)
                {
                    String errorMessage = e.getFirstChild().getNodeValue();
                    throw new Exception("Server error: " + errorMessage);
                }
            }

            throw new Exception("Server error: Unknown error.");
        }
    }
}

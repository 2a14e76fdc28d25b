/*
 * Fetches one jog by sync id with an HTTP GET and checks that the XML reply contains a Jog
 * element. It then passes the parsed Document to Jog.createFromXml. maxJogLogs is optional, and
 * when it is null the parameter is left out of the query.
 */
package com.bribero.jogtracker.client;

import com.bribero.core.http.HttpUtil;
import com.bribero.jogtracker.model.Jog;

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

public class JogTrackerGetJogRequest
	extends JogTrackerRequest<Jog>
{
	private final String syncID;
	private final Integer maxJogLogs; 
		
	public JogTrackerGetJogRequest(String syncID, Integer maxJogLogs)
	{
		this.syncID = syncID;
		this.maxJogLogs = maxJogLogs;
	}
		
	public Jog execute() throws Exception
	{
		// syncID is appended without URL encoding, so it must already be URL-safe. For example,
		// syncID "abc" with maxJogLogs 50 gives base + "/JogXml.aspx?syncID=abc&MaxJogLogs=50".
		String url = JOGTRACKER_URL_BASE + "/JogXml.aspx" + "?syncID=" + syncID;
		if (maxJogLogs != null)
		{
			url = url + "&MaxJogLogs=" + maxJogLogs;
		}
		
		URL targetURL = new URL(url);
		
		HttpURLConnection connection = HttpUtil.get(targetURL);
		try
		{
			InputStream is = new BufferedInputStream(connection.getInputStream());
			Document doc = parseResponse(is);
			return Jog.createFromXml(doc);
		}
		finally 
		{
			// The connection is closed whether parsing succeeds or throws.
			connection.disconnect();
		}
	}
	
	private Document parseResponse(InputStream is) throws Exception 
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

		Document doc = db.parse(is);
		
		// A Jog element at any depth is enough to accept the reply. Its content is left for
		// Jog.createFromXml to check.
		NodeList jogNodes = doc.getElementsByTagName("Jog");
		if (jogNodes == null || jogNodes.getLength() <= 0)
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
		
		return doc;
	}
}

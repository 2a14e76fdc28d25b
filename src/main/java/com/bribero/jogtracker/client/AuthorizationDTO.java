/*
 * Holds the host, access token and user name of an authorization and can be filled in two ways.
 * The JSON constructors read the keys "Host", "access_token" and "userName". createFromXml parses
 * a server reply and first requires a success element. Without one, it throws with the text of the
 * first error element, or with a generic message when that is missing or empty. It then takes the
 * text of the first host, accessToken and userName elements, and each of these is mandatory.
 */
package com.bribero.jogtracker.client;

import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AuthorizationDTO implements Serializable
{
    private static final long serialVersionUID = 7987492013496500322L;

    private String host;
    private String accessToken;
    private String userName;
    
    public String getHost()
    {
        return host;
    }
    
    public void setHost(String host)
    {
        this.host = host;
    }    
    
    public String getAccessToken()
    {
        return accessToken;
    }
    
    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public String getUserName()
    {
        return userName;
    }
    
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public AuthorizationDTO()
    {
    }
    
    public AuthorizationDTO(String jsonString) throws JSONException
    {
        // new JSONObject throws JSONException when the text is not valid JSON, before any property
        // is set.
        setPropertiesWithJSONObject(new JSONObject(jsonString));
    }
    
    public AuthorizationDTO(JSONObject json) throws JSONException
    {
        setPropertiesWithJSONObject(json);
    }
        
    public static AuthorizationDTO createFromXml(InputStream is) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Any external entity or DTD the document references resolves to empty content, so parsing
        // never opens the referenced system id.
        db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        Document doc = db.parse(is);
        
        AuthorizationDTO authorization = new AuthorizationDTO();
        
        // getElementsByTagName searches the whole document at any depth, so a success element
        // anywhere counts, whatever its content.
        NodeList success = doc.getElementsByTagName("success");
        if (success == null || success.getLength() <= 0)
        {
            NodeList error = doc.getElementsByTagName("error");
            if (error != null && error.getLength() > 0)
            {
                Node e = error.item(0);
                // An error element with no children falls through to the generic message below.
                if (e.getFirstChild() != null)
                {
                    String errorMessage = e.getFirstChild().getNodeValue();
                    throw new Exception("Server error: " + errorMessage);
                }
            }
                
            throw new Exception("Server error: Unexpected error.");
        }

        NodeList hostNodes = doc.getElementsByTagName("host");
        if (hostNodes != null && hostNodes.getLength() > 0)
        {
            Node hnNode = hostNodes.item(0);
            // Only the first child node is read: for an element holding text, a comment and more
            // text, only the first text piece is kept. If that child is an element, getNodeValue
            // returns null and host is set to null.
            if (hnNode.getFirstChild() != null)
            {
                authorization.setHost(hnNode.getFirstChild().getNodeValue());
            }
            else
            {
                throw new Exception("Unexpected error while parsing host.");
            }
        }
        else
        {
            throw new Exception("Unexpected error while parsing host.");
        }
        
        NodeList tokenNodes = doc.getElementsByTagName("accessToken");
        if (tokenNodes != null && tokenNodes.getLength() > 0)
        {
            Node atNode = tokenNodes.item(0);
            if (atNode.getFirstChild() != null)
            {
                authorization.setAccessToken(atNode.getFirstChild().getNodeValue());
            }
            else
            {
                throw new Exception("Unexpected error while parsing access token.");
            }
        }
        else
        {
            throw new Exception("Unexpected error while parsing access token.");
        }

        NodeList userNameNodes = doc.getElementsByTagName("userName");
        if (userNameNodes != null && userNameNodes.getLength() > 0)
        {
            Node unNode = userNameNodes.item(0);
            if (unNode.getFirstChild() != null)
            {
                authorization.setUserName(unNode.getFirstChild().getNodeValue());
            }
            else
            {
                throw new Exception("Unexpected error while parsing user name.");
            }
        }
        else
        {
            throw new Exception("Unexpected error while parsing user name.");
        }        
        
        return authorization;
    }
    
    private void setPropertiesWithJSONObject(JSONObject json) throws JSONException
    {
        // getString throws JSONException when a key is absent. The key spellings differ in case
        // ("Host" but "userName"), so they must match exactly.
        this.setHost(json.getString("Host"));
        this.setAccessToken(json.getString("access_token"));
        this.setUserName(json.getString("userName"));
    }
}

/*
 * Carries the user name returned by a login call. It is built either from JSON with a userName key
 * or from an XML reply parsed by createFromXml. The XML path checks for a success element and
 * returns the text of the first userName element. Otherwise it reads the first error element and
 * throws a LoginException whose code is chosen from that text.
 */
package com.bribero.jogtracker.client;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginDTO implements Serializable
{
	private static final long serialVersionUID = 7987492013496500322L;

	private String userName;
	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public LoginDTO()
	{}
	
	/**
	 * @param jsonData  JSON text holding a "userName" value.
	 * @throws JSONException
	 */
    public LoginDTO(String jsonData) throws JSONException
    {
    	// The text is parsed into a JSONObject and handed to the other constructor, so malformed
    	// text or a missing userName key ends in JSONException.
    	this(new JSONObject(jsonData));
    }
    
    /**
     * @param json  JSON object holding a "userName" value.
     * @throws JSONException
     */
    public LoginDTO(JSONObject json) throws JSONException
    {
    	setPropertiesWithJSONObject(json);
    }
    
    public static LoginDTO createFromXml(InputStream xmlData) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document doc =  db.parse(xmlData);
	    LoginDTO loginDto = new LoginDTO();
	    
	    // Only the presence of a success element picks this branch; its content is never read.
	    NodeList success = doc.getElementsByTagName("success");
        if(success != null && success.getLength() > 0)
        {   
        	NodeList userName = doc.getElementsByTagName("userName");
        	if(userName != null && userName.getLength() > 0)
        	{
            	// Only the first userName element counts. If it has no child text, the code falls
            	// through to the generic parse exception below.
            	Node userNameNode = userName.item(0);
            	if(userNameNode.getFirstChild() != null)
            	{
            		loginDto.setUserName(userNameNode.getFirstChild().getNodeValue());
        			return loginDto;
            	}
        	}
        	
        	throw new Exception("Unexpected error while parsing user name.");
        }
        else
        {
    	    NodeList error = doc.getElementsByTagName("error");
    	    if(error != null && error.getLength() > 0)
    	    {
            	Node errorNode = error.item(0);
            	if(errorNode.getFirstChild() != null)
            	{
                	String errorStr = errorNode.getFirstChild().getNodeValue();
                	
                	// The checks run in order and the first match wins. The two missing-field
                	// phrases are matched case-sensitively, while the authentication phrase is
                	// compared after lower-casing, so "Not Authenticated" also maps to
                	// AUTHENTICATION_FAILED. Any other text becomes UNKNOWN, with the server text
                	// kept in the message.
                	if(errorStr.contains("u missing"))
                		throw new LoginException("Server error: "+errorStr, LoginException.USER_NAME_MISSING);
                	if(errorStr.contains("p missing"))
                		throw new LoginException("Server error: "+errorStr, LoginException.PASSWORD_MISSING);
                	if(errorStr.toLowerCase(Locale.ROOT).contains("not authenticated"))
                		throw new LoginException("Server error: "+errorStr, LoginException.AUTHENTICATION_FAILED);
                	
                	throw new LoginException("Server error: "+errorStr, LoginException.UNKNOWN);
            	}
            	// An error element with no text child still fails, with code UNKNOWN.
            	throw new LoginException("Server error: Unknown error.", LoginException.UNKNOWN);
    	    }
    	    
    	    // A reply with neither a success nor an error element is treated the same way.
    	    throw new LoginException("Server error: Unknown error.", LoginException.UNKNOWN);
        }
	}

    private void setPropertiesWithJSONObject(JSONObject json) throws JSONException
    {
		setUserName(json.getString("userName"));
    }
}

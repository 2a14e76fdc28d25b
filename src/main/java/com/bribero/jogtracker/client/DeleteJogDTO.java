/*
 * Holds the jog id and sync id that the server returns after a delete, filled from JSON (keys
 * "JogID" and "SyncID") or from an XML reply through createFromXml. The XML path fails with
 * DeleteJogException when no success element is present. The failure code is NOT_SYNCED_YET when
 * the error text contains a fixed marker, and UNKNOWN otherwise. After success, a missing or
 * unparsable JogID or SyncID element raises a plain Exception instead.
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

public class DeleteJogDTO implements Serializable
{
    private static final long serialVersionUID = 8873105362290794296L;

    private int jogID;
    private String syncID;
    
    public int getJogID()
    {
        return jogID;
    }
    
    public void setJogID(int jogID)
    {
        this.jogID = jogID;
    }
    
    public String getSyncID()
    {
        return syncID;
    }
    
    public void setSyncID(String syncID)
    {
        this.syncID = syncID;
    }

    public DeleteJogDTO()
    {
    }
    
    public DeleteJogDTO(String jsonString) throws JSONException
    {
        setPropertiesWithJSONObject(new JSONObject(jsonString));
    }
    
    public DeleteJogDTO(JSONObject json) throws JSONException
    {
        setPropertiesWithJSONObject(json);
    }
    
    public static DeleteJogDTO createFromXml(InputStream is) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        Document doc = db.parse(is);
        
        DeleteJogDTO deleted = new DeleteJogDTO();
        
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
                    // A substring test, so the marker can appear anywhere in the message and any
                    // extra text around it still selects NOT_SYNCED_YET.
                    if (errorMessage.contains("JogNotInSasquatchCatalogYet"))
                    {
                        throw new DeleteJogException("Server error: " + errorMessage, DeleteJogException.NOT_SYNCED_YET);
                    }
                    else
                    {
                        throw new DeleteJogException("Server error: " + errorMessage, DeleteJogException.UNKNOWN);
                    }
                }
            }
            
            // A missing or empty error element also maps to UNKNOWN, so callers that branch on the
            // code always get a code.
            throw new DeleteJogException("Server error: Unknown error.", DeleteJogException.UNKNOWN);
        }

        NodeList jogIDNodes = doc.getElementsByTagName("JogID");
        if (jogIDNodes != null && jogIDNodes.getLength() > 0)
        {
            Node nNode = jogIDNodes.item(0);
            if (nNode.getFirstChild() != null)
            {
                // Integer.parseInt throws NumberFormatException for text such as " 12" or "abc".
                // This is a plain exception, not a DeleteJogException, so callers catching only
                // DeleteJogException will not see it.
                deleted.setJogID(Integer.parseInt(nNode.getFirstChild().getNodeValue()));
            }
            else
            {
                // Failures after success are plain Exceptions without an error code.
                throw new Exception("Unexpected error while parsing jog id.");
            }
        }
        else
        {
            throw new Exception("Unexpected error while parsing jog id.");
        }
        
        NodeList syncIDNodes = doc.getElementsByTagName("SyncID");
        if (syncIDNodes != null && syncIDNodes.getLength() > 0)
        {
            Node sNode = syncIDNodes.item(0);
            if (sNode.getFirstChild() != null)
            {
                deleted.setSyncID(sNode.getFirstChild().getNodeValue());
            }
            else
            {
                throw new Exception("Unexpected error while parsing sync id.");
            }
        }
        else
        {
            throw new Exception("Unexpected error while parsing sync id.");            
        }

        return deleted;
    }
        
    private void setPropertiesWithJSONObject(JSONObject json) throws JSONException
    {
        // getInt and getString throw JSONException when the key is missing, so a partly filled
        // object is never returned.
        this.setJogID(json.getInt("JogID"));
        this.setSyncID(json.getString("SyncID"));
    }
}

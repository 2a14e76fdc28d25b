package com.bribero.core.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is intended to facilitate interacting and manipulating XML.
 */
public class XmlUtil {
	
	/**
	 * Function to get a child node from a parent node by node name.
	 * @param parentNode The parent node to search children of.
	 * @param childNodeName The name of the child node searching for.
	 * @return The child node if found, null otherwise.
	 */
	public static Node getChildNode(Node parentNode, String childNodeName) {
		// Only direct children are searched, not deeper descendants. The first match in document
		// order wins.
		NodeList children = parentNode.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node child = children.item(i);
			// Names are compared exactly, including any prefix. Text nodes are named "#text", so
			// they match only that name.
			if (child.getNodeName().equals(childNodeName)) 
				return child;			
		}
		return null;
	}

	/**
	 * Function to get all child nodes from a parent node by node name.
	 * @param parentNode The parent node to search children of.
	 * @param childNodeName The name of the child node searching for.
	 * @return The child nodes found, an empty list if there are none.
	 */
	public static List<Node> getChildNodes(Node parentNode, String childNodeName) {
		// A new list is built on every call, in document order.
		List<Node> children = new ArrayList<Node>();
		NodeList childNodes = parentNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); ++i) {
                Node childNode = childNodes.item(i);
                if (childNode.getNodeName().equals(childNodeName)) 
                        children.add(childNode);
        }
        return children;
}
	
	/**
	 * Function to get a long value from an xml node element.
	 * @param rootNode The node element to search children of.
	 * @param key The name of the key to find the value of.
	 * @return The long value associated with the key.
	 */
	public static long getLong(Node rootNode, String key) {
		String value = getString(rootNode, key);
		// A missing element, an empty element or a first child with no value gives 0. Other
		// non-numeric text, including surrounding spaces, throws NumberFormatException.
		if (value.equals("")) return 0;
        return Long.parseLong(value);
	}
	
	/**
	 * Function to get a short value from an xml node element.
	 * @param rootNode The node element to search children of.
	 * @param key The name of the key to find the value of.
	 * @return The short value associated with the key.
	 */
    public static short getShort(Node rootNode, String key) {
    	String value = getString(rootNode, key);
    	if (value.equals("")) return 0;
		// Text outside the short range also throws, e.g. "40000".
		return Short.parseShort(value);
    }
    
    /**
	 * Function to get a integer value from an xml node element.
	 * @param rootNode The node element to search children of.
	 * @param key The name of the key to find the value of.
	 * @return The integer value associated with the key.
	 */
    public static int getInt(Node rootNode, String key) {
    	String value = getString(rootNode, key);
    	if (value.equals("")) return 0;
		return Integer.parseInt(value);
    }
    
    /**
	 * Function to get a float value from an xml node element.
	 * @param rootNode The node element to search children of.
	 * @param key The name of the key to find the value of.
	 * @return The float value associated with the key.
	 */
    public static float getFloat(Node rootNode, String key) {
    	String value = getString(rootNode, key);
    	if (value.equals("")) return 0.0f;
		// Float.parseFloat() trims surrounding whitespace and accepts "NaN" and "Infinity".
		return Float.parseFloat(value);
    }
    
    /**
	 * Function to get a double value from an xml node element.
	 * @param rootNode The node element to search children of.
	 * @param key The name of the key to find the value of.
	 * @return The double value associated with the key.
	 */
    public static double getDouble(Node rootNode, String key) {
    	String value = getString(rootNode, key);
    	if (value.equals("")) return 0.0;
		return Double.parseDouble(value);
    }
    
    /**
	 * Function to get a String value from an xml node element.
	 * @param rootNode The node element to search children of.
	 * @param key The name of the key to find the value of.
	 * @return The String value associated with the key.
	 */
    public static String getString(Node rootNode, String key) {
    	Node node = getChildNode(rootNode, key);
    	// Only the element's first child is read. Content split across nodes, such as text
    	// followed by CDATA, returns just the first part. A child element has a null value, so ""
    	// is returned.
    	if (node == null || node.getFirstChild() == null || 
    			node.getFirstChild().getNodeValue() == null)
    		return "";
    	return node.getFirstChild().getNodeValue();
    }  	
}

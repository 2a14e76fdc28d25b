package com.bribero.core.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * This class provides various utility methods for simplifying the process of
 * adding elements when using an XmlSerializer.
 */
public class XmlSerializerUtil {

	/**
	 * Adds a simple single-level element containing a single string to the XML. 
	 * This method handles just adding the single element and not branching.
	 * @param xml The serialized XML document.
	 * @param key The name of the element.
	 * @param value The text of the element, or null for an empty element.
	 * @throws IOException 
	 */
	public static void addElement(XmlSerializer xml, String key, String value) throws IOException {
		// A null namespace writes the bare name. endTag() must receive the same name as
		// startTag().
		xml.startTag(null, key);
		// With a null value no text node is written, so the element is empty.
		if (value != null) xml.text(value);
		xml.endTag(null, key);
	}

	/**
	 * Adds a new element to the XML. The specific key name defines the
	 * name of the element (e.g. - "key1").
	 * This method handles just adding the single element and not branching.
	 * @param xml The serialized XML document.
	 * @param key The key name of the element.
	 * @param value The value written as the element text.
	 * @throws IOException 
	 */
	public static void addElement(XmlSerializer xml, String key, int value) throws IOException {
		// This writes plain decimal text, e.g. -42 gives "-42".
		addElement(xml, key, Integer.toString(value));
	}

	/**
	 * Adds a new element to the XML. The specific key name defines the
	 * name of the element (e.g. - "key1").
	 * This method handles just adding the single element and not branching.
	 * @param xml The serialized XML document.
	 * @param key The key name of the element.
	 * @param value The value written as the element text.
	 * @throws IOException 
	 */
	public static void addElement(XmlSerializer xml, String key, long value) throws IOException {
		addElement(xml, key, Long.toString(value));
	}

	/**
	 * Adds a new element to the XML. The specific key name defines the
	 * name of the element (e.g. - "key1").
	 * This method handles just adding the single element and not branching.
	 * @param xml The serialized XML document.
	 * @param key The key name of the element.
	 * @param value The value written as the element text.
	 * @throws IOException 
	 */
	public static void addElement(XmlSerializer xml, String key, float value) throws IOException {
		// Float.toString() may use exponent form, e.g. 1.0E10, and writes "NaN" or "Infinity" for
		// those values. Float.parseFloat() reads all of these back.
		addElement(xml, key, Float.toString(value));
	}

	/**
	 * Adds a new element to the XML. The specific key name defines the
	 * name of the element (e.g. - "key1").
	 * This method handles just adding the single element and not branching.
	 * @param xml The serialized XML document.
	 * @param key The key name of the element.
	 * @param value The value written as the element text.
	 * @throws IOException 
	 */
	public static void addElement(XmlSerializer xml, String key, double value) throws IOException {
		// As with float, large or small values use exponent form, e.g. 1.0E-5, which
		// Double.parseDouble() accepts.
		addElement(xml, key, Double.toString(value));
	}

}

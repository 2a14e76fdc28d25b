package com.bribero.core.xml;

import android.util.Log;

import com.bribero.core.text.Parse;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is used to create instances of XmlConfigurableClass
 * 
 */
public class XmlConfigurableClassFactory {

	/**
	 * Override this to return the subclass. buildFromXml() and createCopy() both start from its
	 * createAttributeList() defaults.
	 */
	protected XmlConfigurableClass createConfigurableClassInstance() {
		return new XmlConfigurableClass();
	}
	
	/**
	 * Method to instantiate an XmlConfigurableClass based on the XML read from the parser.
	 * Embedded elements are handed to processEmbeddedTag() and embedded text to
	 * processEmbeddedText().
	 * 
	 * @param parser The XML parser that is providing an instance of the extended XmlConfigurableClass
	 * @param isVerbose Flag passed on to processEmbeddedTag()
	 * @return The XmlConfigurableClass instantiated from the XML
	 */
	public XmlConfigurableClass buildFromXml(XmlPullParser parser, boolean isVerbose) {
		XmlConfigurableClass configurableClass = createConfigurableClassInstance();
		
		try {
			int type;
			// This skips to the first start tag. An exception is only printed, and the attributes
			// are then read from wherever the parser stopped.
			while ((type=parser.getEventType()) != XmlPullParser.START_TAG
					&& type != XmlPullParser.END_DOCUMENT) {
				type = parser.nextTag();
			}	
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String name;		
		
		Iterator<Map.Entry<String, String>> stringListIterator;
		// XML attributes with no registered name are ignored. The registered value is passed to
		// Parse as the fallback.
		stringListIterator = configurableClass.getListOfStrings().entrySet().iterator();
		while (stringListIterator.hasNext()) {
	   		Map.Entry<String, String> pairs = stringListIterator.next();
	   		name = pairs.getKey();
	   		String originalValue = pairs.getValue();
	   		String valueResult = parser.getAttributeValue(null, name);
	   		valueResult = Parse.parseString(valueResult, originalValue, getClass().getName(), 
	   										"Missing attribute " + name + " for class " + 
	   														configurableClass.getClass().getName() + ".");
	   		String newValue = preProcessStringAttribute(name, valueResult, configurableClass);
	   		// This is a reference comparison. Entry.setValue() changes a value without
	   		// structurally modifying the map, so the iteration stays valid.
	   		if (newValue != originalValue) pairs.setValue(newValue);
		}

		Iterator<Map.Entry<String, Double>> doubleListIterator;
		doubleListIterator = configurableClass.getListOfDoubles().entrySet().iterator();
		while (doubleListIterator.hasNext()) {
	   		Map.Entry<String, Double> pairs = doubleListIterator.next();
	   		name = pairs.getKey();
	   		Double originalValue = pairs.getValue();
	   		String valueResult = parser.getAttributeValue(null, name);
	   		Double newValue = 
	   				Parse.parseDouble(valueResult, originalValue.doubleValue(), getClass().getName(), 
	   						  "Missing attribute " + name + " for class " + configurableClass.getClass().getName() + ".");
	   		// Values are compared as primitives, since two Double objects may differ with equal
	   		// values.
	   		if (newValue.doubleValue() != originalValue.doubleValue()) pairs.setValue(newValue);
		}
		
		Iterator<Map.Entry<String, Integer>> integerListIterator;
		integerListIterator = configurableClass.getListOfIntegers().entrySet().iterator();
		while (integerListIterator.hasNext()) {
	   		Map.Entry<String, Integer> pairs = integerListIterator.next();
	   		name = pairs.getKey();
	   		Integer originalValueObject = pairs.getValue();
	   		int originalValue = originalValueObject.intValue();
	   		String valueResult = parser.getAttributeValue(null, name);
	   		int newValueInt = 
	   				Parse.parseInt(valueResult, originalValue, getClass().getName(), 
	   						  "Missing attribute " + name + " for class " + configurableClass.getClass().getName() + ".");
	   		// The hook takes and returns int, so the value is unboxed here and reboxed before the
	   		// write-back check.
	   		Integer newValue = preProcessIntegerAttribute(name, Integer.valueOf(newValueInt), configurableClass);
	   		if (newValue != originalValueObject) pairs.setValue(newValue);
		}
		
		Iterator<Map.Entry<String, Boolean>> booleanListIterator;
		booleanListIterator = configurableClass.getListOfBooleans().entrySet().iterator();
		while (booleanListIterator.hasNext()) {
	   		Map.Entry<String, Boolean> pairs = booleanListIterator.next();
	   		name = pairs.getKey();
	   		Boolean originalValue = pairs.getValue();
	   		String valueResult = parser.getAttributeValue(null, name);
	   		Boolean newValue = 
	   				Parse.parseBoolean(valueResult, originalValue, getClass().getName(), 
	   						  "Missing attribute " + name + " for class " + configurableClass.getClass().getName() + ".");
	   		if (newValue != originalValue) pairs.setValue(newValue);
		}
		
		Iterator<Map.Entry<String, Date>> dateListIterator;
		dateListIterator = configurableClass.getListOfDates().entrySet().iterator();
		while (dateListIterator.hasNext()) {
	   		Map.Entry<String, Date> pairs = dateListIterator.next();
	   		name = pairs.getKey();
	   		Date originalValueDate = pairs.getValue();
	   		// A fresh formatter per entry means no SimpleDateFormat instance is shared. The US
	   		// locale keeps month/day/year parsing independent of the device locale.
	   		DateFormat format = new SimpleDateFormat("MM/dd/yyyy",Locale.US);
	   		// The default is formatted so it can act as the string fallback. A date parsed from
	   		// XML has no time of day, unlike a kept default.
	   		String originalValue = format.format(originalValueDate);
	   		String valueResult = parser.getAttributeValue(null, name);
	   		valueResult = Parse.parseString(valueResult, originalValue, getClass().getName(), 
	   										"Missing attribute " + name + " for class " + 
	   														configurableClass.getClass().getName() + ".");
	   		if (valueResult != originalValue) {
	   			try {
					Date newValueDate = format.parse(valueResult);
					pairs.setValue(newValueDate);
				} catch (ParseException e) {
					e.printStackTrace();
					Log.d("com.bribero.core.xml","Invalid date format in XML file: " + valueResult);
				}
	   		}
		}

		// The depth of this element ends the loop at its own end tag, leaving the parser on that
		// END_TAG. Each nested element must be fully consumed by processEmbeddedTag(), or the
		// depth test stops at the wrong tag.
		int sublevel = parser.getDepth();
		try {
			int eventType;
			eventType = parser.next();
			while (!(parser.getDepth() == sublevel && eventType == XmlPullParser.END_TAG)) {
				if (eventType == XmlPullParser.START_TAG) {
					processEmbeddedTag(parser, configurableClass, isVerbose);
				} else if (eventType == XmlPullParser.TEXT){
					// Whitespace-only text between child elements is skipped.
					String text = parser.getText().trim();
					if (text.length() != 0) {
						processEmbeddedText(text ,configurableClass);
					}	
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return configurableClass;
	}
	
	protected void processEmbeddedTag(XmlPullParser parser, XmlConfigurableClass parentClass, boolean isVerbose) {
		// By default a child is built and thrown away, which only consumes its subtree.
		// parentClass is left unchanged. Override this to keep children.
		XmlConfigurableClassFactory factory = new XmlConfigurableClassFactory();
		factory.buildFromXml(parser, isVerbose);
	}
	
	/**
	 * Function to create a copy of a XmlConfigurableClass object and
	 * return that instance.
	 * String values are copied; the other attribute values are shared with the prototype.
	 * 
	 * @param configurableClassPrototype The prototype XmlConfigurableClass (whole class) used
	 * 			 as the basis of copy
	 * @return The copy
	 */
	public XmlConfigurableClass createCopy(XmlConfigurableClass configurableClassPrototype) {
		
		// The copy starts from its own defaults, which the prototype's entries then overwrite. A
		// name present only in the copy's defaults keeps its default.
		XmlConfigurableClass copiedConfigurableClass = createConfigurableClassInstance();
	
		Iterator<Entry<String, String>> stringListIterator;
		String name;
		stringListIterator = configurableClassPrototype.getListOfStrings().entrySet().iterator();
		while (stringListIterator.hasNext()) {
			Map.Entry<String, String> pairs = stringListIterator.next();
			name = pairs.getKey();
			// A new String is made for each value. A null string value would throw
			// NullPointerException here.
			String value = String.copyValueOf(pairs.getValue().toCharArray());
			copiedConfigurableClass.getListOfStrings().put(name, value);
		}
		
		Iterator<Entry<String, Double>> doubleListIterator;
		doubleListIterator = configurableClassPrototype.getListOfDoubles().entrySet().iterator();
		while (doubleListIterator.hasNext()) {
			Map.Entry<String, Double> pairs = doubleListIterator.next();
			name = pairs.getKey();
			// Double, Integer and Boolean are immutable, so sharing them with the prototype cannot
			// be observed.
			Double doubleObject = pairs.getValue();
			copiedConfigurableClass.getListOfDoubles().put(name, doubleObject);
		}
		
		Iterator<Entry<String, Integer>> integerListIterator;
		integerListIterator = configurableClassPrototype.getListOfIntegers().entrySet().iterator();
		while (integerListIterator.hasNext()) {
			Map.Entry<String, Integer> pairs = integerListIterator.next();
			name = pairs.getKey();
			Integer integerObject = pairs.getValue();
			copiedConfigurableClass.getListOfIntegers().put(name, integerObject);
		}
		
		Iterator<Entry<String, Boolean>> booleanListIterator;
		booleanListIterator = configurableClassPrototype.getListOfBooleans().entrySet().iterator();
		while (booleanListIterator.hasNext()) {
			Map.Entry<String, Boolean> pairs = booleanListIterator.next();
			name = pairs.getKey();
			Boolean booleanObject = pairs.getValue();
			copiedConfigurableClass.getListOfBooleans().put(name, booleanObject);
		}
		
		Iterator<Entry<String, Date>> dateListIterator;
		dateListIterator = configurableClassPrototype.getListOfDates().entrySet().iterator();
		while (dateListIterator.hasNext()) {
			Map.Entry<String, Date> pairs = dateListIterator.next();
			name = pairs.getKey();
			Date dateObject = pairs.getValue();
			// Date is mutable and the same object is shared, so changing it through either
			// instance changes both.
			copiedConfigurableClass.getListOfDates().put(name, dateObject);
		}
		
		copyChildXmlConfigurableClassInstances(configurableClassPrototype, copiedConfigurableClass);
		return copiedConfigurableClass;
	}

	/**
	 * Function to copy any instances of XmlConfigurableClass within the prototype
	 * into the new copy.  
	 * Does nothing by default.
	 * 
	 * @param prototypeParentClassInstance The prototype parent class instance 
	 * 									  to make a copy of
	 * @param newParentClassInstance	  The copy of the parent class instance
	 */
	protected void copyChildXmlConfigurableClassInstances(
									XmlConfigurableClass prototypeParentClassInstance,
									XmlConfigurableClass newParentClassInstance) {
	}
	
	/**
	 * Function that is overridden in order to do any pre-processing or validation on
	 * a String attribute.  
	 * This method is called by buildFromXml() after the attribute is read.  
	 * 
	 * @param name 				  The attribute name
	 * @param value 			  The current attribute value
	 * @param newConfigurableClass	  The current XmlConfigurableClass being constructed 
	 * @return The updated or validated attribute value
	 */
	protected String preProcessStringAttribute(	String name, String value, XmlConfigurableClass newConfigurableClass) {
		// Returning a different String object makes buildFromXml() store it in place of the read
		// value.
		return value;
	}

	/**
	 * Function that is overridden in order to do any pre-processing or validation on
	 * an integer attribute.  
	 * This method is called by buildFromXml() after the attribute is read.  
	 * 
	 * @param name 				  The attribute name
	 * @param value 			  The current attribute value
	 * @param newConfigurableClass	  The current XmlConfigurableClass being constructed 
	 * @return The updated or validated attribute value
	 */
	protected int preProcessIntegerAttribute(String name, int value, XmlConfigurableClass newConfigurableClass) {
		// The returned value is stored when the reboxed result differs from the registered object.
		return value;
	}
	
	/**
	 * Template function that is overridden in order to process embedded text.
	 * This function does nothing by default.
	 * 
	 * @param text The embedded text
	 * @param configurableClass The XmlConfigurableClass being constructed
	 */
	protected void processEmbeddedText(String text, XmlConfigurableClass configurableClass) {}


}

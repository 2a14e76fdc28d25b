package com.bribero.core.xml;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** 
 * This class represents an XML configurable class.
 * Classes that extend this class can be easily loaded from XML and also can be 
 * easily copied, using an XmlConfigurableClassFactory.
 * 
 */
public class XmlConfigurableClass implements Serializable {

	/**
	 * Changing this id makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -4634674358541702168L;

	private Map<String,String> listOfStrings;
	
	private Map<String,Integer> listOfIntegers;
	
	private Map<String,Double> listOfDoubles;
	
	private Map<String,Boolean> listOfBooleans;
	
	private Map<String,Date> listOfDates;
	
	/**
	 * Constructor. 
	 * The attribute lists are created and filled by createAttributeList()
	 */
	public XmlConfigurableClass() {
		// The maps must exist before createAttributeList() runs, since overrides register defaults
		// through setValue(). An override runs before the subclass's own field initializers.
		listOfStrings = new HashMap<String,String>();
		listOfIntegers= new HashMap<String,Integer>();
		listOfDoubles = new HashMap<String,Double>();
		listOfBooleans= new HashMap<String,Boolean>();
		listOfDates	  = new HashMap<String,Date>();
		createAttributeList();
	}
	
	/**
	 * @return The list of strings for this object
	 */
	public Map<String, String> getListOfStrings() {
		// This returns the live map, not a copy. XmlConfigurableClassFactory reads and edits these
		// maps directly.
		return listOfStrings;
	}

	/**
	 * @return The list of integers for this object 
	 */
	public Map<String, Integer> getListOfIntegers() {
		return listOfIntegers;
	}

	/**
	 * @return The list of doubles for this object
	 */
	public Map<String, Double> getListOfDoubles() {
		return listOfDoubles;
	}

	/**
	 * @return The list of booleans for this object 
	 */
	public Map<String, Boolean> getListOfBooleans() {
		return listOfBooleans;
	}

	/**
	 * @return The list of dates for this object 
	 */
	public Map<String, Date> getListOfDates() {
		return listOfDates;
	}

	/**
	 * @return The name of the configurable class
	 */
	public String getName() {
		// This is null only if createAttributeList() is overridden without registering "name".
		return getAttributeValueString("name");
	}

	/**
	 * Assign an integer attribute to this class
	 * @param attributeName The element key name
	 * @param value The value associated with the element key
	 */
	public void setValue(String attributeName, int value) {
		// Each type has its own map, so one name can hold an integer and a string at once. A call
		// replaces the value only in the map of its argument's type.
		if (listOfIntegers.containsKey(attributeName)) {
			listOfIntegers.remove(attributeName);
		}
		listOfIntegers.put(attributeName,value);
	}

	/**
	 * Assign a double attribute to this class
	 * @param attributeName The element key name
	 * @param value The value associated with the element key
	 */
	public void setValue(String attributeName, double value) {
		if (listOfDoubles.containsKey(attributeName)) {
			listOfDoubles.remove(attributeName);
		}
		listOfDoubles.put(attributeName,value);
	}

	/**
	 * Assign an boolean attribute to this class
	 * @param attributeName The element key name
	 * @param value The value associated with the element key
	 */
	public void setValue(String attributeName, boolean value) {
		if (listOfBooleans.containsKey(attributeName)) {
			listOfBooleans.remove(attributeName);
		}
		listOfBooleans.put(attributeName,value);
	}

	/**
	 * Assign a string attribute to this class
	 * @param attributeName The element key name
	 * @param value The value associated with the element key
	 */
	public void setValue(String attributeName, String value) {
		if (listOfStrings.containsKey(attributeName)) {
			listOfStrings.remove(attributeName);
		}
		listOfStrings.put(attributeName,value);
	}
	
	/**
	 * Assign a date attribute to this class
	 * @param attributeName The element key name
	 * @param value The value associated with the element key
	 */
	public void setValue(String attributeName, Date value) {
		if (listOfDates.containsKey(attributeName)) {
			listOfDates.remove(attributeName);
		}
		listOfDates.put(attributeName,value);
	}
	
	/**
	 * Get a string attribute value depending on the attribute name
	 * @param attributeName The attribute name
	 * @return The attribute value
	 */
	public String getAttributeValueString(String attributeName) {
		return listOfStrings.get(attributeName);
	}
	
	/**
	 * Get a int attribute value depending on the attribute name
	 * @param attributeName The attribute name
	 * @return The attribute value 
	 */
	public int getAttributeValueInt(String attributeName) {
		Integer value = listOfIntegers.get(attributeName);
		if (value == null) {
			// Integer.MIN_VALUE marks a missing integer, so a stored Integer.MIN_VALUE cannot be
			// told apart from absence.
			return Integer.MIN_VALUE;
		} else {
			return value.intValue();
		}
	}
	
	/**
	 * Get a double attribute value depending on the attribute name
	 * @param attributeName The attribute name
	 * @return The attribute value
	 */
	public double getAttributeValueDouble(String attributeName) {
		Double value = listOfDoubles.get(attributeName);
		if (value == null) {
			// NaN marks a missing double. Test for it with Double.isNaN, because NaN != NaN.
			return Double.NaN;
		} else {
			return value.doubleValue();
		}
	}

	/**
	 * Get a boolean attribute value depending on the attribute name
	 * @param attributeName The attribute name
	 * @return The attribute value 
	 */
	public boolean getAttributeValueBoolean(String attributeName) {
		Boolean value = listOfBooleans.get(attributeName);
		if (value == null) {
			// A missing boolean reads as false, the same as a stored false.
			return false;
		} else {
			return value.booleanValue();
		}
	}

	/**
	 * Get a date attribute value depending on the attribute name
	 * @param attributeName The attribute name
	 * @return The attribute value 
	 */
	public Date getAttributeValueDate(String attributeName) {
		Date date = listOfDates.get(attributeName);
		if (date == null) {
			// A missing date yields the current time, as a new object on each call. A stored Date
			// is returned itself, so changing it changes the attribute.
			return new Date();
		} else {
			return date;
		}
	}
	
	/**
	 * Only names registered here are read by buildFromXml() and copied by createCopy(). Overrides
	 * should call super to keep "name".
	 */
	protected void createAttributeList() {
		setValue("name","");
	}
}

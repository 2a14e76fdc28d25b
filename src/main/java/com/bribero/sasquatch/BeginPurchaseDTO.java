package com.bribero.sasquatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a JSON object to initiate a Sasquatch purchase.
 */
public class BeginPurchaseDTO {

	// ------------------------------------------------------------------------
	//
	// Properties
	//
	// ------------------------------------------------------------------------

	private String productSku;

	public String getProductSku() {
		return productSku;
	}

	public void setProductSku(String productSku) {
		this.productSku = productSku;
	}

	private String verificationToken;

	public String getVerificationToken() {
		return verificationToken;
	}

	public void setVerificationToken(String verificationToken) {
		this.verificationToken = verificationToken;
	}

	private String storeCode;

	public String getStoreCode() {
		return storeCode;
	}

	public void setStoreCode(String storeCode) {
		this.storeCode = storeCode;
	}

	// -----------------------------------------------------------------------
	//
	// Constructors
	//
	// -----------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public BeginPurchaseDTO() {
	}

	/**
	 * Constructs a BeginPurchaseDTO from a JSON string.
	 * 
	 * @param jsonString
	 *            A JSON string containing a serialization of a
	 *            BeginPurchaseDTO.
	 * @throws JSONException
	 *             If the JSON string does not contain a valid
	 *             BeginPurchaseDTO.
	 */
	public BeginPurchaseDTO(String jsonString) throws JSONException {
		// Throws JSONException when jsonString is not a JSON object.
		JSONObject jsonObj = new JSONObject(jsonString);
		setPropertiesWithJSONObject(jsonObj);
	}

	/**
	 * Constructs a BeginPurchaseDTO from a JSON object.
	 * 
	 * @param jsonObj
	 *            A JSON object containing a serialization of a
	 *            BeginPurchaseDTO.
	 * @throws JSONException
	 *             If the JSON object does not contain a valid
	 *             BeginPurchaseDTO.
	 */
	public BeginPurchaseDTO(JSONObject jsonObj) throws JSONException {
		setPropertiesWithJSONObject(jsonObj);
	}

	/**
	 * Converts this object to its JSON representation.
	 * 
	 * @return A string containing a JSON serialization of the object.
	 * @throws JSONException
	 */
	public String toJSON() throws JSONException {
		JSONObject json = new JSONObject();

		// These keys must match the ones read back in setPropertiesWithJSONObject. A null property
		// is left out of the output entirely, and parsing then rejects it.
		json.put("ProductSku", getProductSku());
		json.put("VerificationToken", getVerificationToken());
		json.put("StoreCode", getStoreCode());

		return json.toString();
	}

	// -----------------------------------------------------------------------
	//
	// Methods
	//
	// -----------------------------------------------------------------------

	/**
	 * Initializes the object on construction. This method is called by the
	 * other constructors to populate the object's properties from a JSONObject.
	 * 
	 * @param jsonObj
	 *            A JSONObject to populate the object from.
	 * @throws JSONException
	 */
	private void setPropertiesWithJSONObject(JSONObject jsonObj)
			throws JSONException {
		// All three keys are required. A missing one throws JSONException out of the constructor,
		// so no partly filled object is returned.
		setProductSku(jsonObj.getString("ProductSku"));
		setVerificationToken(jsonObj.getString("VerificationToken"));
		setStoreCode(jsonObj.getString("StoreCode"));
	}
}

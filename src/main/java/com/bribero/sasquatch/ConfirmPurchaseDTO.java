package com.bribero.sasquatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a JSON object to confirm a Sasquatch purchase.
 */
public class ConfirmPurchaseDTO {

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

	private String purchaseInfo;

	public String getPurchaseInfo() {
		return purchaseInfo;
	}

	public void setPurchaseInfo(String purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
	}

	private String signature;

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	// -----------------------------------------------------------------------
	//
	// Constructors
	//
	// -----------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public ConfirmPurchaseDTO() {
	}

	/**
	 * Constructs a ConfirmPurchaseDTO from a JSON string.
	 * 
	 * @param jsonString
	 *            A JSON string containing a serialization of a
	 *            ConfirmPurchaseDTO.
	 * @throws JSONException
	 *             If the JSON string does not contain a valid
	 *             ConfirmPurchaseDTO.
	 */
	public ConfirmPurchaseDTO(String jsonString) throws JSONException {
		// Throws JSONException when jsonString is not a JSON object.
		JSONObject jsonObj = new JSONObject(jsonString);
		setPropertiesWithJSONObject(jsonObj);
	}

	/**
	 * Constructs a ConfirmPurchaseDTO from a JSON object.
	 * 
	 * @param jsonObj
	 *            A JSON object containing a serialization of a
	 *            ConfirmPurchaseDTO.
	 * @throws JSONException
	 *             If the JSON object does not contain a valid
	 *             ConfirmPurchaseDTO.
	 */
	public ConfirmPurchaseDTO(JSONObject jsonObj) throws JSONException {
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
		// is dropped from the output, and getString then rejects it when the JSON is parsed again.
		json.put("ProductSku", getProductSku());
		json.put("VerificationToken", getVerificationToken());
		json.put("StoreCode", getStoreCode());
		json.put("PurchaseInfo", getPurchaseInfo());
		json.put("Signature", getSignature());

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
		// All five keys are required. A missing key throws JSONException out of the constructor.
		// PurchaseInfo and Signature are carried as plain strings, and this class does not check
		// them.
		setProductSku(jsonObj.getString("ProductSku"));
		setVerificationToken(jsonObj.getString("VerificationToken"));
		setStoreCode(jsonObj.getString("StoreCode"));
		setPurchaseInfo(jsonObj.getString("PurchaseInfo"));
		setSignature(jsonObj.getString("Signature"));
	}
}

/*
 * Mutable holder with a getter and setter for each of five strings, the same values that
 * SasquatchGetProtectedApplicationFileRequest takes after the sync UUID; it does no checking or
 * encoding of its own, so every field stays null until set.
 */
package com.bribero.sasquatch;

public class SasquatchPurchaseInfo {

	private String productSku;
	private String purchaseInfo;
	private String signature;
	private String storeCode;
	private String verificationToken;
	
	public String getProductSku() {
		return productSku;
	}
	
	public void setProductSku(String productSku) {
		this.productSku = productSku;
	}
	
	public String getVerificationToken() {
		return verificationToken;
	}
	
	public void setVerificationToken(String verificationToken) {
		this.verificationToken = verificationToken;
	}
	
	public String getStoreCode() {
		return storeCode;
	}
	
	public void setStoreCode(String storeCode) {
		this.storeCode = storeCode;
	}
	
	public String getPurchaseInfo() {
		return purchaseInfo;
	}
	
	public void setPurchaseInfo(String purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}

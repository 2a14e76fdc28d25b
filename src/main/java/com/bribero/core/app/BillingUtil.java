/*
 * Constants for in-app billing: the API version, the product type strings, reserved test product
 * ids, integer response codes and the Bundle key names used to read results. There are no methods
 * or state, so callers compare returned values against these fields and pass them as arguments.
 */
package com.bribero.core.app;

public class BillingUtil {

	/**
	 * The API version
	 */
	public static final int API_VERSION_3 	= 3;

	/**
	 * In-apps: one-time purchase
	 */
	public static final String TYPE_IN_APP = "inapp";
	
	/**
	 * In-apps: subscriptions
	 */
	public static final String TYPE_SUBSCRIPTION = "subs";
	
	/**
	 * In-apps: static, testing ids
	 */
	public static final String STATIC_RESPONSE_UNAVAILABLE 	= "android.test.unavailable";
	/**
	 * Reserved test ids, each of which yields a fixed outcome instead of a real product.
	 */
	public static final String STATIC_RESPONSE_CANCELED 	= "android.test.canceled";
	public static final String STATIC_RESPONSE_PURCHASED 	= "android.test.purchased";
	public static final String STATIC_RESPONSE_REFUNDED = "android.test.refunded";
	
	/**
	 * Basic response codes
	 */
	public static final int RESULT_OK = 0;
	/**
	 * Compare each against the int stored under BKEY_RESPONSE_CODE.
	 */
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;
	
	/**
	 * Bundle keys: response code
	 */
	public static final String BKEY_RESPONSE_CODE = "RESPONSE_CODE";
	
	/**
	 * Bundle keys: detailed response, for instance signature
	 */
	public static final String BKEY_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	/**
	 * These list keys are read from one query response, and the continuation token marks that more
	 * results remain.
	 */
	public static final String BKEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String BKEY_INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String BKEY_INAPP_CONTINUATION_TOKEN	= "INAPP_CONTINUATION_TOKEN";
	
	/**
	 * Bundle keys: "buy" messages
	 */
	public static final String BKEY_BUY_INTENT = "BUY_INTENT";
	/**
	 * Purchase data and its signature come back together, so one is checked against the other.
	 */
	public static final String BKEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String BKEY_INAPP_DATA_SIGNATURE 	= "INAPP_DATA_SIGNATURE";
}

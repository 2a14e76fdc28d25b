package com.bribero.biomonitor;

import java.io.IOException;

/**
 * Exception class reporting biomonitoring device errors
 */
public class BioMonitorException extends IOException {
	private static final long serialVersionUID = 2425229316404234987L;

	// Error codes
	public static final int ERROR_UNKNOWN = 0;
	/**
	 * Codes are plain ints. The message text is picked from the code only once, in the
	 * constructor.
	 */
	public static final int ERROR_BT_NOT_PRESENT = 1;
	public static final int ERROR_BT_DISABLED = 2;
	public static final int ERROR_DEVICE_NOT_FOUND = 3;
	public static final int ERROR_CONNECTION_FAILED = 4;
	public static final int ERROR_CONNECTION_LOST = 5;
    public static final int ERROR_BTLE_NOT_PRESENT = 6;

    // Error code associated with the exception
	private int mErrorCode;
	// Inner exception associated with the raised exception
	private Exception mInnerException;

	/**
	 * Constructor
	 * @param errorCode Error code indicating the exception reason.
	 * @param innerException Inner exception, or null if there is none.
	 */
	public BioMonitorException(int errorCode, Exception innerException){
		// The message is fixed here, so a later setErrorCode changes getErrorCode but not
		// getMessage.
		super(getErrorMessage(errorCode));
		mErrorCode = errorCode;
		// Kept in its own field and not handed to the superclass, so getCause does not return it.
		mInnerException = innerException;
	}

	/**
	 * Constructor
	 * @param errorCode Error code indicating the exception reason.
	 */
	public BioMonitorException(int errorCode){
		this(errorCode, null);
	}

	/**
	 * Get the error code indicating the type of exception.
	 * @return Error code ID
	 */
	public int getErrorCode(){
		return mErrorCode;
	}

	/**
	 * Set the error code indicating the type of exception.
	 * @param error Error code ID
	 */
	public void setErrorCode(int error) {
		mErrorCode = error;
	}

	/**
	 * Gets the inner exception for this exception, if any.
	 * @return Inner exception object, or null if there is none.
	 */
	public Exception getInnerException(){
		return mInnerException;
	}
	
	/**
	 * Get the error message associated with the specified error ID
	 * @param errorCode Error code.
	 * @return Error message string
	 */
	private static String getErrorMessage(int errorCode) {
		// Any code without its own case, including ERROR_UNKNOWN, gets "Unknown error".
		switch(errorCode){
		case ERROR_BT_NOT_PRESENT:
			return "Device does not support Bluetooth";
		case ERROR_BT_DISABLED:
			return "Bluetooth is currently disabled";
		case ERROR_DEVICE_NOT_FOUND:
			return "Device not found";
		case ERROR_CONNECTION_FAILED:
			return "Connection failed";
		case ERROR_CONNECTION_LOST:
			return "Connection lost";
		case ERROR_BTLE_NOT_PRESENT:
			return "Device does not support Bluetooth Low Energy";
		default:
			return "Unknown error";
		}
	}
}

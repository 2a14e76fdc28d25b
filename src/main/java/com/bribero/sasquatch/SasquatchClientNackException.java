/*
 * A checked exception whose four constructors pass their message and cause straight to Exception,
 * adding no state of its own.
 */
package com.bribero.sasquatch;

public class SasquatchClientNackException extends Exception {

	private static final long serialVersionUID = 7201660659313733574L;

    public SasquatchClientNackException() {
		super();
	}

    public SasquatchClientNackException(String detailMessage) {
		super(detailMessage);
	}

    public SasquatchClientNackException(Throwable cause) {
		super(cause);
	}

    public SasquatchClientNackException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}

/*
 * A checked exception with no state of its own; each constructor only forwards its message and
 * cause to Exception.
 */
package com.bribero.sasquatch;

public class SasquatchConflictException extends Exception {

	private static final long serialVersionUID = -894701304343071693L;

	public SasquatchConflictException() {
		super();
	}

	public SasquatchConflictException(String detailMessage) {
		super(detailMessage);
	}

	public SasquatchConflictException(Throwable cause) {
		super(cause);
	}

	public SasquatchConflictException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}

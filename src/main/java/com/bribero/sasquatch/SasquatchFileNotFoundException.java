/*
 * A checked exception whose constructors that take a name build the message by prefixing "File not
 * found in Sasquatch database: ", so a.txt gives that text followed by a.txt.
 */
package com.bribero.sasquatch;

public class SasquatchFileNotFoundException extends Exception {

	private static final long serialVersionUID = -894701304343071693L;

	public SasquatchFileNotFoundException() {
		super();
	}

	public SasquatchFileNotFoundException(String fileName) {
		super("File not found in Sasquatch database: " + fileName);
	}

	public SasquatchFileNotFoundException(Throwable cause) {
		super(cause);
	}

	public SasquatchFileNotFoundException(String fileName, Throwable throwable) {
		super("File not found in Sasquatch database: " + fileName, throwable);
	}
}

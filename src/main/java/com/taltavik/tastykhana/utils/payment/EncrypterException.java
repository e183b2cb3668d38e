/*
 * Checked exception that pairs an error message with the failure that caused it.
 */
package com.taltavik.tastykhana.utils.payment;

public class EncrypterException extends Exception {

	private static final long serialVersionUID = 2699577096011945290L;

	public EncrypterException(String message, Throwable cause) {
		super(message, cause);
	}

}

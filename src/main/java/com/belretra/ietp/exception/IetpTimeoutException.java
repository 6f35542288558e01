/*
 * Checked exception for a request whose reply does not come within the response timeout.
 */
package com.belretra.ietp.exception;

/**
 * Thrown when the server does not respond within the response timeout.
 */
public class IetpTimeoutException extends Exception {

	public IetpTimeoutException(String message) {
		super(message);
	}
}

package com.belretra.ietp.result;

public class IetpResult {
	private boolean succeeded;
	private byte errorCode;
	
	/**
	 * No check ties the two values together, so a successful result may still carry any error
	 * code.
	 */
	public IetpResult(boolean succeeded, byte errorCode) {
		this.succeeded = succeeded;
		this.errorCode = errorCode;
	}
	
	/**
	 * Tells whether or not the the related command succeeded.
	 * @return returns true if the command succeeded
	 */
	public boolean isSucceeded() {
		return succeeded;
	}
	
	/**
	 * Indicates the error caused by unsuccessful commands. For successful commands,
	 * this value does not make sense.
	 * @return returns the IETP error code
	 */
	public byte getErrorCode() {
		return errorCode;
	}
}

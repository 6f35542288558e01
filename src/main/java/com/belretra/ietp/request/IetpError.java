/*
 * Holds one byte error code describing how a request ended; the constants cover local socket
 * failures and codes the server sends back in MSG_RETURN_CODE responses.
 */
package com.belretra.ietp.request;

public class IetpError {

	// event -> response socket error
	public final static byte ERROR_NONE = 0;

	public final static byte ERROR_SOCKET = 1;

	public final static byte ERROR_CLIENT_ID = 2;

    public final static byte ERROR_VERSION = 3;

    public final static byte ERROR_TIMESTAMP = 4;

    public final static byte ERROR_MOUSE_STATUS  = 5;

	public final static byte ERROR_OUT_OF_RESOURCE = 0x7F;

	private byte errorCode;

	public IetpError() {
		this.errorCode = ERROR_NONE;
	}

	/**
	 * Server return codes are stored as received, so the value may be any byte, not only the
	 * listed constants.
	 */
	public IetpError(byte error) {
		this.errorCode = error;
	}

	public void setErrorCode(byte errorCode) {
		this.errorCode = errorCode;
	}

	public byte getErrorCode() {
		return errorCode;
	}
}

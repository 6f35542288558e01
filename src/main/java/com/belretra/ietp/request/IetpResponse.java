package com.belretra.ietp.request;

/**
 * Receives the response of a request sent by {@link IetpRequester}.
 */
public interface IetpResponse {

	/**
	 * @param data
	 *            response data, or null if the response carries none
	 * @param error
	 *            error of the request, or null
	 */
	public void response(byte[] data, IetpError error);
}

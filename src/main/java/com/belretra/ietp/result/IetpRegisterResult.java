/*
 * Register outcome: IetpResult's success flag and error code, plus the client id the server gives
 * for later events.
 */
package com.belretra.ietp.result;

public class IetpRegisterResult extends IetpResult {
	private int clientId;

	public IetpRegisterResult(boolean succeeded, byte errorCode, int clientId) {
		super(succeeded, errorCode);
		this.clientId = clientId;
	}

	/**
	 * @return the client id given by the server
	 */
	public int getClientId() {
		return clientId;
	}
}

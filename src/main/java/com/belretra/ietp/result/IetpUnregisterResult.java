/*
 * Unregister outcome: IetpResult's flag and error code, plus the removed client id, which the
 * tests match against register's.
 */
package com.belretra.ietp.result;

public class IetpUnregisterResult extends IetpResult {
	private int clientId;

	public IetpUnregisterResult(boolean succeeded, byte errorCode, int clientId) {
		super(succeeded, errorCode);
		this.clientId = clientId;
	}

	/**
	 * @return the client id that the server removed
	 */
	public int getClientId() {
		return clientId;
	}
}

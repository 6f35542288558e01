/*
 * Callbacks IetpClient makes from its dispatch thread, one at a time and in arrival order.
 */
package com.belretra.ietp;

/**
 * Listener interface of the IETP client.
 * <p>
 * To receive event, you need to implement this listener interface.
 */
public interface IetpClientListener {

	/**
	 * Error event of the {@link IetpClient}.
	 */
	public void onReceivedError(byte reason);

	/**
	 * token is what sendData stored for the reply's sequence, or null.
	 */
	public void onReceivedData(Object token, byte[] data);
}

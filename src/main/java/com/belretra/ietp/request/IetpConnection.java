/*
 * Transport that IetpRequester opens for one request. Because connect reports no failure, an
 * implementation signals one by returning null streams, as RemoteControl.SocketConnection does.
 */
package com.belretra.ietp.request;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to the server, opened for one request by {@link IetpRequester}.
 * The caller of the requester supplies it.
 */
public interface IetpConnection {

	public void connect();

	/**
	 * @return the input stream, or null if not connected
	 */
	public InputStream getInputStream();

	/**
	 * @return the output stream, or null if not connected
	 */
	public OutputStream getOutputStream();

	public void disconnect();
}

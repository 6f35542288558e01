/*
 * Adapts IetpClient to an Android Bluetooth socket. The constructor hands the socket's streams to
 * the base client. Replacing the socket closes the old one before the new streams are attached and
 * a new reader thread starts. closeStreams is overridden so that detaching closes the whole socket
 * instead of the two streams.
 */
package com.belretra.ietp;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public class IetpBluetoothClient extends IetpClient {

	private BluetoothSocket socket;

	/**
	 * Constructs an ietp client with a bluetooth socket and client
	 * information.
	 * 
	 * @param socket
	 *            Bluetooth socket. The socket must be connected.
	 * @param info
	 *            Client information. Shall not be null.
	 * @throws IOException
	 *             During getting I/O stream from the socket.
	 */
	public IetpBluetoothClient(BluetoothSocket socket, IetpClientInfo info)
			throws IOException {
		super(socket.getInputStream(), socket.getOutputStream(), info);
		this.socket = socket;
	}

	/**
	 * Replaces the connection with given socket. If you are using key to
	 * encrypt/decrypt then key is NOT changed.
	 * 
	 * @param socket
	 *            Bluetooth socket. The socket must be connected.
	 * @throws IOException
	 *             If failed to get stream from the socket.
	 */
	public void setBluetoothSocket(BluetoothSocket socket) throws IOException {
		// Closing here also clears the field, so the closeStreams call made while attachStreams
		// detaches finds nothing left to close.
		closeStreams();
		attachStreams(new StreamPair(socket.getInputStream(), socket
				.getOutputStream()));
		// Must be assigned after attachStreams; if it were set earlier, the detach step inside
		// attachStreams would close the new socket.
		this.socket = socket;
	}

	@Override
	protected void closeStreams() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

}

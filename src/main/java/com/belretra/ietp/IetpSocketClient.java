/*
 * Connects IetpClient to a java.net.Socket. The constructor passes the socket's streams to the
 * base client, and setSocket closes the current socket before attaching the new one's streams.
 * closeStreams is overridden so that teardown closes the socket, which also closes its streams.
 */
package com.belretra.ietp;

import java.io.IOException;
import java.net.Socket;

public class IetpSocketClient extends IetpClient {

	private Socket socket;

	/**
	 * Constructs an ietp client with a socket and client information.
	 * 
	 * @param socket
	 *            Socket. The socket must be connected.
	 * @param info
	 *            Client information. Shall not be null.
	 * @throws IOException
	 *             If failed to get I/O stream from the socket.
	 */
	public IetpSocketClient(Socket socket, IetpClientInfo info)
			throws IOException {
		super(socket.getInputStream(), socket.getOutputStream(), info);
		this.socket = socket;
	}

	/**
	 * Replaces the connection with given socket. If you are using key to
	 * encrypt/decrypt then key is NOT changed.
	 * 
	 * @param socket
	 *            Socket. The socket must be connected.
	 * @throws IOException
	 *             If failed to get stream from the socket.
	 */
	public void setSocket(Socket socket) throws IOException {
		// Also clears the field, so the detach inside attachStreams has nothing more to close.
		closeStreams();
		attachStreams(new StreamPair(socket.getInputStream(), socket
				.getOutputStream()));
		// Assigned only after attachStreams; otherwise its detach step would close the new socket.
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

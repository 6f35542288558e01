/*
 * Implements the client side of a framed binary protocol over any input/output stream pair. Each
 * send method builds a packet from an 8-byte request header, a 7-byte data header and a
 * type-specific payload. Unless the packet is a register or unregister request, everything after
 * the request header is encrypted with the client key, and the packet is written in one call. A
 * ReaderThread, recreated on every attach, reads length-prefixed bodies, decrypts them and fills
 * the shared ResponseHolder to wake the one synchronous request that is waiting. It passes errors
 * and data replies to an EventDispatchThread that calls the listener, and data replies find their
 * caller's token in the pendingData map by sequence number.
 */
package com.belretra.ietp;

import com.belretra.ietp.exception.IetpTimeoutException;
import com.belretra.ietp.result.IetpRegisterResult;
import com.belretra.ietp.result.IetpResult;
import com.belretra.ietp.result.IetpUnregisterResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IetpClient {
	/**
	 * Logger
	 */
	private static final Log log = Log.createLog(IetpClient.class
			.getSimpleName());

	private static final short PROTOCOL_VERSION = 0x01;

	// packet types
	private static final byte TYPE_RESULT_OK = 0x00;
	private static final byte TYPE_RECEIVE_ERROR = 0x01;
	private static final byte TYPE_CLIENT_ID = 0x02;
	private static final byte TYPE_CONTROL = 0x03;
	private static final byte TYPE_MOUSE = 0x04;
	private static final byte TYPE_REGISTER = 0x05;
	private static final byte TYPE_UNREGISTER = 0x06;
	private static final byte TYPE_MOUSE_STATUS = 0x07;
	private static final byte TYPE_TEXT = 0x40;
	private static final byte TYPE_DATA = 0x41;
	/**
	 * Bodies starting with this byte carry their real subtype in the second byte, and the reader
	 * handles them apart from plain types.
	 */
	private static final byte TYPE_EXTENDED = 0x3f;

	/**
	 * Error codes passed to onReceivedError; ERROR_SOCKET is also raised locally when a read from
	 * the stream fails.
	 */
	public static final byte ERROR_SOCKET = 0x01;
	public static final byte ERROR_CLIENT_ID = 0x02;
	public static final byte ERROR_VERSION = 0x03;
	private static final byte ERROR_TIMESTAMP = 0x04;
	public static final byte ERROR_MOUSE_DEVICE = 0x05;
	public static final byte ERROR_OUT_OF_RESOURCE = 0x7F;

	// ///////////// header ///////////////
	private static final int HEADER_SIZE = 8;
	private static final int DATA_HEADER_SIZE = 7;
	/**
	 * Size of the big-endian length prefix in front of each received body, and of the text length
	 * field in sendText.
	 */
	private static final int LENGTH_FIELD_SIZE = 2;

	private static final byte RESULT_FAILURE = 0x00;
	private static final byte RESULT_SUCCESS_FLAG = 0x01;

	// mouse actions
	public static final byte MOUSE_ACTION_MOVED = 0x02;
	public static final byte MOUSE_ACTION_CLICKED = 0x03;
	public static final byte MOUSE_ACTION_SCROLL_UP = 0x04;
	public static final byte MOUSE_ACTION_SCROLL_DOWN = 0x05;
	public static final byte MOUSE_ACTION_SCROLL_LEFT = 0x06;
	public static final byte MOUSE_ACTION_SCROLL_RIGHT = 0x07;
	// mouse codes
	public static final byte MOUSE_CODE_NO_BUTTON = 0x00;
	public static final byte MOUSE_CODE_LEFT_BUTTON = 0x01;
	public static final byte MOUSE_CODE_RIGHT_BUTTON = 0x02;
	public static final byte MOUSE_CODE_MIDDLE_BUTTON = 0x03;
	// mouse status
	public static final byte MOUSE_STATUS_CONNECT = 0x01;
	public static final byte MOUSE_STATUS_DISCONNECT = 0x00;

	/**
	 * Stream pair for the IETP client.
	 */
	private StreamPair streams;
	/**
	 * Taken from the current stream pair; null while detached, which makes sendPacket return
	 * false.
	 */
	private OutputStream outputStream;
	private ReaderThread readerThread;

	private IetpClientInfo clientInfo;
	/**
	 * Running counter handed to Utils.setDataHeader and replaced by its return value for every
	 * packet built, register and unregister included.
	 */
	private int headerSequence = 0;
	/**
	 * Sequence of the last sendData packet; the reply echoes it so the matching token can be
	 * found.
	 */
	private short dataSequence = 0;
	private IetpClientListener listener;

	/**
	 * Shared with the reader thread as both the slot for the latest synchronous reply and the
	 * monitor the waiting request sleeps on; a new holder is made on every attach.
	 */
	private ResponseHolder response;
	/**
	 * Tokens from sendData keyed by the decimal string of their sequence, removed when the reply
	 * arrives or the send fails.
	 */
	private Map<String, Object> pendingData;
	/**
	 * Zero or negative means sendMouseStatusEvent and sendRequest wait without limit.
	 */
	private long responseTimeoutMillis = 0;

	public IetpClient(InputStream input, OutputStream output,
			IetpClientInfo clientInfo) {

		// The reader thread starts here while clientInfo is still null, so it skips decrypting
		// received bodies until setClientInfo below hands it the info.
		attachStreams(new StreamPair(input, output));

		setClientInfo(clientInfo);
	}

	/**
	 * Stops the current reader and closes the old streams through closeStreams before the new pair
	 * gets its own reader.
	 */
	public void setStream(InputStream input, OutputStream output) {
		attachStreams(new StreamPair(input, output));
	}

	/**
	 * Does nothing unless the given pair is still the current one, so a call for an already
	 * replaced pair cannot tear down the new one. Closing goes through closeClient, that is, the
	 * overridable closeStreams.
	 */
	private void detachStreams(StreamPair streams) {

		synchronized (this) {

			if (this.streams != streams) {
				return;
			}

			if (readerThread != null) {
				readerThread.shutdown();
				readerThread = null;
			}

			outputStream = null;

			if (this.streams != null) {
				this.streams.closeClient();
				this.streams = null;
			}

		}// end synchronized
	}

	protected void attachStreams(StreamPair newStream) {
		synchronized (this) {

			// Shuts down the old reader and closes the old streams before anything new is created.
			detachStreams(streams);

			if (newStream != null) {
				outputStream = newStream.getOutput();
				// A new map and holder per connection: tokens of unanswered sendData calls on the
				// old connection are dropped, and a request still waiting on the old holder was
				// woken by the old reader's shutdown.
				pendingData = Collections.synchronizedMap(new HashMap<String, Object>());
				response = new ResponseHolder();
				// The reader captures the listener and client info current at this moment; the
				// setters push later changes into it.
				readerThread = new ReaderThread(newStream, clientInfo,
						pendingData, response, listener);
				readerThread.start();
			}

			// Set even when newStream is null, which leaves the client detached.
			streams = newStream;
		}
	}

	public void setResponseTimeout(long millis) {
		this.responseTimeoutMillis = millis;
	}

	@Override
	protected void finalize() throws Throwable {
		detachStreams(streams);
		super.finalize();
	}

	public void setClientInfo(IetpClientInfo clientInfo) {
		this.clientInfo = clientInfo;
		// The running reader also gets the new info, so later bodies are decrypted with the new
		// key.
		if (readerThread != null) {
			readerThread.setClientInfo(clientInfo);
		}
	}

	// /////////////// remote control ///////////////////////
	public void sendKeyEvent(int keyCode) {

		// Client info is needed because both headers carry its client id.
		if (clientInfo == null) {
			throw new NullPointerException("client information must be set");
		}

		int idx = 0;

		// 8 + 7 + 4 = 19 bytes; the body length written into the request header is 11.
		int len = HEADER_SIZE + DATA_HEADER_SIZE + 4; // header + data header +
														// keycode
		byte[] buffer = new byte[len];

		// set request header
		int bodyLen = len - HEADER_SIZE;
		writeRequestHeader(buffer, idx, bodyLen);
		idx += HEADER_SIZE;

		// set data header
		writeDataHeader(buffer, idx, TYPE_CONTROL);
		idx += DATA_HEADER_SIZE;

		// key code
		buffer[idx++] = (byte) ((keyCode & 0xff000000) >> 24);
		buffer[idx++] = (byte) ((keyCode & 0x00ff0000) >> 16);
		buffer[idx++] = (byte) ((keyCode & 0x0000ff00) >> 8);
		buffer[idx++] = (byte) (keyCode & 0x000000ff);

		// The key code went out big-endian, e.g. 0x0102 as 00 00 01 02; the body is encrypted with
		// the client key if one is set, and a failed write is not reported.
		sendPacket(buffer, true);

	}

	public void sendMouseEvent(byte action, byte code, short x, short y) {

		if (clientInfo == null) {
			throw new NullPointerException("client information must be set");
		}

		int idx = 0;

		// 8 + 7 + 6 = 21 bytes, 13 of them body.
		int len = HEADER_SIZE + DATA_HEADER_SIZE + 1 + 1 + 2 + 2; // header +
																	// data header
																	// + action +
																	// code + x +
																	// y
		byte[] buffer = new byte[len];

		// set request header
		int bodyLen = len - HEADER_SIZE;
		writeRequestHeader(buffer, idx, bodyLen);
		idx += HEADER_SIZE;

		// set data header
		writeDataHeader(buffer, idx, TYPE_MOUSE);
		idx += DATA_HEADER_SIZE;

		// mouse action
		buffer[idx++] = action;

		// mouse code
		buffer[idx++] = code;

		// MSB of relative x position
		buffer[idx++] = (byte) ((x & 0xFF00) >> 8);
		// LSB of relative x position
		buffer[idx++] = (byte) (x & 0xFF);

		// MSB of relative y position
		buffer[idx++] = (byte) ((y & 0xFF00) >> 8);
		// LSB of relative y position
		buffer[idx++] = (byte) (y & 0xFF);

		// x and y are written big-endian as signed 16-bit values, so -3 goes out as FF FD; nothing
		// reports whether the write succeeded.
		sendPacket(buffer, true);

	}

	/**
	 * Blocks until the reader stores a 2-byte reply. Returns null when the packet cannot be
	 * written, the wait ends without a reply (reader shutdown or socket error), the reply has
	 * another length, or the thread is interrupted; throws once the timeout has passed.
	 */
	public IetpResult sendMouseStatusEvent(byte status)
			throws IetpTimeoutException {

		if (this.clientInfo == null) {
			throw new NullPointerException("client information must be set");
		}

		IetpResult result = null;

		byte[] responseData = null;

		int idx = 0;

		// 8 + 7 + 1 = 16 bytes.
		int len = HEADER_SIZE + DATA_HEADER_SIZE + 1; // header + data header +
														// mouse status
		byte[] buffer = new byte[len];

		// set request header
		int bodyLen = len - HEADER_SIZE;
		writeRequestHeader(buffer, idx, bodyLen);
		idx += HEADER_SIZE;

		// set data header
		writeDataHeader(buffer, idx, TYPE_MOUSE_STATUS);
		idx += DATA_HEADER_SIZE;

		// set mouse status
		buffer[idx++] = status;

		// The monitor is held from before the send until wait releases it, and the reader needs
		// the same monitor to store the reply, so the notify cannot come before this thread is
		// waiting.
		synchronized (this.response) {

			// Clears any earlier reply so an old answer is not taken for this one.
			this.response.setResponse(null);

			if (!sendPacket(buffer, true)) {
				return result;
			}

			try {

				long waitTime = this.responseTimeoutMillis;
				if (waitTime > 0) {
					long startTime = System.nanoTime();

					this.response.wait(waitTime);

					long elapsedTime = System.nanoTime() - startTime;

					// The timeout is in milliseconds and elapsed time in nanoseconds: with 500 ms,
					// a wait lasting 600,000,000 ns exceeds 500,000,000 and throws.
					if (elapsedTime > (waitTime * 1000000)) {
						throw new IetpTimeoutException(
								"Response time out (" + waitTime + ")");
					}

				} else {
					this.response.wait();
				}

				responseData = this.response.getResponse();
				// The reader stores exactly body bytes 1 and 2 here; only the first decides
				// success.
				if (responseData != null && responseData.length == 2) {
					// 0x00 in the first byte means success
					if (responseData[0] == 0x00) {
						result = new IetpResult(true, (byte) 0);
					} else {
						// A failed connect is reported as ERROR_OUT_OF_RESOURCE, a failed
						// disconnect with error 0.
						if (status == MOUSE_STATUS_CONNECT) {
							result = new IetpResult(false,
									ERROR_OUT_OF_RESOURCE);
						} else {
							result = new IetpResult(false, (byte) 0);
						}
					}
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag; the method then returns null.
				Thread.currentThread().interrupt();
			}

		}// end synchronized

		return result;
	}

	// ///////////// Send text / data codes /////////////////
	public void sendText(String text) {

		// Null sends nothing; an empty string still sends a packet whose length field is 0.
		if (text == null) {
			return;
		}

		// The length counts UTF-8 bytes, not characters, e.g. "é" is 2 bytes.
		int txtLen = 0;

		try {
			txtLen = text.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		int idx = 0;

		// For "hi": 8 + 7 + 2 + 2 = 19 bytes.
		int len = HEADER_SIZE + DATA_HEADER_SIZE + LENGTH_FIELD_SIZE + txtLen;
		byte[] buffer = new byte[len];

		// set request header
		int bodyLen = len - HEADER_SIZE;
		writeRequestHeader(buffer, idx, bodyLen);
		idx += HEADER_SIZE;

		// set data header
		writeDataHeader(buffer, idx, TYPE_TEXT);
		idx += DATA_HEADER_SIZE;

		// text length size is always 2 bytes
		// MSB
		buffer[idx++] = (byte) ((txtLen & 0xFF00) >> 8);
		// LSB
		buffer[idx++] = (byte) (txtLen & 0x00FF);

		byte[] textBytes = null;
		try {
			textBytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		System.arraycopy(textBytes, 0, buffer, idx, txtLen);

		// The length field and text are encrypted along with the rest of the body.
		sendPacket(buffer, true);

	}

	/**
	 * The token comes back to the listener with the reply that carries the same sequence. Null or
	 * empty data, or data longer than 32767 bytes, is dropped without notice.
	 */
	public void sendData(byte[] data, Object token) {

		if (data == null || data.length == 0) {
			return;
		}

		if (data.length > Short.MAX_VALUE) {
			return;
		}

		// Incremented before use and reset to 1 on reaching 32767, so sequences cycle through
		// 1..32766.
		dataSequence++;
		if (dataSequence == Short.MAX_VALUE) {
			dataSequence = 0x01;
		}

		int idx = 0;

		// For 10 bytes of data: 8 + 7 + 2 + 2 + 10 = 29 bytes, 21 of them body.
		int len = HEADER_SIZE + DATA_HEADER_SIZE + 2 + 2 + data.length; // header
																		// + data
																		// header
																		// +
																		// sequence
																		// +
																		// length
																		// + data
		byte[] sendData = new byte[len];

		// set request header
		int bodyLen = len - HEADER_SIZE;
		writeRequestHeader(sendData, idx, bodyLen);
		idx += HEADER_SIZE;

		// set data header
		writeDataHeader(sendData, idx, TYPE_DATA);
		idx += DATA_HEADER_SIZE;

		// set data sequence size is always 2 bytes
		// MSB
		sendData[idx++] = (byte) ((dataSequence & 0xff00) >> 8);
		// LSB
		sendData[idx++] = (byte) (dataSequence & 0x00ff);

		// data length
		// MSB
		sendData[idx++] = (byte) ((data.length & 0xff00) >> 8);
		// LSB
		sendData[idx++] = (byte) (data.length & 0x00ff);

		System.arraycopy(data, 0, sendData, idx, data.length);

		// the reply may come before sendPacket returns
		this.pendingData.put(String.valueOf(dataSequence), token);
		if (!sendPacket(sendData, true)) {
			// Removing the token on failure keeps the map from holding entries that no reply will
			// claim.
			this.pendingData.remove(String.valueOf(dataSequence));
		}

	}

	// /////////////// set / remove policy /////////////////
	/**
	 * @param clientName
	 *            client name
	 * @param clientPassword
	 *            client password
	 * @return IetpRegisterResult null if failed to send registration data
	 * @throws IetpTimeoutException
	 */
	public IetpRegisterResult register(byte[] clientName, byte[] clientPassword)
			throws IetpTimeoutException {

		IetpRegisterResult result = null;

		// Sent without the client key: sendRequest uses client id -1 and skips key encryption.
		byte[] recvData = sendRequest(clientName, clientPassword, TYPE_REGISTER);

		if (recvData != null) {

			// Any other reply length yields null.
			if (recvData.length == 6) {
				// index 0 : result, index 1 : error code, index 2 ~ 5 : client
				// id
				boolean succeeded = recvData[0] == 0x00;
				if (succeeded) {
					// The id is decrypted with the password only on success; on failure bytes 2..5
					// are used as received.
					decryptData(recvData, clientPassword, 2, 4);
				}
				// Big-endian: 00 00 01 02 gives 258.
				int clientId = ((recvData[2] & 0xff) << 24)
						| ((recvData[3] & 0xff) << 16)
						| ((recvData[4] & 0xff) << 8) | (recvData[5] & 0xff);

				result = new IetpRegisterResult(succeeded, recvData[1], clientId);
			}
		}

		return result;
	}

	/**
	 * @param clientName
	 * @param removePassword
	 * @return IetpUnregisterResult null if failed to send registration data
	 * @throws IetpTimeoutException
	 */
	public IetpUnregisterResult unregister(byte[] clientName,
			byte[] removePassword) throws IetpTimeoutException {

		IetpUnregisterResult result = null;

		// Same exchange as register, with the remove password in place of the client password.
		byte[] recvData = sendRequest(clientName, removePassword,
				TYPE_UNREGISTER);

		if (recvData != null) {

			if (recvData.length == 6) {
				// index 0 : result, index 1 : error code, index 2 ~ 5 : client
				// id
				boolean succeeded = recvData[0] == 0x00;
				if (succeeded) {
					decryptData(recvData, removePassword, 2, 4);
				}
				int clientId = ((recvData[2] & 0xff) << 24)
						| ((recvData[3] & 0xff) << 16)
						| ((recvData[4] & 0xff) << 8) | (recvData[5] & 0xff);

				result = new IetpUnregisterResult(succeeded, recvData[1], clientId);
			}

		}

		return result;
	}

	/**
	 * Send a request with name and password.
	 * 
	 * @param clientName
	 *            Client name
	 * @param clientPassword
	 *            Client password
	 * @param type
	 * @return null if failed to send registration data, or data from the server.
	 * @throws IetpTimeoutException
	 */
	private byte[] sendRequest(byte[] clientName, byte[] clientPassword,
			byte type) throws IetpTimeoutException {

		// Returns null without sending when the name or password is null or empty, or before any
		// streams have been attached.
		byte[] responseData = null;

		if (clientName == null || clientName.length == 0) {
			return responseData;
		}

		if (clientPassword == null || clientPassword.length == 0) {
			return responseData;
		}

		if (response == null) {
			return null;
		}

		int idx = 0;

		// The name is carried twice, plain and encrypted, each with a 2-byte length, so a 4-byte
		// name needs 8 + 7 + 2 + 4 + 2 + 4 = 27 bytes.
		int len = HEADER_SIZE + DATA_HEADER_SIZE + 2 + clientName.length + 2
				+ clientName.length;
		byte[] sendData = new byte[len];

		// set request header
		int bodyLen = len - HEADER_SIZE;
		// Client id -1 in both headers, independent of clientInfo, which may not be set yet.
		writeRequestHeaderFor(-1, sendData, idx, bodyLen);
		idx += HEADER_SIZE;

		// set data header
		writeDataHeaderFor(-1, sendData, idx, type);
		idx += DATA_HEADER_SIZE;

		// client name length = 2 bytes
		sendData[idx++] = (byte) ((clientName.length & 0xFF00) >> 8); // most
																		// significant
																		// byte
		sendData[idx++] = (byte) (clientName.length & 0x00FF); // least
																// significant
																// byte

		System.arraycopy(clientName, 0, sendData, idx, clientName.length);
		idx += clientName.length;

		// encrypted client name length = 2 bytes
		sendData[idx++] = (byte) ((clientName.length & 0xFF00) >> 8); // most
																		// significant
																		// byte
		sendData[idx++] = (byte) (clientName.length & 0x00FF); // least
																// significant
																// byte

		// client name encrypted with input password
		System.arraycopy(clientName, 0, sendData, idx, clientName.length);
		// Only the second copy is encrypted, and with the given password rather than the client
		// key.
		encryptData(sendData, clientPassword, idx, clientName.length);
		idx += clientName.length;

		// Same wait and timeout handling as sendMouseStatusEvent; here the reader stores a 6-byte
		// reply.
		synchronized (this.response) {

			this.response.setResponse(null);

			// With encryptNeed false, nothing but the name copy above is encrypted.
			if (!sendPacket(sendData, false)) {
				return responseData;
			}

			try {

				long waitTime = this.responseTimeoutMillis;
				if (waitTime > 0) {
					long startTime = System.nanoTime();

					this.response.wait(waitTime);

					long elapsedTime = System.nanoTime() - startTime;

					if (elapsedTime > (waitTime * 1000000)) {
						throw new IetpTimeoutException(
								"Response time out (" + waitTime + ")");
					}

				} else {
					this.response.wait();
				}

				responseData = this.response.getResponse();

			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}

		}// end synchronized

		return responseData;
	}

	/**
	 * The running reader gets the new listener too, unless it has already shut down.
	 */
	public void setIetpClientListener(IetpClientListener listener) {
		this.listener = listener;
		if (readerThread != null) {
			readerThread.setListener(listener);
		}
	}

	private void writeRequestHeader(byte[] buffer, int idx, int value) {
		// Dereferences clientInfo, so it throws NullPointerException when no client info is set.
		writeRequestHeaderFor(clientInfo.getClientId(), buffer, idx, value);
	}

	private void writeRequestHeaderFor(int clientId, byte[] buffer, int idx,
			int value) {
		Utils.setRequestHeader(clientId, PROTOCOL_VERSION, buffer, idx, value);
	}

	private void writeDataHeader(byte[] buffer, int idx, byte type) {
		writeDataHeaderFor(clientInfo.getClientId(), buffer, idx, type);
	}

	private void writeDataHeaderFor(int clientId, byte[] buffer, int idx,
			byte type) {
		// One counter is shared by every packet kind, so each call advances it.
		headerSequence = Utils.setDataHeader(clientId, headerSequence, buffer,
				idx, type);
	}

	/**
	 * Encrypts in place, so the caller's buffer holds ciphertext afterwards; returns false when
	 * detached or when the write throws.
	 */
	private boolean sendPacket(byte[] buffer, boolean encryptNeed) {

		if (outputStream == null) {
			return false;
		}

		if (encryptNeed) {
			// The 8-byte request header always stays readable; only the body is encrypted.
			encryptWithKey(buffer, HEADER_SIZE, buffer.length - HEADER_SIZE);
		}

		try {
			outputStream.write(buffer);
			outputStream.flush();
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * No-op without client info or with an empty key.
	 */
	private void encryptWithKey(byte[] buffer, int idx, int len) {
		if (clientInfo == null) {
			return;
		}
		if (clientInfo.getKeyLength() == 0) {
			return;
		}
		encryptData(buffer, clientInfo.getKey(), idx, len);
	}

	private void encryptData(byte[] buffer, byte[] key, int idx, int len) {

		if (buffer == null || key == null) {
			return;
		}

		Utils.encryptData(buffer, key, idx, len);
	}

	private void decryptWithKey(byte[] buffer, int idx, int len) {
		if (clientInfo == null) {
			return;
		}
		if (clientInfo.getKeyLength() == 0) {
			return;
		}
		decryptData(buffer, clientInfo.getKey(), idx, len);
	}

	/**
	 * Used to recover the client id in register and unregister replies with the password.
	 */
	private void decryptData(byte[] buffer, byte[] key, int idx, int len) {

		if (buffer == null || key == null) {
			return;
		}

		Utils.decryptData(buffer, key, idx, len);
	}

	/**
	 * Default teardown closes both streams of the current pair and clears them. It is reached
	 * through StreamPair.closeClient during detachStreams, and subclasses that close a socket
	 * instead replace it.
	 */
	protected void closeStreams() {
		if (streams != null) {
			if (streams.input != null) {
				try {
					streams.input.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				streams.input = null;
			}

			if (streams.output != null) {
				try {
					streams.output.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				streams.output = null;
			}
		}
	}

	/**
	 * One callback waiting for the dispatch thread: either an error code or a data reply with its
	 * token. The listener is fixed when the event is created.
	 */
	private class ReceivedEvent {

		private static final int TYPE_ERROR = 0;
		private static final int TYPE_DATA = 1;

		private int type;

		private byte error;
		private Object data;
		private byte[] payload;

		private IetpClientListener listener = null;

		protected ReceivedEvent(IetpClientListener l, byte error) {
			this.listener = l;
			this.error = error;
			this.type = TYPE_ERROR;
		}

		protected ReceivedEvent(IetpClientListener l, Object data,
				byte[] payload) {
			this.listener = l;
			this.data = data;
			this.payload = payload;
			this.type = TYPE_DATA;
		}

		public void dispatch() {
			if (listener != null) {
				switch (type) {
				case TYPE_ERROR:
					listener.onReceivedError(this.error);
					break;
				case TYPE_DATA:
					listener.onReceivedData(data, payload);
					break;
				}
			}
		}
	}

	/**
	 * Runs listener callbacks one at a time, in arrival order, on its own thread rather than the
	 * reader's; the list is guarded by its own monitor.
	 */
	private class EventDispatchThread extends Thread {

		private final ArrayList<ReceivedEvent> queue = new ArrayList<ReceivedEvent>();

		private boolean running = true;

		/**
		 * New events are refused from now on, but events already queued are still dispatched
		 * before run ends.
		 */
		public void stopDispatching() {
			synchronized (queue) {
				running = false;
				queue.notifyAll();
			}
		}

		public void enqueue(ReceivedEvent event) {
			if (event == null) {
				return;
			}
			synchronized (this.queue) {
				if (this.running) {
					queue.add(event);
					queue.notifyAll();
				}
			}
		}

		@Override
		public void run() {

			// Keeps going until it is stopped and the queue is empty.
			while (running || !queue.isEmpty()) {
				ReceivedEvent task = null;

				synchronized (queue) {
					try {
						// A wake-up from stopDispatching with nothing queued leaves task null, and
						// the loop condition then ends the thread.
						if (queue.isEmpty()) {
							queue.wait();
						}
						if (!queue.isEmpty()) {
							task = queue.remove(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (task != null) {
					task.dispatch();
				}

				if (isInterrupted()) {
					running = false;
				}
			}
		}
	}

	/**
	 * Reads framed bodies from one stream pair until the stream fails or shutdown is called, then
	 * stops its dispatcher.
	 */
	private class ReaderThread extends Thread {

		private final StreamPair streams;

		private IetpClientInfo clientInfo;
		private InputStream input;
		private Map<String, Object> pendingRequests;
		private ResponseHolder response;
		private IetpClientListener listener;
		private EventDispatchThread dispatcher;

		private boolean running;

		/**
		 * The dispatcher starts here; the reader itself starts when attachStreams calls start.
		 */
		public ReaderThread(StreamPair streams, IetpClientInfo clientInfo,
				Map<String, Object> pendingRequests, ResponseHolder response,
				IetpClientListener l) {
			this.streams = streams;
			this.clientInfo = clientInfo;
			this.pendingRequests = pendingRequests;
			this.response = response;
			this.listener = l;
			if (this.streams != null) {
				this.input = this.streams.getInput();
			}
			// run the event dispatching thread
			dispatcher = new EventDispatchThread();
			dispatcher.start();
			running = true;
		}

		public synchronized void setListener(IetpClientListener l) {
			if (running) {
				this.listener = l;
			}
		}

		public void setClientInfo(IetpClientInfo clientInfo) {
			this.clientInfo = clientInfo;
		}

		/**
		 * Acts only once. Clearing the listener stops further events, and notifying the response
		 * monitor wakes any request still waiting, which then returns without a reply.
		 */
		public synchronized void shutdown() {

			if (!running) {
				return;
			}

			running = false;

			listener = null;

			if (dispatcher != null) {
				dispatcher.stopDispatching();
				dispatcher.interrupt();
				dispatcher = null;
			}

			synchronized (this.response) {
				this.response.notifyAll();
			}

			// detachStreams closes the streams right after this, which ends a blocked read.
			interrupt();
		}

		/**
		 * True only when the buffer is filled completely; end of stream or an IOException gives
		 * false, and an empty buffer gives true.
		 */
		private boolean readFully(byte[] buffer) {

			int readBytes = 0;

			try {
				int n = 0;
				while (readBytes < buffer.length
						&& (n = input.read(buffer, readBytes, buffer.length - readBytes)) != -1) {
					readBytes += n;
				}
			} catch (IOException e) {
			}

			return (readBytes == buffer.length);
		}

		@Override
		public void run() {

			byte[] body = null;

			while (running) {

				// body length
				byte[] lengthField = new byte[LENGTH_FIELD_SIZE];
				if (!this.readFully(lengthField)) {
					postError(ERROR_SOCKET);
					break;
				}

				// For example, prefix 00 05 means a 5-byte body, whose first byte is the type.
				int bodyLength = Utils.convertToInt(lengthField, 0,
						LENGTH_FIELD_SIZE);
				body = new byte[bodyLength];

				// body
				if (!this.readFully(body)) {
					postError(ERROR_SOCKET);
					break;
				}

				// Empty bodies and extended bodies without a subtype are skipped.
				if (bodyLength < 1
						|| (body[0] == TYPE_EXTENDED && bodyLength < 2)) {
					continue;
				}

				// Extended error and client-id packets and register/unregister replies are not
				// decrypted with the client key.
				boolean needDecrypt = true;
				if (body[0] == TYPE_EXTENDED) {
					switch (body[1]) {
					case TYPE_RECEIVE_ERROR: // 0x01
					case TYPE_CLIENT_ID: // 0x02
						needDecrypt = false;
						break;
					}
				} else {
					switch (body[0]) {
					case TYPE_REGISTER: // 0x05
					case TYPE_UNREGISTER: // 0x06
						needDecrypt = false;
						break;
					}
				}

				if (needDecrypt) {
					// The type byte stays in the clear; decryption covers bytes 1 onward and is
					// skipped while no client info is set.
					if (clientInfo != null)
						Utils.decryptData(body, clientInfo.getKey(), 1,
								bodyLength - 1);
				}

				// checking error occurs
				if (body[0] == TYPE_EXTENDED) {
					// These subtypes become listener errors; other extended subtypes are ignored.
					switch (body[1]) {
					case ERROR_VERSION: // 0x03
					case ERROR_MOUSE_DEVICE: // 0x05
					case ERROR_CLIENT_ID: // 0x02
					case ERROR_SOCKET: // 0x01
						postError(body[1]);
						continue;
					}
				} else {
					int type = body[0]; // 1 byte
					switch (type) {
					case TYPE_CONTROL:
					case TYPE_TEXT:
					case TYPE_MOUSE:
						// not implemented
						break;

					case TYPE_DATA: {
						// The body must hold the type, a 2-byte sequence and a 2-byte length.
						if (body.length < 1 + 2 + 2) {
							break;
						}
						int idx = 1;
						// read data sequence
						short sequence = (short) Utils
								.convertToInt(body, idx, 2);
						idx += 2;

						// data length
						int dataLength = Utils.convertToInt(body, idx, 2);
						idx += 2;
						// The payload is kept only when the declared length equals the bytes that
						// remain, e.g. a 15-byte body must declare 10.
						if (dataLength > 0 && dataLength == body.length
								- (1 + 2 + 2)) {
							byte[] data = new byte[dataLength];
							System.arraycopy(body, idx, data, 0,
									data.length);

							postData(sequence, data);
						}
					}
						break;
					case TYPE_MOUSE_STATUS: { // 0x07
						// Only bytes 1 and 2 are kept; extra bytes are ignored.
						if (body.length < 1 + 2) {
							break;
						}
						byte[] data = new byte[2];
						System.arraycopy(body, 1, data, 0, data.length);

						synchronized (response) {
							// Stored whether or not a request is waiting; the next request clears
							// it before sending.
							response.setResponse(data);
							response.notifyAll();
						}
					}
						break;

					case TYPE_UNREGISTER:
					case TYPE_REGISTER:// register
					{
						// The type byte plus 6 reply bytes; extra bytes are ignored.
						if (body.length < 1 + 6) {
							break;
						}
						byte[] data = new byte[6];
						System.arraycopy(body, 1, data, 0, data.length);
						synchronized (this.response) {
							this.response.setResponse(data);
							this.response.notifyAll();
						}
						break;
					}
					case TYPE_RESULT_OK:
					default:
						// not implemented
						break;
					}
				}// end if-else extended type

			}// end of while loop

			// Reached after a stream error; shutdown does nothing if detachStreams already called
			// it.
			shutdown();
		}

		/**
		 * A socket error also wakes a waiting request, so it returns instead of waiting for a
		 * reply that cannot arrive. Events are dropped once the listener or dispatcher is cleared.
		 */
		private void postError(byte error) {
			if (error == ERROR_SOCKET) {
				synchronized (this.response) {
					this.response.notifyAll();
				}
			}
			synchronized (this) {
				if (this.listener != null && dispatcher != null) {
					dispatcher.enqueue(new ReceivedEvent(this.listener, error));
				}
			}
		}

		private void postData(short dataSequence, byte[] data) {
			synchronized (this) {
				if (this.listener != null && dispatcher != null) {
					// Map.remove gives null when nothing matches, so the listener then gets a null
					// token; with no listener set, the token stays in the map.
					Object token = this.pendingRequests
							.remove(String.valueOf(dataSequence));
					dispatcher.enqueue(new ReceivedEvent(this.listener, token,
							data));
				}
			}
		}
	}

	/**
	 * Stream pair for the IETP client.
	 */
	protected final class StreamPair {
		/**
		 * Both are cleared by closeStreams after closing.
		 */
		private InputStream input;
		private OutputStream output;

		StreamPair(InputStream input, OutputStream output) {
			this.input = input;
			this.output = output;
		}

		InputStream getInput() {
			return this.input;
		}

		OutputStream getOutput() {
			return this.output;
		}

		/**
		 * Goes through the overridable closeStreams, so a socket subclass closes its socket.
		 */
		void closeClient() {
			IetpClient.this.closeStreams();
		}
	}

	/**
	 * Holder for a response of the ietp request.
	 */
	private final class ResponseHolder {
		/**
		 * Latest reply copied in by the reader; null while a request waits.
		 */
		private byte[] response;

		private void setResponse(byte[] response) {
			this.response = response;
		}

		private byte[] getResponse() {
			return this.response;
		}
	}

}

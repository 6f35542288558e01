/*
 * Base for all outgoing messages: each subclass fixes its message type, builds a packet with
 * buildPacket after writeHeader fills the common 15-byte header, and passes it to send. send
 * encrypts everything after the 8-byte request header in place and writes it to the socket stream.
 */
package com.belretra.ietp.event;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.Log;
import com.belretra.ietp.Utils;

import java.io.IOException;
import java.io.OutputStream;

public abstract class IetpEvent {

	private static final Log log = Log.createLog("IetpEvent");

	public static final short VERSION = 0x01;

	public static final byte MSG_COORD_REQUEST = 0x00;

	public static final byte MSG_COORD_RESPONSE = 0x01;

	public static final byte MSG_SETTING = 0x02;

	public static final byte MSG_KEY = 0x03;

	public static final byte MSG_MOUSE = 0x04;

	public static final byte MSG_REG = 0x05;

	public static final byte MSG_UNREG = 0x06;

	public static final byte MSG_MOUSE_STATUS = 0x07;

	public static final byte MSG_TEXT = 0x40;

	public static final byte MSG_DATA = 0x41;

	public static final byte MSG_RETURN_CODE = 0x3F;

	public static final int REQUEST_HEADER_SIZE = 8;

	public static final int DATA_HEADER_SIZE = 7;

        public static final int RESPONSE_HEADER = 2;

	public final byte msgType;

	protected IetpEvent(byte messageType) {
		this.msgType = messageType;
	}

	protected abstract byte[] buildPacket(int clientId);

        protected int writeHeader(int clientId, byte[] data, int offset, int size) {
		// The length field counts only what follows the request header, e.g. a 19-byte packet
		// records 15.
		Utils.setRequestHeader(clientId, VERSION, data, offset, size - REQUEST_HEADER_SIZE);
		offset += REQUEST_HEADER_SIZE;
		// The previous event number is always passed as 0, so the time-based number is bumped only
		// when the clock's low 16 bits are exactly 0.
		Utils.setDataHeader(clientId, 0x0000, data, offset, this.msgType);
		offset += DATA_HEADER_SIZE;
                return offset;
        }

	public abstract boolean sendRequestEvent(OutputStream socketOut, IetpClientInfo info);

	protected boolean send(OutputStream socketOut, byte[] data, final byte[] key, boolean encrypt) {
		if (socketOut == null) {
			return false;
		}
		if (data == null || data.length == 0) {
			return false;
		}
		if (encrypt) {
			// The request header (client id, version, length) stays plain so the receiver can read
			// it before decrypting; the data header and body are XORed. The array is modified in
			// place.
			Utils.encryptData(data, key, REQUEST_HEADER_SIZE, data.length - REQUEST_HEADER_SIZE);
		}
		try {
			socketOut.write(data);
			socketOut.flush();
			return true;
		} catch (IOException e) {
		}
		return false;
	}
}

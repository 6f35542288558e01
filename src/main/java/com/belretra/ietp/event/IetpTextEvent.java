/*
 * Sends a string as UTF-8 bytes in a MSG_TEXT packet encrypted with the client's key, preceded by
 * a 2-byte byte count. A null text produces no packet, so send returns false.
 */
package com.belretra.ietp.event;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.Log;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 
 * 문자키패드 전송하는데 사용된다. 
 * 
 */
public class IetpTextEvent extends IetpEvent {
	private static final Log log = Log.createLog("IetpTextEvent");

	private final String text;

	public IetpTextEvent(String text) {
		super(MSG_TEXT);
		this.text = text;
	}

	@Override
	protected byte[] buildPacket(int clientId) {
		if (text == null) {
			return null;
		}
		int offset = 0;
		int size = 0;

		try {
			// The size is the UTF-8 byte count, not the character count; e.g. a 2-character Hangul
			// string is 6 bytes.
			size = text.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// 15-byte header, 2-byte length, then the UTF-8 bytes.
		byte[] data = new byte[REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 2 + size];

		offset = writeHeader(clientId, data, offset, data.length);

		data[offset++] = (byte) ((size & 0xFF00) >> 8);
		data[offset++] = (byte) (size & 0xFF);

		byte[] textBytes = null;
		try {
			textBytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.arraycopy(textBytes, 0, data, offset, size);

		return data;
	}

	@Override
	public boolean sendRequestEvent(OutputStream socketOut, IetpClientInfo info) {
		if(info == null) {
			return false;
		}
		byte[] data = buildPacket(info.getClientId());
		return send(socketOut, data, info.getKey(), true);
	}

}

/*
 * Sends one key code as a MSG_KEY packet encrypted with the client's key.
 */
package com.belretra.ietp.event;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.Log;

import java.io.OutputStream;

/**
 * 
 * 가상 키패드 전송하는데 사용된다. 
 * 
 */
public class IetpKeyEvent extends IetpEvent {
	private static final Log log = Log.createLog("IetpKeyEvent");

	private final int keyCode;

	public IetpKeyEvent(int keyCode) {
		super(MSG_KEY);
		this.keyCode = keyCode;
	}

	@Override
	protected byte[] buildPacket(int clientId) {
		int offset = 0;
		// Fixed 19 bytes: the 15-byte header plus the key code as a 4-byte big-endian int.
		byte[] data = new byte[REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 4];

		offset = writeHeader(clientId, data, offset, data.length);

		data[offset++] = (byte) ((keyCode & 0xFF000000) >> 24);
		data[offset++] = (byte) ((keyCode & 0xFF0000) >> 16);
		data[offset++] = (byte) ((keyCode & 0xFF00) >> 8);
		data[offset++] = (byte) (keyCode & 0xFF);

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

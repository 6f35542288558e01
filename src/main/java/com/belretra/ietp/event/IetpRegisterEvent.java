/*
 * Builds a MSG_REG packet carrying the hint twice, the second copy XORed with the event's own key,
 * and sends it without the usual session encryption. The public key field is read back by
 * IetpRequester to decrypt the registration reply.
 */
package com.belretra.ietp.event;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.Log;
import com.belretra.ietp.Utils;

import java.io.OutputStream;

public class IetpRegisterEvent extends IetpEvent {
	private static final Log log = Log.createLog("IetpRegisterEvent");

	public final byte[] key;
	public final byte[] hint;

	public IetpRegisterEvent(byte[] hint, byte[] key) {
		super(MSG_REG);
		this.hint = hint;
		this.key = key;
	}

	@Override
	protected byte[] buildPacket(int clientId) {
		int offset = 0;
		int length = hint.length;
		// Both fields use the hint's length, so a 4-byte hint gives 15 + 2 + 4 + 2 + 4 = 27 bytes;
		// a null hint throws here.
		byte[] data = new byte[REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 2 + length + 2 + length];

		offset = writeHeader(clientId, data, offset, data.length);

		data[offset++] = (byte) ((length & 0xFF00) >> 8);
		data[offset++] = (byte) (length & 0xFF);
		System.arraycopy(hint, 0, data, offset, length);
		offset += length;

		data[offset++] = (byte) ((length & 0xFF00) >> 8);
		data[offset++] = (byte) (length & 0xFF);
		// The second field is a copy of the hint XORed with key, not the key itself.
		System.arraycopy(hint, 0, data, offset, length);
		Utils.encryptData(data, key, offset, length);
		offset += length;

		return data;
	}

	@Override
	public boolean sendRequestEvent(OutputStream socketOut, IetpClientInfo info) {
		// No client id exists before registration, so -1 is sent, and encrypt is false so only the
		// second hint copy is obscured.
		byte[] data = buildPacket(-1);
		return send(socketOut, data, key, false);
	}

}

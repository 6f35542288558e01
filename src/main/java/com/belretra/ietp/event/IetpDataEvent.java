/*
 * Wraps an arbitrary byte payload in a MSG_DATA packet and sends it encrypted with the client's
 * key. The payload follows the 15-byte header, a 2-byte field written as zero and a 2-byte length.
 */
package com.belretra.ietp.event;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.Log;

import java.io.OutputStream;

public class IetpDataEvent extends IetpEvent {
	private static final Log log = Log.createLog("IetpDataEvent");

	private final byte[] payload;

	public IetpDataEvent(byte[] payload) {
		super(MSG_DATA);
		this.payload = payload;
	}

        @Override
        protected byte[] buildPacket(int clientId)
        {
                if (payload == null || payload.length == 0) {
                        return null;
                }

                int additionalData = 0;

                int length = payload.length;
                int offset = 0;
                // A 10-byte payload gives 8 + 7 + 2 + 2 + 10 = 29 bytes, with 21 written in the
                // request header length field.
                int finalSize = REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 2 + 2 + length;

                //
                // Packet Header (15) + additional (4) + payload
                //
                byte[] data = new byte[finalSize];
                offset = writeHeader(clientId, data, offset, finalSize);

                // The additional field is always written as zero.
                data[offset++] = (byte) ((additionalData & 0xFF00) >> 8);
                data[offset++] = (byte) (additionalData & 0xFF);

                data[offset++] = (byte) (length >> 8);
                data[offset++] = (byte) (length & 0xFF);

                System.arraycopy(payload, 0, data, offset, length);

                return data;
        }

	@Override
	public boolean sendRequestEvent(OutputStream socketOut, IetpClientInfo info) {
		if(info == null) {
			return false;
		}
		// A null or empty payload makes buildPacket return null, and send then returns false
		// without writing.
		byte[] data = buildPacket(info.getClientId());
		return send(socketOut, data, info.getKey(), true);
	}

}

/*
 * Static helpers for the wire format: big-endian header writers, a repeating-key XOR used both to
 * encrypt outgoing packets and to decrypt responses, and unsigned big-endian byte-to-number
 * readers. The event classes call setRequestHeader and setDataHeader back to back through
 * IetpEvent.writeHeader, so together they fill the first 15 bytes of every packet.
 */
package com.belretra.ietp;

public class Utils {

	/**
	 * Adding 256 to a negative byte gives its unsigned value, e.g. (byte) 0xFF is -1, and -1 + 256
	 * = 255.
	 */
	private static final short BYTE_RANGE = (1 << 8);

	/**
	 * 
	 * Set Request Header 8 byte, (1st ~ 8th byte).
	 *
	 * @param clientId
	 * @param requestVersion 0 ~ FF
	 * @param out 
	 * @param offset
	 * @param messageLength
	 */
	public static void setRequestHeader(int clientId, short requestVersion, byte[] out, int offset, int messageLength) {
		// Bytes 0-3 hold clientId big-endian; a clientId of -1 becomes FF FF FF FF.
		out[offset++] = (byte) ((clientId & 0xFF000000) >> 24);
		out[offset++] = (byte) ((clientId & 0xFF0000) >> 16);
		out[offset++] = (byte) ((clientId & 0xFF00) >> 8);
		out[offset++] = (byte) (clientId & 0xFF);

		out[offset++] = (byte) ((requestVersion & 0xFF00) >> 8);
		out[offset++] = (byte) (requestVersion & 0xFF);

		// Only the low 16 bits of messageLength fit in this 2-byte field; writeHeader passes the
		// packet size minus the 8-byte request header.
		out[offset++] = (byte) ((messageLength & 0xFF00) >> 8);
		out[offset++] = (byte) (messageLength & 0xFF);
	}

	/**
	 * 
	 * Set Data Header (9th ~ 15th byte)
	 * 
	 * @param clientId
	 * @param lastEventNum last event number; the new event number is bumped if it is equal.
	 * @param data
	 * @param offset
	 * @param msgType message type
	 * @return the event number written
	 */
	public static int setDataHeader(int clientId, int lastEventNum, byte[] data, int offset, byte msgType) {
		data[offset++] = (byte) ((clientId & 0xFF000000) >> 24);
		data[offset++] = (byte) ((clientId & 0xFF0000) >> 16);
		data[offset++] = (byte) ((clientId & 0xFF00) >> 8);
		data[offset++] = (byte) (clientId & 0xFF);

		// Event number: low 16 bits of the current time
		long time = System.currentTimeMillis();
		// Keeps the low 16 bits of the millisecond clock, the same as time & 0xFFFF, so the event
		// number runs from 0 to 65535.
		time = (((time >>> 8) & 0xFF) << 8) | (time & 0xFF);
		int eventNum = (int) time;
		// Two events built in the same millisecond would get equal numbers, so a match with the
		// caller's previous number is bumped by one.
		if (lastEventNum == eventNum) {
			eventNum++;
		}
		data[offset++] = (byte) ((eventNum & 0xFF00) >> 8);
		data[offset++] = (byte) (eventNum & 0xFF);

		data[offset++] = msgType;
		return eventNum;
	}

	/**
	 * XORs length bytes starting at offset with the key, restarting at key[0] after its last byte;
	 * with a 3-byte key and length 5 the key indexes used are 0,1,2,0,1. A null or empty key
	 * leaves data unchanged.
	 */
	public static void encryptData(final byte[] data, final byte[] key, int offset, int length) {
		if (key == null || key.length == 0) {
			return;
		}
		for (int i = 0, k = 0; k < length; i++, offset++, k++) {
			if (i >= key.length) {
				i = 0;
			}
			data[offset] ^= key[i];
		}
	}

	/**
	 * Same repeating-key XOR as encryptData, so applying it to encrypted bytes with the same key
	 * and offset restores them.
	 */
	public static void decryptData(final byte[] data, final byte[] key, final int offset, int length) {
		if (key == null || key.length == 0) {
			return;
		}
		for (int i = 0, k = 0; k < length; i++, k++) {
			if (i >= key.length) {
				i = 0;
			}
			data[k + offset] ^= key[i];
		}
	}

	public static int convertToInt(final byte[] data) {
		return convertToInt(data, 0, 4);
	}

	public static int convertToInt(final byte[] data, final int start, int length) {
		int value = 0;
		// Rejects ranges that run past the array and lengths above 4, which would not fit in an
		// int.
		if (data == null || data.length < start || data.length < start + length || length > 4) {
			throw new IllegalArgumentException();
		}

		for (int i = 0; i < length && i < 4; i++) {
			// Reads big-endian and unsigned, shifting only between bytes: {0x01, 0xFF} gives 0x01,
			// then 0x100, then 0x100 + 255 = 511.
			value += (data[i + start] < 0 ? data[i + start] + BYTE_RANGE : data[i + start]);
			if (i < (length - 1) && i < 3) {
				value = value << 8;
			}

		}
		return value;
	}

	public static short convertToShort(final byte[] data) {
		short value = 0;
		// Accepts exactly two bytes, read big-endian as an unsigned pair and stored in a short.
		if (data == null || data.length != 2) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < 2; i++) {
			value += (data[i] < 0 ? data[i] + BYTE_RANGE : data[i]);
			if (i < 1) {
				value = (short) (value << 8);
			}
		}
		return value;
	}
}

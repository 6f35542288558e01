/*
 * Holds the client id placed in packet headers and the key IetpClient uses to encrypt bodies and
 * decrypt replies. Both the constructor and setClientInfo reject a null or empty key, so every
 * instance holds a non-empty key, and the array is kept as given.
 */
package com.belretra.ietp;

public class IetpClientInfo {

	private int clientId;
	private byte[] key;
	private int keyLength;

	public IetpClientInfo(int clientId, byte[] key) {
		setClientInfo(clientId, key);
	}

	/**
	 * @param clientId
	 *            client id
	 * @param key
	 *            key
	 */
	public void setClientInfo(int clientId, byte[] key) {
		if (key == null) {
			throw new NullPointerException("key must not be null");
		}

		if (key.length == 0) {
			throw new IllegalArgumentException(
					"key length must be greater than 0");
		}

		this.clientId = clientId;
		this.key = key;
		// Cached length; the client treats 0 as no encryption, which validation here never allows.
		this.keyLength = key.length;
	}

	public int getClientId() {
		return this.clientId;
	}

	public byte[] getKey() {
		return this.key;
	}

	/**
	 * @param idx
	 * @return specific byte in the key
	 */
	public byte getKey(int idx) {
		return key[idx];
	}

	public int getKeyLength() {
		return this.keyLength;
	}

	@Override
	public String toString() {
		// Key bytes print unsigned in hex, so id 5 with key {1, -85} gives "client id = 5 , key =
		// { 0x1 0xab }".
		StringBuffer buffer = new StringBuffer();
		buffer.append("client id = ").append(this.clientId);
		buffer.append(" , key = { ");
		if (this.key != null) {
			for (int i = 0; i < key.length; i++) {
				buffer.append("0x")
						.append(Integer.toHexString(key[i] & 0xff)).append(" ");
			}
		} else {
			buffer.append(" null ");
		}
		buffer.append("}");
		return buffer.toString();
	}

}

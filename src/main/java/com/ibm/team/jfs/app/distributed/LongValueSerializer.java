/*
 * Converts a Long to eight big-endian bytes and back, highest byte first; for example, 1 becomes
 * seven zero bytes followed by 01.
 */
package com.ibm.team.jfs.app.distributed;

/**
 * Stores a Long as 8 bytes, big-endian.
 */
public class LongValueSerializer implements IDistributedMap.Serializer<Long, byte[]> {

	@Override
	public byte[] serialize(Long value) {
		long v = value.longValue();
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) v;
			v >>>= 8;
		}
		return bytes;
	}

	/**
	 * @throws IllegalArgumentException if there are fewer than 8 bytes
	 */
	@Override
	public Long deserialize(byte[] bytes) {
		if (bytes == null || bytes.length < 8) {
			throw new IllegalArgumentException("A long needs 8 bytes"); //$NON-NLS-1$
		}
		long v = 0;
		for (int i = 0; i < 8; i++) {
			// The 0xff mask keeps a negative byte from sign-extending into the bits already
			// gathered.
			v = (v << 8) | (bytes[i] & 0xff);
		}
		return Long.valueOf(v);
	}
}

/*
 * Converts an Integer to four big-endian bytes and back; for example, 258 becomes 00 00 01 02.
 */
package com.ibm.team.jfs.app.distributed;

/**
 * Stores an Integer as 4 bytes, big-endian.
 */
public class IntegerValueSerializer implements IDistributedMap.Serializer<Integer, byte[]> {

	@Override
	public byte[] serialize(Integer value) {
		int v = value.intValue();
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	/**
	 * Reads the first 4 bytes.
	 *
	 * @throws IllegalArgumentException if there are fewer than 4
	 */
	@Override
	public Integer deserialize(byte[] bytes) {
		if (bytes == null || bytes.length < 4) {
			throw new IllegalArgumentException("An integer needs 4 bytes"); //$NON-NLS-1$
		}
		// Masking with 0xff stops sign extension, so a byte of -1 adds 255, not -1, before the
		// shift.
		return Integer.valueOf(((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
	}
}

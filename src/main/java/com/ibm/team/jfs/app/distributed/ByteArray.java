/*
 * Wraps a byte array, kept as given and not copied, so that equality and hash codes compare the
 * array's contents rather than its identity.
 */
package com.ibm.team.jfs.app.distributed;

import java.util.Arrays;

/**
 * A byte array held as a value.
 */
public final class ByteArray {

	private final byte[] bytes;

	public ByteArray(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) obj).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}

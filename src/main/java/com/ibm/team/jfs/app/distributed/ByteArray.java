/*
 * Wraps a byte array as is; the constructor and getBytes share the caller's array without copying
 * it.
 */
package com.ibm.team.jfs.app.distributed;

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
}

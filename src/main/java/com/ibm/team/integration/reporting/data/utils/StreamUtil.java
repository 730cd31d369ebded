/*
 * Single-instance helper that buffers a whole stream in memory in 8 KB chunks and decodes it as
 * UTF-8; the stream is closed even when reading fails.
 */
package com.ibm.team.integration.reporting.data.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads streams to the end.
 */
public enum StreamUtil {
	INSTANCE;

	/**
	 * Reads the stream as UTF-8 text and closes it.
	 */
	public String toString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}

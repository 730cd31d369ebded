// Stand-in for the document generator's (RPE) stream helper; not the real library.
package com.ibm.rational.rpe.common.utils;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {
	/**
	 * Closes the stream if there is one, ignoring failures.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}

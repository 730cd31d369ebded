package com.ibm.team.integration.core.common.json;

import java.io.IOException;
import java.io.Writer;

/**
 * An object that writes itself as JSON text.
 */
public interface IJSONSerializable {

	/**
	 * Writes this object as JSON to the writer and flushes it.
	 *
	 * @param writer the target
	 * @param verbose true for indented output, false for compact output
	 */
	void serialize(Writer writer, boolean verbose) throws IOException;
}

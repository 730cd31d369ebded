/*
 * Serializes itself, and JSONArray, through one shared Jackson ObjectMapper, either compact or
 * indented. toString renders the compact form into a string.
 */
package com.ibm.team.integration.core.common.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * A JSON object: a map from names to JSON values, written out in insertion order.
 */
public class JSONObject extends LinkedHashMap<String, Object> implements IJSONSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * AUTO_CLOSE_TARGET is disabled so that writing leaves the caller's writer open; write flushes
	 * it instead.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

	@Override
	public void serialize(Writer writer, boolean verbose) throws IOException {
		write(this, writer, verbose);
	}

	static void write(Object value, Writer writer, boolean verbose) throws IOException {
		if (verbose) {
			MAPPER.writer(SerializationFeature.INDENT_OUTPUT).writeValue(writer, value);
		} else {
			MAPPER.writeValue(writer, value);
		}
		// Flushing is needed because the writer stays open; otherwise buffered output could remain
		// unsent.
		writer.flush();
	}

	static String toString(Object value) {
		StringWriter writer = new StringWriter();
		try {
			write(value, writer, false);
		} catch (IOException e) {
			// A StringWriter does not fail on write, so an IOException here comes from
			// serialization and is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}

	@Override
	public String toString() {
		return toString(this);
	}
}

// Replacement for the maker's JSON library: a map of JSON values, read and written by Jackson.
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * A JSON object. Parsed objects hold JSONObject, JSONArray, String, Long or Double, Boolean and
 * null values.
 */
public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
			.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

	public JSONObject() {
	}

	/**
	 * Reads a JSON object.
	 *
	 * @throws IOException if the text is not a JSON object
	 */
	public static JSONObject parse(Reader reader) throws IOException {
		Object value = MAPPER.readValue(reader, Object.class);
		if (!(value instanceof Map)) {
			throw new IOException("The JSON text is not an object"); //$NON-NLS-1$
		}
		return (JSONObject) convert(value);
	}

	/** Turns the maps and lists Jackson reads into JSONObject and JSONArray, integers into Long. */
	@SuppressWarnings("unchecked")
	static Object convert(Object value) {
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				object.put(entry.getKey(), convert(entry.getValue()));
			}
			return object;
		}
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<Object>) value) {
				array.add(convert(item));
			}
			return array;
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return Long.valueOf(((Number) value).longValue());
		}
		return value;
	}

	static void write(Object value, Writer writer, boolean verbose) throws IOException {
		if (verbose) {
			MAPPER.writer(SerializationFeature.INDENT_OUTPUT).writeValue(writer, value);
		} else {
			MAPPER.writeValue(writer, value);
		}
		writer.flush();
	}

	static String toString(Object value, boolean verbose) {
		StringWriter writer = new StringWriter();
		try {
			write(value, writer, verbose);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}

	/** Writes this object as JSON, indented when verbose. */
	public void serialize(Writer writer, boolean verbose) throws IOException {
		write(this, writer, verbose);
	}

	public String toString(boolean verbose) {
		return toString(this, verbose);
	}

	@Override
	public String toString() {
		return toString(this, false);
	}
}

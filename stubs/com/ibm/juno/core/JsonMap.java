// Replacement for the maker's serialization library: a JSON object map, read by Jackson.
package com.ibm.juno.core;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON object as an ordered map of names to values.
 */
public class JsonMap extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private static final ObjectMapper MAPPER = new ObjectMapper().disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

	public JsonMap() {
	}

	/**
	 * Reads a JSON object.
	 *
	 * @throws IOException if the text is not a JSON object
	 */
	public JsonMap(Reader json) throws IOException {
		Map<String, Object> values = MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {
		});
		if (values != null) {
			putAll(values);
		}
	}

	/**
	 * @return the value under the key as a string, or null if there is none
	 */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}
}

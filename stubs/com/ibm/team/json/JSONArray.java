// Replacement for the maker's JSON library: a list of JSON values, read and written by Jackson.
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array.
 */
public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads a JSON array.
	 *
	 * @throws IOException if the text is not a JSON array
	 */
	public static JSONArray parse(Reader reader) throws IOException {
		Object value = JSONObject.MAPPER.readValue(reader, Object.class);
		if (!(value instanceof List)) {
			throw new IOException("The JSON text is not an array"); //$NON-NLS-1$
		}
		return (JSONArray) JSONObject.convert(value);
	}

	public void serialize(Writer writer, boolean verbose) throws IOException {
		JSONObject.write(this, writer, verbose);
	}

	public String toString(boolean verbose) {
		return JSONObject.toString(this, verbose);
	}

	@Override
	public String toString() {
		return JSONObject.toString(this, false);
	}
}

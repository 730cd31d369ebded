/*
 * Lets a list of JSON values write itself as JSON by passing itself to JSONObject's shared
 * serialization, so arrays and objects are formatted the same way.
 */
package com.ibm.team.integration.core.common.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A JSON array of JSON values.
 */
public class JSONArray extends ArrayList<Object> implements IJSONSerializable {

	private static final long serialVersionUID = 1L;

	@Override
	public void serialize(Writer writer, boolean verbose) throws IOException {
		JSONObject.write(this, writer, verbose);
	}

	@Override
	public String toString() {
		return JSONObject.toString(this);
	}
}

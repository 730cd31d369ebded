/*
 * Collects query result rows into a SPARQL-results-style JSON object with head.vars and
 * results.bindings, and falls back to plain text lines once any written object is not a Map. Each
 * write first records the object's string in the inherited text list. A Map row then adds its keys
 * to vars and one binding per row, with each value tagged "uri" if it parses as an absolute URI
 * and "literal" otherwise. When json becomes null, through a non-Map write or a JSON error,
 * content type and flush defer to the plain-text parent, and nothing here rebuilds it. Static
 * helpers turn a bindings object back into maps keyed by one variable's values.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs.query;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ResultsJson extends TextPlain {
	private static Log logger = LogFactory.getLog(ResultsJson.class);
	
	/**
	 * Starts empty, and setup adds the template keys on the first Map row. A null value marks the
	 * switch to plain-text output, and subclasses test it too.
	 */
	protected JSONObject json = new JSONObject();
	
	@Override
	public String getContentType(){
		if(json != null){
			return GremlinConneg.contentTypeResultsJson;
		}
		return super.getContentType();
	}
		
	@Override
	public void flush(OutputStream out) throws IOException{
		if(json == null){
			super.flush(out);
			return;
		}
		
		try {
			// JSONException is wrapped so callers of flush only handle IOException.
			json.write(out);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void write(Object o){
		// The parent records every object first, so the text list always holds all rows and the
		// plain-text fallback can print them even after JSON was dropped.
		super.write(o);
		if (o instanceof Map){
			if(json == null) return;
			
			final Map<?, ?> m = (Map<?, ?>) o;
			add(m);
		}
		else{
			// One non-Map object switches the whole result to text. For example, two Map rows
			// followed by a String flush as three text lines.
			json = null;
		}
	}

	/**
	 * Add a map to the json object
	 */
	private void add(final Map<?, ?> m) {
		if(json == null) return;
		
		try {
			// Runs on every row but only adds keys that are missing, so the first call builds the
			// template and later calls change nothing.
			setup();
			
			// add vars to header
			final JSONArray vars = json.getJSONObject("head").getJSONArray("vars");
			for (Object k : m.keySet()){
				String key = k.toString();
				// The contains check keeps vars unique in first-seen order. Rows with keys {a,b}
				// and then {b,c} give vars [a,b,c].
				if (!vars.contains(key)) vars.add(key);
			}
			
			// add bindings
            JSONObject data = new JSONObject();
			for(Map.Entry<?, ?> e : m.entrySet()){
				String key = e.getKey().toString();
				String value = e.getValue().toString();
				
				JSONObject v = new JSONObject();
				v.put("type", isUri(value)?"uri":"literal");
				v.put("value", value);
				
				data.put(key, v);
			}
			JSONArray bindings = json.getJSONObject("results").getJSONArray("bindings");
            bindings.add(data);
			
		} catch (JSONException e) {
			// After a failure, later writes only feed the text list, so the output becomes plain
			// text.
			json = null;
			logger.error("Failed to create json", e);
		}
	}
		
	/**
	 * Setup template json object
	 */
	private void setup() throws JSONException{
		if(json == null) return;
		
		if (!json.containsKey("head")){
			JSONObject head = new JSONObject();
			json.put("head", head);
		}
		JSONObject head = json.getJSONObject("head");
		
		if (!head.containsKey("vars")){
			JSONArray vars = new JSONArray();
			head.put("vars", vars);
		}
			
		if (!json.containsKey("results")){
			JSONObject results = new JSONObject();
			json.put("results", results);
		}
		JSONObject results = json.getJSONObject("results");

		
		if (!results.containsKey("bindings")){
			JSONArray bindings = new JSONArray();
			results.put("bindings", bindings);
		}

	}
	
	/**
	 * Determine if a value is a URI
	 */
	private static boolean isUri(String value){
		try {
			// Absolute means the string has a scheme. A string that fails URI parsing, such as one
			// containing a space, is treated as a literal.
			return new URI(value).isAbsolute();
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	/**
	 * Return the constructed json object, or an empty template if none was built
	 */
	JSONObject toJson() throws DatasetProviderException{
		// Returns the live field, not a copy. When JSON was dropped it builds a fresh empty
		// template and leaves the field null.
		if(json != null) return json;
		
		try {
			
			JSONObject json = new JSONObject();
			
			JSONObject head = new JSONObject();
			json.put("head", head);
			
			JSONArray vars = new JSONArray();
			head.put("vars", vars);
			
			JSONObject results = new JSONObject();
			json.put("results", results);
			
			JSONArray bindings = new JSONArray();
			results.put("bindings", bindings);
			
			return json;
		} catch (JSONException e) {
			throw new DatasetProviderException(e);
		}
	}
	
	/**
	 * Transform json to map
	 */
	public static Map<String, String> toMap(final JSONObject json, final String key, final String value){
		// Any JSONException while reading the bindings gives null rather than a partial map.
		if (key == null || key.isEmpty()) throw new IllegalArgumentException("key can not be null or empty");
		if (value == null || value.isEmpty()) throw new IllegalArgumentException("value can not be null or empty");

		final Map<String, String> map = new HashMap<String, String>();
		try {
			final JSONArray bindings = json.getJSONObject("results").getJSONArray("bindings");
			for (int i = 0; i < bindings.size(); i++){
				final JSONObject obj = bindings.getJSONObject(i);
				// If two rows share a key value, the later one wins. Rows (x=1,y=a) and (x=1,y=b)
				// give {1=b}.
				map.put(obj.getJSONObject(key).getString("value"), obj.getJSONObject(value).getString("value"));
			}
		} catch (final JSONException e) {
			return null;
		}
		return map;
	}

	/**
	 * Transform json to map of lists
	 */
	public static Map<String, List<String>> toMapList(final JSONObject json, final String key, final String value){
		if (key == null || key.isEmpty()) throw new IllegalArgumentException("key can not be null or empty");
		if (value == null || value.isEmpty()) throw new IllegalArgumentException("value can not be null or empty");

		final Map<String, List<String>> map = new HashMap<String, List<String>>();
		try {
			final JSONArray bindings = json.getJSONObject("results").getJSONArray("bindings");
			for (int i = 0; i < bindings.size(); i++){
				final JSONObject obj = bindings.getJSONObject(i);
				final String keyObj = obj.getJSONObject(key).getString("value");
				final String valueObj = obj.getJSONObject(value).getString("value");

				// Unlike toMap, this keeps every value in binding order. The same rows give
				// {1=[a,b]}.
				if (!map.containsKey(keyObj)) map.put(keyObj, new ArrayList<>());

				map.get(keyObj).add(valueObj);
			}
		} catch (final JSONException e) {
			return null;
		}
		return map;
	}
}

/*
 * HttpParams backed by a ConcurrentHashMap; because that map rejects null values, setParameter
 * turns a null into a removal rather than an error.
 */
package com.ibm.team.jfs.app.http.internal.params;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.params.AbstractHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Request parameters kept in a map. The REST container passes the servlet request, the HTTP
 * client and the query parameters of a request to a service this way. A null value removes the
 * parameter.
 */
@SuppressWarnings("deprecation")
public class BasicHttpParamsMap extends AbstractHttpParams {

	private final Map<String, Object> parameters = new ConcurrentHashMap<String, Object>();

	@Override
	public Object getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public HttpParams setParameter(String name, Object value) {
		if (value == null) {
			parameters.remove(name);
		} else {
			parameters.put(name, value);
		}
		return this;
	}

	@Override
	public boolean removeParameter(String name) {
		// True only if the name was present.
		return parameters.remove(name) != null;
	}

	@Override
	public HttpParams copy() {
		BasicHttpParamsMap copy = new BasicHttpParamsMap();
		// Copies the entries into a new map; the parameter objects themselves are shared, not
		// copied.
		copy.parameters.putAll(parameters);
		return copy;
	}

	@Override
	public Set<String> getNames() {
		// A read-only view of the live key set, so names added or removed later show through it.
		return Collections.unmodifiableSet(parameters.keySet());
	}
}

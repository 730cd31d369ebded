package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A field holding a map with String keys: each entry is one statement whose property is the
 * field property followed by "#" and the URL-encoded key.
 */
public abstract class AbstractMapField<V> extends AbstractField {

	private final String prefix;

	AbstractMapField(Resource entity, Resource type, String name) {
		super(entity, type, name);
		this.prefix = p.getURI() + "#"; //$NON-NLS-1$
	}

	abstract V getValue(RDFNode node);

	/**
	 * Replaces the value stored under property; null removes it.
	 */
	abstract void setValue(Property property, V value);

	Property keyProperty(String key) {
		try {
			return ResourceFactory.createProperty(prefix + URLEncoder.encode(key, "UTF-8")); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns a copy of the stored entries; an absent field gives an empty map.
	 */
	public Map<String, V> get() {
		Map<String, V> map = new HashMap<String, V>();
		for (Statement stmt : s.listProperties().toList()) {
			String uri = stmt.getPredicate().getURI();
			if (uri.startsWith(prefix)) {
				try {
					map.put(URLDecoder.decode(uri.substring(prefix.length()), "UTF-8"), getValue(stmt.getObject())); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return map;
	}

	/**
	 * Replaces the stored entries; null clears the field.
	 */
	public void set(Map<String, V> map) {
		for (String key : get().keySet()) {
			if (map == null || !map.containsKey(key)) {
				setValue(keyProperty(key), null);
			}
		}
		if (map != null) {
			for (Map.Entry<String, V> e : map.entrySet()) {
				setValue(keyProperty(e.getKey()), e.getValue());
			}
		}
	}
}

/*
 * Stores a map on one resource by giving each key its own property, built by keyProperty and
 * decoded back by get. Subclasses only decide how a value becomes a node and how the statement for
 * one key is replaced. Both get and set rebuild their view from the model on each call, so the
 * field caches nothing.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * A field holding a map with String keys: each entry is one statement whose property is the
 * field property followed by "#k" and the key's UTF-8 bytes in hex, so that the property always
 * ends in a valid local name (a URL-encoded key such as a namespace URI ending in %23 does not).
 */
public abstract class AbstractMapField<V> extends AbstractField {

	private final String prefix;

	AbstractMapField(Resource entity, Resource type, String name) {
		super(entity, type, name);
		// All entry properties share this prefix, and get uses it to pick this field's statements
		// out of all the properties of s.
		this.prefix = p.getURI() + "#k"; //$NON-NLS-1$
	}

	abstract V getValue(RDFNode node);

	/**
	 * Replaces the value stored under property; null removes it.
	 */
	abstract void setValue(Property property, V value);

	Property keyProperty(String key) {
		// Example: key "a" encodes to the UTF-8 byte 0x61, giving property prefix + "61".
		return ResourceFactory.createProperty(prefix + Hex.encodeHexString(key.getBytes(StandardCharsets.UTF_8)));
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
					map.put(new String(Hex.decodeHex(uri.substring(prefix.length())), StandardCharsets.UTF_8), getValue(stmt.getObject()));
				} catch (DecoderException e) {
					// keyProperty always writes a hex suffix, so a suffix that is not valid hex
					// ends the read with IllegalStateException.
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
		// Keys absent from the new map are removed first, then every entry is written, so a null
		// value in map also clears its key.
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

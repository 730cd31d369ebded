/*
 * Keeps a set of values as separate statements under one property. get rebuilds the set from the
 * model on each call, and add, remove and set work through the subclass hooks addValue and
 * removeValue. Nulls are never stored.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

import java.util.HashSet;
import java.util.Set;

/**
 * A field holding a set of values, one statement per element.
 */
public abstract class AbstractSetField<T> extends AbstractField {

	AbstractSetField(Resource entity, Resource type, String name) {
		super(entity, type, name);
	}

	abstract T getValue(RDFNode node);

	abstract void addValue(T value);

	abstract void removeValue(T value);

	/**
	 * Returns a copy of the stored elements; an absent field gives an empty set.
	 */
	public Set<T> get() {
		Set<T> values = new HashSet<T>();
		for (Statement stmt : s.listProperties(p).toList()) {
			values.add(getValue(stmt.getObject()));
		}
		return values;
	}

	public void add(T value) {
		// contains re-reads the model, which keeps a value from being stored twice.
		if (value != null && !contains(value)) {
			addValue(value);
		}
	}

	public void remove(T value) {
		if (value != null) {
			removeValue(value);
		}
	}

	public boolean contains(T value) {
		return get().contains(value);
	}

	/**
	 * Replaces the stored elements; null clears the field.
	 */
	public void set(Set<T> values) {
		// Every current element is removed before the new ones are added, so set(null) or an empty
		// set leaves the field empty.
		for (T old : get()) {
			removeValue(old);
		}
		if (values != null) {
			for (T value : values) {
				if (value != null) {
					addValue(value);
				}
			}
		}
	}
}

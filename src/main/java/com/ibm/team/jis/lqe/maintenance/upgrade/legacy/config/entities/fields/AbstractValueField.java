/*
 * Reads and writes a single statement of property p on s; subclasses convert between the value and
 * its RDF node.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

/**
 * A field holding at most one value; get() gives null when the value is absent and set(null)
 * clears it.
 */
public abstract class AbstractValueField<T> extends AbstractField {

	AbstractValueField(Resource entity, Resource type, String name) {
		super(entity, type, name);
	}

	abstract T getValue(RDFNode node);

	abstract RDFNode toNode(T value);

	public T get() {
		Statement stmt = s.getProperty(p);
		return stmt == null ? null : getValue(stmt.getObject());
	}

	public void set(T value) {
		// Removing every statement of p first keeps at most one value, even if the model held
		// several.
		s.removeAll(p);
		if (value != null) {
			s.addProperty(p, toNode(value));
		}
	}
}

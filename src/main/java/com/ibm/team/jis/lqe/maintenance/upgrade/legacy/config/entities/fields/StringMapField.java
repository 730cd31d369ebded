/*
 * Map field with string values: each key's property holds one plain string literal.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

/**
 * Map field whose values are plain string literals.
 */
public class StringMapField extends AbstractMapField<String> {

	public StringMapField(Resource entity, Resource type, String name) {
		super(entity, type, name);
	}

	@Override
	String getValue(RDFNode node) {
		return node.asLiteral().getString();
	}

	@Override
	void setValue(Property property, String value) {
		// Clearing the key's statements first keeps one value per key; a null value leaves the key
		// removed.
		s.removeAll(property);
		if (value != null) {
			s.addProperty(property, value);
		}
	}
}

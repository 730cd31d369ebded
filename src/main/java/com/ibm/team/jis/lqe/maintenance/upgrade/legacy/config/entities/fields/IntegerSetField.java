/*
 * Integer set field: each element is one statement of p whose object is a typed literal.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * The implementation of a set field of Integer elements, stored as typed literals.
 */
public class IntegerSetField extends AbstractSetField<Integer> {

	public IntegerSetField(Resource entity, Resource type, String name) {
		super(entity, type, name);
	}

	@Override
	Integer getValue(RDFNode node) {
		return Integer.valueOf(node.asLiteral().getInt());
	}

	@Override
	void addValue(Integer value) {
		s.addProperty(p, ResourceFactory.createTypedLiteral(value));
	}

	@Override
	void removeValue(Integer value) {
		// Removes only the statement whose object equals the typed literal that addValue would
		// write, so a value stored with another datatype or lexical form is not matched.
		s.getModel().remove(s, p, ResourceFactory.createTypedLiteral(value));
	}
}

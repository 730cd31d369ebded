/*
 * Integer field: reads a literal with getInt and writes a typed literal built from the Integer.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * A single Integer value stored as a literal.
 */
public class IntegerField extends AbstractValueField<Integer> {

	public IntegerField(Resource entity, Resource type, String name) {
		super(entity, type, name);
	}

	@Override
	Integer getValue(RDFNode node) {
		// The int from getInt is boxed to Integer; the object must be a literal.
		return node.asLiteral().getInt();
	}

	@Override
	RDFNode toNode(Integer value) {
		return ResourceFactory.createTypedLiteral(value);
	}
}

/*
 * Boolean field: reads the literal's boolean value and writes a typed literal whose datatype Jena
 * infers from the Boolean class.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * A single Boolean value stored as a literal.
 */
public class BooleanField extends AbstractValueField<Boolean> {

	public BooleanField(Resource entity, Resource type, String name) {
		super(entity, type, name);
	}

	@Override
	Boolean getValue(RDFNode node) {
		// The object must be a literal for asLiteral to succeed.
		return node.asLiteral().getBoolean();
	}

	@Override
	RDFNode toNode(Boolean value) {
		return ResourceFactory.createTypedLiteral(value);
	}
}

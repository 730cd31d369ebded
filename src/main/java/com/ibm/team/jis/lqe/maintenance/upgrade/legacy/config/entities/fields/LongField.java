/*
 * Long field: reads the literal with getLong and writes a typed literal built from the Long.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * A single Long value stored as a literal.
 */
public class LongField extends AbstractValueField<Long> {

	public LongField(Resource entity, Resource type, String name) {
		super(entity, type, name);
	}

	@Override
	Long getValue(RDFNode node) {
		// The object must be a literal; the long is boxed to Long.
		return node.asLiteral().getLong();
	}

	@Override
	RDFNode toNode(Long value) {
		return ResourceFactory.createTypedLiteral(value);
	}
}

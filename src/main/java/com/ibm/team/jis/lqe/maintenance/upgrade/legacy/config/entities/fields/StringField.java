/*
 * String field: reads the literal's lexical form and writes a plain literal with no datatype or
 * language tag.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * A single String value stored as a literal.
 */
public class StringField extends AbstractValueField<String> {

	public StringField(Resource entity, Resource type, String name) {
		super(entity, type, name);
	}

	@Override
	String getValue(RDFNode node) {
		// A typed literal is also read by its lexical form.
		return node.asLiteral().getString();
	}

	@Override
	RDFNode toNode(String value) {
		return ResourceFactory.createPlainLiteral(value);
	}
}

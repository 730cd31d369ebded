/*
 * Maps a set field's String elements to RDF literals: nodes are read back as literal strings, and
 * values are added to or removed from s under p as plain literals.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
The implementation of a set field of String elements.
 */
public class StringSetField extends AbstractSetField<String>{

	public StringSetField(Resource entity, Resource type, String name) {
		super(entity, type, name);
	}

	@Override
	String getValue(RDFNode node) {
		// Jena's asLiteral throws if the node is not a literal.
		return node.asLiteral().getString();
	}

	@Override
	void addValue(String value) {
		s.addProperty(p, value);		
	}


	@Override
	void removeValue(String value) {
		s.getModel().remove(s, p, ResourceFactory.createPlainLiteral(value));
	}

}

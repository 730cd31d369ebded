/*
 * Reads one property value from an RDF resource with Jena, giving null when the resource has no
 * statement for that property. A boolean reader is built on top of it and falls back to a default
 * whenever no usable literal is found.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

public class ModelUtils {
	
	public static RDFNode getObjectValue(Resource subj, Property prop) {
		Statement statement = subj.getProperty(prop);
		if (statement == null)
			return null;
		return statement.getObject();
	}
	
	public static boolean getBooleanValue(Resource subj, Property prop) {
		return getBooleanValue(subj, prop, false);
	}
	
	public static boolean getBooleanValue(Resource subj, Property prop, boolean defaultValue) {
		RDFNode object = getObjectValue(subj, prop);
		if (object == null)
			return defaultValue;
		if (object instanceof Literal)
			return Boolean.parseBoolean(((Literal)object).getString());
		// A resource or blank-node object is not a literal and yields the default.
		return defaultValue;
	}
}

// Stand-in for the document generator's (RPE) data schema of a template; not the real library.
package com.ibm.rational.rpe.common.dataset;

import org.eclipse.xsd.XSDSchema;

/**
 * An XML schema added to a template; the parsed schema is only there while the template is built.
 */
public class ModelSchema {
	private final String id;
	private final String name;
	private final String type;
	private final XSDSchema schema;

	public ModelSchema(String id, String name, String type, XSDSchema schema) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.schema = schema;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public XSDSchema getSchema() {
		return schema;
	}
}

// Stand-in for the document generator's (RPE) specification part; not the real library.
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.utils.PropertyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A template of a specification: its properties ("path" is the template file), its data sources
 * in the order the template declares them, and its variables.
 */
public class RPETemplate {
	private final List<Property> properties = new ArrayList<Property>();
	private final List<RPEDataSource> dataSources = new ArrayList<RPEDataSource>();
	private final List<RPEVariable> variables = new ArrayList<RPEVariable>();

	public Property getProperty(String name) {
		return PropertyUtils.findPropertyDeep(properties, name);
	}

	public void addProperty(Property property) {
		properties.add(property);
	}

	public List<Property> getProperties() {
		return properties;
	}

	public List<RPEDataSource> getDataSources() {
		return dataSources;
	}

	public List<RPEVariable> getVariables() {
		return variables;
	}
}

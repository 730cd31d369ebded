// Stand-in for the document generator's (RPE) specification part; not the real library.
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.utils.PropertyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of a data source of a template: "name", "URI", "cookies", "extra headers".
 */
public class RPEDataSource {
	private final List<Property> properties = new ArrayList<Property>();

	public Property getProperty(String name) {
		return PropertyUtils.findPropertyDeep(properties, name);
	}

	public void addProperty(Property property) {
		properties.add(property);
	}

	public List<Property> getProperties() {
		return properties;
	}
}

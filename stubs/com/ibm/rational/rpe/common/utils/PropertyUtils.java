// Stand-in for the document generator's (RPE) property helper; not the real library.
package com.ibm.rational.rpe.common.utils;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;

import java.util.List;

public class PropertyUtils {
	public static Property makeProperty(String name, String type, String value) {
		return new Property(name, new Value(type, value));
	}

	/**
	 * The first property of the list with the name, or null.
	 */
	public static Property findPropertyDeep(List<Property> properties, String name) {
		if (properties != null) {
			for (Property property : properties) {
				if (property.getName().equals(name)) {
					return property;
				}
			}
		}
		return null;
	}
}

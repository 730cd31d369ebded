package com.ibm.team.integration.reporting.model.beans;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;

import java.util.Map;

/**
 * The service document of the application: its title, description and owner.
 */
public class ServiceBean extends ResourceBean {

	public ServiceBean(String title, String description, String creatorURL) {
		super(title, description, creatorURL);
	}

	public ServiceBean(Map<String, Object> attributes) {
		super(attributes);
		populateFromMap(attributes);
	}

	@Override
	protected void populateFromMap(Map<String, Object> attributes) {
		for (Map.Entry<String, Object> e : attributes.entrySet()) {
			String key = e.getKey();
			Object value = e.getValue();
			String s = value instanceof XSDDateTime ? value.toString() : value instanceof String ? (String) value : null;
			if (s == null) {
				continue;
			}
			if ("title".equals(key)) {
				title = s;
			} else if ("description".equals(key)) {
				description = s;
			} else if ("creator".equals(key)) {
				creator = s;
			} else if ("created".equals(key)) {
				created = s;
			} else if ("modified".equals(key)) {
				modified = s;
			} else if ("modifiedBy".equals(key)) {
				modifiedBy = s;
			}
		}
	}
}

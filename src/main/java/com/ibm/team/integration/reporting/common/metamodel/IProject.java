/*
 * Describes a project by id, name, project types, locale display name, configuration support level
 * and components.
 */
package com.ibm.team.integration.reporting.common.metamodel;

import java.util.List;
import java.util.Locale;

public interface IProject {
	String getId();
	String getName();

	void setName(String name);
	List<String> getProjectTypes();
	String getProjectTypesAsString();
	void addProjectType(String name);
	String getDisplayName(Locale locale);

	ConfigSupport getConfigSupport();
	void setConfigSupport(ConfigSupport configSupport);
	List<Component> getComponents();
	
	/**
	 * Plain name and id pair kept in public mutable fields, stored as passed without checks.
	 */
	public static class Component {
		public String name;
		public String id;
		
		public Component(String name, String id) {
			this.name = name;
			this.id = id;
		}
	}

	public enum ConfigSupport  {
		Config, NonConfig, Compatible, Hide;
	};
}

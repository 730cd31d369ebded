/*
 * Represents a project identified only by its id, with a changeable name, a configuration-support
 * setting, a set of normalized project types and an optional map of components. Class or domain
 * names passed to the constructor or to addProjectType go through
 * convertClassNameOrDomainNameToTypeName, and unrecognized names are dropped. The type set feeds
 * getProjectTypesAsString, getDisplayName and toString, and an empty set shows as unknown. Because
 * equals and hashCode use only the id, name, types and components have no effect on map or set
 * membership.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Class which implements the IProject interface
 *
 */
public class Project implements IProject {

	private String id;
	private String name;
	/**
	 * Adding the same type twice keeps one entry, and the HashSet gives no fixed order to the
	 * joined strings built from it.
	 */
	private Set<String> projectTypes = new HashSet<String>();
	private ConfigSupport configSupport;
	/**
	 * Keyed by component id and created on the first valid addComponent call, so it stays null
	 * until then.
	 */
	private Map<String, Component> components = null;
	
	/**
	 * Constructor
	 * @param id the Project id
	 * @param name the project name
	 * @param classOrDomainName String if available
	 */
	public Project(String id, String name, String classOrDomainName) {
		// Delegates with Compatible as the default configuration support.
		this(id, name, classOrDomainName, ConfigSupport.Compatible);
	}

	/**
	 * Constructor
	 * @param id the Project id
	 * @param name the project name
	 * @param classOrDomainName String if available
	 * @param configSupport are Configurations supported
	 */
	public Project(String id, String name, String classOrDomainName, ConfigSupport configSupport) {
		// The id is required because equals and hashCode dereference it.
		if (id == null) {
			throw new NullPointerException("null id");
		}
		this.id = id;
		this.name = name;
		// A null argument falls back to Compatible here, but setConfigSupport stores whatever it
		// is given, null included.
		this.configSupport = (configSupport != null) ? configSupport : ConfigSupport.Compatible;
		if (classOrDomainName != null) {
			// An unrecognized name converts to null and adds no type.
			String projectType = convertClassNameOrDomainNameToTypeName(classOrDomainName);
			if (projectType != null) {
				this.projectTypes.add(projectType);
			}
		}
	}

	/**
	 * Get the project id
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * Get the Project name
	 */
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the config support
	 */
	@Override
	public ConfigSupport getConfigSupport() {
		return configSupport;
	}

	public void setConfigSupport(ConfigSupport configSupport) {
		this.configSupport = configSupport;
	}

	/**
	 * Get the projects types
	 */
	@Override
	public List<String> getProjectTypes() {
		// Returns a new list on each call, so changing it leaves the internal set unchanged.
		List<String> types = new ArrayList<String>();
		types.addAll(this.projectTypes);
		return types;
	}

	/**
	 * Get the project types as a string
	 */
	@Override
	public String getProjectTypesAsString() {
		StringBuilder buf = new StringBuilder();
		// With two types the result is comma-joined without spaces, such as "A,B" in hash-set
		// order; with none it is the unknown-type constant.
		if (this.projectTypes.size() != 0) {
			for (String projectType : this.projectTypes) {
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(projectType);
			}
		} else {
			buf.append(QueryBuilderConstants.PROJECT_TYPE_UNKNOWN);
		}
		return buf.toString();
	}

	/**
	 * Add a project type
	 * @param classOrDomainName
	 */
	public void addProjectType(String classOrDomainName) {
		if (classOrDomainName != null) {
			String projectType = convertClassNameOrDomainNameToTypeName(classOrDomainName);
			if (projectType != null) {
				this.projectTypes.add(projectType);
			}
		}
	}

	/**
	 * Get the Project name followed by its localized project types
	 */
	@Override
	public String getDisplayName(Locale locale) {
		// The name must be non-null here, since the StringBuilder(String) constructor throws on
		// null.
		StringBuilder displayName = new StringBuilder(this.name).append(" - ");
		if (projectTypes.size() != 0) {
			boolean addSeparator = false;
			for (String projectType : projectTypes) {
				if (addSeparator) {
					displayName.append(", ");
				}
				// Used for any type that matches none of the five constants below.
				String key = "WebUI_Project_Unknown";
				
				if (projectType.equals(QueryBuilderConstants.PROJECT_TYPE_AM)) {
					key = "WebUI_Project_AM";
				} else if (projectType.equals(QueryBuilderConstants.PROJECT_TYPE_CM)) {
					key = "WebUI_Project_CM";
				} else if (projectType.equals(QueryBuilderConstants.PROJECT_TYPE_QM)) {
					key = "WebUI_Project_QM";
				} else if (projectType.equals(QueryBuilderConstants.PROJECT_TYPE_RM)) {
					key = "WebUI_Project_RM";
				} else if (projectType.equals(QueryBuilderConstants.PROJECT_TYPE_GC)) {
					key = "WebUI_Project_GC";
				} 
				
				String xlatedType = SGSMessages.getClientString(key, locale);
				displayName.append(xlatedType);
				addSeparator = true;
			}
		} else {
			displayName.append(SGSMessages.getClientString("WebUI_Project_Unknown", locale));
		}
		return displayName.toString();
	}

	/**
	 * Convert a class name or domain name to a Project type
	 */
	public static String convertClassNameOrDomainNameToTypeName(String classOrDomainName) {
		// The first match wins, in the order AM, CM, QM, RM, GC; each test accepts either a prefix
		// equal to the type constant or a domain suffix. For example, a URI ending in "/qm#"
		// returns PROJECT_TYPE_QM, and the global configuration type matches "/config#". The input
		// must be non-null because startsWith is called on it; both callers check for null first.
		if (classOrDomainName.startsWith(QueryBuilderConstants.PROJECT_TYPE_AM) || classOrDomainName.endsWith("/am#")) {
			return QueryBuilderConstants.PROJECT_TYPE_AM;			
		} else if (classOrDomainName.startsWith(QueryBuilderConstants.PROJECT_TYPE_CM) || classOrDomainName.endsWith("/cm#")) {
			return QueryBuilderConstants.PROJECT_TYPE_CM;			
		} else if (classOrDomainName.startsWith(QueryBuilderConstants.PROJECT_TYPE_QM) || classOrDomainName.endsWith("/qm#")) {
			return QueryBuilderConstants.PROJECT_TYPE_QM;			
		} else if (classOrDomainName.startsWith(QueryBuilderConstants.PROJECT_TYPE_RM) || classOrDomainName.endsWith("/rm#")) {
			return QueryBuilderConstants.PROJECT_TYPE_RM;			
		} else if (classOrDomainName.startsWith(QueryBuilderConstants.PROJECT_TYPE_GC) || classOrDomainName.endsWith("/config#")) {
			return QueryBuilderConstants.PROJECT_TYPE_GC;			
		} else 
			return null;
	}

	/**
	 * Add a component to a Project
	 */
	public void addComponent(String compName, String compId) {
		if ((compName != null) && (compId != null)) {
			if (components == null) {
				components = new HashMap<String, Component>();
			}
			// A duplicate id is ignored, so the first name given for that id is kept.
			if (!components.keySet().contains(compId)) {
				components.put(compId, new Component(compName, compId));
			}
		}	
	}
	
	/**
	 * Get the project components
	 */
	@Override
	public List<Component> getComponents() {
		// Returns null, not an empty list, when no component was ever added.
		List<Component> compList = null;
		if (components != null) {
			compList = new ArrayList<Component>(components.size());
			compList.addAll(components.values());
			// Builds and sorts a fresh list by component name on each call; names are non-null
			// because addComponent rejects null.
			Collections.sort(compList, new Comparator<Component>() {
				@Override
				public int compare(Component c1, Component c2) {
					return c1.name.compareTo(c2.name);
				}				
			});
		}	
		return compList;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof Project) {
			// Compares ids only, matching hashCode below.
			return id.equals(((Project) other).getId());
		}
		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// String.valueOf lets a null name print as "null" instead of throwing.
		return new StringBuilder(String.valueOf(getName())).append(" (").append(getId()).append(") ")
				.append(" types=").append(getProjectTypesAsString())
				.append("  ConfigSupport=").append(getConfigSupport())
				.toString();
	}

}

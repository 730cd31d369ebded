/*
 * Decides how a query resource is limited to project areas. initialize keeps only the selected
 * project URIs whose project types meet the metamodel's required types. It then picks the property
 * path from the resource to a project area: through a configuration's component, through a
 * metric's indirect property, directly through process:projectArea, or no path for version
 * resources and generic OSLC resources. getScopingType combines whether projects were selected,
 * how many were valid and whether a path exists into one ProjectScopingType, which subclasses read
 * together with the URIs and properties.
 */
package com.ibm.team.integration.reporting.model.qb;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.model.filters.LimitScopeFilterItem;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class QB_ProjectScope extends QB_Expression {

	protected static final String PROJECT_AREA_URI="_paUri";
	protected static final String RELATED_RES_URI="_paRelated";

	/**
	 * Chosen by getScopingType: None when there is no project property or the resource is
	 * NotExists, Archived when no projects were selected, NoProjects when projects were selected
	 * but none matched, and DoScoping otherwise.
	 */
	protected enum ProjectScopingType { None, Archived, NoProjects, DoScoping }
	
	private QB_Resource			resource;
	/**
	 * Filled by initialize with the URIs of selected projects whose types pass the check.
	 */
	private List<String> 		validProjectUris=new ArrayList<String>();
	private boolean				projectsWereSelected;
	private IMetaProperty 		resourceProperty=null;
	private IMetaProperty 		relatedResourceProperty=null;
	
	public QB_ProjectScope(QB_GlobalData globalData) {
		super(globalData);
	}

	public boolean initialize(QB_Resource inResource, QueryBuilderParser_QB.QB_ProjectList projects, ReportFilterItems dynamicFilters) {

		resource=inResource;
		// True only for a non-null, non-empty project list; it makes the expression Required
		// instead of Optional and drives the scoping type.
		projectsWereSelected=((projects!=null) && (projects.size()>0));
		
		// Reset so that a resource with no project-area path ends with both properties null.
		resourceProperty=null;
		relatedResourceProperty=null;

		IMetaType resourceMetaType=resource.getMetaType();
		String resourceDomainId=resource.getDomainId();
		Set<String> requiredProjectTypes=resourceMetaType.getMetaModel().getRequiredProjectTypes();

		if (projects!=null) {
			projects_for: for (String projectUri: projects.keySet()) {
				IProject project=projects.get(projectUri);
				// A project is accepted without a type check when its details are missing or when
				// the required types include PROJECT_TYPE_ANY.
				if ((project==null) || (requiredProjectTypes.contains(QueryBuilderConstants.PROJECT_TYPE_ANY))) {
					// Either all project types are valid or no project details are available
					validProjectUris.add(projectUri);
				}
				else {
					List<String> projectTypes=project.getProjectTypes();
					if (project.getConfigSupport().equals(IProject.ConfigSupport.Config)) {
						// Projects with configuration support also count as PROJECT_TYPE_GC, so a
						// metamodel that requires that type accepts them.
						projectTypes.add(QueryBuilderConstants.PROJECT_TYPE_GC);	// Add a special type for all global configuration projects
					}
					for (String projectType: projectTypes) {
						if (requiredProjectTypes.contains(projectType)) {
							validProjectUris.add(projectUri);
							// Moves on to the next project at the first matching type, so types
							// [B, A] against required {A} add the URI once.
							continue projects_for;
						}
					}
				}
			}
		}

		IMetaType configuration=getMetaType("oslc_config:Configuration");
		setExpressionType(this.projectsWereSelected ? QB_ExpressionType.Required : QB_ExpressionType.Optional);

		// For a configuration or any of its subtypes, scoping goes through oslc_config:component,
		// and the project area is read from the component's type.
		if ( (configuration!=null) && ((resourceMetaType.equals(configuration)==true) || (resourceMetaType.getAllSuperTypes().contains(configuration)==true)) ) {
			resourceProperty=resourceMetaType.getPropertyForShortId("oslc_config:component",null);
			if (resourceProperty!=null) {
				relatedResourceProperty=resourceProperty.getType().getPropertyForShortId("process:projectArea",null);
			}
		}
		else if ( (resourceDomainId.equals("oslc_config:VersionResource")) || (resourceDomainId.equals("oslc:Resource")) || (resourceDomainId.equals("oslc:Reference")) ) {
			// These resource types are not scoped by project area
		}
		else if (inResource.isMetricType()) {
			// Metric resources look up the project-area property by its full URI, scope through
			// the indirect property that holds it, and read the metric project area on that
			// property's type.
			IMetaProperty tempProperty=resourceMetaType.getProperty("http://jazz.net/ns/lqe/metric#projectArea", null);
			if (tempProperty!=null) {
				resourceProperty=getIndirectProperty(resourceMetaType,tempProperty);
				if (resourceProperty!=null) {
					relatedResourceProperty=resourceProperty.getType().getPropertyForShortId("http://jazz.net/ns/lqe/metric#projectArea",null);		
				}
			}
		}
		else {
			resourceProperty=resourceMetaType.getPropertyForShortId("process:projectArea",null);
		}

		if (resourceProperty!=null) {
			// Only resources with a scoping path are registered with the global dynamic project
			// filter; dynamicFilters must be non-null on this path.
			LimitScopeFilterItem dynamicProjectFilter=dynamicFilters.getGlobalDynamicProjectFilter();
			if (dynamicProjectFilter!=null) {
				dynamicProjectFilter.addResourceType(resourceMetaType);
			}
		}
		
		return super.initialize(true);
	}

	// Will be different instances but compare will look at semantics
	@Override
	public boolean equals(Object obj) {
		// Equal when the base equality holds and both scope equal resources; hashCode uses only
		// the resource, so it agrees with this.
		boolean isEqual=super.equals(obj);
		if (isEqual) {
			QB_ProjectScope that=(QB_ProjectScope)obj;
			isEqual=(this.resource.equals(that.resource));
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		return resource.hashCode();
	}

	protected QB_Resource getResource() {
		return resource;
	}

	protected ProjectScopingType getScopingType() {
		ProjectScopingType scopingType=ProjectScopingType.None;
		// Resources marked NotExists are never scoped, even if a project-area property was found.
		if ( (resourceProperty!=null) && (resource.getExpressionType()!=QB_ExpressionType.NotExists) ) {
			if (projectsWereSelected==false) {
				scopingType=ProjectScopingType.Archived;
			}
			else if (validProjectUris.size()<=0) {
				scopingType=ProjectScopingType.NoProjects;
			}
			else {
				scopingType=ProjectScopingType.DoScoping;
			}
		}
		return scopingType;
	}
	
	protected List<String> getProjectURIs() {
		return validProjectUris;
	}

	protected IMetaProperty getResourceProperty() {
		return resourceProperty;
	}
	
	protected IMetaProperty getRelatedResourceProperty() {
		return relatedResourceProperty;
	}
	
	@Override
	public String toString() {
		StringBuilder extra = new StringBuilder();
		ProjectScopingType scopingType=getScopingType();
		extra.append(resource.getDomainLabel()).append(' ');
		if (scopingType==ProjectScopingType.None) {
			extra.append("- No scoping needed");
		}
		else {
			extra.append("Project Scoping=").append(scopingType.name()).append(' ');
			extra.append(getProjectURIs().size()).append(" projects using property ");
			// Not null here, because every scoping type other than None requires a resource
			// property.
			extra.append(resourceProperty.getShortID());
			if (relatedResourceProperty!=null) {
				extra.append(" => ").append(relatedResourceProperty.getShortID());
			}
		}
		return super.toString() + extra.toString();
	}
}

package com.ibm.team.integration.reporting.metamodel.internal;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.common.metamodel.IUser;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.DWEnumerationExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.DWMetricsExtension;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Static helpers that resolve short-ids of the form prefix:name into metamodels, types, properties
 * and value lists. When a data source URL is given, the prefix is mapped through that data
 * source's endpoint.
 */
public class MetaModelInfoFetch {
	
	/**
	 * @param dataSourceURL may be null
	 * @param shortid The short-id of the type whose associated metamodels should be returned
	 * @return An empty list if no metamodel is found. 
	 * @throws ModelHandleException 
	 */
	static List<IMetaModel> fetchApplicationDomainMetaModels(String dataSourceURL, String shortid) throws ModelHandleException {
		
		// fetch the Type for the given metric short-id, the type may be indeterminate
		List<IMetaType> metaTypes = DWMetricsExtension.getAssociatedArtifactTypesForMetrics(shortid, dataSourceURL);
		
		List<IMetaModel> metaModels = new ArrayList<>();
		// for each artifact type fetch the corresponding metamodel and add it to the list
		for (IMetaType metaType : metaTypes) {
			IMetaModel metaModel = fetchMetaModel(dataSourceURL, metaType.getShortID());
			if (metaModel != null) {
				metaModels.add(metaModel);
			}
		}
		
		// The short-id's own metamodel is tried only when none of the associated artifact types
		// resolved to a metamodel, so the result holds at most one fallback entry.
		if (metaModels.isEmpty()) {
			// fall back to the metamodel of the short-id itself
			IMetaModel metaModel = MetaModelInfoFetch.fetchMetaModel(dataSourceURL, shortid);
			if (metaModel != null) {
				metaModels.add(metaModel);
			}
		}
		
		return  metaModels;
	}
	
	
	private static IMetaModel fetchMetaModel(String dataSourceURL, String shortid) throws ModelHandleException {
		
		IMetaModel metamodel = null;
		// Everything before the first colon is the prefix. For "qm:tr" the prefix is "qm". A
		// short-id without a colon is rejected with a user-facing message.
		int colon = shortid.indexOf(":");
		if (shortid.isEmpty() || colon == -1) {
			throw new ModelHandleException(SGSMessages.getString("JRS_Prefix_Error", new String[] {Utils.encodeForHTML(shortid)}), false);
		} 
		// else
		String prefix = shortid.substring(0, colon);
		String metamodelURI = null;
		// The prefix is mapped through the endpoint only when a data source is given, it is known
		// to the resource store, and a mapping exists. Otherwise the URI is just the prefix plus
		// "/".
		if (dataSourceURL != null) {
			// fetch the endpoint to determine the model version for the conversion of the prefix to metamodel uri
			ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
			ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");

			EndpointBean dataSource = resourceStore.getEndpoint(Utils.urlToIndex(dataSourceURL));
			if (dataSource != null) {
				metamodelURI = MetaModelManager.getInstance().getURLForPrefix(dataSource.getEndpointURL(), prefix);
			}
		}
		if (metamodelURI == null) {
			metamodelURI = prefix + "/";
		}
		
		metamodel = MetaModelManager.getInstance().getMetaModel(dataSourceURL, metamodelURI);
		
		return metamodel;
	}

	/**
	 * @param shortid The short-id for the artifact for which an {@link IMetaType} must be returned,
	 *                in the form prefix:typename - like DW:FACT_BUILDS or qm:tr
	 * @return an {@link IMetaType} for the shortid or shortid with anchor name.
	 * @throws ModelHandleException 
	 */
	static IMetaType fetchTypeInfo(String dataSourceURL, String shortid) throws ModelHandleException {
		int colon = shortid.indexOf(":");
		if (shortid.isEmpty() || colon == -1) {
			throw new ModelHandleException(SGSMessages.getString("JRS_Prefix_Error", new String[] {Utils.encodeForHTML(shortid)}), false);
		}
		// else
		String prefix = shortid.substring(0, colon);
		// Only the first colon splits the id. For "a:b:c" the prefix is "a" and the resource is
		// "b:c".
		String resource = shortid.substring(colon+1);
		
		String metamodelURI = null;
		if (dataSourceURL != null) {
			// fetch the endpoint to determine the model version for the conversion of the prefix to metamodel uri
			ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
			ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");

			EndpointBean dataSource = resourceStore.getEndpoint(Utils.urlToIndex(dataSourceURL));
			if (dataSource != null) {
				metamodelURI = MetaModelManager.getInstance().getURLForPrefix(dataSource.getEndpointURL(), prefix);
			}
		}
		if (metamodelURI == null) {
			metamodelURI = prefix + "/";
		}
		
		IMetaModel metamodel = MetaModelManager.getInstance().getMetaModel(dataSourceURL, metamodelURI);
		// Unlike fetchMetaModel, which returns null, a missing metamodel is an error here, so
		// callers never receive null from this method.
		if (metamodel == null) {
			throw new ModelHandleException(MetaModelInfoFetch.class.getName() + ".fetchTypeInfo(" + dataSourceURL + ',' + shortid + ") was unable to identify the meta model for the metamodelURI " + metamodelURI);
		}
		// else
		
		String resourceURI = metamodelURI.concat(resource);
		// The type URI is the metamodel URI with the resource appended. With the fallback, "qm:tr"
		// gives "qm/" + "tr" = "qm/tr".
		IMetaType reqType = metamodel.getTypeByURI(resourceURI);
		if (reqType == null) {
			throw new ModelHandleException(SGSMessages.getString("JRS_Type_Error", new String[] {Utils.encodeForHTML(resourceURI)}), false);
		}
		
		return reqType;

	}

	/**
	 * Returns the non-attribute properties of the type as relationships, with display names in the
	 * request locale, made distinct where they repeat.
	 */
	static List<MetaPropertyWrapper> fetchRelationships(final UserAccountBean user, final String dataSourceURL, final String shortid, BaseRestService service, Set<String> projectIds) throws ModelHandleException {
		List<MetaPropertyWrapper> relationships = new ArrayList<>();
		
		IMetaType metaType = fetchTypeInfo(dataSourceURL, shortid);
		if (metaType == null) {
			return relationships;
		}
		// else
		
		List<IMetaProperty> properties = metaType.getAllProperties(service, Utils.safeArrayList(projectIds));

		// The locale comes from the current servlet request, so this must run on a request thread.
		Locale locale = MetamodelService.getLocale(ServletThreadContext.getCurrent().getServletRequest());		
		for (int i = 0; i < properties.size(); i++) {
			IMetaProperty property = properties.get(i);
			if ( !property.isAttribute()) {
				String displayName = property.getDisplayName(locale);
				relationships.add(new MetaPropertyWrapper(property, displayName));
			}
		}
		
		// sort by display name, "all related" link types first
		Collections.sort(relationships, new Comparator<MetaPropertyWrapper>() {
			public int compare(MetaPropertyWrapper o1, MetaPropertyWrapper o2) {
				boolean o1AllRelated = o1.getProperty().isAllRelatedLinkType();
				boolean o2AllRelated = o2.getProperty().isAllRelatedLinkType();
				if (o1AllRelated && o2AllRelated) {
					return 0;
				}
				if (o1AllRelated) {
					return -1;
				}
				if (o2AllRelated) {
					return 1;
				}
				return o1.getDisplayName().toLowerCase(locale).compareTo(o2.getDisplayName().toLowerCase(locale));
			}
			});
		
		// create more distinguishable name for Attributes that have the same display name
		formatCustomDisplayName(user, dataSourceURL, service, projectIds, relationships);			
		
		return relationships;
	}
	
	/**
	 * Meta Property Wrapper pairs a property with a display name that can be qualified with project and type names for nearly identically named attributes/relationships.
	 *
	 */
	static class MetaPropertyWrapper {
		private IMetaProperty property;
		private String displayName;
		public MetaPropertyWrapper(IMetaProperty property, String displayName) {
			this.property = property;
			this.displayName = displayName;
		}
		IMetaProperty getProperty() {
			return property;
		}
		String getDisplayName() {
			return displayName;
		}
		void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		
	}
	
	/**
	 * 
	 * @param user
	 * @param dataSourceURL
	 * @param shortid
	 * @param service
	 * @param projectIds 
	 * @return
	 * @throws ModelHandleException 
	 */
	static List<MetaPropertyWrapper> fetchAttributes(final UserAccountBean user, String dataSourceURL, String shortid, BaseRestService service, Set<String> projectIds) throws ModelHandleException{
		List<MetaPropertyWrapper> attributes = new ArrayList<>();
		
		IMetaType metaType = fetchTypeInfo(dataSourceURL, shortid);
		if (metaType == null) {
			return attributes;
		}
		// else
		
		Locale locale = MetamodelService.getLocale(ServletThreadContext.getCurrent().getServletRequest());		

		List<IMetaProperty> allProperties = metaType.getAllProperties(service, Utils.safeArrayList(projectIds));
		
		for (int i = 0; i < allProperties.size(); i++) {
			IMetaProperty property = allProperties.get(i);
			if (property.isAttribute()) {
				String displayName = property.getDisplayName(locale);
				attributes.add(new MetaPropertyWrapper(property, displayName));
			}
		}

		// sort by display name
		Collections.sort(attributes, new Comparator<MetaPropertyWrapper>() {
			public int compare(MetaPropertyWrapper o1, MetaPropertyWrapper o2) {
				return o1.getDisplayName().toLowerCase(locale).compareTo(o2.getDisplayName().toLowerCase(locale));
			}
			});
		
		// create more distinguishable name for Attributes that have the same display name
		formatCustomDisplayName(user, dataSourceURL, service, projectIds, attributes);
		
		return attributes;
	}


	/**
	 * @param user
	 * @param dataSourceURL
	 * @param service
	 * @param projectIds
	 * @param attributes
	 * @throws ModelHandleException
	 */
	private static void formatCustomDisplayName(final UserAccountBean user, String dataSourceURL, BaseRestService service, Set<String> projectIds,
			List<MetaPropertyWrapper> attributes) throws ModelHandleException {
		// create more distinguishable name for Attributes that have the same display name
		Map<String, String> projectIdToNameMap = null;
		// The index is advanced inside the body. The bound stops one short because a group needs a
		// following entry, so an empty or single-element list is left unchanged.
		for (int i = 0; i < attributes.size() - 1; ) {
			// Only a custom property can open a group. Once a group is open, every following entry
			// with the same name joins it, custom or not.
			if ( ! attributes.get(i).getProperty().isCustomProperty()) {
				i++;
				continue;
			}
			// else
			String curDisplayName = attributes.get(i).getDisplayName();
			// The comparison is exact and case-sensitive. A group needs at least two adjacent
			// entries with the same name.
			if (!curDisplayName.equals(attributes.get(i+1).getDisplayName())) {
				i++;
				continue;
			}
			
			// collect all the projects and types when the same label is used with multiple distinct meanings
			Map<String, Boolean> qualifyTypeForProject = new HashMap<>(); // map of Project id to Boolean ('true' when a type must be qualified, 'false' otherwise) 
			int startIndex = i;
			for (;;) {
				IMetaProperty curProperty = attributes.get(i).property;

				for (String id : curProperty.getProjectsAndTypes().keySet()) {
					// A null projectIds means every project is in scope. Otherwise ids outside the
					// set are ignored.
					if (projectIds != null && !projectIds.contains(id)) {
						continue;
					}
					if ( ! qualifyTypeForProject.containsKey(id)) {
						qualifyTypeForProject.put(id, Boolean.FALSE);
					} else {
						qualifyTypeForProject.put(id, Boolean.TRUE);
					}
				}
				
				
				i++;
				// When the loop ends, i points just past the group, and the outer loop resumes
				// there.
				if (i >= attributes.size() || !curDisplayName.equals(attributes.get(i).getDisplayName())) {
					// time to do the replacements
					break;
				}
			}
			
			// Project names are added only when the group spans more than one in-scope project.
			boolean qualifyProject = (qualifyTypeForProject.keySet().size() > 1);
			
			for (int j = startIndex; j < i; j++) {
				MetaPropertyWrapper propertyWrapper = attributes.get(j);
				String suffix = "";
				Map<String, Set<String>> projectIdToTypes = propertyWrapper.property.getProjectsAndTypes();
				for (String projectId : projectIdToTypes.keySet()) {
					boolean addedProjectName = false;
					// only add the project name for projects that are in scope
					if (projectIds != null && !projectIds.contains(projectId)) {
						continue;
					}
					if (qualifyProject) {
						// Project names are fetched at most once per call, and only if some group
						// needs them.
						if (projectIdToNameMap == null) {
							List<IProject> projects = fetchProjects(dataSourceURL, user, null, false, service);
							projectIdToNameMap = new HashMap<>();
							for (IProject project : projects) {
								projectIdToNameMap.put(project.getId(), project.getName());
							}
						}
						String projectName = projectIdToNameMap.get(projectId);
						// A project with no known or non-empty name adds nothing, and then no ": "
						// separator goes before its types.
						if (projectName != null && !projectName.isEmpty()) {

							if (!suffix.isEmpty()) {
								suffix += ", ";
							}
							suffix += projectName;
							addedProjectName = true;
						}
					}
					
					if (Boolean.TRUE.equals(qualifyTypeForProject.get(projectId))) {
						if (addedProjectName) {
							suffix = suffix + ": ";
						}
						String typesStr = "";
						for (String type : projectIdToTypes.get(projectId)) {
							if (!typesStr.isEmpty()) {
								typesStr += ", ";
							}
							typesStr += type;
						}
						suffix += typesStr;
					}
				}
				// For "Priority" with suffix "Proj A" the result is "Priority(Proj A)". For "Size
				// (pts)" the suffix goes inside the existing parentheses: "Size (pts - Proj A)".
				if (curDisplayName.endsWith(")")) {
					attributes.get(j).setDisplayName(curDisplayName.substring(0, curDisplayName.length()-1) + " - " + suffix +")");
				} else {
					attributes.get(j).setDisplayName(curDisplayName + "(" + suffix + ")");
				}
			}
		}
	}

	
	/**
	 * Returns the list of possible values for the given property in the given domain
	 * for e.g search attribute values
	 * @param user
	 * @param dataSourceURL
	 * @param type
	 * @param property
	 * @param projectIds
	 * @param searchString
	 * @param showArchived 
	 * @param metaProperty If non-null, on return, the {@link IMetaProperty} corresponding to the property will be passed back
	 * @return
	 * @throws ModelHandleException
	 */
	static List<EnumerationValue> fetchPossibleValues(final UserAccountBean user, String dataSourceURL, String type, String property, final Set<String> projectIds, String searchString, boolean showArchived, IMetaProperty[] metaProperty, BaseRestService service) throws ModelHandleException {
		List<EnumerationValue> possibleValues = null;
		boolean doSort = true; // some enums are pre-sorted, check computed enums 
		IMetaType metaType = fetchTypeInfo(dataSourceURL, type);
		if (metaType != null) {
			List<IMetaProperty> allProperties = metaType.getAllProperties(service);

			for (int i = 0; i < allProperties.size(); i++) {
				IMetaProperty reqProperty = allProperties.get(i);
				if (reqProperty.getShortID().equals(property)) {
					if (metaProperty != null && metaProperty.length > 0) {
						metaProperty[0] = reqProperty;
					}
					
					boolean limitNumberOfResults = true;
					IMetaProperty.EnumPropertyKind enumPropertyKind = reqProperty.getEnumPropertyKind();
					// Hierarchical and dereferenced-tree properties return their full value set,
					// with no result limit.
					if (DWEnumerationExtension.isHierarchicalProperty(reqProperty.getURI()) || IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES == enumPropertyKind) { 
						limitNumberOfResults = false;	
					}
					
					// The project-name property lists the user's projects. If that returns null
					// because the user has no projects, the generic value lookup below is used
					// instead.
					if (reqProperty.equals(metaType.getProjectNameProperty())) {
						// special handling for project name attribute
						possibleValues = getUserProjectsAsEnumeration(dataSourceURL, metaType, projectIds, user, service);
					} 
					if (possibleValues == null) {
						possibleValues = reqProperty.getListOfPossibleValues(Utils.safeArrayList(projectIds), searchString, showArchived, limitNumberOfResults, service);
					}
					// Values of a property with an id-equivalent property keep the order they were
					// returned in.
					doSort = reqProperty.getIdEquivalentProperty() == null;
					break;
				}
			}
		}
		// An unknown property yields an empty list, never null.
		if (possibleValues == null) {
			return new ArrayList<>();
		}
		// else
		final Locale locale = MetamodelService.getLocale(ServletThreadContext.getCurrent().getServletRequest());
		if (doSort) {
			Collections.sort(possibleValues, new Comparator<EnumerationValue>() {
				public int compare(EnumerationValue o1, EnumerationValue o2) {
					return o1.getLabel(locale).toLowerCase(locale).compareTo(o2.getLabel(locale).toLowerCase(locale));  // lower case to avoid 'all' less than 'All'
				}});
		}
		
		return possibleValues;
	}
	
	/**
	 * @param endpointURL
	 * @param type
	 * @return
	 * @throws ModelHandleException
	 */
	static IMetaType fetchTypeInfoFromURI(String endpointURL, String type) throws ModelHandleException {
		return MetaModelManager.getInstance().getType(endpointURL, type);
	}
	
	/**
	 * @param endpointURL
	 * @param searchString the search string to match, may be blank or whitespace or null
	 * @param showArchived true if archived user should also be returned
	 * @param service
	 * @return
	 * @throws ModelHandleException
	 */
	static List<IUser> fetchUsers(String endpointURL, String searchString, boolean showArchived, BaseRestService service) throws ModelHandleException {
		return MetaModelManager.getInstance().getEndpointUsers(endpointURL, searchString, showArchived, service);
	}
	
	/**
	 * @param endpointURL
	 * @param userIds 
	 * @param service
	 * @return
	 * @throws ModelHandleException
	 */
	static List<IUser> resolveUsers(String endpointURL, String[] userIds, BaseRestService service) throws ModelHandleException {
		return MetaModelManager.getInstance().resolveEndpointUsers(endpointURL, userIds, service);
	}
	
	/**
	 * Returns the projects of the data source that are accessible to the given user.
	 * 
	 * @param user
	 * @return
	 * @throws ModelHandleException
	 */
	private static List<IProject> fetchProjects(String dataSourceURL, final UserAccountBean user, Set<IMetaModel> metaModels, boolean filterProjects, BaseRestService service) throws ModelHandleException {
		return MetaModelManager.getInstance().getEndpointUserProjects(dataSourceURL, user, false, metaModels, filterProjects, service);
	}
		
	/**
	 * Returns null when the user has no projects, and an empty list when projects exist but none
	 * qualify. A project qualifies if it has at least one of the metamodel's required project
	 * types and is in projectIds (a null projectIds means no filter).
	 */
	private static List<EnumerationValue> getUserProjectsAsEnumeration(String dataSourceURL, IMetaType metaType, Set<String> projectIds, final UserAccountBean user, BaseRestService service) throws ModelHandleException {
		List<EnumerationValue> projectEnums = null;
		
		Set<String> reqProjectTypes = metaType.getMetaModel().getRequiredProjectTypes(); 
		
		List<IProject> projects = fetchProjects(dataSourceURL, user, null, false, service);
		if (projects != null && projects.size() > 0) {
			projectEnums = new ArrayList<>(projects.size());
			for (IProject project : projects) {
				boolean projectSupportsType = false;
				List<String> projectTypes = project.getProjectTypes(); 
				for (String projectType : reqProjectTypes) {
					if (projectTypes.contains(projectType)) {
						projectSupportsType = true;
						break;
					}
				}
				if (projectSupportsType) {
					if (projectIds == null || projectIds.contains(project.getId())) {
						projectEnums.add(new EnumerationValue(project.getName(), project.getId(), null, project.getName()));
					}
				}
			}
		}
		
		return projectEnums;
}

	
	/** 
	 * Returns a list of all available top-level type for the given data source, these are the
	 * types that fall under "fact" groupings in DW terms.
	 * So e.g. dw:FACT_PLANNED_HOURS, etc.
	 * 
	 * @param dataSourceURL
	 * @param targetTypes This parameter will be populated with the primary types
	 * @param rootTypes This parameter will be populated with types that are classified as root
	 * @param projectIds 
	 */
	static void fetchAllPrimaryTypes(String dataSourceURL, List<IMetaType> targetTypes, List<IMetaType> rootTypes, Set<String> projectIds) {
		String endpointURL = null;
		try {
			if (dataSourceURL != null) {
				// fetch the endpoint to determine the model version for the conversion of the prefix to metamodel uri
				ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
				ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");

				EndpointBean dataSource = resourceStore.getEndpoint(Utils.urlToIndex(dataSourceURL));
				if (dataSource != null) {
					endpointURL = dataSource.getEndpointURL();
				}
			}
		} catch (Exception e) {
			// without an endpoint there is nothing to list
			endpointURL = null;
		}
		if (endpointURL == null) {
			// no point in continuing
			return;
		}
		
		Map<String, IMetaModel> metaModels = MetaModelManager.getInstance().getMetaModelsForEndpointURL(endpointURL);
		for (IMetaModel metaModel : metaModels.values()) {
			if (metaModel.isHidden()) {
				continue;
			}
			// metric shapes, XSD and unknown meta-models are not offered
			if (metaModel.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MetricShape 
					|| metaModel.getMetaModelKind() == IMetaModel.MetaModelKind.XSD
					|| metaModel.getMetaModelKind() == IMetaModel.MetaModelKind.Unknown) {
				continue;
			}
			for (IMetaType type : metaModel.getTypes()) {
				if (type.isPrimary() && !type.isHidden()) {
					Set<String> projectAreaUris = type.getProjectAreaUris();
					boolean inProjectList = false;
					// A null projectIds adds no types at all here. A type is included when any of
					// the given ids is among its project area URIs.
					if (projectIds != null) {
						for (String projectId : projectIds) {
							if (projectAreaUris.contains(projectId)) {
								inProjectList = true;
								break;
							}
						}
					}
					if (inProjectList) {
						targetTypes.add(type);
						// Root types are always a subset of the target types added in the same
						// pass.
						if (type.isVisibleRootType()) {
							rootTypes.add(type);
						}
					}
				}
			}
		}
	}

	
	
}

package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.MetricTrends;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.FormatUtils;
import com.ibm.team.integration.reporting.common.vocabulary.JrsVocabulary;
import com.ibm.team.integration.reporting.common.vocabulary.MergedShape;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaDataExt;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaPropertyExt;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaTypeExt;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaProperty;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.validation.ResourceShapeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 *         <p>
 *         Meta model class that extends IMetaType to represent resource
 *         types. MetaTypes keep track of the super-type and sub-type
 *         hierarchy, their properties and other information.
 */
public class MetaType extends MetaData implements IMetaType
{
	/*------------------------------------------------------------------------------
	 * 
	 * Query result variable holding the language of a value
	 * 
	 *------------------------------------------------------------------------------*/

	private static final String OBJECT_LANG_VAR = "value_lang"; //$NON-NLS-1$
	/*------------------------------------------------------------------------------
	 * 
	 * List of super MetaTypes of which this is an extension
	 * 
	 *------------------------------------------------------------------------------*/
	protected final List<String> superTypes = Collections.synchronizedList(new ArrayList<String>());
	/*------------------------------------------------------------------------------
	 * 
	 * This type, when based on a shape, may have multiple sub types based on
	 * different shapes (or pure types)
	 * 
	 *------------------------------------------------------------------------------*/
	protected final List<String> subTypes = Collections.synchronizedList(new ArrayList<String>());
	private List<String> compatibleTypes = null;
	private final Object TYPE_LOCK = new Object();
	/*------------------------------------------------------------------------------
	 * 
	 * Indicator to determine whether this is an abstract type or not. Abstract
	 * types are concrete hierarchy items used for defining other more specific
	 * types as subtypes but are themselves never used to actually instantiate
	 * and import instances.
	 * 
	 *------------------------------------------------------------------------------*/
	private boolean isAbstract = false;
	/*------------------------------------------------------------------------------
	 * 
	 * Map of URI to Property object for all properties in the extended class.
	 * Inherited properties of this class's super classes will not be included
	 * in this map. This map does not include hidden properties.
	 * 
	 *------------------------------------------------------------------------------*/
	protected final Map<String, IMetaProperty> properties = new ConcurrentHashMap<>();
	/*------------------------------------------------------------------------------
	 * 
	 * Map of id to URI for all properties in the extended class. Inherited
	 * properties of this class's super classes will not be included in this map.
	 * This map is used by getPropertyForShortId(String)
	 * 
	 *------------------------------------------------------------------------------*/
	protected final Map<String, String> propertiesById = new ConcurrentHashMap<>();
	// Properties that were hidden via hideProperty; they are kept here so they
	// can still be looked up when hidden properties are requested.
	protected final Map<String, IMetaProperty> hiddenProperties = new ConcurrentHashMap<>();
	/*------------------------------------------------------------------------------
	 * 
	 * Object to lock on to ensure that properties are queried and cached once
	 * only.
	 * 
	 *------------------------------------------------------------------------------*/
	private final Object PROPERTIES_LOCK = new Object();
	protected boolean initProperties = true;
	private IMetaProperty nameProperty;
	private IMetaProperty typeProperty;
	private IMetaProperty urlProperty;
	private IMetaProperty referenceIDProperty;
	private List<IMetaProperty> dbIDProperty;
	private boolean isPrimary = true;
	private boolean isRdfTypeOptional = false;

	/*------------------------------------------------------------------------------
	 * 
	 * URIs of the project areas this type relates to.
	 * 
	 *------------------------------------------------------------------------------*/
	private final Set<String> projectAreaUris = Collections.synchronizedSet(new HashSet<String>());

	private String queryRdfType = null;
	private boolean isAlwaysUnversioned = false;
	private boolean isNeverAssociatedWithProjectAreas = false;
	private List<String> defaultResultPropertyUris = null;

	public MetaType(IMetaModel owner, String typeUri, String name, String displayName)
	{
		super(owner, typeUri, name, displayName);
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			// The runtime class is logged so that subclasses appear under their own name.
			traceMethodEntry(getClass().getName(), // log the runtime class
													// so that subclasses
													// appear
			false, "owner", owner, "typeUri", typeUri, "displayName", displayName);
		}
	}

	@Override
	public boolean isPrimary()
	{
		return isPrimary;
	}

	@Override
	public void setPrimary(boolean primary)
	{
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			traceMethodEntry("setPrimary", false, "primary", Boolean.valueOf(primary)); //$NON-NLS-1$
		}
		isPrimary = primary;
	}

	public boolean isRdfTypeOptional()
	{
		return isRdfTypeOptional;
	}

	public void setRdfTypeOptional(boolean optional)
	{
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			traceMethodEntry("setOptional", false, "optional", Boolean.valueOf(optional)); //$NON-NLS-1$
		}
		isRdfTypeOptional = optional;
	}

	public boolean isAbstract()
	{
		return isAbstract;
	}

	@Override
	public boolean isGenericType()
	{
		return false;
	}

	@Override
	public List<IMetaType> getSuperTypes()
	{
		// Return resolved super types
		List<IMetaType> result = null;
		synchronized (TYPE_LOCK)
		{
			result = resolvesTypes(superTypes);
		}
		return result;
	}

	@Override
	public List<IMetaType> getAllSuperTypes()
	{
		// Use a LinkedHashSet to assure an ordered list without duplicates
		// Traverse the type hierarchy and find all type nodes leading to root.
		Set<IMetaType> allTypesSet = new LinkedHashSet<IMetaType>();
		getAllTypes(allTypesSet, false);
		ArrayList<IMetaType> allTypes = new ArrayList<IMetaType>();
		allTypes.addAll(allTypesSet);
		return allTypes;
	}

	@Override
	public List<IMetaType> getSubTypes()
	{
		// Return resolved sub types
		List<IMetaType> result = null;
		synchronized (TYPE_LOCK)
		{
			result = resolvesTypes(subTypes);
		}
		return result;
	}

	@Override
	public List<IMetaType> getAllSubTypes()
	{
		// Traverse the type hierarchy and find all type nodes leading to
		// leaves.
		Set<IMetaType> allTypesSet = new HashSet<IMetaType>();
		getAllTypes(allTypesSet, true);
		ArrayList<IMetaType> allTypes = new ArrayList<IMetaType>();
		allTypes.addAll(allTypesSet);
		return allTypes;
	}

	public List<IMetaType> getAllSubTypes(final Locale locale)
	{
		// Get the list of all sub-types from HashSet and sort them
		List<IMetaType> allSubTypes = getAllSubTypes();
		Collections.sort(allSubTypes, new Comparator<IMetaType>()
		{
			@Override
			public int compare(IMetaType o1, IMetaType o2)
			{
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
				return o1.getDisplayName(locale).compareTo(o2.getDisplayName(locale));
			}
		});
		return allSubTypes;
	}

	public boolean hasCompatibleTypes()
	{
		// True whenever a list exists, even an empty one, since readMetaDataFromCache can assign
		// any list the cache returns.
		if (compatibleTypes != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public IMetaProperty getProperty(String propertyUri, BaseRestService service)
	{
		return getProperty(propertyUri, service, false);
	}

	@Override
	public IMetaProperty getProperty(String propertyUri, BaseRestService service, boolean includeHidden)
	{
		//
		// Look for the given property at all levels of hierarchy (this type and
		// all super-types)
		//
		// Default property takes precedence
		IMetaProperty property = null;
		// This type's own or hidden property is found first. A super type's property replaces it
		// only when it is the default property, or when this type has none.
		synchronized (PROPERTIES_LOCK)
		{
			// We need to make sure that our properties have been initialized
			// before we get the properties.
			initProperties(service);
			property = properties.get(propertyUri);
			if (property == null && includeHidden == true)
			{
				property = hiddenProperties.get(propertyUri);
			}
		}
		//
		for (IMetaType superType : getAllSuperTypes())
		{
			IMetaProperty superProperty = superType.getProperty(propertyUri, service, includeHidden);
			if (superProperty != null && (property == null || superProperty.isDefaultProperty()))
			{
				property = superProperty;
				break;
			}
		}
		//
		return property;
	}

	@Override
	public List<IMetaProperty> getProperties(String propertyUri, BaseRestService service, boolean includeHidden)
	{
		// Create return list of a single or possibly multiple properties
		List<IMetaProperty> props = new LinkedList<IMetaProperty>();
		//
		synchronized (PROPERTIES_LOCK)
		{
			// We need to make sure that the properties have been initialized
			// before
			// we get the properties.
			initProperties(service);
			IMetaProperty property = properties.get(propertyUri);
			if (property != null)
			{
				props.add(property);
			}
			// With includeHidden, a visible and a hidden entry for the same URI are both returned,
			// visible first, followed by every match from the super types.
			if (includeHidden)
			{
				property = hiddenProperties.get(propertyUri);
				if (property != null)
				{
					props.add(property);
				}
			}
		}
		//
		for (IMetaType superType : getAllSuperTypes())
		{
			List<IMetaProperty> superProperties = superType.getProperties(propertyUri, service, includeHidden);
			props.addAll(superProperties);
		}
		//
		return props;
	}

	@Override
	public List<IMetaProperty> getProperties(BaseRestService service)
	{
		return getProperties(service, (List<String>) null);
	}

	public List<IMetaProperty> getProperties(BaseRestService service, List<String> projectIds)
	{
		return getProperties(service, projectIds, false);
	}

	@Override
	public List<IMetaProperty> getProperties(BaseRestService service, boolean includeHidden)
	{
		return getProperties(service, (List<String>) null, includeHidden);
	}

	@Override
	public List<IMetaProperty> getProperties(BaseRestService service, List<String> projectIds, boolean includeHidden)
	{
		// Initialize the properties from their queried source if this is the
		// first time a property within this class is required.
		List<IMetaProperty> result = null;
		synchronized (PROPERTIES_LOCK)
		{
			//
			initProperties(service);
			Map<String, IMetaProperty> allProperties = properties;
			if (includeHidden)
			{
				allProperties = new HashMap<String, IMetaProperty>();
				allProperties.putAll(properties);
				allProperties.putAll(hiddenProperties);
			}
			// An empty projectIds list keeps only properties that have no projects. A property
			// with several projects is added once, on its first matching project.
			if (projectIds != null)
			{
				// if the user doesn't have access to this property in this
				// service provider, don't show it
				result = new ArrayList<IMetaProperty>(allProperties.size());
				for (IMetaProperty prop : allProperties.values())
				{
					if (prop.getProjects() == null || prop.getProjects().isEmpty())
					{
						result.add(prop); // This property is in all projects
					}
					else
					{
						for (String projectId : prop.getProjects())
						{
							if (projectIds.contains(projectId))
							{
								result.add(prop);
								break;
							}
						}
					}
				}
			}
			else
			{
				result = new ArrayList<IMetaProperty>(allProperties.values());
			}
		}
		return result;

	}

	@Override
	public List<IMetaProperty> getAllProperties(BaseRestService service, boolean includeHidden)
	{
		// now get properties from base classes;
		return getAllProperties(service, (List<String>) null, includeHidden);
	}

	@Override
	public List<IMetaProperty> getAllProperties(BaseRestService service)
	{
		// now get properties from base classes;
		return getAllProperties(service, (List<String>) null);
	}

	@Override
	public List<IMetaProperty> getAllProperties(BaseRestService service, List<String> projectIds)
	{
		// now get properties from base classes;
		return getAllProperties(service, projectIds, false);
	}

	public List<IMetaProperty> getAllProperties(BaseRestService service, List<String> projectIds, boolean includeHidden)
	{
		// now get properties from base classes;
		// Create a hash map from URI to property to make sure we don't
		// create duplicate properties for those of us with the same name.
		// We are favoring this class' version of the property.
		Map<String, IMetaProperty> propertyMap = new HashMap<String, IMetaProperty>();
		for (IMetaProperty property : getProperties(service, projectIds, includeHidden))
		{
			propertyMap.put(property.getURI(), property);
		}
		// Inherited validatedBy and validatedByTestPlan are added only when this type does not
		// define validatedBy itself. Even then, an inherited copy never replaces a property this
		// type already has.
		boolean addValidatedBy = propertyMap.get("http://open-services.net/ns/rm#validatedBy") == null;
		for (IMetaType superType : getAllSuperTypes())
		{
			for (IMetaProperty property : superType.getProperties(service, projectIds, includeHidden))
			{
				if ("http://open-services.net/ns/rm#validatedBy".equals(property.getURI()) || "http://open-services.net/ns/rm#validatedByTestPlan".equals(property.getURI()))
				{
					// Add the validatedBy or validatedByTestPlan property only
					// if this type does not define validatedBy itself.

					if (addValidatedBy && !propertyMap.containsKey(property.getURI()))
					{
						propertyMap.put(property.getURI(), property);
					}
				}
				else if (!propertyMap.containsKey(property.getURI()) || property.isDefaultProperty())
				{
					// Otherwise only put this property in our map if there
					// is no property with that URI or this property is the
					// default property
					propertyMap.put(property.getURI(), property);
				}
			}
		}
		List<IMetaProperty> result = new ArrayList<IMetaProperty>();
		// The result order follows the HashMap, not the hierarchy.
		result.addAll(propertyMap.values());
		return result;
	}

	@Override
	public String getDisplayName(Locale locale)
	{
		String typeName = super.getDisplayName(locale);

		// Metric types get the name "<trends> for <group>". For example, trends "Added, Removed"
		// with two related types "Defect" and "Task" build the group from the first two related
		// types through WebUI_MultipleArtifacts. Any further related types are not named.
		List<MetricTrends.Trend> trends = getMetricTrends();
		if (trends != null)
		{
			String localizedTrend = "";
			for (MetricTrends.Trend trend : trends)
			{
				if (!localizedTrend.isEmpty())
				{
					localizedTrend += ", ";
				}
				localizedTrend += MetricTrends.getLocalizedTrend(trend, locale);
			}
			String metricsGroupName = null;
			List<IMetaType> relatedTypes = getRelatedMetaTypes();
			if (relatedTypes.size() == 1)
			{
				metricsGroupName = relatedTypes.get(0).getDisplayName(locale);
			}
			else if (relatedTypes.size() > 1)
			{
				metricsGroupName = SGSMessages.getClientString("WebUI_MultipleArtifacts", locale, new Object[] { relatedTypes.get(0).getDisplayName(locale),//$NON-NLS-1$
						relatedTypes.get(1).getDisplayName(locale) });
			}
			if (metricsGroupName != null)
			{
				typeName = SGSMessages.getClientString("WebUI_TrendForArtifact", locale, new Object[] { localizedTrend, metricsGroupName });
			}

		}

		//
		// Append the project area name to the display name if this type
		// relates to a single project area.
		//
		String projectName = null;
		// The project name is appended only for non-merged-shape models and only when the type
		// belongs to exactly one project area. For example, "Defect" in project "JKE" becomes
		// "Defect (JKE)". It is not appended when the name already contains "JKE" anywhere.
		if (getMetaModelKind() != IMetaModel.MetaModelKind.LQE_MergedShape)
		{
			// if only related to a single projectArea then retrieve its name.
			if (projectAreaUris.size() == 1)
			{
				String projectAreaUri = projectAreaUris.iterator().next();
				//
				IMetaModel metaModel = (IMetaModel) getOwner();
				//
				projectName = metaModel.getProjectAreaName(projectAreaUri);

			}
		}
		if (projectName != null)
		{
			// only add the projectName if the typeName does not already contain
			// the project name.
			if (typeName.indexOf(projectName) < 0)
			{
				typeName += " (" + projectName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		return typeName;
	}

	public void initialize(List<QueryResultsEntry> typeTriples)
	{
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			traceMethodEntry("initialize", true, "typeTriples", QueryResultsEntry.formatQueryResultsEntries(typeTriples, "    ")); //$NON-NLS-1$
		}
		//
		// We will prefer descriptions found using DCTERMS description over any
		// found from RDFS comments.
		boolean hasDescription = filterTriples(typeTriples, "predicate", DCTerms.description.getURI()).size() > 0;
		// Process the remaining triples in the results that describe this Type
		for (QueryResultsEntry triple : typeTriples)
		{
			String predicate = triple.get("predicate");
			if (RDFS.label.getURI().equals(predicate) || DCTerms.title.getURI().equals(predicate))
			{
				// Set the type display name (label) but only if it has a
				// language attribute
				String localeName = triple.get(OBJECT_LANG_VAR);
				String displayName = triple.get("value");
				// Labels without a language tag are skipped here, unlike property labels in
				// processPropertyResults.
				if (localeName != null && displayName != null)
				{
					addDisplayName(localeName, displayName);
				}
			}
			else if (MergedShape.describes.getURI().equals(predicate) || MergedShape.superShape.getURI().equals(predicate) || RDFS.subClassOf.getURI().equals(predicate) ||
			// if this metamodel is RM then its shapes will have these
			// predicates.
					ResourceShapeManager.oslcdescribes.getURI().equals(predicate) || JrsVocabulary.superShape.getURI().equals(predicate))
			{
				// Super-type links come from a merged-shape URI when the row has one, otherwise
				// from the plain value.
				String superType = triple.get("mergedShapeUri");
				if (superType == null)
				{
					superType = triple.get("value");
				}
				// A triple pointing back at this type is ignored, so a type never lists itself as
				// its own super type.
				if (!superType.equals(getURI()))
				{
					if (traceLogger.isTraceEnabled())
					{
						traceLogger.trace(toString() + ", initialize(): adding superType " + superType + " for predicate " + predicate); //$NON-NLS-1$
					}
					addSuperType(superType);
				}
			}
			else if (DCTerms.description.getURI().equals(predicate) || (!hasDescription && RDFS.comment.getURI().equals(predicate)))
			{
				String localeName = triple.get(OBJECT_LANG_VAR);
				String description = triple.get("value");
				if (description != null)
				{
					addDescription(localeName, description);
				}
			}
			else if (MergedShape.hidden.getURI().equals(predicate) || ResourceShapeManager.oslchidden.getURI().equals(predicate))
			{
				String booleanStr = triple.get("value");
				// Only a true value hides the type. A false triple never makes a hidden type
				// visible again.
				if (Boolean.parseBoolean(booleanStr))
				{
					if (traceLogger.isTraceEnabled())
					{
						traceLogger.trace(toString() + ", initialize(): hiding type for predicate " + predicate); //$NON-NLS-1$
					}
					// Hide this metatype.
					setHidden(true);
				}
			}
			else if (ResourceShapeManager.process_projectArea.getURI().equals(predicate))
			{
				String projectAreaUri = triple.get("value");
				String projectAreaName = triple.get("projectName");

				// Both the URI and the name are needed, because the owner model keeps the name for
				// display and this type keeps only the URI.
				if (projectAreaUri != null && projectAreaName != null)
				{
					if (traceLogger.isTraceEnabled())
					{
						traceLogger.trace(toString() + ", initialize(): adding projectAreaUri " + //$NON-NLS-1$
								projectAreaUri + " for predicate " + predicate);//$NON-NLS-1$
					}
					IMetaModel metaModel = (IMetaModel) getOwner();
					metaModel.addProjectArea(projectAreaUri, projectAreaName);
					projectAreaUris.add(projectAreaUri);
				}
			}
		}
	}

	public void initProperties(BaseRestService service)
	{
		// The callers synchronize on PROPERTIES_LOCK, so the query runs at most once per type. The
		// flag is cleared before the query, so a query that throws or returns nothing is not
		// retried by later calls.
		if (initProperties)
		{
			// Do not set initProperties prior to this check. There may be a
			// second call to this method before the first has completed and we
			// do not want that second call to believe things are initialized.
			// To avoid this issue the callers of this method synchronize on
			// PROPERTIES_LOCK.
			if (service == null)
			{
				// A null service is accepted only when the properties are already loaded.
				// copyMetaData relies on this when it passes a null service.
				throw new NullPointerException(toString() + " initProperties called with null service but properties need initializing"); //$NON-NLS-1$
			}
			initProperties = false;
			//
			// The queried property list may represent properties in different
			// domains. A name collision is tested later.
			//
			String ontologyUri = getMetaModel().getURI();
			String typeUri = getURI();
			processPropertyResults(ontologyUri, typeUri, true, properties, this, service);
		}
	}

	/**
	 * Create a new property for this type based on an existing property instance. This is usually used
	 * so that an inherited property can be modified locally. It can also be used to change the URI of 
	 * the property; that is, create a "sameAs" clone. The "sameAs" URI does not matter for inheritance.
	 * @param srcProperty       Property instance to use as the metadata source
	 * @param uri               A URI to use. If null, then use the same URI as the source property.
	 * @return                  The new property, added to this type
	 */
	@Override
	public IMetaProperty createProperty(IMetaProperty srcProperty, String uri)
	{
		if (uri == null)
		{
			uri = srcProperty.getURI();
		}
		
		// The copy keeps the source's name and default display name but may carry a different URI.
		// addProperty replaces any property this type already holds under that URI.
		MetaProperty property = createPropertyInstance(
				uri, 
				srcProperty.getName(), 
				srcProperty.getDefaultDisplayName());
		property.copyMetaData(srcProperty);
		addProperty(property);
		return property;
	}
	
	protected MetaProperty createPropertyInstance(String uri, 
			String propertyName, 
			String displayName)
	{
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			traceMethodEntry(
					"createPropertyInstance",
					false,
					"uri", uri,
					"propertyName", propertyName,
					"displayName", displayName);
		}
		return new MetaProperty(this, uri, propertyName, displayName);
	}
	
	public void addProperty(IMetaProperty property)
	{
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			traceMethodEntry("addProperty", false, "property", property); //$NON-NLS-1$
		}
		synchronized (PROPERTIES_LOCK)
		{
			// A second property with the same short ID overwrites the earlier propertiesById
			// entry, so short-ID lookups then resolve to the newer URI.
			properties.put(property.getURI(), property);
			propertiesById.put(property.getShortID(), property.getURI());
		}
	}
	protected MetaProperty createOwnedProperty(String uri, 
											String propertyName, 
											String displayName)
	{
		MetaProperty property = createPropertyInstance(uri, propertyName, displayName);
		addProperty(property);
		
		return property;
	}
	/**
	 * Contains common code for creating MetaType or MetaModel properties based
	 * on a query. The query includes all properties, attributes and references.
	 * 
	 * @param ontologyUri
	 *            The URI of the ontology containing the properties to retrieve
	 * @param typeUri
	 *            The URI of the type to retrieve properties for
	 * @param withDomain
	 *            If true then this is type properties that can have a domain.
	 *            If false then this is properties with no domain.
	 * @param propertiesMap
	 *            Storage for the resulting property instances
	 * @param metaData
	 *            Object for which this method is called. It is either a
	 *            MetaType or MetaModel.
	 * @param service
	 *            Service used to run the query
	 */
	public static void processPropertyResults(String ontologyUri, 
											String typeUri, 
											boolean withDomain,
											Map<String, IMetaProperty> propertiesMap, 
											MetaData metaData,
											BaseRestService service)
	{
		Logger traceLogger = metaData.getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			metaData.traceMethodEntry(MetaType.class,
									"processPropertyResults", //$NON-NLS-1$
									true,
									"ontologyUri", ontologyUri, //$NON-NLS-1$
									"typeUri", typeUri, //$NON-NLS-1$
									"withDomain", Boolean.valueOf(withDomain), //$NON-NLS-1$
									"propertiesMap", propertiesMap);
		}
		String LABEL_LANG_VAR = "value_lang";
		MetaType metaType = null;
		if (metaData instanceof MetaType)
		{
			metaType = (MetaType) metaData;
		}
		//
		traceLogger.trace("Querying for properties of type " + typeUri + "...");
		// A null or empty result leaves propertiesMap unchanged. For a MetaType this still counts
		// as initialized, because initProperties has already cleared its flag.
		List<QueryResultsEntry> queryResults = metaData.getMetamodelType().queryTypeProperties(metaData, ontologyUri, typeUri, withDomain, service);
		if (queryResults == null || queryResults.isEmpty())
		{
			traceLogger.trace("No properties found");
			return;
		}
		//
		if (traceLogger.isTraceEnabled())
		{
			traceLogger.trace("queryTypeProperties results including injected ontology data (" + queryResults.size() + "):\n" + //$NON-NLS-1$
					QueryResultsEntry.formatQueryResultsEntries(queryResults, ""));
		}
		//
		// Create a map containing all the triples for a property into a list.
		// The map is indexed by property URI.
		//
		Map<String, List<QueryResultsEntry>> propertyMap = extractPropertyTriples(queryResults);
		
		// Now process all properties
		//
		// Detect and collect potential naming conflicts with properties that
		// have the same name
		// but use different predicates regardless of whether they are in the
		// same domain or not.
		Map<String, MetaProperty> propertyNameMap = new HashMap<String, MetaProperty>();
		//
		List<String> sortedPropertyUris = new ArrayList<String>(propertyMap.keySet());
		// Sorting makes the order independent of map iteration, so whichever property claims a
		// name first in propertyNameMap, and so which one is reported as conflicting, stays the
		// same from run to run.
		Collections.sort(sortedPropertyUris);
		for (String propertyUri : sortedPropertyUris)
		{
			traceLogger.trace("Processing property " + propertyUri);
			List<QueryResultsEntry> propTriples = propertyMap.get(propertyUri);

			//
			// Special logic for shapes query results: check for owl:sameAs to
			// get actual propertyUri
			Set<String> sameAsUris = metaData.getPredicateValues(propTriples, OWL.sameAs.getURI());
			// Only the first owl:sameAs value is used when a shape gives several.
			String sameAsUri = sameAsUris == null || sameAsUris.isEmpty() ? null : sameAsUris.iterator().next();
			boolean obtainValueIndirectly = sameAsUri != null;
			if ( sameAsUri != null )
			{
				// try and use same as uri for underlying property
				traceLogger.trace("Setting propertyUri to owl:sameAs of " + sameAsUri);
				propertyUri = sameAsUri;
			}
			//
			// if a property definition is given (oslc or merged shape) then it
			// determines the property URI
			List<QueryResultsEntry> propertyDefnTriples = metaData.filterTriples(propTriples, "predicate", ResourceShapeManager.oslcpropertyDefinition.getURI(), MergedShape.propertyDefinition.getURI());
			// A property definition overrides any owl:sameAs found above. obtainValueIndirectly is
			// recomputed from the definition row alone, so a definition without an owlSameAsUri
			// resets it to false even if an owl:sameAs was present.
			if (propertyDefnTriples.size() > 0)
			{
				String propertyDefn = propertyDefnTriples.get(0).get("value");
				sameAsUri = propertyDefnTriples.get(0).get("owlSameAsUri");
				// if an owl:sameAs exists use it, otherwise use the property
				// definition.
				obtainValueIndirectly = sameAsUri != null;

				propertyUri = obtainValueIndirectly ? sameAsUri : propertyDefn;
			}

			// Skip oslc:instanceShape; it must not generate an attribute.
			if (ResourceShapeManager.oslcinstanceShape.getURI().equals(propertyUri))
			{
				continue;
			}

			// Will avoid any resources containing less than 3 path elements so
			// ignore any properties that are based on http://purl.org/dc/terms
			// etc.
			//
			String ontologyURI = MetaModelManager.getInstance().getOntologyURI(propertyUri);
			// Anything that splits on "/" into fewer than 3 pieces is dropped. For example,
			// "urn:x/y" gives 2 pieces and is skipped.
			String[] path = ontologyURI.split("/");
			if (path.length < 3)
			{
				traceLogger.trace("Ignoring property " + propertyUri + " because the ontology URI " + ontologyURI + " has a path length < 3");
				continue;
			}
			//
			List<QueryResultsEntry> enumTriples = metaData.filterTriples(propTriples, "predicate", ResourceShapeManager.oslcallowedValue.getURI(), ResourceShapeManager.oslcallowedValues.getURI(), MergedShape.allowedValue.getURI());

			Set<String> enumValueTypes = metaData.getPredicateValues(propTriples, ResourceShapeManager.oslcvalueType.getURI(), MergedShape.valueType.getURI());
			String enumValueType = enumValueTypes == null || enumValueTypes.isEmpty() ? null : enumValueTypes.iterator().next();

			// always upcast
			if (ResourceShapeManager.OslcLocalResource.getURI().equals(enumValueType) || ResourceShapeManager.OslcAnyResource.getURI().equals(enumValueType))
			{
				enumValueType = ResourceShapeManager.OslcResource.getURI();
			}
			//
			// Collect the label triples used for name conflict detection and
			// for the display name.
			List<QueryResultsEntry> propLabels = metaData.filterTriples(propTriples, "predicate", DCTerms.title.getURI(), RDFS.label.getURI(), ResourceShapeManager.oslcname.getURI(), MergedShape.name.getURI());

			// More than one value type is a target conflict.
			IMetaProperty.PropertyConflict nameConflict = enumValueTypes == null || enumValueTypes.size() < 2 ? null : IMetaProperty.PropertyConflict.PropertyTargets;

			if (withDomain)
			{
				String tempName = null;
				for (QueryResultsEntry labelEntry : propLabels)
				{
					String localeName = labelEntry.get(LABEL_LANG_VAR);
					// check for homonyms (give the same name but the
					// property is not the same)
					if (localeName == null || localeName.isEmpty())
					{
						//
						// Detect names with homonyms mapping to different
						// predicates
						// when the predicate is a title. Ignore the RDFS
						// label, OSLC name and the merged shape name
						//
						if (labelEntry.get("predicate").equals(DCTerms.title.getURI()))
						{
							String name = labelEntry.get("value");
							// Titles that differ only in case do not conflict: "Owner" and "owner"
							// are one name, while "Owner" and "Assignee" mark the property with
							// PropertyNames.
							if (tempName == null || tempName.equalsIgnoreCase(name))
							{
								tempName = name;
							}
							else
							{
								// Label has homonym conflict, give property
								// detected name and work is done for this
								// label.
								nameConflict = IMetaProperty.PropertyConflict.PropertyNames;
								break;
							}
						}
					}
				}
			}
			//
			// Collect the English labels and, while no display name is set, the
			// labels with no language specified. A single unique label is used
			// as-is, several are joined with a comma. If there is none, the
			// OSLC name is used as a fallback.
			//
			String displayName = null;
			// A TreeSet removes duplicate labels and sorts them, so labels "Owner" and "Assignee"
			// give the display name "Assignee, Owner".
			TreeSet<String> displayNames = new TreeSet<String>(); // Track unique
																	// not null
																	// values
			String fallbackName = null;
			for (QueryResultsEntry labelEntry : propLabels)
			{
				String localeName;
				String predicate = labelEntry.get("predicate");
				if (predicate.equals(ResourceShapeManager.oslcname.getURI()) || predicate.equals(MergedShape.name.getURI()))
				{
					// Ignore these properties to derive names and such because
					// they represent a non-localized value for a type. The
					// url-friendly name may be useful as a back-up, however.
					if (fallbackName == null)
					{
						fallbackName = labelEntry.get("value");
					}
					continue;
				}
				else
				{
					//
					// Instead of localeName storing "en" it can take other
					// forms eg en_us, en_UK.
					//
					String dn = null;
					localeName = labelEntry.get(LABEL_LANG_VAR);
					// Any tag starting with "en" in any case counts as English, for example "en",
					// "en-US" or "EN_gb".
					if (localeName != null && localeName.toLowerCase(Locale.ENGLISH).startsWith("en"))
					{
						dn = labelEntry.get("value");
					}
					else if ((localeName == null || localeName.isEmpty()) && displayName == null)
					{
						// Some shapes don't specify the language of the
						// name. In which case take what we
						// get if no name has been set.
						dn = labelEntry.get("value");
					}
					if (dn != null)
					{
						if (predicate.equals(RDFS.label.getURI()))
						{
							dn = formatForDisplay(dn);
						}
						displayNames.add(dn);
					}
				}
			}
			// With no usable label, the display name is derived from the first oslc:name or
			// merged-shape name. If neither exists, fallbackName is null when it reaches
			// formatForDisplay.
			if (displayNames.isEmpty())
			{
				// no labels so use the fallback name.
				displayName = formatForDisplay(fallbackName);
			}
			else if (displayNames.size() == 1)
			{
				// only 1 so
				displayName = displayNames.first();
			}
			else
			{
				displayName = FormatUtils.joinStrings(displayNames, ", ");
			}
			//
			String propertyName = metaData.getMetamodelType().computeDataName(propertyUri, displayName);
			propertyName = metaData.convertToUseableName(propertyName);
			MetaProperty existingPropertyWithDifferentPredicate = null;

			if (withDomain)
			{
				MetaProperty existingProperty = propertyNameMap.get(propertyName);

				// The same usable name on a different final URI marks both properties with a
				// predicates conflict. The one registered earlier in sorted order is updated
				// through existingPropertyWithDifferentPredicate.
				if (existingProperty != null && !existingProperty.getURI().equals(propertyUri))
				{
					nameConflict = IMetaProperty.PropertyConflict.PropertyPrediates;
					existingPropertyWithDifferentPredicate = existingProperty;
				}
			}
			//
			// Create a new MetaProperty
			MetaProperty property = null;
			if (withDomain && metaType != null)
			{
				property = metaType.createPropertyInstance(propertyUri, propertyName, displayName);
			}
			else if (metaData instanceof MetaModel)
			{
				MetaModel metaModel = (MetaModel) metaData;
				property = metaModel.createPropertyWithNoDomain(propertyUri, propertyName, displayName);
			}
			// The map is keyed by the final URI after sameAs and definition resolution. Two shape
			// entries that resolve to the same URI leave only the later one in sorted order.
			propertiesMap.put(propertyUri, property);
			if (metaType != null)
			{
				metaType.propertiesById.put(property.getShortID(), propertyUri);
			}
			//
			// Add property metadata
			if (property instanceof LqeMetaProperty)
			{
				((LqeMetaProperty) property).initialize(propTriples, enumTriples, enumValueType);
			}
			else
			{
				property.initialize(propTriples);
			}
			// Set after initialize so that the flag reflects how the URI was resolved, not
			// anything in the triples.
			if (obtainValueIndirectly)
			{
				property.setIndirectPropertyAccess();
			}
			// Hidden properties never enter propertyNameMap. They get no conflict marker and
			// cannot cause one in a later property.
			if (!property.isHidden())
			{
				// add to general property name map.

				if (nameConflict != null)
				{
					property.setConflict(nameConflict);
				}
				if (existingPropertyWithDifferentPredicate != null)
				{
					existingPropertyWithDifferentPredicate.setConflict(nameConflict);
				}
				propertyNameMap.put(propertyName, property);
			}
		}
	}

	public boolean applyExtension(MetaTypeExt ext, BaseRestService service)
	{
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			traceMethodEntry("applyExtension", false, "ext", ext); //$NON-NLS-1$
		}
		boolean canApply = super.applyExtension(ext, service);
		//
		if (canApply)
		{
			// we need to add in the prior extensions of based upon
			// extensions in the target.
			if (ext.getVisiblility() != null && ext.getVisiblility() == MetaDataExt.Visibility.IGNORE)
			{
				// we have to remove all our prior properties as they will now
				// be redefined in the target.
				for (IMetaProperty property : properties.values())
				{
					property.setTypeURIs(null);
				}
				return canApply;
			}
			//
			List<String> superTypeUris = ext.getSuperTypes();
			if (superTypeUris != null)
			{
				// allow us to add additional super types that were not defined in the source.
				for (String superTypeUri : superTypeUris)
				{					
					addSuperType(superTypeUri);
				}
			}
			for (MetaPropertyExt propExt : ext.getPropertyExts())
			{
				String propertyUri = propExt.getURI();
				String propDisplayName = propExt.getName();
				String propertyName = convertToUseableName(propDisplayName);
				// Lookup order: a property of this type or its ancestors, then a no-domain
				// property of the model, then a new property, which is created only when the
				// extension names a type URI.
				IMetaProperty property = getProperty(propertyUri, service);
				if (property == null)
				{
					property = getMetaModel().getPropertiesWithNoDomain().get(propertyUri);
					if (property != null)
					{
						// A single-domain property is moved: it is re-owned by this type and
						// removed from the model's no-domain map. A multi-domain property is
						// copied instead, so the shared instance keeps its other domains.
						if (!propExt.hasMultiDomains())
						{
							// if a property has been created as having no
							// domain we normally set its domain to this.
							// we do not want to if this property is on multiple
							// domains.
							property.setTypeURI(getURI());
							property.setOwner(this);
							
							getMetaModel().getPropertiesWithNoDomain().remove(propertyUri);
						}
						else
						{
							// create a new copy
							MetaProperty newProp = createPropertyInstance(propertyUri, 
					                property.getName(), 
					                property.getDisplayName(null));
							newProp.setTypeURIs(property.getTypeURIs());	
							
							//copy all fields that at the point of it being
							//copied.
							newProp.copyDescriptions(property);
							newProp.setIsAttribute(property.isAttribute());
							
							//copy the bounds as well.
							newProp.setLowerBound(property.getLowerBound());
							newProp.setUpperBound(property.getUpperBound());
							
							
							property = newProp;
						}
						addProperty(property);
					}
					else if (propExt.getTypeUri() != null)
					{
						// create a new property
						if (propertyUri == null)
						{
                            //if a property URI was not given make one up.
							propertyUri = formatResourceURI(getMetaModel().getURI(), 
															getName(), 
															propertyName);
						}
						property = createPropertyInstance(
											propertyUri, 
											propertyName, 
											propDisplayName);
						addProperty(property);
					}
				}
				//if the property was found to be part of the metamodel.
				if (property instanceof MetaProperty)
				{
					((MetaProperty) property).applyExtension(propExt, service);
				}
			}
		}
		return canApply;
	}

	/*
	 * Private helper method that recursively retrieves all types from the
	 * subtype or supertype list registered on the object. The found types are
	 * inserted into the given set for which this method automatically avoids
	 * type duplication. When the optional subtype attribute is false then
	 * supertypes
	 * are found to be retrieved.
	 */
	private void getAllTypes(Set<IMetaType> typeSet, boolean subtype)
	{
		// Add the types to the list and track which ones were actually added
		// for subsequent recursion processing
		List<IMetaType> types = subtype ? getSubTypes() : getSuperTypes();
		ArrayList<IMetaType> typesAdded = new ArrayList<IMetaType>();
		for (IMetaType type : types)
		{
			// Reduce recursion by not processing classes we already traversed.
			if (!typeSet.contains(type))
			{
				typeSet.add(type);
				// Collect the traversed types here to perform recursion after.
				typesAdded.add(type);
			}
		}
		// Traverse each type that was added.
		for (IMetaType type : typesAdded)
		{
			// Recursively traverse the hierarchy in either direction based on
			// the
			// subtype parameter.
			MetaType theType = (MetaType) type;
			theType.getAllTypes(typeSet, subtype);
		}
	}

	/**
	 * Adds the super type identified by the given URI if it is not already
	 * registered with
	 * this object.
	 * 
	 * @param typeUri
	 *            The URI to add as a super type.
	 */
	public void addSuperType(String typeUri)
	{
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			traceMethodEntry("addSuperType", false, "typeUri", typeUri); //$NON-NLS-1$
		}
		//
		synchronized (TYPE_LOCK)
		{
			// The reverse link is made only when the super type already exists in the model. A
			// super type registered later does not list this type as a sub type through this call.
			if (!superTypes.contains(typeUri))
			{
				superTypes.add(typeUri);
				// TYPE_LOCK is held while the super type's addSubType takes its own TYPE_LOCK.
				MetaType superType = (MetaType) getMetaModel().getTypeByURI(typeUri);
				if (superType != null)
				{
					superType.addSubType(this.getURI());
				}
			}
		}
	}

	/**
	 * Adds the sub type identified by the given URI if it is not already
	 * registered with
	 * this object.
	 * 
	 * @param rdfType
	 *            The URI to add as a sub type.
	 */
	public void addSubType(String rdfType)
	{
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			traceMethodEntry("addSubType", false, "rdfType", rdfType); //$NON-NLS-1$
		}
		// If the sub-type does not already exist then add it to the sub-types
		// list.
		synchronized (TYPE_LOCK)
		{
			if (!subTypes.contains(rdfType))
			{
				subTypes.add(rdfType);
			}
		}
	}

	/**
	 * Removes this property from the property map and clears any special
	 * property (name, type, URL or reference ID) that it was set as.
	 * 
	 * @param propertyUri
	 *            URI of property to remove
	 */
	public void removeProperty(String propertyUri)
	{
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			traceMethodEntry("removeProperty", false, "propertyUri", propertyUri); //$NON-NLS-1$
		}
		//
		synchronized (PROPERTIES_LOCK)
		{
			IMetaProperty removedProperty = properties.remove(propertyUri);
			if (removedProperty != null && traceLogger.isTraceEnabled())
			{
				traceLogger.trace("Removed property " + removedProperty); //$NON-NLS-1$
			}
		}

		// At most one special role is cleared, checking name, type, URL and reference ID in that
		// order.
		if (nameProperty != null && nameProperty.getURI().equals(propertyUri))
		{
			setNameProperty(null);
		}
		else if (typeProperty != null && typeProperty.getURI().equals(propertyUri))
		{
			setTypeProperty(null);
		}
		else if (urlProperty != null && urlProperty.getURI().equals(propertyUri))
		{
			setURLProperty(null);
		}
		else if (referenceIDProperty != null && referenceIDProperty.getURI().equals(propertyUri))
		{
			setReferenceIDProperty(null);
		}
	}

	@Override
	public void hideProperty(String propertyUri)
	{
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			traceMethodEntry("hideProperty", false, "propertyUri", propertyUri); //$NON-NLS-1$
		}
		// The property is moved, not dropped. It leaves properties, keeps its propertiesById entry
		// and goes to hiddenProperties, so short-ID and includeHidden lookups still find it.
		IMetaProperty prop = properties.get(propertyUri);
		if (prop != null)
		{
			removeProperty(propertyUri);
			// Keep track of hidden properties so they can still be looked up
			// when hidden properties are requested.
			hiddenProperties.put(propertyUri, prop);
			prop.setHidden(true);
		}
	}

	public boolean hasRelationships(BaseRestService service)
	{
		List<IMetaProperty> properties = getAllProperties(service);
		for (int i = 0; i < properties.size(); i++)
		{
			if (!properties.get(i).isAttribute())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public IMetaProperty getTypeProperty()
	{
		IMetaProperty typeProp = typeProperty;
		if (typeProp == null)
		{
			// Only this type's field is checked before asking the direct super types. Each super
			// type checks its own ancestors in turn, so the first super type in list order that
			// has one wins.
			for (IMetaType superType : getSuperTypes())
			{
				typeProp = superType.getTypeProperty();
				if (typeProp != null)
				{
					break;
				}
			}
		}
		return typeProp;
	}

	public void setTypeProperty(IMetaProperty typeProperty)
	{
		Logger traceLogger = getTraceLogger();
		if (traceLogger.isTraceEnabled())
		{
			traceMethodEntry("setTypeProperty", false, "typeProperty", typeProperty); //$NON-NLS-1$
		}
		this.typeProperty = typeProperty;
	}

	@Override
	public IMetaProperty getPropertyForShortId(String propertyId, BaseRestService service)
	{
		String propertyURI = propertiesById.get(propertyId);
		if (propertyURI == null)
		{
			// This could happen if we are using a property from a base
			// shape in Rm.
			MetamodelType metaModelType = getMetamodelType();
			// The ID must contain ":". For example, "dcterms:title" resolves to the URL registered
			// for "dcterms" followed by "title". An ID without a colon makes substring throw.
			String metamodelURI = metaModelType.getURLForPrefix(propertyId.substring(0, propertyId.indexOf(":")));
			String resourceId = propertyId.substring(propertyId.indexOf(":") + 1);
			propertyURI = metamodelURI + resourceId;
		}
		// Now that we have the propertyURI, call getProperty, which will search
		// up the hierarchy
		// to find the property if we don't already have it.
		return getProperty(propertyURI, service, true);
	}

	public List<IMetaProperty> getPropertiesForShortId(String propertyId, BaseRestService service)
	{
		String propertyURI = propertiesById.get(propertyId);
		if (propertyURI == null)
		{
			// This could happen if we are using a property from a base
			// shape in Rm.
			MetamodelType metaModelType = getMetamodelType();
			String metamodelURI = metaModelType.getURLForPrefix(propertyId.substring(0, propertyId.indexOf(":")));
			String resourceId = propertyId.substring(propertyId.indexOf(":") + 1);
			propertyURI = metamodelURI + resourceId;
		}
		// Unlike getPropertyForShortId, this returns every match, hidden ones included, across the
		// whole hierarchy.
		return getProperties(propertyURI, service, true);
	}

	public List<IMetaProperty> getPropertiesForType(BaseRestService service, String typeUri)
	{
		List<IMetaProperty> properties = new ArrayList<IMetaProperty>();
		for (IMetaProperty property : getAllProperties(service, (List<String>) null, true))
		{
			if (typeUri.equals(property.getTypeURI()))
			{
				properties.add(property);
			}
		}
		return properties;
	}

	public EndpointBean getEndpoint()
	{
		// Return the data source of the MetaModel owner
		MetaModel owner = (MetaModel) getOwner();
		if (owner instanceof MetaModel)
		{
			MetaModel metaModel = owner;
			if (metaModel.getMetamodelType() != null)
			{
				return metaModel.getMetamodelType().getDataSource();
			}
		}
		return null;
	}

	@Override
	public IMetaProperty getNameProperty()
	{
		IMetaProperty nameProp = nameProperty;
		if (nameProp == null)
		{
			for (IMetaType superType : getSuperTypes())
			{
				nameProp = superType.getNameProperty();
				if (nameProp != null)
				{
					break;
				}
			}
		}
		return nameProp;
	}

	@Override
	public void setNameProperty(IMetaProperty nameProperty)
	{
		this.nameProperty = nameProperty;
	}

	@Override
	public IMetaProperty getReferenceIDProperty()
	{
		IMetaProperty refIdProp = referenceIDProperty;
		if (refIdProp == null)
		{
			for (IMetaType superType : getSuperTypes())
			{
				refIdProp = superType.getReferenceIDProperty();
				if (refIdProp != null)
				{
					break;
				}
			}
		}
		return refIdProp;
	}

	@Override
	public void setReferenceIDProperty(IMetaProperty referenceIDProperty)
	{
		this.referenceIDProperty = referenceIDProperty;
	}

	@Override
	public IMetaProperty getURLProperty()
	{
		IMetaProperty urlProp = urlProperty;
		if (urlProp == null)
		{
			for (IMetaType superType : getSuperTypes())
			{
				urlProp = superType.getURLProperty();
				if (urlProp != null)
				{
					break;
				}
			}
		}
		return urlProp;
	}

	@Override
	public void setURLProperty(IMetaProperty urlProperty)
	{
		this.urlProperty = urlProperty;
	}

	/**
	 * Retrieve the project property. This is not supported by this class and
	 * will always return null.
	 */
	public IMetaProperty getProjectProperty()
	{
		return null;
	}

	@Override
	public IMetaProperty getProjectNameProperty()
	{
		return null;
	}

	/**
	 * Store an array of the database ID properties for this type. Using an
	 * array suggests it is a compound key so order is important.
	 * 
	 * @param dbIDPropertyArray
	 *            The database ID properties.
	 */
	@Override
	public void setDbIDProperties(IMetaProperty[] dbIDPropertyArray)
	{
		// The order of the array is kept as the compound key order. A null array throws.
		dbIDProperty = new ArrayList<IMetaProperty>(dbIDPropertyArray.length);
		for (int i = 0; i < dbIDPropertyArray.length; i++)
		{
			dbIDProperty.add(dbIDPropertyArray[i]);
		}
	}

	/**
	 * Return an array containing the database ID properties for this type.
	 * 
	 * @return The compound key in order.
	 */
	public IMetaProperty[] getDbIDProperties()
	{
		// setDbIDProperties or a cache or copy value must have run first, since dbIDProperty
		// starts out null.
		IMetaProperty[] dbIDPropertyArray = new IMetaProperty[dbIDProperty.size()];
		dbIDPropertyArray = dbIDProperty.toArray(dbIDPropertyArray);

		return dbIDPropertyArray;
	}

	public boolean hasCustomProperties()
	{
		return false;
	}

	/**
	 * Stores the triples for a property into a list. The list is indexed by
	 * property URI.
	 * 
	 * @param queryResults
	 *            Query result entries.
	 * @return propMap Map indexed by property URI. Each entry is the list of
	 *         query result entries for that property.
	 */
	private static Map<String, List<QueryResultsEntry>> extractPropertyTriples(List<QueryResultsEntry> queryResults)
	{
		Map<String, List<QueryResultsEntry>> propMap = new HashMap<String, List<QueryResultsEntry>>();
		for (QueryResultsEntry oneResult : queryResults)
		{
			String propertyUri = oneResult.get("uri");

			List<QueryResultsEntry> propTriples = propMap.get(propertyUri);
			if (propTriples == null)
			{
				// First object for this particular property
				propTriples = new ArrayList<QueryResultsEntry>();
				propMap.put(propertyUri, propTriples);
			}
			propTriples.add(oneResult);
		}

		return propMap;
	}

	private List<IMetaType> relatedMetaTypes = new ArrayList<IMetaType>();

	/**
	 * getRelatedShortIds replaces each hidden related type by its first
	 * visible subtype, if it has one.
	 * 
	 * @return Returns the shortids in string form (comma separated), for the
	 *         related Metatypes.
	 */
	public String getRelatedShortIds()
	{
		String shortIds = "";
		boolean first = true;
		for (IMetaType relatedType : getRelatedMetaTypes())
		{
			// A hidden related type is replaced by its first visible direct sub type. If none is
			// visible, the hidden type's own short ID is used. For example, two types give "a, b".
			if (relatedType.isHidden())
			{
				for (IMetaType subType : relatedType.getSubTypes())
				{
					if (!subType.isHidden())
					{
						relatedType = subType;
						break;
					}
				}
			}
			if (!first)
			{
				shortIds += ", ";
			}
			shortIds += relatedType.getShortID();
			first = false;
		}
		return shortIds;
	}

	/**
	 * Add meta type to the list of related types.
	 * 
	 * @param metaType
	 *            The related metamodel type
	 */
	@Override
	public void addRelatedMetaType(IMetaType metaType)
	{
		relatedMetaTypes.add(metaType);
	}

	/**
	 * Returns the list of related metamodel types associated with this one. See
	 * addRelatedMetaType for more details.
	 * 
	 * @return The list of metamodel types that are associated with this one
	 *         (not base or super types).
	 */
	@Override
	public List<IMetaType> getRelatedMetaTypes()
	{
		return relatedMetaTypes;
	}

	/**
	 * Trend information is used for metrics types in metrics metamodels.
	 */
	private List<MetricTrends.Trend> metricTrends = null;

	/**
	 * Returns the list of metric trends associated with this type. They
	 * describe the context of the measure.
	 * 
	 * @return The list of trends or null if none were added.
	 */
	public List<MetricTrends.Trend> getMetricTrends()
	{
		return metricTrends;
	}

	/**
	 * Add metric trend information to the list. It is applied to the display
	 * name of the type.
	 * 
	 * @param trend
	 *            The trend to add
	 */
	@Override
	public void addMetricTrend(MetricTrends.Trend trend)
	{
		if (metricTrends == null)
		{
			metricTrends = new ArrayList<MetricTrends.Trend>();
		}
		metricTrends.add(trend);
	}

	/**
	 * The metrics model requires that a 'date' property is identified.
	 */
	private IMetaProperty metricsDateProp = null;

	/*
	 * Attribute names for writing and reading meta types to and from the cache
	 */
	private static final String attrNameSuperTypes = "superTypes";
	private static final String attrNameSubTypes = "subTypes";
	private static final String attrNameCompatibleTypes = "compatibleTypes";
	private static final String attrNameIsAbstract = "isAbstract";
	private static final String attrNameIsRdfTypeOptional = "isRdfTypeOptional";
	private static final String attrNameInitProperties = "initProperties";
	private static final String attrNameNameProperty = "nameProperty";
	private static final String attrNameTypeProperty = "typeProperty";
	private static final String attrNameUrlProperty = "urlProperty";
	private static final String attrNameReferenceIDProperty = "referenceIDProperty";
	private static final String attrNameDbIDProperty = "dbIDProperty";
	private static final String attrNameIsPrimary = "isPrimary";
	private static final String attrNameProjectIdNameTable = "projectIdNameTable";
	private static final String attrNameProjectAreaUris = "projectAreaUris";
	private static final String attrNameRelatedMetaTypes = "relatedMetaTypes";
	private static final String attrNameMetricsDateProp = "metricsDateProp";
	private static final String attrNameMetricTrends = "metricTrends";
	private static final String attrNameQueryRdfType = "queryRdfType";
	private static final String attrNameIsAlwaysUnversioned = "isAlwaysUnversioned";
	private static final String attrNameIsNeverAssociatedWithProjectAreas = "isNeverAssociatedWithProjectAreas";
	private static final String attrNameDefaultResultPropertyUris = "defaultResultPropertyUris";

	@Override
	public IMetaProperty getMetricsDateProperty()
	{
		return metricsDateProp;
	}

	@Override
	public void setMetricsDateProperty(IMetaProperty dateProperty)
	{
		metricsDateProp = dateProperty;
	}

	@Override
	public List<String> getTypeHierarchiesForUI(List<IMetaType> rootTypes, Locale locale)
	{
		List<String> typeHierarchies = new ArrayList<String>();
		if (rootTypes == null)
		{

			rootTypes = new ArrayList<IMetaType>();
			// if there are no passed rootTypes, let's just assume top level
			// types are root types, which could be more
			// than one
			for (IMetaType superType : this.getAllSuperTypes())
			{
				if (superType.getSuperTypes().isEmpty())
				{
					rootTypes.add(superType);
				}
			}
		}
		// Each root yields one "/"-separated path per route to this type. For example,
		// "Artifact/Requirement/Defect" appears twice if Defect is reachable through two sub
		// types. When this type is itself a root, or no path is found, only its own display name
		// is returned.
		if (!rootTypes.isEmpty() && !rootTypes.contains(this))
		{
			for (IMetaType rootType : rootTypes)
			{
				String hierarchy = rootType.getDisplayName(locale) ;
				List<String> rootHierarchies = lookForTypeInHierarchy(rootType, hierarchy, locale);
				if (rootHierarchies.size() > 0)
				{
					typeHierarchies.addAll(rootHierarchies);
				}
			}
		}
		if (typeHierarchies.size() == 0)
		{
			// just add the current given type by default
			typeHierarchies.add(this.getDisplayName(locale));
		}
		return typeHierarchies;
	}

	private List<String> lookForTypeInHierarchy(IMetaType currentType, String hierarchy, Locale locale)
	{
		List<String> typeHierarchies = new ArrayList<String>();
		boolean found = currentType.equals(this);
		if (!found)
		{
			for (IMetaType subType : currentType.getSubTypes())
			{
				String subTypeHierarchy = hierarchy + '/' + subType.getDisplayName(locale);
				typeHierarchies.addAll(lookForTypeInHierarchy(subType, subTypeHierarchy, locale));
			}
			return typeHierarchies;
		}
		else
		{
			typeHierarchies.add(hierarchy);
			return typeHierarchies;
		}
	}

	/*
	 * Determine if this is a visible root type. MetaTypes that are hidden, or
	 * have hidden parents, are not visible root types.
	 * 
	 * @return true if the root type is indeed visible and false otherwise.
	 */
	@Override
	public boolean isVisibleRootType()
	{
		// Any hidden ancestor, not only a direct parent, makes this type not a visible root.
		boolean visibleRootType = !isHidden();
		List<IMetaType> supers = getAllSuperTypes();
		if (visibleRootType && supers.size() > 0)
		{
			for (IMetaType superType : supers)
			{
				if (superType.isHidden())
				{
					visibleRootType = false;
					break;
				}
			}
		}
		return visibleRootType;
	}

	/**
	 * projectareaUris Return all uris of the project areas that this type
	 * relates to.
	 * 
	 * @return An unmodifiable view of the project area URIs
	 */
	@Override
	public Set<String> getProjectAreaUris()
	{
		return Collections.unmodifiableSet(projectAreaUris);
	}

	public String getQueryRdfType()
	{
		return queryRdfType;
	}

	public void setQueryRdfType(String rdfType)
	{
		this.queryRdfType = rdfType;
	}

	public boolean isAlwaysUnversioned()
	{
		return isAlwaysUnversioned;
	}

	public void setIsAlwaysUnversioned(boolean unversioned)
	{
		isAlwaysUnversioned = unversioned;
	}

	public boolean isNeverAssociatedWithProjectAreas()
	{
		return isNeverAssociatedWithProjectAreas;
	}

	public void setIsNeverAssociatedWithProjectAreas(boolean neverAssociated)
	{
		isNeverAssociatedWithProjectAreas = neverAssociated;
	}

	public List<String> getDefaultResultPropertyUris()
	{
		return defaultResultPropertyUris;
	}

	public void setDefaultResultPropertyUris(List<String> propertyUris)
	{
		defaultResultPropertyUris = propertyUris;
	}
	
	@Override
	protected void copyMetaData(IMetaData srcMetaData)
	{
		if (srcMetaData instanceof MetaType)
		{
			MetaType srcType = (MetaType) srcMetaData;
			super.copyMetaData(srcType);
			
			// The type links are appended without removing duplicates, so this is meant for a
			// freshly created type.
			superTypes.addAll(srcType.superTypes);
			subTypes.addAll(srcType.subTypes);
			if (srcType.compatibleTypes != null && srcType.compatibleTypes.size() > 0)
			{
				compatibleTypes = new ArrayList<>(srcType.compatibleTypes);
			}
			isAbstract = srcType.isAbstract;
			isPrimary = srcType.isPrimary;
			isRdfTypeOptional = srcType.isRdfTypeOptional;
			if (srcType.relatedMetaTypes != null && srcType.relatedMetaTypes.size() > 0)
			{
				relatedMetaTypes = new ArrayList<>(srcType.relatedMetaTypes);
			}
			if (srcType.metricTrends != null && srcType.metricTrends.size() > 0)
			{
				metricTrends = new ArrayList<>(srcType.metricTrends);
			}
			projectAreaUris.clear();
			projectAreaUris.addAll(srcType.projectAreaUris);
			if (srcType.dbIDProperty != null)
			{
				// A new empty list, filled below with this type's copies of the source's key
				// properties.
				dbIDProperty = new ArrayList<>(srcType.dbIDProperty.size());
			}
			// copy the properties into this new type
			List<IMetaProperty> visibleProperties = srcType.getProperties((BaseRestService)null, /* includeHidden= */false);
			for (IMetaProperty srcProperty :  srcType.getProperties((BaseRestService)null, /* includeHidden= */true))
			{
				IMetaProperty property = createProperty(srcProperty, null);
				// Hidden source properties are first created as visible copies and then moved to
				// hiddenProperties, the same way hideProperty handles them.
				if (!visibleProperties.contains(srcProperty))
				{
					hideProperty(property.getURI());
				}
				// Set special properties if this is one
				if (srcProperty.equals(srcType.getNameProperty()))
					setNameProperty(property);
				else if (srcProperty.equals(srcType.getTypeProperty()))
					setTypeProperty(property);
				else if (srcProperty.equals(srcType.getURLProperty()))
					setURLProperty(property);
				else if (srcProperty.equals(srcType.getReferenceIDProperty()))
					setReferenceIDProperty(property);
				else if (srcProperty.equals(srcType.metricsDateProp))
					metricsDateProp = property;
				if (srcType.dbIDProperty != null && srcType.dbIDProperty.contains(srcProperty))
				{
					dbIDProperty.add(property);
				}
			}
			// Copied last so the new type does not query again for properties it has just
			// received.
			initProperties = srcType.initProperties;
			queryRdfType = srcType.queryRdfType;
			isAlwaysUnversioned = srcType.isAlwaysUnversioned;
			isNeverAssociatedWithProjectAreas = srcType.isNeverAssociatedWithProjectAreas;
			defaultResultPropertyUris = srcType.defaultResultPropertyUris;
		}
	}
	@Override
	public void writeMetaDataToCache(MetaModelCache cache) throws Exception
	{
		super.writeMetaDataToCache(cache);
		
		// Only values that differ from the field defaults are written. readMetaDataFromCache
		// treats a missing attribute as "keep the default", so both sides must agree on the
		// defaults.
		if (superTypes != null && superTypes.size() > 0)
		{
			cache.writeAttributeList(attrNameSuperTypes, superTypes);
		}
		if (subTypes != null && subTypes.size() > 0)
		{
			cache.writeAttributeList(attrNameSubTypes, subTypes);
		}
		if (compatibleTypes != null && compatibleTypes.size() > 0)
		{
			cache.writeAttributeList(attrNameCompatibleTypes, compatibleTypes);
		}
		if (isAbstract)
		{
			cache.writeAttributeValue(attrNameIsAbstract, isAbstract);
		}
		if (isRdfTypeOptional)
		{
			cache.writeAttributeValue(attrNameIsRdfTypeOptional, isRdfTypeOptional);
		}
		// Written only when false, so a cached type whose properties were already loaded does not
		// query again after being read back.
		if (!initProperties)
		{
			cache.writeAttributeValue(attrNameInitProperties, initProperties);
		}
		if (nameProperty != null)
		{
			cache.writeAttributeValue(attrNameNameProperty, nameProperty);	
		}
		if (typeProperty != null)
		{
			cache.writeAttributeValue(attrNameTypeProperty,typeProperty);
		}
		if (urlProperty != null)
		{
			cache.writeAttributeValue(attrNameUrlProperty, urlProperty);
		}
		if (referenceIDProperty != null)
		{
			cache.writeAttributeValue(attrNameReferenceIDProperty, referenceIDProperty);
		}
		if (dbIDProperty != null && dbIDProperty.size() > 0)
		{
			cache.writeAttributeList(attrNameDbIDProperty, dbIDProperty);
		}
		if (!isPrimary)
		{
			cache.writeAttributeValue(attrNameIsPrimary, isPrimary);
		}
		if (!projectAreaUris.isEmpty()) 
		{
			cache.writeAttributeList(attrNameProjectAreaUris, projectAreaUris);
		}
		if (relatedMetaTypes != null && relatedMetaTypes.size() > 0)
		{
			cache.writeAttributeList(attrNameRelatedMetaTypes, relatedMetaTypes);
		}
		if (metricsDateProp != null)
		{
			cache.writeAttributeValue(attrNameMetricsDateProp, metricsDateProp);
		}
		if (metricTrends != null && metricTrends.size() > 0)
		{
			// Trends are stored by the name of their ID rather than as objects.
			cache.writeAttributeList(attrNameMetricTrends, getMetricTrendIdNames());
		}
		if (queryRdfType != null)
		{
			cache.writeAttributeValue(attrNameQueryRdfType, queryRdfType);
		}
		if (isAlwaysUnversioned)
		{
			cache.writeAttributeValue(attrNameIsAlwaysUnversioned, isAlwaysUnversioned);
		}
		if (isNeverAssociatedWithProjectAreas)
		{
			cache.writeAttributeValue(attrNameIsNeverAssociatedWithProjectAreas, isNeverAssociatedWithProjectAreas);
		}
		if (defaultResultPropertyUris != null)
		{
			cache.writeAttributeList(attrNameDefaultResultPropertyUris, defaultResultPropertyUris);
		}
	}

	private List<String> getMetricTrendIdNames()
	{
		if (metricTrends == null)
		{
			return Collections.emptyList();
		}
		
		List<String> trendIdNames = new ArrayList<>(metricTrends.size());
		for (MetricTrends.Trend trend : metricTrends)
		{
			trendIdNames.add(trend.getId().name());
		}
		return trendIdNames;
	}
	
	@Override
	public void readMetaDataFromCache(MetaModelCache cache) throws Exception
	{
		super.readMetaDataFromCache(cache);
		
		// NOTE: `null` means the attribute does not exist in the cache
		List<String> stringListValue = (List) cache.readAttributeList(attrNameSuperTypes, MetaModelCache.Attr_Kind.String);
		if (stringListValue != null)
		{
			superTypes.addAll(stringListValue);
		}
		stringListValue = (List) cache.readAttributeList(attrNameSubTypes, MetaModelCache.Attr_Kind.String);
		if (stringListValue != null)
		{
			subTypes.addAll(stringListValue);
		}
		compatibleTypes = (List) cache.readAttributeList(attrNameCompatibleTypes, MetaModelCache.Attr_Kind.String);
		Object value;
		value = cache.readAttributeValue(attrNameIsAbstract, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean)
		{
			isAbstract = (boolean) value;
		}
		value = cache.readAttributeValue(attrNameIsRdfTypeOptional, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean)
		{
			isRdfTypeOptional = (boolean) value;
		}
		value = cache.readAttributeValue(attrNameInitProperties, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean)
		{
			initProperties = (boolean) value;
		}
		value = cache.readAttributeValue(attrNameQueryRdfType, MetaModelCache.Attr_Kind.String);
		if (value instanceof String)
		{
			queryRdfType = (String) value;
		}
		value = cache.readAttributeValue(attrNameIsAlwaysUnversioned, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean)
		{
			isAlwaysUnversioned = (boolean) value;
		}
		value = cache.readAttributeValue(attrNameIsNeverAssociatedWithProjectAreas, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean)
		{
			isNeverAssociatedWithProjectAreas = (boolean) value;
		}
		defaultResultPropertyUris = (List) cache.readAttributeList(attrNameDefaultResultPropertyUris, MetaModelCache.Attr_Kind.String);
		
		nameProperty = (IMetaProperty) cache.readAttributeValue(attrNameNameProperty, MetaModelCache.Attr_Kind.MetaProperty);
		typeProperty = (IMetaProperty) cache.readAttributeValue(attrNameTypeProperty, MetaModelCache.Attr_Kind.MetaProperty);
		urlProperty = (IMetaProperty) cache.readAttributeValue(attrNameUrlProperty, MetaModelCache.Attr_Kind.MetaProperty);
		referenceIDProperty = (IMetaProperty) cache.readAttributeValue(attrNameReferenceIDProperty, MetaModelCache.Attr_Kind.MetaProperty);
		dbIDProperty = (List) cache.readAttributeList(attrNameDbIDProperty, MetaModelCache.Attr_Kind.MetaProperty);
		value = cache.readAttributeValue(attrNameIsPrimary, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean)
		{
			isPrimary = (boolean) value;
		}
		// Add the project areas that were loaded from the cache to both the owner
		// MetaModel and this MetaType
		projectAreaUris.clear();
		Map<String, String> nameForUri = (Map<String, String>) cache.readAttributeMap(attrNameProjectIdNameTable, MetaModelCache.Attr_Kind.String);
		// The old map format also registers project names with the owner model. The newer format
		// stores only URIs, so their names must already be in the model.
		if (nameForUri != null)
		{
			// The `projectIdNameTable` attribute will (likely) only exist for old cache files
			IMetaModel metaModel = (IMetaModel) getOwner();
			for (Map.Entry<String, String> entry : nameForUri.entrySet())
			{
				metaModel.addProjectArea(entry.getKey(), entry.getValue());
				projectAreaUris.add(entry.getKey());
			}
		}
		else
		{
			Set<String> stringSetValue = (Set) cache.readAttributeList(attrNameProjectAreaUris, MetaModelCache.Attr_Kind.String);
			if (stringSetValue != null)
			{
				projectAreaUris.addAll(stringSetValue);
			}
		}
		List<IMetaType> metaTypeList = (List) cache.readAttributeList(attrNameRelatedMetaTypes, MetaModelCache.Attr_Kind.MetaType);
		if (metaTypeList != null)
		{
			// Appended, not replaced, so any related types added before the cache read remain.
			relatedMetaTypes.addAll(metaTypeList);
		}
		metricsDateProp = (IMetaProperty) cache.readAttributeValue(attrNameMetricsDateProp, MetaModelCache.Attr_Kind.MetaProperty);
		List<String> trendIds = (List) cache.readAttributeList(attrNameMetricTrends, MetaModelCache.Attr_Kind.String);
		if (trendIds != null && trendIds.size() > 0)
		{
			metricTrends = new ArrayList<>(trendIds.size());
			for (String trendId : trendIds)
			{
				MetricTrends.Trend trend = MetricTrends.Trend.valueOf(trendId);
				if (trend != null)
				{
					metricTrends.add(trend);
				}
			}			
		}
	}
	
	@Override
	public Map<String, Object> getComparisonData()
	{
		Map<String, Object> data = super.getComparisonData();
		
		// To ensure that lists containing the same values match in the case of
		// a different sort order they are converted into sets before comparison.
		data.put(attrNameSuperTypes, superTypes == null ? null : new HashSet<>(superTypes));
		data.put(attrNameSubTypes, subTypes == null ? null : new HashSet<>(subTypes));
		data.put(attrNameCompatibleTypes, compatibleTypes == null ? null : new HashSet<>(compatibleTypes));
		
		data.put(attrNameIsAbstract, isAbstract);
		data.put(attrNameIsRdfTypeOptional, isRdfTypeOptional);
		data.put(attrNameInitProperties, initProperties);
		
		// These are `null` if not set.
		data.put(attrNameNameProperty, nameProperty);
		data.put(attrNameTypeProperty, typeProperty);
		data.put(attrNameUrlProperty, urlProperty);
		data.put(attrNameReferenceIDProperty, referenceIDProperty);
		
		data.put(attrNameDbIDProperty, dbIDProperty);
		data.put(attrNameIsPrimary, isPrimary);
		data.put(attrNameProjectAreaUris, projectAreaUris);
		data.put(attrNameRelatedMetaTypes, relatedMetaTypes);
		data.put(attrNameMetricsDateProp, metricsDateProp);
		data.put(attrNameMetricTrends, getMetricTrendIdNames());
		// These optional values are included only when set, matching what writeMetaDataToCache
		// writes.
		if (queryRdfType != null)
		{
			data.put(attrNameQueryRdfType, queryRdfType);
		}
		if (isAlwaysUnversioned)
		{
			data.put(attrNameIsAlwaysUnversioned, isAlwaysUnversioned);
		}
		if (isNeverAssociatedWithProjectAreas)
		{
			data.put(attrNameIsNeverAssociatedWithProjectAreas, isNeverAssociatedWithProjectAreas);
		}
		if (defaultResultPropertyUris != null)
		{
			data.put(attrNameDefaultResultPropertyUris, defaultResultPropertyUris);
		}
		return data;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "(name=" + getName() + //$NON-NLS-1$
					", URI=" + getURI() + ')'; //$NON-NLS-1$
	}
}

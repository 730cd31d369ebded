package com.ibm.team.integration.reporting.common.metamodel;

import com.ibm.team.integration.reporting.common.restservices.BaseRestService;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A metamodel type. Most property lookups take a BaseRestService, so callers need a connection
 * even to read this type's properties.
 */
public interface IMetaType extends IMetaData {

	boolean isAbstract();
	/**
	 * getSuperTypes and getAllSuperTypes are separate calls, as are the two sub type calls below.
	 * Callers choose one explicitly.
	 */
	List<IMetaType> getSuperTypes();
	List<IMetaType> getAllSuperTypes();
	List<IMetaType> getSubTypes();
	List<IMetaType> getAllSubTypes();

	/**
	 * Returns the first visible property matching the given original URI
	 */
	IMetaProperty getProperty(String originalURI, BaseRestService connection);
	
	/**
	 * Returns the first property matching the given original URI
	 */
	IMetaProperty getProperty(String originalURI, BaseRestService connection, boolean includeHiddenTypes);

	/**
	 * @return List<IMetaProperty>
	 */
	List<IMetaProperty> getProperties(String originalURI, BaseRestService connection, boolean includeHiddenTypes);

	/**
	 * Returns one property, while getPropertiesForShortId returns every visible match for the same
	 * short Id.
	 */
	IMetaProperty getPropertyForShortId(String shortId, BaseRestService connection);
	
	/**
	 * Returns the list of visible properties matching the given short Id
	 */
	List<IMetaProperty> getPropertiesForShortId(String shortId, BaseRestService connection);

	/**
	 * @param uriProperty If a non null parameter is passed in, this function only
	 * returns visible properties matching the given URI. If the parameter is
	 * null, it returns all visible properties
	 */
	List<IMetaProperty> getPropertiesForType(BaseRestService connection, String uriProperty);

	/**
	 * Returns the list of visible properties matching the given IDs.
	 * @return List<IMetaProperty>
	 */
	List<IMetaProperty> getProperties(BaseRestService connection, List<String> setOfIDs, boolean includeHiddenTypes);
	
	/**
	 * Returns the list of properties matching the given IDs.
	 * @return List<IMetaProperty>
	 */
	List<IMetaProperty> getProperties(BaseRestService connection, List<String> setOfIDs);

	/**
	 * Returns a list of the visible properties
	 * @return List<IMetaProperty>
	 */
	List<IMetaProperty> getProperties(BaseRestService connection, boolean includeHiddenTypes);
	
	/**
	 * Returns a list of the visible properties
	 * @return List<IMetaProperty>
	 */
	List<IMetaProperty> getProperties(BaseRestService connection);
	
	/**
	 * Returns the list of all properties matching the given URIs.
	 * @return List<IMetaProperty>
	 */
	List<IMetaProperty> getAllProperties(BaseRestService connection, List<String> propertyIds);
	
	/**
	 * Returns the list of all properties matching the given URIs.
	 * @return List<IMetaProperty>
	 */
	List<IMetaProperty> getAllProperties(BaseRestService connection, List<String> propertyIds, boolean includeHiddenTypes);
	
	/**
	 * Returns all properties of this type
	 * @return List<IMetaProperty>
	 */
	List<IMetaProperty> getAllProperties(BaseRestService connection, boolean includeHiddenTypes);
	
	/**
	 * Returns all properties of this type
	 * @return List<IMetaProperty>
	 */
	List<IMetaProperty> getAllProperties(BaseRestService connection);

	/**
	 * Creates a new property for this type
	 * @param originalProperty
	 * @param newName
	 * @return IMetaProperty
	 */
	IMetaProperty createProperty(IMetaProperty originalProperty, String newName);

	/**
	 * Removes the property with the given URI if the property is a custom one
	 * @param originalURI
	 */
	void removeProperty(String originalURI);

	/**
	 * Hide a property with the given original URI
	 * @param originalURI
	 */
	void hideProperty(String originalURI);

	/**
	 * Returns the default name property for column 2 in the list view
	 */
	IMetaProperty getNameProperty();
	
	/**
	 * Sets the column2 property of the type
	 * @param nameProperty
	 */
	void setNameProperty(IMetaProperty nameProperty);

	/**
	 * Returns the default reference id property of the type
	 */
	IMetaProperty getReferenceIDProperty();
	
	/**
	 * Sets the reference id property of the type
	 * @param referenceIDProperty
	 */
	void setReferenceIDProperty(IMetaProperty referenceIDProperty);

	/**
	 * Returns the default url property of the type or null if not defined
	 */
	IMetaProperty getURLProperty();
	
	/**
	 * Sets the url property of the type
	 * @param urlProperty
	 */
	void setURLProperty(IMetaProperty urlProperty);

	/**
	 * Returns the project property of the type or null if not defined
	 */
	IMetaProperty getProjectProperty();

	/**
	 * Returns the project name property of the type or null if not defined
	 */
	IMetaProperty getProjectNameProperty();

	/**
	 * Some types contain a database id property.
	 * @param dbIDProperties
	 */
	void setDbIDProperties(IMetaProperty[] dbIDProperties);

	/**
	 * Returns the database id properties of the type that might be null
	 * @return IMetaProperty[]
	 */
	IMetaProperty[] getDbIDProperties();

	/**
	 * Custom properties are the ones removeProperty may remove, per its contract.
	 */
	boolean hasCustomProperties();

	boolean isPrimary();
	void setPrimary(boolean primary);	
	boolean isRdfTypeOptional();
	void setRdfTypeOptional(boolean rdfTypeOptional);	
	/**
	 * Returns a single String, while getRelatedMetaTypes returns the related types themselves.
	 */
	String getRelatedShortIds();
	List<IMetaType> getRelatedMetaTypes();
	void addRelatedMetaType(IMetaType relatedType);
	/**
	 * Elements are MetricTrends.Trend instances, and custom trends among them have a null ID.
	 */
	List<MetricTrends.Trend> getMetricTrends();
	void addMetricTrend(MetricTrends.Trend metricTrend);
	IMetaProperty getMetricsDateProperty();
	void setMetricsDateProperty(IMetaProperty metricsDateProperty);
	/**
	 * Needs a connection, unlike the other flags here.
	 */
	boolean hasRelationships(BaseRestService service);
	IMetaProperty getTypeProperty();
	void setTypeProperty(IMetaProperty typeProperty);
	
	/**
	 * Returns type hierarchy for UI filtering. If 1st parameter contains specific types then
	 * full hierarchy is not returned.
	 * @param uiFilterOverride
	 * @param locale
	 */
	List<String> getTypeHierarchiesForUI(List<IMetaType> uiFilterOverride, Locale locale);

	boolean isVisibleRootType();

	boolean isGenericType();

	/**
	 * Returned as a Set, so the same project area URI cannot appear twice.
	 */
	Set<String> getProjectAreaUris();
	
	String getQueryRdfType();
	
	boolean isAlwaysUnversioned();
	
	boolean isNeverAssociatedWithProjectAreas();
	
	/**
	 * Returns URIs rather than IMetaProperty objects, unlike the property getters above.
	 */
	List<String> getDefaultResultPropertyUris();
}

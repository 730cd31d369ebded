package com.ibm.team.integration.reporting.metamodel.internal.model.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.MetricTrends;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelCache;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetamodelType;

import java.util.List;
import java.util.Map;

/**
 * Metric version of the LQE meta type, with trends and primary and secondary dimension types.
 */
public class LqeMetricMetaType extends LqeMetaType {

    // Predicates for defining trends and primary and secondary dimensions on LQE Metric Type
    private static final String TREND_PROPERTY = "trend"; //$NON-NLS-1$
    private static final String PRIMARY_TYPE_PROPERTY = "primaryType"; //$NON-NLS-1$
    private static final String SECONDARY_TYPE_PROPERTY = "secondaryType"; //$NON-NLS-1$
    
    private String primaryMetaTypeUri = null;
    private String secondaryMetaTypeUri = null;   
    
    /**
     * Set only by setDimensionType, copyMetaData and readMetaDataFromCache. Null turns off the
     * fallback lookups below.
     */
    private IMetaType dimensionType=null;  // note this is a secondary path of meta type traversal to find enumerations
                                           // see getProperty/getProperties.  This will be the type from which this metric type is derived.
    
    public LqeMetricMetaType(IMetaModel model, String uri, String name, String displayName) {
        super(model, uri, name, displayName);
    }
    
    @Override
    public void initialize(List<QueryResultsEntry> typeTriples) {
        super.initialize(typeTriples);       
        for (QueryResultsEntry result : typeTriples) {
			String predicate = result.get("predicate"); //$NON-NLS-1$
			if (("http://jazz.net/ns/jrs#" + TREND_PROPERTY).equals(predicate)) { //$NON-NLS-1$
				String trend = result.get("value"); //$NON-NLS-1$
				// Trend.valueOf throws for a value that is not exactly a constant name, and for a
				// null value, which stops initialize part way.
				addMetricTrend(MetricTrends.Trend.valueOf(trend));
			} else if (("http://jazz.net/ns/jrs#" + PRIMARY_TYPE_PROPERTY).equals(predicate)) { //$NON-NLS-1$
				// The last primary or secondary triple wins if one is repeated.
				primaryMetaTypeUri = result.get("value"); //$NON-NLS-1$
			} else if (("http://jazz.net/ns/jrs#" + SECONDARY_TYPE_PROPERTY).equals(predicate)) { //$NON-NLS-1$
				secondaryMetaTypeUri = result.get("value"); //$NON-NLS-1$
			}
        }
    }
    
    /*
     * Find the dimensions for this metric type
     */
    @Override
    public List<IMetaType> getRelatedMetaTypes() {
        // The lock keeps two threads from both seeing an empty list and adding the dimensions
        // twice.
        synchronized (this) {
            // If the primary type cannot be resolved, the list stays empty and resolution is
            // retried on every call.
            if (super.getRelatedMetaTypes().isEmpty() && primaryMetaTypeUri!=null) {
                // resolved lazily on first use
                IMetaType primaryType = resolveType(primaryMetaTypeUri);
                if (primaryType!=null) {
                    addRelatedMetaType(primaryType); 
                    // A secondary type is added only after a resolved primary, so index 0 is
                    // always the primary dimension.
                    if (secondaryMetaTypeUri!=null) {
                        IMetaType secondaryType = getMetamodelType().resolveType(secondaryMetaTypeUri);
                        if (secondaryType!=null) {
                            addRelatedMetaType(secondaryType);
                        }
                    }
                }
            }
        }
        // The list is returned outside the lock.
        return super.getRelatedMetaTypes();
    }
    
    /**
     * Overridden getShortID so that the shortid can be associated with the metric's model file
     */
    @Override
    public String getShortID() {
        // getURI must start with the ontology URI used below. For example, ontology "ns/m#" and
        // URI "ns/m#Count" give the id "Count" and the result "prefix:Count".
        String ontologyURI = MetaModelManager.getInstance().getOntologyURI(getURI());
        MetaModel metaModel = (MetaModel) getMetaModel();
        String mmURI = metaModel.getURI();
        // When the metric's ontology lies under the metamodel URI, the shorter metamodel URI
        // becomes the base. The id then keeps the rest of the path.
        if (ontologyURI.startsWith(mmURI)) {
            // this metamodel is grouped under the meta_model file, so use it as the ontology to get the prefix
            ontologyURI = metaModel.getURI();
        }
        // turn the metric local name into a id
        String id = getURI().substring(ontologyURI.length());
        MetamodelType metaModelType = getMetamodelType();
        String prefix = metaModelType.getPrefixForURL(ontologyURI);
        return prefix + ':' + id;
    }
    
    @Override
    protected MetaProperty createPropertyInstance(String uri, String propertyName, String displayName) {
        return new LqeMetricMetaProperty(this, uri, propertyName, displayName);
    }
    
    @Override
    public IMetaProperty getProperty(String propertyURI, BaseRestService resource, boolean includeHidden) {
        // first check this class
        IMetaProperty prop = super.getProperty(propertyURI, resource, includeHidden);
        // if not found, then check dimension type
        if (prop==null && dimensionType!=null) {
            // Properties of this type shadow the dimension type's properties that have the same
            // URI.
            prop = dimensionType.getProperty(propertyURI, resource, includeHidden);
        }
        return prop;
    }
    
    @Override
    public List<IMetaProperty> getProperties(BaseRestService resource, List<String> projectIds, boolean myIncludeHidden) {
        List<IMetaProperty> result = super.getProperties(resource, projectIds, myIncludeHidden);
        if (dimensionType!=null) {
            // Dimension properties are appended to the list from super, which must be mutable.
            // Duplicates are not removed.
            result.addAll(dimensionType.getProperties(resource, projectIds, myIncludeHidden));
        }
        return result;
    }
    
    @Override
    public List<IMetaProperty> getAllProperties(BaseRestService resource, List<String> projectIds, boolean myIncludeHidden) {
        // Unlike getProperties, this does not add the dimension type's properties.
        return super.getAllProperties(resource, projectIds, myIncludeHidden);
    }
    
    @Override
    public IMetaProperty getPropertyForShortId(String shortId, BaseRestService resource) {
        // first check this class
        IMetaProperty prop = super.getPropertyForShortId(shortId, resource);
        // if not found, then check dimension type
        if (prop==null && dimensionType!=null) {
            prop = dimensionType.getPropertyForShortId(shortId, resource);
        }
        return prop;
    }
    
    @Override
    public IMetaProperty getProjectNameProperty() {            
        // The lookup can fall back to the dimension type. A hidden match is reported as no project
        // name property.
        IMetaProperty nameProp = getPropertyForShortId("lqe_metric:projectArea", null); //$NON-NLS-1$
        if (nameProp!=null) {
            if (nameProp.isHidden()) {
                nameProp = (IMetaProperty)null;
            }
        }
        return nameProp;
    }
    
    /**
     * This takes no lock. Null turns off the dimension fallback in the property lookups.
     */
    public void setDimensionType(IMetaType type) {
        dimensionType=type;
    }
      
    ////
    //// Properties and methods used by the cache
    ////
    
    // cache attribute names unique for this class. need to consider base classes as well.
    private static final String attrNamePrimaryMetaTypeUri = "primaryMetaTypeUri"; //$NON-NLS-1$
    private static final String attrNameSecondaryMetaTypeUri = "secondaryMetaTypeUri"; //$NON-NLS-1$
    private static final String attrNameDimensionType = "dimensionType"; //$NON-NLS-1$

    @Override
    protected void copyMetaData(IMetaData srcMetaData) {
        // A source of any other class is ignored completely, including the base-class fields.
        if (srcMetaData instanceof LqeMetricMetaType) {

            LqeMetricMetaType srcMetricType  = (LqeMetricMetaType) srcMetaData;

            super.copyMetaData(srcMetricType );

            this.primaryMetaTypeUri = srcMetricType.primaryMetaTypeUri;
            this.secondaryMetaTypeUri = srcMetricType.secondaryMetaTypeUri;
            // The dimension type is shared by reference with the source.
            this.dimensionType = srcMetricType.dimensionType;
        }
    }

    @Override
    public void writeMetaDataToCache(MetaModelCache cache) throws Exception {
        super.writeMetaDataToCache(cache);
        // Null fields are not written. Reading uses the same attribute name constants.
        if (this.primaryMetaTypeUri != null)
            cache.writeAttributeValue(attrNamePrimaryMetaTypeUri, this.primaryMetaTypeUri);
        if (this.secondaryMetaTypeUri != null)
            cache.writeAttributeValue(attrNameSecondaryMetaTypeUri, this.secondaryMetaTypeUri);
        if (this.dimensionType != null)
            cache.writeAttributeValue(attrNameDimensionType, this.dimensionType);
    }
        
    @Override
    public void readMetaDataFromCache(MetaModelCache cache) throws Exception {
        super.readMetaDataFromCache(cache);
        this.primaryMetaTypeUri = (String) cache.readAttributeValue(attrNamePrimaryMetaTypeUri, MetaModelCache.Attr_Kind.String);
        this.secondaryMetaTypeUri = (String) cache.readAttributeValue(attrNameSecondaryMetaTypeUri, MetaModelCache.Attr_Kind.String);
        this.dimensionType = (IMetaType) cache.readAttributeValue(attrNameDimensionType, MetaModelCache.Attr_Kind.MetaType);
    }

	@Override
	public Map<String, Object> getComparisonData() {
		Map<String, Object> data = super.getComparisonData();
		data.put("primaryMetaTypeUri", primaryMetaTypeUri); //$NON-NLS-1$
		data.put("secondaryMetaTypeUri", secondaryMetaTypeUri); //$NON-NLS-1$
		data.put("dimensionType", dimensionType); //$NON-NLS-1$
		return data;
	}

}

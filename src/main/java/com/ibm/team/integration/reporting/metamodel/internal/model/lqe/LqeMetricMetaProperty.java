/*
 * Models a metric property that can stand in for a matching property on another type. initialize
 * reads the equivalent-property URIs from the property's triples. resolveEquivalentProperty then
 * looks that property up on the named container type, or else on the metric type's first related
 * type. The result is not stored: a caller must pass it to setEquivalentProperty, and from then on
 * every overridden getter answers from that property. The three fields are copied, written to and
 * read from the MetaModelCache, and exposed for comparison as a set.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model.lqe;

import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelCache;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Metric version of the LQE  Property
 * 
 * This is implemented so that a metric property can resolve to an equivalent property
 * from its container type
 */
public class LqeMetricMetaProperty extends LqeMetaProperty {
    
    // Predicate for defining the equivalent properties for the metric type
    private static final String EQUIV_PROP_CONTAINER_TYPE_URI_PROPERTY = "equivalentPropertyContainerType"; //$NON-NLS-1$
    /**
     * Both constants are local names: initialize joins each to the jrs namespace to form the full
     * predicate URI it matches.
     */
    private static final String EQUIV_PROP_URI_PROPERTY = "equivalentProperty"; //$NON-NLS-1$
        
    /**
     * Only used at debug level, to report equivalent properties that cannot be resolved.
     */
    private static Logger logger = Logger.getLogger(LqeMetricMetaProperty.class.getName());

    /**
     * Null until setEquivalentProperty, copyMetaData or a cache read assigns it; while it is null,
     * every overridden getter uses the inherited LqeMetaProperty value.
     */
    private IMetaProperty equivalentProperty;  // the matching equiv property for the metric type
    /**
     * Set by initialize. When present it takes precedence over the metric type's primary dimension
     * during resolution.
     */
    private String equivPropContainerTypeUri=null;
    /**
     * Set by initialize. While it is null, resolveEquivalentProperty returns null without looking
     * anything up.
     */
    private String equivPropUri=null;

    public LqeMetricMetaProperty(IMetaType owner, String uri, String name, String displayName) {
        super(owner, uri, name, displayName);
    }

    /**
     * The equivalentPropertyContainerType and the equivalentProperty will be found in triples
     * for the metric property.
     * 
     * 
     * @see com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaProperty#initialize(java.util.List, java.util.List, java.lang.String)
     */
    @Override
	public void initialize(List<QueryResultsEntry> propTriples,
			List<QueryResultsEntry> enumTriples, String enumValueType) {
        // first initialize the LqeMetaProperty triples
        super.initialize(propTriples, enumTriples, enumValueType);
        // now look for equivalent property triples 
        for (QueryResultsEntry result : propTriples) {
			// Each triple entry carries a "predicate" and a "value" key. Entries with other
			// predicates are left to super.initialize.
			String predicate = result.get("predicate"); //$NON-NLS-1$
			// The two checks are independent rather than else-if. If a predicate repeats, the last
			// triple read wins.
			if (("http://jazz.net/ns/jrs#" + EQUIV_PROP_CONTAINER_TYPE_URI_PROPERTY).equals(predicate)) { //$NON-NLS-1$
				equivPropContainerTypeUri = result.get("value"); //$NON-NLS-1$
			}
			if (("http://jazz.net/ns/jrs#" + EQUIV_PROP_URI_PROPERTY).equals(predicate)) { //$NON-NLS-1$
				equivPropUri=result.get("value"); //$NON-NLS-1$
			}
		}
	}

    /**
     * The equivalentProperty is looked up on the equivalent property container type if one
     * is given, otherwise on the primary dimension type of the metric type.
     * @param metricType The metric type on which this metric property resides.
     * @return the equivalent property, or null if it cannot be resolved
     */
    public IMetaProperty resolveEquivalentProperty(IMetaType metricType) {        
        // With no equivalent property URI there is nothing to look up, so control falls through to
        // the null return below.
        if (this.equivPropUri!=null) { 
            // If we have equivalentPropertyContainerTypeUri, look for object there
            IMetaProperty equivalentProperty=null;
            // A named container type is used exclusively. If it fails, the primary dimension is
            // not tried as a fallback.
            if (this.equivPropContainerTypeUri!=null) {
                // May yield null when the container type URI is not known to the metamodel;
                // findProperty is then skipped.
                IMetaType type = resolveType(this.equivPropContainerTypeUri);
                if (type!=null) {
                    equivalentProperty = findProperty(type);
                }
                // Reached both when the container type is unresolved and when neither it nor any
                // of its subtypes has the property.
                if (equivalentProperty==null) {
                    logger.debug(MessageFormat.format("Could not resolve equivalent property {0} - {1} for metric property {2}", //$NON-NLS-1$
                            this.equivPropContainerTypeUri, this.equivPropUri, this.getURI()));
                }
            } else {
                // otherwise, look on the primary dimension
                if (!metricType.getRelatedMetaTypes().isEmpty()) {
                    // For an LqeMetricMetaType, getRelatedMetaTypes adds the primary type before
                    // the secondary one, so index 0 is the primary dimension.
                    IMetaType primaryType = metricType.getRelatedMetaTypes().get(0);
                    equivalentProperty = findProperty(primaryType);
                } else {
                    // The guard skips building the message when debug logging is off.
                    if (logger.isDebugEnabled()) {
                        logger.debug(MessageFormat.format("Metric type {0} is missing a primary related type", metricType.getURI())); //$NON-NLS-1$
                    }
                }
                if (equivalentProperty==null) {
                    logger.debug(MessageFormat.format("Could not resolve equivalent property {0} for metric property {1}", //$NON-NLS-1$
                            this.equivPropUri, this.getURI()));
                }
            }
            
            // Returned to the caller only. The equivalentProperty field stays unchanged until
            // setEquivalentProperty is called.
            return equivalentProperty;
        }
        
        return null;
    }

    /**
     * Switches all overridden getters to delegate to equivProp. Passing null restores this
     * property's own values.
     */
    public void setEquivalentProperty(IMetaProperty equivProp) {
        this.equivalentProperty=equivProp;
        
    }

    // Defers to the equivalent property when there is one; otherwise a known
    // enumeration kind marks this as an enumeration property.
    @Override
    public boolean isEnumerationProperty() {
        // An equivalent property fully decides the answer, even if this property's own triples
        // describe an enumeration.
        if (equivalentProperty!=null) {
            return equivalentProperty.isEnumerationProperty();
        }
        // This calls the overridden getEnumPropertyKind, so here it yields the inherited kind. Any
        // kind other than UNKNOWN makes this true, even where super would answer false.
        if (getEnumPropertyKind()!=EnumPropertyKind.UNKNOWN) { 
            return true;
        }            
        return super.isEnumerationProperty();
    }
    
    /**
     * Relies on the equivalent property's list of values when there is one.
     */
    @Override
    public List<EnumerationValue> getListOfPossibleValues(List<String> projectIds, String searchString,
            boolean showArchived, boolean limitNumberOfResults, BaseRestService service) {
        // Values, searching and limits all come from the equivalent property, so the lists offered
        // match those of the property it mirrors.
        if (equivalentProperty!=null) {
            return equivalentProperty.getListOfPossibleValues(projectIds, searchString, showArchived, limitNumberOfResults, service);
        }
        return super.getListOfPossibleValues(projectIds, searchString, showArchived, limitNumberOfResults, service);
    }

    /**
     * Each override from here through obtainValueIndirectly follows the same rule: return the
     * equivalent property's answer when one is set, otherwise the inherited one.
     */
    @Override
    public Collection<String> getProjects() {
        if (equivalentProperty!=null) {
            return equivalentProperty.getProjects();
        }
        return super.getProjects();        
    }

    @Override
    public IMetaType getType() {
        if (equivalentProperty!=null) {
            return equivalentProperty.getType();
        }
        return super.getType();        
    }

    @Override
    public String getTypeURI() {
        if (equivalentProperty!=null) {
            return equivalentProperty.getTypeURI();
        }
        return super.getTypeURI();        
    }

    @Override
    public List<String> getTypeURIs() {
        if (equivalentProperty!=null) {
            return equivalentProperty.getTypeURIs();
        }
        return super.getTypeURIs();        
    }

    @Override
    public int getLowerBound() {
        if (equivalentProperty!=null) {
            return equivalentProperty.getLowerBound();
        }
        return super.getLowerBound();        
    }

    @Override
    public int getUpperBound() {
        if (equivalentProperty!=null) {
            return equivalentProperty.getUpperBound();
        }
        return super.getUpperBound();        
    }

    @Override
    public boolean isAttribute() {
        if (equivalentProperty!=null) {
            return equivalentProperty.isAttribute();
        }
        return super.isAttribute();        
    }

    @Override
    public boolean isDefaultProperty() {
        if (equivalentProperty!=null) {
            return equivalentProperty.isDefaultProperty();
        }
        return super.isDefaultProperty();        
    }

    @Override
    public String getDefaultValue() {
        if (equivalentProperty!=null) {
            return equivalentProperty.getDefaultValue();
        }
        return super.getDefaultValue();        
    }

    @Override
    public boolean hasMultiDomains() {
        if (equivalentProperty!=null) {
            return equivalentProperty.hasMultiDomains();
        }
        return super.hasMultiDomains();        
    }

    @Override
    public boolean isOfUserType() {
        if (equivalentProperty!=null) {
            return equivalentProperty.isOfUserType();
        }
        return super.isOfUserType();        
    }

    @Override
    public boolean isCustomProperty() {
        if (equivalentProperty!=null) {
            return equivalentProperty.isCustomProperty();
        }
        return super.isCustomProperty();        
    }

    @Override
    public Map<String, Set<String>> getProjectsAndTypes() {
        if (equivalentProperty!=null) {
            return equivalentProperty.getProjectsAndTypes();
        }
        return super.getProjectsAndTypes();        
    }

    /**
     * isEnumerationProperty relies on this override, so a set equivalent property also decides the
     * enumeration kind used there.
     */
    @Override
    public EnumPropertyKind getEnumPropertyKind() {
        if (equivalentProperty!=null) {
            return equivalentProperty.getEnumPropertyKind();
        }
        return super.getEnumPropertyKind();        
    }

    @Override
    public boolean obtainValueIndirectly() {
        if (equivalentProperty!=null) {
            return equivalentProperty.obtainValueIndirectly();
        }
        return super.obtainValueIndirectly();        
    }

    ////
    //// Properties and methods used by the cache
    ////

    // cache attribute names unique for this class. need to consider base classes as well.
    private static final String attrNameEquivalentProperty = "equivalentProperty"; //$NON-NLS-1$
    /**
     * These names must match between writeMetaDataToCache and readMetaDataFromCache. They must
     * also not clash with attribute names used by the base classes.
     */
    private static final String attrNameEquivPropContainerTypeUri = "equivPropContainerTypeUri"; //$NON-NLS-1$
    /**
     * Key for the equivalent property URI, written only when it is non-null.
     */
    private static final String attrNameEquivPropUri = "equivPropUri"; //$NON-NLS-1$
    
    @Override
    protected void copyMetaData(IMetaData srcMetaData) {
        // A source of any other class is ignored entirely, so even the inherited fields are left
        // untouched.
        if (srcMetaData instanceof LqeMetricMetaProperty) {

            LqeMetricMetaProperty srcMetricProperty  = (LqeMetricMetaProperty) srcMetaData;

            // Base-class fields are copied first, then the three metric-specific fields.
            super.copyMetaData(srcMetricProperty );

            // The field assignment shares the same equivalent property object between source and
            // copy.
            this.equivalentProperty = srcMetricProperty.equivalentProperty;
            this.equivPropContainerTypeUri = srcMetricProperty.equivPropContainerTypeUri;
            this.equivPropUri = srcMetricProperty.equivPropUri;
        }
    }

    @Override
    public void writeMetaDataToCache(MetaModelCache cache) throws Exception {
        super.writeMetaDataToCache(cache);
        // Null fields are skipped, so the cache holds only the attributes that were actually set.
        if (this.equivalentProperty != null)
            cache.writeAttributeValue(attrNameEquivalentProperty, this.equivalentProperty);
        if (this.equivPropContainerTypeUri != null)
            cache.writeAttributeValue(attrNameEquivPropContainerTypeUri, this.equivPropContainerTypeUri);
        if (this.equivPropUri != null)
            cache.writeAttributeValue(attrNameEquivPropUri, this.equivPropUri);
    }

    @Override
    public void readMetaDataFromCache(MetaModelCache cache) throws Exception {
        // Reads the base-class attributes first, in the same order writeMetaDataToCache wrote
        // them.
        super.readMetaDataFromCache(cache);
        // Each value is read with the attribute kind it was written as, then cast back to the
        // field's type.
        this.equivalentProperty = (IMetaProperty) cache.readAttributeValue(attrNameEquivalentProperty, MetaModelCache.Attr_Kind.MetaProperty);
        this.equivPropContainerTypeUri = (String) cache.readAttributeValue(attrNameEquivPropContainerTypeUri, MetaModelCache.Attr_Kind.String);
        this.equivPropUri = (String) cache.readAttributeValue(attrNameEquivPropUri, MetaModelCache.Attr_Kind.String);
    }

	@Override
	public Map<String, Object> getComparisonData() {
		// Adds the three metric fields to the base map under keys equal to the field names,
		// including null values.
		Map<String, Object> data = super.getComparisonData();
		data.put("equivalentProperty", equivalentProperty); //$NON-NLS-1$
		data.put("equivPropContainerTypeUri", equivPropContainerTypeUri); //$NON-NLS-1$
		data.put("equivPropUri", equivPropUri); //$NON-NLS-1$
		return data;
	}

    // Looks the property up on the type itself, then on its subtypes
    private IMetaProperty findProperty(IMetaType type) {
        // Passes a null service and includeHidden true, so hidden properties also count as
        // matches.
        IMetaProperty equivalentProperty = type.getProperty(equivPropUri, null /* service */, true /* includeHidden */);
        if (equivalentProperty == null) {
            // Falls back to subtypes in iteration order. For example, if type T lacks the property
            // but its second subtype S has it, S's property is returned and any later subtypes are
            // not checked.
            Iterator iterator = type.getSubTypes().iterator();
            while (iterator.hasNext()) {
                IMetaType subtype = (IMetaType) iterator.next();
                equivalentProperty = subtype.getProperty(equivPropUri, null /* service */, true /* includeHidden */);
                if (equivalentProperty != null)
                    break;
            }
        }
        // Null when neither the type nor any of its subtypes has a property with equivPropUri.
        return equivalentProperty;
    }

}

/*
 * Represents one data-warehouse property of the reporting metamodel, built from a D2rqProperty
 * mapping or restored from a MetaModelCache. It answers the SQL column, joins, query expressions,
 * display labels and enumeration values that query building needs. The first constructor links the
 * D2rqProperty both ways and then calls init, which copies the mapping fields, picks a
 * vendor-specific SQL expression and decides whether the property is an attribute or a reference
 * to another DwMetaType. LinkTypeInfo describes one end of a link table and supplies the display
 * name of link properties. writeMetaDataToCache, readMetaDataFromCache and getComparisonData all
 * use the same attribute keys.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model.sql;

import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.MetamodelService;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.DWEnumerationExtension;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelCache;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelCache.Attr_Kind;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.messages.DWMetaModelMessages;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.utils.ValuesToLocalizedLabelProvider;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A property whose value comes from a warehouse column or SQL expression; its own enumeration and
 * relationship-as-attribute flags widen the answers of the superclass rather than replace them.
 */
public class DwMetaProperty extends MetaProperty {

    private D2rqProperty d2rqProperty;
    /**
     * Join clauses as string arrays: taken from the mapping in init, copied in copyMetaData only
     * when non-empty, and rebuilt as a new list on every cache read.
     */
    private List<String[]> joins; // default no join to take
    private String alias = null;
    /**
     * Vendor-specific SQL chosen in init; a null value here, on a non-enumeration that refers to a
     * DwMetaType, makes the property a reference rather than an attribute.
     */
    private String sqlExpression = null;
    /**
     * Separate expression for filters; getFilterQueryExpression falls back to sqlExpression while
     * this stays null.
     */
    private String sqlFilterExpression = null;
    /**
     * The inverse of the mapping's isParserCreated flag, taken once at construction.
     */
    private boolean updateCreated = false;

    /**
     * Project ids mapped to type sets; addProjects stores empty sets, so only setProjectsAndTypes,
     * copyMetaData or a cache read puts types in.
     */
    private Map<String, Set<String>> projectsIdAndTypes = new HashMap<String, Set<String>>();
    private boolean isCustomProperty = false;
    private String column = null;
    /**
     * A non-empty mapping label wins over every other display-name source in getDisplayName.
     */
    private String label = null;
    
    /**
     * Target of a reference, taken from the mapping's referred class; this is also what getType
     * returns.
     */
    private IMetaType referencedType = null;
    
    /**
     * Describes one end of a link table: the columns holding root, source and target ids, the link
     * type name, and whether this end is the source. getLinkPropertyURI and getLinkDisplayName
     * derive message keys and labels from these fields.
     */
    public static class LinkTypeInfo {
    	
    	/**
    	 * Link type value marking a property that covers all link types; compared with equals in
    	 * isAllRelatedlinkType.
    	 */
    	public static String ALL_RELATED_LINK_TYPE = "AllRelatedLinkType";
    	/**
    	 * Builds the per-end key: spaces in linkType become the underscore constant and _SRC or
    	 * _TRG is appended by the source flag, so linkType "Blocks" with source false gives
    	 * "Blocks_TRG". A null linkType throws a NullPointerException here.
    	 */
    	private String getLinkTypeForEnd() {
    		String postFix = source?"_SRC":"_TRG";
    		return linkType.replace(" ",QueryBuilderConstants.underscore) + postFix;
    	}
    	/**
    	 * Qualifies the per-end key with the link table, e.g. table "T", linkType "Blocks" and
    	 * source true give "T.Blocks_SRC".
    	 */
    	public String getLinkPropertyURI() {
    		return linkTableURI + "." + getLinkTypeForEnd();
    	}
    	/**
    	 * Resolves a label in a fixed order: for the all-related type, the message for the full
    	 * link property URI or else the generic AllRelated message; otherwise a linkDisplayName
    	 * containing ", " as is, then the message for the per-end key, then linkDisplayName, then
    	 * the raw linkType.
    	 */
    	public String getLinkDisplayName(Locale locale) {
    		if (isAllRelatedlinkType()) {
    			String label = DWMetaModelMessages.getClientString(getLinkPropertyURI(), locale);
                // A lookup that comes back as the key wrapped in '!' is treated as missing, the
                // same as null.
                if (label == null || label.equals((new StringBuilder()).append('!').append(getLinkPropertyURI()).append('!').toString())) {
                	return DWMetaModelMessages.getClientString(DWMetaModelMessages.AllRelated, locale);
                }
                return label;
    		}
    		// A display name holding ", " is returned unchanged, skipping the message lookup
    		// entirely.
    		if(linkDisplayName != null && linkDisplayName.contains(", "))
    			return linkDisplayName;
    		String uri = getLinkTypeForEnd();
    		String label = DWMetaModelMessages.getClientString(uri, locale);
            // When no message exists for the per-end key, the stored display name is preferred
            // over the bare link type.
            if (label == null || label.equals((new StringBuilder()).append('!').append(uri).append('!').toString())) {
                if(linkDisplayName != null)
                	return linkDisplayName;
            	return linkType;
            }
            return label;

    	}
    	public boolean isAllRelatedlinkType() {
    		return ALL_RELATED_LINK_TYPE.equals(linkType);
    	}
    	public void setBiDirectional(boolean bidirectional) {
    		this.bidirectional = bidirectional;
    	}
    	public boolean isBiDirectional() {
    		return bidirectional;
    	}
    	/**
    	 * Column and table names of the link mapping; written to and read from the cache under the
    	 * linkInfo.* keys.
    	 */
    	public String rootIDProperty;
    	public String linkTableURI;
    	public String linkTypeProperty;
    	public String sourceIDProperty;
    	public String targetIDProperty;
    	public String linkType;
    	/**
    	 * Copies the given ids into its own list, so later changes to the caller's list do not
    	 * reach projectIds; a null list leaves it empty. The bidirectional flag is not a parameter
    	 * and must be set afterwards with setBiDirectional.
    	 */
    	public LinkTypeInfo(String rootIDProperty, String linkTableURI, String linkTypeProperty, String sourceIDProperty, String targetIDProperty, String linkType , boolean source, String linkDisplayName, List<String> projectIds) {
    		this.rootIDProperty = rootIDProperty;
    		this.linkTableURI = linkTableURI;
    		this.linkTypeProperty = linkTypeProperty;
    		this.linkType = linkType;
    		this.linkDisplayName = linkDisplayName;
    		this.sourceIDProperty = sourceIDProperty;
    		this.targetIDProperty = targetIDProperty;
    		this.source = source;
    		if(projectIds != null)
    			this.projectIds.addAll(projectIds);

    	}
    	
    	/**
    	 * Which end this info describes; selects the _SRC or _TRG suffix of the per-end key.
    	 */
    	boolean source = false;
    	public String linkDisplayName;
    	public List<String> projectIds = new ArrayList<String>(); 
    	
    	public boolean bidirectional = false;//is this one link type inverse of another

    }
    /**
     * Set only by setLinkTypeInfo, copyMetaData or a cache read; its presence alone makes
     * isLinkTypeProperty true.
     */
    private LinkTypeInfo linkInfo;
    /**
     * Raw enumeration flag; isEnumerationProperty() also answers true for
     * relationship-as-attribute properties.
     */
    protected boolean isEnumerationProperty = false;
	protected boolean isRelationshipAsAttribute = false;
    private boolean isOfUserType = false;
    
    /**
     * Order matters: updateCreated, oldName and the two-way link with the D2rqProperty are set
     * before init, which calls getOwner().getMetaModel(), so the owner passed here must not be
     * null.
     */
    public DwMetaProperty(IMetaType owner, String uri, String name, String displayName, D2rqProperty d2rqProperty) {
        super(owner, uri, name, displayName);
        updateCreated = !d2rqProperty.isParserCreated();
        oldName = d2rqProperty.getOriginalPropertyUri();
        setD2rqProperty(d2rqProperty);
        d2rqProperty.setDeMetaProperty(this);
        init(d2rqProperty);
    }

    /**
     * Builds a property with no mapping; column, joins, expressions and referenced type stay null
     * until the setters, copyReferenceProp, copyMetaData or a cache read fill them.
     */
    public DwMetaProperty(IMetaType owner, String uri, String name, String displayName) {
        super(owner, uri, name, displayName);
    }

    /**
     * After storing the type URI, asks ValuesToLocalizedLabelProvider for a fixed value list for
     * that type; if one exists the property becomes an enumeration backed by it, so any caller of
     * setTypeURI, init included, can switch the enumeration flag on.
     */
    @Override
    public void setTypeURI(String typeUri) {
    	super.setTypeURI(typeUri);
    	IMetaProperty.ValuesToLocalizedLabel valuesToLocalizedLabel = ValuesToLocalizedLabelProvider.getValuesToLocalizedLabel(typeUri);
    	if(valuesToLocalizedLabel != null) {
    		setListOfPossibleValues(valuesToLocalizedLabel);
    	}
    }
    
    /**
     * Vendors whose lower-cased name is passed to getQueryExpression; any other vendor is passed
     * as null.
     */
    private static ArrayList<String> sqlExpressionVendors = new ArrayList<String>();
    static {
        sqlExpressionVendors.add("derby");
        sqlExpressionVendors.add("oracle");
        sqlExpressionVendors.add("sqlserver");
    }

    /**
     * Copies the mapping fields, selects the SQL expression for the data source's vendor, sets
     * lower bound and type URI, and decides the attribute flag last. Runs from the first
     * constructor after the D2rqProperty link is set.
     */
    protected void init(D2rqProperty d2rqProperty) {
        column = d2rqProperty.getColumn();
        joins = d2rqProperty.getJoins();
        alias = d2rqProperty.getAlias();
        label = d2rqProperty.getLabel();

        // only vendors with their own SQL expressions are passed on
        String dbVendor = null;
        if (getOwner().getMetaModel() instanceof MetaModel) {
            EndpointBean endpointBean = ((MetaModel) getOwner().getMetaModel()).getMetamodelType().getDataSource();
            if (endpointBean != null) {
                // Lower-casing with the English locale keeps the match against the vendor list
                // independent of the default locale.
                dbVendor = endpointBean.getDatabaseVendorName().toLowerCase(Locale.ENGLISH);
                if (!sqlExpressionVendors.contains(dbVendor)) {
                    dbVendor = null;
                }
            }
        }
        Integer lower = d2rqProperty.getLower();
        // A null lower bound leaves the superclass default untouched.
        if (lower != null) {
        	setLowerBound(lower);
        }

        sqlExpression = d2rqProperty.getQueryExpression(dbVendor);
        // setTypeURI may already mark the property as an enumeration through a localized value
        // list, before the referenced type is examined below.
        setTypeURI(d2rqProperty.getTypeUri());

        D2rqClass d2rqClass = d2rqProperty.getRefersToClass();
        // No referred class gives a null referenced type, which keeps the property an attribute.
        referencedType = d2rqClass == null ? null : d2rqClass.getDwMetaType();
        // a property referring to a type without an SQL expression is a reference, not an attribute
        boolean isAttribute = true;
        // Only a DwMetaType target registers this property as one of its referencing properties
        // and can turn it into a reference; other or null targets leave isAttribute true.
        if (referencedType instanceof DwMetaType) {
        	((DwMetaType) referencedType).getReferencingProperties().add(this);
            DWEnumerationExtension enumExt = DWEnumerationExtension.getInstance();
            if (d2rqProperty.isEnumerationProperty()) {
                isEnumerationProperty = true;
                // When the enumeration extension populates on load, values are fetched now with no
                // project, search or limit filter; the returned list is not kept here.
                if (enumExt.populateOnLoad()) {
                	getListOfPossibleValues(null, null, false, false, null);
                }
            } else if (sqlExpression == null) {
            	isAttribute = false;
            }
        }
        // Called last, once the referenced type and SQL expression are known, so the flag reflects
        // both checks.
        setIsAttribute(isAttribute);
    }

    /**
     * Every '/' becomes ':', e.g. "A/B" gives "A:B".
     */
    @Override
    public String getShortID() {
        return getURI().replace("/", ":");
    }

    /**
     * Text before the first ':'; a URI without ':' makes indexOf return -1 and substring throw
     * StringIndexOutOfBoundsException.
     */
    @Override
    public String getPrefix() {
        return getURI().substring(0, getURI().indexOf(":"));
    }

    /**
     * Tries sources in a fixed order: mapping label, link-type label, generic all-related label,
     * then a message key built from the URI with '/', the dot constant and spaces replaced by the
     * underscore constant. Custom properties get a localized suffix in parentheses appended at the
     * end.
     */
    @Override
    public String getDisplayName(Locale locale) {
        if (label != null && label.length() > 0)
            return label;

        if(isLinkTypeProperty()) {
        	String custom ="";
        	// Custom link properties carry the custom-attribute suffix too, but return here before
        	// the relationship-as-attribute check below.
        	if(isCustomProperty)
        		custom = " (" + DWMetaModelMessages.getClientString("custom_attribute_suffix", locale) + ")";
        	return linkInfo.getLinkDisplayName(locale) + custom;
        }
        
        if(isAllRelatedLinkType()) {
			return DWMetaModelMessages.getClientString(DWMetaModelMessages.AllRelated, locale);
        }
        //Get the I18N String from the file based on the propery name as a key
        String key = getURI().replace("/", QueryBuilderConstants.underscore).replace(QueryBuilderConstants.dot,QueryBuilderConstants.underscore).replace(" ",QueryBuilderConstants.underscore);
        
        //LOOKUP__LINK is a common link type whose key does not include the
        //prefix of the property, so the owner name is appended to the key
        //in order to get a unique lookup.
        if (getURI().toUpperCase(Locale.ENGLISH).endsWith("LOOKUP__LINK")){
        	key +=QueryBuilderConstants.underscore+getOwner().getURI().replace("/", QueryBuilderConstants.underscore).replace(QueryBuilderConstants.dot,QueryBuilderConstants.underscore);
        }
        else if (getURI().toUpperCase(Locale.ENGLISH).endsWith("_LINK") && getOwner().getURI().startsWith("RIDW_D")){
        	// Other URIs ending in _LINK, on owners whose URI starts with RIDW_D, use a separate
        	// key ending in _dim.
        	key += "_dim";
        }        
        String result = null;
        // custom properties of CM models are displayed with their own name
        if(isCustomProperty && getMetaModel().getURI().startsWith("CM")) {
        	result = super.getDisplayName(null);
        }
        else {
        	result = DWMetaModelMessages.getClientString(key, locale);
        	// A missing message (null or text starting with '!') is retried with the _ID__ref
        	// suffix, then replaced by the superclass name if that is non-null; otherwise the
        	// '!'-marked text is returned.
        	if (result == null || result.indexOf("!") == 0) {
        		result = DWMetaModelMessages.getClientString(key + "_ID__ref", locale);
        		if ((result == null || result.indexOf("!") == 0) && super.getDisplayName(null) != null) {
        			// fall back to the default display name if the
        			// resource cannot be found
        			result = super.getDisplayName(null);
        		}
        	}
        }
        // Applied after every lookup path, the CM case included; relationship-as-attribute
        // properties get the category suffix instead of the attribute suffix.
        if (isCustomProperty) {
        	if(isRelationshipAsAttribute)
        		result = result + " (" + DWMetaModelMessages.getClientString("custom_category_attribute_suffix", locale) + ")";
			else
				result = result + " (" + DWMetaModelMessages.getClientString("custom_attribute_suffix", locale) + ")";
        }
        return result;
    }

    /**
     * Returns null for non-enumerations; a fixed localized list, when set, wins over the
     * enumeration extension. Empty extension results are also reported as null, so callers only
     * need a null check.
     */
    @Override
    public List<EnumerationValue> getListOfPossibleValues(List<String> projectIds, String searchString, boolean showArchived, boolean limitNumberOfResults, BaseRestService service) {
        if (!isEnumerationProperty()) {
            return null;
        }
        else if(valuesToLocalizedLabel != null) {
        	List<EnumerationValue> result = new ArrayList<EnumerationValue>();
        	// The locale comes from the current servlet request, so this branch needs a
        	// ServletThreadContext on the calling thread.
        	Locale locale = MetamodelService.getLocale(ServletThreadContext.getCurrent().getServletRequest());
            for (String id : valuesToLocalizedLabel.getPossibleValues(locale)) {
            	String label = valuesToLocalizedLabel.getLabel(id, locale);
            	// Ids with no label in that locale are left out of the result.
            	if(label != null) {
                    result.add(new EnumerationValue(label, id, null, null));
            	}	
        	}
            return result;
        }
        List<EnumerationValue> result = DWEnumerationExtension.getInstance().getEnumerationValues(this, projectIds, searchString,
        		showArchived, limitNumberOfResults, service);
        if (result == null || result.isEmpty()) {
            return null;
        }
        return result;
    }
    
    /**
     * Fixed value list from setListOfPossibleValues; when set it is the only source
     * getListOfPossibleValues uses.
     */
    private IMetaProperty.ValuesToLocalizedLabel valuesToLocalizedLabel = null;
    /**
     * A null argument is ignored and keeps any earlier list. Otherwise the property becomes an
     * enumeration and its own id-equivalent property before the list is stored.
     */
    @Override
    public void setListOfPossibleValues(IMetaProperty.ValuesToLocalizedLabel valueToLocalizedLabel) {
        if (valueToLocalizedLabel != null) {
         	setIsEnumerationProperty(true);
         	setIdEquivalentProperty(this);
         	this.valuesToLocalizedLabel = valueToLocalizedLabel;
        }
    }
    
    @Override
    public boolean isEnumerationProperty() {
    	// relationship-as-attribute properties are treated as enumerations too
        if (!isEnumerationProperty
        		 && !isRelationshipAsAttribute
        		) {
            return false;
        }
        return true;
    }
    
	@Override
	public boolean isRelationshipAsAttribute() {
		return isRelationshipAsAttribute;
    }

	public void setIsRelationshipAsAttribute(boolean isRelationshipAsAttribute) {
		this.isRelationshipAsAttribute = isRelationshipAsAttribute;
    }
	@Override
	public boolean isLinkTypeProperty() {
		// Any LinkTypeInfo makes this a link type property, whatever its other flags.
		if(getLinkTypeInfo() != null) return true;
		return false;
	}
	/**
	 * Attributes, relationship-as-attribute ones included, never count; otherwise an all-related
	 * link info, any reversible property, or a URI ending in LOOKUP__LINK (compared
	 * case-insensitively) makes it true.
	 */
	@Override
	public boolean isAllRelatedLinkType() {
		if(isAttribute() || isRelationshipAsAttribute()) return false;
		if(getLinkTypeInfo() != null && getLinkTypeInfo().isAllRelatedlinkType()) return true;
		if(getReversibleProperty(null) != null) return true;
		if(getURI().toUpperCase(Locale.ENGLISH).endsWith("LOOKUP__LINK"))
			return true;
		return false;
	}
    /**
     * Besides storing the flag, an attribute whose display name for a null locale is exactly
     * "Type" becomes the owner's type property, only when the owner is a DwMetaType and the flag
     * is set to true; clearing the flag does not undo that.
     */
    @Override
    public void setIsEnumerationProperty(boolean isEnumerationProperty) {
        this.isEnumerationProperty = isEnumerationProperty;
        if (isAttribute() && ("Type".equals(getDisplayName((Locale) null)) && isEnumerationProperty)
        		&& getOwner() instanceof DwMetaType) {
            ((DwMetaType) getOwner()).setTypeProperty(this);
        }
    }

    /**
     * Returns the referenced type, which stays null for attributes whose mapping refers to no
     * class.
     */
    @Override
    public IMetaType getType() {
        return referencedType;
    }
    public LinkTypeInfo getLinkTypeInfo() {
    	return linkInfo;
    }
    public void setLinkTypeInfo(LinkTypeInfo linkInfo) {
    	this.linkInfo = linkInfo;
    }
    @Override
    public String getColumn() {
    	return column;
    }

    public void setColumn(String column) {
    	this.column = column;
    }
	@Override
    public List<String[]> getJoins() {
        return joins;
    }

    public void setJoins(List<String[]> joins) {
        this.joins = joins;
    }

    /**
     * Takes over the mapping details of another property so this one reads the same column and
     * joins; the joins list and referenced type are shared by reference. Expressions, link info
     * and project data are left as they were.
     */
    public void copyReferenceProp(DwMetaProperty extRefProp) {
        column = extRefProp.column;
        joins = extRefProp.joins;
        alias = extRefProp.alias;
        label = extRefProp.label;
        type = extRefProp.type;
        referencedType = extRefProp.referencedType;
        setIsAttribute(extRefProp.isAttribute());
        setOfUserType(extRefProp.isOfUserType());

        setIdEquivalentProperty(extRefProp.getIdEquivalentProperty());
    }

    @Override
    public boolean isOfUserType() {
        return isOfUserType;
    }

    public void setOfUserType(boolean isOfUserType) {
        this.isOfUserType = isOfUserType;
    }

    /**
     * Replaces the URI directly; the short ID, prefix and display-name keys are all derived from
     * it on each call.
     */
    public void setUri(String uri) {
        this.uri = uri;
    }


    public D2rqProperty getD2rqProperty() {
		return d2rqProperty;
	}

	public void setD2rqProperty(D2rqProperty d2rqProperty) {
		this.d2rqProperty = d2rqProperty;
	}

    /**
     * URI the mapping reported from getOriginalPropertyUri at construction.
     */
    public String getOldName() {
    	return oldName;
    }

    public boolean isUpdateCreated() {
    	return updateCreated;
    }

    public String getAlias() {
    	return alias;
    }

	@Override
	public String getQueryExpression() {
		return sqlExpression;
	}

    public void setQueryExpression(String expression) {
    	sqlExpression = expression;
	}

	@Override
	public String getFilterQueryExpression() {
	    if (sqlFilterExpression != null) {
            return sqlFilterExpression;
        }
		return getQueryExpression();
	}

    public void setFilterQueryExpression(String expression) {
    	sqlFilterExpression = expression;
    }

	public void setReferencedType(IMetaType type) {
		this.referencedType = type;
	}

	@Override
	public void setIsCustomProperty(boolean isCustomProperty) {
		this.isCustomProperty = isCustomProperty;
	}
	@Override
	public boolean isCustomProperty() {
		return isCustomProperty;
	}
    /**
     * The superclass flag and isRelationshipAsAttribute are ORed, so setting
     * isRelationshipAsAttribute makes a reference count as an attribute for every caller.
     */
    @Override
    public boolean isAttribute() {
        if (!super.isAttribute() && !isRelationshipAsAttribute) {
            return false;
        }
        return true;
    }
	/**
	 * Each id is stored with an empty type set; an id already present loses its types. A null
	 * collection throws a NullPointerException.
	 */
	@Override
	public void addProjects(Collection<String> projectIds) {
		for (Iterator<String> iterator = projectIds.iterator(); iterator.hasNext();) {
			projectsIdAndTypes.put(iterator.next(), Collections.<String>emptySet());
		}
	}

	/**
	 * Returns the map's live key set, so later changes to the map show up in it.
	 */
	@Override
	public Collection<String> getProjects() {
		return projectsIdAndTypes.keySet();
	}
	@Override
	public void setProjectsAndTypes(Map<String, Set<String>> projectsAndTypes) {
		// Keeps the caller's map itself, so the caller's later changes are visible here.
		projectsIdAndTypes=projectsAndTypes;
	}

	@Override
	public Map<String, Set<String>> getProjectsAndTypes() {
		return projectsIdAndTypes;
	}
    /**
     * For a source that is not a DwMetaProperty nothing is copied, not even superclass data. Joins
     * and the project map are copied into new collections only when non-empty, so an empty source
     * keeps this property's current ones; link info and referenced type are shared.
     */
    @Override
    protected void copyMetaData(IMetaData srcMetaData) {
        if (! (srcMetaData instanceof DwMetaProperty) ) return;
        DwMetaProperty srcDwProperty = (DwMetaProperty) srcMetaData;
        super.copyMetaData(srcDwProperty);
        this.d2rqProperty = srcDwProperty.d2rqProperty;
        if (srcDwProperty.joins != null && srcDwProperty.joins.size() > 0)
	        this.joins = new ArrayList<String[]>(srcDwProperty.joins);
        this.alias = srcDwProperty.alias;
        this.sqlExpression = srcDwProperty.sqlExpression;
        this.sqlFilterExpression = srcDwProperty.sqlFilterExpression;
        this.updateCreated = srcDwProperty.updateCreated;
        if (srcDwProperty.projectsIdAndTypes != null && srcDwProperty.projectsIdAndTypes.size() > 0)
	        this.projectsIdAndTypes = new HashMap<String, Set<String>>(srcDwProperty.projectsIdAndTypes);
        this.isCustomProperty = srcDwProperty.isCustomProperty;
        this.column = srcDwProperty.column;
        this.label = srcDwProperty.label;
        this.referencedType = srcDwProperty.referencedType;
        this.linkInfo = srcDwProperty.linkInfo;
        this.isEnumerationProperty = srcDwProperty.isEnumerationProperty;
        this.isRelationshipAsAttribute = srcDwProperty.isRelationshipAsAttribute;
        this.isOfUserType = srcDwProperty.isOfUserType;
    }

	/**
	 * Trace output for this class is reported under MetaProperty.
	 */
	@Override
	protected Class<?> getTraceClass() {
        return MetaProperty.class;
    }
	
    /**
     * Set from the mapping at construction; none of the cache or comparison methods here handle
     * it.
     */
    private String oldName;

    /**
     * Keys under which fields are written to and read from the cache and published by
     * getComparisonData; a key changed on one side no longer matches entries stored under the old
     * one.
     */
    private static final String attrNameAlias = "alias";
    private static final String attrNameSqlExpression = "sqlExpression";
    private static final String attrNameSqlFilterExpression = "sqlFilterExpression";
	private static final String attrNameUpdateCreated = "updateCreated";
	private static final String attrNameIsCustomProperty = "isCustomProperty";
	private static final String attrNameColumn = "column";
	private static final String attrNameLabel = "label";
	private static final String attrNameReferencedType = "referencedType";
	private static final String attrNameProjectsIdAndTypes = "projectsIdAndTypes";
	private static final String attrNameIsEnumerationProperty = "isEnumerationProperty";
	private static final String attrNameIsRelationshipAsAttribute = "isRelationshipAsAttribute";
	private static final String attrNameIsOfUserType = "isOfUserType";
	private static final String attrNameJoins = "joins";
	private static final String attrNameD2rqProperty_name = "d2rqProperty_name";
	private static final String attrNamelinkInfo_rootIDProperty = "linkInfo.rootIDProperty";
	private static final String attrNameLinkInfo_linkTableURI = "linkInfo.linkTableURI";
	private static final String attrNameLinkInfo_linkTypeProperty = "linkInfo.linkTypeProperty";
	private static final String attrNameLinkInfo_sourceIDProperty = "linkInfo.sourceIDProperty";
	private static final String attrNameLinkInfo_targetIDProperty = "linkInfo.targetIDProperty";
	private static final String attrNameLinkInfo_linkType = "linkInfo.linkType";
	private static final String attrNameLinkInfo_source = "linkInfo.source";
	private static final String attrNameLinkInfo_linkDisplayName = "linkInfo.linkDisplayName";
	private static final String attrNameLinkInfo_bidirectional = "linkInfo.bidirectional";
	private static final String attrNameLinkInfo_projectIds = "linkInfo.projectIds";
	
    /**
     * Writes only fields that differ from their defaults: null strings, false flags and empty
     * collections are skipped. Link fields are written only when linkInfo has a rootIDProperty,
     * matching the read side, which rebuilds linkInfo only when that key is present.
     */
    @Override
    public void writeMetaDataToCache(MetaModelCache cache) throws Exception {
    	super.writeMetaDataToCache(cache);
    	
		if (alias != null)
    		cache.writeAttributeValue(attrNameAlias, alias);
    	if (sqlExpression != null)
    		cache.writeAttributeValue(attrNameSqlExpression, sqlExpression);
    	if (sqlFilterExpression != null)
    		cache.writeAttributeValue(attrNameSqlFilterExpression, sqlFilterExpression);
    	if (updateCreated)
    		cache.writeAttributeValue(attrNameUpdateCreated, updateCreated);
    	if (isCustomProperty)
    		cache.writeAttributeValue(attrNameIsCustomProperty, isCustomProperty);
    	if (column != null)
    		cache.writeAttributeValue(attrNameColumn, column);
    	if (label != null)
    		cache.writeAttributeValue(attrNameLabel, label);
    	if (referencedType != null)
    		cache.writeAttributeValue(attrNameReferencedType, referencedType);
    	if (projectsIdAndTypes != null && projectsIdAndTypes.size() > 0)
    		cache.writeAttributeMap(attrNameProjectsIdAndTypes, projectsIdAndTypes);
    	if (isEnumerationProperty)
    		cache.writeAttributeValue(attrNameIsEnumerationProperty, isEnumerationProperty);
    	if (isRelationshipAsAttribute)
    		cache.writeAttributeValue(attrNameIsRelationshipAsAttribute, isRelationshipAsAttribute);
    	if (isOfUserType)
    		cache.writeAttributeValue(attrNameIsOfUserType, isOfUserType);
    	
    	// Joins are stored as lists of strings; getJoinsList converts each array.
    	if (joins != null && joins.size() > 0)
    		cache.writeAttributeList(attrNameJoins, getJoinsList());
		// Only the mapping's name is kept; the read side rebuilds a D2rqProperty from that name
		// alone.
		if (d2rqProperty != null)
    		cache.writeAttributeValue(attrNameD2rqProperty_name, d2rqProperty.getName());
    	if (linkInfo != null) {
    		if (linkInfo.rootIDProperty != null)
    			cache.writeAttributeValue(attrNamelinkInfo_rootIDProperty, linkInfo.rootIDProperty);
    		if (linkInfo.rootIDProperty != null)
    			cache.writeAttributeValue(attrNameLinkInfo_linkTableURI, linkInfo.linkTableURI);
    		if (linkInfo.rootIDProperty != null)
    			cache.writeAttributeValue(attrNameLinkInfo_linkTypeProperty, linkInfo.linkTypeProperty);
    		if (linkInfo.rootIDProperty != null)
    			cache.writeAttributeValue(attrNameLinkInfo_sourceIDProperty, linkInfo.sourceIDProperty);
    		if (linkInfo.rootIDProperty != null)
    			cache.writeAttributeValue(attrNameLinkInfo_targetIDProperty, linkInfo.targetIDProperty);
    		if (linkInfo.rootIDProperty != null)
    			cache.writeAttributeValue(attrNameLinkInfo_linkType, linkInfo.linkType);
    		// source and bidirectional are written only when true; the read side treats a missing
    		// value as false.
    		if (linkInfo.source)
    			cache.writeAttributeValue(attrNameLinkInfo_source, linkInfo.source);
    		if (linkInfo.rootIDProperty != null)
    			cache.writeAttributeValue(attrNameLinkInfo_linkDisplayName, linkInfo.linkDisplayName);
    		if (linkInfo.bidirectional)
    			cache.writeAttributeValue(attrNameLinkInfo_bidirectional, linkInfo.bidirectional);
    		if (linkInfo.projectIds != null && linkInfo.projectIds.size() > 0)
    			cache.writeAttributeList(attrNameLinkInfo_projectIds, linkInfo.projectIds);
    	}
    }
    
    /**
     * Wraps each join array with Arrays.asList, giving fixed-size lists backed by the arrays
     * rather than copies; joins must not be null here.
     */
    private List<List<String>> getJoinsList() {
    	
    	List<List<String>> joinsList = new ArrayList<>();
    	List<String> entryList;
		for (String[] listEntry : joins) {	
			entryList = Arrays.asList(listEntry);
			joinsList.add(entryList);
		}
		return joinsList;
    }
    
    /**
     * Restores the fields written by writeMetaDataToCache. Boolean flags change only when the
     * cache returns a Boolean, so an absent flag keeps its current value; the project map is
     * merged into the existing one rather than replaced.
     */
    @Override
    public void readMetaDataFromCache(MetaModelCache cache) throws Exception {
    	super.readMetaDataFromCache(cache);
    	
		alias = (String) cache.readAttributeValue(attrNameAlias, Attr_Kind.String);
    	sqlExpression = (String) cache.readAttributeValue(attrNameSqlExpression, Attr_Kind.String);
    	sqlFilterExpression = (String) cache.readAttributeValue(attrNameSqlFilterExpression, Attr_Kind.String);
    	Object value = cache.readAttributeValue(attrNameUpdateCreated, Attr_Kind.Bool);
    	if (value instanceof Boolean)
    		updateCreated = (Boolean) value;
    	value = cache.readAttributeValue(attrNameIsCustomProperty, Attr_Kind.Bool);
    	if (value instanceof Boolean)
    		isCustomProperty = (Boolean) value;
    	column = (String) cache.readAttributeValue(attrNameColumn, Attr_Kind.String);
    	label = (String) cache.readAttributeValue(attrNameLabel, Attr_Kind.String);
    	referencedType = (IMetaType) cache.readAttributeValue(attrNameReferencedType, Attr_Kind.MetaType);
    	Map<String, Set<String>> mapSetValue = (Map<String, Set<String>>) cache.readAttributeMap(attrNameProjectsIdAndTypes, Attr_Kind.String);
    	if (mapSetValue != null)
    		projectsIdAndTypes.putAll(mapSetValue);
    	value = cache.readAttributeValue(attrNameIsEnumerationProperty, Attr_Kind.Bool);
    	if (value instanceof Boolean)
    		isEnumerationProperty = (Boolean) value;
    	value = cache.readAttributeValue(attrNameIsRelationshipAsAttribute, Attr_Kind.Bool);
    	if (value instanceof Boolean)
    		isRelationshipAsAttribute = (Boolean) value;
    	value = cache.readAttributeValue(attrNameIsOfUserType, Attr_Kind.Bool);
    	if (value instanceof Boolean)
    		isOfUserType = (Boolean) value;

    	// joins is always replaced by a new list that stays empty when nothing was cached, so
    	// after a read it is never null.
    	joins = new ArrayList<>();
    	List<List<String>> joinsList = (List) cache.readAttributeList(attrNameJoins, Attr_Kind.String);
    	if (joinsList != null && joinsList.size() > 0) {
	    	String[] entryArray;
	    	for (List<String> listEntry : joinsList) {	
	    		// Each cached list becomes an array of the same length, e.g. ["A","B"] gives a
	    		// two-element String[].
	    		entryArray = new String[listEntry.size()];
	    		entryArray = listEntry.toArray(entryArray);
	    		joins.add(entryArray);
    		}
    	}
    	String d2rqProperty_name = (String) cache.readAttributeValue(attrNameD2rqProperty_name, Attr_Kind.String);
    	if (d2rqProperty_name != null)
    		d2rqProperty = new D2rqProperty(d2rqProperty_name);
    	String rootIDProperty = (String) cache.readAttributeValue(attrNamelinkInfo_rootIDProperty, Attr_Kind.String);
    	// Link info exists only when a root id was cached; the other link values are read only in
    	// that case.
    	if (rootIDProperty != null) {
        	String linkTableURI = (String) cache.readAttributeValue(attrNameLinkInfo_linkTableURI, Attr_Kind.String);
        	String linkTypeProperty = (String) cache.readAttributeValue(attrNameLinkInfo_linkTypeProperty, Attr_Kind.String);
        	String sourceIDProperty = (String) cache.readAttributeValue(attrNameLinkInfo_sourceIDProperty, Attr_Kind.String);
        	String targetIDProperty = (String) cache.readAttributeValue(attrNameLinkInfo_targetIDProperty, Attr_Kind.String);
        	String linkType = (String) cache.readAttributeValue(attrNameLinkInfo_linkType, Attr_Kind.String);
        	boolean source = false;
        	value = cache.readAttributeValue(attrNameLinkInfo_source, Attr_Kind.Bool);
        	if (value instanceof Boolean)
        		source = (Boolean) value;
        	String linkDisplayName = (String) cache.readAttributeValue(attrNameLinkInfo_linkDisplayName, Attr_Kind.String);
    		List<String> projectIds = (List) cache.readAttributeList(attrNameLinkInfo_projectIds, Attr_Kind.String);

    		linkInfo = new LinkTypeInfo(rootIDProperty, linkTableURI, linkTypeProperty, sourceIDProperty, targetIDProperty, 
        			linkType, source, linkDisplayName, projectIds);

    		// bidirectional has no constructor parameter, so it is applied after the LinkTypeInfo
    		// is built.
    		boolean bidirectional = false;
        	value = cache.readAttributeValue(attrNameLinkInfo_bidirectional, Attr_Kind.Bool);
        	if (value instanceof Boolean)
        		bidirectional = (Boolean) value;
        	linkInfo.setBiDirectional(bidirectional);
    	}
    }
	
	/**
	 * Unlike the cache, every field is put, defaults included, under the same keys, so two
	 * properties can be compared key by key; null joins appear as an empty list, making null and
	 * empty joins compare equal.
	 */
	@Override
	public Map<String,Object> getComparisonData() {
		Map<String,Object> data = super.getComparisonData();
		
		data.put(attrNameAlias, alias);

		data.put(attrNameSqlExpression, sqlExpression);
		data.put(attrNameSqlFilterExpression, sqlFilterExpression);
		data.put(attrNameUpdateCreated, updateCreated);
		data.put(attrNameIsCustomProperty, isCustomProperty);
		data.put(attrNameColumn, column);
		data.put(attrNameLabel, label);
		data.put(attrNameReferencedType, referencedType);
		data.put(attrNameProjectsIdAndTypes, projectsIdAndTypes);
		data.put(attrNameIsEnumerationProperty, isEnumerationProperty);
		data.put(attrNameIsRelationshipAsAttribute, isRelationshipAsAttribute);
		data.put(attrNameIsOfUserType, isOfUserType);
		
		data.put(attrNameJoins, joins != null ? getJoinsList() : new ArrayList<List<String>>());
		if (d2rqProperty != null)
			data.put(attrNameD2rqProperty_name, d2rqProperty.getName());
	   	// Link keys are added only when link info exists, so a property without it yields fewer
	   	// entries.
	   	if (linkInfo != null) {
			data.put(attrNamelinkInfo_rootIDProperty, linkInfo.rootIDProperty);
			data.put(attrNameLinkInfo_linkTableURI, linkInfo.linkTableURI);
			data.put(attrNameLinkInfo_linkTypeProperty, linkInfo.linkTypeProperty);
			data.put(attrNameLinkInfo_sourceIDProperty, linkInfo.sourceIDProperty);
			data.put(attrNameLinkInfo_targetIDProperty, linkInfo.targetIDProperty);
			data.put(attrNameLinkInfo_linkType, linkInfo.linkType);
			data.put(attrNameLinkInfo_source, linkInfo.source);
			data.put(attrNameLinkInfo_linkDisplayName, linkInfo.linkDisplayName);
			data.put(attrNameLinkInfo_bidirectional, linkInfo.bidirectional);
			data.put(attrNameLinkInfo_projectIds, linkInfo.projectIds);
    	}
		return data;
	}
}

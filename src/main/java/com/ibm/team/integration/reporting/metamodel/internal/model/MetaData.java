/*
 * Base class for metamodel elements that form an owner tree whose root is normally a MetaModel.
 * Each element keeps localized display names and descriptions keyed by normalized locale names,
 * and lookups fall back from the most specific key to a default. Identity, hashing and ordering
 * depend only on the URI. Model-wide answers such as type resolution, prefixes, kind and required
 * project types walk the owner chain to the root and use its MetamodelType. Attributes round-trip
 * through MetaModelCache under shared attribute names, and optional selective tracing gives each
 * named instance its own logger below the class logger.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.FormatUtils;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaDataExt;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class MetaData implements IMetaData, Comparable<IMetaData>
{
    //Support for Selective Tracing
    private static final boolean selectiveTracingEnabled;
    /**
     * Number of caller frames appended to each trace entry; it stays 0, meaning none, unless the
     * property parses as a positive integer.
     */
    private static int selectiveTracingStacktraceDepth;
    static
    {
        //Look to see if Selective Tracing is enabled
        //The "selective.tracing.enabled" property can be set to "true" or "false";
        final String selectiveTracingEnabledPropertyValue = AppConfiguration.getInstance().getRawProperty("selective.tracing.enabled"); //$NON-NLS-1$
        // Boolean.valueOf is true only for "true" in any letter case, so an absent property or any
        // other text leaves selective tracing off.
        selectiveTracingEnabled = selectiveTracingEnabledPropertyValue != null &&
                Boolean.valueOf(selectiveTracingEnabledPropertyValue);

        //Initialize the stacktrace depth
        //The "selective.tracing.stacktrace.depth" property can be set to a positive number.   It defaults to 0.
        selectiveTracingStacktraceDepth = 0;
        final String stacktraceDepthPropertyValue = AppConfiguration.getInstance().getRawProperty("selective.tracing.stacktrace.depth"); //$NON-NLS-1$
        if (stacktraceDepthPropertyValue != null)
        {
            try
            {
                final int parsedStacktraceDepthValue = Integer.parseInt(stacktraceDepthPropertyValue);
                // Zero, negative or non-numeric values keep the depth at 0: "3" gives three
                // frames, while "-2" or "abc" give none.
                if (parsedStacktraceDepthValue > 0)
                    selectiveTracingStacktraceDepth = parsedStacktraceDepthValue;
            }
            catch (NumberFormatException e1) { /*Ignore safely*/ }
        }
    }


    private String name = null;
    private IMetaData owner = null;
    private boolean isPublic = true;

    private boolean isHidden = false;

    private String defaultDisplayName = null;
    /**
     * Keys are locale names lowercased with hyphens turned into underscores, so "en-US" is stored
     * as "en_us".
     */
    private final Map<String, String>  displayNames = new HashMap<String, String>();  // map the Locale data and Display 
    
    private String description = null;
    private final Map<String, String>  descriptions = new HashMap<String, String>();  // map the Locale data and Display
    
    /**
     * getShortID computes this once and then reuses it; nothing in this class clears it again.
     */
    protected String uri = null;

    protected String shortId = null;

    /**
     * getMetamodelType reads this field only from the root of the owner chain, so on other
     * elements it matters only once they become a root.
     */
    private MetamodelType metamodelType;
    
    //Support for Selective Tracing
    private Logger selectiveTraceLogger;
    /**
     * Processed name the cached selective logger was created for, so a rename can be detected and
     * a new logger obtained.
     */
    private String nameForSelectiveTraceLogger;

    /**
     * These names are shared by the cache writer, the cache reader and getComparisonData, so
     * renaming one stops existing cache entries from being read back.
     */
    private static final String attrNameIsPublic = "isPublic"; //$NON-NLS-1$

    private static final String attrNameIsHidden = "isHidden"; //$NON-NLS-1$

    private static final String attrNameDefaultDisplayName = "defaultDisplayName"; //$NON-NLS-1$

    private static final String attrNameDisplayNames = "displayNames"; //$NON-NLS-1$

    private static final String attrNameDescription = "description"; //$NON-NLS-1$

    private static final String attrNameDescriptions = "descriptions"; //$NON-NLS-1$


    /**
     * The name is stored as given, unlike setName, which encodes it; a null displayName falls back
     * to the name.
     */
    public MetaData(IMetaData owner, String uri, String name, String displayName) {
        this.owner = owner;
        this.uri = uri;

        this.name = name;
        this.defaultDisplayName = (displayName != null ? displayName : name);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName( String newName ) {
        final Logger traceLogger = getTraceLogger();
        // The guard avoids building the varargs array and trace text when trace level is off.
        if (traceLogger.isTraceEnabled()) {traceMethodEntry("setName", false, "newName", newName);} //$NON-NLS-1$ //$NON-NLS-2$
        // Encoded so the name is usable as an XML element name; null stays null.
        name = convertToUseableName(newName);
    }
    
    public void addDisplayName( String localeName, String displayName ) {
        // A localized entry only adds to the map and leaves the default untouched; for example,
        // "pt-BR" is stored under "pt_br".
        if( localeName != null  &&  localeName.length() > 0 ) {
            localeName = localeName.toLowerCase(Locale.ENGLISH).replace('-', '_');
            displayNames.put( localeName, displayName );
        }
        // A null or empty locale name replaces the default display name instead of adding a map
        // entry.
        if(  localeName == null  || localeName.isEmpty() ) {
            defaultDisplayName = displayName;
        }
    }

    /**
     * Replaces this element's default and localized names with the source's; a source that is not
     * a MetaData is ignored.
     */
    public void copyDisplayNames( IMetaData typeOrProperty ) {
        if( typeOrProperty instanceof MetaData ) {
            MetaData sourceMetaData = (MetaData) typeOrProperty;
            defaultDisplayName = sourceMetaData.defaultDisplayName;
            displayNames.clear();
            displayNames.putAll( sourceMetaData.displayNames );
        }
    }
    
    /**
     * Tries "language_country_variant", then "language_country", then "language". Locale getters
     * return empty strings for missing parts, so for Locale("fr") the keys tried are "fr__", "fr_"
     * and "fr", and only the last usually matches. With no match, the default display name is
     * returned.
     */
    public String getDisplayName( Locale locale ) {
        String displayName = defaultDisplayName;   // if locale is null or there is no match
        if( locale != null ) {
            String language = locale.getLanguage().toLowerCase(Locale.ENGLISH);
            String country = locale.getCountry().toLowerCase(Locale.ENGLISH);
            String variant = locale.getVariant().toLowerCase(Locale.ENGLISH);
            String tmpName = null;
            String sep = "_";  //$NON-NLS-1$
            if( language != null  &&  country != null  &&  variant != null ) {                
                tmpName = displayNames.get( language + sep + country + sep + variant );
            }
            if( tmpName == null  &&  language != null  &&  country != null ) {
                tmpName = displayNames.get( language + sep + country );
            }
            if( tmpName == null  &&  language != null ) {
                tmpName = displayNames.get( language );
            }
            if( tmpName != null ) { 
                displayName = tmpName;
            }
        }
        return displayName;
    }
    
    public String getDefaultDisplayName() {
        return defaultDisplayName;
    }

    @Override
    public IMetaData getOwner() {
        return owner;
    }
    
    public void setOwner( IMetaData owner ) {
        this.owner = owner;
    }

    public boolean isPublic() {
        return isPublic;
    }

    @Override
    public IMetaModel getMetaModel() {
        // Walks owner links up to the topmost element; the result is null when that element is not
        // a MetaModel, for example on a detached type.
        IMetaData metaModel = this;
        while( metaModel.getOwner() != null ) {
            metaModel = metaModel.getOwner();
        }
        return (IMetaModel) ( metaModel instanceof MetaModel ? metaModel : null );
    }

    @Override
    public String getURI() {
        return uri;
    }

    public void setPublic( boolean dataIsPublic ) {
        final Logger traceLogger = getTraceLogger();
        if (traceLogger.isTraceEnabled()) {traceMethodEntry("setPublic", false, "dataIsPublic", dataIsPublic);} //$NON-NLS-1$ //$NON-NLS-2$
        isPublic = dataIsPublic;
    }

    /**
     * Unlike display names, the first localized description also becomes the fallback when none is
     * set yet. For example, ("de","X") on a new element sets the fallback to "X", then (null,"Y")
     * replaces it with "Y", and a later ("fr","Z") leaves "Y".
     */
    public void addDescription( String localeName, String descr ) {
        if( localeName != null  &&  localeName.length() > 0 ) {
            localeName = localeName.toLowerCase(Locale.ENGLISH).replace('-', '_');
            descriptions.put( localeName, descr );
        }
        if( localeName == null || localeName.isEmpty() || description == null) {
            description = descr;
        }
    }

    public void copyDescriptions( IMetaData typeOrProperty ) {
        if( typeOrProperty instanceof MetaData ) {
            MetaData sourceMetaData = (MetaData) typeOrProperty;
            description = sourceMetaData.description;
            descriptions.clear();
            descriptions.putAll( sourceMetaData.descriptions );
        }
    }

    /**
     * Same lookup order as getDisplayName, with the plain description as the fallback when there
     * is no locale or no match.
     */
    public String getDescription( Locale locale ) {
        String descr = description;   // if locale is null or there is no match
        if( locale != null ) {
            String language = locale.getLanguage().toLowerCase(Locale.ENGLISH);
            String country = locale.getCountry().toLowerCase(Locale.ENGLISH);
            String variant = locale.getVariant().toLowerCase(Locale.ENGLISH);
            String tmpName = null;
            String sep = "_";  //$NON-NLS-1$
            if( language != null  &&  country != null  &&  variant != null ) {                
                tmpName = descriptions.get( language + sep + country + sep + variant );
            }
            if( tmpName == null  &&  language != null  &&  country != null ) {
                tmpName = descriptions.get( language + sep + country );
            }
            if( tmpName == null  &&  language != null ) {
                tmpName = descriptions.get( language );
            }
            if( tmpName != null ) { 
                descr = tmpName;
            }
        }
        return descr;
    }

    public MetamodelType getMetamodelType() {
        MetamodelType theMetamodelType = null;
        // Null when the owner chain does not end at a MetaModel.
        MetaData metamodel = (MetaData) getMetaModel();
        if( metamodel != null ) {
            theMetamodelType = metamodel.metamodelType;
        }
        return theMetamodelType;
    }

    protected void setMetamodelType( MetamodelType metamodelType ) {
        this.metamodelType = metamodelType;
    }
    
    /**
     * Looks in this element's own metamodel first, then asks the MetamodelType to resolve the URI
     * globally. A null URI gives null, and the element must sit under a MetaModel.
     */
    protected IMetaType resolveType( String typeUri ) {
        IMetaType type = null;
        if( typeUri != null ) {
            type = getMetaModel().getTypeByURI(typeUri);
            if( type == null ) {   // against Globals
                MetamodelType metaModelType = getMetamodelType();
                type = metaModelType.resolveType( typeUri );
            }
        }
        return type;
    }

    /**
     * Returns the prefix of the type.
     * If the identifier does not have a prefix configured in the MetamodelType, the
     * full URI will be returned as the prefix.
     */
    public String getPrefix() {
        // The ontology URI of this element comes from MetaModelManager and is then mapped to a
        // configured prefix by the MetamodelType.
        MetamodelType metaModelType = getMetamodelType();
        String ontologyUri = MetaModelManager.getInstance().getOntologyURI( getURI() );
        String prefix = metaModelType.getPrefixForURL( ontologyUri );
        return prefix != null ? prefix : getURI();
    }

    public String getShortID() {
        // Computed once and cached in shortId, so later changes to the name or URI are not
        // reflected.
        if( shortId == null ) {
            String ontologyUri = MetaModelManager.getInstance().getOntologyURI( getURI() );
            MetaModel metaModel = (MetaModel) getMetaModel();
            // An ontology URI that begins with the metamodel's own URI is collapsed to that URI,
            // so the prefix lookup and the id split use the metamodel URI.
            if( ontologyUri.startsWith( metaModel.getURI() ) ) {
                ontologyUri = metaModel.getURI();
            }
            // Relies on this element's URI starting with the ontology URI. For example, with
            // ontology URI O, element URI O + "Task" and prefix "p", the result is "p:Task".
            String id = getURI().substring(ontologyUri.length());
            MetamodelType metaModelType = getMetamodelType();
            String prefix = metaModelType.getPrefixForURL( ontologyUri );
            // For the resource-shape prefix, the element name replaces the URI remainder as the
            // id.
            if( prefix.equals( metaModel.getResourceShapePrefix() ) ) {
                id = getName();
            }
            shortId = prefix+":"+id; //$NON-NLS-1$
        }
        return shortId;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden( boolean hidden ) {
        final Logger traceLogger = getTraceLogger();
        if (traceLogger.isTraceEnabled()) {traceMethodEntry("setHidden", false, "hidden", hidden);} //$NON-NLS-1$ //$NON-NLS-2$
        isHidden = hidden;
    }
    
    public IMetaModel.MetaModelKind getMetaModelKind() {
        MetaModel metaModel = (MetaModel) getMetaModel();
        // Elements without a MetaModel root report Unknown rather than null.
        return (metaModel != null ? metaModel.metaModelKind : IMetaModel.MetaModelKind.Unknown );
    }
    
    public Set<String> getRequiredProjectTypes() {
        Set<String> projectTypes = null;
        MetaModel metaModel = (MetaModel) getMetaModel();
        if( metaModel != null ) {
            projectTypes = metaModel.getRequiredProjectTypes();
        }
        // Never returns null; when nothing is available a new empty set is returned, and changes
        // to it do not reach the model.
        return projectTypes != null ? projectTypes : new HashSet<String>();
    }

    /**
     * Indicates that the extension is valid or not
     */
    public boolean applyExtension( MetaDataExt ext, BaseRestService service ) {
        // Any non-null extension counts as valid, and visibility is changed only when the
        // extension states one.
        boolean validExt = false;
        if( ext != null ) {
            validExt = true;
            MetaDataExt.Visibility vis = ext.getVisiblility(); 
            if( vis != null ) {
                // Any visibility other than PUBLIC makes the element non-public.
                setPublic( vis == MetaDataExt.Visibility.PUBLIC );
            }
        }
        return validExt;
    }

    /**
     * Splits camel case into words and uppercases the leading letter. For example, "workItemType"
     * splits into "work Item Type" and then becomes "Work Item Type". Text that already contains a
     * space is not split.
     */
    public static String formatForDisplay( String displayName ) {
        if (displayName == null) 
            return null;        
        
        String result = "";
        if( displayName.indexOf(" ") == -1 ) {  //$NON-NLS-1$
            int start = 0;
            for( int i=1;  i < displayName.length();  ++i ) {
                if( Character.isUpperCase( displayName.charAt(i) ) ) {
                    // A split happens before every uppercase letter after the first character, so
                    // a run of capitals splits per letter: "URLPath" gives "U R L Path".
                    result = result + displayName.substring(start,i) + " ";   //$NON-NLS-1$
                    start = i;
                }
            }
            if( start < displayName.length() ) {
                result = result + displayName.substring(start);
            }
        }
        
        // Only text containing a space, or empty text, leaves the result empty here, and such text
        // is used unchanged.
        if( result.equals("") ) {      //$NON-NLS-1$
            result = displayName;
        }
        
        // Capitalize first character
        if(  Character.isLetter( result.charAt(0) )  &&
            !Character.isUpperCase( result.charAt(0) ) ) {
            result = result.replaceFirst( String.valueOf( result.charAt(0) ), String.valueOf( Character.toUpperCase( result.charAt(0) ) ) );
        }
        
        // First charater after " " capitalized
        int i = 0;
        do {
            if(  Character.isLetter( result.charAt(i) )  &&
                    !Character.isUpperCase( result.charAt(i) ) ) {
                result = result.replaceFirst( String.valueOf( result.charAt(i) ), String.valueOf( Character.toUpperCase( result.charAt(i) ) ) );
            }

            i = result.indexOf(" ", i+1);    //$NON-NLS-1$
            
        } while( i > 0 &&  i < result.length()-1);
        
        return result;
    }

    /**
     * Formats a URI for MetamodelTypes and predicates
     * @param ontologyUri The URI that identifies the resource
     * @param typeName The type name
     * @param propertyName The property name or null if just creating a URI for a type
     */
    protected String formatResourceURI( String ontologyUri, String typeName, String propertyName ) {
        // The ontology URI must be non-empty, because its last code point is read.
        StringBuffer uri = new StringBuffer(ontologyUri);
        int lastUriChar = ontologyUri.codePointAt(ontologyUri.length()-1);
        // A '#' separator is added unless the URI already ends in '/' or '#': "…/ns" plus "Task"
        // gives "…/ns#Task", while "…/ns/" gives "…/ns/Task".
        if( lastUriChar != '/'  &&  lastUriChar != '#' ) { 
            uri.append('#');
        }
        uri.append(typeName);
        if( propertyName != null ) {
            // Joined with '-', so type "Task" with property "owner" becomes "…#Task-owner".
            uri.append('-' + propertyName);
        }
        return uri.toString();
    }
    
    /**
     * URIs that cannot be resolved are dropped, so the result can be shorter than the input and
     * positions need not line up.
     */
    protected List<IMetaType> resolvesTypes( List<String> typeUris ) {
        List<IMetaType> resolved = new ArrayList<IMetaType>(typeUris.size());
        for( String typeUri : typeUris ) {
            IMetaType type = resolveType( typeUri );
            if( type != null ) {
                resolved.add(type);
            }
        }
        return resolved;
    }

    @Override
    public boolean equals( Object obj ) {
        boolean result = false;

        // Equality is by URI against any IMetaData implementation, which keeps it consistent with
        // hashCode and compareTo.
        if( obj instanceof IMetaData ) {
            IMetaData that = (IMetaData) obj;
            String thisURI = getURI();
            String thatURI = that.getURI();

            result = thisURI.equals(thatURI);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return getURI().hashCode();
    }

    /**
     * Orders by plain lexicographic comparison of the URI strings.
     */
    @Override
    public int compareTo( IMetaData that ) {
        String thisURI = getURI();
        String thatURI = that.getURI();
        return thisURI.compareTo(thatURI);
    }

    protected String convertToUseableName( String someName ) {
        String useableName = null;
        if( someName != null ) {
            useableName = FormatUtils.encodeForXMLElementName(someName);
        }
        return useableName;
    }
    
    /**
     * Collects the "value" of every triple whose "predicate" equals any given predicate, in
     * predicate order and then triple order, with duplicates merged. It returns null rather than
     * an empty set when nothing matches.
     */
    protected Set<String> getPredicateValues( List<QueryResultsEntry> triples, String ... predicates ) {
        Set<String> values = null;
        for( String predicate : predicates ) {
            for( QueryResultsEntry triple : triples ) {
                if( predicate.equals( triple.get( "predicate" ) ) ) { //$NON-NLS-1$
                    if( values == null ) {
                        values = new LinkedHashSet<String>();
                    }
                    values.add( triple.get( "value" ) );  //$NON-NLS-1$
                }
            }
        }
        return values;
    }
    
    /**
     * Keeps triples whose varName column equals any given value, preserving order. A null column
     * value never matches, because equals is called on the given value.
     */
    protected List<QueryResultsEntry> filterTriples( List<QueryResultsEntry> triples, String varName, String ... varValues ) {
        List<QueryResultsEntry> filteredTriples = new ArrayList<QueryResultsEntry>();
        for( QueryResultsEntry triple : triples ) {
            String value = triple.get( varName );
            boolean match = false;
            for( String varValue : varValues ) {
                if( varValue.equals( value ) ) {
                    match = true;
                    break;
                }
            }
            if( match ) {
                filteredTriples.add( triple );
            }
        }
        return filteredTriples;
    }

    /**
     * Under the "lqe_merged" prefix the key is the prefix, "_" and the name. Otherwise it is the
     * URI without its scheme, with slashes, '#', spaces and the dash and dot constants each
     * replaced by the underscore constant.
     */
    protected String getUriAsMessageKey() {
        MetaModel metaModel = (MetaModel) getMetaModel();
        if ( metaModel != null && "lqe_merged".equals(metaModel.metaModelPrefix) ) {    //$NON-NLS-1$
            return metaModel.metaModelPrefix + "_" + getName(); //$NON-NLS-1$
        }
        else {
            String key = getURI();
            // The check is index > 0, so only text before a "://" that is not at the very start is
            // removed.
            int index = key.indexOf("://"); //$NON-NLS-1$
            if(index > 0)
            {
            	key = key.substring(index + 3);
            }
            //Need to update this algorithm.   It is not guaranteed to produce unique values.
            key = key.replace( "/", QueryBuilderConstants.underscore ).replace( QueryBuilderConstants.dash, QueryBuilderConstants.underscore ).replace( QueryBuilderConstants.dot, QueryBuilderConstants.underscore ).replace( "#", QueryBuilderConstants.underscore ).replace( " ", QueryBuilderConstants.underscore );  //$NON-NLS-1$
            return key;
        }
    }

    @Override
    public String toString() {
        return getName() + " (" + getURI() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * This is used by subclasses to copy MetaData attributes from another instance
     */
    protected void copyMetaData( IMetaData srcMetaData ) {
        // Copies flags, localized names, descriptions and the metamodel type; name, URI, owner and
        // the default display name stay as they are.
        if( srcMetaData instanceof MetaData ) {
            MetaData srcData = (MetaData) srcMetaData;
            isHidden = srcData.isHidden;
            isPublic = srcData.isPublic;
            displayNames.clear();
            displayNames.putAll( srcData.displayNames );
            description = srcData.description;
            descriptions.putAll( srcData.descriptions );
            metamodelType = srcData.metamodelType;
        }
    }
    
    public void writeMetaDataToCache( MetaModelCache cache ) throws Exception {
        // Defaults, meaning public and not hidden, are not written; reading back relies on an
        // absent flag leaving the field's current value.
        if( !isPublic ) {
            cache.writeAttributeValue( attrNameIsPublic, isPublic );
        }
        if( isHidden ) {
            cache.writeAttributeValue( attrNameIsHidden, isHidden );
        }
        if( defaultDisplayName != null ) {
            cache.writeAttributeValue( attrNameDefaultDisplayName, defaultDisplayName );
        }
        if( displayNames.size() > 0 ) {
            cache.writeAttributeMap( attrNameDisplayNames, displayNames );
        }
        if( description != null ) {
            cache.writeAttributeValue( attrNameDescription, description );
        }
        if( descriptions.size() > 0 ) {
            cache.writeAttributeMap( attrNameDescriptions, descriptions );
        }
    }
    
    public void readMetaDataFromCache( MetaModelCache cache ) throws Exception {
        Object value = cache.readAttributeValue( attrNameIsPublic, MetaModelCache.Attr_Kind.Bool );
        // The flag is overwritten only when the cache yields a Boolean, so a missing attribute
        // keeps the value already in the field.
        if( value instanceof Boolean ) {
            isPublic = ((Boolean) value).booleanValue();
        }
        value = cache.readAttributeValue( attrNameIsHidden, MetaModelCache.Attr_Kind.Bool );
        if( value instanceof Boolean ) {
            isHidden = ((Boolean) value).booleanValue();
        }
        // Assigned directly, unlike the flags, so whatever the cache returns replaces the
        // constructor's fallback display name.
        defaultDisplayName = (String) cache.readAttributeValue( attrNameDefaultDisplayName, MetaModelCache.Attr_Kind.String );
        @SuppressWarnings("unchecked")
        Map<String, String> mapValue = (Map<String, String>) cache.readAttributeMap( attrNameDisplayNames, MetaModelCache.Attr_Kind.String );
        if( mapValue != null ) {
            // Cached entries are merged into any entries already present rather than replacing
            // them.
            displayNames.putAll(mapValue);
        }
        description = (String) cache.readAttributeValue( attrNameDescription, MetaModelCache.Attr_Kind.String );
        mapValue = (Map<String, String>) cache.readAttributeMap( attrNameDescriptions, MetaModelCache.Attr_Kind.String );
        if( mapValue != null ) {
            descriptions.putAll(mapValue);
        }
    }
    
    /**
     * LinkedHashMap keeps the key order fixed. A null description is normalized to "",
     * displayNames is not included, and the descriptions entry is the live map itself.
     */
    public Map<String, Object> getComparisonData() {
        Map<String,Object> data = new LinkedHashMap<String, Object>();
        data.put( attrNameIsPublic, isPublic );
        data.put( attrNameIsHidden, isHidden );
        data.put( attrNameDefaultDisplayName, defaultDisplayName );
        data.put( attrNameDescription, (description == null ? "" : description) ); //$NON-NLS-1$
        data.put( attrNameDescriptions, descriptions );
        return data;
    }
    
    /**
     * Subclasses can override this to choose which logger category traces fall under.
     */
    protected Class<?> getTraceClass()
    {
        return getClass();
    }
    
    public Logger getTraceLogger()
    {
        // A per-instance logger is used only when selective tracing is on and the name is
        // non-empty; otherwise the plain class logger is returned.
        if (selectiveTracingEnabled && name != null && !name.isEmpty())
        {
            String urlDecodedName = name;
            try
            {
                // Decoded and then reduced to letters and digits, so "Work%20Item" becomes "Work
                // Item" and then "Work_Item" in the logger name.
                urlDecodedName = URLDecoder.decode(name, "UTF-8"); //$NON-NLS-1$
            }
            catch (UnsupportedEncodingException e) { /* Ignore safely!   It won't happen if UTF-8 is used!! */ } 

            //Replace all non-alphanumeric characters
            final String processedName = urlDecodedName.replaceAll("[^A-Za-z0-9]", "_"); //$NON-NLS-1$ //$NON-NLS-2$

            //Just create one instance of the logger per instance of this class
            if (selectiveTraceLogger == null || !processedName.equals(nameForSelectiveTraceLogger))
            {
                //IMPORTANT:   All loggers for selective tracing should be organized underneath the logger with the same name as getTraceClass.getName()
                //             Otherwise, the tracing for selective loggers will not act the same way as tracing for other loggers.
                selectiveTraceLogger = Logger.getLogger(getTraceClass().getName() + '.' + processedName);
                // The logger is recreated when the processed name changes, for example after
                // setName.
                nameForSelectiveTraceLogger = processedName;
            }

            return selectiveTraceLogger;
        }
        return Logger.getLogger(getTraceClass());
    }

    private String getStacktraceInfo()
    {
        if (selectiveTracingEnabled && selectiveTracingStacktraceDepth > 0)
        {
            StringBuilder builder = new StringBuilder();
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // On a typical JVM, frame 0 is getStackTrace, then this method, then the private and
            // public traceMethodEntry, then the traced method, so index 5 is the traced method's
            // caller.
            final int firstIndex = 5; 
            // Depth 3 prints indices 5 to 7, or fewer when the stack is shorter.
            final int maxIndex = Math.min(stackTraceElements.length, firstIndex + selectiveTracingStacktraceDepth);
            builder.append("Called by:"); //$NON-NLS-1$
            for (int index = firstIndex; index < maxIndex; index++)
            {
                builder.append("\n    ").append(stackTraceElements[index].toString()); //$NON-NLS-1$
            }
            return builder.toString();
        }
        return "";   //$NON-NLS-1$
    }

    public void traceMethodEntry(String methodName, boolean useLinePerArgument, Object... methodArguments)
    {
        // Uses toString(), so entries read like "name (uri).setName(newName=x)".
        traceMethodEntry(toString(), methodName, useLinePerArgument, methodArguments);
    }
    
    public void traceMethodEntry(Class<?> clazz, String methodName, boolean useLinePerArgument, Object... methodArguments)
    {
        traceMethodEntry(clazz.getSimpleName(), methodName, useLinePerArgument, methodArguments);
    }
    
    /**
     * The varargs are alternating name/value pairs, and each value is rendered with toString(), or
     * as null.
     */
    private void traceMethodEntry(String classInfo, String methodName, boolean useLinePerArgument, Object... methodArguments)
    {
        final Logger traceLogger = getTraceLogger();
        //Check to make sure trace is enabled up above too.
        if (traceLogger.isTraceEnabled())
        {
            StringBuilder builder = new StringBuilder();
            builder.append(classInfo).append('.').append(methodName).append('(');
            // Fewer than two arguments give "()"; an odd trailing argument is skipped by the loop
            // bound.
            if (methodArguments.length >= 2)
            {
                boolean lastValueEndsWithNewline = false;
                for (int argumentIndex = 0; argumentIndex < (methodArguments.length - 1); argumentIndex += 2)
                {
                    if (useLinePerArgument)
                    {
                        // In line-per-argument mode each pair starts on a new line, unless the
                        // previous value already ended with one.
                        if (!lastValueEndsWithNewline)
                        {
                            builder.append('\n');
                        }
                    }
                    else if (!lastValueEndsWithNewline && argumentIndex > 0)
                    {
                        builder.append(", "); //$NON-NLS-1$
                    }

                    String argumentName = methodArguments[argumentIndex].toString();
                    Object argumentValueObject = methodArguments[argumentIndex + 1];
                    String argumentValue = (argumentValueObject == null ? null : argumentValueObject.toString());
                    lastValueEndsWithNewline = (argumentValue == null ? false : argumentValue.endsWith("\n"));  //$NON-NLS-1$
                    builder.append(argumentName).append('=');
                    // Multi-line values start on their own line after '=' so their first line
                    // stays aligned.
                    if (argumentValue != null && argumentValue.contains("\n")) //$NON-NLS-1$
                    {
                        builder.append('\n').append(argumentValue);
                    }
                    else
                    {
                        builder.append(argumentValue);
                    }
                }
                builder.append(')');
            }
            else
            {
                builder.append(')');
            }
            // Caller frames are added only when a positive depth is configured.
            if (selectiveTracingStacktraceDepth > 0)
            {
                builder.append('\n').append(getStacktraceInfo());
            }
            traceLogger.trace(builder.toString());
        }
    }
}

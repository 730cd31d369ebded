package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.vocabulary.MergedShape;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaDataExt;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaPropertyExt;
import com.ibm.team.integration.reporting.model.validation.ResourceShapeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Description of a metamodel artifact property.
 */
public class MetaProperty extends MetaData implements IMetaProperty {
	
	// RDF and predicates for reading a property.
	private static final String OBJECT_LANG_VAR = "value_lang"; // used for URIs or literals with language label
	
 
	/**
	 * These hold raw values read in initialize; they are not cached, copied or compared.
	 */
	private String oslcValueType = null; // the oslc_shape:valueType as a URI; 
	private String rdfType = null; // rdf:type etc. as a URI. 
	// The property's type URI; may be null if not specified.
	protected String type = null;
	// The property's possible types; will always include 'type';
	// may be empty (but not null).
	private List<String> possibleTypes = new ArrayList<String>();
	
	private int lower = 1; // Lower bound cardinality
	private int upper = 1; // Upper bound cardinality; -1 means *
	private boolean isAttribute = true; // True if the property is a data type attribute
	
	// True if the property's value is determined indirectly by issuing an
	// explicit request for its value.
	private boolean indirectPropertyAccess = false; 
	
	private boolean defaultProperty = false; // True if the property is treated
											 // as the default property for
											 // its domain type.
	private Object computeClass = null;
	/**
	 * Not cached, copied or compared; it lives only in this object.
	 */
	private boolean inverseProcessingPending = false;
	private String defaultValue = null;
	private boolean featureMapType = false;
	private boolean multiDomain = false;
	private IMetaProperty idEquivalentProperty = null;
	protected boolean isHierarchicalProperty = false;
	private boolean filterByFQN = false;
	private String filterByTwoLevels = null; // A hierarchical property used to restrict tree filters to two levels
	private List<IMetaProperty> reversibleProperties = null; // List of reverse properties that can be used to treat
															     // this property as a link-like relation.
	
	/**
	 * Lazily indicates whether derived target types can be included in computing the possible target types.
	 * Such derived types are primary artifact types with a domain type
	 * that is a subtype of this property's possible target type(s).
	 */
	protected boolean includeDerivedTargetTypes = true;
	
	/**
	 * Indicates the kind of enumeration property this represents. Will be {@code UNKNOWN } if it is not
	 * an enumeration property
	 */
	private EnumPropertyKind enumPropertyKind = EnumPropertyKind.UNKNOWN;
	
	/**
	 * Indicates a property conflict, if any, in conjunction with
	 * other properties that have the same property URI for different domain types
	 * or across the supertype and subtype hierarchy.
	 */
	private PropertyConflict conflictIndicator = null;
	
	/**
	 * This property's separator string for handling multi-valued string properties. For example, this is the
	 * string used to separate multiple values for this property on a single artifact
	 */
	private String multiValueStringSeparator = null; 
	
	/*
	 * Indicates that this property should not be used in conditions (e.g. in the report filters).
	 */
	private boolean isExcludedFromConditions = false;
	
	private static final String attrNameType = "type";
	private static final String attrNamePossibleTypes = "possibleTypes";
	private static final String attrNameLower = "lower";
	private static final String attrNameUpper = "upper";
	private static final String attrNameIsAttribute = "isAttribute";
	private static final String attrNameIndirectPropertyAccess = "indirectPropertyAccess";
	private static final String attrNameDefaultProperty = "defaultProperty";
	private static final String attrNameDefaultValue = "defaultValue";
	private static final String attrNameFeatureMapType = "featureMapType";
	private static final String attrNameMultiDomain = "multiDomain";
	private static final String attrNameIdEquivalentProperty = "idEquivalentProperty";
	private static final String attrNameIsHierarchicalProperty = "isHierarchicalProperty";
	private static final String attrNameFilterByFQN = "filterByFQN";
	private static final String attrNameFilterByTwoLevels = "filterByTwoLevels";
	private static final String attrNameIncludeDerivedTargetTypes = "includeDerivedTargetTypes";
	private static final String attrNameMultiValueStringSeparator = "multiValueStringSeparator";
	private static final String attrNameIsExcludedFromConditions = "isExcludedFromConditions";
	private static final String attrNameReversibleProperties = "reversibleProperties";
	private static final String attrNameEnumPropertyKind = "enumPropertyKind";
	private static final String attrNameConflictIndicator = "conflictIndicator";
	

	/**
	 * Create a property with a URI and a namespace.
	 * 
	 * @param owner The property's owning type.
	 * @param propertyUri The property URI.
	 * @param name The property's name.
	 * @param displayName Name for display purposes.
	 */
	public MetaProperty(IMetaType owner, String propertyUri, String name,
			String displayName) {
		this(owner, propertyUri, name, displayName, false);
	}
	
	/**
	 * Create a property with a URI and a namespace.
	 * 
	 * @param owner The property's owning type.
	 * @param propertyUri The property URI.
	 * @param name The property's name.
	 * @param displayName Name for display purposes.
	 * @param defaultProperty True if the property is treated as the default
	 * property for its domain type.
	 */
	public MetaProperty(IMetaType owner, String propertyUri, String name,
			String displayName, boolean defaultProperty) {
		super(owner, propertyUri, name, displayName);
		this.defaultProperty = defaultProperty;
		
		Logger log = getTraceLogger();
		if (log.isTraceEnabled()) {
			traceMethodEntry(getClass().getSimpleName(), false, "owner",
					owner, "propertyUri", propertyUri, "name", name,
					"displayName", displayName, "defaultProperty",
					defaultProperty);
		}
	}

	@Override
	public IMetaType getType() {
		return resolveType(type);
	}
	
	@Override
	public List<IMetaType> getTypes() {
		return resolvesTypes(possibleTypes);
	}
	
	@Override
	public String getTypeURI() {
		return this.type;
	}
	
	@Override
	public List<String> getTypeURIs() {
		
		// Read-only view of the live list, so later type changes show through it.
		return Collections.unmodifiableList(possibleTypes);
	}
	
	
	/**
	 * Set only the single type URI, leaving the possible types untouched.
	 * 
	 * @param typeUri The URI for the property's type.
	 */
	private void setTypeUriInternal(String typeUri) {
		this.type = typeUri;
	}
	
	@Override
	public void setTypeURI(String typeUri) {
		Logger log = getTraceLogger();
		if (log.isTraceEnabled()) {
			traceMethodEntry("setTypeURI", false, "typeUri", typeUri);
		}
		
		// rdf:XMLLiteral is treated as xsd:string.
		if (typeUri != null && typeUri.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral")) {
			typeUri = "http://www.w3.org/2001/XMLSchema#string";
		}
		
		setTypeUriInternal(typeUri);
		// After this, possibleTypes holds exactly the new type, or nothing for null, so a single
		// type and the possible types always agree.
		possibleTypes.clear();
		if (typeUri != null) {
			possibleTypes.add(typeUri);
		}
	}
	
	@Override
	public void setTypeURIs(List<String> typeUris) {
		Logger log = getTraceLogger();
		if (log.isTraceEnabled()) {
			traceMethodEntry("setTypeURIs", false, "typeUris", typeUris);
		}
		
		// A null list clears both the possible types and the type. Otherwise the type is chosen
		// from the de-duplicated list, not taken from its first entry.
		possibleTypes.clear();
		if (typeUris != null) {
			possibleTypes.addAll(replaceXmlLiteralWithXsdString(typeUris));
		}
		
		setTypeUriInternal(chooseDefaultTypeUri(possibleTypes));
	}
	
	/**
	 *  Takes the existing List<String> and transforms it to replace any occurrence of the XMLLiteral type being transformed to the equivalent XSD String for processing.  
	 * @param typeUris the List<String> to process
	 * @return The processed type URIs, without duplicates.
	 */
	private List<String> replaceXmlLiteralWithXsdString(List<String> typeUris){
		// The LinkedHashSet keeps first-seen order and drops duplicates, including ones created by
		// the mapping: [rdf:XMLLiteral, xsd:string, X] becomes [xsd:string, X]. Elements must be
		// non-null, since equals is called on each.
		Set<String> processedTypeUris = new LinkedHashSet<String>(typeUris.size());
		
		for (String typeUri : typeUris) {
			
			// rdf:XMLLiteral properties are treated as plain xsd:string properties.
			if (typeUri.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral")) {
				processedTypeUris.add("http://www.w3.org/2001/XMLSchema#string");
			} else {
				processedTypeUris.add(typeUri);
			}
		}
		return new ArrayList<String>(processedTypeUris);
		
	}
	
	@Override
	public void addTypeURIs(List<String> typeUris){
		Logger log = getTraceLogger();
		if (log.isTraceEnabled()) {
			traceMethodEntry("addTypeURIs", false, "typeUris", typeUris);
		}
		
		// Unlike setTypeURIs, null is rejected here rather than treated as a request to clear.
		if (typeUris == null){
			throw new NullPointerException("null typeUris");
		}
		
		// An empty list leaves both the possible types and the current type unchanged.
		if (typeUris.isEmpty()){
			return;
		}
		
		for (String typeUri : replaceXmlLiteralWithXsdString(typeUris)) {
		
			if (!possibleTypes.contains(typeUri)){
				possibleTypes.add(typeUri);
			}
		}

		
		// The type is re-chosen from the enlarged list, so it can change. Adding oslc:Resource,
		// for example, makes it the type even when another type was set before.
		setTypeUriInternal(chooseDefaultTypeUri(possibleTypes));
	}
	
	
	 /**
 	 * Choose a default type URI from a list of possible types.
 	 * 
 	 * @param typeUris List of type URIs I.e., the result of calling
 	 * getTypes() on an IMetaProperty.
 	 *                 
 	 * @return The selected URI string.
 	 */
 	private String chooseDefaultTypeUri(List<String> typeUris) {
 		// The choice does not depend on list order. No types gives null and one type gives itself.
 		// oslc:Resource wins whenever present; otherwise the smallest URI by String order wins,
 		// e.g. [".../b", ".../a"] gives ".../a".
 		int numberOfTypes = typeUris.size();
 		
 		if (numberOfTypes == 0) {
 			return null;
 		}
 		if (numberOfTypes == 1) {
 			return typeUris.get(0);
 		}

 		if (typeUris.contains(ResourceShapeManager.OslcResource.getURI()))
 			return ResourceShapeManager.OslcResource.getURI();

 		// Sort the URI strings, and then return the first URI in the list.
 		List<String> sortedTypeUris = new ArrayList<String>(typeUris);
 		Collections.sort(sortedTypeUris);
 		return sortedTypeUris.get(0);
 	}

	@Override
	public int getLowerBound() {
		return lower;
	}
	
	/**
	 * Set the lower bound for the property's cardinality.
	 * 
	 * @param lower The lower bound for the cardinality of the property.
	 */
	public void setLowerBound(int lower) {
		this.lower = lower;
	}
	
	@Override
	public int getUpperBound() {
		return upper;
	}
	
	/**
	 * Set the upper bound for the property's cardinality.
	 * 
	 * @param upper The upper bound for the cardinality of the property.
	 */
	public void setUpperBound(int upper) {
		this.upper = upper;
	}
	
	@Override
	public boolean isAttribute() {
		return isAttribute;
	}
	
	/**
	 * Explicitly set the isAttribute property.
	 * 
	 * @param isAttr Whether the property is an attribute.
	 */
	public void setIsAttribute(boolean isAttr) {
		isAttribute = isAttr;
	}
	
	@Override
	public boolean isDefaultProperty() {
		return defaultProperty;
	}
	
	/**
	 * Set this property as a default property.
	 */
	public void setAsDefaultProperty() {
		defaultProperty = true;
	}
	
	@Override
	public boolean isInverseProcessingPending() {
		return inverseProcessingPending;
	}
	
	public void setInverseProcessingPending(boolean pending) {
		inverseProcessingPending = pending;
	}
	
	@Override
	public String getDefaultValue() {
		return defaultValue;
	}
	
	@Override
	public List<EnumerationValue> getListOfPossibleValues(List<String> projectIds, String searchString, boolean showArchived, boolean limitNumberOfResults, BaseRestService service){
		return null;
	}
	
	/**Sets a localised value mapping for the possible values of this MetaProperty. Does nothing here.
	 * @param valuesToLocalizedLabel Values to set as the listOfPossibleValues of this MetaProperty.
	 */
	public void setListOfPossibleValues(ValuesToLocalizedLabel valuesToLocalizedLabel){
		
	}
	
	/**
	 * Some properties are enumeration properties that need to be handled
	 * specially.
	 * 
	 * @return True if the property represents a name enumeration.
	 */
	@Override
	public boolean isEnumerationProperty() {
		return false;
	}
	
	
	@Override
	public boolean isHierarchicalProperty() {
		return isHierarchicalProperty;
	}


	/**
	 * Returns whether this property is a relationship modelled as an attribute.
	 *
	 * @return
	 *      true if this is a relationship modelled as an attribute.
	 */
	public boolean isRelationshipAsAttribute() {
		return false;
	}
	
	/**
	 * Returns whether this property is a link type property. This is identified if this is a property
	 * associated with a LinkType. If true, then this property describes a property link that creates an association between this artifact
	 * and another artifact.
	 * 
	 * @return
	 *      true if this is a link type property.
	 */
	public boolean isLinkTypeProperty() {
		return false;
	}

	/**
	 * Set whether this is an enumeration type property.
	 * 
	 * @param isEnumerationProperty True if this is an enumeration type
	 * property.
	 */
	@Override
	public void setIsEnumerationProperty(boolean isEnumerationProperty) {
		// no op
	}
	
	/**
	 * Set whether this property is a hierarchical property.
	 * @param isHierarchical
	 * 		True if this property is a hierarchical property
	 */
	@Override
	public void setIsHierarchicalProperty(boolean isHierarchical) {
		isHierarchicalProperty = isHierarchical;
	}
	
	/**
	 * Set the value of this property's idEquivalentProperty.
	 * 
	 * @param property The MetaProperty whose values are the idEquivalent 
	 * values to use for this property in reporting.
	 */
	@Override
	public void setIdEquivalentProperty(IMetaProperty property) {
		idEquivalentProperty = property;
	}
	
	/**
	 * Get the value of this property's idEquivalentProperty.
	 * 
	 * @return idEquivalentProperty The MetaProperty whose values are the idEquivalent 
	 * values to use for this property in reporting.
	 */
	@Override
	public IMetaProperty getIdEquivalentProperty() {
		return idEquivalentProperty;
	}
	
	/**
	 * Set the value of filterByFQN.
	 * 
	 * @param filterByFQN 
	 */
	@Override
	public void setFilterByFQN(boolean filterByFQN) {
		this.filterByFQN = filterByFQN;
	}
	
	/**
	 * Get the value of filterByFQN.
	 * 
	 * @return filterByFQN 
	 */
	@Override
	public boolean getIsFilterByFQN() {
		return filterByFQN;
	}
	
	/**
	 * Initialize a MetaProperty from a list of triples describing an
	 * individual property.
	 * 
	 * @param propTriples List of triples for a property. The property
	 * value for all the triples in the list is ignored---it is the
	 * property of the property.
	 */
	public void initialize(List<QueryResultsEntry> propTriples) {
		Logger log = getTraceLogger();
		if (log.isTraceEnabled()) {
			traceMethodEntry("initialize", true, "propTriples",
					QueryResultsEntry.formatQueryResultsEntries(propTriples,
							"    "));
		}
		
		Set<String> unvalidatedRangesSet = new HashSet<String>();
		String predicate = null;
		String value = null;
		String localeName = null;
		
		// Computed before the loop so that rdfs:comment is skipped whenever any
		// dcterms:description exists, whatever the order of the triples.
		boolean hasDescription = filterTriples(propTriples, "predicate", DCTerms.description.getURI()).size() > 0;
		
		for (QueryResultsEntry triple : propTriples) {
			predicate = triple.get("predicate");
			if (RDFS.label.getURI().equals(predicate) || DCTerms.title.getURI().equals(predicate)) {
				
				// RDF predicate: rdfs:label
				localeName = triple.get(MetaProperty.OBJECT_LANG_VAR);
				value = triple.get("value");
				
				// Display names without a locale are ignored.
				if(localeName != null && value != null) {
					addDisplayName(localeName, value);
				}
				
			} else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#type".equals(predicate)) {
					rdfType = triple.get("value");
					
					continue;
			} else if (MergedShape.hidden.getURI().equals(predicate) || ResourceShapeManager.oslchidden.getURI().equals(predicate)) {
				 value = triple.get("value");
				// Only a value Boolean.parseBoolean reads as true hides the property; false or
				// null never unhides one already hidden.
				if (Boolean.parseBoolean(value)) {
					setHidden(true);
					
					// make sure the owning type also knows
					if(getOwner() != null) {
						((IMetaType) getOwner()).hideProperty(getURI());
					}
				}
				continue;
				
			} else if (MergedShape.valueType.getURI().equals(predicate) || ResourceShapeManager.oslcvalueType.getURI().equals(predicate)) {
				oslcValueType = triple.get("value");
				// Local and any-resource value types are treated as plain oslc:Resource, which the
				// cardinality rules below turn into a many-valued non-attribute.
				if (ResourceShapeManager.OslcLocalResource.getURI().equals(oslcValueType) || ResourceShapeManager.OslcAnyResource.getURI().equals(oslcValueType))
					oslcValueType = ResourceShapeManager.OslcResource.getURI();

			} else if (MergedShape.valueShape.getURI().equals(predicate) || ResourceShapeManager.oslcvalueShape.getURI().equals(predicate)) {
				
				// Prefer the merged shape URI, if any, over the plain value.
				String valueShapeURI = triple.get("mergedShapeUri");
				
				if (valueShapeURI == null) {
					valueShapeURI = triple.get("value");
				}
				
				unvalidatedRangesSet.add(valueShapeURI);
				
			} else if (MergedShape.range.getURI().equals(predicate) || ResourceShapeManager.oslcrange.getURI().equals(predicate) || "http://www.w3.org/2000/01/rdf-schema#range".equals(predicate)) {
				unvalidatedRangesSet.add(triple.get("value"));
			} else if( DCTerms.description.getURI().equals(predicate) || (!hasDescription  && RDFS.comment.getURI().equals(predicate)) ) {
				
					// RDF predicate: dcterms:description or rdfs:comment
					localeName = triple.get(MetaProperty.OBJECT_LANG_VAR);
					value = triple.get("value");
					
					// Unlike display names, a description may have a null locale; only a missing
					// value skips the entry.
					if(value != null) {
						addDescription(localeName, value);		
					}	
			}
		}
		

		List<String> validRanges = new ArrayList<String>();
		List<String> xsdRanges = new ArrayList<String>();
		
		// unvalidatedRangesSet is a HashSet, so validRanges has no stable order; setTypeURIs picks
		// the single type by sorting, not by position. XML Schema URIs and foaf:Person are kept
		// without resolution, and without an owner every range is kept exactly as given.
		for (String targetTypeUri : unvalidatedRangesSet) {
			if (targetTypeUri.startsWith("http://www.w3.org/2001/XMLSchema#")) {
				validRanges.add(targetTypeUri);
				xsdRanges.add(targetTypeUri);
			} else if (targetTypeUri.equals(FOAF.Person.getURI())) {
				validRanges.add(targetTypeUri);
			} else if (getOwner() == null) {
				validRanges.add(targetTypeUri);
			} else {
				// Any artifact type that resolves is acceptable.
				IMetaType rangeType = resolveType(targetTypeUri);
				if (rangeType != null) {
					validRanges.add(rangeType.getURI());
				}
			}
		}
		
		// With two or more XML Schema ranges no single datatype can be chosen. The types are
		// cleared, PropertyTargets is recorded, and the null type then falls to the xsd:string
		// default at the end of this method.
		if (xsdRanges.size() >= 2) {
			this.setTypeURIs(null);
			setConflict(PropertyConflict.PropertyTargets);
		} else if (validRanges.isEmpty()) {
			if (oslcValueType != null) {
				setTypeURIs(Collections.singletonList(oslcValueType));
			}
		} else {
			setTypeURIs(validRanges);
		}
		
		// Precedence. An owl:DatatypeProperty or a foaf:Person type makes an attribute and keeps
		// the current upper bound. An owl:ObjectProperty or an oslc:Resource value type makes a
		// many-valued link (upper -1). Otherwise the XML Schema test on the type decides.
		if ("http://www.w3.org/2002/07/owl#DatatypeProperty".equals(rdfType) || FOAF.Person.getURI().equals(type)) {
			isAttribute = true;
		} else if ("http://www.w3.org/2002/07/owl#ObjectProperty".equals(rdfType) || ResourceShapeManager.OslcResource.getURI().equals(oslcValueType)) {
			isAttribute = false;
			upper = -1;
		} else if (this.type != null) {
			isAttribute = type.startsWith("http://www.w3.org/2001/XMLSchema#");
			upper = (isAttribute) ? 1 : -1;
		}
		
		// Last fallback, run after the cardinality rules above so it overrides them. Any property
		// still without a type becomes a single-valued xsd:string attribute, including one whose
		// types were cleared by a range conflict.
		if (this.type == null) {
			setTypeURIs(Collections.singletonList("http://www.w3.org/2001/XMLSchema#string"));
			isAttribute = true;
			upper = 1;
		}
	}

	public boolean isFeatureMap() {
		return featureMapType;
	}
	
	/**
	 * Apply a MetaPropertyExt to this MetaProperty.
	 * 
	 * <P>
	 * Subclasses of this class always try to apply <I>super.applyExtension()</I>
	 * as a preliminary part of their implementation. If false is returned,
	 * they must not attempt to proceed.
	 * 
	 * @param ext The extension.
	 * @param restService The rest service.
	 * 
	 * @return A Boolean value indicating whether this MetaProperty can
	 * be added to the metamodel.
	 */
	public boolean applyExtension(MetaPropertyExt ext, BaseRestService restService) {
		Logger log = getTraceLogger();
		if (log.isTraceEnabled()) {
			traceMethodEntry("applyExtension", false, "ext", ext);
		}

		// The base class decides first. When it refuses, nothing here is changed, and subclasses
		// must stop as well.
		boolean canApply = super.applyExtension(ext, restService);

		if (canApply) {
			// An IGNORE visibility clears the types whatever else the extension sets.
			if ((ext.getVisiblility() != null)
					&& (ext.getVisiblility() == MetaDataExt.Visibility.IGNORE)) {
				// ignore the property no matter what domain
				setTypeURIs(null);
			} else {
				
				// An explicit list of possible types wins over a single type URI. With neither,
				// the current types stay.
				if (ext.getPossibleTypes() != null) {
					
					setTypeURIs( ext.getPossibleTypes());
				} else if (ext.getTypeUri() != null){
					//possible types wasn't defined so use single type 
					
					this.setTypeURI(ext.getTypeUri());
				}
				// The attribute flag follows the resulting type: XML Schema types and foaf:Person
				// are attributes, anything else is a link. The derived upper bound is used only
				// when the extension gives none.
				if (type != null) {
					isAttribute = type.startsWith("http://www.w3.org/2001/XMLSchema#") || this.type.equals(FOAF.Person.getURI());
					if (ext.getUpperBound() == null) {
						upper = (isAttribute) ? 1 : -1;
					}
				}
				// Explicit bounds are applied after the derived one, so the extension's values
				// always win.
				if (ext.getLowerBound() != null) {
					setLowerBound(ext.getLowerBound());
				}
				if (ext.getUpperBound() != null) {
					setUpperBound(ext.getUpperBound());
				}
				// Replaced only when the extension supplies one; it is never written to the cache.
				if (ext.getComputeClass() != null) {
					computeClass = ext.getComputeClass();
				}
				// The multi-domain flag is only ever turned on here, never cleared.
				if (ext.hasMultiDomains()) {
					setMultiDomains(true);
				}
			}
		}

		return canApply;
	}
	
	@Override
	public boolean hasMultiDomains() {
		return multiDomain;
	}
	
	public void setMultiDomains(boolean multiDomain) {
		this.multiDomain = multiDomain;
	}
	
    @Override
	public List<String[]> getJoins() {
		return null;
	}
	@Override
	public boolean isOfUserType() {
		// True only when the single type is foaf:Person; foaf:Person among several possible types
		// does not count unless it was chosen as the type.
		if (this.type != null && this.type.equals(FOAF.Person.getURI())){
			return true;
		}
		return false;
	}

	/** Returns this property's column name. */
	public String getColumn() {
		return null;
	}
	
	/**
	 * Return a string representing the SQL expression for this property.
	 * 
	 * @return A String representing the SQL expression for this property.
	 */
	@Override
	public String getQueryExpression() {
		return null;
	}
	 
	/**
	 * Return a string representing the SQL filter expression for this property.
	 * @return
	 */
	public String getFilterQueryExpression() {
		return null;
	}
	
	/**
	 * Set whether this property is custom.
	 * @param isCustomProperty true if this is a custom property; false otherwise.
	 */
    @Override
    public void setIsCustomProperty(boolean isCustomProperty)
    {
    	// no op
    }
    
    /**
     * Get whether this property is custom.
     * @return A Boolean value indicating if this is a custom property; 
     * false otherwise.
     */
    @Override
    public boolean isCustomProperty()
    {
    	return false;
    }
    /**
	 * Add the given IDs to the set of project IDs this MetaProperty
	 * belongs to.
	 * 
	 * @param projectIds The project IDs to add.
	 */
	@Override
	public void addProjects(Collection<String> projectIds) {
		// no op
	}
	
	/**
	 * Return the project IDs this MetaProperty is a part of.
	 * 
	 * @return The project IDs this MetaProperty is a part of; null here.
	 */
	@Override
	public Collection<String> getProjects() {
		return null;
	}

	@Override
	public void setProjectsAndTypes(Map<String, Set<String>> projectsAndTypes) {
		// no op
	}

	@Override
	public Map<String, Set<String>> getProjectsAndTypes() {
		return Collections.emptyMap();
	}

	
	/**
	 * If multiple reverse properties exist then the first suitable one
	 * is returned. A reverse property is considered suitable if its
	 * target type matches <I>targetType</I>.
	 * 
	 * @param targetType Return a reverse property whose target type
	 * is compatible with this type. This may be the owner type or a
	 * subtype of it.
	 * 
	 * @return The reverse of this property that has the same URI and
	 * type or null if no such property exists.
	 */
	@Override
	public IMetaProperty getReversibleProperty(IMetaType targetType) {
		IMetaProperty theReversibleProperty = null;
		if (reversibleProperties != null) {
			reversibleCandidateSelection: for (IMetaProperty reversibleProperty : reversibleProperties) {
				// With no target type the first registered reverse property is taken without any
				// type check.
				if (targetType == null) {
					// Default to the first reverse property.
					theReversibleProperty = reversibleProperty;
					break reversibleCandidateSelection;
				}
				
				// Reverse properties must have possible target types that
				// include the specified target type.
				processDerivedTargetTypes();
				List<String> thisPossibleTypes = this.getTypeURIs();
				// The test depends only on this property's types and targetType, not on the
				// candidate, so either the first candidate is chosen or none is.
				boolean targetTypeValid = this.getType().equals(targetType) ||
						(thisPossibleTypes != null && thisPossibleTypes.contains(targetType.getURI()));
				
				// Only for a hidden target type are the supertypes of this property's type
				// searched, hidden ones included.
				if (!targetTypeValid && targetType.isHidden()) {
					// Not an exact match and the target type is hidden, so
					// check the supertypes (including hidden ones) as well.
					hiddenSuperTypeCheck: for (IMetaType superType : getType().getAllSuperTypes()) {
						if (superType.equals(targetType)) {
							targetTypeValid = true;
							break hiddenSuperTypeCheck;
						}
					}
				}
				
				if (targetTypeValid) {
					theReversibleProperty = reversibleProperty;
					break reversibleCandidateSelection;
				}
			}
		}
		
		// When nothing matched locally, the same property URI is looked up on each direct
		// supertype of the owner and the search repeats there; the first hit wins.
		if (theReversibleProperty == null && getOwner() != null) {
			// Check the supertypes for the reverse property.
			for (IMetaType superType : ((IMetaType) getOwner()).getSuperTypes()) {
				IMetaProperty superProperty = superType.getProperty(getURI(), null);
				if (superProperty != null) {
					theReversibleProperty = superProperty.getReversibleProperty(targetType);
					if (theReversibleProperty != null) {
						break;
					}
				}

				// For rm:validatedBy, also try the reverse property of
				// rm:validatedByTestPlan.
				if ("http://open-services.net/ns/rm#validatedBy".equals(getURI())) {
					superProperty = superType.getProperty(
							"http://open-services.net/ns/rm#validatedByTestPlan",
							null);
					if (superProperty != null) {
						theReversibleProperty = superProperty.getReversibleProperty(targetType);
						if (theReversibleProperty != null) {
							break;
						}
					}
				}
			}
		}
		
		return theReversibleProperty; // May be null
	}	

	/**
	 * Append a possible reverse of this property. Do nothing if the
	 * reverse property is already present. If <I>reversibleProperty</I>
	 * is null, all reverse properties are cleared.
	 * 
	 * @param reversibleProperty This may be a LinkProperty, a LinkTypeProperty,
	 * or an AnyLinkProperty.
	 */
	@Override
	public void setReversibleProperty(IMetaProperty reversibleProperty) {
		Logger log = getTraceLogger();
		if (log.isTraceEnabled()) {
			traceMethodEntry("setReversibleProperty", false, "reversibleProperty", reversibleProperty);
		}
		
		// The list is created lazily on the first non-null argument. A null argument discards
		// every entry rather than being stored. Duplicates are detected with equals.
		if (reversibleProperties == null && reversibleProperty != null) {
			reversibleProperties = new ArrayList<IMetaProperty>();
		}
		if (reversibleProperty == null) {
			reversibleProperties = null;
		} else {
			if (!reversibleProperties.contains(reversibleProperty)) {
				this.reversibleProperties.add(reversibleProperty);
			}
		}
	}
	
	/**
	 * @return All reverse properties having the same URI as this property.
	 * Possibly empty.
	 */
	public List<IMetaProperty> getReversibleProperties() {
		if (reversibleProperties == null) {
			// Never null: a property without reverse properties yields an empty list.
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(reversibleProperties);
	}
	
	/**
	 * Gets the kind of this enumeration property. See {@link EnumPropertyKind}
	 * @return The kind of enumeration property or {@code UNKNOWN}.
	 */
	@Override
	public EnumPropertyKind getEnumPropertyKind() {
		return enumPropertyKind;
	}
	
	/**
	 * Set an indicator stating the kind of enumeration property this represents.
	 * @param enumKind The EnumPropertyKind to set
	 */
	@Override
	public void setEnumPropertyKind(EnumPropertyKind enumKind) {
		this.enumPropertyKind = enumKind;
	}
	
	/**
	 * If this field is not null, it indicates a string that separates the multiple values within the
	 * field for this MetaProperty.
	 * @return
	 */
	public String getMultiValueStringSeparator(){
		return multiValueStringSeparator;
	}
	
	/**
	 * Set the String that will be used to separate multiple values within the field for this MetaProperty.
	 * @param separator The String to set.
	 */
	@Override
	public void setMultiValueStringSeparator(String separator){
		this.multiValueStringSeparator = separator;
	}
	
	/**
	 * Set the name of the hierarchical property used to restrict tree view
	 * filters to two levels.
	 * 
	 * @param parentProperty The URI or a qualified property name (e.g.,
	 * 'dcterms:hasPart') for the hierarchical property.
	 */
	@Override
	public void setTreeFilterByTwoLevels(String parentProperty) {
		filterByTwoLevels = parentProperty;
	}
	
	/**
	 * Get the name of the hierarchical property used to restrict tree view
	 * filters to two levels.
	 * 
	 * @return A URI or qualified property name (e.g.,
	 * 'dcterms:hasPart') for the hierarchical property.
	 */
	@Override
	public String getTreeFilterByTwoLevels() {
		return filterByTwoLevels;
	}
	
	@Override
	public void setIsExcludedFromConditions(boolean excluded) {
		this.isExcludedFromConditions = excluded;
	}
	
	@Override
	public boolean isExcludedFromConditions() {
		return this.isExcludedFromConditions;
	}

	@Override
	public boolean isAllRelatedLinkType() {
		return false;
	}
	/**
	 * Mark this property so that its value is obtained indirectly
	 * (see {@link #obtainValueIndirectly()}).
	 */
	public void setIndirectPropertyAccess()
	{
		indirectPropertyAccess = true;
	}
	
	@Override
	public boolean obtainValueIndirectly()
	{
		return indirectPropertyAccess;
	}
	
	/**
	 * Set an indicator stating the degree of criticality of a
	 * property conflict. See {@link PropertyConflict}.
	 * @param conflict
	 */
	public void setConflict(PropertyConflict conflict) {
		// The indicator only escalates: a new conflict replaces the current one only when its
		// ordinal is higher, and null never clears a set indicator. Setting an ordinal-2 conflict
		// and then an ordinal-1 conflict keeps the first.
		if (conflictIndicator == null) {
			conflictIndicator = conflict;
		} else if (conflict != null && conflict.ordinal() > conflictIndicator.ordinal()) {
			conflictIndicator = conflict;
		}
	}
	
	/**
	 * Get an indicator stating the degree of criticality of a
	 * property conflict, if any. See {@link PropertyConflict}.
	 * @return The PropertyConflict indicator or null if this
	 * property is not involved in a property conflict.
	 */
	@Override
	public PropertyConflict getConflict() {
		return this.conflictIndicator;
	}
	
	/**
	 * Update the possible target types with the non-hidden target types
	 * and any primary derived types. Done only once.
	 */
	public void processDerivedTargetTypes() {
		Logger log = getTraceLogger();
		if (log.isTraceEnabled()) {
			traceMethodEntry("processDerivedTargetTypes", false);
		}
	
		// The flag is cleared before any work so the update runs at most once per property. The
		// flag is cached and copied, so restored or copied properties keep that state.
		if (includeDerivedTargetTypes) {
			includeDerivedTargetTypes = false;
			IMetaType targetType = getType();
			List<IMetaType> targetTypes = getTypes();
			// When no possible type resolves but the single type does, it becomes the only
			// candidate.
			if (targetTypes.size() == 0 && targetType != null) {
				if (log.isTraceEnabled()) {
					log.trace("Adding targetType " + targetType);
				}
				targetTypes.add(targetType);
			}

			Set<String> possibleTypes = new HashSet<String>();

			// A hidden target type is left out itself, but its primary subtypes are still added. A
			// hidden type H with a primary subtype P contributes only P.
			for (IMetaType type : targetTypes) {
				if (!type.isHidden()) {
					// This target type is not hidden. Just add it.
					if (log.isTraceEnabled()) {
						log.trace("Type " + type + " is not hidden, adding it to possible types.");
					}
					possibleTypes.add(type.getURI());
				}

				// Also consider any primary derived type, even if the
				// current type is hidden.
				for (IMetaType derivedType : type.getAllSubTypes()) {
					if (derivedType.isPrimary()) {
						if (log.isTraceEnabled()) {
							log.trace("Derived subtype " + derivedType + " is primary, adding it to possible types.");
						}
						possibleTypes.add(derivedType.getURI());
					}
				}
			}
			
			// If nothing qualifies, the existing types are kept. Losing order in the HashSet is
			// harmless because setTypeURIs picks the type by sorting.
			if (!possibleTypes.isEmpty()) {
				this.setTypeURIs(new ArrayList<String>(possibleTypes));
			}
		}
		return;
	}
	
	/**
	 * Copies the attributes that can be directly copied between like-instances.
	 * @param srcMetaData The MetaProperty to copy from; other objects are ignored.
	 */
	@Override
	protected void copyMetaData(IMetaData srcMetaData){
		// Any other kind of metadata is ignored entirely, the base-class part included.
		// computeClass, inverseProcessingPending, oslcValueType and rdfType are not copied.
		if (srcMetaData instanceof MetaProperty) {
			MetaProperty srcProperty = (MetaProperty) srcMetaData;
			
			super.copyMetaData(srcProperty);
			
			type = srcProperty.type;
			
			// An empty or null source list leaves this property's possible types as they were. A
			// non-empty one is copied, so the two properties never share the list.
			if (srcProperty.possibleTypes != null && srcProperty.possibleTypes.size()>0) {
				possibleTypes = new ArrayList<String>(srcProperty.possibleTypes);
			}
			
			lower = srcProperty.lower;
			upper = srcProperty.upper;
			isAttribute = srcProperty.isAttribute;
			indirectPropertyAccess = srcProperty.indirectPropertyAccess;
			
			defaultProperty = srcProperty.defaultProperty;
			featureMapType = srcProperty.featureMapType;
			multiDomain = srcProperty.multiDomain;
			
			idEquivalentProperty = srcProperty.idEquivalentProperty;
			isHierarchicalProperty = srcProperty.isHierarchicalProperty;
			filterByFQN = srcProperty.filterByFQN;
			
			filterByTwoLevels = srcProperty.filterByTwoLevels;
			
			// Same rule as for the possible types: only a non-empty list is copied, into a new
			// list.
			if (srcProperty.reversibleProperties != null && srcProperty.reversibleProperties.size()>0) {
				reversibleProperties = new ArrayList<IMetaProperty>(srcProperty.reversibleProperties);
			}
			
			includeDerivedTargetTypes = srcProperty.includeDerivedTargetTypes;
			enumPropertyKind = srcProperty.enumPropertyKind;
			conflictIndicator = srcProperty.conflictIndicator;
			multiValueStringSeparator =srcProperty.multiValueStringSeparator;
			isExcludedFromConditions = srcProperty.isExcludedFromConditions;
		}
		
	}
	
	/**
	 * Writes all the class specific meta data and objects to the supplied cache.  
	 * @param cache The cache to write to.
	 * @throws Exception If there is a problem during the serialization.
	 */
	@Override
	public void writeMetaDataToCache(MetaModelCache cache) throws Exception {
		// Only values that differ from the field defaults are written. readMetaDataFromCache
		// relies on the field initializers for the rest, so a default changed here must change in
		// the initializer too.
		super.writeMetaDataToCache(cache);
		if (type != null){
			cache.writeAttributeValue(attrNameType, type);
		}
		// The setters keep a single possible type equal to type, so the list is rebuilt from type
		// on read.
		if (possibleTypes != null && possibleTypes.size() > 1){
			//write possible types if there is more than one type - since if there is one type it is the same as type
			cache.writeAttributeList(attrNamePossibleTypes, possibleTypes);
		}
		if (lower != 1){
			cache.writeAttributeValue(attrNameLower, lower);
		}
		if (upper != 1){
			cache.writeAttributeValue(attrNameUpper, upper);
		}
		if (!isAttribute){ // true is the default, so only false is written out
			cache.writeAttributeValue(attrNameIsAttribute, isAttribute);
		}
		if (indirectPropertyAccess){
			cache.writeAttributeValue(attrNameIndirectPropertyAccess, indirectPropertyAccess);
		}
		if (defaultProperty){
			cache.writeAttributeValue(attrNameDefaultProperty, defaultProperty);
		}
		if (defaultValue != null){
			cache.writeAttributeValue(attrNameDefaultValue, defaultValue);
		}
		if (featureMapType){
			cache.writeAttributeValue(attrNameFeatureMapType, featureMapType);
		}
		if (multiDomain){
			cache.writeAttributeValue(attrNameMultiDomain, multiDomain);
		}
		if (idEquivalentProperty != null){
			cache.writeAttributeValue(attrNameIdEquivalentProperty, idEquivalentProperty);
		}
		if (isHierarchicalProperty){
			cache.writeAttributeValue(attrNameIsHierarchicalProperty, isHierarchicalProperty);
		}
		if (filterByFQN){
			cache.writeAttributeValue(attrNameFilterByFQN, filterByFQN);
		}
		if (filterByTwoLevels != null){
			cache.writeAttributeValue(attrNameFilterByTwoLevels, filterByTwoLevels);
		}
		if (!includeDerivedTargetTypes){
			//Only write this out for false - true is the default
			cache.writeAttributeValue(attrNameIncludeDerivedTargetTypes, includeDerivedTargetTypes);
		}
		if (multiValueStringSeparator != null){
			cache.writeAttributeValue(attrNameMultiValueStringSeparator, multiValueStringSeparator);
		}
		if(isExcludedFromConditions){
			//Only write this out for true
			cache.writeAttributeValue(attrNameIsExcludedFromConditions, isExcludedFromConditions);
		}
		
		// Do not write the computeClass. It should be computed and not cached.
		
		if (reversibleProperties != null && reversibleProperties.size()>0){ // No need to cache the empty list.
			cache.writeAttributeList(attrNameReversibleProperties, reversibleProperties);
		}
		
		// Enum values are stored by constant name and read back with valueOf, so renaming a
		// constant makes older cached entries fail with IllegalArgumentException.
		if (this.enumPropertyKind != EnumPropertyKind.UNKNOWN) {
			cache.writeAttributeValue(attrNameEnumPropertyKind, this.enumPropertyKind.name());
		}
		
		if (this.conflictIndicator != null) {
			cache.writeAttributeValue(attrNameConflictIndicator, this.conflictIndicator.name());
		}
	}

	/**
	 * Reads all the class specific meta data and objects from the supplied cache.  
	 * @param cache The cache to read from.
	 * @throws Exception If there is a problem during the deserialization.
	 */	
	@Override
	public void readMetaDataFromCache(MetaModelCache cache) throws Exception {
		super.readMetaDataFromCache(cache);
		
		type = (String) cache.readAttributeValue(attrNameType, MetaModelCache.Attr_Kind.String);
		possibleTypes = (List<String>) cache.readAttributeList(attrNamePossibleTypes, MetaModelCache.Attr_Kind.String);
		// Mirrors the writer: a missing list means at most one type, rebuilt from type.
		if (possibleTypes == null){ 
			// Possible types are only cached when there is more than one type
			possibleTypes = new ArrayList<String>();
			if (type != null){
				possibleTypes.add(type); // It must always have at least the one type - the "single" type counts as a possible type
			}
		}
		// An absent or non-integer value leaves the current field value, which on a fresh instance
		// is the default the writer omitted.
		Object value = cache.readAttributeValue(attrNameLower, MetaModelCache.Attr_Kind.Int);
		if (value instanceof Integer){
			lower = (Integer) value;
		}
		value = cache.readAttributeValue(attrNameUpper, MetaModelCache.Attr_Kind.Int);
		if (value instanceof Integer){
			upper = (Integer) value;
		}
		value = cache.readAttributeValue(attrNameIsAttribute, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean){
			isAttribute = (Boolean) value;
		}
		value = cache.readAttributeValue(attrNameIndirectPropertyAccess, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean){
			indirectPropertyAccess = ((Boolean) value).booleanValue();
		}
		value = cache.readAttributeValue(attrNameDefaultProperty, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean){
			defaultProperty = (Boolean) value;
		}
		defaultValue = (String) cache.readAttributeValue(attrNameDefaultValue, MetaModelCache.Attr_Kind.String);
		value = cache.readAttributeValue(attrNameFeatureMapType, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean){
			featureMapType = (Boolean) value;
		}
		value = cache.readAttributeValue(attrNameMultiDomain, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean){
			multiDomain = (Boolean) value;
		}
		idEquivalentProperty = (IMetaProperty) cache.readAttributeValue(attrNameIdEquivalentProperty, MetaModelCache.Attr_Kind.MetaProperty);
		value = cache.readAttributeValue(attrNameIsHierarchicalProperty, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean){
			isHierarchicalProperty = (Boolean) value;
		}
		value = cache.readAttributeValue(attrNameFilterByFQN, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean){
			filterByFQN = (Boolean) value;
		}
		
		filterByTwoLevels = (String) cache.readAttributeValue(attrNameFilterByTwoLevels, MetaModelCache.Attr_Kind.String);
		
		value = cache.readAttributeValue(attrNameIncludeDerivedTargetTypes, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean){
			includeDerivedTargetTypes = (Boolean) value;
		}
		
		this.multiValueStringSeparator = (String) cache.readAttributeValue(attrNameMultiValueStringSeparator, MetaModelCache.Attr_Kind.String);
		
		value = cache.readAttributeValue(attrNameIsExcludedFromConditions, MetaModelCache.Attr_Kind.Bool);
		if (value instanceof Boolean){
			isExcludedFromConditions = (Boolean) value;
		}
		
		// An absent list may come back as null; getReversibleProperties and the comparison data
		// treat null as empty.
		reversibleProperties = (List<IMetaProperty>) cache.readAttributeList(attrNameReversibleProperties, MetaModelCache.Attr_Kind.MetaProperty);
		
		value = cache.readAttributeValue(attrNameEnumPropertyKind, MetaModelCache.Attr_Kind.String);
		if (value instanceof String) {
			enumPropertyKind = EnumPropertyKind.valueOf((String) value);
		}
		
		value = cache.readAttributeValue(attrNameConflictIndicator, MetaModelCache.Attr_Kind.String);
		if (value instanceof String) {
			conflictIndicator = PropertyConflict.valueOf((String) value);
		}
	}

	/**
	 * Gets all the attributes that are of importance for comparison between two objects checking for instance equality.  The returned Map will be used during comparisons 
	 * to check for equality.
	 * @return The Map containing all the attributes used for comparison between MetaData objects.
	 */	
	@Override
	public Map<String, Object> getComparisonData() {
		Map<String, Object> data= super.getComparisonData();
		
		data.put(attrNameType, type);
		// Possible types and reverse properties are compared as sets, so order and duplicates do
		// not affect equality, and null matches an empty list.
		data.put(attrNamePossibleTypes, possibleTypes == null ? Collections.emptySet() : new HashSet<String>(possibleTypes));
		data.put(attrNameLower, lower);
		data.put(attrNameUpper, upper);
		data.put(attrNameIsAttribute, isAttribute);
		data.put(attrNameIndirectPropertyAccess, indirectPropertyAccess);
		data.put(attrNameDefaultProperty, defaultProperty);
		data.put(attrNameDefaultValue, defaultValue);
		data.put(attrNameFeatureMapType, featureMapType);
		data.put(attrNameMultiDomain, multiDomain);
		data.put(attrNameIdEquivalentProperty, idEquivalentProperty);
		data.put(attrNameIsHierarchicalProperty, isHierarchicalProperty);
		data.put(attrNameFilterByFQN, filterByFQN);
		data.put(attrNameFilterByTwoLevels, filterByTwoLevels);
		data.put(attrNameIncludeDerivedTargetTypes, includeDerivedTargetTypes);
		data.put(attrNameMultiValueStringSeparator, multiValueStringSeparator);
		data.put(attrNameIsExcludedFromConditions, isExcludedFromConditions);
		data.put(attrNameReversibleProperties, reversibleProperties == null ? Collections.emptySet() : new HashSet<IMetaProperty>(reversibleProperties)); // We don't particularly care about order for comparison, so use a set
		data.put(attrNameEnumPropertyKind, enumPropertyKind);
		data.put(attrNameConflictIndicator, conflictIndicator);
		
		return data;
	}
	
	/**
	 * Returns a string representation of this object.
	 * 
	 * @return A string representation of this object.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "(name=" + getName()
				+ ", URI=" + getURI() + ")";
	}

}

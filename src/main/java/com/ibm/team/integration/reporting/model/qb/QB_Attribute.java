package com.ibm.team.integration.reporting.model.qb;

import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;

/**
 * Represents an attribute variable in a filter expression. The attribute
 * represents a related resource from another space in the filter. It has a
 * SubjectAttrVariable representing the join between the main subject variable
 * and the related resource. The related resource has a label value from the
 * property value.
 * 
 * Example graph:
 * 
 * { ?scr := Resource( rtc_cm:Subscriber ) . oslc_cm:labels 'Defect Triage'}
 * 
 */
public abstract class QB_Attribute extends QB_Expression {
	protected static final String ENUM_PARENT_PREDICATE = "skos:broader";

	/**
	 * The property to the extract to be put in the column list. There are
	 * several types of extractions: 1) extract the local value for the property
	 * 2) extract the derived value for a user-valued property 3) extract the
	 * derived value for a link to other resource types 4) extract the derived
	 * voter-counts in the AttributeValues 5) extract the added-value from a
	 * linked resource
	 * 
	 * The "extract" could be matching a regular expression or include/exclude a
	 * list of values.
	 * 
	 * @see QB_Filter.PropertyFilter
	 * 
	 * The FilterOnly case is where a property is only used for filtering.
	 * 
	 */
	public enum QB_AttrExtractionType {
		ValueAndFilter, // extract the property value in a column and also
						// filter the property
		FilterOnly, // only filter the property (do not extract in a column)
		ValueOnly // extract the property value in a column (if no filter for
					// the same property)
	}

	// How we'll handle the attribute extraction.
	private QB_AttrExtractionType extractionType = QB_AttrExtractionType.ValueAndFilter;

	private QB_Resource resource;
	private IMetaProperty property;

	private IMetaProperty resourceProperty = null;
	private IMetaProperty relatedResourceProperty = null;

	private QB_Variable attributeVar;
	private IMetaProperty.EnumPropertyKind attrValueKind = IMetaProperty.EnumPropertyKind.UNKNOWN;
	private boolean attrValueIsUser = false;

	private QB_Filter.PropertyFilter propertyFilter;

	private QB_ExternalUri externalUriExpression;

	public QB_Attribute(QB_GlobalData globalData) {
		super(globalData);
	}

	/**
	 * Stores the inputs, creates the external-URI expression, then splits the property into the
	 * property on the resource's own type and an optional related property reached through it.
	 * Returns the result of super.initialize(true).
	 */
	public boolean initialize(QB_Resource resource, IMetaProperty property, QB_Variable attributeVar,
			QB_Filter.PropertyFilter propertyFilter) {
		this.resource = resource;
		this.property = property;
		this.attributeVar = attributeVar;
		this.propertyFilter = propertyFilter;

		QB_MainQuery mainQuery = getGlobalData(QB_MainQuery.class);
		QB_Expression.QB_ExpressionType externalUriExprType = getExpressionType();
		// A property filter forces the external-URI expression to Required so that rows whose
		// values fail the filter are removed. Without a filter it takes this attribute's own
		// expression type.
		if (propertyFilter != null) {
			// If we're filtering on a property, then this
			// expression must be required to filter-out rows
			// with property values not matching the property filter.
			externalUriExprType = QB_Expression.QB_ExpressionType.Required;
		}
		externalUriExpression = mainQuery.createExternalUriExpression(property, externalUriExprType);

		IMetaType metaType = resource.getMetaType();
		// Null means the property is owned by the resource type or one of its supertypes, has no
		// owner, or no single linking property was found. In those cases it is used directly.
		IMetaProperty tempProperty = getIndirectProperty(metaType, property);
		if (tempProperty == null) {
			// The resource property is the same as the given property.
			resourceProperty = property;
			relatedResourceProperty = null;
		} else {
			// Indirect case: resourceProperty links the resource to the owning type, and the given
			// property is read from that related resource.
			resourceProperty = tempProperty;
			relatedResourceProperty = property;
		}

		// A property typed foaf:Person is treated as a user value and always gets DEREF_VALUES,
		// whatever kind the property itself reports.
		attrValueIsUser = FOAF.Person.getURI().equals(property.getTypeURI());
		attrValueKind = attrValueIsUser ? IMetaProperty.EnumPropertyKind.DEREF_VALUES : property.getEnumPropertyKind();

		return super.initialize(true);
	}

	/**
	 * Returns the previous type so a caller can restore it afterwards.
	 */
	public QB_AttrExtractionType setExtractionType(QB_AttrExtractionType newExtractionType) {
		QB_AttrExtractionType prevAttributeType = extractionType;
		this.extractionType = newExtractionType;
		return prevAttributeType;
	}

	protected QB_AttrExtractionType getExtractionType() {
		return extractionType;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses only the resource and the property. The variable, the filter and the
		// extraction type are ignored, and hashCode uses the same two fields.
		boolean isEqual = super.equals(obj);
		if (isEqual) {
			QB_Attribute that = (QB_Attribute) obj;
			isEqual = this.resource.equals(that.resource) && this.property.equals(that.property);
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		return this.resource.hashCode() + this.property.hashCode();
	}

	protected QB_Resource getResource() {
		return resource;
	}

	protected IMetaProperty getResourceProperty() {
		return resourceProperty;
	}

	protected IMetaProperty getRelatedResourceProperty() {
		return relatedResourceProperty;
	}

	protected QB_Variable getAttributeVar() {
		return attributeVar;
	}

	protected IMetaProperty.EnumPropertyKind getAttrValueKind() {
		return attrValueKind;
	}

	protected boolean isValueAUser() {
		return attrValueIsUser;
	}

	protected QB_ExternalUri getExternalUriExpression() {
		return externalUriExpression;
	}

	public QB_Filter.PropertyFilter getPropertyFilter() {
		return propertyFilter;
	}

	@Override
	public String toString() {
		StringBuilder extra = new StringBuilder();

		// Optional attributes print wrapped in "Optional( ... )". The filter is printed only when
		// it is inline.
		boolean isOptional = getExpressionType() == QB_Expression.QB_ExpressionType.Optional;

		String propertyId = property.getShortID();

		String objectString = getAttributeVar().getRawName();
		if (isOptional) {
			extra.append("Optional( ");
		}
		extra.append(objectString).append(" = ").append(resource.getDomainLabel()).append(" . ").append(propertyId);
		if (isOptional) {
			extra.append(" )");
		}
		if (propertyFilter != null) {
			if (propertyFilter.inline()) {
				extra.append(" Filter=").append(propertyFilter.toString());
			}
		}
		return super.toString() + extra.toString();
	}
}

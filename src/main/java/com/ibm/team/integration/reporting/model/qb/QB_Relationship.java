package com.ibm.team.integration.reporting.model.qb;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;

/**
 * Link from a source resource to a target resource through a property, with its reverse form when
 * the target type has one.
 */
public abstract class QB_Relationship extends QB_Expression {

	protected enum ReversibleLinkType { BIDIRECTIONAL, SRC_INCOMING, SRC_OUTGOING, REV_INCOMING, REV_OUTGOING }
	
	// NOTE: sourceResource will be the property holder for the property. It will be the sourceResource for outgoing links.
	
	private QB_Resource				sourceResource;
	private IMetaProperty 			sourceProperty;
	private QB_Resource 			targetResource;

	private IMetaProperty 	resourceProperty=null;
	private IMetaProperty 	relatedResourceProperty=null;
	private ReversibleLinkType		relationLinkType=ReversibleLinkType.REV_INCOMING;
	private IMetaProperty 	reversibleProperty=null;

	private QB_ExternalUri sourceExternalUri;
	private QB_ExternalUri reversibleExternalUri;
	

	public QB_Relationship(QB_GlobalData globalData) {
		super(globalData);
	}

	public boolean initialize(QB_Resource sourceResource, IMetaProperty property, QB_Resource targetResource) {

		this.sourceResource=sourceResource;
		this.sourceProperty=property;
		this.targetResource=targetResource;

		// resourceProperty = the property on the resource that holds the relationship
		// relatedResourceProperty = the property on the related item where the property was found
		IMetaType sourceType=sourceResource.getMetaType();
		// Null means the property sits directly on the source. Otherwise resourceProperty is the
		// link on the source, and property lives on the related item.
		IMetaProperty tempProperty=getIndirectProperty(sourceType, property);
		if (tempProperty==null) {
			// There is no property for the related item.  Property is on the main resource.
			this.resourceProperty=property;
			this.relatedResourceProperty=null;
		}
		else {
			this.resourceProperty=tempProperty;
			this.relatedResourceProperty=property;
			
		}

		// Needs a QB_MainQuery in global data.
		QB_MainQuery mainQuery=getGlobalData(QB_MainQuery.class);
		// Null unless the property obtains its value indirectly.
		sourceExternalUri=mainQuery.createExternalUriExpression(sourceProperty,getExpressionType());
		
		IMetaType targetType=targetResource.getMetaType();
		// Without a reversible property, relationLinkType keeps its REV_INCOMING default.
		reversibleProperty=(sourceProperty!=null)? sourceProperty.getReversibleProperty(targetType) : null;
		if (reversibleProperty!=null) {
			relationLinkType=getReversibleLinkType(sourceProperty.getShortID(),reversibleProperty.getShortID());
			reversibleExternalUri=mainQuery.createExternalUriExpression(reversibleProperty,getExpressionType());
		}

		return super.initialize(true);
	}
	
	// Will be different instances but compare will look at semantics
	@Override
	public boolean equals(Object obj) {
		boolean isEqual=super.equals(obj);
		if (isEqual) {
			QB_Relationship that=(QB_Relationship)obj;
			isEqual=(this.sourceResource.equals(that.sourceResource) && 
					this.sourceProperty.equals(that.sourceProperty) &&
					this.targetResource.equals(that.targetResource) );
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		// Sums the same three fields that equals compares, so equal relationships hash alike.
		return sourceResource.hashCode() + sourceProperty.hashCode() + targetResource.hashCode();
	}
	
	/**
	 * Checks _inv_out before _inv, because every id containing _inv_out also contains _inv. Source
	 * ids are checked before reverse ids. A match at index 0 does not count. For example,
	 * a_inv_out gives SRC_OUTGOING. No match gives BIDIRECTIONAL.
	 */
	private ReversibleLinkType getReversibleLinkType(String srcPropertyId, String revPropertyId) {
		ReversibleLinkType linkType=ReversibleLinkType.BIDIRECTIONAL;
		if (srcPropertyId.indexOf("_inv_out")>0) {
			// If THIS=PROP_inv_out this.PROP=that, then this -> that (i.e., that has link property to this)
			linkType=ReversibleLinkType.SRC_OUTGOING;
		}
		else if (srcPropertyId.indexOf("_inv")>0) {
			// If THIS=PROP_inv, then this <- that (i.e., this has the link property to that)
			linkType=ReversibleLinkType.SRC_INCOMING;
		}
		else if (revPropertyId.indexOf("_inv_out")>0) {
			// If THAT=PROP_inv_out, that.PROP=this, then this <- that (i.e., this has link property to that)
			linkType=ReversibleLinkType.REV_OUTGOING;
		}
		else if (revPropertyId.indexOf("_inv")>0) {
			// If THAT=PROP_inv, that.PROP=this, then this -> that (i.e., that has the link property to this)
			linkType=ReversibleLinkType.REV_INCOMING;
		}
		return linkType;
	}
	
	protected QB_Resource getSourceResource() {
		return sourceResource;
	}

	protected QB_Resource getTargetResource() {
		return targetResource;
	}

	protected IMetaProperty getResourceProperty() {
		return resourceProperty;
	}

	protected IMetaProperty getRelatedResourceProperty() {
		return relatedResourceProperty;
	}

	protected IMetaProperty getReversibleProperty() {
		return reversibleProperty;
	}


	protected ReversibleLinkType getRelationLinkType() {
		return relationLinkType;
	}

	protected QB_ExternalUri getSourceExternalUri() {
		return sourceExternalUri;
	}
	
	protected QB_ExternalUri getReversibleExternalUri() {
		return reversibleExternalUri;
	}


	@Override
	public String toString() {
		StringBuilder extra = new StringBuilder();
		String propertyId=sourceProperty.getShortID();
		extra.append(getExpressionType().name()).append("( ");
		extra.append(sourceResource.getDomainLabel()).append(" == ").append(propertyId).append(" ==> ").append(targetResource.getDomainLabel());
		extra.append(" )  RelationType = ").append(relationLinkType.name());
		return super.toString() + extra.toString();
	}


}

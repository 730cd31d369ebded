/*
 * A property that links to another resource type, with lower and upper bounds on the link. It also
 * has a settable choice between Standard and Flat XML generation.
 */
package com.ibm.team.integration.reporting.common.xpath.interfaces;

public interface IRelationshipType extends IPropertyType
{
	public enum XMLRelationshipGenerationType
	{
		Standard,
		Flat;
	}

	public IResourceType getRelatedResourceType();

	public int getLowerBound();

	public int getUpperBound();

	public XMLRelationshipGenerationType getXMLRelationshipGenerationType();

	public void setXMLRelationshipGenerationType(XMLRelationshipGenerationType xMLRelationshipGenerationType);
}

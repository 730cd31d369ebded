/*
 * Describes a property of a resource type: its type name, whether it is single-valued or a
 * relationship, and whether it is written as an XML attribute or a child element.
 */
package com.ibm.team.integration.reporting.common.xpath.interfaces;

public interface IPropertyType extends IXMLEntity
{
	public enum XMLPropertyGenerationType
	{
		XMLAttribute,
		ChildElement;
	}

	public IResourceType getResourceType();

	public String getType();

	public boolean isUnaryProperty();

	public boolean isRelationship();

	public XMLPropertyGenerationType getXMLPropertyGenerationType();

	public boolean is_hrefXMLAttribute();
}

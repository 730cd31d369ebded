/*
 * A resource type that can name a parent type. Properties can be looked up by name or by XML
 * element name, and relationships can be listed or found by name. Each of these calls takes a flag
 * for including parent types.
 */
package com.ibm.team.integration.reporting.common.xpath.interfaces;

import java.util.List;

public interface IResourceType extends IXMLEntity
{
	public IResourceType getParentResourceType();

	public List<IPropertyType> getPropertyTypes(boolean bIncludeParentTypes);

	public IPropertyType findPropertyType(String name, boolean bIncludeParentTypes);

	public IPropertyType findPropertyTypeUsingXMLElementName(String name, boolean bIncludeParentTypes);

	public List<IRelationshipType> getRelationships(boolean bIncludeParentTypes);

	public IRelationshipType findRelationshipType(String relationshipName, boolean bIncludeParentTypes);
}

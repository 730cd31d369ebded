/*
 * Describes a queryable field: its simple and qualified names, its XPath selector and property
 * type, any nested fields with lookup by name, an attached filter, and the list of property types
 * that leads to it.
 */
package com.ibm.team.integration.reporting.common.xpath.interfaces;

import java.util.List;

public interface IFieldDefinition
{
	public String getSimpleName();

	public String getFullyQualifiedName();

	public String getXPathSelector();

	public IPropertyType getType();

	public IFieldDefinition findField(String fieldName);

	public boolean hasNestedFields();

	public List<IFieldDefinition> getNestedFields();

	public List<IFieldDefinition> getNestedFields(IFieldDefinition additionalEntry);

	public IFilter getFilter();

	public boolean requiresCallToGetResources();

	public boolean isUnaryField();

	public List<IPropertyType> getPath();
}

/*
 * Node of the parsed fields tree: each element holds its name, an optional filter and its child
 * steps. toString writes the tree back in the same syntax.
 */
package com.ibm.team.integration.reporting.common.xpath;

import java.util.ArrayList;
import java.util.List;

/**
 * An element step of a fields expression, such as {@code result[owner='x']}: its name, the filter
 * condition in brackets (if any) and the steps selected below it.
 */
public class XPathElement
{
	private final String elementName;
	private XPathCondition filterCondition;
	private final List<XPathElement> nestedElements = new ArrayList<XPathElement>();

	public XPathElement(String elementName)
	{
		this.elementName = elementName;
	}

	public String getElementName()
	{
		return elementName;
	}

	public XPathCondition getFilterCondition()
	{
		return filterCondition;
	}

	public void setFilterCondition(XPathCondition filterCondition)
	{
		this.filterCondition = filterCondition;
	}

	public boolean hasNestedElements()
	{
		return !nestedElements.isEmpty();
	}

	public List<XPathElement> getNestedElements()
	{
		// The live list is returned, so changes made by callers alter this element.
		return nestedElements;
	}

	public void addNestedElement(XPathElement element)
	{
		nestedElements.add(element);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(elementName);
		if (filterCondition != null)
		{
			sb.append('[').append(filterCondition).append(']');
		}
		// One child is written as /child and several as /(a|b), so results with title and owner
		// children prints as results/(title|owner).
		if (nestedElements.size() == 1)
		{
			sb.append('/').append(nestedElements.get(0));
		}
		else if (nestedElements.size() > 1)
		{
			sb.append("/("); //$NON-NLS-1$
			for (int i = 0; i < nestedElements.size(); i++)
			{
				sb.append(i > 0 ? "|" : "").append(nestedElements.get(i)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			sb.append(')');
		}
		return sb.toString();
	}
}

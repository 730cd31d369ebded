/*
 * Base for filter nodes. It holds the nesting level, which is 1 unless changed, and the enclosing
 * group. The setters are protected, so only subclasses and this package can change them.
 */
package com.ibm.team.integration.reporting.common.xpath;

/**
 * A node of a filter condition: a comparison (XPathRelationalOperator) or a group of conditions
 * joined by and/or (XPathLogicalOperator). A condition alone is at level 1; each group level adds
 * one.
 */
public abstract class XPathCondition
{
	private int level = 1;
	private XPathLogicalOperator parent;

	public int getLevel()
	{
		return level;
	}

	protected void setLevel(int level)
	{
		this.level = level;
	}

	/** The group holding this condition, or null for the outermost condition. */
	public XPathLogicalOperator getParent()
	{
		return parent;
	}

	protected void setParent(XPathLogicalOperator parent)
	{
		this.parent = parent;
	}
}

/*
 * Builds XPath predicate text from a tree of conditions that are all joined by one logical
 * operator, and turns the text "and" or "or" into that operator. addCondition sets this node as
 * the child's parent and gives the child a level one deeper. setLevel pushes a new level down
 * through nested children, so levels track depth after a node is attached. toString renders the
 * children in order and puts the operator word between them.
 */
package com.ibm.team.integration.reporting.common.xpath;

import com.ibm.team.integration.reporting.common.xpath.interfaces.ILogicalOperator.LogicalOperator;

import java.util.ArrayList;
import java.util.Iterator;

public class XPathLogicalOperator extends XPathCondition
{
	private LogicalOperator nestedComparsionType;
	private ArrayList<XPathCondition> nestedConditions = new ArrayList<XPathCondition>();

	public XPathLogicalOperator(LogicalOperator operator)
	{
		nestedComparsionType = operator;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		if (nestedConditions.size() > 0)
		{
			// Only a nested OR group with more than one child is wrapped: at level 2, children
			// a='1' and b='2' give (a='1' or b='2'), while the same group at level 1, or an AND
			// group, prints without parentheses.
			boolean bGenerateParens = getLevel() > 1 && nestedConditions.size() > 1 && (nestedComparsionType == LogicalOperator.OR);
			if (bGenerateParens)
			{
				buffer.append("(");
			}
			for(int i = 0; i < nestedConditions.size(); i ++)
			{
				XPathCondition currentRelationalOperator = nestedConditions.get(i);
				buffer.append(currentRelationalOperator.toString());
				if (i < nestedConditions.size() - 1)
				{
					// The separator goes only between children, never after the last one, so a
					// single child prints alone.
					buffer.append(" " + toString_LogicalOperator(nestedComparsionType) + " ");
				}
			}
			if (bGenerateParens)
			{
				buffer.append(")");
			}
		}
		return buffer.toString();
	}

	private String toString_LogicalOperator(LogicalOperator operator)
	{
		switch (operator)
		{
			case OR : return "or";
			case AND: return "and";
		}
		return null;
	}

	public ArrayList<XPathCondition> getNestedConditions()
	{
		return nestedConditions;
	}

	@Override
	protected void setLevel(int level)
	{
		super.setLevel(level);
		for(Iterator<XPathCondition> it = nestedConditions.iterator(); it.hasNext(); )
		{
			XPathCondition currentCondition = it.next();
			// The child gets level + 1, and nested logical operators repeat this through their own
			// children.
			currentCondition.setLevel(level + 1);
		}
	}

	public void addCondition(XPathCondition condition)
	{
		condition.setLevel(getLevel() + 1);
		condition.setParent(this);
		nestedConditions.add(condition);
	}

	public void removeCondition(XPathCondition condition)
	{
		if (nestedConditions.remove(condition))
		{
			// A removed condition becomes a detached root at level 1; nothing changes if it was
			// not in the list.
			condition.setLevel(1);
			condition.setParent(null);
		}
	}

	public LogicalOperator getLogicalComparsionType()
	{
		return nestedComparsionType;
	}

	static public LogicalOperator parseString(String operator) throws XPathException
	{
		// The match ignores case; any other text throws XPathException carrying the rejected
		// string.
		if (operator.equalsIgnoreCase("and"))
		{
			return LogicalOperator.AND;
		}
		else if (operator.equalsIgnoreCase("or"))
		{
			return LogicalOperator.OR;
		}
		throw new XPathException("XPathLogicalOperator_INVALID_VALUE", operator);
	}
}

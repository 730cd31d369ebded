/*
 * Holds one comparison of a field against a value and renders it as XPath predicate text. toString
 * maps the operator enum to a symbol, and parseString maps a symbol back to the enum, so the two
 * mappings have to stay in step. The generation type only answers whether the field is an XML
 * attribute.
 */
package com.ibm.team.integration.reporting.common.xpath;

import com.ibm.team.integration.reporting.common.xpath.interfaces.IPropertyType.XMLPropertyGenerationType;
import com.ibm.team.integration.reporting.common.xpath.interfaces.IRelationalOperator.RelationalOperator;

public class XPathRelationalOperator extends XPathCondition
{
	private String fieldName;
	private RelationalOperator operator;
	private String value;
	private XMLPropertyGenerationType generationType;

	public XPathRelationalOperator(String fieldName, XMLPropertyGenerationType generationType, RelationalOperator operator, String value)
	{
		super();
		this.fieldName = fieldName;
		this.generationType = generationType;
		this.operator = operator;
		this.value = value;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		// Field, symbol and value are joined with no spaces and the value is wrapped in single
		// quotes: priority, GreaterThanOrEqual and 3 give priority>='3'.
		buffer.append(fieldName + toString_RelationalOperator(operator) + "'" + value + "'");
		return buffer.toString();
	}

	private String toString_RelationalOperator(RelationalOperator operator)
	{
		switch (operator)
		{
			case Equals             : return "=";
			case NotEquals          : return "!=";
			case LessThan           : return "<";
			case LessThanOrEqual    : return "<=";
			case GreaterThan        : return ">";
			case GreaterThanOrEqual : return ">=";
			// Like is written as =~, the same symbol that parseString accepts for it.
			case Like               : return "=~";
		}
		return null;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public boolean fieldNameIsAttribute()
	{
		// This is true only for XMLAttribute; ChildElement or a null generation type gives false.
		if (generationType == XMLPropertyGenerationType.XMLAttribute)
		{
			return true;
		}
		return false;
	}

	public RelationalOperator getOperator()
	{
		return operator;
	}

	public String getValue()
	{
		return value;
	}

	static public RelationalOperator parseString(String operator)  throws XPathException
	{
		// The symbol must match exactly, so padded text such as " = " is not accepted; any unknown
		// symbol throws XPathException carrying the text.
		if (operator.equalsIgnoreCase("="))
		{
			return RelationalOperator.Equals;
		}
		else if (operator.equalsIgnoreCase("!="))
		{
			return RelationalOperator.NotEquals;
		}
		else if (operator.equalsIgnoreCase("<"))
		{
			return RelationalOperator.LessThan;
		}
		else if (operator.equalsIgnoreCase("<="))
		{
			return RelationalOperator.LessThanOrEqual;
		}
		else if (operator.equalsIgnoreCase(">"))
		{
			return RelationalOperator.GreaterThan;
		}
		else if (operator.equalsIgnoreCase(">="))
		{
			return RelationalOperator.GreaterThanOrEqual;
		}
		else if (operator.equalsIgnoreCase("=~"))
		{
			return RelationalOperator.Like;
		}
		throw new XPathException("XPathRelationalOperator_INVALID_VALUE", operator);
	}
}

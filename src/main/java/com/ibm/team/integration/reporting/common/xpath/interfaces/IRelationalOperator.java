/*
 * A filter leaf that compares one field definition with a string value, using one of seven
 * comparison operators.
 */
package com.ibm.team.integration.reporting.common.xpath.interfaces;

public interface IRelationalOperator extends IFilter
{
	public IFieldDefinition getFieldDefinition();

	public enum RelationalOperator
	{
		Equals,
		NotEquals,
		LessThan,
		LessThanOrEqual,
		GreaterThan,
		GreaterThanOrEqual,
		Like;
	};

	public RelationalOperator getOperator();

	public String getValue();
}

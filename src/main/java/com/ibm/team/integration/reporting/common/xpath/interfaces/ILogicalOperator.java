/*
 * A filter node that joins its nested filters under one operator, either OR or AND.
 */
package com.ibm.team.integration.reporting.common.xpath.interfaces;

import java.util.List;

public interface ILogicalOperator extends IFilter
{
	public enum LogicalOperator
	{
		OR,
		AND;
	};

	public LogicalOperator getLogicalOperatorType();

	public List<IFilter> getNestedFilters();
}

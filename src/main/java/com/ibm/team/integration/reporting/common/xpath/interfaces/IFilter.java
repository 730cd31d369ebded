/*
 * A node in a filter tree, with its depth, parent, root and text form.
 */
package com.ibm.team.integration.reporting.common.xpath.interfaces;

public interface IFilter
{
	public int getLevel();

	public ILogicalOperator getParent();

	public IFilter getRoot();

	public String getFilterAsString();
}

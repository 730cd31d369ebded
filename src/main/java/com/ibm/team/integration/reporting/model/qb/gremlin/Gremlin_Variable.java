package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

/**
 * QB_Variable implementation for Gremlin queries.
 */
public class Gremlin_Variable extends QB_Variable
{
	public Gremlin_Variable(QB_GlobalData globalData)
	{
		super(globalData);
	}
	
	/**
	 * Returns the raw variable name wrapped in double quotes.
	 */
	@Override
	public String getVariableName()
	{
		// Gremlin step labels are string literals, so a raw name foo is written as "foo" inside
		// as(...) and select(...).
		return new StringBuilder().append('\"').append(getRawName()).append('\"').toString();
	}
}

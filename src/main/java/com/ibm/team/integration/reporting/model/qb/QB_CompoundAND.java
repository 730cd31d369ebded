package com.ibm.team.integration.reporting.model.qb;

/**
 * Used to represent a conjunctive expression "p && q" in a filter.
 * 
 */
public abstract class QB_CompoundAND extends QB_Compound {

	/**
	 * Adds no state; all behaviour comes from QB_Compound.
	 */
	public QB_CompoundAND(QB_GlobalData globalData) {
		super(globalData);
	}
}

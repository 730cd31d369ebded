package com.ibm.team.integration.reporting.model.qb;

/**
 * Used to represent a disjunctive expression "p || q" in a filter.
 * 
 */
public abstract class QB_CompoundOR extends QB_Compound {

	/**
	 * Adds no state; all behaviour comes from QB_Compound.
	 */
	public QB_CompoundOR(QB_GlobalData globalData) {
		super(globalData);
	}
}

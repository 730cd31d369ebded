package com.ibm.team.integration.reporting.model.qb;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for processing calculated columns which support combining
 * arithmetic expressions and aggregation functions (averages,sums, etc.)
 * 
 * The columns are a list of the types of resources and properties that are
 * either part of the columns or the measures. The measures are the root parents
 * that are needed in forming the columns. The AND expression groups together
 * the columns and their required filters for the measures.
 * 
 * Example graph:
 * 
 * { ?wi rdf:type 'rtc_cm:Requirement' . ?ch rdf:type 'rtc_cm:Change' . ?ch
 * 'oslc_cm:affectsRequirement' ?wi . ?ch 'oslc_cm:state' ?state . ?cr rdf:type
 * 'rtc_cm:ChangeRequest' . ?cr 'oslc_cm:affectsRequirement' ?wi . ?cr
 * 'oslc_cm:state' ?crState . # group by ?state # group by ?crState }
 * 
 */
public abstract class QB_CalcColumn extends QB_CompoundAND {

	/**
	 * The select columns of the calculation. A select column may have a function
	 * applied to it.
	 */
	private List<QB_Column> selectColumns = new ArrayList<QB_Column>();

	/**
	 * The "group by" columns of the calculation.
	 */
	private List<QB_Column> groupByColumns = new ArrayList<QB_Column>();

	/**
	 * The resources used to compute the calculation.
	 */
	private List<QB_Resource> calculationResources = null;

	/**
	 * The resources referenced in the calculation including grouping and
	 * filtering resources.
	 */
	private List<QB_Resource> calculationRefResources = null;

	public QB_CalcColumn(QB_GlobalData globalData) {
		super(globalData);
	}

	/**
	 * The given list is stored as is. The referenced-resources list starts as a copy, but stays
	 * null for a null or empty list. In that case addOtherReferencedResources does nothing and
	 * getCalculationReferencedResources returns null.
	 */
	public boolean initialize(List<QB_Resource> resources) {
		this.calculationResources = resources;
		if (resources != null && resources.size() > 0) {
			this.calculationRefResources = new ArrayList<QB_Resource>();
			calculationRefResources.addAll(resources);
		}
		return super.initialize(false);
	}

	public void addSelectColumn(QB_Column column) {
		selectColumns.add(column);
	}

	public List<QB_Column> getSelectColumns() {
		return selectColumns;
	}

	public void addGroupByColumn(QB_Column column) {
		if (groupByColumns == null) {
			groupByColumns = new ArrayList<QB_Column>();
		}
		groupByColumns.add(column);
	}

	public List<QB_Column> getGroupByColumns() {
		return groupByColumns;
	}

	/**
	 * Empty string when there are no group-by columns. Columns labelled State and Owner give
	 * "Group 2 columns: State Owner".
	 */
	public String getGroupByColumnsComment() {
		List<QB_Column> columns = getGroupByColumns();
		StringBuilder comment = new StringBuilder();
		if (columns != null && columns.size() > 0) {
			comment.append("Group ").append(columns.size()).append(" columns:");
			for (QB_Column column : columns) {
				comment.append(' ').append(column.getLabel());
			}
		}
		return comment.toString();
	}

	public List<QB_Resource> getCalculationResources() {
		return calculationResources;
	}

	public void addOtherReferencedResources(List<QB_Resource> resources) {
		if (calculationRefResources == null || resources == null) {
			return;
		}

		// Adds only resources not already present, judged by equals. Existing order is kept, and a
		// resource repeated in the argument is added once.
		for (QB_Resource resource : resources) {
			if (!calculationRefResources.contains(resource)) {
				calculationRefResources.add(resource);
			}
		}
	}

	public List<QB_Resource> getCalculationReferencedResources() {
		return calculationRefResources;
	}
}

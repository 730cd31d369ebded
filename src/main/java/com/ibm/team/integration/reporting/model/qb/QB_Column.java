package com.ibm.team.integration.reporting.model.qb;

import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Base column for columns to be used in forming the column-list of query. The
 * column has a variable that corresponds to a resource or attribute variable
 * and a label. The label could be a function such as sum, average, etc.
 * 
 */
public abstract class QB_Column extends QB_Expression {

	public enum QB_Modifier {
		Avg, Copy, Count, CountAsPercent, Custom, Min, Max, Sum;

		/**
		 * Trims the text and matches it case-insensitively. Unknown text returns null. Copy and
		 * CountAsPercent are never produced here, and a null argument throws.
		 */
		public static QB_Modifier parse(String modifierString) {
			QB_Modifier modifier = null;
			modifierString = modifierString.trim();
			if (QueryBuilderConstants.avg.equalsIgnoreCase(modifierString)) {
				modifier = Avg;
			} else if (QueryBuilderConstants.count.equalsIgnoreCase(modifierString)) {
				modifier = Count;
			} else if (QueryBuilderConstants.custom.equalsIgnoreCase(modifierString)) {
				modifier = Custom;
			} else if (QueryBuilderConstants.min.equalsIgnoreCase(modifierString)) {
				modifier = Min;
			} else if (QueryBuilderConstants.max.equalsIgnoreCase(modifierString)) {
				modifier = Max;
			} else if (QueryBuilderConstants.sum.equalsIgnoreCase(modifierString)) {
				modifier = Sum;
			}
			return modifier;
		}
	}

	public enum QB_SortType {
		None, Ascending, Descending
	}

	private QB_Variable variable;
	private String columnLabel;
	private QB_SortType sortType;
	private int sortOrder = 0;

	/**
	 * A list of columns that are "combined" from this column.
	 * 
	 * Example: ?indicatorName combined-columns [ ?buildProjectLabel +
	 * ?requirementProjectLabel + ?projectLabel ]
	 * 
	 * The variables of the combined columns are also in the query.
	 */
	private List<QB_Column> combinedColumns = null;

	/**
	 * Aggregation modifier such as "Sum", "Count", etc.
	 */
	private QB_Modifier modifier = null;

	/**
	 * Aggregation modifier variable computed usually from other columns in the
	 * query.
	 */
	private QB_Variable modifierVariable = null;

	/**
	 * Used when the modifier supports computing a percentage. The variable is the
	 * count of the total value.
	 */
	private QB_Variable percentTotalVariable;

	public QB_Column(QB_GlobalData globalData) {
		super(globalData);
	}

	/**
	 * The result of super.initialize is discarded.
	 */
	public void initialize(QB_Variable variable, String columnLabel, QB_SortType sortType, int sortOrder) {
		this.variable = variable;
		this.columnLabel = columnLabel;
		this.sortType = sortType;
		this.sortOrder = sortOrder;
		super.initialize(false);
	}

	/**
	 * Both modifier and modifierVariable are required, otherwise the call changes nothing.
	 * CountAsPercent without a total variable is logged, but the modifier is still set and
	 * percentTotalVariable keeps its earlier value.
	 */
	public void setModifier(QB_Modifier modifier, QB_Variable modifierVariable, QB_Variable percentTotalVariable) {
		if (modifier != null && modifierVariable != null) {
			this.modifier = modifier;
			this.modifierVariable = modifierVariable;
			if (modifier == QB_Modifier.CountAsPercent) {
				if (percentTotalVariable == null) {
					logError("Cannot use the CountAsPercent modifier without the expression to count the total.", null);
				} else {
					this.percentTotalVariable = percentTotalVariable;
				}
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Equality covers variable, label and modifier. Sort settings, the modifier variable and
		// combined columns are not compared, and hashCode sums the same three fields.
		boolean isEqual = false;
		if (obj instanceof QB_Column) {
			QB_Column that = (QB_Column) obj;
			isEqual = this.variable.equals(that.variable) && this.columnLabel.equals(that.columnLabel)
					&& (this.modifier == null && that.modifier == null || this.modifier != null
							&& this.modifier.equals(that.modifier));
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		int hashCode = this.variable.hashCode() + this.columnLabel.hashCode();
		if (modifier != null) {
			hashCode += modifier.hashCode();
		}
		return hashCode;
	}

	/**
	 * The list is created on first use, so getCombinedColumns returns null until a column is
	 * added.
	 */
	public void addCombinedColumn(QB_Column column) {
		if (combinedColumns == null) {
			combinedColumns = new ArrayList<QB_Column>();
		}
		combinedColumns.add(column);
	}

	public List<QB_Column> getCombinedColumns() {
		return combinedColumns;
	}

	public QB_Variable getVariable() {
		return variable;
	}

	public String getLabel() {
		return columnLabel;
	}

	public QB_Modifier getModifier() {
		return modifier;
	}

	public QB_Variable getModifierVariable() {
		return modifierVariable;
	}

	public QB_Expression getPercentTotalVariable() {
		return percentTotalVariable;
	}

	public QB_SortType getSortType() {
		return sortType;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(super.toString());
		// The label prints in quotes, followed by the sort type and order, e.g. "State"
		// Ascending(2).
		buf.append(variable).append('(');
		if (columnLabel != null) {
			buf.append('"').append(columnLabel).append('"');
		}
		if (sortType != null) {
			buf.append(" ").append(sortType).append('(').append(sortOrder).append(')');
		}
		buf.append(')');
		return buf.toString();
	}
}

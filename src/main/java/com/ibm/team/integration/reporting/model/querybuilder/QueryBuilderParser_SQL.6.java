package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Builds SQL WHERE fragments for query builder filters, with vendor-specific date arithmetic
 * chosen by the data source's vendor name. The parse methods append to the caller's builder and
 * return true when the filter is a null/unassigned check.
 */
public class QueryBuilderParser_SQL extends QueryBuilderParser {

	/**
	 * Maps a table name to its query infos. Only the first entry's shortTableName is used, as the
	 * alias for the metrics date column.
	 */
	private Map<String, List<TableQueryInfo>> tableNames;
	
	/**
	 * Returns one date comparison. It is empty, or just parentheses, when the operator is unknown
	 * or neither an exact date nor a difference was computed.
	 */
	private String getDateCondition(String propertyName, IMetaProperty metaProperty, String operator, String relativeDateOp, String valueStr, boolean wrapInParenthesis) throws ModelHandleException {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
		String exactDate = null;
		String exactNextDate = null;  		
		int nrOfDaysBefore = -1;
		boolean isMonths = false;
		boolean isYears = false;
		String dateDiffString = null;
		
		// compute the number of days
		if (QueryBuilderConstants.filterDaysLater.equals(relativeDateOp) || QueryBuilderConstants.filterMonthsLater.equals(relativeDateOp) || QueryBuilderConstants.filteryearsLater.equals(relativeDateOp)) {
			// "Later" filters are turned into negative counts, since the difference is reference
			// minus column. "2 days later" becomes -2, which matches a column two days in the
			// future.
			valueStr = new StringBuilder("-").append(valueStr).toString(); //$NON-NLS-1$
		}
		
		if (relativeDateOp != null) {
			if (QueryBuilderConstants.filterYesterday.equals(relativeDateOp)) {
				nrOfDaysBefore = 1;
				dateDiffString = getDateDifferenceString(propertyName, metaProperty, false, false, nrOfDaysBefore);
			}
			else if (QueryBuilderConstants.filterExactdate.equals(relativeDateOp)) {
				try {
					// SimpleDateFormat is lenient by default, so out-of-range fields roll over
					// instead of failing.
					Date date = dateformat.parse(valueStr);
					Calendar exactFilterDate = null;
					exactFilterDate = Calendar.getInstance();
					exactFilterDate.setTime(date);
					
					Calendar nextDate = Calendar.getInstance();
					nextDate.setTimeInMillis(exactFilterDate.getTimeInMillis());
					nextDate.add(Calendar.DATE, 1);
					
					if ("oracle".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) { //$NON-NLS-1$
						exactDate = new StringBuilder("TO_DATE('").append(dateformat.format(exactFilterDate.getTime())).append("', 'YYYY-MM-DD')").toString(); //$NON-NLS-1$ //$NON-NLS-2$
						exactNextDate = new StringBuilder("TO_DATE('").append(dateformat.format(nextDate.getTime())).append("', 'YYYY-MM-DD')").toString(); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else
					{
						exactDate = new StringBuilder("'").append(dateformat.format(exactFilterDate.getTime())).append("'").toString(); //$NON-NLS-1$ //$NON-NLS-2$
						exactNextDate = new StringBuilder("'").append(dateformat.format(nextDate.getTime())).append("'").toString(); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} catch (ParseException e) {
					// A bad date is reported with the same message key as a bad number.
					throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber"); //$NON-NLS-1$
				}
			}
			else if (QueryBuilderConstants.filterToday.equals(relativeDateOp)) {
				nrOfDaysBefore = 0;
				dateDiffString = getDateDifferenceString(propertyName, metaProperty, false, false, nrOfDaysBefore);
			}
			else if (QueryBuilderConstants.filterAny.equals(relativeDateOp)) {
				// This always-true condition is returned without the optional parentheses,
				// whatever wrapInParenthesis says.
				return "1 = 1 "; //$NON-NLS-1$
			}
			else {
				try	{
					nrOfDaysBefore = Integer.parseInt(valueStr);
				} catch (NumberFormatException e) {
					throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber"); //$NON-NLS-1$
				}
				
				if (QueryBuilderConstants.filterMonthsAgo.equals(relativeDateOp)) {
					isMonths = true;
				}
				else if (QueryBuilderConstants.filterYearsAgo.equals(relativeDateOp)) {
					isYears = true;
				}

				dateDiffString = getDateDifferenceString(propertyName, metaProperty, isMonths, isYears, nrOfDaysBefore);
			}
		}

		// The number of days only matters when compared against a day count. On Derby the
		// difference expression is itself a date, so the compared value is the cast column
		// instead. For example, "3 days ago" becomes CAST({fn TIMESTAMPADD(SQL_TSI_DAY, -3, ...)}
		// AS DATE) = CAST(col AS DATE).
		String compareStr = new StringBuilder().append(nrOfDaysBefore).toString();
		
		if ("derby".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) { //$NON-NLS-1$
			// This runs after dateDiffString is built, so the difference expression keeps the raw
			// column while every comparison below uses the cast one.
			propertyName = new StringBuilder("CAST(").append(propertyName).append(" AS DATE)").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			compareStr = propertyName;
		}

		StringBuilder dateCondition = new StringBuilder();
		if (wrapInParenthesis) {
			dateCondition.append(QueryBuilderConstants.openBrace);
		}
		
		if (operator.equals(QueryBuilderConstants.filterIs)) {
			if (exactDate != null) {
				// An exact date matches the half-open range [day, next day), so timestamps at any
				// time of that day are included.
				dateCondition.append(QueryBuilderConstants.openBrace).append(propertyName).append(" >= ").append(exactDate).append(" AND ").append(propertyName).append(" < ").append(exactNextDate).append(QueryBuilderConstants.closedBrace).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			else if (dateDiffString != null) {
				dateCondition.append(dateDiffString).append(" = ").append(compareStr).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		else if (operator.equals(QueryBuilderConstants.filterIsNot)) {
			dateCondition.append(QueryBuilderConstants.openBrace);

			if (exactDate != null) {
				dateCondition.append(QueryBuilderConstants.openBrace).append(propertyName).append(" < ").append(exactDate).append(" OR ").append(propertyName).append(" >= ").append(exactNextDate).append(QueryBuilderConstants.closedBrace); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			else if (dateDiffString != null) {
				dateCondition.append(dateDiffString).append(" <> ").append(compareStr); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// "Is not" also keeps rows with no date, which a plain comparison would drop.
			dateCondition.append(" OR ").append(propertyName).append(" IS NULL").append(QueryBuilderConstants.closedBrace).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		else if (operator.equals(QueryBuilderConstants.filterAfter)) {
			if (exactDate != null) {
				dateCondition.append(propertyName).append(" >= ").append(exactNextDate).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if (dateDiffString != null) {
				dateCondition.append(dateDiffString).append(" < ").append(compareStr).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		else if (operator.equals(QueryBuilderConstants.filterAfterIncluding)) {
			if (exactDate != null) {
				dateCondition.append(propertyName).append(" >= ").append(exactDate).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if (dateDiffString != null) {
				dateCondition.append(dateDiffString).append(" <= ").append(compareStr).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

		}
		else if (operator.equals(QueryBuilderConstants.filterBefore)) {
			if (exactDate != null) {
				dateCondition.append(propertyName).append(" < ").append(exactDate).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if (dateDiffString != null) {
				dateCondition.append(dateDiffString).append(" > ").append(compareStr).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		else if (operator.equals(QueryBuilderConstants.filterBeforeIncluding)) {
			if (exactDate != null) {
				dateCondition.append(propertyName).append(" < ").append(exactNextDate).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if (dateDiffString != null) {
				dateCondition.append(dateDiffString).append(" >= ").append(compareStr).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		if (wrapInParenthesis) {
			dateCondition.append(QueryBuilderConstants.closedBrace);
		}	
				
		return dateCondition.toString();
	}
	
	/**
	 * A filter marked unassigned becomes IS NULL, or IS NOT NULL for "is not", and returns true.
	 */
	private boolean parseFilterDate(JsonNode node, String object, IMetaProperty metaProperty, String valueStr, String range, String xsdSchema, 
			String relativeDateOp, String operatorEnd, String relativeDateOpEnd, String valueEnd, StringBuilder filterStr, 
			boolean filterIsOptional) throws ModelHandleException  {
		boolean isUnassigned = false;
		
		String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
		if ((relativeDateOp != null) && (relativeDateOp.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned))) {
			isUnassigned = true;
			// add check for null filter
			filterStr.append(object);
			if (operator.equals(QueryBuilderConstants.filterIsNot)) {
				filterStr.append(" IS NOT NULL "); //$NON-NLS-1$
			}
			else {
				filterStr.append(" IS NULL "); //$NON-NLS-1$
			}
		} else {
			// open the big brackets for OR IS NULL
			if (filterIsOptional) {
				filterStr.append(QueryBuilderConstants.openBrace);
			}
			
			// A literal "null" text counts as no end bound. With an end bound, both halves are
			// parenthesized and joined by AND.
			if ("null".equals(relativeDateOpEnd) || (relativeDateOpEnd == null) || (relativeDateOpEnd.isEmpty())) { //$NON-NLS-1$
				filterStr.append(getDateCondition(object, metaProperty, operator, relativeDateOp, valueStr, false));
			} else {
				filterStr.append(getDateCondition(object, metaProperty, operator, relativeDateOp, valueStr, true)).append(" AND ").append(getDateCondition(object, metaProperty, operatorEnd, relativeDateOpEnd, valueEnd, true)); //$NON-NLS-1$
			}
			
			// close the big brackets for OR IS NULL
			if (filterIsOptional) {
				filterStr.append(" OR "); //$NON-NLS-1$
				filterStr.append(object).append(" IS NULL"); //$NON-NLS-1$
				filterStr.append(QueryBuilderConstants.closedBrace).append(" "); //$NON-NLS-1$
			}
		}		
		return isUnassigned;
	}
	
	/**
	 * Returns a vendor-specific expression for the distance from the reference date back to the
	 * column in days, months or years. Only the Derby branch uses nrOfDaysBefore.
	 */
	private String getDateDifferenceString(String object, IMetaProperty metaProperty, boolean isMonths, boolean isYears, int nrOfDaysBefore) {
		String result = null;
		String currentDay = "CURRENT_TIMESTAMP"; //$NON-NLS-1$
		
		// check if there is a "metrics" date defined for the type
		IMetaType metaType = (IMetaType) metaProperty.getOwner();
		IMetaProperty metricsDateProp = metaType.getMetricsDateProperty();
	
		// Filtering on the metrics date property itself still uses CURRENT_TIMESTAMP as its
		// reference.
		if ((metricsDateProp != null) && (metaProperty != metricsDateProp))  {
			// compute currentDay from the Metrics Date property
			String propertyName = metricsDateProp.getFilterQueryExpression();
			if (propertyName != null) {
				// The filter expression must contain a dot. It is split at the last one, e.g.
				// "T.COL" gives table "T" and column "COL".
				String tableName = propertyName.substring(0, propertyName.lastIndexOf(QueryBuilderConstants.dot));
				String propName = propertyName.substring(propertyName.lastIndexOf(QueryBuilderConstants.dot) + 1, propertyName.length());
	
				List<TableQueryInfo> tableQIList = tableNames.get(tableName);
				// If the table has no registered query info, the reference stays
				// CURRENT_TIMESTAMP. Otherwise the alias of the first entry is used.
				if ((tableQIList != null) && (tableQIList.size() > 0)) {
					TableQueryInfo tableQI = tableQIList.get(0);
					currentDay = new StringBuilder().append(tableQI.shortTableName).append(QueryBuilderConstants.dot).append(propName).toString();
				}
			}
			else {
				// Without a filter expression, the metrics column is assumed to be in the same
				// table as the filtered column, taken from its prefix.
				String tableName = object.substring(0, object.lastIndexOf(QueryBuilderConstants.dot));
				String propName = metricsDateProp.getName(); 
				propName = propName.substring(propName.lastIndexOf(QueryBuilderConstants.dot) + 1, propName.length()); 
				
				currentDay = new StringBuilder().append(tableName).append(QueryBuilderConstants.dot).append(propName).toString();
			}
		}
		
		if (("oracle".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) ||  //$NON-NLS-1$
				("db2".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) ||  //$NON-NLS-1$
				("db2i".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) || //$NON-NLS-1$
				("db2z".equalsIgnoreCase(getDataSource().getDatabaseVendorName()))) { //$NON-NLS-1$
			if ((isMonths == false) && (isYears == false)) {
				if (("db2".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) ||  //$NON-NLS-1$
					("db2i".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) || //$NON-NLS-1$
					("db2z".equalsIgnoreCase(getDataSource().getDatabaseVendorName()))) {  //$NON-NLS-1$
					result = new StringBuilder().append("DAYS(").append(currentDay).append(") - DAYS(").append(object).append(")").toString();  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				} else {
					result = new StringBuilder().append("CAST(CAST(").append(currentDay).append("  AS DATE) - CAST(").append(object).append(" AS DATE) AS INTEGER)").toString();  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			} else { 
				result = new StringBuilder().append("MONTHS_BETWEEN(CAST(").append(currentDay).append(" AS DATE), CAST(").append(object).append(" AS DATE))").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				if (isYears) {
					// Whole years come from months, e.g. 30 months gives FLOOR(30/12) = 2.
					result = new StringBuilder().append("FLOOR(").append(result).append("/12)").toString(); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				}
			} 
		}
		else if ("sqlserver".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) { //$NON-NLS-1$
			String day = "DAY"; //$NON-NLS-1$
			if (isMonths) {
				day = "MONTH"; //$NON-NLS-1$
			} else if (isYears) {
				day = "YYYY"; //$NON-NLS-1$
			}
			result = new StringBuilder().append("DATEDIFF(").append(day).append(", ").append(object).append(", ").append(currentDay).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}
		else if ("derby".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) { //$NON-NLS-1$
			String day = "SQL_TSI_DAY"; //$NON-NLS-1$
			if (isMonths) {
				day = "SQL_TSI_MONTH"; //$NON-NLS-1$
			} else if (isYears) {
				day = "SQL_TSI_YEAR"; //$NON-NLS-1$
			}
			// The reference point is shifted back by the count, e.g. 3 gives -3, and the result is
			// a DATE, not a number. Negated "later" counts shift it forward.
			result = new StringBuilder().append("CAST({fn TIMESTAMPADD(").append(day).append(", ").append(-1 * nrOfDaysBefore).append(", ").append(currentDay).append(")} AS DATE)").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		else  {
			if (isMonths) {
				// This fallback measures from CURRENT_DATE for months and years, so the metrics
				// date reference only affects the day count here.
				result = new StringBuilder().append("YEAR(CURRENT_DATE - ").append(object).append(")*12 + MONTH(CURRENT_DATE - ").append(object).append(")").toString();  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			} else if (isYears) {
				result = new StringBuilder().append("YEAR(CURRENT_DATE - ").append(object).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				result = new StringBuilder().append("DAYS(").append(currentDay).append(") - DAYS(").append(object).append(")").toString();  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		return result;
	}
	
	private boolean parseFilterBoolean(String object, String valueStr, StringBuilder filterStr, boolean filterIsOptional)  {
		boolean isUnassigned = false;
		// A true value on an optional property appends nothing and returns false. A false value
		// appends "= 0" and is reported as unassigned.
		if (valueStr.equalsIgnoreCase(Boolean.TRUE.toString())) {
			// for true value, even if it "is optional" we use simple filtering (the check for null is useless)
			if (filterIsOptional) {
				return false;
			}
		
			filterStr.append(object).append(" = 1"); //$NON-NLS-1$
		} else {	//  filter value = false
			isUnassigned = true;	// in "normal" cases (not "optional" properties), then "false" is the same thing as "unassigned" filter
			filterStr.append(object).append(" = 0"); //$NON-NLS-1$
		}
		return isUnassigned;
	}
	
	private boolean parseFilterNumber(String object, String valueStr, String range, JsonNode node, String xsdSchema, 
			StringBuilder filterStr, boolean filterIsOptional) throws ModelHandleException {
		boolean isUnassigned = false;
		String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
		if (valueStr.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned)) {
			// add check for null filter
			isUnassigned = true;
			
			addUnassignedFilter(filterStr, object, true, operator.equals(QueryBuilderConstants.filterIsNot));
		} else {
			// check if the filter value is an integer or double or float
			try {
				// Parsing only validates the text, which is then appended exactly as typed. Ranges
				// that are not double, int, integer, long or nonNegativeInteger are checked as
				// float.
				if (range.equals(new StringBuilder().append(xsdSchema).append("double").toString())) { //$NON-NLS-1$
					Double.parseDouble(valueStr);
				} else if (range.equals(new StringBuilder().append(xsdSchema).append("integer").toString()) || range.equals(new StringBuilder().append(xsdSchema).append("int").toString())) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Integer.parseInt(valueStr);
				} else if (range.equals(new StringBuilder().append(xsdSchema).append("long").toString()) || range.equals(new StringBuilder().append(xsdSchema).append("nonNegativeInteger").toString())) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Long.parseLong(valueStr);
				} else {
					Float.parseFloat(valueStr);
				}
			} catch (NumberFormatException e) {
				throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber"); //$NON-NLS-1$
			}
			
			String op = null;
			if (operator.equals(QueryBuilderConstants.filterIs)) {
				op = "="; //$NON-NLS-1$
			}
			else if (operator.equals(QueryBuilderConstants.filterIsNot)) {
				op = "<>"; //$NON-NLS-1$
			}
			else if (operator.equals(QueryBuilderConstants.filterGreaterThan)) {
				op = ">"; //$NON-NLS-1$
			}
			else if (operator.equals(QueryBuilderConstants.filterGreaterThanOrEquals)) {
				op = ">="; //$NON-NLS-1$
			}
			else if (operator.equals(QueryBuilderConstants.filterLessThan)) {
				op = "<"; //$NON-NLS-1$
			}
			else if (operator.equals(QueryBuilderConstants.filterLessThanOrEquals)) {
				op = "<="; //$NON-NLS-1$
			}
			
			// An operator not in the list above appends nothing.
			if (op != null) {
				// open the big brackets for OR IS NULL
				if (filterIsOptional) {
					filterStr.append(QueryBuilderConstants.openBrace);
				}
	
				filterStr.append(object).append(" ").append(op).append(" ").append(valueStr).append(" ");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
				// close the big brackets for OR IS NULL
				if (filterIsOptional) {
					filterStr.append(" OR "); //$NON-NLS-1$
					addUnassignedFilter(filterStr, object, true, false);
					filterStr.append(QueryBuilderConstants.closedBrace).append(" "); //$NON-NLS-1$
				}
			}
		}
		return isUnassigned;
	}
	
	/**
	 * Arrays are judged by their first element only, e.g. ["", "x"] counts as empty. Non-text
	 * scalars such as numbers are never empty.
	 */
	private boolean isJsonNodeEmpty(JsonNode node) {
		if ((node == null) || (node.isNull())) {
			return true;
		}
		else if (node.isTextual()) {
			return node.textValue().isEmpty();
		}
		else if (node.isArray())  {
			if (node.elements().hasNext()) {
				return isJsonNodeEmpty(node.elements().next());
			} else {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Both the property's two-level tree setting and one of the two-level operators are required.
	 */
	private boolean isTreeFilterByTwoLevels(IMetaProperty metaProperty, String operator) {
		if ((metaProperty.getTreeFilterByTwoLevels() != null) && ((operator.equals(QueryBuilderConstants.filterIsInTwoLevels)) || (operator.equals(QueryBuilderConstants.filterIsNotInTwoLevels)))) {
			return true;
		}
		
		return false;
	}

}

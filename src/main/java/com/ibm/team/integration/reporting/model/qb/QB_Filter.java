/*
 * Turns the query builder's JSON filter descriptions into a tree of group and property filters
 * that concrete subclasses render through formatFilter. initialize decides whether filters can be
 * placed inline after each property (only AND groups all the way down) or must be emitted as one
 * combined filter. createGroupFilter builds the AND/OR tree from the root down, and
 * createPropertyFilter turns one JSON filter node into a variable, an operator and a list of typed
 * constant values. Date values are packed into a "FixedDate=...; TzDelta=...; MinDuration=...;
 * MaxDuration=...; " string by formatDateFilterValue and unpacked again by parseDateFilterValue.
 */
package com.ibm.team.integration.reporting.model.qb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser;
import com.ibm.team.integration.reporting.model.utils.FilterUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public abstract class QB_Filter extends QB_Expression {

	//--------------------------
	// Abstraction types
	//--------------------------
	
	public abstract class Filter {

		/**
		 * Set only by GroupFilter.addFilter, so it stays null for the root group and for filters
		 * never added to a group.
		 */
		protected Filter parentFilter = null;

		public boolean inline() {
			// Mirrors QB_Filter.inline(): the answer depends on the enclosing filter's kind, not
			// on this node.
			if (QB_Filter.this.filterKind == QB_FilterKind.AFTER_PROPERTY) {
				return true;
			}
			return false;
		}

		public Filter getParent() {
			return parentFilter;
		}
	}
	
	/**
	 * AND or OR combination of child filters, which may themselves be groups or property filters.
	 */
	public class GroupFilter extends Filter {

		private List<Filter> members = new ArrayList<Filter>();
		private boolean isOrGroup = false;

		public GroupFilter(boolean useOR) {
			super();
			this.isOrGroup = useOR;
		}
		
		public void addFilter(Filter filter) {
			members.add(filter);
			// Parent link is kept in step with the members list, so getParent() of any added child
			// returns this group.
			filter.parentFilter = this;
		}

		public boolean isOrGroup() {
			return isOrGroup;
		}
		
		public List<Filter> getMembers() {
			return members;
		}
		
		@Override
		public String toString() {
			// A group with two members renders as "((A = x) AND (B != y))"; an empty group renders
			// as an empty string.
			StringBuilder buf = new StringBuilder();
			// Don't add parentheses for single-member group
			if (members.size() == 1) {
				buf.append(members.get(0));
			}
			else if (members.size() > 1) {
				buf.append('(');
				for (int i = 0; i < members.size(); i++) {
					if (i > 0) {
						buf.append(isOrGroup ? " OR " : " AND ");
					}
					buf.append(members.get(i).toString());
				}
				buf.append(')');
			}
			return buf.toString();
		}
		
	}
	
	/**
	 * One leaf condition: a property of a resource compared through a variable with an operator
	 * and zero or more constant values.
	 */
	public class PropertyFilter extends Filter {

		private QB_Resource resource;
		private IMetaProperty property;
		private QB_Variable variable;
		private QB_FilterType filterType;
		private QB_FilterOp operator;
		/**
		 * Null for Assigned and NotAssigned, which need no value; createPropertyFilter ensures it
		 * is non-null for every other operator.
		 */
		private List<QB_Constant> filterValues;
		
		public PropertyFilter(QB_Resource resource, IMetaProperty property,
				QB_Variable variable, QB_FilterType filterType,
				QB_FilterOp operator, List<QB_Constant> filterValues) {
			super();
			this.resource = resource;
			this.property = property;
			this.variable = variable;
			this.filterType = filterType;
			this.operator = operator;
			this.filterValues = filterValues;
		}
		
		public QB_Resource getResource() {
			return resource;
		}

		public IMetaProperty getProperty() {
			return property;
		}

		public QB_Variable getVariable() {
			return variable;
		}

		public QB_FilterType getFilterType() {
			return filterType;
		}

		public QB_FilterOp getOperator() {
			return operator;
		}

		public boolean operatorIsNegative() {
			// Negated operators, whose rendered condition is expected to exclude matches rather
			// than select them.
			if (operator == QB_FilterOp.NE || operator == QB_FilterOp.NotContains ||
				operator == QB_FilterOp.NotAnyOf || operator == QB_FilterOp.NotInSubtree) {
				return true;
			}
			return false;
		}

		public List<QB_Constant> getFilterValues() {
			return filterValues;
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			// Renders as "(Priority = High)" or "(Tags Contains a, b)": only EQ and NE get
			// symbols, other operators print their enum name.
			buf.append('(').append(property.getDisplayName(null));
			String opName = operator.name();
			if (operator == QB_FilterOp.EQ) 	opName = "=";
			if (operator == QB_FilterOp.NE) 	opName = "!=";
			buf.append(' ').append(opName).append(' ');
			if (filterValues != null && filterValues.size() > 0) {
				for (int i = 0; i < filterValues.size(); i++) {
					if (i > 0) {
						buf.append(", ");
					}
					buf.append(filterValues.get(i).getLabel());
				}
			}
			buf.append(')');
			return buf.toString();
		}
		
	}

	//--------------------------
	// Enumeration types
	//--------------------------

	public enum QB_FilterKind {
		
		/**
		 * Ordinal order matters: computeFilterKind takes the minimum ordinal, so ONE_FILTER must
		 * stay first to win over AFTER_PROPERTY.
		 */
		ONE_FILTER,
		AFTER_PROPERTY;
	}
	
	public enum QB_FilterOp {
		
		// Common op
		Assigned,
		NotAssigned,
		// Numeric op
		EQ,
		NE,
		LT,
		LE,
		GT,
		GE,
		// String op
		Contains,
		NotContains,
		StartsWith,
		EndsWith,
		// Enum op
		AnyOf,
		NotAnyOf,
		InSubtree,
		NotInSubtree,
		// Date op
		After,
		AfterIncluding,
		Before,
		BeforeIncluding
	}

	public enum QB_FilterType {
		
		Boolean,
		Date,
		Double,
		Enum,
		Float,
		Integer,
		Long,
		String,
		Uri,
		User
	}

	//---------------
	// Constants
	//---------------

	public static class DateFilterParams {

		/**
		 * Holds the four parts of an encoded date value; any field may be null, and a null field
		 * is omitted when formatted.
		 */
		public String fixedDate = null;
		public String tzDelta = null;
		public String minDuration = null;
		public String maxDuration = null;
	}
	
	/**
	 * Each key is followed by its value and then DateParam_Separator; parseDateFilterValue relies
	 * on that separator to find where each value ends.
	 */
	public static final String DateParam_FixedDate = "FixedDate=";
	public static final String DateParam_TzDelta = "TzDelta=";
	public static final String DateParam_MinDuration = "MinDuration=";	
	public static final String DateParam_MaxDuration = "MaxDuration=";
	public static final String DateParam_Separator = "; ";
	/**
	 * Appended to the property variable's raw name to make the separate variable used by
	 * dereferenced enumeration filters.
	 */
	private static final String FILTER_VAR_SUFFIX = "_filter";
	
	//---------------
	// Attributes
	//---------------
	
	private QB_FilterKind filterKind;
	/**
	 * Defaults to true and is reset in the constructor from the data source description.
	 */
	private boolean optimizeFilters = true;
	private static final String OPTIMIZE_DISABLE = "optimize=false";
	private GroupFilter rootFilterGroup = null;

	//---------------
	// Constructor
	//---------------
	
	public QB_Filter(QB_GlobalData globalData) {
		super(globalData);
		String description = getDataSource().getDescription();
		// A description containing "optimize=false" in any letter case turns optimization off,
		// which forces computeFilterKind to return ONE_FILTER.
		optimizeFilters = (description == null || description.toLowerCase(Locale.ENGLISH).indexOf(OPTIMIZE_DISABLE) < 0);
	}
	
	//--------------------------------
	// Initialize a QB_Filter instance
	//--------------------------------
	
	public boolean initialize(ObjectNode filterGroup) {
		
	    // Never set to false here, so the result depends only on the superclass initialize.
	    boolean initOK = true;
				
	    if (filterGroup != null) {
	    	// Compute the filter kind
	    	filterKind = computeFilterKind(filterGroup);
	    }
	    else {
	    	// With no filter group there is nothing to combine, so the inline kind is used.
	    	filterKind = QB_FilterKind.AFTER_PROPERTY;
	    }
	    
		return initOK && super.initialize(true);
	}
	
	//-----------------------------------------------------------------------
	// The following method must be overridden in the concrete QB_Filter class
	//-----------------------------------------------------------------------
	
	public abstract String formatFilter(PropertyFilter filter);

	//---------------------
	// Service methods
	//---------------------
	
	public boolean inline() {
		// True only when computeFilterKind found an all-AND tree and optimization is on, or when
		// no filter group was given.
		if (filterKind == QB_FilterKind.AFTER_PROPERTY) {
			return true;
		}
		return false;
	}
	
	public GroupFilter getRootFilterGroup() {
		return rootFilterGroup;
	}
	
	/**
	 * Passing a null parent makes the new group the root, replacing any earlier root; otherwise it
	 * is appended to the parent's members.
	 */
	public GroupFilter createGroupFilter(boolean isORGroup, GroupFilter parentGroup) {
		GroupFilter newGroup = new GroupFilter(isORGroup);
		if (parentGroup == null) {
			rootFilterGroup = newGroup;
		}
		else {
			parentGroup.addFilter(newGroup);
		}
		return newGroup;
	}
	
	/**
	 * Returns null when the operator is unknown, the values cannot be parsed, or the value kind
	 * does not allow the operator; callers must handle that.
	 */
	public PropertyFilter createPropertyFilter(QB_Resource resource, IMetaProperty property, JsonNode filterNode, UserAccountBean user) {
		
	    QB_Variable filterVar = null;
	    QB_FilterOp operator = null;
	    List<QB_Constant> filterValues = null;
		
    	QB_FilterType filterType;
	    // Properties typed as a FOAF Person are always treated as dereferenced values, whatever
	    // enum kind the property itself reports.
	    IMetaProperty.EnumPropertyKind enumKind = FOAF.Person.getURI().equals(property.getTypeURI()) ?
    			IMetaProperty.EnumPropertyKind.DEREF_VALUES : property.getEnumPropertyKind();
	    
	    String propertyId = property.getShortID();

	
		// 1- Create the filter Variable
	    
	    if (propertyId.equals("xsd:anyURI")) {
		    // A filter on the resource's own URI compares the concept variable itself rather than
		    // a property variable.
		    filterVar = resource.getConceptVar();
	    }
	    else {
		    QB_Variable propertyVar = resource.computePropertyVariable(propertyId);
		    
		    // Dereferenced values get their own variable, e.g. raw name "owner" gives
		    // "owner_filter", so the filter does not reuse the property variable.
		    if (enumKind == IMetaProperty.EnumPropertyKind.DEREF_VALUES ||
		    	enumKind == IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES) {
		    	// Use a separate variable named after the property variable with a suffix
		    	filterVar = resource.createVariable(propertyVar.getRawName() + FILTER_VAR_SUFFIX);
		    }
		    else {
		    	filterVar = propertyVar;
		    }
	    }
		
 
	// 2- Compute the filter values list and operator for the current filter
	    
    	filterType = computeFilterType(property);
		
		// Extract the "filterValue" and "filterLabels" data fields
		JsonNode values = filterNode.get(QueryBuilderConstants.filterValue);
		JsonNode labels = filterNode.get(QueryBuilderConstants.labels);
		JsonNode userNames = filterNode.get(QueryBuilderConstants.filterUserNames);
		String oneValue = null;
		// An array takes its first element with double quotes escaped as backslash-quote; a plain
		// text node is used as is; a missing node leaves oneValue null.
		if (values != null) {
			if (values.get(0) != null) {
				oneValue = values.get(0).textValue().replace("\"", "\\\"");
			}
			else {
				oneValue = values.textValue();
			}
		}
		
		// Extract the "filterOperator" data fields
		JsonNode operatorNode = filterNode.get(QueryBuilderConstants.filterOperator);

		// Parse the date filter value
		JsonNode node = (filterType == QB_FilterType.Date) ?
				filterNode.get(QueryBuilderConstants.filterRelativeDateOp) : null;
		// Only Date filters read the relative date operator; for all other types it stays null.
		String relativeDateOp = (node != null) ? node.textValue() : null;
		
		// Compute the operator
		operator = computefilterOperator(operatorNode, oneValue, relativeDateOp);
		
	    // Assigned and NotAssigned test presence only, so no value list is built for them.
	    if (operator != QB_FilterOp.Assigned && operator != QB_FilterOp.NotAssigned) {

			// Create the filterValues component
			if (filterType == QB_FilterType.Boolean) {
				filterValues = getBooleanFilterValues(operator, oneValue);
			}
			else if (filterType == QB_FilterType.Date && relativeDateOp != null) {
				filterValues = getDateFilterValues(operator, oneValue, filterNode);
			}
			else if (filterType == QB_FilterType.Enum || filterType == QB_FilterType.User) {
	
				// Compute the property possible values
			    List<EnumerationValue> possibleValues = null;
			    // Only resource-shape metamodels provide a list of possible values used to turn
			    // IDs into display values.
			    if (property.getMetaModelKind()==IMetaModel.MetaModelKind.LQE_ResourceShape ||
			    	property.getMetaModelKind()==IMetaModel.MetaModelKind.LQE_MergedShape) {
			    	possibleValues = property.getListOfPossibleValues(null, null, false, false, null);
			    }
			    
			    // Compute the types to get the right labels
				boolean userType = property.isOfUserType();
				
				if (values != null && values.size() > 0) {
					// User properties take their labels from the user-name field instead of the
					// labels field, and only they receive the current user.
					filterValues = getEnumerationFilterValues(operator, values, userType ? userNames : labels, possibleValues, userType ? user : null);
				}
			}
			else if (filterType == QB_FilterType.Double || filterType == QB_FilterType.Float ||
					filterType == QB_FilterType.Integer || filterType == QB_FilterType.Long) {
				
				filterValues = getNumberFilterValues(operator, oneValue, filterType, filterNode);
			}
			else if (filterType == QB_FilterType.String) {
				filterValues = getStringFilterValues(operator, oneValue);
			}
			else if (filterType == QB_FilterType.Uri) {
				// URIs use the same operators and single-value handling as strings.
				filterValues = getStringFilterValues(operator, oneValue);
			}
	    }
		
		// Create the filter
		PropertyFilter newFilter = null;
		// A filter is built only when the variable and operator exist and, except for Assigned or
		// NotAssigned, at least one valid value was produced.
		if (filterVar != null && operator != null &&
				(operator == QB_FilterOp.Assigned || operator == QB_FilterOp.NotAssigned || filterValues != null)) {
			
			newFilter = new PropertyFilter(resource, property, filterVar, filterType, operator, filterValues);
		}
		
		return newFilter;
	}
	
	/**
	 * Maps the UI operator text to QB_FilterOp; unknown or missing text gives null, which later
	 * stops the filter from being created.
	 */
	private QB_FilterOp computefilterOperator(JsonNode operatorNode, String oneValue, String dateOperator) {
		String operator = (operatorNode != null) ? operatorNode.textValue() : null;
		QB_FilterOp filterOp = null;
		
		// Compute the operator
		if (QueryBuilderConstants.filterIs.equals(operator)) {
			filterOp = QB_FilterOp.EQ;
		}
		else if (QueryBuilderConstants.filterIsNot.equals(operator)) {
			filterOp = QB_FilterOp.NE;
		}
		else if (QueryBuilderConstants.filterLessThan.equals(operator)) {
			filterOp = QB_FilterOp.LT;
		}
		else if (QueryBuilderConstants.filterLessThanOrEquals.equals(operator)) {
			filterOp = QB_FilterOp.LE;
		}
		else if (QueryBuilderConstants.filterGreaterThan.equals(operator)) {
			filterOp = QB_FilterOp.GT;
		}
		else if (QueryBuilderConstants.filterGreaterThanOrEquals.equals(operator)) {
			filterOp = QB_FilterOp.GE;
		}
		else if (QueryBuilderConstants.filterContains.equals(operator)) {
			filterOp = QB_FilterOp.Contains;
		}
		else if (QueryBuilderConstants.filterDoesNotContain.equals(operator)) {
			filterOp = QB_FilterOp.NotContains;
		}
		else if (QueryBuilderConstants.filterStartWith.equals(operator)) {
			filterOp = QB_FilterOp.StartsWith;
		}
		else if (QueryBuilderConstants.filterEndsWith.equals(operator)) {
			filterOp = QB_FilterOp.EndsWith;
		}
		else if (QueryBuilderConstants.filterIsAnyOf.equals(operator)) {
			filterOp = QB_FilterOp.AnyOf;
		}
		else if (QueryBuilderConstants.filterIsNotAnyOf.equals(operator)) {
			filterOp = QB_FilterOp.NotAnyOf;
		}
		else if (QueryBuilderConstants.filterIsInSubtree.equals(operator)) {
			filterOp = QB_FilterOp.InSubtree;
		}
		else if (QueryBuilderConstants.filterIsNotInSubtree.equals(operator)) {
			filterOp = QB_FilterOp.NotInSubtree;
		}
		else if (QueryBuilderConstants.filterAfter.equals(operator)) {
			filterOp = QB_FilterOp.After;
		}
		else if (QueryBuilderConstants.filterAfterIncluding.equals(operator)) {
			filterOp = QB_FilterOp.AfterIncluding;
		}
		else if (QueryBuilderConstants.filterBefore.equals(operator)) {
			filterOp = QB_FilterOp.Before;
		}
		else if (QueryBuilderConstants.filterBeforeIncluding.equals(operator)) {
			filterOp = QB_FilterOp.BeforeIncluding;
		}
		
		// Check if this op may be replaced by Assigned / NotAssigned
		if (filterOp != null && 
				(QueryBuilderConstants.filterUnassigned.equalsIgnoreCase(oneValue) ||
				 QueryBuilderConstants.filterUnassigned.equalsIgnoreCase(dateOperator)) )	{

			// An "unassigned" value flips the test to a presence check: "is not unassigned"
			// becomes Assigned and every other operator becomes NotAssigned.
			if (filterOp == QB_FilterOp.NE) {
				filterOp = QB_FilterOp.Assigned;				
			}
			else {
				filterOp = QB_FilterOp.NotAssigned;							
			}
		}
		
		return filterOp;
	}

	/**
	 * Maps the property's XSD type URI to a filter type, returning null when nothing matches.
	 */
	public QB_FilterType computeFilterType(IMetaProperty property) {

		String xsdSchema = "http://www.w3.org/2001/XMLSchema#";
	    QB_FilterType filterType = null;
	    String dataType = property.getTypeURI();
	    
	    if (dataType.equals(xsdSchema + "boolean")) {
	    	filterType = QB_FilterType.Boolean;
	    }
	    else if (dataType.equals(xsdSchema + "date") ||  dataType.equals(xsdSchema + "dateTime")) {
	    	filterType = QB_FilterType.Date;
	    }
	    else if (dataType.equals(xsdSchema + "double")) {
	    	filterType = QB_FilterType.Double;
	    }
	    else if (property.isEnumerationProperty()) {
	    	filterType = QB_FilterType.Enum;
	    }
	    else if (dataType.equals(xsdSchema + "float") || dataType.equals(xsdSchema + "decimal")) {
	    	filterType = QB_FilterType.Float;
	    }
	    else if (dataType.equals(xsdSchema + "integer") || dataType.equals(xsdSchema + "int")) {
	    	filterType = QB_FilterType.Integer;
	    }
	    else if (dataType.equals(xsdSchema + "long") || dataType.equals(xsdSchema + "nonNegativeInteger")) {
	    	filterType = QB_FilterType.Long;
	    }
	    else if (dataType.equals(xsdSchema + "string")) {
	    	filterType = QB_FilterType.String;
	    }
	    else if (dataType.equals(xsdSchema + "anyURI")) {
	    	filterType = QB_FilterType.Uri;
	    }
	    else if (property.isOfUserType()) {
	    	filterType = QB_FilterType.User;
	    }
		
		return filterType;
	}
	
	private List<QB_Constant> getBooleanFilterValues(QB_FilterOp operator, String oneValue) {

		List<QB_Constant> filterValues = new ArrayList<QB_Constant>();
		// Only EQ and NE make sense for booleans; any other operator yields null after the value
		// is built.
		boolean validOperator = (operator == QB_FilterOp.EQ || operator == QB_FilterOp.NE);

		if (oneValue != null) {
			// parseBoolean gives true only for "true" in any letter case; every other text, such
			// as "yes", becomes false.
			boolean booleanValue = Boolean.parseBoolean(oneValue);
			QB_Constant filterValue = createAbstractionInstance(QB_Constant.class);
			filterValue.initialize(booleanValue);
			filterValues.add(filterValue);
		}
		
		// Validate the values list
		return ( validOperator && filterValues.size()>0) ? filterValues : null;
	}
	
	private List<QB_Constant> getDateFilterValues(QB_FilterOp operator, String oneValue, JsonNode filterNode) {

		List<QB_Constant> filterValues = new ArrayList<QB_Constant>();
		// Dates accept equality and the four before/after operators; others give null.
		boolean validOperator = (operator == QB_FilterOp.EQ || operator == QB_FilterOp.NE ||
								 operator == QB_FilterOp.After || operator == QB_FilterOp.AfterIncluding ||
								 operator == QB_FilterOp.Before || operator == QB_FilterOp.BeforeIncluding);

		if (validOperator) {
			// Compute the timezone delta
			String tzDelta = "";
			// Without a locale no offset is computed and tzDelta stays empty.
			if (getLocale() != null) {
				java.util.Calendar c = new GregorianCalendar(getLocale());
				java.util.TimeZone tz = c.getTimeZone();
		        int offset = tz.getRawOffset();
		        // Adds the daylight saving amount when it is in effect now, so the offset matches
		        // the current wall clock.
		        if (tz.inDaylightTime(new Date())) { 
		            offset = offset + tz.getDSTSavings(); 
		        } 
		        StringBuffer delta = new StringBuffer();
		        if (offset < 0) {
		        	delta.append("-");
		        	offset = -offset;
		        }
		        else {
		        	delta.append("+");
		        }
		        // A zero offset leaves tzDelta empty rather than producing "+00H00M".
		        if (offset > 0) {
			        // For an offset of 19800000 ms this gives 5 hours and 30 minutes, formatted as
			        // "+05H30M"; -18000000 ms gives "-05H00M".
			        int offsetHrs = offset / 1000 / 60 / 60; 
			        int offsetMins = (offset / 1000 / 60) % 60; 
		            delta.append((offsetHrs < 10 ? '0' : "")).append(offsetHrs + "H");
		            delta.append((offsetMins < 10 ? '0' : "")).append(offsetMins + "M"); 
		            tzDelta = delta.toString();
		        }
			} 

			// Compute the "Date" fixed value and duration parameters
			String relativeDateOp = filterNode.get(QueryBuilderConstants.filterRelativeDateOp).textValue();
			QB_Constant startDateFilter = computeDateFilterValue(tzDelta, operator, relativeDateOp, oneValue);
			QB_Constant endDateFilter = null;
			
			// Parse the extra end filter
			if (filterNode.get(QueryBuilderConstants.filterOperatorEnd) != null &&
				filterNode.get(QueryBuilderConstants.filterRelativeDateOpEnd) != null) {
				
				String oneValueEnd = null;
				JsonNode valueEnd = filterNode.get(QueryBuilderConstants.filterValueEnd);
				if (valueEnd != null) {
					if (valueEnd.get(0) != null) {
						oneValueEnd = valueEnd.get(0).textValue();
					}
					else {
						oneValueEnd = valueEnd.textValue();
					}
				}
				
				JsonNode operatorNode = filterNode.get(QueryBuilderConstants.filterOperatorEnd);
				// No date operator is passed, so only an "unassigned" end value can turn the end
				// operator into NotAssigned.
				QB_FilterOp operatorEnd = computefilterOperator(operatorNode, oneValueEnd, null);

				String relativeDateOpEnd = filterNode.get(QueryBuilderConstants.filterRelativeDateOpEnd).textValue();
				if (operatorEnd != null) {
					endDateFilter = computeDateFilterValue(tzDelta, operatorEnd, relativeDateOpEnd, oneValueEnd);
				}
			}
			
			// The end value is kept only when the start value exists, so the list holds either
			// nothing, the start, or start then end.
			if (startDateFilter != null) {
				filterValues.add(startDateFilter);
				
				if (endDateFilter != null) {
					filterValues.add(endDateFilter);
				}
			}
		}
		
		// Validate the values list
		return ( validOperator && filterValues.size()>0) ? filterValues : null;
	}

	/**
	 * Returns null when the relative operator means "any" or the value cannot be parsed, which
	 * makes the caller drop this bound.
	 */
	private QB_Constant computeDateFilterValue(String tzDelta, QB_FilterOp operator, String relativeDateOp, String dateValue) {

		DateFilterParams dateParams = new DateFilterParams();
		// Default is today with a zero duration, giving MinDuration "0D" and MaxDuration "1D",
		// i.e. one day window from today.
		dateParams.fixedDate = QueryBuilderConstants.filterToday;
		int durationNum = 0;
		String durationUnit = "D";  // Days
		
		if (relativeDateOp != null) {
			if (QueryBuilderConstants.filterYesterday.equals(relativeDateOp)) {
				durationNum = 1;  // Yesterdays
			}
			else if (QueryBuilderConstants.filterExactdate.equals(relativeDateOp)) {
				try {
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
					// Parses "yyyy-MM-dd" and formats it back, so the fixed date becomes that day
					// at midnight with a "T00:00:00.000Z" suffix.
					Date date = dateformat.parse(dateValue);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					dateParams.fixedDate = dateformat.format(calendar.getTime()) + "T00:00:00.000Z";
				} catch (ParseException e) {
					String message = ErrorMsgWithCode.getExceptionMsg("SaveQueryBuilder_InvalidFilterNumber")  + "  \"" + dateValue + '"';
					logError(message, null);
					// A bad exact date clears fixedDate, so no value is produced for this bound.
					dateParams.fixedDate = null;
				}
			}
			else if (QueryBuilderConstants.filterAny.equals(relativeDateOp)) {
				// "Any" date means no constraint, so no value is produced.
				dateParams.fixedDate = null;
			}
					
			else if (QueryBuilderConstants.filterToday.equals(relativeDateOp)) {
				// "today" is the default: nothing to do
			}
			else {
				// "ago" relative date: parsing no. of Days/Months/etc "ago"
				int number = 1;  // default value 
				try {
					// For "3" with the days-ago operator, the window is MinDuration "3D" and
					// MaxDuration "4D".
					number = Integer.parseInt(dateValue);
				} 
				catch (NumberFormatException e) {
					// Cannot convert dateValue in Integer --> issue an error msg
					String message = ErrorMsgWithCode.getExceptionMsg("SaveQueryBuilder_InvalidFilterNumber")  + "  \"" + dateValue + '"';
					logError(message, null);
					// The number keeps its default of 1 but fixedDate is cleared, so no value is
					// produced after a parse error.
					dateParams.fixedDate = null;
				}
					
				if (QueryBuilderConstants.filterDaysAgo.equals(relativeDateOp)) {
					durationNum = number;
					durationUnit = "D";  // Days
				}
				else if (QueryBuilderConstants.filterMonthsAgo.equals(relativeDateOp)) {
					durationNum = number;
					durationUnit = "M";  // Months
				}
				else if (QueryBuilderConstants.filterYearsAgo.equals(relativeDateOp)) {
					durationNum = number;
					durationUnit = "Y";  // Years
				}
			}
		}
			
		QB_Constant dateFilterValue = null;
		
		if (dateParams.fixedDate != null) {
			
			// Compute the date label
			String label = (dateValue == null) ? relativeDateOp : (dateValue + ' ' + relativeDateOp);
			dateParams.tzDelta = tzDelta;
			dateParams.minDuration = String.valueOf(durationNum) + durationUnit;
			// The maximum is always one unit past the minimum, so every relative date covers
			// exactly one day, month or year.
			dateParams.maxDuration = String.valueOf(durationNum+1) + durationUnit;
			
			dateFilterValue = formatDateFilterValue(dateParams, label);
		}

		return dateFilterValue;
	}
	
	protected QB_Constant formatDateFilterValue(DateFilterParams dateParams, String label) {

		// Format the date components in a String (e.g. FixedDate=...; TzDelta=...; MinDuration=...; MaxDuration=...;)
		StringBuilder valueStr = new StringBuilder();
		
		// FixedDate is always written, even when null, since parseDateFilterValue needs it to
		// recognize the string.
		valueStr.append(DateParam_FixedDate).append(dateParams.fixedDate).append(DateParam_Separator);
		if (dateParams.tzDelta != null) {
			valueStr.append(DateParam_TzDelta).append(dateParams.tzDelta).append(DateParam_Separator);
		}
		if (dateParams.minDuration != null) {
			valueStr.append(DateParam_MinDuration).append(dateParams.minDuration).append(DateParam_Separator);
		}
		if (dateParams.maxDuration != null) {
			valueStr.append(DateParam_MaxDuration).append(dateParams.maxDuration).append(DateParam_Separator);
		}
		
		// Create the QB_Constant and initialize it
		QB_Constant filterValue = createAbstractionInstance(QB_Constant.class);
		filterValue.initialize(valueStr.toString(), label);
		
		return filterValue;
	}
	
	/**
	 * Reverses formatDateFilterValue; returns null when the raw value has no FixedDate key, and
	 * expects a separator after each value found.
	 */
	protected DateFilterParams parseDateFilterValue(QB_Constant dateFilterValue) {
		
		DateFilterParams dateParams = null;
		
		String filterValue = (String)dateFilterValue.getRawValue();
		
		int index = filterValue.indexOf(DateParam_FixedDate);
		if (index >= 0) {
			dateParams = new DateFilterParams();
			
			int sep = filterValue.indexOf(DateParam_Separator, index);
			dateParams.fixedDate = filterValue.substring(index+DateParam_FixedDate.length(), sep);
			
			// Each key is searched from the start of the string, so the order of the parts in the
			// value does not matter.
			index = filterValue.indexOf(DateParam_TzDelta);
			if (index >= 0) {
				sep = filterValue.indexOf(DateParam_Separator, index);
				dateParams.tzDelta = filterValue.substring(index+DateParam_TzDelta.length(), sep);
			}
			
			index = filterValue.indexOf(DateParam_MinDuration);
			if (index >= 0) {
				sep = filterValue.indexOf(DateParam_Separator, index);
				dateParams.minDuration = filterValue.substring(index+DateParam_MinDuration.length(), sep);
			}
			
			index = filterValue.indexOf(DateParam_MaxDuration);
			if (index >= 0) {
				sep = filterValue.indexOf(DateParam_Separator, index);
				dateParams.maxDuration = filterValue.substring(index+DateParam_MaxDuration.length(), sep);
			}
			
		}
		
		return dateParams;
	}
	
	private List<QB_Constant> getEnumerationFilterValues(QB_FilterOp operator, JsonNode values, JsonNode labels, List<EnumerationValue> possibleValues, UserAccountBean user) {

		List<QB_Constant> filterValues = new ArrayList<QB_Constant>();
		boolean validOperator = (operator == QB_FilterOp.EQ || operator == QB_FilterOp.NE ||
				 operator == QB_FilterOp.AnyOf || operator == QB_FilterOp.NotAnyOf ||
				 operator == QB_FilterOp.InSubtree || operator == QB_FilterOp.NotInSubtree);
		
		// Values and labels are paired by index; a missing or shorter labels array leaves the
		// extra values unlabeled.
		int valueSize = values.size();
		int labelsSize = (labels != null) ? labels.size() : 0;  // Some filter may not have labels 
		for (int j=0; j < valueSize; j++) {
			String oneValue = values.get(j).textValue();
			
			// Convert from ID to Label value (if necessary)
			if (possibleValues != null) {
				for (EnumerationValue enumValue : possibleValues) {
					// Replaces an ID with its display value from the possible values; an ID not in
					// the list is kept as is.
					if (enumValue.getId().equals(oneValue)) {
						oneValue = enumValue.getValue();
						break;
					}
				}
			}
			
			// Replace the current-user placeholder by the user's mailbox
			if (oneValue.equals(QueryBuilderConstants.filterCurrentuser)) {
				// The current-user placeholder is dropped when there is no user or mailbox, so
				// that value is skipped.
				oneValue = null;  
				
				// Get the value mbox
				String userMbox = (user != null) ? user.getUserMbox() : null;
				if (userMbox != null) {
					// Adds the "mailto:" prefix only when the mailbox does not already start with
					// it.
					oneValue = (userMbox.indexOf("mailto:") != 0) ? "mailto:" + userMbox : userMbox;
				}
			}
			
			if (oneValue != null) {
				// The index j stays aligned with the values array, so skipping a value does not
				// shift the labels of later values.
				String label = (j < labelsSize) ? labels.get(j).textValue() : null;
				QB_Constant filterValue = createAbstractionInstance(QB_Constant.class);
				filterValue.initialize(oneValue, label);
				filterValues.add(filterValue);
			}
		}
		
		// Validate the values list
		return (validOperator && filterValues.size()>0) ? filterValues : null;
	}

	private List<QB_Constant> getNumberFilterValues(QB_FilterOp operator, String oneValue, QB_FilterType filterType, JsonNode filterNode) {

		List<QB_Constant> filterValues = new ArrayList<QB_Constant>();
		// Numbers accept equality and the four comparisons; any other operator yields null.
		boolean validOperator = (operator == QB_FilterOp.EQ || operator == QB_FilterOp.NE ||
								 operator == QB_FilterOp.LT || operator == QB_FilterOp.LE ||
								 operator == QB_FilterOp.GT || operator == QB_FilterOp.GE);
		
		Object valueObject = null;
		try {
			switch (filterType) {
			case Double:	
				// A null oneValue or text that does not match the type throws
				// NumberFormatException for Double, Float, Integer and Long alike, and is logged
				// below.
				valueObject = new Double(oneValue);
				break;
			case Float:	
				valueObject = new Float(oneValue);
				break;
			case Integer:	
				valueObject = new Integer(oneValue);
				break;
			case Long:	
				valueObject = new Long(oneValue);
				break;
			default:	
				valueObject = null;
			}
		}
		catch (NumberFormatException e) {
			// Cannot convert oneValue in 'filterType' --> issue an error msg
			String message = ErrorMsgWithCode.getExceptionMsg("SaveQueryBuilder_InvalidFilterNumber")  + "  \"" + oneValue + '"';
			logError(message, null);
			valueObject = null;
		}
		
	
		if (valueObject != null) {
			
			// Encode "rtc_cm:timeSpent" value from Minutes to MilliSeconds 
			String id = filterNode.get(QueryBuilderConstants.id).textValue();
			// Time spent is entered in minutes but compared in milliseconds: 5 becomes 300000, and
			// Integer and Long values become a long.
			if ("rtc_cm:timeSpent".equals(id)) {
				if (valueObject instanceof Double) {
					valueObject = (Double)valueObject * 60*1000;
				}
				else if (valueObject instanceof Float) {
					valueObject = (Float)valueObject * 60*1000;
				}
				else {
					valueObject = ((Number)valueObject).longValue() * 60*1000;
				}
			}
			
			QB_Constant filterValue = createAbstractionInstance(QB_Constant.class);
			filterValue.initialize(valueObject);
			filterValues.add(filterValue);
		}

		// Validate the values list
		return (validOperator && filterValues.size()>0) ? filterValues : null;
	}
	
	private List<QB_Constant> getStringFilterValues(QB_FilterOp operator, String oneValue) {

		boolean validOperator = (operator == QB_FilterOp.EQ || operator == QB_FilterOp.NE ||
								 operator == QB_FilterOp.Contains || operator == QB_FilterOp.NotContains ||
								 operator == QB_FilterOp.StartsWith || operator == QB_FilterOp.EndsWith);
		List<QB_Constant> filterValues;
		
		// Contains accepts several comma-separated items, each becoming its own value; every other
		// operator keeps the whole text as one value.
		if (operator == QB_FilterOp.Contains) {
			filterValues = parseForMultipleValues(oneValue);
		}
		else {
			// Create/add the unique filter value
			filterValues = new ArrayList<QB_Constant>();
			QB_Constant filterValue = createAbstractionInstance(QB_Constant.class);
			filterValue.initialize(oneValue);
			filterValues.add(filterValue);
		}

		// Validate the values list
		return (validOperator && filterValues.size()>0) ? filterValues : null;
	}
	
	/**
	 * Each comma item keeps its text unless it is at least two characters long and wrapped in a
	 * matching quote.
	 */
	private List<QB_Constant> parseForMultipleValues(String oneValue) {
		
		List<QB_Constant> filterValues = new ArrayList<QB_Constant>();
		
		List<String> multiValues = FilterUtil.parseCommaSeparatedItems(oneValue);
		for (String value : multiValues) {
			if (value.length() >= 2) {
				
				// Remove the enclosing quotes of each comma item string value
				for (String quote : new String[]{"'", "\"", "\\'", "\\\""}) {
					if (value.startsWith(quote) && value.endsWith(quote)) {
						value = value.substring(quote.length(), value.length() - quote.length());
					}
				}
			}
			
			QB_Constant filterValue = createAbstractionInstance(QB_Constant.class);
			filterValue.initialize(value);
			filterValues.add(filterValue);
		}
		
		return filterValues;
	}
	
	/**
	 * Returns AFTER_PROPERTY only when this group and every non-empty sub-group use AND; any OR
	 * anywhere gives ONE_FILTER.
	 */
	private QB_FilterKind computeFilterKind(ObjectNode filterGroup) {

		if (!optimizeFilters) {
			return QB_FilterKind.ONE_FILTER;
		}
		
    	// Search the filter groups recursively until we found Property filters
    	// (We search first the filters with only one group by following the tree until the leaf - similar to a depth-first algo)
		QB_FilterKind bestFilterKind = QB_FilterKind.AFTER_PROPERTY;
		boolean usesOnlyAND = true;
		
		// Check the filter type operation
		String operation = filterGroup.get(QueryBuilderConstants.operation).textValue();
		// Reads the operation field without a null check, so every group node must carry an
		// operation.
		if (operation.equals(QueryBuilderConstants.OR)) {
			usesOnlyAND = false;
		}
		
		JsonNode filtersAndGroups = filterGroup.get(QueryBuilderConstants.filtersAndGroups);
		if (filtersAndGroups != null) {
			int numberOfFiltersGroups = filtersAndGroups.size();
			for (int i = 0; i < numberOfFiltersGroups; i++) {
				
				// Check if the member is a filter (=> leaf node)
				JsonNode node = filtersAndGroups.get(i).get(QueryBuilderConstants.filter);
				// Members with a filter field are leaves and do not affect the kind; only
				// sub-groups are inspected.
				if (node == null) {
					
					// Must be a sub-group
					node = filtersAndGroups.get(i).get(QueryBuilderConstants.group);
					if (node != null  &&  !QueryBuilderParser.isEmptyGroup(node)) {
						QB_FilterKind subKind = computeFilterKind((ObjectNode)node);
						// Taking the smaller ordinal means one ONE_FILTER sub-group makes the
						// whole result ONE_FILTER.
						bestFilterKind = QB_FilterKind.values()[Math.min(bestFilterKind.ordinal(), subKind.ordinal())];
					}
				}
			}
		}
		
		QB_FilterKind groupFilterKind = QB_FilterKind.ONE_FILTER;
		if (bestFilterKind == QB_FilterKind.AFTER_PROPERTY  &&  usesOnlyAND) {
			groupFilterKind = QB_FilterKind.AFTER_PROPERTY;
		}
		
		return groupFilterKind;
	}
	
	@Override
	public String toString() {
		
		StringBuilder extra = new StringBuilder();
		if (rootFilterGroup != null) {
			extra.append(rootFilterGroup.toString());
		}
		
		// Appends the rendered filter tree, if any, to the superclass's description.
		return super.toString() + extra.toString();
	}

}

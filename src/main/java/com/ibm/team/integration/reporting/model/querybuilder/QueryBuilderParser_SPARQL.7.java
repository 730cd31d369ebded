package com.ibm.team.integration.reporting.model.querybuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Turns query builder filters into SPARQL.
 */
public class QueryBuilderParser_SPARQL extends QueryBuilderParser {
    /** Type of the configuration, if known. */
    private IMetaType configuration = null;

    /**
     * Unbound dates are coalesced to this value under "Is Not", so they fall on the "before" side
     * of the comparison and are kept.
     */
    private static String MIN_DATE = "xsd:dateTime(\"1582-10-15T00:00:00.000Z\")";
    private static String EMPTY_STRING = "\"\"";

    /**
     * The order of these constants matters: computeFilterKind combines kinds by the smallest
     * ordinal, so ONE_FILTER must stay below AFTER_PROPERTY, which must stay below USE_VALUES.
     */
    private enum FilterKind { ONE_FILTER, AFTER_PROPERTY, USE_VALUES }; // Kind of filter

    private boolean optimizeFilters = true;

    /**
     * Returns an empty string when the operator is "ignore" or not recognised. Throws
     * ModelHandleException when an exact date is not yyyy-MM-dd or a count is not an integer. A
     * null relativeDateOp compares against the start of today.
     */
    private String computeDateFilterExpression( String propertyVariable, String tzDelta, int offsetHrs, int offsetMin, String operator, String relativeDateOp, String valueStr, boolean isDateOnly) throws ModelHandleException {
        // operator values are: Is, Is Not, After, After including, Before and Before including
        // relativeDateOp values are: Today, Yesterday, Days ago, Days later, Months ago, Months later, Years ago, Years later, Exact date, No filter
        // We always compute the date values relative to the zulu time zone

        StringBuffer expr = new StringBuffer();
        // Default filter is the start of today, shifted by the time zone delta
        String currentDate = new StringBuilder("(xsd:dateTime(strbefore(xsd:string(now()),\"T\")+\"T00:00:00.000Z\")" ).append( tzDelta).append(")").toString();
        String variableDate = null;
        if(isDateOnly) {
            // Date-only values get a UTC midnight appended so they compare against the dateTime
            // bounds built below.
            variableDate = new StringBuilder("xsd:dateTime(xsd:string(").append(propertyVariable).append(")+\"T00:00:00.000Z\")").toString();
        } else {
            variableDate = propertyVariable;
        }
        int delta = 0;
        char deltaType = 'D';
        String exactFilterDate = null; // user set date
        String userSetDuration = null;
        if ( relativeDateOp != null ) {
            // Pieces needed:
            // 1) delta - Right hand side (rhs) offset from today. Rhs is always today minus/plus a duration.
            // 2) duration - The duration (deltaType + delta) that is added to the rhs, i.e. days, Months or Years.
            // 3) exactFilterDate - exact date selected plus the offset for the local timezone

            // Compute item #1
            if ( QueryBuilderConstants.filterYesterday.equals( relativeDateOp ) ) {
                // Yesterday is a one-day duration that is subtracted, because only the "later"
                // operators add.
                delta = 1;
            } else if ( QueryBuilderConstants.filterExactdate.equals( relativeDateOp ) ) {
                // Parse the exact date and shift it by the local time zone offset.
                try {
                    SimpleDateFormat dateformat = new SimpleDateFormat ("yyyy-MM-dd");
                    Date date = dateformat.parse(valueStr);
                    // place the time in the local time zone of the user
                    Calendar fixedDate = GregorianCalendar.getInstance();
                    fixedDate.setTime(date);
                    // offsetHrs and offsetMin are the negated user offset, so a user at UTC+2 has
                    // the parsed midnight moved 2 hours earlier. The result is printed below with
                    // a literal Z suffix.
                    fixedDate.add(Calendar.HOUR_OF_DAY, offsetHrs); // Add offset
                    fixedDate.add(Calendar.MINUTE, offsetMin); // Add offset
                    SimpleDateFormat printFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    exactFilterDate = new StringBuilder("xsd:dateTime(\"").append( printFormat.format(fixedDate.getTime() )).append("\")").toString();
                } catch (ParseException e) {
                    throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber");
                }
            } else if ( QueryBuilderConstants.filterAny.equals( relativeDateOp ) ) {
                // "ignore" matches none of the operator branches below, so the expression stays
                // empty and the caller adds no date filter.
                operator = "ignore"; // This is a custom operator, we apply no constraint on this value
            } else if ( QueryBuilderConstants.filterToday.equals( relativeDateOp ) ) {
                // delta == 0, no duration.
            } else {  // Arbitrary N days ago or later, months or years
                int number = 1;
                try {
                    // A count of 0 leaves delta at 0, so the filter compares against today with no
                    // duration.
                    number = Integer.parseInt(valueStr);
                } catch( NumberFormatException nfe ) {
                    throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber");
                }
                if (QueryBuilderConstants.filterDaysAgo.equals( relativeDateOp ) || QueryBuilderConstants.filterDaysLater.equals( relativeDateOp )) { // Days ago or Days later
                    delta = number;
                    deltaType = 'D';
                } else if (QueryBuilderConstants.filterMonthsAgo.equals( relativeDateOp ) || QueryBuilderConstants.filterMonthsLater.equals( relativeDateOp )) { // Months ago or Months later
                    delta = number;
                    deltaType = 'M';
                } else if (QueryBuilderConstants.filterYearsAgo.equals( relativeDateOp ) || QueryBuilderConstants.filteryearsLater.equals(relativeDateOp )) { // Years ago or Years later
                    delta = number;
                    deltaType = 'Y';
                }
            }
        }

        // Compute the #2 Duration or #3 exactFilterDate
        userSetDuration = (0==delta) ? null :  new StringBuilder("\"P").append(delta).append(deltaType).append("\"^^xsd:duration").toString();
        // No exact date and no duration means the comparison is against the start of today.
        if ( null== exactFilterDate ) {
            if (null == userSetDuration) {
                exactFilterDate = currentDate;
            } else {
                // Only the three "later" operators add the duration. Every other relative operator
                // subtracts it.
                if( QueryBuilderConstants.filterDaysLater.equals( relativeDateOp ) ||
                    QueryBuilderConstants.filterMonthsLater.equals( relativeDateOp ) ||
                    QueryBuilderConstants.filteryearsLater.equals( relativeDateOp )) {
                    exactFilterDate = new StringBuilder(  "(").append(currentDate).append("+").append(userSetDuration).append(")").toString();
                } else {
                    exactFilterDate = new StringBuilder(  "(").append(currentDate).append("-").append(userSetDuration).append(")").toString();
                }
            }
        }

        // Generate SPARQL expression comparing current date or exactFilterValue with field value
        if ( operator.equals( QueryBuilderConstants.filterIs ) ) {
            // Note: inclusive of 00:01 to 23:59 for the specified day.
            expr.append( "((").append( variableDate ).append( " >= ").append( exactFilterDate).append(") && ("). append( variableDate).
                 append(" < (").append(exactFilterDate).append("+ \"P1D\"^^xsd:duration)))");

        } else if ( operator.equals( QueryBuilderConstants.filterIsNot ) ) {
            // all values not equal to today from 00:01 to 23:59 so all values greater than today or all value less than today.
            variableDate = MessageFormat.format("COALESCE({0} , {1})", variableDate, MIN_DATE);
            // With the coalesced variable, an unbound date is strictly earlier than any filter
            // date and so matches "Is Not".
            expr.append( "((").append( variableDate ).append( " < ").append( exactFilterDate).append(") || ("). append( variableDate ).
                 append( " >= (").append( exactFilterDate ).append("+ \"P1D\"^^xsd:duration)))");

        } else if ( operator.equals( QueryBuilderConstants.filterAfter ) ) {
            // All values greater than today from 24:00
            exactFilterDate = new StringBuilder( "(" ).append( exactFilterDate ).append("+ \"P1D\"^^xsd:duration )").toString();
            // "After" starts at the beginning of the following day, so the whole filter day is
            // excluded.
            expr.append( "(").append( variableDate ).append( " >= ").append( exactFilterDate ).append(")");

        } else if ( operator.equals( QueryBuilderConstants.filterAfterIncluding ) ) {
            // All values greater than today from 00:01
            expr.append( "(").append( variableDate ).append( " >= ").append( exactFilterDate ).append(")");

        } else if ( operator.equals( QueryBuilderConstants.filterBefore ) ) {
            // All values before today starting from "yesterday" at 23:59
            expr.append( "(").append( variableDate ).append( " < ").append( exactFilterDate ).append(")");

        } else if ( operator.equals( QueryBuilderConstants.filterBeforeIncluding ) ) {
            // All values before today ending today at 23:59
            exactFilterDate = new StringBuilder( "(" ).append( exactFilterDate ).append(" + \"P1D\"^^xsd:duration)").toString();
            // "Before including" ends before the start of the following day, so the whole filter
            // day is included.
            expr.append( "(").append( variableDate ).append( " < ").append( exactFilterDate ).append( ")" );
        }

        return expr.toString();
    }


    /**
     * Builds the SPARQL filter for a date property, with an optional end date. Dates are shifted by the
     * time zone offset of the user's locale.
     *
     * @param node
     * @param propertyVariable
     * @param filterStr
     * @param varValues
     * @param valueStr
     * @param isDateOnly
     * @throws ModelHandleException
     */
    private void parseFilterDate(JsonNode node, String propertyVariable, StringBuilder filterStr, List<String> varValues, String valueStr, boolean isDateOnly) throws ModelHandleException {
        String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
        String relativeDateOp = node.get(QueryBuilderConstants.filterRelativeDateOp).textValue();
        // "Unassigned" ignores the date entirely. "Is Not" means bound and non-empty. Any other
        // operator means unbound or empty.
        if ( relativeDateOp != null && relativeDateOp.equalsIgnoreCase( QueryBuilderConstants.filterUnassigned ) ) {
            if (operator.equals(QueryBuilderConstants.filterIsNot)) {
                filterStr.append("(bound(").append(propertyVariable).append(") && str(").append(propertyVariable).append(")!= \"\")");
            }
            else{
                filterStr.append("(!bound(").append(propertyVariable).append(") || str(").append(propertyVariable).append(")= \"\")");
            }
            return;
        }
        String tzDelta = "";
        int offsetHrs = 0;
        int offsetMins = 0;
        if( getLocale() != null ) {   // local hours and duration
            // Use the JDK Calendar and TimeZone classes.
            java.util.Calendar c = new java.util.GregorianCalendar( getLocale() );
            TimeZone tz = c.getTimeZone();
            int offset = tz.getRawOffset();
            // get the "standard" offset in ms
            if ( tz.inDaylightTime( new Date() )) {
                offset += tz.getDSTSavings();  // Add the daylight saving offset
            }
            // we have the correct timezone, now compute the offset
            StringBuffer delta = new StringBuffer();
            // By computing the offset this way -ve and +ve negative numbers are handled correctly.
            offsetHrs = -(offset/1000/60/60);    // offset in milliseconds => seconds => minutes => hours
            // Unary minus binds before %, so the minutes carry the same sign as the hours. Only
            // their absolute value is printed below, and the sign goes into the " + " or " - "
            // prefix.
            offsetMins =  -(offset/1000/60) % 60; // Compute any remaining minutes
            if ( offset < 0 ) {
                delta.append(" + \"PT");
            } else {
                delta.append(" - \"PT");
            }
            // For UTC+5:30 this yields tzDelta " - \"PT5H30M\"^^xsd:duration", so the start of
            // today becomes 18:30 of the previous day in UTC.
            delta.append( new StringBuilder( String.valueOf(Math.abs(offsetHrs))).append("H").append(Math.abs(offsetMins)).append("M").append("\"^^xsd:duration").toString() );
            tzDelta = delta.toString();
        }
        String startDateFilter = computeDateFilterExpression( propertyVariable, tzDelta, offsetHrs, offsetMins, operator, relativeDateOp, valueStr, isDateOnly );
        String endDateFilter = null;

        // Check for the end date
        if ( node.get(QueryBuilderConstants.filterOperatorEnd) != null && node.get(QueryBuilderConstants.filterRelativeDateOpEnd)!=null) { // check that I have an end date
            String operatorEnd = node.get(QueryBuilderConstants.filterOperatorEnd).textValue();
            String relativeDateOpEnd = node.get(QueryBuilderConstants.filterRelativeDateOpEnd).textValue();
            String valueStrEnd = null;
            JsonNode valueEnd = node.get(QueryBuilderConstants.filterValueEnd);
            if( valueEnd != null) {
                if(valueEnd.get(0)!=null) {
                    valueStrEnd = valueEnd.get(0).textValue();
                } else {
                    valueStrEnd = valueEnd.textValue();
                }
            }
            // An end operator holding the text "null" means no end date.
            if ( !operatorEnd.equals("null")) {
                endDateFilter = computeDateFilterExpression( propertyVariable, tzDelta, offsetHrs, offsetMins, operatorEnd, relativeDateOpEnd, valueStrEnd, isDateOnly);
            }
        }

        // If the start filter is empty, nothing is appended and any end filter is dropped as well.
        if ( startDateFilter != null && startDateFilter.length() > 0 ) {
            if ( endDateFilter != null && endDateFilter.length() != 0 ) {
                filterStr.append( "((").append( startDateFilter ).append( ") && (").append( endDateFilter ).append( ")) " ); // Add the start/end filter
            } else {
                filterStr.append( startDateFilter ).append( " "); // Add the start filter
            }
        }

    }

    private void parseFilterBoolean(String propertyVariable, String valueStr, StringBuilder filterStr,
            List<String> varValues) {
        // Boolean text is compared ignoring case. A value that is neither true, false nor
        // unassigned adds no filter text but is still added to varValues.
        if(valueStr.equalsIgnoreCase(Boolean.TRUE.toString())){
            filterStr.append("xsd:boolean(").append( propertyVariable ).append(") ");
        }
        else if (valueStr.equalsIgnoreCase(Boolean.FALSE.toString())){
            filterStr.append("!xsd:boolean(").append( propertyVariable ).append(") ");

        }
        else if ( valueStr.equalsIgnoreCase( QueryBuilderConstants.filterUnassigned ) ) {
            filterStr.append("(!bound(").append(propertyVariable).
                                        append(") || str(").
                                        append(propertyVariable).append(")= \"\")");
        }

        // The value goes into varValues as a typed xsd:boolean literal in every case, including
        // "unassigned".
        varValues.add( MessageFormat.format("\"{0}\"^^xsd:boolean", escapeLiteral(valueStr)));
    }

    /**
     * Escapes the characters that would end or break a double-quoted SPARQL literal. Each
     * character is handled once, so an escaped backslash is never escaped again.
     */
    private static String escapeLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void parseFilterNumber(String propertyVariable, String valueStr, String range, JsonNode node, String xsdSchema, StringBuilder filterStr,
            List<String> varValues) throws ModelHandleException {
        String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
        boolean isFloat = false;
        if(valueStr.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned)){
            if (operator.equals(QueryBuilderConstants.filterIsNot)){
                filterStr.append("(bound(").append(propertyVariable).append(") && str(").append(propertyVariable).append(")!= \"\")");       
            }
            else{
                filterStr.append("(!bound(").append(propertyVariable).
                                            append(") || str(").
                                            append(propertyVariable).append(")= \"\")");
            }
        }
        else{
            try{
                // String.valueOf turns a null xsdSchema into "null", so no range matches and the
                // value is checked as a BigDecimal.
                if(range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("float").toString())){
                    // These parses only validate the value. The text emitted is still valueStr as
                    // given, and only the BigDecimal check trims it.
                    Float.parseFloat(valueStr);
                    isFloat = true;
                }
                else if(range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("double").toString())){
                    Double.parseDouble(valueStr);
                }
                else if(range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("integer").toString()) || range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("int").toString())){
                    Integer.parseInt(valueStr);
                }
                else if(range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("long").toString()) || range.equals(new StringBuilder(String.valueOf(xsdSchema)).append("nonNegativeInteger").toString())){
                    Long.parseLong(valueStr);
                }
                else {
                    new BigDecimal(valueStr.trim());
                }
    
            }
            catch (NumberFormatException e){
                throw new ModelHandleException("SaveQueryBuilder_InvalidFilterNumber");
            }
            // Durations are entered in minutes and stored in milliseconds
            if( "rtc_cm:timeSpent".equals( node.get(QueryBuilderConstants.id).textValue() ) ||
    			"rtc_cm:estimate".equals( node.get(QueryBuilderConstants.id).textValue() ) ||
    			"rtc_cm:correctedEstimate".equals( node.get(QueryBuilderConstants.id).textValue() ) ||
    			"rqm:estimate".equals( node.get(QueryBuilderConstants.id).textValue() ) ||
    			"rqm:timeSpent".equals( node.get(QueryBuilderConstants.id).textValue() )) {

    			// These properties are entered in minutes and compared in milliseconds, so 5
    			// becomes 300000. The value must parse as an int here, even when the range allowed
    			// a decimal.
    			int timeInMin = Integer.parseInt(valueStr);
    			valueStr = Integer.toString(timeInMin*60000);
    		}	
            String sparqlOp = null;
            if ( operator.equals( QueryBuilderConstants.filterIs ) ) {
                sparqlOp = "=";
    
            } else if ( operator.equals( QueryBuilderConstants.filterIsNot ) ) {
                // Coalescing to an empty string makes an unbound number compare unequal, so it
                // matches "Is Not".
                propertyVariable = MessageFormat.format("COALESCE({0} , {1})", propertyVariable, EMPTY_STRING);
                sparqlOp = "!=";
    
            } else if ( operator.equals( QueryBuilderConstants.filterGreaterThan ) ) {
                sparqlOp = ">";
    
            } else if ( operator.equals( QueryBuilderConstants.filterGreaterThanOrEquals ) ) {
                sparqlOp = ">=";
    
            } else if ( operator.equals( QueryBuilderConstants.filterLessThan) ) {
                sparqlOp = "<";
    
            } else if ( operator.equals( QueryBuilderConstants.filterLessThanOrEquals ) ) {
                sparqlOp = "<=";
            }
    
            // An unrecognised operator adds no filter text, but the value is still added to
            // varValues.
            if ( sparqlOp != null ) {
                filterStr.append( propertyVariable ).append( " ").append( sparqlOp ).append( " ").append( valueStr ).append( " ");
            }
        }

        // Float ranges go into varValues as typed xsd:float literals. All other numbers are added
        // as raw text.
        if(isFloat){
            varValues.add( MessageFormat.format("\"{0}\"^^xsd:float", valueStr));
        }
        else {
            varValues.add( valueStr);
        }
        
    }

    private void appendNewline(StringBuilder sparqlStr, int numSpaces) {
        sparqlStr.append(QueryBuilderConstants.newLine);
        for (int i = 0; i < numSpaces; i++){
            sparqlStr.append(" ");
        }
    }

    /**
     * Must be filled in before getApplicationForCompactRendering is first called.
     */
    private static Set<String> compactRenderingAppIds;

    private String getApplicationForCompactRendering(final IMetaType metaType) {

        String applicationId = metaType.getMetaModel().getURI();
        int nsIndex = applicationId.indexOf("/ns/");
        int cmIndex = applicationId.indexOf("/cm/");
        int rmIndex = applicationId.indexOf("/rm/");
        int rqmIndex = applicationId.indexOf("/rqm/");

        // "/ns/" takes precedence, and its segment follows it. "/cm/" and "/rm/" keep their own
        // letters, so ".../cm/x" gives "cm". "/rqm/" skips two characters, so ".../rqm/x" gives
        // "qm". A match at index 0 is ignored.
        if (nsIndex > 0) {
            applicationId = applicationId.substring(nsIndex + 4);
        } else if (cmIndex > 0) {
            applicationId = applicationId.substring(cmIndex + 1);
        } else if (rmIndex > 0) {
            applicationId = applicationId.substring(rmIndex + 1);
        } else if (rqmIndex > 0) {
            applicationId = applicationId.substring(rqmIndex + 2);
        }

        // the application id ends with either a / or a #

        int index = applicationId.indexOf('/');
        if (index > 0) {
            applicationId = applicationId.substring(0, index);
        }
        index = applicationId.indexOf('#');
        if (index > 0) {
            applicationId = applicationId.substring(0, index);
        }
        applicationId = applicationId.toLowerCase(Locale.ENGLISH);
        // A "config" id is kept only for the configuration type or its subtypes. Otherwise the
        // result is null.
        if( applicationId.equals("config") ) {
            // the configuration uris can be from the config domain or from the application, we are only
            // allowed to abbreviate the uri for concrete config domains (it would be incorrect for the app uri), for
            // contributions it is both cases!
            if( this.configuration == null || !(metaType.equals(this.configuration) || metaType.getAllSuperTypes().contains(this.configuration)) ) {
                applicationId = null;
            }
        }

        return compactRenderingAppIds.contains(applicationId) ? applicationId : null;
    }

    /*
     * Decides how the filters of a group are rendered: as one FILTER, as filters placed after the
     * property patterns, or as VALUES. A group uses VALUES only if all its nested groups allow it, it
     * uses only AND, all its filters compare for equality and all its expressions are simple.
     */
    private FilterKind computeFilterKind(ObjectNode filterGroup, Group rootPathGroup) throws ModelHandleException {

        // With optimization off, every group is rendered as a single FILTER.
        if(! optimizeFilters) return FilterKind.ONE_FILTER;
        // Start at AFTER_PROPERTY. Nested groups can only lower the kind through the minimum
        // below, never raise it.
        FilterKind bestFilterKind = FilterKind.AFTER_PROPERTY;
        boolean usesOnlyAND = true;
        boolean usesEqualOnly = true;
        boolean usesSimpleExpr= true;

        // Individual Filter Groups & overall group operation
        String operation = filterGroup.get(QueryBuilderConstants.operation).textValue();
        // check that the group contains only && to construct the filter candidate list.
        if ( operation.equals( QueryBuilderConstants.OR ) || operation.equals(QueryBuilderConstants.OR_NOT) || operation.equals(QueryBuilderConstants.AND_NOT) ) {
            usesOnlyAND = false;
        }

        // loop over the filters and nested groups to compute the best kind
        JsonNode filtersAndGroups = filterGroup.get(QueryBuilderConstants.filtersAndGroups);

        if(filtersAndGroups != null ) {
            int numberOfFiltersGroups = filtersAndGroups.size();

            for ( int i=0; i<numberOfFiltersGroups; i++ ) {
                // Handle recursively the nested filter groups
                JsonNode node = filtersAndGroups.get(i).get( QueryBuilderConstants.filter );
                if ( node == null ) {
                    node = filtersAndGroups.get(i).get(QueryBuilderConstants.group);
                    // Missing or empty nested groups are skipped and do not lower the kind.
                    if ( node == null || isEmptyGroup(node)) continue;
                    FilterKind subKind = computeFilterKind( (ObjectNode)node, rootPathGroup);
                    // Takes the more restrictive of the two kinds by ordinal, so one nested group
                    // that needs ONE_FILTER forces the whole group to ONE_FILTER.
                    bestFilterKind  = FilterKind.values()[  Math.min( bestFilterKind.ordinal(), subKind.ordinal()) ];
                    continue;
                }

                String domainId = node.get(QueryBuilderConstants.domain).textValue();
                String domainLabel = getFilterDomainLabel(node);

                IMetaType metaType = getMetaType(domainId, metamodelManager);

                // A filter on an optional resource cannot be a simple expression.
                List<Resource> resources = rootPathGroup.findResource(domainId, domainLabel);
                if(resources != null){
                	for (Resource resource : resources) {
                		if(resource.isOptional()){
                			usesSimpleExpr = false;
                		}
                	}
                }

                String propertyId = node.get(QueryBuilderConstants.id).textValue();
                // With no matching property, the range checks are skipped and the filter is judged
                // only by its values and operator.
                IMetaProperty metaProperty = metaType.getPropertyForShortId(propertyId, null);

                if ( metaProperty != null ) {
                    String range = metaProperty.getTypeURI();
                    // Date, dateTime and boolean filters are not simple expressions
                    if ( range.equals("http://www.w3.org/2001/XMLSchema#date") ||
                         range.equals("http://www.w3.org/2001/XMLSchema#dateTime") ||
                         range.equals("http://www.w3.org/2001/XMLSchema#boolean")) {
                        usesSimpleExpr = false;
                    }
                }

                // Handle the case where there is no filter (is set to Take any value or unassigned)
                String filterValue = null;
                JsonNode values = node.get(QueryBuilderConstants.filterValue);
                String valueStr = "";
                if ( values != null ) {
                    if( values.get(0)!=null) {  // Getting the first value checks whether this is a multiple value filter
                        valueStr = values.get(0).textValue();
                        // Handle the multiple value cases
                        int valueSize = values.size();
                        for (int j=0; j<valueSize; j++) {
                            filterValue = values.get(j).textValue();
                            // Any "unassigned" entry in a multi-value filter replaces valueStr,
                            // which then marks the group as not equality-only.
                            if( filterValue.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned ) ) {
                                valueStr = filterValue;
                            } else {
                                // An enumeration literal inlined into a URI constant is not a simple expression.
                                if(filterValue.startsWith( QueryBuilderConstants.EnumerationRegex) ) {
                                    usesSimpleExpr = false;
                                }
                            }
                        }
                    } else {
                        valueStr = values.textValue();
                    }
                }


                // Compute the operator
                JsonNode filterOpNode = node.get(QueryBuilderConstants.filterOperator);
                // A filter without an operator is treated as "Is".
                String filterOp = filterOpNode!=null ? filterOpNode.textValue() : QueryBuilderConstants.filterIs;

                // compute if we can "join"
                if ( ( filterOp.equals( QueryBuilderConstants.filterIs)  ||
                       filterOp.equals( QueryBuilderConstants.filterIsAnyOf) ||
                       filterOp.equals( QueryBuilderConstants.filterIsInSubtree)
                     ) &&
                     ( ! valueStr.equalsIgnoreCase( QueryBuilderConstants.filterUnassigned )) ) {
                    // Equality filter on an assigned value: can still be joined
                } else {
                    usesEqualOnly = false;
                }

                // Special cases that are not simple expressions
                if(metaProperty != null){
                    String range = metaProperty.getTypeURI();
                    // String equality and person-valued properties are not simple expressions.
                    if( ( range.equals("http://www.w3.org/2001/XMLSchema#string") && filterOp.equals( QueryBuilderConstants.filterIs) )||
                    	 range.equals( FOAF.Person.getURI() )  ){
                        usesSimpleExpr = false;
                    }
                }
            }
        }

        // Compute the best for the group based on the individual filter
        FilterKind groupFilterKind = FilterKind.ONE_FILTER;
        // OR, OR NOT and AND NOT always give ONE_FILTER. With only AND, the result is at least
        // AFTER_PROPERTY.
        if ( bestFilterKind == FilterKind.USE_VALUES && usesOnlyAND && usesEqualOnly && usesSimpleExpr ) {
            groupFilterKind = FilterKind.USE_VALUES;
        } else if ( ( bestFilterKind == FilterKind.USE_VALUES || bestFilterKind == FilterKind.AFTER_PROPERTY) && usesOnlyAND ) {
            groupFilterKind = FilterKind.AFTER_PROPERTY;
        }
        return groupFilterKind;
    }

}

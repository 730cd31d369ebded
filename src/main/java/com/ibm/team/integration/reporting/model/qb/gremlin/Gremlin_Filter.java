/*
 * Turns the query builder's filter tree into Gremlin traversal text, using Groovy closures where a
 * built-in step is not enough. doGenerateQuery hands the root group to generateFilterGroup, which
 * nests and()/or() steps and calls formatFilter for each property filter. formatFilter picks a
 * formatter by filter type: date, enum or user, number, or string. Those rely on
 * computeDateFilterExpression, escapeLiteral and createContainsFilterExpression. The inline state,
 * read from this filter or from the property filter depending on the method, decides whether a
 * select() prefix, an is() wrapper and blank-value clauses are emitted.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.qb.QB_Constant;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_Filter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gremlin implementation of the generic filter.
 * 
 */
public class Gremlin_Filter extends QB_Filter
{
    /**
     * Millisecond units that turn date-filter durations into offsets; each constant below is built
     * from the one declared before it.
     */
    private static long msSecond = 1000L;

    private static long msMinute = msSecond * 60L;

    private static long msHour = msMinute * 60L;

    private static long msDay = msHour * 24L;

    /**
     * A month is a fixed 31 days, so month durations ignore real calendar lengths.
     */
    private static long msMonth = msDay * 31L;

    /**
     * A year is a fixed 365 days; leap days are not counted.
     */
    private static long msYear = msDay * 365L;

    public Gremlin_Filter( QB_GlobalData globalData )
    {
        super( globalData );
    }

    /**************************************************************************
     * doGenerateQuery
     * 
     **************************************************************************/
    @Override
    public void doGenerateQuery( StringBuilder query, int indent )
    {
        // Nothing is written here for an inline filter.
        if ( !inline() )
        {
            QB_Filter.GroupFilter rootGroup = getRootFilterGroup();
            // An absent or empty root group produces no text at all, not even the trailing period.
            if ( rootGroup != null && rootGroup.getMembers().size() > 0 )
            {
                generateFilterGroup( rootGroup, query, indent );
                // The trailing period lets the next traversal step be chained after the filter
                // block.
                query.append( '.' );
            }
        }
    }

    /**************************************************************************
     * generateFilterGroup
     * 
     **************************************************************************/
    private void generateFilterGroup( QB_Filter.GroupFilter group, StringBuilder query, int indent )
    {
        // Emits one group recursively. Several members become an and(...) or or(...) step whose
        // arguments are the members, each on its own line one indent deeper. A single member is
        // written bare, with no wrapper.
        List<QB_Filter.Filter> members = group.getMembers();
        if ( members.size() > 1 )
        {
            appendNewline( query, indent );
            // indent is a parameter copy, so the increment only reaches this call and the nested
            // calls; the decrement below restores it for the closing parenthesis.
            query.append( group.isOrGroup() ? "or(" : "and(" );
            indent++;
        }

        String groupSeparator = ",";
        for ( int mIndex = 0; mIndex < members.size(); mIndex++ )
        {
            // The text built so far goes through Gremlin_Utils.removeLastPeriod before each comma,
            // so the comma follows the previous argument directly.
            if ( mIndex > 0 )
            {
                Gremlin_Utils.removeLastPeriod( query );
                query.append( groupSeparator );
            }

            QB_Filter.Filter filter = members.get( mIndex );
            // Nested groups recurse at the current indent, so a group inside an and(...) gets its
            // own wrapper one level further in.
            if ( filter instanceof QB_Filter.GroupFilter )
            {
                generateFilterGroup( (QB_Filter.GroupFilter) filter, query, indent );
            }
            else
            {
                // The one-argument formatFilter is used, so each member carries its own
                // select(...) prefix when the property filter is not inline.
                String propertyFilter = formatFilter( (QB_Filter.PropertyFilter) filter );
                // A null result is skipped without a newline, while an empty string still gets its
                // own line.
                if ( propertyFilter != null )
                {
                    appendNewline( query, indent + 1 );
                    query.append( propertyFilter );
                }
            }
        }

        // Closing mirrors the opening test, because only a multi-member group was given a wrapper.
        // Its last argument passes through removeLastPeriod, and the parenthesis goes on its own
        // line at the outer indent.
        if ( members.size() > 1 )
        {
            Gremlin_Utils.removeLastPeriod( query );
            indent--;
            appendNewline( query, indent );
            query.append( ')' );
        }
    }

    /**************************************************************************
     * formatFilter
     * 
     **************************************************************************/
    @Override
    public String formatFilter( QB_Filter.PropertyFilter propertyFilter )
    {
        // Delegates with filterOnly false, so this form always adds the select(...) prefix for a
        // non-inline property filter.
        return formatFilter( propertyFilter, false );
    }

    /**************************************************************************
     * formatFilter
     * 
     * @param filterOnly If this is true, don't include a 'select' or 'is()'
     *            expression
     **************************************************************************/
    public String formatFilter( QB_Filter.PropertyFilter propertyFilter, boolean filterOnly )
    {
        // Builds one property filter's text: an optional select(variable). prefix, then a
        // predicate chosen first by operator (Assigned, NotAssigned) and then by filter type. A
        // type not handled below leaves only the prefix, or an empty string.
        StringBuilder filterStr = new StringBuilder();

        QB_Variable filterVar = propertyFilter.getVariable();
        QB_Filter.QB_FilterType filterType = propertyFilter.getFilterType();
        QB_Filter.QB_FilterOp operator = propertyFilter.getOperator();
        IMetaProperty property = propertyFilter.getProperty();
        List<QB_Constant> values = propertyFilter.getFilterValues();
        // Blank-tolerant output is requested only for a non-inline filter whose resource is
        // Optional; a blank value then passes as well as a matching one.
        boolean checkForBlankValue = !propertyFilter.inline()
                && propertyFilter.getResource().getExpressionType() == QB_Expression.QB_ExpressionType.Optional;

        // filterOnly drops the select step, leaving just the predicate.
        if ( !propertyFilter.inline() && !filterOnly)
        {
            filterStr.append( "select(" ).append( filterVar ).append( ")." );
        }

        // Assigned and NotAssigned are tested before the type, so they apply to every type, treat
        // the empty string as the unassigned value and never read the filter values.
        if ( operator == QB_Filter.QB_FilterOp.Assigned )
        {
            filterStr.append( "not(is(\"\"))" );
        }
        else if ( operator == QB_Filter.QB_FilterOp.NotAssigned )
        {
            filterStr.append( "is(\"\")" );
        }
        else if ( filterType == QB_Filter.QB_FilterType.Boolean )
        {
            // Inline booleans emit only the first value. Otherwise that value is wrapped in is(),
            // and for an Optional resource it is also or'ed with is(""). With a variable printing
            // as v and a value printing as true, the result is select(v).or(is(""), is(true)). An
            // empty value list makes get(0) throw IndexOutOfBoundsException.
            if ( propertyFilter.inline() )
            {
                filterStr.append( values.get( 0 ) );
            }
            else if ( checkForBlankValue )
            {
                filterStr.append( "or(is(\"\"), is(" ).append( values.get( 0 ) ).append( "))" );
            }
            else
            {
                filterStr.append( "is(" ).append( values.get( 0 ) ).append( ')' );
            }
        }
        else if ( filterType == QB_Filter.QB_FilterType.Date )
        {
            // Dates and numbers receive the blank flag, while enums and users receive filterOnly,
            // because formatEnumOrUserFilter builds its own is() wrapper.
            String dateFilter = formatDateFilter( propertyFilter, checkForBlankValue );
            if ( dateFilter != null && dateFilter.length() > 0 )
            {
                filterStr.append( dateFilter );
            }
        }
        else if ( filterType == QB_Filter.QB_FilterType.Enum || filterType == QB_Filter.QB_FilterType.User )
        {
            String enumFilter = formatEnumOrUserFilter( propertyFilter, filterOnly );
            if ( enumFilter != null && enumFilter.length() > 0 )
            {
                filterStr.append( enumFilter );
            }
        }
        else if ( filterType == QB_Filter.QB_FilterType.Double || filterType == QB_Filter.QB_FilterType.Float
                || filterType == QB_Filter.QB_FilterType.Integer || filterType == QB_Filter.QB_FilterType.Long )
        {
            String numberFilter = formatNumberFilter( propertyFilter, checkForBlankValue );
            if ( numberFilter != null && numberFilter.length() > 0 )
            {
                filterStr.append( numberFilter );
            }
        }
        else if ( filterType == QB_Filter.QB_FilterType.String )
        {
            // The property's multi-value separator, possibly null, tells formatStringFilter
            // whether a stored string holds several entries.
            String multiValueSeparator = property.getMultiValueStringSeparator();
            String stringFilter = formatStringFilter( propertyFilter, multiValueSeparator, checkForBlankValue );
            if ( stringFilter != null && stringFilter.length() > 0 )
            {
                filterStr.append( stringFilter );
            }
        }
        else if ( filterType == QB_Filter.QB_FilterType.Uri )
        {
            // A Uri filter compares the variable with the first value as variable=value or
            // variable!=value; every operator except NE yields =.
            String operatorStr = operator == QB_Filter.QB_FilterOp.NE ? "!=" : "=";
            QB_Constant oneValue = values.get( 0 );
            filterStr.append( filterVar ).append( operatorStr ).append( oneValue );
        }

        return filterStr.toString();
    }

    /**************************************************************************
     * formatDateFilter
     * 
     **************************************************************************/
    private String formatDateFilter( QB_Filter.PropertyFilter propertyFilter, boolean checkForBlankValue )
    {
        // Wraps one or two date bounds in a single filter{} closure. With no values the result is
        // empty, and values after the second are ignored.
        StringBuilder filterStr = new StringBuilder();

        QB_Variable filterVar = propertyFilter.getVariable();
        QB_Filter.QB_FilterOp operator = propertyFilter.getOperator();
        List<QB_Constant> values = propertyFilter.getFilterValues();

        if ( values.size() > 0 )
        {
            // Only the first bound declares propDate, and the second is joined to it with &&. Both
            // conditions therefore test the same shifted timestamp under the same operator.
            String startDateFilter = computeDateFilterExpression( filterVar, operator, values.get( 0 ), true );
            String endDateFilter = null;

            if ( values.size() > 1 )
            {
                endDateFilter = computeDateFilterExpression( filterVar, operator, values.get( 1 ), false );
            }

            if ( startDateFilter != null && startDateFilter.length() > 0 )
            {
                // The blank form lets an empty property pass before the date test and opens two
                // braces, so filterEnd closes both. One EQ bound gives filter{ propDate =
                // it.get().getTime() +0; (propDate >= X &&  propDate < Y) }.
                String filterStart = checkForBlankValue ? "filter{ it.get() == \"\" || it.with {" : "filter{ ";
                String filterEnd = checkForBlankValue ? " } }" : " }";
                if ( endDateFilter == null || endDateFilter.length() == 0 )
                {
                    filterStr.append( filterStart ).append( startDateFilter ).append( filterEnd );
                }
                else
                {
                    filterStr.append( filterStart ).append( startDateFilter ).append( " && " ).append( endDateFilter )
                            .append( filterEnd );
                }
            }
        }

        return filterStr.toString();
    }

    /**************************************************************************
     * computeDateFilterExpression
     * 
     **************************************************************************/
    private String computeDateFilterExpression( QB_Variable filterVar, QB_Filter.QB_FilterOp operator,
            QB_Constant filterValue, boolean firstDate )
    {
        // Produces Groovy text for one date bound: an optional propDate assignment, then a
        // comparison of propDate against millisecond boundaries computed from a base date and a
        // duration window.
        StringBuffer expr = new StringBuffer();

        QB_Filter.DateFilterParams dateParams = parseDateFilterValue( filterValue );

        // tzDelta must be at least six characters shaped like +HH:MM. The sign is copied into the
        // generated text, and the hours and minutes become milliseconds: "+05:30" gives 5*3600000
        // + 30*60000 = 19800000. A shorter string throws StringIndexOutOfBoundsException, and
        // non-digits throw NumberFormatException.
        String tzSign = dateParams.tzDelta.substring( 0, 1 );
        long tzHour = Long.parseLong( dateParams.tzDelta.substring( 1, 3 ) );
        long tzMin = Long.parseLong( dateParams.tzDelta.substring( 4, 6 ) );
        long tzDelta = tzHour * msHour + tzMin * msMinute;

        // The base date is today's midnight in GMT when the fixed date equals filterToday.
        // Otherwise the fixed date is parsed as yyyy-MM-dd at GMT midnight.
        boolean basedOnTodaysDate = QueryBuilderConstants.filterToday.equals( dateParams.fixedDate );
        long currentDate = 0L;
        if ( basedOnTodaysDate )
        {
            Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
            calendar.set( Calendar.HOUR_OF_DAY, 0 );
            calendar.set( Calendar.MINUTE, 0 );
            calendar.set( Calendar.SECOND, 0 );
            calendar.set( Calendar.MILLISECOND, 0 );
            currentDate = calendar.getTimeInMillis();
        }
        else
        {
            try
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
                dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
                Date fixedDate = dateFormat.parse( dateParams.fixedDate );
                currentDate = fixedDate.getTime();
            }
            catch ( ParseException e )
            {
                // An unparseable fixed date falls back to 0, the epoch, rather than failing.
                currentDate = 0L;
            }
        }

        // The property instant is moved by the signed zone offset before being compared with the
        // GMT-midnight boundaries. With "+05:30" the text is propDate = it.get().getTime()
        // +19800000;.
        String variableDate = new StringBuilder( "propDate = it.get().getTime() " ).append( tzSign ).append( tzDelta )
                .append( "; " ).toString();

        // A duration is a count followed by one unit letter, D, M or Y, and one is subtracted from
        // the count. "1D" gives 0, and "3D" gives 2*86400000 = 172800000. Any other unit letter,
        // or a null duration, leaves 0.
        long minDuration = 0L;
        if ( dateParams.minDuration != null )
        {
            int lastCharIndex = dateParams.minDuration.length() - 1;
            char durationUnit = dateParams.minDuration.charAt( lastCharIndex );
            long duration = Long.parseLong( dateParams.minDuration.substring( 0, lastCharIndex ) ) - 1L;

            switch ( durationUnit )
            {
                case 'D':
                    minDuration = duration * msDay;
                    break;

                case 'M':
                    minDuration = duration * msMonth;
                    break;

                case 'Y':
                    minDuration = duration * msYear;
                    break;
            }
        }

        // Computed exactly like minDuration. When it is larger, oldestDate ends up earlier than
        // newestDate.
        long maxDuration = 0L;
        if ( dateParams.maxDuration != null )
        {
            int lastCharIndex = dateParams.maxDuration.length() - 1;
            char durationUnit = dateParams.maxDuration.charAt( lastCharIndex );
            long duration = Long.parseLong( dateParams.maxDuration.substring( 0, lastCharIndex ) ) - 1L;

            switch ( durationUnit )
            {
                case 'D':
                    maxDuration = duration * msDay;
                    break;

                case 'M':
                    maxDuration = duration * msMonth;
                    break;

                case 'Y':
                    maxDuration = duration * msYear;
                    break;
            }
        }

        // The two bounds form a window before the base date. Today with min "1D" and max "8D"
        // gives newestDate = today's midnight and oldestDate = that midnight minus 604800000 ms,
        // seven days.
        long newestDate = currentDate - minDuration;
        long oldestDate = currentDate - maxDuration;

        // The second bound relies on the assignment emitted with the first one earlier in the same
        // closure.
        if ( firstDate )
        {
            expr.append( variableDate );
        }

        // EQ keeps oldestDate <= propDate < newestDate, and NE is its complement; with the window
        // above, EQ matches the seven days before today.
        if ( operator == QB_Filter.QB_FilterOp.EQ )
        {
            expr.append( "(" ).append( "propDate >= " ).append( oldestDate ).append( " && " )
                    .append( " propDate < " ).append( newestDate ).append( ")" );
        }
        else if ( operator == QB_Filter.QB_FilterOp.NE )
        {
            expr.append( "(" ).append( "propDate < " ).append( oldestDate ).append( " || " )
                    .append( "propDate >= " ).append( newestDate ).append( ")" );
        }
        else if ( operator == QB_Filter.QB_FilterOp.After )
        {
            // After and BeforeIncluding compare against newestDate, while AfterIncluding and
            // Before compare against oldestDate. Any other operator appends no comparison, leaving
            // at most the assignment.
            expr.append( "propDate >=" ).append( newestDate );
        }
        else if ( operator == QB_Filter.QB_FilterOp.AfterIncluding )
        {
            expr.append( "propDate >=" ).append( oldestDate );
        }
        else if ( operator == QB_Filter.QB_FilterOp.Before )
        {
            expr.append( "propDate <" ).append( oldestDate );
        }
        else if ( operator == QB_Filter.QB_FilterOp.BeforeIncluding )
        {
            expr.append( "propDate <" ).append( newestDate );
        }

        return expr.toString();
    }

    /**************************************************************************
     * formatEnumOrUserFilter
     * 
     **************************************************************************/
    private String formatEnumOrUserFilter( QB_Filter.PropertyFilter propertyFilter, boolean filterOnly )
    {
        StringBuilder filterStr = new StringBuilder();

        // The values are copied, so appending the blank constant below leaves the property
        // filter's own list unchanged.
        List<QB_Constant> values = new ArrayList<QB_Constant>( propertyFilter.getFilterValues() );
        // Both inline tests in this method read this filter's inline(), not the property filter's
        // as the Boolean branch of formatFilter does.
        boolean operatorIsNot = propertyFilter.operatorIsNegative();

        // With the is() wrapper, the blank constant makes a positive filter also match blank
        // properties and a negated not(is(...)) also exclude them. The list then holds at least
        // two entries, so within() is always used on this path, e.g. not(is(within(A, B, followed
        // by the blank constant))).
        if ( !inline() && !filterOnly)
        {
            if ( operatorIsNot )
            {
                filterStr.append( "not(" );
            }

            filterStr.append( "is(" );

            // If this is a multi-valued enum with blanks ... treat the blanks
            // like any other value
            QB_Constant blank = createAbstractionInstance( QB_Constant.class );
            blank.initialize( "" );
            values.add( blank );
        }

        // Inline or filterOnly output keeps only the listed values: one value is written bare,
        // several as within(a, b).
        int valueSize = values.size();

        if ( valueSize > 1 )
        {
            filterStr.append( "within(" );
        }

        for ( int vIndex = 0; vIndex < valueSize; vIndex++ )
        {
            QB_Constant oneValue = values.get( vIndex );
            if ( vIndex > 0 )
            {
                filterStr.append( ", " );
            }
            filterStr.append( oneValue );
        }

        if ( valueSize > 1 )
        {
            filterStr.append( ')' );
        }

        // Closes is( and, for a negated operator, the enclosing not(, matching the openings above.
        if ( !inline() && !filterOnly )
        {
            filterStr.append( ')' );

            if ( operatorIsNot )
            {
                filterStr.append( ')' );
            }
        }

        return filterStr.toString();
    }

    /**************************************************************************
     * formatNumberFilter
     * 
     **************************************************************************/
    private String formatNumberFilter( QB_Filter.PropertyFilter propertyFilter, boolean checkForBlankValue )
    {
        // Maps the comparison operator to both a Gremlin predicate name and a Groovy operator,
        // then emits one of three forms. An unmapped operator, or anything other than exactly one
        // value, gives an empty string.
        StringBuilder filterStr = new StringBuilder();

        List<QB_Constant> values = propertyFilter.getFilterValues();
        QB_Filter.QB_FilterOp operator = propertyFilter.getOperator();

        String method = null;
        String javaOp = null;
        if ( operator == QB_Filter.QB_FilterOp.EQ )
        {
            method = "eq(";
            javaOp = "==";
        }
        else if ( operator == QB_Filter.QB_FilterOp.NE )
        {
            method = "neq(";
            javaOp = "!=";
        }
        else if ( operator == QB_Filter.QB_FilterOp.GT )
        {
            method = "gt(";
            javaOp = ">";
        }
        else if ( operator == QB_Filter.QB_FilterOp.GE )
        {
            method = "gte(";
            javaOp = ">=";
        }
        else if ( operator == QB_Filter.QB_FilterOp.LT )
        {
            method = "lt(";
            javaOp = "<";
        }
        else if ( operator == QB_Filter.QB_FilterOp.LE )
        {
            method = "lte(";
            javaOp = "<=";
        }

        if ( method != null && values.size() == 1 )
        {
            QB_Constant oneValue = values.get( 0 );

            // Inline output is the bare predicate, such as gt(5); this tests this filter's
            // inline(), as formatEnumOrUserFilter does.
            if ( inline() )
            {
                filterStr.append( method ).append( oneValue ).append( ')' );
            }
            else if ( checkForBlankValue )
            {
                // Non-inline output treats the property as an array and compares its first
                // element. The Optional form lets a null, empty or blank property pass; the plain
                // form needs a non-blank first element. GE 10 gives filter{ num = it.get(); num !=
                // null && num.length > 0 && num[0] != "" && num[0] >= 10 }.
                filterStr
                        .append( "filter{ num = it.get(); num == null || num.length == 0 || num[0] == \"\" || num[0] " )
                        .append( javaOp ).append( ' ' ).append( oneValue ).append( " }" );
            }
            else
            {
                filterStr
                        .append( "filter{ num = it.get(); num != null && num.length > 0 && num[0] != \"\" && num[0] " )
                        .append( javaOp ).append( ' ' ).append( oneValue ).append( " }" );
            }
        }

        return filterStr.toString();
    }

    /**************************************************************************
     * formatStringFilter
     * 
     **************************************************************************/
    private String formatStringFilter( QB_Filter.PropertyFilter propertyFilter, String multiValueSeparator,
            boolean checkForBlankValue )
    {
        // Builds one closure per value and joins several with or(...) for positive operators or
        // and(...) for negated ones, so a negated filter must reject every value. Arguments are
        // separated by a comma and a newline at indent 2.
        StringBuilder filterStr = new StringBuilder();

        // Falls back to English case folding when no locale is set.
        Locale locale = getLocale() != null ? getLocale() : Locale.ENGLISH;
        List<QB_Constant> values = propertyFilter.getFilterValues();
        QB_Filter.QB_FilterOp operator = propertyFilter.getOperator();
        boolean operatorIsNot = propertyFilter.operatorIsNegative();

        int valueSize = values.size();

        if ( valueSize > 1 )
        {
             filterStr.append( operatorIsNot ? "and(" : "or(" );
        }

        for ( int vIndex = 0; vIndex < valueSize; vIndex++ )
        {
            QB_Constant oneValue = values.get( vIndex );
            // The raw value must be a String, or the cast throws ClassCastException. It is escaped
            // before any lower-casing so it can sit inside the double-quoted literals below.
            String valueStr = escapeLiteral( (String) oneValue.getRawValue() );

            if ( vIndex > 0 )
            {
                filterStr.append( ',' );
                appendNewline( filterStr, 2 );
            }

            // checkBlank is the Optional clause that lets an empty property pass; the NE branches
            // never add it.
            String checkBlank = checkForBlankValue ? "it.get().equals(\"\") || " : "";

            // Contains is delegated so a value with wildcards can become a regular expression.
            // Apart from EQ and NE without a separator, every branch lower-cases both the property
            // and the value.
            if ( operator == QB_Filter.QB_FilterOp.Contains )
            {
                filterStr.append( createContainsFilterExpression( propertyFilter.getVariable(), valueStr, locale, checkForBlankValue ) );
            }
            else if ( operator == QB_Filter.QB_FilterOp.NotContains )
            {
                filterStr.append( "filter{ " ).append( checkBlank ).append( "it.get().toLowerCase().indexOf(\"" )
                        .append( valueStr.toLowerCase( locale ) ).append( "\") < 0 }" );
            }
            else if ( operator == QB_Filter.QB_FilterOp.StartsWith )
            {
                // With a separator, a later entry also matches when the separator directly
                // precedes the value: with "," and "ab", the string "x,abc" matches through
                // indexOf(",ab").
                filterStr.append( "filter{ lcString = it.get().toLowerCase(); " ).append( checkBlank ).append( "lcString.startsWith(\"" )
                        .append( valueStr.toLowerCase( locale ) ).append( "\") " );

                if ( multiValueSeparator != null )
                {
                    filterStr.append( "|| lcString.indexOf(\"" ).append( multiValueSeparator )
                            .append( valueStr.toLowerCase( locale ) ).append( "\") >= 0 " );
                }
                filterStr.append( '}' );
            }
            else if ( operator == QB_Filter.QB_FilterOp.EndsWith )
            {
                // Mirrors StartsWith: the value followed by the separator marks a non-final entry
                // ending in the value, so with "," and "ab" the string "cab,x" matches.
                filterStr.append( "filter{ lcString = it.get().toLowerCase(); " ).append( checkBlank ).append( "lcString.endsWith(\"" )
                        .append( valueStr.toLowerCase( locale ) ).append( "\") " );

                if ( multiValueSeparator != null )
                {
                    filterStr.append( "|| lcString.indexOf(\"" ).append( valueStr.toLowerCase( locale ) )
                            .append( multiValueSeparator ).append( "\") >= 0 " );
                }

                filterStr.append( '}' );
            }
            else if ( operator == QB_Filter.QB_FilterOp.EQ )
            {
                // Without a separator, EQ is a case-sensitive whole-string equality. With one, the
                // value must be a whole entry: the entire string, the first, a middle or the last
                // entry. With "," and "b", the strings "b", "b,c", "a,b,c" and "a,b" match, while
                // "ab,c" does not.
                if ( multiValueSeparator == null )
                {
                    filterStr.append( "filter{ " ).append( checkBlank ).append( "it.get().equals(\"" ).append( valueStr )
                            .append( "\") }" );
                }
                else
                {
                    filterStr.append( "filter{ lcString = it.get().toLowerCase(); " ).append( checkBlank );
                    filterStr.append( "lcString.equals(\"" ).append( valueStr.toLowerCase( locale ) ).append( "\") " );
                    filterStr.append( "|| lcString.startsWith(\"" ).append( valueStr.toLowerCase( locale ) )
                            .append( multiValueSeparator ).append( "\") " );
                    filterStr.append( "|| lcString.indexOf(\"" ).append( multiValueSeparator )
                            .append( valueStr.toLowerCase( locale ) ).append( multiValueSeparator )
                            .append( "\") > 0 " );
                    filterStr.append( "|| lcString.endsWith(\"" ).append( multiValueSeparator )
                            .append( valueStr.toLowerCase( locale ) ).append( "\") " );
                    filterStr.append( '}' );
                }
            }
            else if ( operator == QB_Filter.QB_FilterOp.NE )
            {
                // NE negates each EQ clause and joins them with &&, so with "," and "b" it rejects
                // "b", "b,c", "a,b,c" and "a,b". The form without a separator stays
                // case-sensitive.
                if ( multiValueSeparator == null )
                {
                    filterStr.append( "filter{ !it.get().equals(\"" ).append( valueStr ).append( "\") }" );
                }
                else
                {
                    filterStr.append( "filter{ lcString = it.get().toLowerCase(); !lcString.equals(\"" )
                            .append( valueStr.toLowerCase( locale ) ).append( "\") " );
                    filterStr.append( "&& !lcString.startsWith(\"" ).append( valueStr.toLowerCase( locale ) )
                            .append( multiValueSeparator ).append( "\") " );
                    filterStr.append( "&& lcString.indexOf(\"" ).append( multiValueSeparator )
                            .append( valueStr.toLowerCase( locale ) ).append( multiValueSeparator )
                            .append( "\") < 0 " );
                    filterStr.append( "&& !lcString.endsWith(\"" ).append( multiValueSeparator )
                            .append( valueStr.toLowerCase( locale ) ).append( "\") " );
                    filterStr.append( '}' );
                }
            }
        }

        if ( valueSize > 1 )
        {
            filterStr.append( ')' );
        }

        return filterStr.toString();
    }

    /**************************************************************************
     * escapeLiteral
     * 
     * Escapes backslashes, double quotes and dollar signs so that a filter
     * value stays inside the generated string literal.
     **************************************************************************/
    static String escapeLiteral( String value )
    {
        // Backslashes are doubled first, so the backslashes added for quotes and dollars are not
        // doubled again: a"b$c becomes a\"b\$c. The dollar sign matters because double-quoted
        // Groovy strings interpolate it.
        if ( value == null )
        {
            return null;
        }
        return value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ).replace( "$", "\\$" );
    }

    /**************************************************************************
     * createContainsFilterExpression
     * 
     **************************************************************************/
    private String createContainsFilterExpression( QB_Variable filterVar, String valueStr, Locale locale, boolean checkForBlankValue )
    {
        // Chooses between a regular expression and a plain substring test by counting the
        // already-escaped value's digits, letters with whitespace, asterisks and everything else.
        StringBuffer filterStr = new StringBuffer();

        int digitCount = 0;
        int wildCardCount = 0;
        int letterAndSpaces = 0;
        int length = valueStr.length();

        for ( int i = 0; i < length; i++ )
        {
            char ch = valueStr.charAt( i );
            if ( Character.isDigit( ch ) )
            {
                digitCount++;
            }
            else if ( Character.isLetter( ch ) || Character.isWhitespace( ch ) )
            {
                letterAndSpaces++;
            }
            else if ( ch == '*' )
            {
                wildCardCount++;
            }
        }

        // Only a value made of letters, whitespace and digits with at least one '*' becomes a
        // pattern. Any other character, including a quote, backslash or dollar added by
        // escapeLiteral, selects the substring test, where '*' is literal. Every character later
        // placed in a [ ] class is therefore a letter, digit or whitespace and needs no regex
        // escaping.
        int otherCharacters = length - digitCount - letterAndSpaces - wildCardCount;

        if ( wildCardCount > 0 && otherCharacters == 0 )
        {
            boolean digitAndWildcard = false;
            if ( digitCount + wildCardCount == length )
            {
                // Only digits and wildcards: anchor the pattern at both ends
                digitAndWildcard = true;
            }

            // Each '*' except a final one becomes .*, and each other character becomes a
            // one-character class. The first and last literal characters get ^ and $ for
            // digit-only patterns, or .* otherwise. "ab*c" gives .*[a][b].*[c].*, "1*3" gives
            // ^[1].*[3]$, and "12*" gives ^[1][2].
            StringBuffer sb = new StringBuffer();
            for ( int i = 0; i < length; i++ )
            {
                char ch = valueStr.charAt( i );
                boolean last = i + 1 == length;
                if ( ch == '*' )
                {
                    if ( !last )
                    {
                        sb.append( ".*" );
                    }
                }
                else
                {
                    if ( i == 0 )
                    {
                        if ( digitAndWildcard )
                        {
                            sb.append( '^' );
                        }
                        else
                        {
                            sb.append( ".*" );
                        }
                    }
                    sb.append( '[' ).append( ch ).append( ']' );
                    if ( last )
                    {
                        if ( digitAndWildcard )
                        {
                            sb.append( '$' );
                        }
                        else
                        {
                            sb.append( ".*" );
                        }
                    }
                }
            }

            filterStr.append( "filter{ lcString=it.get().toLowerCase(); " )
                    .append( checkForBlankValue ? "lcString.equals(\"\") || " : "" );
            // The pattern is lower-cased as a whole and compiled each time the closure runs.
            // matches() requires the whole lower-cased property to fit it.
            filterStr.append( "java.util.regex.Pattern.compile(\"" ).append( sb.toString().toLowerCase( locale ) )
                    .append( "\").matcher(lcString).matches() }" );
        }
        else if ( checkForBlankValue )
        {
            // Without wildcards, or with other characters present, Contains is a case-insensitive
            // indexOf test. The Optional form also accepts an empty property.
            filterStr.append( "filter{ it.get().equals(\"\") || it.get().toLowerCase().indexOf(\"" )
                    .append( valueStr.toLowerCase( locale ) ).append( "\") >= 0 }" );
        }
        else
        {
            filterStr.append( "filter{ it.get().toLowerCase().indexOf(\"" ).append( valueStr.toLowerCase( locale ) )
                    .append( "\") >= 0 }" );
        }

        return filterStr.toString();
    }
}

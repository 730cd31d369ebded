/*
 * Builds the SPARQL FILTER clause of a query from a tree of filter groups and property filters.
 * doGenerateQuery wraps the root group in FILTER( ... ), generateFilterGroup walks groups
 * recursively and joins their members with || or &&, and formatFilter turns each property filter
 * into one expression by checking its operator and then its value type. Date filters compare the
 * duration between a reference date and the variable's date against a minimum and maximum
 * duration. String filters lowercase values with the locale and, for multi-valued properties, also
 * match a value that sits between separators. All output goes into one shared StringBuilder, with
 * appendNewline supplying the indentation.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.qb.QB_Constant;
import com.ibm.team.integration.reporting.model.qb.QB_Filter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.util.List;
import java.util.Locale;

/**
 * Supplies SPARQL syntax on top of QB_Filter; inline(), getRootFilterGroup(), appendNewline(),
 * getLocale() and operatorIsNegative() are inherited.
 */
public class Sparql_Filter extends QB_Filter
{
    /**
     * Construct a new instance
     * @param globalData
     */
    public Sparql_Filter(QB_GlobalData globalData)
    {
        super(globalData);
    }

    @Override
    public void doGenerateQuery(StringBuilder query, int indent) {
        // When the filter is inline, nothing is written here at all.
        if (!inline()) {
            QB_Filter.GroupFilter rootGroup = getRootFilterGroup();
            // A missing or empty root group writes nothing, so the query never gets an empty
            // FILTER().
            if (rootGroup != null && rootGroup.getMembers().size() > 0) {
                appendNewline(query, indent);
                query.append("FILTER(");
                // indent is a local copy, so raising it only affects the group body; lowering it
                // again puts the closing parenthesis at the level of FILTER.
                indent++;
                generateFilterGroup(rootGroup, query, indent);
                indent--;
                appendNewline(query, indent);
                query.append(')');
            }
        }
    }
    
    /**
     * Writes one group, recursing into nested groups; the outer parentheses are added only when
     * there are two or more members, because the separator relies on them to wrap each member.
     */
    private void generateFilterGroup(QB_Filter.GroupFilter group, StringBuilder query, int indent) {
        List<QB_Filter.Filter> members = group.getMembers();
        if (members.size() > 1) {
            appendNewline(query, indent);
            query.append('(');
        }
        
        // The separator closes the previous operand and opens the next, so with the outer '(' and
        // ')' members A and B of an AND group come out as (A) && (B).
        String groupSeparator = group.isOrGroup() ? ") || (" : ") && (";
        
        for (int mIndex=0; mIndex<members.size(); mIndex++) {
            if (mIndex > 0) {
                appendNewline(query, indent);
                query.append(groupSeparator);
            }
            QB_Filter.Filter filter = members.get(mIndex);
            if (filter instanceof QB_Filter.GroupFilter) {
                // A nested group is written one indent level deeper than its parent's members.
                generateFilterGroup((QB_Filter.GroupFilter)filter, query, indent + 1);
            } else {
                String propertyFilter = formatFilter((QB_Filter.PropertyFilter)filter);
                // An empty expression, such as a number filter with an operator it does not map,
                // becomes "true" so the surrounding && or || still has an operand.
                if (propertyFilter != null && propertyFilter.length() == 0) {
                    propertyFilter = "true";
                }
                if (propertyFilter != null) {
                    appendNewline(query, indent + 1);
                    query.append(propertyFilter);
                }
            }
        }
        
        if (members.size() > 1) {
            appendNewline(query, indent);
            query.append(')');
        }
    }

    /**
     * Format the filter expression for one property filter
     * @param propertyFilter
     * @return
     */
    @Override
    public String formatFilter(QB_Filter.PropertyFilter propertyFilter)
    {
        // The operator is checked before the value type, so Assigned and NotAssigned apply to
        // every type; a type matched by no branch gives an empty string.
        StringBuilder filterStr = new StringBuilder();
        QB_Variable filterVar = propertyFilter.getVariable();
        QB_Filter.QB_FilterType filterType = propertyFilter.getFilterType();
        QB_Filter.QB_FilterOp operator = propertyFilter.getOperator();
        IMetaProperty property = propertyFilter.getProperty();
        List<QB_Constant> values = propertyFilter.getFilterValues();
        if (operator == QB_Filter.QB_FilterOp.Assigned) {
            // Assigned needs the variable both bound and non-empty as a string, e.g. (bound(?x) &&
            // str(?x)!= "") for a variable printed as ?x.
            filterStr.append("(bound(").append(filterVar).append(") && str(").append(filterVar).append(")!= \"\")");
        }
        else if (operator == QB_Filter.QB_FilterOp.NotAssigned) {
            filterStr.append("(!bound(").append(filterVar).append(") || str(").append(filterVar).append(")= \"\")");
        }
        else if (filterType == QB_Filter.QB_FilterType.Boolean) {
            // The filter values are not read; the variable itself is cast to boolean, so NE tests
            // for false and every other operator tests for true.
            if (operator == QB_Filter.QB_FilterOp.NE)
                filterStr.append('!');
            filterStr.append("xsd:boolean(").append(filterVar).append(") ");
        }
        else if (filterType == QB_Filter.QB_FilterType.Date) {
            String dateFilter = formatDateFilter(propertyFilter);
            if (dateFilter != null && dateFilter.length() > 0)
                filterStr.append(dateFilter);
        }
        else if (filterType == QB_Filter.QB_FilterType.Enum || filterType == QB_Filter.QB_FilterType.User) {
            String enumFilter = formatEnumOrUserFilter(propertyFilter);
            if (enumFilter != null && enumFilter.length() > 0)
                filterStr.append(enumFilter);
        }
        else if (filterType == QB_Filter.QB_FilterType.Double || filterType == QB_Filter.QB_FilterType.Float
                || filterType == QB_Filter.QB_FilterType.Integer || filterType == QB_Filter.QB_FilterType.Long) {
            String numberFilter = formatNumberFilter(propertyFilter);
            if (numberFilter != null && numberFilter.length() > 0)
                filterStr.append(numberFilter);
        }
        else if (filterType == QB_Filter.QB_FilterType.String) {
            // A null separator marks a single-valued string property and changes how EQ, NE,
            // StartsWith and EndsWith are written.
            String multiValueSeparator = property.getMultiValueStringSeparator();
            String stringFilter = formatStringFilter(propertyFilter, multiValueSeparator);
            if (stringFilter != null && stringFilter.length() > 0)
                filterStr.append(stringFilter);
        }
        else if (filterType == QB_Filter.QB_FilterType.Uri) {
            String operatorStr = (operator == QB_Filter.QB_FilterOp.NE) ? "!=" : "=";
            // Only the first value is used, so a Uri filter needs at least one value; the
            // comparison is on the URI itself, not its string form.
            QB_Constant oneValue = values.get(0);
            filterStr.append(filterVar).append(operatorStr).append(oneValue);  // no need for str()
        }
        return filterStr.toString();
    }

    /**
     * Format a date filter
     * @param propertyFilter
     * @return
     */
    private String formatDateFilter(QB_Filter.PropertyFilter propertyFilter)
    {
        StringBuilder filterStr = new StringBuilder();
        QB_Variable filterVar = propertyFilter.getVariable();
        QB_Filter.QB_FilterOp operator = propertyFilter.getOperator();
        List<QB_Constant> values = propertyFilter.getFilterValues();
        // The first value gives the start expression and an optional second value the end
        // expression, both built with the same operator and joined with &&; further values are
        // ignored.
        if (values.size() > 0)
        {
            String startDateFilter = computeDateFilterExpression(filterVar, operator, values.get(0));
            String endDateFilter = null;
            if (values.size() > 1)
            {
                endDateFilter = computeDateFilterExpression(filterVar, operator, values.get(1));
            }
            // If the start expression is empty, nothing is written, even when an end expression
            // exists.
            if (startDateFilter != null && startDateFilter.length() > 0)
            {
                if (endDateFilter == null || endDateFilter.length() == 0)
                    filterStr.append(startDateFilter).append(' ');
                else filterStr.append("((").append(startDateFilter).append(") && (").append(endDateFilter).append(")) ");
            }
        }
        return filterStr.toString();
    }

    /**
     * Compute date filter expression
     * @param filterVar variable reference
     * @param operator filter operator
     * @param filterValue filter value
     * @return
     */
    private String computeDateFilterExpression(QB_Variable filterVar, QB_Filter.QB_FilterOp operator, QB_Constant filterValue)
    {
        StringBuffer expr = new StringBuffer();
        QB_Filter.DateFilterParams dateParams = parseDateFilterValue(filterValue);
        // The first character of tzDelta is the sign and the rest the duration body, so "+2H"
        // yields  + "PT2H"^^xsd:duration, added to the variable below.
        String tzDeltaSign = dateParams.tzDelta.substring(0, 1);
        String tzDeltaValue = dateParams.tzDelta.substring(1);
        String tzDelta = new StringBuilder(String.valueOf(' ')).append(tzDeltaSign).append(" \"PT").append(tzDeltaValue).append("\"^^xsd:duration").toString();

        // For today, now() is cut to its first ten characters and joined with T00:00:00.000Z,
        // giving midnight UTC; otherwise the fixed date string is cast to xsd:dateTime.
        String currentDate = (QueryBuilderConstants.filterToday.equals(dateParams.fixedDate) ?"xsd:dateTime(substr(xsd:string(now()),1,10)+\"T00:00:00.000Z\")" 
        		: new StringBuilder("xsd:dateTime(\"").append(dateParams.fixedDate).append("\")").toString());
        // The variable is shifted by the timezone delta before it is cast to xsd:date.
        String variableDate = new StringBuilder("xsd:date(").append(filterVar).append(tzDelta).append(")").toString();
        String minDuration = new StringBuilder("\"P").append(dateParams.minDuration).append("\"^^xsd:duration").toString();
        String maxDuration = new StringBuilder("\"P").append(dateParams.maxDuration).append("\"^^xsd:duration").toString();
        // The duration is reference minus variable date, so it is positive for dates before the
        // reference and grows as the variable gets older.
        String dateDuration = new StringBuilder("(").append(currentDate).append(" - ").append(variableDate).append(")").toString();

        if (operator == QB_Filter.QB_FilterOp.EQ)
        {
            // EQ keeps dates whose distance lies in [min, max); with min "0D" and max "1D" that is
            // a distance of at least P0D and under P1D.
            expr.append("(").append(dateDuration).append(" >= ").append(minDuration).append(" && ").append(dateDuration).append(" < ")
                    .append(maxDuration).append(")");
        }
        else if (operator == QB_Filter.QB_FilterOp.NE)
        {
            // NE is the exact complement of the EQ window.
            expr.append("(").append(dateDuration).append(" < ").append(minDuration).append(" || ").append(dateDuration).append(" >= ")
                    .append(maxDuration).append(")");
        }
        else if (operator == QB_Filter.QB_FilterOp.After)
        {
            // After keeps dates closer to the reference than the window's lower bound.
            expr.append(dateDuration).append(" < ").append(minDuration);
        }
        else if (operator == QB_Filter.QB_FilterOp.AfterIncluding)
        {
            // AfterIncluding also accepts dates inside the window, so it tests against the upper
            // bound.
            expr.append(dateDuration).append(" < ").append(maxDuration);
        }
        else if (operator == QB_Filter.QB_FilterOp.Before)
        {
            // Before keeps dates at or beyond the window's upper bound.
            expr.append(dateDuration).append(" >= ").append(maxDuration);
        }
        else if (operator == QB_Filter.QB_FilterOp.BeforeIncluding)
        {
            // BeforeIncluding also accepts the window itself, so it tests against the lower bound.
            expr.append(dateDuration).append(" >= ").append(minDuration);
        }
        // Any other operator leaves the expression empty, which the group writer later turns into
        // true.
        return expr.toString();
    }

    /**
     * Format an enum or user filter
     * @param propertyFilter
     * @return
     */
    private String formatEnumOrUserFilter(QB_Filter.PropertyFilter propertyFilter)
    {
        StringBuilder filterStr = new StringBuilder();
        List<QB_Constant> values = propertyFilter.getFilterValues();
        boolean operatorIsNot = propertyFilter.operatorIsNegative();
        // Negative operators compare with != and combine values with &&; positive ones use = and
        // ||.
        String operatorStr = operatorIsNot ? "!=" : "=";
        int valueSize = values.size();
        // Parentheses are added only for several values, so the combined tests group as one
        // operand.
        if (valueSize > 1)
            filterStr.append('(');
        for (int vIndex = 0; vIndex < valueSize; vIndex++)
        {
            QB_Constant oneValue = values.get(vIndex);
            if (vIndex > 0)
                filterStr.append(operatorIsNot ? " && " : "  || ");
            if (propertyFilter.getFilterType() == QB_Filter.QB_FilterType.User) {
                // A negated user filter also passes when the variable is unbound; for two users
                // this gives ((!bound(?v) || str(?v)!=u1) && (!bound(?v) || str(?v)!=u2)).
                if (operatorIsNot)
                    filterStr.append("(!bound(").append(propertyFilter.getVariable()).append(") || ");
                // User values are compared against the variable's string form.
                filterStr.append("str(").append(propertyFilter.getVariable())
                         .append(')').append(operatorStr).append(oneValue);
                if (operatorIsNot)
                    filterStr.append(')');
            } else {
                // Enum values are compared with the variable directly, without str().
                filterStr.append(propertyFilter.getVariable()).append(operatorStr).append(oneValue);
            }
        }
        if (valueSize > 1)
            filterStr.append(')');

        return filterStr.toString();
    }

    /**
     * Format a number filter
     * @param propertyFilter
     * @return
     */
    private String formatNumberFilter(QB_Filter.PropertyFilter propertyFilter)
    {
        StringBuilder filterStr = new StringBuilder();
        List<QB_Constant> values = propertyFilter.getFilterValues();
        QB_Filter.QB_FilterOp operator = propertyFilter.getOperator();
        String sparqlOp = null;
        // Only the six comparison operators are mapped; any other leaves sparqlOp null and the
        // result empty.
        if (operator == QB_Filter.QB_FilterOp.EQ)
            sparqlOp = "=";
        else if (operator == QB_Filter.QB_FilterOp.NE)
            sparqlOp = "!=";
        else if (operator == QB_Filter.QB_FilterOp.GT)
            sparqlOp = ">";
        else if (operator == QB_Filter.QB_FilterOp.GE)
            sparqlOp = ">=";
        else if (operator == QB_Filter.QB_FilterOp.LT)
            sparqlOp = "<";
        else if (operator == QB_Filter.QB_FilterOp.LE)
            sparqlOp = "<=";
        // Exactly one value is required; with zero or several values the result is empty.
        if (sparqlOp != null && values.size() == 1)
        {
            QB_Constant oneValue = values.get(0);
            filterStr.append(propertyFilter.getVariable()).append(' ').append(sparqlOp).append(' ').append(oneValue); // numbers require no STR
        }
        return filterStr.toString();
    }

    /**
     * Format a string filter
     * @param propertyFilter
     * @return
     */
    private String formatStringFilter(QB_Filter.PropertyFilter propertyFilter, String multiValueSeparator)
    {
        StringBuilder filterStr = new StringBuilder();
        // English is the fallback locale for lowercasing when none is set.
        Locale locale = getLocale() != null ? getLocale() : Locale.ENGLISH;
        List<QB_Constant> values = propertyFilter.getFilterValues();
        QB_Filter.QB_FilterOp operator = propertyFilter.getOperator();
        boolean operatorIsNot = propertyFilter.operatorIsNegative();
        int valueSize = values.size();
        if (valueSize > 1)
            filterStr.append('(');

        for (int vIndex = 0; vIndex < valueSize; vIndex++)
        {
            QB_Constant oneValue = values.get(vIndex);
            // The raw value is cast to String and escaped for use inside a double-quoted SPARQL
            // literal.
            String rawValue = (String) oneValue.getRawValue();
            String valueStr = escapeStringLiteral(rawValue);

            if (vIndex > 0)
                filterStr.append(operatorIsNot ? " && " : "  || ");

            if (operator == QB_Filter.QB_FilterOp.Contains)
            {
                // Contains receives the unescaped raw value because createContainsFilterExpression
                // escapes its own output.
                filterStr.append(createContainsFilterExpression(propertyFilter.getVariable(), rawValue,  locale));
            }
            else if (operator == QB_Filter.QB_FilterOp.NotContains)
            {
                // NotContains compares case-insensitively by lowercasing both the variable's
                // string and the value.
                filterStr.append("!contains(lcase(str(").append(propertyFilter.getVariable()).append(")), ").append("\"")
                        .append(valueStr.toLowerCase(locale)).append("\")");
            }
            else if (operator == QB_Filter.QB_FilterOp.StartsWith)
            {
                filterStr.append("strstarts(lcase(str(").append(propertyFilter.getVariable()).append(")), ").append("\"")
                    .append(valueStr.toLowerCase(locale)).append("\")");
                // For multi-valued strings the value may also start any later item, found just
                // after a separator; with separator "," and value "a" this adds contains(...,
                // ",a").
                if (multiValueSeparator != null) {
                    filterStr.append("|| contains(lcase(str(").append(propertyFilter.getVariable()).append(")), ").append("\"")
                        .append(multiValueSeparator).append(valueStr.toLowerCase(locale)).append("\")");   
                }
            }
            else if (operator == QB_Filter.QB_FilterOp.EndsWith)
            {
                filterStr.append("strends(lcase(str(").append(propertyFilter.getVariable()).append(")), ").append("\"")
                    .append(valueStr.toLowerCase(locale)).append("\")");
                if (multiValueSeparator != null){
                	// Mirrors StartsWith: the value may also end an earlier item, found just
                	// before a separator.
                	filterStr.append("|| contains(lcase(str(").append(propertyFilter.getVariable()).append(")), ").append("\"")
                    .append(valueStr.toLowerCase(locale)).append(multiValueSeparator).append("\")");
                }
            }
            else if (operator == QB_Filter.QB_FilterOp.EQ)
            {
                // A single-valued EQ is an exact, case-sensitive string match.
                if (multiValueSeparator == null) {
                    filterStr.append("str(").append(propertyFilter.getVariable()).append(")=\"").append(valueStr).append("\" ");
                } else {
                    // Multi-valued EQ matches case-insensitively the whole string, the first item,
                    // any middle item between two separators, or the last item.
                    filterStr.append("lcase(str(").append(propertyFilter.getVariable()).append("))=\"").append(valueStr.toLowerCase(locale)).append("\" ");
                    filterStr.append("|| strstarts(lcase(str(").append(propertyFilter.getVariable()).append(")), ").append("\"")
                        .append(valueStr.toLowerCase(locale)).append(multiValueSeparator).append("\") ");
                    filterStr.append("|| contains(lcase(str(").append(propertyFilter.getVariable()).append(")), ").append("\"")
                        .append(multiValueSeparator).append(valueStr.toLowerCase(locale)).append(multiValueSeparator).append("\") ");
                    filterStr.append("|| strends(lcase(str(").append(propertyFilter.getVariable()).append(")), ").append("\"")
                        .append(multiValueSeparator).append(valueStr.toLowerCase(locale)).append("\")");
                }
            }
            else if (operator == QB_Filter.QB_FilterOp.NE)
            {
                if (multiValueSeparator == null) {
                    // A single-valued NE is an exact, case-sensitive inequality.
                    filterStr.append("str(").append(propertyFilter.getVariable()).append(")!=\"").append(valueStr).append("\" ");
                } else {
                    // Multi-valued NE negates each of the four EQ cases and requires all of them
                    // to fail.
                    filterStr.append("lcase(str(").append(propertyFilter.getVariable()).append("))!=\"").append(valueStr.toLowerCase(locale)).append("\" ");
                    filterStr.append("&& !strstarts(lcase(str(").append(propertyFilter.getVariable()).append(")), ").append("\"")
                        .append(valueStr.toLowerCase(locale)).append(multiValueSeparator).append("\") ");
                    filterStr.append("&& !contains(lcase(str(").append(propertyFilter.getVariable()).append(")), ").append("\"")
                        .append(multiValueSeparator).append(valueStr.toLowerCase(locale)).append(multiValueSeparator).append("\") ");
                    filterStr.append("&& !strends(lcase(str(").append(propertyFilter.getVariable()).append(")), ").append("\"")
                        .append(multiValueSeparator).append(valueStr.toLowerCase(locale)).append("\")");
                }
            }
        }
        if (valueSize > 1)
            filterStr.append(')');
        
        return filterStr.toString();
    }

    /**
     * Builds a Contains test; a value made only of letters, digits, whitespace and '*' with at
     * least one '*' becomes a regex, anything else a plain substring test.
     */
    private String createContainsFilterExpression(QB_Variable filterVar, String valueStr, Locale locale) {
        StringBuffer filterStr = new StringBuffer();
        int digitCount = 0;
        int wildCardCount = 0;
        int letterAndSpaces = 0;
        int length = valueStr.length();
        
        for (int i=0; i<length; i++) {
            char ch = valueStr.charAt(i);
            if (Character.isDigit(ch)) {
                digitCount++;
            } else if (Character.isLetter(ch) || Character.isWhitespace(ch)) {
                letterAndSpaces++;
            } else if (ch == '*') {
                wildCardCount++;
            }
        }
        // Characters that are not digits, letters, whitespace or '*' are counted here; any of them
        // forces the plain contains form.
        int otherCharacters = length - digitCount - letterAndSpaces - wildCardCount;
        if (wildCardCount>0 && otherCharacters==0) {
            // only letters, digits, spaces and '*': generate a regex
            boolean digitAndWildcard = false;
            // A value of only digits and wildcards is anchored with ^ and $, so "12*4" becomes
            // ^[1][2].*[4]$.
            if ((digitCount + wildCardCount) == length) {
                digitAndWildcard = true;
            }
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<length; i++) {
                char ch = valueStr.charAt(i);
                boolean last = ((i+1) == length);
                // Each '*' becomes .* except a trailing one, which adds nothing because the
                // pattern is open at the end anyway.
                if (ch == '*') {
                    if (!last) {
                        sb.append(".*");
                    }
                } else {
                    // Only a literal in the first position gets ^ or a leading .*; "*12" therefore
                    // gives .*[1][2]$ and "ab*c" gives .*[a][b].*[c].
                    if (i == 0) {
                        if (digitAndWildcard) {
                            sb.append('^');
                        } else {
                            sb.append(".*");
                        }
                    }
                    // Each literal character sits in its own one-character class, so it is matched
                    // as itself.
                    sb.append('[').append(ch).append(']');
                    if (last) {
                        if (digitAndWildcard) {
                            sb.append('$');
                        }
                    }
                }
            }
            filterStr.append("regex(str(").append(filterVar).append("), \"");
            // The pattern is lowercased and escaped for the string literal, and the "i" flag makes
            // the match case-insensitive.
            filterStr.append(escapeStringLiteral(sb.toString().toLowerCase(locale))).append("\",\"i\")");
        } else {
            // Without a wildcard, or with other characters present, both sides are lowercased and
            // compared with contains.
            filterStr.append("contains(lcase(str(").append(filterVar).append(")), ")
                                    .append("\"").append(escapeStringLiteral(valueStr.toLowerCase(locale))).append("\")");
        }
        return filterStr.toString();	
	}

    /**
     * Escapes backslash, double quote, newline and carriage return for a double-quoted SPARQL
     * string; other characters pass through unchanged and null is returned as null.
     */
    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}

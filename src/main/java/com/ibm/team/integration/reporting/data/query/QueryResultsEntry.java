/*
 * Holds one result row as a map from variable name to string value, copied on construction so that
 * later changes to the caller's map do not reach it. The add methods never change a row: they
 * return a new entry merging both maps, with the added values winning on a duplicate name, and
 * every view handed out is unmodifiable. Equality and hash code follow the map contents, while
 * toString and formatQueryResultsEntries print the pairs sorted by name.
 */
package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.data.utils.DataServiceUtil;
import com.ibm.team.integration.reporting.model.beans.VariableBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class QueryResultsEntry {

    /**
     * Either a private HashMap or the shared empty map; it is never handed out directly, so it
     * does not change after the constructors and add return.
     */
    private final Map<String,String> valueForVariable;

    /**
     * Used only by add(), which fills the map right after construction.
     */
    private QueryResultsEntry(int capacity) {
        this.valueForVariable = new HashMap<String,String>(capacity);
    }

    /**
     * Null and empty input share Collections.emptyMap(); anything else is copied.
     */
    public QueryResultsEntry(Map<String,String> valueForVariable) {
        if (valueForVariable == null || valueForVariable.isEmpty())
            this.valueForVariable = Collections.emptyMap();
        else
            this.valueForVariable = new HashMap<String,String>(valueForVariable);
    }

    public String get(String variableName) {
        return valueForVariable.get(variableName);
    }

    public Set<String> getVariableNames() {
        return Collections.unmodifiableSet(valueForVariable.keySet());
    }

    public Set<Map.Entry<String,String>> entrySet() {
        return Collections.unmodifiableMap(valueForVariable).entrySet();
    }

    /**
     * Later puts overwrite earlier ones. With this row {a=1} and the addition {a=2, b=3}, the new
     * row is {a=2, b=3}, and this row is unchanged.
     */
    public QueryResultsEntry add(Map<String,String> addValueForVariable) {
        // both maps empty: the new entry uses the shared immutable empty map
        if (this.valueForVariable.isEmpty() && addValueForVariable.isEmpty())
            return new QueryResultsEntry(null);
        // The capacity is the sum of both sizes, an upper bound on the merged count.
        QueryResultsEntry newEntry = new QueryResultsEntry(this.valueForVariable.size() + addValueForVariable.size());
        newEntry.valueForVariable.putAll(this.valueForVariable);
        newEntry.valueForVariable.putAll(addValueForVariable);
        return newEntry;
    }

    public QueryResultsEntry add(QueryResultsEntry queryResultsEntry) {
        return add(queryResultsEntry.valueForVariable);
    }

    public QueryResultsEntry add(String variableName, String value) {
        // A single pair goes through the map form; a null value is stored under its name, and
        // get() returns null for it just as for an absent name.
        return add(Collections.singletonMap(variableName, value));
    }

    public boolean isEmpty() {
        return valueForVariable.isEmpty();
    }

    /**
     * Two rows are equal when their maps hold the same names and values, however the rows were
     * built.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof QueryResultsEntry)
            return valueForVariable.equals(((QueryResultsEntry)other).valueForVariable);
        else
            return false;
    }

    @Override
    public int hashCode() {
        return valueForVariable.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        // Sorting makes rows with equal contents always print the same text, e.g. {a=1, b=2}.
        List<String> sortedVariableNames = new ArrayList<String>(valueForVariable.keySet());
        Collections.sort(sortedVariableNames);
        int count = 0;
        for (String variableName : sortedVariableNames) {
            if (count > 0)
                builder.append(", ");
            builder.append(variableName).append('=').append(valueForVariable.get(variableName));
            ++count;
        }
        builder.append('}');
        return builder.toString();
    }

    /**
     * Prints one row per line, each preceded by prefix when it is non-null; a null collection
     * yields an empty string.
     */
    public static String formatQueryResultsEntries(Collection<QueryResultsEntry> queryResultsEntries, String prefix) {
        if (queryResultsEntries == null)
            return "";
        StringBuilder builder = new StringBuilder();
        for (QueryResultsEntry queryResultsEntry : queryResultsEntries) {
            if (prefix != null)
                builder.append(prefix);
            builder.append(queryResultsEntry).append('\n');
        }
        return builder.toString();
    }

    /**
     * Compares only the listed variables, each formatted through DataServiceUtil with typeformats,
     * ignoring case and surrounding whitespace. A null on both sides counts as equal and a null on
     * one side as different. A null previous row returns false, and an empty variable list returns
     * true.
     */
    public boolean isEqual(List<VariableBean> variables, QueryResultsEntry previousResultData, Locale local,
    DataServiceUtil.TypeFormatsForLocale typeformats) {
        if (previousResultData == null)
            return false;
        String currentResult, previousResult;
        for (VariableBean variable : variables) {
            currentResult = DataServiceUtil.getLocalizedValueForType(variable.getName(), variable.getType(),
                    this.get(variable.getName()), null, typeformats);
            previousResult = DataServiceUtil.getLocalizedValueForType(variable.getName(), variable.getType(),
                    previousResultData.get(variable.getName()), null, typeformats);
            if ((currentResult != null && previousResult != null && !currentResult.trim().equalsIgnoreCase(previousResult.trim())) 
                    || (currentResult == null && previousResult != null)
                    || (currentResult != null && previousResult == null))
                return false;
        }
        return true;
    }
}

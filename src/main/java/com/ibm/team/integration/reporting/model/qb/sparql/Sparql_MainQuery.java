/*
 * Builds the complete SPARQL SELECT text into the caller's builder. It writes a SELECT DISTINCT
 * list from the select columns, then a WHERE block, then optional GROUP BY and ORDER BY clauses,
 * and finally a sorted PREFIX block inserted where generation began. The WHERE body takes one of
 * two paths. When calculated columns exist, each writes its own subquery group. Otherwise the root
 * logical group writes its resource paths, followed by the global filter. The root group and the
 * filter are both fetched from the shared global data. The prefix map is read only after the body
 * is written, and its block is then placed in front of it.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.qb.QB_CalcColumn;
import com.ibm.team.integration.reporting.model.qb.QB_Column;
import com.ibm.team.integration.reporting.model.qb.QB_Filter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_GroupLogical;
import com.ibm.team.integration.reporting.model.qb.QB_MainQuery;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Sparql_MainQuery extends QB_MainQuery {
	/**
	 * MessageFormat pattern that turns an unbound variable into an empty string. Without it, a
	 * single unbound combined column would make the whole CONCAT sort key fail.
	 */
	final private static String combineColumnFormat = "COALESCE(str({0}), \"\")";
	/**
	 * Width reserved for a prefix name before its IRI, so that IRIs line up in the PREFIX block.
	 */
	final private int prefixValueAlign = 10;

    public Sparql_MainQuery(QB_GlobalData globalData) {
        super(globalData);
    }

	@Override 
	public void doGenerateQuery(StringBuilder query, int indent)
	{
		// Remember where the query starts so the prefix block can be inserted there afterwards
		int prefixInsertPos = query.length();
		
        // Generate a select query
        appendNewline(query, indent);
        query.append("SELECT DISTINCT");
        ++indent;
        
        // Select all the distinct values of the columns specified in the view
    	List<QB_Column> columns = getSelectColumns();
    	// Each select column writes its own projection on a separate line, one level deeper than
    	// SELECT.
    	for (int i=0; i<columns.size(); i++) {
    		QB_Column column = columns.get(i);
    		appendNewline(query, indent);
    		column.generateQuery(query, indent);
    	}
    	
        --indent;
        appendNewline(query, indent);
        query.append("WHERE {");
        ++indent;
        
        QB_GroupLogical rootPathGroup = getGlobalData(QB_GroupLogical.class);

		// Generate preparation statements if there are calculated columns
		List<QB_CalcColumn> calculatedColumns = getCalculatedColumns();
		if (calculatedColumns != null && calculatedColumns.size() != 0) {
			int numColumns = calculatedColumns.size();

			// UNION is used only with two or more calculated columns and an OR root group or a
			// metric query. Otherwise the groups are simply adjacent, which joins them. With three
			// columns under an OR group the output is { c0 } UNION { c1 } UNION { c2 }; without
			// UNION it is { c0 } { c1 } { c2 }.
			boolean useUnion = (numColumns > 1) && (rootPathGroup.isOrGroup() || rootPathGroup.isMetricQuery());
			
            // Generate a group of subqueries, joined via UNION when required
			appendNewline(query, indent);
			query.append("{");
    		
	    	for (int i=0; i<numColumns; i++) {
	    		QB_CalcColumn calcColumn = calculatedColumns.get(i);
	    		
	    		if (i>0) {
		    		appendNewline(query, indent);
		    		if (useUnion) {
		    			query.append("} UNION {");
		    		} else {
			    		query.append("}");
			    		appendNewline(query, indent);
			    		query.append("{");
		    		}
	    		}
	    		
	    		// Indented one level beyond the braces written around each subquery.
	    		calcColumn.generateQuery(query, indent+1);
	    	}
			
			appendNewline(query, indent);
			query.append("}");
					    		
		// Otherwise, generate the path statements for a normal query
    	} else {
    		// Write the path statements that define which resources are referenced by the query
    		rootPathGroup.generateGroupResources(query, indent, null);
    		
    		// Generate path expressions
    		QB_Filter qbFilter = getGlobalData(QB_Filter.class);
    		// A missing filter, or one flagged inline, writes nothing here.
    		if (qbFilter != null && !qbFilter.inline()) {
        		// Write the filter clause that goes along with the filter statements above
    			appendNewline(query, indent);
    			qbFilter.generateQuery(query, indent);
    		}
    	}
        
        --indent;
        appendNewline(query, indent);
        query.append("}");
        
        // Generate the grouping statements
    	List<QB_Column> groupedColumns = getGroupByColumns();
        // Grouped variables follow GROUP BY on one line, separated by single spaces, after the
        // injected comment.
        if (groupedColumns != null && groupedColumns.size()>0) {
        	appendNewline(query, indent);
        	injectComment(query, indent, getGroupByColumnsComment());
    		appendNewline(query, indent);
        	query.append("GROUP BY");
        	for (QB_Column column : groupedColumns) {
                query.append(' ');
        		query.append(column.getVariable());
        	}
        }
        
    	// Generate the sorting statements
    	List<QB_Column> sortedColumns = getSortColumns();
    	if (sortedColumns != null && sortedColumns.size()>0) {
    		appendNewline(query, indent);
    		injectComment(query, indent, getSortColumnsComment());
    		appendNewline(query, indent);
    		query.append("ORDER BY ");
    		for (QB_Column column : sortedColumns) {
    			// Any sort type other than Ascending yields desc(.
    			query.append(column.getSortType() == QB_Column.QB_SortType.Ascending ? "asc(" : "desc(");
    			// With combined columns the sort key is a CONCAT of every variable in turn. For
    			// variables ?a and ?b ascending this gives asc(CONCAT(COALESCE(str(?a), ""),
    			// COALESCE(str(?b), ""))).
    			if (column.getCombinedColumns() != null) {
    				query.append("CONCAT(");
    				query.append(MessageFormat.format(combineColumnFormat, column.getVariable()));
    				for (QB_Column otherColumn : column.getCombinedColumns()) {
    					query.append(", ");
    					query.append(MessageFormat.format(combineColumnFormat, otherColumn.getVariable()));
    				}
    				query.append(')');
    			} else {
    				query.append(column.getVariable());
    			}
    			// Every sort term ends with a space, including the last one.
    			query.append(") ");    			
    		}
    	}
    	
		StringBuilder prefixString = new StringBuilder();

		// Generate the prefix block
        Map<String, String> prefixes = getPrefixes();
        List<String> prefixNames = new ArrayList<String>(prefixes.keySet());
        // Sorting the prefix names makes the block order independent of the map's iteration order.
        Collections.sort(prefixNames);
        for (String prefix : prefixNames) {
            String URI = prefixes.get(prefix);
            appendNewline(prefixString, indent);
            prefixString.append("PREFIX ").append(prefix).append(':');
            // The padding brings name plus spaces to 10 characters. For example, "dc" gets 8
            // spaces, while a name of 10 or more characters, such as "oslc_config", gets exactly
            // one.
            int extraSpaces = prefix.length() >= prefixValueAlign ? 1 : prefixValueAlign - prefix.length();
            for (int i=0; i<extraSpaces; i++) prefixString.append(' ');
            prefixString.append('<').append(URI).append('>');
        }
        appendNewline(prefixString, indent);
        // Inserting at the offset saved at the start keeps any text the builder held before this
        // query ahead of the prefixes.
        query.insert(prefixInsertPos, prefixString.toString());
	}
	    
}

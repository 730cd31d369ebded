package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.qb.QB_CalcColumn;
import com.ibm.team.integration.reporting.model.qb.QB_Column;
import com.ibm.team.integration.reporting.model.qb.QB_ExternalUri;
import com.ibm.team.integration.reporting.model.qb.QB_Filter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_GroupLogical;
import com.ibm.team.integration.reporting.model.qb.QB_MainQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Gremlin_MainQuery extends QB_MainQuery {

   /**
    * Column at which prefix values line up. Names of 10 or more characters get a single space
    * instead.
    */
   private final int prefixValueAlign = 10;

   public Gremlin_MainQuery(QB_GlobalData globalData) {
      super(globalData);
   }

   @Override
   public void doGenerateQuery(StringBuilder query, int indent) {
      // We'll insert the prefixes once we find out what we will need.  Note the length on the sb, before any writing happens.
      int prefixInsertPos = query.length();

      // First, all the external URIs.
      java.util.Collection<QB_ExternalUri> externalUriExpressions = getExternalUriExpressions();

      for (QB_ExternalUri expression : externalUriExpressions) {
         expression.generateQuery(query, indent);
         appendNewline(query, indent);
      }

      appendNewline(query, indent);
      query.append("g.V().");

      // Second, output the query info.
      QB_GroupLogical rootPathGroup = getGlobalData(QB_GroupLogical.class);
      rootPathGroup.generateGroupResources(query, indent, null);

      // Output the calculated columns, if any.  Several columns on an OR group or a metric query are combined in a union().
      List<QB_CalcColumn> calculatedColumns = getCalculatedColumns();
      if (calculatedColumns != null && calculatedColumns.size() > 0) {
         int numColumns = calculatedColumns.size();
         // A union is used only for more than one column on an OR group or a metric query.
         // Otherwise the columns' steps are simply chained one after another.
         boolean useUnion = (numColumns > 1 && (rootPathGroup.isOrGroup() || rootPathGroup.isMetricQuery()));
         if (useUnion) {
            appendNewline(query, indent);
            query.append("union(");
         }

         for (int i = 0; i < numColumns; i++) {
            QB_CalcColumn calcColumn = calculatedColumns.get(i);

            if (useUnion && i > 0) {
               // Union branches are separated by commas, so the previous branch's trailing '.' is
               // removed first.
               Gremlin_Utils.removeLastPeriod(query);
               query.append(',');
               appendNewline(query, indent + 1);
            }

            calcColumn.generateQuery(query, indent + 1);
         }

         // The last branch's period is removed before closing, and the closing ")." lets the next
         // step chain.
         if (useUnion) {
            Gremlin_Utils.removeLastPeriod(query);
            appendNewline(query, indent);
            query.append(").");
         }
      }

      // A filter that isn't inlined is output here.
      QB_Filter qbFilter = getGlobalData(QB_Filter.class);
      if (qbFilter != null && !qbFilter.inline()) {
         appendNewline(query, indent);
         qbFilter.generateQuery(query, indent);
      }

      // Third, now that we have all the query info, we can add any modifiers we need, along with the groups that need to be laid on top of the column info.
      List<QB_Column> allColumns = getSelectColumns();
      List<QB_Column> groupByColumns = getGroupByColumns();

      Gremlin_Utils.handleModifiersAndGrouping(allColumns, groupByColumns, query, indent);

      // Finally, all the order by's.
      List<QB_Column> sortedColumns = getSortColumns();
      if (sortedColumns != null && sortedColumns.size() > 0) {
         appendNewline(query, indent);
         injectComment(query, indent, getSortColumnsComment());

         // We have to do this in reverse order, so that the very first sort column is executed last but on top.
         for (int i = sortedColumns.size() - 1; i >= 0; i--) {
            QB_Column column = sortedColumns.get(i);
            String order = ((column.getSortType() == QB_Column.QB_SortType.Ascending) ? "order().by(incr)." : "order().by(decr).");
            appendNewline(query, indent);

            // Combined columns are sorted on one mapped value: the selected values joined with
            // '+', e.g. data.get(a) + data.get(b).
            if (column.getCombinedColumns() != null) {
               query.append("select(").append(column.getVariable());
               for (QB_Column combinedColumn : column.getCombinedColumns()) {
                  query.append(", ").append(combinedColumn.getVariable());
               }
               query.append(").");
               appendNewline(query, indent + 1);
               query.append("map{ data = it.get();");
               query.append(" data.get(").append(column.getVariable()).append(')');
               for (QB_Column combinedColumn : column.getCombinedColumns()) {
                  query.append(" + data.get(").append(combinedColumn.getVariable()).append(')');
               }
               query.append(" }.").append(order);
            } else {
               query.append("select(").append(column.getVariable()).append(").").append(order);
            }
         }
      }

      // Now the last part is to clean up the whole query.
      // In some cases we will produce duplicate pathways, where we don't actually need duplicates for the same 
      // final combination of grouped variables.  To remove these we should do a final dedup() call.
      appendNewline(query, indent);
      injectComment(query, indent, "  Select DISTINCT");

      appendNewline(query, indent);
      // Selects every output column, one per line, so that dedup() compares complete rows.
      query.append("select(");

      indent++;

      List<QB_Column> columns = getSelectColumns();
      for (int i = 0; i < columns.size(); i++) {
         QB_Column column = columns.get(i);

         if (i > 0) {
            query.append(", ");
         }

         appendNewline(query, indent);
         query.append(column.getVariable());
      }

      indent--;
      query.append(").dedup()");
      appendNewline(query, indent);

      // Now we can add in the prefixes that we found at the top of the query.
      StringBuilder prefixString = new StringBuilder();
      Map<String, String> prefixes = getPrefixes();
      List<String> prefixNames = new ArrayList<String>(prefixes.keySet());
      // Sorting gives the header the same prefix order whatever the map's iteration order.
      Collections.sort(prefixNames);
      for (String prefix : prefixNames) {
         String URI = prefixes.get(prefix);
         appendNewline(prefixString, indent);

         prefixString.append(prefix);
         // For example, "oslc" (4 characters) gets 6 spaces, so "= " starts at column 10.
         // "verylongprefix" gets 1 space.
         int extraSpaces = prefix.length() >= prefixValueAlign ? 1 : (prefixValueAlign - prefix.length());
         for (int i = 0; i < extraSpaces; i++) {
            prefixString.append(' ');
         }
         prefixString.append("= \"").append(URI).append('"');
      }
      appendNewline(prefixString, indent);
      // This must come after all generation above, since any step may have added a prefix.
      query.insert(prefixInsertPos, prefixString.toString());
   }

}

package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class QueryBuilderParser_SQL extends QueryBuilderParser {
    private static Logger myLogger = Logger.getLogger(QueryBuilderParser_SQL.class.getName());

    /**
     * The first entry for a table name supplies the metamodel id for the soft-delete lookup.
     */
    private Map<String, List<TableQueryInfo>> tableNames;
    /**
     * Element 0 of each path is its head.
     */
    private List<List<TableQueryInfo>> tablePaths;

    /**
     * getCombinedTableName gives the name and alias as written in a JOIN, e.g. "T_ITEM i".
     */
    private static class TableCoreInfo {
        String tableName;
        String shortTableName;

        TableCoreInfo(String tableName, String shortTableName) {
            this.shortTableName = shortTableName;
            this.tableName = tableName;
        }

        String getTableName() {
            return tableName;
        }

        String getShortTableName() {
            return shortTableName;
        }

        String getCombinedTableName() {
            return new StringBuilder(String.valueOf(tableName)).append(" ").append(shortTableName).toString();
        }
    }

    /**
     * Null entries are skipped and an empty list gives false.
     */
    private static boolean hasCombinedColumns(List<SortInfo> sortInfoList) {
        SortInfo si;
        for (Iterator iterator = sortInfoList.iterator(); iterator.hasNext();) {
            si = (SortInfo) iterator.next();
            if (si != null && si.combineWithColumnNames != null && !si.combineWithColumnNames.isEmpty()) {
                return true;
            }
        }

        return false;
    }


    /**
     * A null argument throws; no arguments or only empty strings give an empty string.
     */
    private String concatenateStrings(String... strs) {
        int totalLength = 0;
        for (String str: strs) {
            totalLength += str.length();
        }
        if (totalLength <= 0) {
            return ""; //$NON-NLS-1$
        }

        StringBuilder builder = new StringBuilder(totalLength);
        for (String str: strs) {
            builder.append(str);
        }

        return builder.toString();
    }

    /**
     * Appends FROM and all joins for tablePaths to pathStr, starting at the root table, and resets
     * each table's join type to OPTIONAL or null. Returns false once any path uses a left join.
     * Throws when there are no paths.
     */
    private boolean processTableJoins(StringBuilder whereStr, StringBuilder pathStr, JsonNode projectsNode,
                                   JsonNode filterNode, ReportFilterItems filters, TableQueryInfo rootTableInfo, List<String> moreJoinConditions) throws ModelHandleException {
        boolean filterInnerJoin = true;

        if (tablePaths.size() > 0) {
            pathStr.append("\nFROM ").append(rootTableInfo.tableName).append(" ").append(rootTableInfo.shortTableName).append(QueryBuilderConstants.newLine);

            for (List<TableQueryInfo> tablePath: tablePaths) {
                boolean leftJoin = false;
                boolean rightJoin = false;
                String joinString = QueryBuilderConstants.innerJoinSql;

                // A head table marked SELECT_ALL starts the path with left joins.
                if (tablePath.get(0).getJoinType() == JoinType.SELECT_ALL) {
                    leftJoin = true;
                    filterInnerJoin = false;
                    joinString = QueryBuilderConstants.leftJoinSql;
                }


                // Index 0 is the head, already in the FROM clause or an earlier path, so joins
                // start at the second table.
                for (int i = 1; i < tablePath.size(); i++) {
                    String prevJoinString = joinString;


                    List<String> extraJoins = new ArrayList<>();

                    TableQueryInfo tableQueryInfo = tablePath.get(i);

                    // join conditions with tables
                    int joinTablesSize = tableQueryInfo.getJoinTables().size();
                    // Holds the ON clause of the join that opens a nested group; it is written
                    // after the closing parenthesis, giving LEFT JOIN ( A a INNER JOIN B b ON ...
                    // ) ON ...
                    StringBuilder topJoinStr = new StringBuilder();
                    for (int j = 0; j < joinTablesSize; j++) {
                        TableCoreInfo joinTable = tableQueryInfo.getJoinTables().get(j);
                        StringBuilder projectFilterStr = new StringBuilder();
                        if (projectsNode != null && projectsNode.isArray()) {
                            processProjectsFilter(projectsNode, joinTable.getTableName(),  joinTable.getShortTableName(),
                                    projectFilterStr, filters);
                        }

                        StringBuilder joinFilterStr = new StringBuilder();
                        processJoinFilter(joinTable.getTableName(), joinTable.getShortTableName(),
                                joinFilterStr, filterNode, extraJoins, rootTableInfo, moreJoinConditions);

                        // Count the table joins together with those added by the filters
                        int numberOfJoins = joinTablesSize + extraJoins.size();

                        // With more than one join, the first one opens a nested join
                        boolean nestJoins = (j == 0) && numberOfJoins > 1;

                        if (!nestJoins && numberOfJoins > 1) {
                            addSpaces(pathStr, 2);
                        }

                        // The joins inside a nested join are inner joins
                        pathStr.append((nestJoins || numberOfJoins < 2) ? joinString : QueryBuilderConstants.innerJoinSql);
                        if (nestJoins) {
                            pathStr.append(" (");
                        }

                        pathStr.append(" ").append(joinTable.getCombinedTableName()).append(QueryBuilderConstants.newLine);

                        StringBuilder targetStr = nestJoins ? topJoinStr : pathStr;
                        if (!nestJoins && numberOfJoins > 1) {
                            addSpaces(targetStr, 2);
                        }
                        targetStr.append("ON ").append(tableQueryInfo.getJoinOnConditions().get(j));

                        if (projectFilterStr.length() > 0) {
                            targetStr.append(" AND ").append(projectFilterStr);
                        }

                        if (joinFilterStr.length() > 0) {
                            targetStr.append(" AND ").append(joinFilterStr);
                        }

                        // When soft-deleted records are hidden, a joined table whose metamodel
                        // type has ISSOFTDELETED gets alias.ISSOFTDELETED = 0 in its ON clause; if
                        // the type is not found the error is logged and no such filter is added.
                        if (!AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
                            List<TableQueryInfo> tableLabels = tableNames.get(joinTable.getTableName());
                            if (tableLabels != null && tableLabels.size() > 0) {
                                // check to see if we've got an isSoftDeleted attribute
                                IMetaType metaType = getMetaType(tableLabels.get(0).metamodelId + ":" +
                                        joinTable.getTableName(), metamodelManager);
                                IMetaProperty softDeleteProp = null;
                                if (metaType == null) {
                                    myLogger.error("Unable to get metamodel type for [" + tableLabels.get(
                                            0).metamodelId + ":" + joinTable.getTableName() + "].");
                                } else {
                                    softDeleteProp = metaType.getProperty(
                                            metaType.getURI() + QueryBuilderConstants.dot + "ISSOFTDELETED", //$NON-NLS-1$
                                            null, true);
                                }

                                if (softDeleteProp != null) {
                                    targetStr.append(" AND ").append(
                                            joinTable.getShortTableName() + QueryBuilderConstants.dot + "ISSOFTDELETED" + " = 0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                }
                            }
                        }

                        targetStr.append(QueryBuilderConstants.newLine);
                    }

                    if (extraJoins.size() > 0) {
                        for (String extraJoin : extraJoins) {
                            // Inside a nested join, indent the extra joins and make them inner joins
                            if (topJoinStr.length() > 0) {
                                addSpaces(pathStr, 2);
                                // Each line of the extra join is indented by two spaces, and left
                                // joins become inner joins like the other joins in the group.
                                extraJoin = StringUtils.join(extraJoin.split(QueryBuilderConstants.newLine), QueryBuilderConstants.newLine + " " + " ") + QueryBuilderConstants.newLine;
                                extraJoin = extraJoin.replace(QueryBuilderConstants.leftJoinSql, QueryBuilderConstants.innerJoinSql);
                            }
                            pathStr.append(extraJoin);
                        }
                    }

                    if (topJoinStr.length() > 0) {
                        pathStr.append(") ").append(topJoinStr);
                    }

                    // This table's join type sets the join for the next table, so the last table
                    // is skipped.
                    if (i < tablePath.size() - 1) {
                        // A SWITCH table met during an outer join reverses direction: left becomes
                        // right, anything else becomes left. Otherwise no type returns to inner
                        // joins, SELECT_ALL switches to left joins and other types leave the join
                        // unchanged.
                        if (!(leftJoin || rightJoin) || tableQueryInfo.getJoinType() != JoinType.SWITCH) {
                            if (tableQueryInfo.getJoinType() == null) {
                                leftJoin = false;
                                rightJoin = false;
                                joinString = QueryBuilderConstants.innerJoinSql;
                            } else if (tableQueryInfo.getJoinType() == JoinType.SELECT_ALL) {
                                leftJoin = true;
                                filterInnerJoin = false;
                                joinString = QueryBuilderConstants.leftJoinSql;
                            }
                        } else {
                            joinString = leftJoin ? QueryBuilderConstants.rightJoinSql : QueryBuilderConstants.leftJoinSql;
                        }
                    }


                    // Records how the table was reached: OPTIONAL after a left join, or after a
                    // right join except on the last table; null otherwise.
                    if (!prevJoinString.equals(QueryBuilderConstants.leftJoinSql) &&
                            (!prevJoinString.equals(QueryBuilderConstants.rightJoinSql) || i >= tablePath.size() - 1)) {
                        tableQueryInfo.setJoinType(null);
                    } else {
                        tableQueryInfo.setJoinType(JoinType.OPTIONAL);
                    }
                }

                // Mark the first table optional when the path ended with a full or right join
                if (joinString.equals(QueryBuilderConstants.fullJoinSql) || joinString.equals(QueryBuilderConstants.rightJoinSql)) {
                    tablePath.get(0).setJoinType(JoinType.OPTIONAL);
                } else {
                    tablePath.get(0).setJoinType(null);
                }

            }

            // Conditions moved to WHERE by validateTablesForPaths each start with " AND "; its
            // five characters are dropped so the clause does not open with AND.
            if (whereStr.length() > 0 && whereStr.indexOf(" AND ") == 0) {
                whereStr.delete(0, 5);
            }

        } else {
            throw new ModelHandleException("SaveQueryBuilder_Empty"); //$NON-NLS-1$
        }

        return filterInnerJoin;
    }

    /**
     * Works on tablePaths in place: rejects a relationship used in two paths and a path sharing no
     * table label with earlier ones, reorders and reverses paths so each starts at an already
     * joined table, then moves joins of repeated tables into whereStr.
     */
    private void validateTablesForPaths(StringBuilder whereStr) throws ModelHandleException {
        // Check for duplicated relationships
        // check each TableQueryInfo in tablePaths against all other TableQueryInfos in the list
        for (int i = 0; i < tablePaths.size(); i++) {
            List<TableQueryInfo> tablePath = tablePaths.get(i);

            for (int j = 0; j < tablePath.size(); j++) {
                TableQueryInfo tableQueryInfo = tablePath.get(j);

                // If the table has no joins- ignore it
                if (tableQueryInfo.getJoinOnConditions() != null && tableQueryInfo.getJoinOnConditions().size() > 0 &&
                        tableQueryInfo.getJoinTables() != null && tableQueryInfo.getJoinTables().size() > 0) {
                    // check the later paths
                    for (int k = i + 1; k < tablePaths.size(); k++) {
                        List<TableQueryInfo> tablePath1 = tablePaths.get(k);
                        for (int l = 0; l < tablePath1.size(); l++) {
                            TableQueryInfo tableQueryInfo1 = tablePath1.get(l);

                            if (tableQueryInfo.equals(tableQueryInfo1)) {
                                // duplicate relationships
                                throw new ModelHandleException("SaveQueryBuilder_SameRelationshipTwice", //$NON-NLS-1$
                                        new String[]{tableQueryInfo.getTableLabel(), tableQueryInfo1.getTableLabel()});
                            }
                        }
                    }
                }
            }
        }

        // check for disconnected paths
        int mainIndex = 1;
        int checkConnectedPathsUpToPath = 1; // number of leading paths already known to be connected
        // Starts true so that one path, or none, ends the check without an error.
        boolean found = true;

        boolean doneCheckingOrder = false;
        while (!doneCheckingOrder) {
            int indexOfConnectedPath = -1;
            int indexOfNonConnectedPath = -1;
            boolean haveToReverse = false;
            boolean haveToReverseNow = false;

            while ((mainIndex < tablePaths.size()) && (!haveToReverseNow)) {
                List<TableQueryInfo> tablePath = tablePaths.get(mainIndex);
                TableQueryInfo tableQueryInfo = null;
                found = false;
                int j;
                for (j = 0; j < tablePath.size() && !found; j++) {
                    tableQueryInfo = tablePath.get(j);
                    // A path counts as connected when any of its tables has the same label as a
                    // table in the paths already known to be connected; the search stops at the
                    // first such table.
                    for (int k = 0; k < checkConnectedPathsUpToPath && !found; k++) {
                        List<TableQueryInfo> tablePath1 = tablePaths.get(k);
                        for (int l = 0; l < tablePath1.size() && !found; l++) {
                            if (tableQueryInfo.equalLabels(tablePath1.get(l))) {
                                found = true;
                            }
                        }
                    }
                }

                if (!found) {
                    // If we're not connected, set this value only once
                    if (!haveToReverse) {
                        haveToReverse = true;
                        indexOfNonConnectedPath = mainIndex;
                    }

                    mainIndex++;
                } else {
                    indexOfConnectedPath = mainIndex;

                    if (!haveToReverse) {
                        checkConnectedPathsUpToPath++;

                        // Reverse path and joins together
                        j--;   // index of the table that connects this path to the earlier ones
                        // When j is 0 the path already starts at the connecting table and is left
                        // as it is.
                        if (j > 0) {
                            // Decide if we need to keep the old join logic and reset things
                            if ((tablePath.get(0).getJoinType() != null || tablePath.get(1).getJoinType() != null) &&
                                    tablePath.get(0).getJoinType() != JoinType.SELECT_ALL_FULL) {
                                if (tablePath.get(0).getJoinType() == null) {
                                    tableQueryInfo.setJoinType(JoinType.SELECT_ALL);
                                } else {
                                    tableQueryInfo.setJoinType(null);
                                }

                                tablePath.get(0).setJoinType(JoinType.SWITCH);
                            }

                            // Reverse order of the labels.
                            List<TableQueryInfo> tempList = new ArrayList<>(j + 1);
                            // tempList takes the tables from the connecting one back to the old
                            // head, so a path t0, t1, t2 connecting at t2 becomes t2, t1, t0
                            // followed by any tables after t2.
                            TableQueryInfo rec = tableQueryInfo;
                            List<String> rec_joinOnCond = rec.joinOnConditions;
                            List<TableCoreInfo> rec_joinTables = rec.joinTables;
                            tempList.add(rec);

                            // Move the join conditions and join tables of each table to the one before it,
                            // so they stay in sync with the reversed order
                            for (int k = j - 1; k >= 0; k--) {
                                TableQueryInfo prev_rec = tablePath.get(k);
                                List<String> prev_rec_joinOnCond = prev_rec.joinOnConditions;
                                List<TableCoreInfo> prev_rec_joinTables = prev_rec.joinTables;
                                List<String> temp1 = new ArrayList<>(rec_joinOnCond.size());

                                // A table with two join conditions links through an intermediate
                                // table; walking the link the other way swaps the order of the two
                                // conditions.
                                if(rec_joinOnCond.size() > 1 && rec_joinOnCond.get(1) != null) {
                                    temp1.add(rec_joinOnCond.get(1));
                                    temp1.add(rec_joinOnCond.get(0));
                                } else {
                                    temp1.add(rec_joinOnCond.get(0));
                                }
                                prev_rec.joinOnConditions = temp1;

                                List<TableCoreInfo> temp2 = new ArrayList<>(rec_joinOnCond.size());
                                // we first have to check if we have a multi-link for rec
                                if (rec_joinTables.size() > 1) {
                                    // For such a link the intermediate table stays first, then the
                                    // table itself, taken as the last of its own join tables, or
                                    // built from its name when it had none, as the old head has.
                                    temp2.add(rec_joinTables.get(0));
                                }

                                if (prev_rec_joinTables != null && prev_rec_joinTables.size() != 0) {
                                    temp2.add(prev_rec_joinTables.get(prev_rec_joinTables.size() - 1));
                                } else {
                                    temp2.add(new TableCoreInfo(prev_rec.getTableName(), prev_rec.getShortTableName()));
                                }
                                prev_rec.joinTables = temp2;

                                rec = prev_rec;
                                // rec keeps the untouched lists of prev_rec, so the next step
                                // moves them one table further back.
                                rec_joinOnCond = prev_rec_joinOnCond;
                                rec_joinTables = prev_rec_joinTables;
                                tempList.add(rec);
                            }

                            // The connecting table now heads the path and has no joins of its own
                            tableQueryInfo.joinOnConditions = null;
                            tableQueryInfo.joinTables = null;

                            // remove original data.
                            for (int k = 0; k <= j; k++) {
                                tablePath.remove(0);
                            }
                            // add reversed list
                            tablePath.addAll(0, tempList);
                        }

                        mainIndex++;
                    } else {
                        // A connected path found after a disconnected one is not reversed here; it
                        // is moved in front of the disconnected one and the pass restarts at that
                        // position.
                        haveToReverseNow = true;
                    }
                }
            }

            if (haveToReverseNow) {
                // move the connected path in front of the disconnected one
                List<TableQueryInfo> path = tablePaths.get(indexOfConnectedPath);
                tablePaths.remove(indexOfConnectedPath);
                tablePaths.add(indexOfNonConnectedPath, path);
                mainIndex = indexOfNonConnectedPath;
            } else {
                // Reached only when the inner loop ran to the end, so mainIndex is already at or
                // past the size and the pass ends.
                mainIndex++;
            }

            // found is false only when the pass reached the end without any path after the first
            // disconnected one linking to the connected ones; the reported path number is 1-based.
            if (!found) {
                // a path is not connected to any of the previous paths and cannot be reordered
                throw new ModelHandleException("SaveQueryBuilder_DisconnectedPath",
                        new String[]{String.valueOf(indexOfNonConnectedPath + 1)}); //$NON-NLS-1$
            }

            if (mainIndex >= tablePaths.size()) {
                doneCheckingOrder = true;
            }
        }

        /*  remove redundant tables
         *  Iterates over the tables of each path and looks for other instances of the same table
         *  in this or an earlier path; their join condition is moved to the WHERE clause
         */
        for (int i = tablePaths.size() - 1; i >= 0; i--) {
            List<TableQueryInfo> tablePath = tablePaths.get(i);
            List<TableQueryInfo> tableQueryInfosToRemove = new ArrayList<>();

            // j stops above 0 so the head of every path is kept.
            for (int j = tablePath.size() - 1; j > 0; j--) {
                TableQueryInfo tableQueryInfo = tablePath.get(j);

                for (int k = 0; k <= i; k++) {
                    List<TableQueryInfo> tablePath1 = tablePaths.get(k);

                    for (int l = 0; l < tablePath1.size(); l++) {
                        // don't start with l =0 unless k=0 to keep at least 1st label.
                        if (!((l == 0) && (k != 0))) {
                            // don't compare the table with itself
                            if (!(k == i && l == j)) {
                                TableQueryInfo tableQueryInfo1 = tablePath1.get(l);

                                // A matching label means this table is already joined elsewhere,
                                // so its join condition becomes a WHERE restriction instead of a
                                // second join.
                                if (tableQueryInfo.equalLabels(tableQueryInfo1)) {
                                    //add restriction joining the same labels
                                    whereStr.append(" AND "); //$NON-NLS-1$

                                    // With two conditions only the second moves to WHERE and the
                                    // last join table is dropped, so the table stays joined
                                    // through the first; with one condition the table leaves the
                                    // path.
                                    if (tableQueryInfo.joinOnConditions.size() > 1) {
                                        whereStr.append(tableQueryInfo.joinOnConditions.get(1));
                                        tableQueryInfo.joinOnConditions.remove(1);
                                        tableQueryInfo.joinTables.remove(tableQueryInfo.joinTables.size() - 1);
                                    } else {
                                        whereStr.append(tableQueryInfo.joinOnConditions.get(0));
                                        tableQueryInfosToRemove.add(tableQueryInfo);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Removal waits until the scan ends so the j and l indexes stay valid while comparing.
            for (TableQueryInfo tableQueryInfoToRemove: tableQueryInfosToRemove) {
                tablePath.remove(tableQueryInfoToRemove);
            }
        }
    }

    /**
     * Merges the joins of several link properties that go through the same table.
     *
     * @param metaProperties An array of metaProperties
     * @return the first join of each property followed by one join that combines the distinct
     *         last join conditions with OR, or null if the properties cannot be merged
     */
    private static List<String[]> getMultiLinkTypeJoins (IMetaProperty[] metaProperties){
        // The first joined table has to be the same for every property in order to continue
        List<String[]> firstJoins = metaProperties[0].getJoins();
        // The first property and its first join are read before the try, so an empty array or a
        // null first element throws instead of returning null.
        String tableName = firstJoins.get(0)[0];

        List<String[]> mergedJoins = new ArrayList<>();

        // The distinct last join conditions; a HashSet keeps each one only once
        HashSet<String> lastJoinIds = new HashSet<>();

        // A property with fewer than two joins throws inside here and gives a null result.
        try {
            for (IMetaProperty metaProperty : metaProperties) {
                if (metaProperty == null) {
                    return null;
                }

                List<String[]> joins = metaProperty.getJoins();

                // Check if we've got the same first joined table
                if (!tableName.equals(joins.get(0)[0])) {
                    return null;
                }
                // Each property adds a copy of its first join array, so editing the result leaves
                // the property's arrays alone.
                mergedJoins.add(joins.get(0).clone());
                lastJoinIds.add(joins.get(1)[0]);
            }

            //combine all of the distinct ids in one String
            Iterator<String> iterator = lastJoinIds.iterator();
            // The set is not empty here. HashSet order is not input order: conditions c1, c2, c1
            // from three properties give "c1 OR c2" or "c2 OR c1", and the result has four
            // entries.
            String lastJoinIdsString = iterator.next();
            while(iterator.hasNext()) {
                lastJoinIdsString += " OR " + iterator.next(); //$NON-NLS-1$
            }

            //the last join uses the combined conditions and the target of the first property
            mergedJoins.add(new String[] { lastJoinIdsString, firstJoins.get(1)[1] });

        } catch (Exception e) {
            return null;
        }

        return mergedJoins;
    }

    /**
     * SELECT_ALL starts left joins, SWITCH marks the old head of a reversed path, OPTIONAL marks a
     * table reached through an outer join, and null means an inner join.
     */
    private enum JoinType {
        SELECT_ALL,
        SELECT_ALL_FULL,
        SWITCH,
        OPTIONAL
    }
}

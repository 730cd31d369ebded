package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * utility class for the query builder to translate the json to SQL.
 *
 */
public class QueryBuilderParser_SQL extends QueryBuilderParser {

    private static Logger myLogger = Logger.getLogger(QueryBuilderParser_SQL.class.getName());

    /**
     * Type of a join statement.
     *
     */
    private static enum JoinType {
        SELECT_ALL, SELECT_ALL_FULL, SWITCH, OPTIONAL;
    }

    /**
     * This stays null until the first table's unassigned filters are added.
     */
    private StringBuilder implicitFilters;



    /**
     * Calculate the target join value.
     *
     * @param joins the original join value.
     * @param joinTable1 first join table.
     * @param joinTable2 second join table.
     * @param domainTableName name of the domain table.
     * @param domainTableShortName short name of the domain table.
     * @param joinedTable name of the joined table.
     * @param joinedTableShortName short name of the joined table.
     * @param targetTableName name of the target table.
     * @param targetTableShortName short name of the target table.
     * @param metamodelId metamodel id.
     * @param moreJoinConditions collection receiving additional join conditions.
     * @return the join condition
     * @throws ModelHandleException if the metamodel conversion fails.
     */
    private String getOneJoin(String[] joins, String joinTable1, String joinTable2, String domainTableName,
        String domainTableShortName, String joinedTable, String joinedTableShortName, String targetTableName,
        String targetTableShortName, String metamodelId, List<String> moreJoinConditions) throws ModelHandleException {

        String oneJoin_partOne;
        String oneJoin_partTwo;
        String oneJoin_part3 = null;

        // Only the first two " OR " alternatives of each side are used, and any further ones are
        // ignored. The caller must pass at least two entries in joins: the two sides of the
        // equality.
        String[] joinPart1 = joins[0].split(" OR ");
        String[] joinPart2 = joins[1].split(" OR ");
        if (joinTable1.endsWith(QueryBuilderConstants.alias)) {
            String tempTargetTableName = targetTableName.replace(QueryBuilderConstants.dot,
                QueryBuilderConstants.underscore);
            // the aliased condition refers to the target table by its name with dots replaced by underscores
            oneJoin_partOne = joinPart1[0].replace(QueryBuilderConstants.alias, "").replace(
                tempTargetTableName + QueryBuilderConstants.dot, targetTableShortName + QueryBuilderConstants.dot);
            oneJoin_partTwo = getShortNameForJoin(joinPart2[0], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            if (joinPart2.length > 1) {
                String oneJoin_partTwoOr = getShortNameForJoin(joinPart2[1], domainTableName, domainTableShortName,
                    joinedTable, joinedTableShortName, targetTableName, targetTableShortName);
                // The alternative from the second side is paired with the first side, giving e.g.
                // "(T1.A = T2.B OR T1.A = T2.C)" once it is wrapped.
                oneJoin_partTwo = oneJoin_partTwo + " OR " + oneJoin_partOne + " " + "=" + " " + oneJoin_partTwoOr;
            }
        } else if (joinTable2.endsWith(QueryBuilderConstants.alias)) {
            String tempTargetTableName = targetTableName.replace(QueryBuilderConstants.dot,
                QueryBuilderConstants.underscore);
            // the aliased condition may refer to the target table by its name with dots replaced by underscores
            if (joins[1].contains(tempTargetTableName)) {
                oneJoin_partTwo = joinPart2[0].replace(QueryBuilderConstants.alias, "").replace(
                    tempTargetTableName + QueryBuilderConstants.dot, targetTableShortName + QueryBuilderConstants.dot);
            } else {
                oneJoin_partTwo = joinPart2[0].replace(QueryBuilderConstants.alias, "").replace(
                    targetTableName + QueryBuilderConstants.dot, targetTableShortName + QueryBuilderConstants.dot);
            }
            oneJoin_partOne = getShortNameForJoin(joinPart1[0], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            if (joinPart1.length > 1) {
                String oneJoin_partOneOr = getShortNameForJoin(joinPart1[1], domainTableName, domainTableShortName,
                    joinedTable, joinedTableShortName, targetTableName, targetTableShortName);
                // The OR text is added inside the final brace pair. Since "=" binds tighter than
                // OR, the result reads "(a = b OR c = d)", with the alternative taken from the
                // domain side.
                oneJoin_partTwo = oneJoin_partTwo + " OR " + oneJoin_partOneOr + " " + "=" + " " + oneJoin_partTwo;
            }
        } else {
            oneJoin_partOne = getShortNameForJoin(joinPart1[0], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            // This takes the column part after the last dot, e.g. "T1.PROJECT_ID" gives
            // "PROJECT_ID". Without a dot, lastIndexOf returns -1, so the whole string is kept.
            String domainProperty = oneJoin_partOne.substring(oneJoin_partOne.lastIndexOf(QueryBuilderConstants.dot)+1, oneJoin_partOne.length());
            oneJoin_partTwo = getShortNameForJoin(joinPart2[0], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            if (joinPart1.length > 1) {
                String oneJoin_partOneOr = getShortNameForJoin(joinPart1[1], domainTableName, domainTableShortName,
                    joinedTable, joinedTableShortName, targetTableName, targetTableShortName);
                oneJoin_partTwo = oneJoin_partTwo + " OR " + oneJoin_partOneOr + " " + "=" + " " + oneJoin_partTwo;
            }
            if (joinPart2.length > 1) {
                String oneJoin_partTwoOr = getShortNameForJoin(joinPart2[1], domainTableName, domainTableShortName,
                    joinedTable, joinedTableShortName, targetTableName, targetTableShortName);
                oneJoin_partTwo = oneJoin_partTwo + " OR " + oneJoin_partOne + " " + "=" + " " + oneJoin_partTwoOr;
            }
            //where the joined property exists in both the domain and the target table, an extra condition filters null/inequality
            IMetaType domainType = getMetaType(metamodelId + ":" + domainTableName, metamodelManager);
            IMetaType targetType = getMetaType(metamodelId + ":" + targetTableName, metamodelManager);
            if(domainType!=null && targetType!=null) {
                //need to verify if the properties exist in both table types
                String propertyId1 = domainType.getURI() + QueryBuilderConstants.dot + domainProperty;
                IMetaProperty prop1 = domainType.getProperty(propertyId1, null, true);
                String propertyId2 = targetType.getURI() + QueryBuilderConstants.dot + domainProperty;
                // The target table is only looked up when the domain table has the property,
                // because the extra condition needs both.
                IMetaProperty prop2 = prop1 != null ? targetType.getProperty(propertyId2, null, true) : null;
                if(prop1!=null && prop2!=null) {
                    //condition added as follows:
                    //join: (deleg1 = deleg2) --> (deleg1 <> deleg2 OR deleg1 IS NULL OR deleg2 IS NULL)
                    String cond1 = domainTableShortName + QueryBuilderConstants.dot +domainProperty +" <> "+targetTableShortName+QueryBuilderConstants.dot+domainProperty;
                    String cond2 = domainTableShortName + QueryBuilderConstants.dot +domainProperty +" IS NULL OR "+targetTableShortName+QueryBuilderConstants.dot+domainProperty+" IS NULL";
                    moreJoinConditions.add(QueryBuilderConstants.openBrace + cond1 +" OR "+cond2+ QueryBuilderConstants.closedBrace);   //"( cond1 OR cond2 )"
                }
            }

            //unless soft deleted records are visible, the join excludes soft deleted records of the joined table
            if(!AppConfiguration.getInstance( ).softDeleteRecordsAreVisible( ) && metamodelId!=null && !metamodelId.contains("UTILITIES_")) {
                String qualifiedJoinedTable = "UTILITIES_"+metamodelId +":"+joinedTable;
                IMetaType joinedTableType = getMetaType(qualifiedJoinedTable, metamodelManager);
                if(joinedTableType!=null) {
                    String propertyId = qualifiedJoinedTable + QueryBuilderConstants.dot + "ISSOFTDELETED";
                    // Property ids are looked up with "/" in place of ":", as in getMetaProperty.
                    IMetaProperty softDeleteProp = joinedTableType.getProperty(propertyId.replace(":", "/"), null, true);
                    if(softDeleteProp!=null) {
                        //metamodel contains soft delete property. add a condition excluding soft deleted records
                        oneJoin_part3 = joinedTableShortName +QueryBuilderConstants.dot+ "ISSOFTDELETED" + " = 0";
                    }
                }
            }

        }
        // An example result is "(T1.A = T2.B) AND T2.ISSOFTDELETED = 0". Conditions collected in
        // moreJoinConditions are not part of this string; the caller receives them separately.
        String joinResult = QueryBuilderConstants.openBrace + oneJoin_partOne + " " + "=" + " " + oneJoin_partTwo + QueryBuilderConstants.closedBrace;
        if(oneJoin_part3 != null){
            joinResult = joinResult + " " + QueryBuilderConstants.AND + " "+ oneJoin_part3;
        }
        //an additional match condition, when given, is appended as an equality
        if (joins.length == 4 && joins[2] != null && joins[3] != null) {
            String oneJoin_part4 = getShortNameForJoin(joins[2], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            String oneJoin_part5 = getShortNameForJoin(joins[3], domainTableName, domainTableShortName, joinedTable,
                joinedTableShortName, targetTableName, targetTableShortName);
            joinResult = joinResult + " " + QueryBuilderConstants.AND + " " + oneJoin_part4 + " " + "=" + " "
                + oneJoin_part5;
        }
        return joinResult;
    }

    /**
     * Each table name must match as a prefix including its dot, so "PROJECT." does not match
     * "PROJECTAREA.X". Tables are tried in argument order and the first prefix match wins.
     * String.replace then rewrites every occurrence of that prefix, not just the leading one. Text
     * matching no table is returned unchanged.
     */
    private String getShortNameForJoin(String fullName, String table1Name, String table1ShortName, String table2Name,
        String table2ShortName, String table3Name, String table3ShortName) {
        if (fullName.indexOf(table1Name+QueryBuilderConstants.dot) == 0) {
            return fullName.replace(table1Name+QueryBuilderConstants.dot, table1ShortName+QueryBuilderConstants.dot);
        } else if (fullName.indexOf(table2Name+QueryBuilderConstants.dot) == 0) {
            return fullName.replace(table2Name+QueryBuilderConstants.dot, table2ShortName+QueryBuilderConstants.dot);
        } else if (fullName.indexOf(table3Name+QueryBuilderConstants.dot) == 0) {
            return fullName.replace(table3Name+QueryBuilderConstants.dot, table3ShortName+QueryBuilderConstants.dot);
        } else {
            return fullName;
        }
    }

    /**
     * Returns the MetaProperty corresponding to the propertyId given under the metamodel domain.
     *
     * @param domain metamodel domain.
     * @param propertyId the metamodel propertyId to be retrieved.
     * @return IMetaProperty corresponding to the propertyId given under the metamodel domain.
     * @throws ModelHandleException when the metamodel is not retrieved properly.
     */
    @Override
    protected IMetaProperty getMetaProperty(String domain, String propertyId) throws ModelHandleException {
        return getMetaProperty(domain, propertyId, null);
    }
    /**
     * Returns the MetaProperty corresponding to the propertyId given under the metamodel domain.
     *
     * @param domain metamodel domain.
     * @param propertyId the metamodel propertyId to be retrieved.
     * @param propertyLabel property display name, used as a fallback when the propertyId is not found
     * @return IMetaProperty corresponding to the propertyId given under the metamodel domain.
     * @throws ModelHandleException when the metamodel is not retrieved properly.
     */
    protected IMetaProperty getMetaProperty(String domain, String propertyId, String propertyLabel)
        throws ModelHandleException {
        IMetaType metaType = getMetaType(domain, metamodelManager);
        if (metaType != null) {
            // An exact id match takes precedence. The label fallback is tried only when the id is
            // not found and a label was supplied.
            IMetaProperty property = metaType.getProperty(propertyId.replace(":", "/"), null, true);
            if (property == null && propertyLabel != null) {
                //fall back to an exact display name match, then to a display name that starts the label
                Iterator iterator = metaType.getAllProperties(null, true).iterator();
                while (iterator.hasNext()) {
                    IMetaProperty p = (IMetaProperty) iterator.next();
                    String name = p.getDisplayName(null);
                    if (name != null && propertyLabel.equals(name)) {
                        return p;
                    }
                }
                // A second full pass is needed so that an exact display name match anywhere beats
                // a prefix match. In this pass, the first property in iteration order whose
                // display name begins the label wins; for example, the label "Owner Name" matches
                // the display name "Owner".
                iterator = metaType.getAllProperties(null, true).iterator();
                while (iterator.hasNext()) {
                    IMetaProperty p = (IMetaProperty) iterator.next();
                    String name = p.getDisplayName(null);
                    if (name != null && propertyLabel.startsWith(name)) {
                        return p;
                    }
                }
                // Null is returned when neither an exact nor a prefix display name match exists.
                return null;
            }
            return property;
        }
        return null;
    }



    /**
     * Returns the IMetaproperty associated with the (domain : propertyId) values stored as properties of the given JsonNode.  Additionally looks up the
     * property, if present, based on the property's label if the reference property (with internal name) cannot be found
     * @param node JsonNode that contains the domain and propertyId and optional propertyLabel properties
     * @return IMetaProperty
     * @throws ModelHandleException
     */
    protected IMetaProperty getMetaProperty(JsonNode node) throws ModelHandleException{
        //get the domain, propertyId and propertyLabel from the JsonNode
        String tableId = node.get(QueryBuilderConstants.domain).textValue();
        // The domain and id fields must be present: Jackson's get returns null for a missing
        // field, and textValue would then throw. The label is optional.
        String propertyId = node.get(QueryBuilderConstants.id).textValue();
        String propertyLabel = JSONUtils.getString(node, QueryBuilderConstants.label);
        return getMetaProperty(tableId, propertyId, propertyLabel);
    }

    /**
     * Adds the empty space/spaces required for building the hierarchical SQL query
     *
     * @param sqlQuery original sql query.
     * @param space number of spaces to be added.
     */
    private void addSpaces(StringBuilder sqlQuery, int space) {
        for (int i = 0; i < space; i++) {
            sqlQuery.append(" ");
        }
    }

    /**
     * Get the SQL operator (filter combination function).
     *
     * @param booleanOperator the boolean operator.
     * @return the SQL operator.
     */
    private String getSqlOperation(String booleanOperator) {
        // Any other value, including null, AND_NOT or an unknown string, combines with AND.
        // Negation is not expressed here.
        String sqlOperator = "AND";
        if (QueryBuilderConstants.OR.equals(booleanOperator) || QueryBuilderConstants.OR_NOT.equals(booleanOperator)) {
            sqlOperator = "OR";
        }
        return sqlOperator;
    }

    /**
     * Adds the filter conditions to exclude the unassigned records in the report result set.
     *
     * @param filterStr the filter string
     * @param object object to be filtered out.
     * @param isInt is the object an integer number.
     * @param isNotUnassigned evaluate the inverse condition.
     */
    private void addUnassignedFilter(StringBuilder filterStr, String object, boolean isInt, boolean isNotUnassigned) {
        // The string form yields "(X='Info not available' OR X='Unassigned' OR X=' ' OR X IS
        // NULL)". The inverse form yields "(X <> 'Info not available' AND X <> 'Unassigned' AND X
        // <> ' ' AND X IS NOT NULL)". For integers only -1 and NULL are tested, e.g. "(X=-1 OR X
        // IS NULL)".
        filterStr.append(QueryBuilderConstants.openBrace).append(object);
        if (isNotUnassigned) {
            filterStr.append(" <> ");
        } else {
            filterStr.append("=");
        }
        if (isInt) {
            filterStr.append("-1");
        } else {
            filterStr.append("'Info not available'");
            if (isNotUnassigned) {
                filterStr.append(" AND " + object + " <> ");
            } else {
                filterStr.append(" OR " + object + "=");
            }
            filterStr.append("'Unassigned'");
            if (isNotUnassigned) {
                filterStr.append(" AND " + object + " <> ");
            } else {
                filterStr.append(" OR " + object + "=");
            }
            filterStr.append("' '");
        }
        if (isNotUnassigned) {
            filterStr.append(" AND " + object + " IS NOT NULL");
        } else {
            filterStr.append(" OR " + object + " IS NULL");
        }
        filterStr.append(QueryBuilderConstants.closedBrace);
    }

    /**
     * Adds unassigned-value filters on the DB id properties of a table to the implicit filters.
     *
     * @param metamodelId metamodel AUID.
     * @param tableName name of the table.
     * @param shortTableName table's short label in the query.
     * @param isNotUnassigned evaluate the inverse condition.
     * @param checkUtilities if not found, try th UTILITIES version also
     * @throws ModelHandleException if the metamodel conversion fails.
     */
    private void addUnassignedFilterToRequiredProperty(String metamodelId, String tableName, String shortTableName,
        boolean isNotUnassigned, boolean checkUtilities) throws ModelHandleException {
        // The UTILITIES_ variant is only tried when checkUtilities is set. If no type is found,
        // the error is logged and implicitFilters is left unchanged.
        IMetaType type = getMetaType(metamodelId+":"+tableName, metamodelManager);
        if (type == null){
            if (checkUtilities) {
                type = getMetaType("UTILITIES_"+metamodelId+":"+tableName, metamodelManager);
                if (type == null){
                    myLogger.error("Unable to get metamodeal type for [UTILITIES_" + metamodelId +":"+tableName + "].");
                    return;
                }
            }
            if (type == null){
                myLogger.error("Unable to get metamodeal type for [" + metamodelId +":"+tableName + "].");
                return;
            }
        }
        IMetaProperty[] requiredProps = type.getDbIDProperties();
        // The buffer is created on first use, so the first table's group gets no leading " AND\n".
        // Each later table's group is separated by " AND\n".
        if (implicitFilters == null){
            implicitFilters = new StringBuilder();
        } else{
            implicitFilters.append(" AND\n");
        }
        if (requiredProps != null){
            for(int i = 0; i < requiredProps.length; i++){
                IMetaProperty requiredProp = requiredProps[i];
                // Date-typed id properties get no unassigned filter.
                if (XSDTypeMap.isDateType( requiredProp.getTypeURI( ) ))
                    continue;
                if (i > 0) {
                    implicitFilters.append(" AND ");
                }

                // The column is the short table name plus the last dot-separated segment of the
                // property name, e.g. "T2." plus "ID".
                String requiredPropName = shortTableName+QueryBuilderConstants.dot+requiredProp.getName().substring(requiredProp.getName().lastIndexOf(QueryBuilderConstants.dot)+1);
                // This assumes the type URI starts with the XML Schema namespace. The substring is
                // the local type name, e.g. "...#int" gives "int", which is then looked up in the
                // numeric type set.
                boolean isInt = XSDTypeMap.NUMBER_DATA_TYPES.contains(requiredProp.getTypeURI().substring("http://www.w3.org/2001/XMLSchema#".length()));
                addUnassignedFilter(implicitFilters, requiredPropName, isInt, isNotUnassigned);
            }
        }
    }

    /**
     * Table info used while building the query: its alias, the tables joined to it, their ON
     * conditions, and the join type.
     */
    private static class TableQueryInfo {
        String tableName;
        String tableLabel;
        String metamodelId;
        String shortTableName;
        List<TableCoreInfo> joinTables = new ArrayList<TableCoreInfo>(2);
        List<String> joinOnConditions = new ArrayList<String>(2);
        JoinType joinType;

        /**
         * Representing the table info.
         *
         * @param tableLabel table label name.
         * @param tableName full table name with domain.
         * @param shortTableName short table name.
         * @param metamodelId containing metamodel domain AUID.
         */
        TableQueryInfo(String tableLabel, String tableName, String shortTableName, String metamodelId) {
            this.tableLabel = tableLabel;
            this.shortTableName = shortTableName;
            this.tableName = tableName;
            this.metamodelId = metamodelId;
        }

        /**
         * Gets the table's name.
         *
         * @return table's name.
         */
        String getTableName() {
            return tableName;
        }

        /**
         * Gets the table's label.
         *
         * @return table's label name.
         */
        String getTableLabel() {
            return tableLabel;
        }

        /**
         * Gets the table's short name.
         *
         * @return table's short name.
         */
        String getShortTableName() {
            return shortTableName;
        }

        /**
         * Gets the tables to be joined to this one.
         *
         * @return the joined tables.
         */
        List<TableCoreInfo> getJoinTables() {
            return joinTables;
        }

        /**
         * Adds a join table.
         *
         * @param joinTable joined table to be added.
         */
        void addJoinTable(TableCoreInfo joinTable) {
            joinTables.add(joinTable);
        }

        /**
         * Gets the join on condition strings.
         *
         * @return join on conditions
         */
        List<String> getJoinOnConditions() {
            return joinOnConditions;
        }

        /**
         * Adds to the join condition string
         * @param condition condition to be added.
         */
        void addJoinOnCondition(String condition) {
            joinOnConditions.add(condition);
        }

        /**
         * Appends text to an existing join condition.
         *
         * @param index index of the join condition.
         * @param condition text to be appended.
         */
        void addJoinOnCondition(int index, String condition) {
            // The text is appended in place, so the condition keeps its position in the list. The
            // index must already exist.
            String newCondition = joinOnConditions.get(index) + condition;
            joinOnConditions.remove(index);
            joinOnConditions.add(index, newCondition);
        }

        /**
         * Returns the join type to be used in this join.
         *
         * @return JoinType type of join.
         */
        JoinType getJoinType() {
            return joinType;
        }

        // setter for joinType
        void setJoinType(JoinType joinType) {
            this.joinType = joinType;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares the table name and label, the joined tables in order (by name and
            // short name only), and the join conditions in order as strings. The join type,
            // metamodel id and this table's short name are ignored.
            if (!(obj instanceof TableQueryInfo)) {
                return false;
            }

            TableQueryInfo rec = (TableQueryInfo) obj;
            boolean equalJoins = false;

            // The joins are comparable only when both sides have the same null-ness for each of
            // the two lists. Since the lists are created at construction, both are normally
            // non-null.
            if (((joinTables == null) && (rec.joinTables == null) || (joinTables != null) && (rec.joinTables != null))
                && ((joinOnConditions == null) && (rec.joinOnConditions == null)
                || (joinOnConditions != null) && (rec.joinOnConditions != null))) {
                equalJoins = true;
            }

            if (equalJoins) {
                if ((joinTables != null) && (rec.joinTables != null)) {
                    if (joinTables.size() != rec.joinTables.size()) {
                        return false;
                    }
                    for (int i=0; i<joinTables.size(); i++) {
                        if (!joinTables.get(i).tableName.equals(rec.joinTables.get(i).tableName)) {
                            return false;
                        }
                        if (!joinTables.get(i).shortTableName.equals(rec.joinTables.get(i).shortTableName)) {
                            return false;
                        }
                    }
                }
                if ((joinOnConditions != null) && (rec.joinOnConditions != null)) {
                    if (joinOnConditions.size() != rec.joinOnConditions.size()) {
                        return false;
                    }
                    for (int i=0; i<joinOnConditions.size(); i++) {
                        if (!joinOnConditions.get(i).equals(rec.joinOnConditions.get(i))) {
                            return false;
                        }
                    }
                }
            }
            if (equalJoins && this.equalLabels(rec)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // The hash depends only on the label. This is consistent with equals, because equal
            // objects always have equal labels.
            return this.getTableLabel().hashCode()*13 +this.getTableLabel().hashCode();
        }

        /**
         * Compares table name and label with another table info.
         *
         * @param rec the table info to compare with
         * @return true if both name and label are equal
         */
        boolean equalLabels(TableQueryInfo rec) {
            if (getTableName().equals(rec.getTableName()) && getTableLabel().equals(rec.getTableLabel())) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Table related information
     *
     */
    private static class TableCoreInfo {
        String tableName;
        String shortTableName;

        TableCoreInfo (String tableName, String shortTableName) {
            this.shortTableName = shortTableName;
            this.tableName = tableName;
        }

        /**
         * Gets the table's name.
         *
         * @return table's name.
         */
        String getTableName() {
            return tableName;
        }

        /**
         * Gets the table's short name.
         *
         * @return table's short name.
         */
        String getShortTableName() {
            return shortTableName;
        }

        /**
         * Gets table and short table name for use in joins.
         *
         * @return table and short table name joined.
         */
        String getCombinedTableName() {
            // This gives the name followed by the alias after one space, e.g. "TABLE T1".
            return tableName + " " + shortTableName;
        }
    }

    /**
     * Lookup Table related information
     */
    private static class LookupTableQueryInfo {
        String lookupTableName;
        String joinedTableShortName1;
        String joinedTableShortName2;
        String lookupTableShortName;

        LookupTableQueryInfo(String lookupTableName, String joinedTableShortName1, String joinedTableShortName2, int index) {
            this.lookupTableName = lookupTableName;
            this.joinedTableShortName1 = joinedTableShortName1;
            this.joinedTableShortName2 = joinedTableShortName2;
            // The alias comes from the index, e.g. index 3 gives "LT3". Callers must pass distinct
            // indexes to keep the aliases unique.
            this.lookupTableShortName = new StringBuilder("LT").append(index).toString();
        }

        /**
         * Gets the table's short name.
         *
         * @return table's short name.
         */
        String getShortTableName() {
            return lookupTableShortName;
        }

        /**
         * The match is symmetric in the two joined short names, so a lookup between T1 and T2 is
         * reused for T2 and T1.
         */
        boolean matches(String lookupTableName, String joinedTableShortName1, String joinedTableShortName2) {
            if (this.lookupTableName.equals(lookupTableName) &&
                ((this.joinedTableShortName1.equals(joinedTableShortName1) && this.joinedTableShortName2.equals(joinedTableShortName2)) ||
                (this.joinedTableShortName1.equals(joinedTableShortName2) && this.joinedTableShortName2.equals(joinedTableShortName1)))) {
                return true;
            }
            return false;
        }
    }
}

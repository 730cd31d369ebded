/*
 * Rewrites a saved query's SQL text by adding request filters to the WHERE clause of its parsed
 * SELECT statements. Each public entry point parses the text with SqlQueryParser and maps the
 * lower-cased variable names of a SELECT's items to their column expressions and types with
 * getColumnsInSelect. It turns the filters into SqlExpression trees with one of the generate
 * methods, joins them to any existing WHERE condition with And, and regenerates the SQL for the
 * query's endpoint. Parse failures and errors thrown while building are logged rather than thrown,
 * and the query text is returned. The helpers hold no shared state, and every SqlExpression they
 * build is tied to the one parser instance passed through the calls.
 */
package com.ibm.team.integration.reporting.data.utils;

import com.ibm.team.integration.reporting.common.utils.SanitizeUtil;
import com.ibm.team.integration.reporting.common.utils.SanitizeUtil.SanitizeValueType;
import com.ibm.team.integration.reporting.common.xpath.XPathCondition;
import com.ibm.team.integration.reporting.common.xpath.XPathLogicalOperator;
import com.ibm.team.integration.reporting.common.xpath.XPathRelationalOperator;
import com.ibm.team.integration.reporting.common.xpath.interfaces.ILogicalOperator.LogicalOperator;
import com.ibm.team.integration.reporting.common.xpath.interfaces.IRelationalOperator.RelationalOperator;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.ServletConstants;
import com.ibm.team.integration.reporting.model.exceptions.IncongruentVariableException;
import com.ibm.team.integration.reporting.model.exceptions.SqlParseException;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser.NodeFilterType;
import com.ibm.team.integration.reporting.model.sqlparser.SqlColumn;
import com.ibm.team.integration.reporting.model.sqlparser.SqlExpression;
import com.ibm.team.integration.reporting.model.sqlparser.SqlExpression.ExpressionType;
import com.ibm.team.integration.reporting.model.sqlparser.SqlExpressionBinary;
import com.ibm.team.integration.reporting.model.sqlparser.SqlExpressionUnary;
import com.ibm.team.integration.reporting.model.sqlparser.SqlExpressionValue;
import com.ibm.team.integration.reporting.model.sqlparser.SqlQueryParser;
import com.ibm.team.integration.reporting.model.sqlparser.SqlSelect;
import com.ibm.team.integration.reporting.model.sqlparser.SqlSelectItem;
import com.ibm.team.integration.reporting.model.sqlparser.SqlTable;
import com.ibm.team.integration.reporting.model.utils.DbUtils;
import com.ibm.team.integration.reporting.model.utils.FilterUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Static helpers only; the logger is the class's only field.
 */
public class SqlUtils {

    private static Logger logger = Logger.getLogger(SqlUtils.class.getName());

    /**
     * Modify the query with the applicable filter condition and also request fields.
     * 
     * @param query the query
     * @param fieldsCondition a xpath condition for fields request
     * @param httpParameters the request parameters to filter on
     * @param limit the row limit
     * @return the modified query
     * @throws IncongruentVariableException 
     */
    public static String modifySqlQuery(QueryBean query, XPathCondition fieldsCondition,
        Map<String, String> httpParameters, int limit) throws IncongruentVariableException {

        String queryString = query.getQueryString();
        EndpointBean endpoint = query.getEndpoint();
        SqlQueryParser parser = null;

        // With no filter input of either kind, no parsing is attempted and the stored text comes
        // back unchanged.
        if (fieldsCondition == null && httpParameters == null) {
            return queryString;
        }

        logger.debug("Received the following query for modification:\n " + queryString //$NON-NLS-1$
            + "\nApplying the following parameters:\n" + fieldsCondition); //$NON-NLS-1$

        String[] queryStringUpdate = null;
        if (queryString != null && query.isSqlQuery()) {
            try {
                // When the returned array is not null, index 0 is the text that gets parsed, and
                // the loop after regeneration reads the remaining elements as (search,
                // replacement) pairs.
                queryStringUpdate = DbUtils.updateQueryForValidation(queryString);
                String fixedQueryString = (queryStringUpdate == null) ? queryString
                    : queryStringUpdate[0];
                parser = new SqlQueryParser(fixedQueryString);
            } catch (SqlParseException e) {
                parser = null;

            }
        }

        // The endpoint is needed because getModifiedSQL renders the SQL for it; without one, the
        // query passes through unfiltered.
        if (parser != null && endpoint != null) {
            boolean sqlModified = false;
            try {

                Iterator iterator = parser.getSelectStatements().iterator();
                while (iterator.hasNext()) {
                    // Each SELECT gets its own column map, so a filter is applied only to a
                    // statement that exposes the named variable among its select items.
                    SqlSelect select = (SqlSelect) iterator.next();
                    Map<String, ColumnVarDescriptor> varColumnMap = getColumnsInSelect(select, query,
                        parser);

                    SqlExpression expr = null;
                    // A non-empty parameter map takes precedence: when both inputs are given and
                    // columns were found, fieldsCondition is ignored for this statement.
                    if (httpParameters != null && !varColumnMap.isEmpty()
                        && httpParameters.size() > 0) {
                        expr = generateSqlExpression(parser, query, httpParameters, varColumnMap);
                    } else if (fieldsCondition != null && !varColumnMap.isEmpty()) {
                        expr = generateSqlExpression(parser, query, fieldsCondition, varColumnMap);
                    }
                    if (expr != null) {
                        SqlExpression where = select.getWhereClause();
                        where = (where == null) ? expr
                            : new SqlExpressionBinary(parser, where, ExpressionType.And, expr);
                        select.setWhereClause(where);
                        sqlModified = true;
                    }
                }

                if (sqlModified) {
                    queryString = parser.getModifiedSQL(endpoint, null);
                    if (queryStringUpdate != null) {
                        // Pairs start at index 1; for an array of length 5 the loop replaces
                        // element 1 with element 2, then element 3 with element 4, in that order.
                        for (int i = 1; i < queryStringUpdate.length - 1; i += 2) {
                            queryString = queryString.replace(queryStringUpdate[i],
                                queryStringUpdate[i + 1]);
                        }
                    }
                }

            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
                sqlModified = false;
            }

        }
        logger.debug("Modified query:\n" + queryString); //$NON-NLS-1$

        return queryString;
    }
    
    /**
     * Modify the query with the applicable filter condition and also request fields.
     * 
     * @param query the query
     * @param nameToValues the filter names to values
     * @return the modified query
     * @throws IncongruentVariableException 
     */
   public static String modifySqlQuery(QueryBean query, Map<String, List<String>> nameToValues )
            throws IncongruentVariableException {

        // Unlike the other overload, the text is parsed as it is stored, without the DbUtils
        // validation rewrite and the pair substitution that goes with it.
        String queryString = query.getQueryString();
        EndpointBean endpoint = query.getEndpoint();
        SqlQueryParser parser = null;

        if (queryString != null && query.isSqlQuery()) {
            try {
                parser = new SqlQueryParser(queryString);
            } catch (SqlParseException e) {
                parser = null;

            }
        }

        if (parser != null && endpoint != null) {
            boolean sqlModified = false;
            try {

                // Only the first SELECT is filtered; with no SELECT statements, get(0) throws and
                // the catch below returns the text unchanged.
                SqlSelect select = parser.getSelectStatements().get(0);
                Map<String, ColumnVarDescriptor> varColumnMap = getColumnsInSelect(select, query,
                    parser);

                SqlExpression expr = null;
                // Each filter name can carry several values here; the per-name conditions are
                // built by generateMultiValueSqlExpression.
                if (nameToValues != null  && !varColumnMap.isEmpty()
                    && nameToValues.size() > 0) {
                    expr = generateMultiValueSqlExpression(parser, query, nameToValues, varColumnMap);
                }
                if (expr != null) {
                    SqlExpression where = select.getWhereClause();
                    where = (where == null) ? expr
                        : new SqlExpressionBinary(parser, where, ExpressionType.And, expr);
                    select.setWhereClause(where);
                    sqlModified = true;
                }

                if (sqlModified) {
                    queryString = parser.getModifiedSQL(endpoint, null);
                    String vendor = query.getEndpoint().getDatabaseVendorName();
                    // Only Oracle needs this step: the multi-value builder wraps date range bounds
                    // in TO_DATE text. That text is rendered as a quoted literal with its inner
                    // quotes doubled, and the two replacements restore a real function call around
                    // a yyyy-MM-dd value.
                    if ("oracle".equalsIgnoreCase(vendor)) {
                        // TO_DATE calls were quoted as string values; unquote them
                        queryString = queryString.replace("'TO_DATE(''", "TO_DATE('")
                            .replace("'', ''YYYY-MM-DD'')'", "', 'YYYY-MM-DD')");
                    }
                }

            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
                sqlModified = false;
            }

        }
        logger.debug("Modified query:\n" + queryString); //$NON-NLS-1$

        return queryString;
    }

    /**
     * Pairs a select item's expression with the comparison type taken from the variable's declared
     * XSD type; built by getColumnsInSelect and read by the expression generators.
     */
    public static class ColumnVarDescriptor {
        /**
         * The select item's expression or, for manual star queries, a column of the single FROM
         * table; filters compare against this.
         */
        SqlExpression expression;

        /**
         * Null when the XSD type is not one that getExpressionType maps, which sends relational
         * filters down the untyped branch.
         */
        ExpressionType type;
    }

    /**
     * Translates an XPath condition tree recursively. A logical node folds its children left to
     * right with one And or Or operator, and children that yield null are dropped. A relational
     * node becomes a comparison on the matching column. A condition naming a variable with no
     * column in varColumnMap therefore disappears, and if nothing matches, the whole result is
     * null and the query is left unfiltered.
     */
    @SuppressWarnings("unchecked")
    private static SqlExpression generateSqlExpression(SqlQueryParser parser, QueryBean query,
        XPathCondition fieldsCondition, Map<String, ColumnVarDescriptor> varColumnMap)
        throws IncongruentVariableException, SqlParseException {

        logger.debug(SGSMessages.getString(SGSMessages.RestDataService_xpathFilterCondition,
            new String[] { fieldsCondition.toString() }));

        SqlExpression expr = null;
        if (fieldsCondition instanceof XPathLogicalOperator) {
            XPathLogicalOperator logical = (XPathLogicalOperator) fieldsCondition;
            // A copy is taken because the first two entries are removed below; editing the
            // condition's own list would corrupt it for later callers.
            List<XPathCondition> list = (List<XPathCondition>) logical.getNestedConditions().clone();
            ExpressionType eType = (logical.getLogicalComparsionType().equals(LogicalOperator.AND))
                ? ExpressionType.And : ExpressionType.Or;
            // A logical node must have at least two nested conditions, or get(1) throws.
            SqlExpression leftExpr = generateSqlExpression(parser, query, list.get(0), varColumnMap);
            SqlExpression rightExpr = generateSqlExpression(parser, query, list.get(1), varColumnMap);
            if (leftExpr != null && rightExpr != null) {
                expr = new SqlExpressionBinary(parser, leftExpr, eType, rightExpr);
            } else if (leftExpr != null) {
                expr = leftExpr;
            } else if (rightExpr != null) {
                expr = rightExpr;
            }
            // Index 1 is removed before index 0; removing 0 first would shift the second condition
            // to index 0 and leave it in the list to be processed twice.
            list.remove(1);
            list.remove(0);
            if (logical.getNestedConditions().size() > 0) {
                // Remaining conditions are appended with the same operator; for A AND B AND C
                // where B names no column, the result is A And C.
                for (XPathCondition condition : list) {
                    rightExpr = generateSqlExpression(parser, query, condition, varColumnMap);
                    if (expr != null && rightExpr != null) {
                        expr = new SqlExpressionBinary(parser, expr, eType, rightExpr);
                    } else if (rightExpr != null) {
                        expr = rightExpr; // only one condition
                    }
                }
            }

        } else if (fieldsCondition instanceof XPathRelationalOperator) {
            XPathRelationalOperator relational = (XPathRelationalOperator) fieldsCondition;
            String name = relational.getFieldName();
            String value = relational.getValue();
            value = Utils.decodeForHTML(value);
            ColumnVarDescriptor varColumnDesc = validateVariableName(name, varColumnMap);
            SqlExpressionValue varValue = null;
            ExpressionType eType = null;
            // Typed column path. The IS_NULL and IS_NOT_NULL markers skip sanitizing and get no
            // value expression, because they become unary null tests below.
            if (varColumnDesc != null && varColumnDesc.type != null) {
                boolean isNullCheck = "IS_NULL".equals(value)
                    || "IS_NOT_NULL".equals(value);
                if (!isNullCheck) {
                    value = sanitizeValue(value, varColumnDesc.type);
                    // An inclusive upper bound on a day is turned into a strict bound on the next
                    // day, so col <= D becomes col < D+1 and rows with a time of day on D still
                    // match.
                    if (isDateString(value)
                        && relational.getOperator().equals(RelationalOperator.LessThanOrEqual)) {
                        value = incrementDateValue(value);
                        eType = ExpressionType.LessThan;
                    }
                    varValue = new SqlExpressionValue(parser, value, varColumnDesc.type);
                }
            } else {
                value = sanitizeValue(value, ExpressionType.String);
                if (isDateString(value)) {
                    if (relational.getOperator().equals(RelationalOperator.LessThanOrEqual)) {
                        value = incrementDateValue(value);
                        eType = ExpressionType.LessThan;
                    }
                    varValue = new SqlExpressionValue(parser, value, ExpressionType.Date);

                } else if (QueryBuilderConstants.filterUnassigned.equalsIgnoreCase(value)
                    && name.toLowerCase(Locale.ENGLISH).endsWith("_id")) {
                    varValue = new SqlExpressionValue(parser, "-1", ExpressionType.Long);
                } else {
                    varValue = new SqlExpressionValue(parser, value);
                }

            }
            // A name with no column in this SELECT produces no condition, and the method returns
            // null.
            if (varColumnDesc != null) {
                RelationalOperator operator = relational.getOperator();
                // Marker and operator combine as a truth table: IS_NULL with NotEquals and
                // IS_NOT_NULL with any other operator give NOT (col IS NULL), while the other two
                // combinations give col IS NULL.
                if (value.equals("IS_NULL")) {
                    if (RelationalOperator.NotEquals.equals(operator)) {
                        SqlExpression isNullExpr = new SqlExpressionUnary(parser,
                            varColumnDesc.expression, ExpressionType.IsNull);
                        expr = new SqlExpressionUnary(parser, isNullExpr, ExpressionType.Not);
                    } else {
                        expr = new SqlExpressionUnary(parser, varColumnDesc.expression,
                            ExpressionType.IsNull);
                    }
                } else if (value.equals("IS_NOT_NULL")) {
                    if (RelationalOperator.NotEquals.equals(operator)) {
                        expr = new SqlExpressionUnary(parser, varColumnDesc.expression,
                            ExpressionType.IsNull);
                    } else {
                        SqlExpression isNullExpr = new SqlExpressionUnary(parser,
                            varColumnDesc.expression, ExpressionType.IsNull);
                        expr = new SqlExpressionUnary(parser, isNullExpr, ExpressionType.Not);
                    }
                } else {
                    // Maps the relational operator onto the SQL operator; eType may already be
                    // LessThan from the date adjustment above, which is why LessThanOrEqual only
                    // fills it in when it is still null.
                    if (operator.equals(RelationalOperator.Equals)) {
                        eType = ExpressionType.Equals;
                    } else if (operator.equals(RelationalOperator.GreaterThan)) {
                        eType = ExpressionType.GreaterThan;
                    } else if (operator.equals(RelationalOperator.GreaterThanOrEqual)) {
                        eType = ExpressionType.GreaterThanEquals;
                    } else if (operator.equals(RelationalOperator.LessThan)) {
                        eType = ExpressionType.LessThan;
                    } else if (operator.equals(RelationalOperator.LessThanOrEqual)) {
                        if (eType == null) {
                            eType = ExpressionType.LessThanEquals;
                        }
                    } else if (operator.equals(RelationalOperator.NotEquals)) {
                        eType = ExpressionType.NotEquals;
                    }
                    expr = new SqlExpressionBinary(parser, varColumnDesc.expression, eType,
                        varValue);

                    // A select item whose expression is a constant value rather than a column
                    // yields no filter, so the whole relational condition is dropped.
                    if (((SqlExpressionBinary) expr).getLeftExpression() instanceof SqlExpressionValue) {
                        expr = null;
                    }

                    // The unassigned marker also matches rows with no value. With Equals the
                    // result becomes (col = v OR col = 'Info not available') OR col IS NULL, and
                    // with NotEquals it becomes (col <> v AND col <> 'Info not available') AND NOT
                    // col IS NULL. Other operators are left as they are.
                    if (expr != null && QueryBuilderConstants.filterUnassigned.equalsIgnoreCase(value)) {
                        SqlExpressionValue infoNotAvailableValue = null;
                        SqlExpression e = varColumnDesc.expression;
                        if (e instanceof SqlColumn) {
                            SqlColumn c = (SqlColumn) e;
                            String col = c.getColumnName();
                            // This suffix test is case-sensitive on the column name, unlike the
                            // lower-cased _id test on the variable name above; the text
                            // alternative is added only for plain columns without that suffix.
                            if (col != null && !col.endsWith("_ID")) {
                                infoNotAvailableValue = new SqlExpressionValue(parser,
                                    "Info not available", ExpressionType.String);
                            }
                        }
                        if (operator.equals(RelationalOperator.Equals)) {
                            if (infoNotAvailableValue != null) {
                                expr = new SqlExpressionBinary(
                                    parser,
                                    expr,
                                    ExpressionType.Or,
                                    new SqlExpressionBinary(parser, varColumnDesc.expression,
                                        ExpressionType.Equals, infoNotAvailableValue));
                            }
                            expr = new SqlExpressionBinary(parser, expr, ExpressionType.Or,
                                new SqlExpressionUnary(parser, varColumnDesc.expression,
                                    ExpressionType.IsNull));
                        } else if (operator.equals(RelationalOperator.NotEquals)) {
                            if (infoNotAvailableValue != null) {
                                expr = new SqlExpressionBinary(
                                    parser,
                                    expr,
                                    ExpressionType.And,
                                    new SqlExpressionBinary(parser, varColumnDesc.expression,
                                        ExpressionType.NotEquals, infoNotAvailableValue));
                            }
                            expr = new SqlExpressionBinary(
                                parser,
                                expr,
                                ExpressionType.And,
                                new SqlExpressionUnary(parser, new SqlExpressionUnary(parser,
                                    varColumnDesc.expression, ExpressionType.IsNull),
                                    ExpressionType.Not));
                        }
                    }
                }
            }
        }
        if (expr != null) {
            logger.debug(SGSMessages.getString(SGSMessages.RestDataService_generateFilterExpr,
                new String[] { expr.toString() }));
        }
        return expr;
    }

    /**
     * Builds an exact-match filter from single-valued parameters: each key that resolves to a
     * column adds col = value, and all of them are joined with And in the key set's iteration
     * order. Reserved parameter names and null values are skipped.
     */
    private static SqlExpression generateSqlExpression(SqlQueryParser parser, QueryBean query,
        Map<String, String> httpParameters, Map<String, ColumnVarDescriptor> varColumnMap)
        throws IncongruentVariableException, SqlParseException {

        Set<String> varNames = httpParameters.keySet();

        SqlExpression expr = null;

        for (String varName : varNames) {
            ColumnVarDescriptor varColumnDesc = validateVariableName(varName, varColumnMap);
            String value = httpParameters.get(varName);
            if (varColumnDesc != null && value != null) {
                // The column type chooses the sanitizer, and a null type falls back to string
                // sanitizing; the value expression itself is built without a type.
                value = sanitizeValue(value, varColumnDesc.type);
                SqlExpressionValue varValue = new SqlExpressionValue(parser, value);
                SqlExpression newExpr = new SqlExpressionBinary(parser, varColumnDesc.expression,
                    ExpressionType.Equals, varValue);
                expr = (expr == null) ? newExpr : new SqlExpressionBinary(parser, expr,
                    ExpressionType.And, newExpr);
            }
        }

        if (expr != null) {
            logger.debug(SGSMessages.getString(SGSMessages.RestDataService_generateFilterExpr,
                new String[] { expr.toString() }));
        }
        return expr;
    }

    /**
     * Builds one condition per filter name and joins the names with And. A key may be a variable
     * name alone, or a variable name and a table.column reference separated by a tab, in which
     * case that reference replaces the select item's column. Values under one name are usually
     * joined with Or, except for a two-date range, which uses And.
     */
    @SuppressWarnings("unchecked")
    private static SqlExpression generateMultiValueSqlExpression(SqlQueryParser parser, QueryBean query,
            Map<String, List<String>> nameToValues, Map<String, ColumnVarDescriptor> varColumnMap)
            throws IncongruentVariableException, SqlParseException {

        Set<String> varNames = nameToValues.keySet();
        SqlExpression expr = null;

    // Rebuilt for each name below, so duplicates are only detected within one name's values.
    Set<String> valueSet = null;

        for (String name : varNames) {

            List<String> values = nameToValues.get(name);

            // For "status\tt1.state" the variable is status and the override is t1.state; with no
            // tab the array has one element and no override happens.
            String[] varNameAndId = name.split("\t");
            String varName = varNameAndId[0];
            ColumnVarDescriptor varColumnDesc = validateVariableName(varName, varColumnMap);
            SqlExpression column = null;
            ExpressionType varType = ExpressionType.String;
            if (varColumnDesc != null) {
                column = varColumnDesc.expression;
                varType = varColumnDesc.type;
            }

            if (column != null && varNameAndId.length > 1) {
                String columnName = varNameAndId[1];
                int dotIndex = columnName.lastIndexOf('.');
                // The override needs a table qualifier: "t1.state" gives table t1 and column
                // state, while "state" or ".state" leave tableName null and the select item's
                // column is kept.
                String tableName = (dotIndex > 0) ? columnName.substring(0, dotIndex) : null;
                if (dotIndex > 0) {
                    columnName = columnName.substring(dotIndex + 1);
                }
                // Both parts must pass isSqlIdentifier before they are placed in the generated
                // SQL; otherwise the original column is used.
                if (tableName != null && isSqlIdentifier(tableName) && isSqlIdentifier(columnName)) {
                    SqlTable table;
                    try {
                        // If the select item's expression is not a column, or reading its table
                        // fails, the catch below looks the table up by correlation name instead. A
                        // differing table name is given the original table's schema.
                        table = ((SqlColumn) column).getTable();
                        if (table.getTableName() != null
                            && !tableName.equalsIgnoreCase(table.getTableName())) {
                            table = new SqlTable(parser, table.getSchemaName(), tableName);
                        }
                        column = new SqlColumn(parser, table, columnName);
                    } catch (Exception e) {
                        // When no FROM or JOIN table has that correlation name, the column stays
                        // as it was.
                        table = SqlUtils.findTable(parser, tableName);
                        if (table != null) {
                            column = new SqlColumn(parser, table, columnName);
                        }
                    }
                }
            }
            if (column != null && values != null) {
                SqlExpression newExpr = null;

        // Duplicates are removed from the caller's list itself, so the caller sees the shortened
        // list; a list that does not support removal throws, and the catch in modifySqlQuery then
        // returns the text unfiltered.
        valueSet = new HashSet<String>();

                // remove duplicate values
                Iterator<String> it = values.iterator();
                while (it.hasNext()) {
            String value = it.next();
            if (valueSet.contains(value)) {
              it.remove();
            } else {
              valueSet.add(value);
            }
          }

                if (values != null && values
									.size() > 0) {
                    // A single value for a name without an override is treated as free text when
                    // the variable is not declared as a date type, and that includes undeclared
                    // variables.
                    if (values
										.size() == 1
										&& varNameAndId.length == 1
										&& SqlUtils.findFilterType(varName, query) == NodeFilterType.Text) {

                        newExpr = createTextFilterExpression(parser, column, values
											.get(0));
                    } else {
                        ExpressionType joinExpOperator = ExpressionType.Or;
                        String vendor = query.getEndpoint()
										.getDatabaseVendorName();
                        boolean isDateRange = false;
                        // Exactly two yyyy-MM-dd values form a range when the variable is declared
                        // as a date, or when a manual query's variable name contains "date"; the
                        // pair is then joined with And and sanitized as dates.
                        if (values
											.size() == 2
											&& isDateString(values
													.get(0))
											&& isDateString(values
													.get(1))
											&& (SqlUtils.findFilterType(
													varName, query) == NodeFilterType.Date || (query
													.isManual() && varName
													.toLowerCase()
													.indexOf("date") != -1))) {
                            isDateRange = true;
                            joinExpOperator = ExpressionType.And;
                            varType = ExpressionType.Date;
                        }
                        for (int i = 0; i < values.size(); i++) {
                            String value = values.get(i);
                            value = sanitizeValue(value, varType);

                            ExpressionType operator = ExpressionType.Equals;

                            SqlExpression subExpr;

                            // The first value is an inclusive lower bound and the second is pushed
                            // one day later as a strict upper bound, so [D1, D2] gives col >= D1
                            // AND col < D2+1, covering all of D2.
                            if (isDateRange) {
                                if (i == 0) {
                                    operator = ExpressionType.GreaterThanEquals;
                                } else {
                                    operator = ExpressionType.LessThan;
                                    value = incrementDateValue(value);
                                }
                                // For Oracle the bound is wrapped as TO_DATE text; modifySqlQuery
                                // strips the quoting that rendering adds around it.
                                if ("oracle"
													.equalsIgnoreCase(vendor)) {
                                    value = new StringBuilder()
														.append("TO_DATE('")
														.append(value)
														.append("', 'YYYY-MM-DD')")
														.toString();
                                }
                                SqlExpressionValue varValue = new SqlExpressionValue(
													parser, value);
                                SqlExpression leftExp = column;

                                subExpr = new SqlExpressionBinary(parser,
													leftExp, operator, varValue);
                            } else if (QueryBuilderConstants.filterUnassigned
												.equalsIgnoreCase(value)) {

                                SqlExpression leftExp = new SqlExpressionUnary(
													parser, column, "lower");
                                SqlExpression expr1 = new SqlExpressionBinary(
													parser, leftExp, operator,
													new SqlExpressionValue(
															parser,
															"-1",
															ExpressionType.String));
                                SqlExpression expr2 = new SqlExpressionBinary(
													parser, leftExp, operator,
													new SqlExpressionValue(
															parser,
															"unassigned",
															ExpressionType.String));
                                SqlExpression expr3 = new SqlExpressionBinary(
													parser, leftExp, operator,
													new SqlExpressionValue(
															parser,
															"info not available",
															ExpressionType.String));
                                SqlExpression expr4 = new SqlExpressionUnary(
													parser, column,
													ExpressionType.IsNull);
                                subExpr = new SqlExpressionBinary(
													parser, expr1,
													ExpressionType.Or,
													new SqlExpressionBinary(
															parser,
															expr2,
															ExpressionType.Or,
															new SqlExpressionBinary(
																	parser,
																	expr3,
																	ExpressionType.Or,
																	expr4)));

                            } else {
                                // Plain values compare case-insensitively, lower(col) = lowercase
                                // value, so ["Open", "Closed"] gives lower(col) = 'open' OR
                                // lower(col) = 'closed'.
                                SqlExpression leftExp = new SqlExpressionUnary(
													parser, column, "lower");
                                SqlExpressionValue varValue = new SqlExpressionValue(
													parser, value.toLowerCase(),
													ExpressionType.String);

                                subExpr = new SqlExpressionBinary(parser,
													leftExp, operator, varValue);
                            }
                            // Sub-expressions fold left: three values a, b, c give ((a OR b) OR
                            // c).
                            newExpr = (newExpr == null) ? subExpr
												: new SqlExpressionBinary(
														parser, newExpr,
														joinExpOperator,
														subExpr);
                        }
                    }
                }
                if (newExpr != null) {
                    // Conditions for different names must all hold, so they are joined with And.
                    expr = (expr == null) ? newExpr : new SqlExpressionBinary(parser, expr,
                        ExpressionType.And, newExpr);
                }
            }

        }

        if (expr != null) {
            logger.debug(SGSMessages.getString(SGSMessages.RestDataService_generateFilterExpr,
                new String[] { expr.toString() }));
        }
        return expr;
    }
    
    /**
     * Splits a free-text filter into comma-separated items with FilterUtil and matches each item
     * with LIKE against the lower-cased column, joining the items with Or. A null result is
     * possible only if no items are parsed.
     */
    private static SqlExpression createTextFilterExpression(SqlQueryParser parser, SqlExpression column, String valueStr) throws SqlParseException {
        SqlExpressionUnary lowerCaseVarName = new SqlExpressionUnary(parser, column, "lower");

        SqlExpression newExpr = null;

        
        List<String> multiValues = FilterUtil.parseCommaSeparatedItems(valueStr); 
        
        for (int i = 0; i < multiValues.size(); i++) {
            SqlExpression left = lowerCaseVarName;
            String value = multiValues.get(i);
            // A quoted item is matched without added wildcards once its quotes are stripped. An
            // item with * has each * turned into %, and any other item is wrapped as %item%. So
            // abc gives like '%abc%' and x*z gives like 'x%z'.
            if (isBeginAndEndWithQuote(value)) {
                value = value.substring(1, value.length() - 1);
            } else if (value.indexOf('*') != -1) {
                value = value.replace('*', '%');
            }
            else {
                value = '%' + value + '%';
            }           

            SqlExpressionValue varValue = new SqlExpressionValue(parser, value.toLowerCase(), ExpressionType.String);
            SqlExpressionBinary subExpr = new SqlExpressionBinary(parser, left, varValue, "like");

            
            newExpr = (newExpr == null) ? subExpr : new SqlExpressionBinary(parser,
                newExpr, ExpressionType.Or, subExpr);
        }
        
        return newExpr;
        
    }

    /**
     * Accepts names that start with a letter or underscore and continue with letters, digits, _,
     * $, # or @; for example t1 passes, while 1t and a.b fail. Character.isLetter also accepts
     * non-ASCII letters.
     */
    private static boolean isSqlIdentifier(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        char first = name.charAt(0);
        if (!Character.isLetter(first) && first != '_') {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '$' && ch != '#' && ch != '@') {
                return false;
            }
        }
        return true;
    }

    private static boolean isBeginAndEndWithQuote(String text) {
        // True only when the same quote character, single or double, opens and closes the text; a
        // lone quote is too short, and 'x" has mismatched ends.
        if (text.length() >= 2) {
            char ch1 = text.charAt(0);
            char ch2 = text.charAt(text.length() - 1);
            if (ch1 == ch2 && (ch1 == '\'' || ch1 == '"')) {
                return true;
            }
        }
        return false;
    }
    

    /**
     * True when Long.parseLong accepts the text; null, blanks, decimals and values beyond the long
     * range all give false.
     */
    private static boolean isNumberString(String value) {
        boolean isNumber = true;
        try {
            long val = Long.parseLong(value);
        } catch (NumberFormatException e) {
            isNumber = false;
        }
        return isNumber;
    }

    /**
     * Returns the first FROM or JOIN table, across all SELECTs in parser order, whose correlation
     * name matches tableId ignoring case; a table whose name lookup throws is skipped.
     */
    private static SqlTable findTable(SqlQueryParser parser, String tableId) {
        for (SqlSelect select : parser.getSelectStatements()) {
            for (SqlTable table : select.getFromTables())
                try {
                    String tid = table.getFromCorrelationName();
                    if (tid != null && tid.equalsIgnoreCase(tableId)) {
                        return table;
                    }
                } catch (Exception e) {
                    // do nothing
                }

            for (SqlTable table : select.getJoinTables())
                try {
                    String tid = table.getFromCorrelationName();
                    if (tid != null && tid.equalsIgnoreCase(tableId)) {
                        return table;
                    }
                } catch (Exception e) {
                    // do nothing
                }
        }
        return null;
    }

    private static String incrementDateValue(String value) throws SqlParseException {
        try {
            // A fresh formatter is made for each call because SimpleDateFormat keeps mutable state
            // and is not safe to share across threads.
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = dateformat.parse(value);

            Calendar exactFilterDate = null;

            exactFilterDate = Calendar.getInstance();
            exactFilterDate.setTime(date);

            // the day after the given date
            Calendar nextDate = Calendar.getInstance();
            nextDate.setTimeInMillis(exactFilterDate.getTimeInMillis());
            // Calendar.add carries over month and year ends, so the last day of a month becomes
            // the first day of the next.
            nextDate.add(Calendar.DATE, 1);

            value = dateformat.format(nextDate.getTime());
        } catch (ParseException e) {
            // An unparseable date is reported as a SqlParseException carrying a message key;
            // callers let it propagate, so the modifySqlQuery catch returns the text unfiltered.
            throw new SqlParseException("SaveQueryBuilder_InvalidFilterNumber");
        }
        return value;
    }

    private static boolean isDateString(String dateString) {
        // Checks the yyyy-MM-dd shape of the whole string, not whether the month and day are in
        // range; null gives false.
        if (dateString != null && dateString.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the first variable whose name matches exactly, case included. Date and dateTime
     * declarations give Date, and any other type or an undeclared name gives Text.
     */
    private static NodeFilterType findFilterType(String varName, QueryBean query) {
        for (VariableBean var : query.getDataTypes()) {
            if (varName.equals(var.getName())) {
                String type = var.getType();
                if (type.equals("xsd:date") || type.equals("xsd:dateTime"))
                    return NodeFilterType.Date;
                break;
            }
        }
        return NodeFilterType.Text;
    }

    private static ColumnVarDescriptor validateVariableName(String varName,
        Map<String, ColumnVarDescriptor> varColumnMap) throws IncongruentVariableException {

        // Reserved request parameter names never map to a column, even when a select item has the
        // same name.
        if (ServletConstants.RESERVED_PARANETERS.contains(varName)) {
            return null;
        }

        // Keys were lower-cased with the English locale in getColumnsInSelect, so the lookup does
        // the same, making variable names case-insensitive.
        return varColumnMap.get(varName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Maps lower-cased variable names to descriptors for one SELECT. Explicit items map to their
     * own expressions, and a star item in a manual query maps every declared variable to a
     * same-named column of the single FROM table. A later item with the same name replaces an
     * earlier one.
     */
    private static Map<String, ColumnVarDescriptor> getColumnsInSelect(SqlSelect select, QueryBean query,
        SqlQueryParser parser) throws SqlParseException {

        Map<String, ColumnVarDescriptor> varColumnMap = new HashMap<String, ColumnVarDescriptor>();

        // lower-cased variable name to its XSD type
        Map<String, String> varNameToDataType = new HashMap<String, String>();
        List<VariableBean> dataTypes = query.getDataTypes();
        for (VariableBean variable : dataTypes) {
            // Names that differ only in case collapse to one key, and the last declared type wins.
            varNameToDataType.put(variable.getName().toLowerCase(Locale.ENGLISH), variable.getXSDType());
        }

        for (SqlSelectItem selectItem : select.getSelectItems()) {
            if (!selectItem.isAllColumns()) {
                String varName = selectItem.getVariableName();
                if (varName != null) {
                    varName = varName.toLowerCase(Locale.ENGLISH);
                }
                String xsdType = varNameToDataType.get(varName);
                ColumnVarDescriptor columnVarDesc = new ColumnVarDescriptor();
                columnVarDesc.type = getExpressionType(xsdType);
                columnVarDesc.expression = selectItem.getExpression();
                // Items without a variable name or expression cannot be filtered and are left out.
                if (varName != null && columnVarDesc.expression != null) {
                    varColumnMap.put(varName, columnVarDesc);
                }
            }

            // manual query
            else {
                // A star item in a query that is not manual contributes no columns.
                if (query.isManual()) {
                    List<SqlTable> tables = select.getFromTables();
                    // Column names are bound to a table only when exactly one FROM table exists,
                    // because with several tables the owner of a name is unknown.
                    if (tables != null && tables.size() == 1) {
                        SqlTable table = tables.get(0);
                        for (VariableBean variable : dataTypes) {
                            String varName = variable.getName();
                            if (varName != null) {
                                varName = varName.toLowerCase(Locale.ENGLISH);
                                String xsdType = varNameToDataType.get(varName);
                                ColumnVarDescriptor columnVarDesc = new ColumnVarDescriptor();
                                columnVarDesc.type = getExpressionType(xsdType);
                                columnVarDesc.expression = new SqlColumn(parser, table, varName);
                                if (varName != null && columnVarDesc.expression != null) {
                                    varColumnMap.put(varName, columnVarDesc);
                                }
                            }
                        }

                    }
                }
            }
        }
        return varColumnMap;
    }

    /**
     * Only four XSD types are mapped; any other, including xsd:date or an undeclared type, gives
     * null, and relational filters then treat yyyy-MM-dd values as Date literals.
     */
    private static ExpressionType getExpressionType(String xsdType) {
        ExpressionType type = null;
        if ("xsd:string".equals(xsdType)) {
            type = ExpressionType.String;
        } else if ("xsd:integer".equals(xsdType)) {
            type = ExpressionType.Long;
        } else if ("xsd:boolean".equals(xsdType)) {
            type = ExpressionType.Boolean;
        } else if ("xsd:dateTime".equals(xsdType)) {
            type = ExpressionType.Timestamp;
        }
        return type;
    }

    /**
     * Chooses the SanitizeUtil mode from the comparison type; String, null and any other type all
     * use string sanitizing.
     */
    private static String sanitizeValue(String value, ExpressionType valueType) {
        if (valueType == ExpressionType.Boolean) {
            return SanitizeUtil.sanitizeSqlValue(value, SanitizeValueType.Boolean);
        } else if (valueType == ExpressionType.Long) {
            return SanitizeUtil.sanitizeSqlValue(value, SanitizeValueType.Integer);
        } else if (valueType == ExpressionType.Date) {
            return SanitizeUtil.sanitizeSqlValue(value, SanitizeValueType.Date);
        } else if (valueType == ExpressionType.Timestamp) {
            return SanitizeUtil.sanitizeSqlValue(value, SanitizeValueType.Timestamp);
        } else
            return SanitizeUtil.sanitizeSqlValue(value, SanitizeValueType.String);
    }

}

/*
 * Exercises SqlQueryParser directly: parsing a select list, tables, joins and the WHERE clause;
 * adding a filter built from expression objects; and rewriting schemas in the regenerated SQL. It
 * also covers UNION branches and the rejection of invalid SQL in the constructor.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.model.exceptions.SqlParseException;
import com.ibm.team.integration.reporting.model.sqlparser.SqlExpression.ExpressionType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SqlQueryParserTest {

	/**
	 * Mixes an aliased column with an unaliased one, and an OR in the WHERE clause, which the
	 * filter test must keep grouped.
	 */
	private static final String DW_QUERY = "SELECT T1.NAME AS name, T1.ID FROM RIDW.VW_REQUIREMENT T1 "
			+ "LEFT OUTER JOIN RIDW.VW_PROJECT P ON T1.PROJECT_ID = P.PROJECT_ID WHERE T1.ID > 5 OR T1.ID < 2";

	@Test
	public void parsesSelectListTablesAndJoins() throws Exception {
		SqlSelect select = new SqlQueryParser(DW_QUERY).getSelectStatements().get(0);
		List<String> names = Arrays.asList(select.getSelectItems().get(0).getVariableName(), select.getSelectItems().get(1).getVariableName());
		// Names come back in lower case: the alias as given, and the unaliased T1.ID as its column
		// name.
		assertEquals(Arrays.asList("name", "id"), names);
		SqlTable from = select.getFromTables().get(0);
		assertEquals("vw_requirement", from.getTableName());
		assertEquals("t1", from.getFromCorrelationName());
		assertEquals("p", select.getJoinTables().get(0).getFromCorrelationName());
		assertEquals(1, select.getJoinStatements().size());
		assertEquals(ExpressionType.Or, select.getWhereClause().getExpressionType());
	}

	@Test
	public void addedFilterIsAndedToWhereClauseAndSchemasAreMapped() throws Exception {
		SqlQueryParser parser = new SqlQueryParser(DW_QUERY);
		SqlSelect select = parser.getSelectStatements().get(0);
		// A column created by name is printed quoted and in its given case, as t1."STATE", unlike
		// the parsed identifiers, which print in lower case.
		SqlColumn state = new SqlColumn(parser, select.getFromTables().get(0), "STATE");
		SqlExpression filter = new SqlExpressionBinary(parser, new SqlExpressionUnary(parser, state, "lower"),
				ExpressionType.Equals, new SqlExpressionValue(parser, "open", ExpressionType.String));
		// The old clause becomes the left operand of the AND, so the OR stays parenthesised in the
		// output.
		select.setWhereClause(new SqlExpressionBinary(parser, select.getWhereClause(), ExpressionType.And, filter));

		// The map renames the RIDW schema to XDW, which is printed quoted, in every table
		// reference including the join.
		String sql = parser.getModifiedSQL(null, Collections.singletonMap("RIDW", "XDW"));
		assertTrue(sql, sql.contains("\"XDW\".vw_requirement AS t1"));
		assertTrue(sql, sql.contains("\"XDW\".vw_project AS p"));
		assertTrue(sql, sql.endsWith("WHERE ((t1.id > 5) OR (t1.id < 2)) AND (LOWER(t1.\"STATE\") = 'open')"));
	}

	@Test
	public void unaryLikeAndTypedValues() throws Exception {
		SqlQueryParser parser = new SqlQueryParser("SELECT a FROM t");
		SqlColumn a = new SqlColumn(parser, null, "a");
		// The operator passed as the string "like" is printed in upper case between its operands.
		assertEquals("a LIKE '%x%'", new SqlExpressionBinary(parser, a, new SqlExpressionValue(parser, "%x%"), "like").toString());
		SqlExpression notNull = new SqlExpressionUnary(parser, new SqlExpressionUnary(parser, a, ExpressionType.IsNull), ExpressionType.Not);
		assertEquals(ExpressionType.Not, notNull.getExpressionType());
		// A value typed Long prints without quotes, while a String value is quoted.
		assertEquals("42", new SqlExpressionValue(parser, "42", ExpressionType.Long).toString());
	}

	@Test
	public void eachUnionBranchIsOneSelect() throws Exception {
		assertEquals(2, new SqlQueryParser("SELECT a FROM t1 UNION SELECT b FROM t2").getSelectStatements().size());
	}

	@Test(expected = SqlParseException.class)
	public void invalidSqlIsRejected() throws Exception {
		// Parsing happens in the constructor, so the exception comes from construction alone.
		new SqlQueryParser("SELEC x FRM");
	}
}

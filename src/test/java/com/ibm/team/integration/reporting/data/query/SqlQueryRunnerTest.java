/*
 * Creates table REQ with three rows in an in-memory Derby database once for the class. It uses the
 * same DbConnectionService and endpoint that the tests then query through. The tests cover
 * SqlQueryRunner results read through SqlQueryResultProcessor, the check that a template value
 * placed outside quotes is a number, and the reporting of invalid SQL.
 */
package com.ibm.team.integration.reporting.data.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.QueryRunningException;
import com.ibm.team.integration.reporting.db.connection.IDbConnection;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionService;
import com.ibm.team.integration.reporting.db.connection.IDbResultSet;
import com.ibm.team.integration.reporting.db.connection.impl.DbConnectionService;
import com.ibm.team.integration.reporting.data.utils.Utils;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.TemplateVariableBean;
import com.ibm.team.integration.reporting.model.exceptions.InvalidDataTypeException;
import com.ibm.team.integration.reporting.model.utils.DbUtils;

import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An SQL data source query run over JDBC against an in-memory embedded Derby database.
 */
public class SqlQueryRunnerTest {

	/**
	 * Shared by every test, so all of them reach the same in-memory database created in
	 * createData.
	 */
	private static EndpointBean endpoint;

	@BeforeClass
	public static void createData() throws Exception {
		// Set before the first connection is requested, so the Derby vendor is accepted.
		AppConfiguration.getInstance().setRawProperty("support.db.derby", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		endpoint = new EndpointBean();
		endpoint.setDataSourceType("ds.sql.dw"); //$NON-NLS-1$
		endpoint.setEndpointURLForAllThreads("memory:dw"); //$NON-NLS-1$
		endpoint.setDatabaseVendorName("derby"); //$NON-NLS-1$
		endpoint.setDataSourcePassword("pw"); //$NON-NLS-1$
		IDbConnectionService service = DbConnectionService.getInstance();
		IDbConnection connection = service.getConnection(DbUtils.createDbAccessProperties(endpoint));
		Statement statement = connection.createStatement();
		statement.execute("create table REQ (ID int, TITLE varchar(20))"); //$NON-NLS-1$
		statement.execute("insert into REQ values (1, 'first'), (2, 'second'), (3, 'third')"); //$NON-NLS-1$
		statement.close();
		// The connection goes back to the service; the table stays, because an in-memory Derby
		// database lasts as long as the JVM unless it is dropped.
		service.releaseConnection(connection);
	}

	@Test
	public void queryRowsComeBackByVariableNameWithinTheLimit() throws Exception {
		// The last argument 2 caps the rows, so of the three rows in REQ only IDs 1 and 2 come
		// back.
		IDbResultSet results = new SqlQueryRunner(null, "select ID, TITLE from REQ order by ID", endpoint, null, 2).runQuery(); //$NON-NLS-1$
		SqlQueryResultProcessor processor = new SqlQueryResultProcessor(results, null);
		assertTrue(processor.hasNext());
		QueryResultsEntry first = processor.next();
		// Entries are keyed by the lower-cased column name, so ID becomes "id", and values come
		// back as strings, so 1 becomes "1".
		assertEquals("1", first.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("first", first.get("title")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("second", processor.next().get("title")); //$NON-NLS-1$ //$NON-NLS-2$
		// The third row, 'third', is cut off by the limit of 2.
		assertFalse(processor.hasNext());
		// the rows are read and the connection went back to the pool
		assertTrue(results.isClosed());
	}

	@Test
	public void templateValueOutsideQuotesMustBeANumber() throws Exception {
		QueryBean query = new QueryBean("", endpoint, 1, "q", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// $id$ stands outside quotes, so whatever it is replaced with becomes SQL text.
		query.setQueryStringTemplate("select ID, TITLE from REQ where ID = $id$"); //$NON-NLS-1$
		query.getTemplateVariables().add(new TemplateVariableBean("id", "", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String[]> params = new HashMap<String, String[]>();
		// pName and pVal pair up by index: pName[0] "id" takes the value pVal[0].
		params.put("pName", new String[] { "id" }); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("pVal", new String[] { "2" }); //$NON-NLS-1$ //$NON-NLS-2$
		// A numeric value such as "2" is accepted and returned under the variable name.
		assertEquals("2", Utils.getQueryParameterValues(query, params).get("id")); //$NON-NLS-1$ //$NON-NLS-2$
		// a word there would be read as a column name, not as the value
		params.put("pVal", new String[] { "TITLE" }); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// The word TITLE must be rejected with InvalidDataTypeException, and the message must
			// name the value.
			Utils.getQueryParameterValues(query, params);
			fail("the value became part of the query"); //$NON-NLS-1$
		} catch (InvalidDataTypeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("TITLE")); //$NON-NLS-1$
		}
	}

	@Test
	public void invalidSqlIsAQueryError() throws Exception {
		try {
			// NOPE is not a column of REQ; the failure must surface as QueryRunningException whose
			// message names it.
			new SqlQueryRunner(null, "select NOPE from REQ", endpoint, null, -1).runQuery(); //$NON-NLS-1$
			fail("invalid SQL ran"); //$NON-NLS-1$
		} catch (QueryRunningException e) {
			assertTrue(e.getMessage().contains("NOPE")); //$NON-NLS-1$
		}
	}
}

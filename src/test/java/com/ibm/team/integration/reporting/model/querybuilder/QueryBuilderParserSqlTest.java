/*
 * Checks the SQL that a query bean generates from query builder JSON for a DW data source. Setup
 * builds the data source once through QueryBuilderMetaModels, then creates and fills the two RIDW
 * views as tables in an in-memory Derby database named like the endpoint. Each test regenerates
 * the bean's SQL from JSON with generate(), inspects it with SqlQueryParser, and runs it on the
 * shared connection with run(). Teardown closes the connection and releases the DW managers that
 * the builder created.
 */
package com.ibm.team.integration.reporting.model.querybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaManager;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.sqlparser.SqlQueryParser;
import com.ibm.team.integration.reporting.model.sqlparser.SqlSelect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL generated from the query builder's JSON for a DW data source (the web app's DW mapping), as
 * a query bean saved from the builder generates it; the query is parsed and run on an in-memory
 * Derby database holding the two views it uses.
 */
public class QueryBuilderParserSqlTest {

	/**
	 * The endpoint location and the JDBC URL both use this name, so the generated SQL and the
	 * test's tables live in the same in-memory database.
	 */
	private static final String DATABASE = "memory:qbdw";
	private static final String WORK_ITEM = "'domain':'CM:RIDW.VW_REQUEST','domainLabel':'Work Item'";
	private static final String OWNER = "'domain':'Common:RIDW.VW_RESOURCE','domainLabel':'Owner'";
	/** Unresolved work items whose owner's name contains "ann". */
	private static final String FILTERS = "{'operation':'AND','filtersAndGroups':["
			+ "{'filter':{" + WORK_ITEM + ",'id':'CM:RIDW.VW_REQUEST.REQUEST_STATUS','label':'Status','operator':'is','value':['Unresolved']}},"
			+ "{'filter':{" + OWNER + ",'id':'Common:RIDW.VW_RESOURCE.FULL_NAME','label':'Name','operator':'contains','value':['Ann']}}]}";
	/**
	 * REFERENCE_ID is a VARCHAR, so the descending sort compares strings; the two-digit ids in the
	 * data order as expected.
	 */
	private static final String ID_COLUMN = "{'resultColumn':{" + WORK_ITEM + ",'id':'CM:RIDW.VW_REQUEST.REFERENCE_ID','customLabel':'ID','sortType':'desc'}}";

	private static Connection connection;
	private static EndpointBean dataSource;

	@BeforeClass
	public static void createViewsAndMetaModels() throws Exception {
		dataSource = QueryBuilderMetaModels.dwDataSource(DATABASE);
		// create=true makes the in-memory database on first connection. It exists only for the
		// life of this JVM.
		connection = DriverManager.getConnection("jdbc:derby:" + DATABASE + ";create=true;user=JAZZ");
		Statement statement = connection.createStatement();
		try {
			statement.execute("CREATE TABLE RIDW.VW_RESOURCE (RESOURCE_ID INT, FULL_NAME VARCHAR(64), ISSOFTDELETED INT)");
			statement.execute("CREATE TABLE RIDW.VW_REQUEST (REQUEST_ID INT, REFERENCE_ID VARCHAR(16), REQUEST_STATUS VARCHAR(16), OWNER_ID INT)");
			// Owners are 1 (Ann Lee), 2 (Bob Roe) and 3 (Ann Gone, soft-deleted). Work items 10
			// and 15 are Ann Lee's unresolved ones. 11 is Bob's, 12 is resolved, 13 has no owner,
			// and 14 belongs to the deleted owner.
			statement.execute("INSERT INTO RIDW.VW_RESOURCE VALUES (1, 'Ann Lee', 0), (2, 'Bob Roe', 0), (3, 'Ann Gone', 1)");
			statement.execute("INSERT INTO RIDW.VW_REQUEST VALUES (10, '10', 'Unresolved', 1), (11, '11', 'Unresolved', 2), "
					+ "(12, '12', 'Resolved', 1), (13, '13', 'Unresolved', NULL), (14, '14', 'Unresolved', 3), (15, '15', 'Unresolved', 1)");
		} finally {
			statement.close();
		}
	}

	@AfterClass
	public static void close() throws Exception {
		connection.close();
		// Releases the DW manager instances, including the one dwDataSource obtained for this
		// endpoint.
		DwMetaManager.cleanupAllInstances();
	}

	@Test
	public void viewJoinedThroughAReferenceFilteredAndSorted() throws Exception {
		QueryBean bean = generate(json(owner(""), FILTERS, ID_COLUMN));

		List<VariableBean> variables = bean.getDataTypes();
		assertEquals(1, variables.size());
		assertEquals("REFERENCE_ID", variables.get(0).getName());
		assertEquals("xsd:string", variables.get(0).getType());

		SqlSelect select = new SqlQueryParser(bean.getQueryString()).getSelectStatements().get(0);
		// The parser reports table and correlation names in lower case, so the comparisons use
		// lower-case names.
		assertEquals("vw_request", select.getFromTables().get(0).getTableName());
		assertEquals("vw_resource", select.getJoinTables().get(0).getTableName());
		String owner = select.getJoinTables().get(0).getFromCorrelationName();
		String workItem = select.getFromTables().get(0).getFromCorrelationName();
		assertEquals(1, select.getJoinStatements().size());
		String on = select.getJoinStatements().get(0).getJoinClause().toString();
		// The owner reference condition becomes a join of the resource's resource_id to the
		// request's owner_id.
		assertTrue(on, on.contains(owner + ".resource_id = " + workItem + ".owner_id"));
		assertTrue(select.getWhereClause().toString(), select.getWhereClause().toString().contains(workItem + ".request_status = 'Unresolved'"));

		// Ann's unresolved items, not those of Bob, of nobody, or of Ann's deleted namesake
		assertEquals(Arrays.asList("15", "10"), run(bean));
	}

	@Test
	public void relationshipKindDecidesWhichWorkItemsStay() throws Exception {
		// an optional owner keeps the unresolved items of every owner and of none
		assertEquals(Arrays.asList("15", "14", "13", "11", "10"), run(generate(json(owner(",'leftJoin':'true'"), FILTERS, ID_COLUMN))));
		// without an owner named Ann (a deleted owner counts as none)
		assertEquals(Arrays.asList("14", "13", "11"), run(generate(json(owner(",'notExists':'true'"), FILTERS, ID_COLUMN))));
	}

	@Test
	public void dateFilterWithoutValueAfterAnotherFilterAddsNoCondition() throws Exception {
		String filters = "{'operation':'AND','filtersAndGroups':["
				+ "{'filter':{" + WORK_ITEM + ",'id':'CM:RIDW.VW_REQUEST.REQUEST_STATUS','label':'Status','operator':'is','value':['Unresolved']}},"
				+ "{'filter':{" + WORK_ITEM + ",'id':'CM:RIDW.VW_REQUEST.CREATION_DATE','label':'Creation Date','operator':'is'}}]}";
		// The valueless creation-date filter adds nothing, so the rows equal the left-join case:
		// every unresolved item.
		assertEquals(Arrays.asList("15", "14", "13", "11", "10"), run(generate(json(owner(",'leftJoin':'true'"), filters, ID_COLUMN))));
	}

	/**
	 * kind is spliced into the reference condition, so it must be empty or begin with a comma.
	 */
	private static String owner(String kind) {
		return "{'path':{'conditions':[{'condition':{" + WORK_ITEM
				+ ",'id':'CM:RIDW_VW_REQUEST_OWNER_ID__ref','target':'Common:RIDW.VW_RESOURCE','targetLabel':'Owner'" + kind + "}}]}}";
	}

	private static String json(String paths, String filterGroup, String columns) {
		return ("{'QueryBuilder':{'topPathGroup':{'group':{'operation':'AND','pathsAndGroups':[" + paths + "]}},"
				+ "'topFilterGroup':{'group':" + filterGroup + "},'resultColumns':[" + columns + "]}}").replace('\'', '"');
	}

	/** As the report builder saves a query: the bean regenerates its SQL from the JSON. */
	private static QueryBean generate(String json) throws ModelHandleException {
		QueryBean bean = new QueryBean("", dataSource, 2, "Work items", "", "https://jts.example/jts/users/ann", json);
		bean.updateFromReportBuilderOutput(QueryBuilderMetaModels.manager(), Locale.ENGLISH,
				new UserAccountBean("https://jts.example/jts/users/ann", "ann"), new ReportFilterItems(), null, false);
		return bean;
	}

	/**
	 * Collects the first column of each row as a string, which is REFERENCE_ID for the single ID
	 * column.
	 */
	private static List<String> run(QueryBean bean) throws Exception {
		List<String> rows = new ArrayList<String>();
		Statement statement = connection.createStatement();
		try {
			ResultSet results = statement.executeQuery(bean.getQueryString());
			while (results.next()) {
				rows.add(results.getString(1));
			}
		} finally {
			statement.close();
		}
		return rows;
	}
}

/*
 * Starts a full server once for the class with Derby support on and adds a warehouse filled with
 * work item rows. Two REST calls follow: the metamodel retrieval, polled until it answers 200, and
 * a possible-values lookup on the request status column. The assertions check the mapped labels,
 * not the raw values.
 */
package com.ibm.team.integration.reporting.data.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.JobsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A data warehouse in Derby's network server (the README start runs it), read over JDBC with
 * support.db.derby=true: a small table set matching WEB-INF/mappingFiles/dw-mapping.ttl, added at /endpoint.
 */
public class WarehouseJobsTest {

	private static JobsServer server;

	@BeforeClass
	public static void start() throws Exception {
		// The first argument names the server instance; the second is a configuration setting
		// applied at start.
		server = JobsServer.start("rsjobs-dw", "support.db.derby=true");
	}

	@AfterClass
	public static void stop() throws Exception {
		// server stays null if start threw, in which case there is nothing to stop.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * The warehouse is added, its metamodel comes from the mapping (the work item view in the change management
	 * group), and the possible values of a column are read from the warehouse with SQL (SqlQueryRunner).
	 */
	@Test
	public void warehouseDataSourceMetamodelAndValues() throws Exception {
		int ep = server.addWarehouse("Warehouse", JobsServer.workItems());
		// The data source's resource URL, encoded so it can be passed as a query parameter.
		final String endpoint = JobsServer.enc(server.base + "endpoint/" + ep);
		final String groups = "reportdefinition?action=retrieveMetamodel&endpointURL=" + endpoint;
		// Retrieval is polled, with a limit of 30, until it answers 200. The body is then fetched
		// again for the assertions.
		assertTrue(JobsServer.waitFor(30, () -> server.get(groups, JobsServer.ADMIN).status == 200));
		String metamodel = server.get(groups, JobsServer.ADMIN).body();
		assertTrue(metamodel, metamodel.contains("\"id\":\"CM:RIDW.VW_REQUEST\",\"label\":\"Work Item\""));

		JobsServer.Response values = server.get("metamodel?opType=possibleValues&endpoint=" + endpoint
				+ "&type=CM:RIDW.VW_REQUEST&property=CM:RIDW.VW_REQUEST.REQUEST_STATUS", JobsServer.ADMIN);
		assertEquals(values.body(), 200, values.status);
		// the work item status enumeration maps Open to Unresolved and Closed to Resolved; soft deleted rows are left out
		assertTrue(values.body(), values.body().contains("Unresolved") && values.body().contains("Resolved"));
		assertTrue(values.body(), !values.body().contains("Gone"));
	}
}

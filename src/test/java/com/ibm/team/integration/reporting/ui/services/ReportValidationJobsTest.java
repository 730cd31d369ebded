package com.ibm.team.integration.reporting.ui.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.reporting.JobsServer;

/**
 * A report definition added at /reportdefinition (the report editor's form, parameter turtle) is checked against
 * the resource shapes of WEB-INF/queryStoreSparqlreports/sparql-reporting-resource-shape.ttl.
 */
public class ReportValidationJobsTest {

	private static JobsServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = JobsServer.start("rsjobs-validation", "support.db.derby=true");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Over the query of a warehouse report, a report whose column has no position is refused with the shapes'
	 * missing value message; with its position it is added.
	 */
	@Test
	public void columnWithoutPositionIsRefused() throws Exception {
		server.warehouseReport("Work items");
		String column = "@prefix sr: <http://jazz.net/ns/reporting/sparqlreporting#> .\n@prefix dcterms: <http://purl.org/dc/terms/> .\n"
				+ "<urn:r> a sr:ReportDefinition ; dcterms:title \"%s\" ; sr:reportQuery <" + server.base + "query/1> .\n"
				+ "<urn:r#dataitem-0> a sr:ReportQueryDataItem ; sr:reportQueryVariable \"NAME\" %s .\n";
		JobsServer.Response refused = server.form("reportdefinition", JobsServer.USER, "turtle", String.format(column, "No position", ""));
		assertEquals(refused.toString(), 400, refused.status);
		String message = java.net.URLDecoder.decode(String.valueOf(refused.header("errMsg")), "UTF-8");
		assertTrue(message, message.contains("missing value"));
		JobsServer.Response added = server.form("reportdefinition", JobsServer.USER, "turtle",
				String.format(column, "Position", "; sr:dataItemPosition \"0\""));
		assertEquals(added.toString() + " " + added.header("errMsg"), 201, added.status);
	}
}

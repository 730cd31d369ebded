/*
 * Starts one JobsServer for the whole class with Derby support and looks up the index of the
 * warehouse report "Work items" once. The tests then drive it over HTTP as USER, or as ADMIN for
 * the endpoint list. They post report definitions as turtle in a form parameter, fetch a stored
 * report and copies of it in two RDF syntaxes and as an icon, and post query builder JSON to the
 * preview action. Because server and report are static, the order is fixed: start must finish
 * before any test and stop runs once after all of them.
 */
package com.ibm.team.integration.reporting.ui.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.reporting.JobsServer;

/**
 * A report definition added at /reportdefinition (the report editor's form, parameter turtle) is checked against
 * the resource shapes of WEB-INF/queryStoreSparqlreports/sparql-reporting-resource-shape.ttl; a stored report is
 * read back as RDF; a report without columns gets the default ones.
 */
public class ReportValidationJobsTest {

	/**
	 * Shared by every test; it stays null if JobsServer.start throws, and stop relies on that.
	 */
	private static JobsServer server;
	/** The index of the warehouse report "Work items". */
	private static int report;

	@BeforeClass
	public static void start() throws Exception {
		server = JobsServer.start("rsjobs-validation", "support.db.derby=true");
		// Read once and reused by the RDF, icon and RDF/XML copy tests.
		report = server.warehouseReport("Work items");
	}

	@AfterClass
	public static void stop() throws Exception {
		// @AfterClass also runs when start failed, so server may still be null here.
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
		// The template has two %s slots: the title, then a tail appended to the data item's
		// predicate list. The query IRI is built from server.base, so it always points at this
		// running server.
		String column = "@prefix sr: <http://jazz.net/ns/reporting/sparqlreporting#> .\n@prefix dcterms: <http://purl.org/dc/terms/> .\n"
				+ "<urn:r> a sr:ReportDefinition ; dcterms:title \"%s\" ; sr:reportQuery <" + server.base + "query/1> .\n"
				+ "<urn:r#dataitem-0> a sr:ReportQueryDataItem ; sr:reportQueryVariable \"NAME\" %s .\n";
		// With an empty tail the data item has only its type and sr:reportQueryVariable, which is
		// the case the shapes must refuse.
		JobsServer.Response refused = server.form("reportdefinition", JobsServer.USER, "turtle", String.format(column, "No position", ""));
		assertEquals(refused.toString(), 400, refused.status);
		// The message comes back URL-encoded in the errMsg header; String.valueOf turns a missing
		// header into "null", so the next assertion fails with that text rather than a
		// NullPointerException.
		String message = java.net.URLDecoder.decode(String.valueOf(refused.header("errMsg")), "UTF-8");
		assertTrue(message, message.contains("has no value for"));
		JobsServer.Response added = server.form("reportdefinition", JobsServer.USER, "turtle",
				String.format(column, "Position", "; sr:dataItemPosition \"0\""));
		assertEquals(added.toString() + " " + added.header("errMsg"), 201, added.status);
	}

	/** A report definition asked for as RDF names its title; its widget catalog image is the table icon. */
	@Test
	public void reportDefinitionAsRdf() throws Exception {
		JobsServer.Response turtle = server.get("reportdefinition/" + report, JobsServer.USER, "Accept", "text/turtle");
		assertEquals(turtle.toString(), 200, turtle.status);
		assertTrue(turtle.body(), turtle.body().contains("sparqlreporting#ReportDefinition>") && turtle.body().contains("\"Work items\""));
		JobsServer.Response icon = server.get("reportdefinition/" + report + ".png?mode=icon", JobsServer.USER);
		assertEquals(icon.toString(), 200, icon.status);
		assertEquals("image/png", icon.header("Content-Type"));
	}

	/** The copy of a report whose title is not ASCII, asked for as RDF, is written in the configured encoding. */
	@Test
	public void copyAsRdfKeepsANonAsciiTitle() throws Exception {
		int n = server.warehouseReport("Gr\u00f6\u00dfe");
		JobsServer.Response copy = server.get("reportdefinition?copy=" + n, JobsServer.USER, "Accept", "text/turtle");
		// The Content-Type and body are part of the failure text, so an encoding mismatch shows
		// what was actually written.
		assertTrue(copy.toString() + " " + copy.header("Content-Type") + " " + copy.body(), copy.body().contains("Gr\u00f6\u00dfe"));
	}

	/** A copy of a report asked for as RDF/XML is labelled as RDF/XML. */
	@Test
	public void reportCopyAsRdfXmlIsLabelledAsRdfXml() throws Exception {
		JobsServer.Response xml = server.get("reportdefinition?copy=" + report, JobsServer.USER, "Accept", "application/rdf+xml");
		assertEquals(xml.toString(), 200, xml.status);
		// Checked with startsWith because a charset parameter may follow the media type.
		assertTrue(xml.header("Content-Type"), xml.header("Content-Type").startsWith("application/rdf+xml"));
	}

	/**
	 * The query builder's parser gives a report posted with no result columns the default columns of its type
	 * (createJsonNodeForDefaultColumns): it is not refused.
	 */
	@Test
	public void reportWithNoColumnsGetsTheDefaultColumns() throws Exception {
		// Takes the first endpoint IRI in the admin's turtle listing whose path ends in
		// /rs/endpoint/ followed by digits.
		java.util.regex.Matcher endpoint = java.util.regex.Pattern.compile("<(http[^>]*/rs/endpoint/\\d+)>")
				.matcher(server.get("endpoint", JobsServer.ADMIN, "Accept", "text/turtle").body());
		// Must succeed before group(1) is read, or the later call would throw
		// IllegalStateException.
		assertTrue(endpoint.find());
		String workItem = "'domain':'CM:RIDW.VW_REQUEST','domainLabel':'Work Item'";
		// Written with single quotes and turned into double quotes afterwards; the empty
		// resultColumns array is what makes the parser fall back to the default columns.
		String builder = ("{'QueryBuilder':{'topPathGroup':{'group':{'operation':'AND','pathsAndGroups':[{'path':{'conditions':[{'condition':{"
				+ workItem + "}}]}}]}},'topFilterGroup':{'group':{'operation':'AND','filtersAndGroups':[]}},'resultColumns':[]}}")
				.replace('\'', '"');
		// qbOutput carries the builder JSON as a string value, so every double quote in it is
		// escaped with a backslash.
		JobsServer.Response preview = server.call("POST", "report?action=preview", JobsServer.USER, "application/json",
				"{\"endpointURL\":\"" + endpoint.group(1) + "\",\"reportTitle\":\"No columns\",\"qbOutput\":\""
						+ builder.replace("\"", "\\\"") + "\"}");
		assertEquals(preview.toString(), 200, preview.status);
		// The "\\n" matches the JSON-escaped newline in the response body, so the generated SELECT
		// must list exactly these two columns first.
		assertTrue(preview.body(), preview.body().contains("\"queryString\":\"SELECT DISTINCT T1.REFERENCE_ID, T1.NAME\\n"));
	}
}

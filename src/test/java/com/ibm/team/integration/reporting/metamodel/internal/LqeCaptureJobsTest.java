/*
 * Starts the report builder with the query engine once for the class, indexes one requirement,
 * then posts the capture form as admin. It reads the files written to a new folder: one TriG file
 * per partition plus default selects in Turtle. The assertions check that the stored resource
 * shows up as its own named graph.
 */
package com.ibm.team.integration.reporting.metamodel.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.reporting.JobsServer;

/**
 * The capture of the query engine's graphs through the README start: the report builder and the query engine are
 * both registered with the authentication server stand-in, and the dump reads the engine with the admin's sign-in
 * to the report builder (OAuth 1.0a, consumer rs, with the admin's access token).
 */
public class LqeCaptureJobsTest {

	private static JobsServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = JobsServer.startJtsWithQueryEngine("lqecapture");
	}

	@AfterClass
	public static void stop() throws Exception {
		// server stays null if start threw, in which case there is nothing to stop.
		if (server != null) {
			server.stop();
		}
	}

	/** The dump of all partitions holds the graphs that the engine indexed from the data provider. */
	@Test
	public void dump() throws Exception {
		String root = "http://localhost:" + server.port;
		JobsServer.Response put = server.call("PUT", root + "/provider/resources/r1", null, "text/turtle",
				"<> a <http://open-services.net/ns/rm#Requirement> ; <http://purl.org/dc/terms/title> \"Captured requirement\" .\n");
		assertEquals(put.toString(), 201, put.status);
		// publicAccess=true is set on the data source configuration here, whereas the grant tests
		// give read access to the index with separate grants.
		JobsServer.Response source = server.signed("POST", root + "/lqe/data-source-config?publicAccess=true", "application/json",
				"{\"url\":\"" + root + "/provider/trs\",\"authType\":\"noauth\",\"label\":\"Provider\",\"refreshRate\":1}");
		assertEquals(source.toString(), 201, source.status);
		String titles = root + "/lqe/sparql?query=" + JobsServer.enc("SELECT ?t WHERE { ?s <http://purl.org/dc/terms/title> ?t }");
		// Polls, with a limit of 60, without cached answers, until the title can be found.
		assertTrue("indexed", JobsServer.waitFor(60,
				() -> server.signed("GET", titles, null, null, "Cache-Control", "no-cache").body().contains("Captured requirement")));

		File folder = new File(server.data, "capture");
		// mkdirs returning true means the folder was new, so every file read below was written by
		// this dump.
		assertTrue(folder.mkdirs());
		// The form is posted as name-value pairs: the engine's SPARQL URL and the folder to write
		// into.
		JobsServer.Response dump = server.form("lqeCapture", JobsServer.ADMIN, "endpointURL", root + "/lqe/sparql", "outputFolder",
				folder.getPath());
		assertEquals(dump.toString(), 200, dump.status);
		String graphs = new String(Files.readAllBytes(new File(folder, "default.trig").toPath()), StandardCharsets.UTF_8);
		// In default.trig each resource is a named graph keyed by its URL, and its title literal
		// sits inside that graph.
		assertTrue(graphs, graphs.contains("<" + root + "/provider/resources/r1> {") && graphs.contains("\"Captured requirement\""));
		// the shapes partition holds the engine's own shapes
		String shapes = new String(Files.readAllBytes(new File(folder, "shapes.trig").toPath()), StandardCharsets.UTF_8);
		assertTrue(shapes, shapes.contains("ValidityResourceShape"));
		// The history partition and the default selects file are written too.
		assertTrue(new File(folder, "history.trig").isFile() && new File(folder, "defaultSelects.ttl").isFile());
	}
}

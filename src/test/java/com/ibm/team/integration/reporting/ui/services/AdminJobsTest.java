/*
 * Checks the administration pages of one server started once for the class: the discovery
 * documents, the setup wizard, the logger and debug pages, and the argument checks of the query
 * engine capture. Most tests first assert that USER gets 403 and then repeat the request as ADMIN,
 * so they pin the access rule as well as the page. The logger level changed in debugPages stays
 * changed for the rest of the class's run.
 */
package com.ibm.team.integration.reporting.ui.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.JobsServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin jobs of the report builder through the README start: the setup wizard, the debug pages, the
 * application's discovery documents and the widget catalog.
 */
public class AdminJobsTest {

	private static JobsServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Started without extra settings, unlike the export tests' startJts.
		server = JobsServer.start("rsjobs-admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Guards against a start that failed and left the field null.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void discoveryDocuments() throws Exception {
		// Called with null instead of USER or ADMIN.
		JobsServer.Response about = server.get("application-about", null);
		assertEquals(200, about.status);
		// The about document's subject must be absolute, built from the server's base URL.
		assertTrue(about.body(), about.body().contains("rdf:about=\"" + server.base + "application-about\""));
		JobsServer.Response menu = server.get("home-menu", null);
		assertTrue(menu.body(), menu.body().contains(server.base + "reports"));
		JobsServer.Response renamed = server.get("renameURLProvider", null);
		assertTrue(renamed.body(), renamed.body().contains("jfs:affectedUrl"));
		JobsServer.Response verification = server.get("renameVerification", null);
		assertTrue(verification.body(), verification.body().contains("jfs:jtsServer"));
		// The widget catalog is asked for with an English Accept-Language.
		JobsServer.Response catalog = server.get("reportdefinition/widget_catalog", JobsServer.USER, "Accept-Language", "en");
		assertEquals(catalog.body(), 200, catalog.status);
		// startsWith lets the Content-Type carry a parameter such as a charset.
		assertTrue(catalog.header("Content-Type"), catalog.header("Content-Type").startsWith("application/rdf+xml"));
	}

	/** The wizard page, its log download and marking the out-of-the-box import as done; admins only. */
	@Test
	public void setupWizard() throws Exception {
		assertEquals(403, server.get("setup", JobsServer.USER).status);
		JobsServer.Response page = server.get("setup", JobsServer.ADMIN);
		assertEquals(200, page.status);
		// The page must contain the text endpointCount.
		assertTrue(page.body(), page.body().contains("endpointCount"));

		JobsServer.Response log = server.get("setup?action=downloadLog", JobsServer.ADMIN);
		assertEquals(log.body(), 200, log.status);
		// The log comes as an attachment whose filename contains rs.log.
		assertTrue(log.header("Content-Disposition"), log.header("Content-Disposition").contains("rs.log"));

		// A form POST with action=skip must answer 303 with a Location pointing at the reports
		// page.
		JobsServer.Response skip = server.form("setup", JobsServer.ADMIN, "action", "skip");
		assertEquals(303, skip.status);
		assertEquals(server.base + "reports", skip.header("Location"));
		// An action the wizard does not know is refused with 400.
		assertEquals(400, server.form("setup", JobsServer.ADMIN, "action", "nothing").status);
	}

	/** Logger levels are shown and changed; the other debug pages answer. */
	@Test
	public void debugPages() throws Exception {
		assertEquals(403, server.get("debug/showLoggers", JobsServer.USER).status);
		JobsServer.Response loggers = server.get("debug/showLoggers", JobsServer.ADMIN);
		assertTrue(loggers.body(), loggers.body().contains("debug/editLogger/"));
		// Name of the logger whose level is set and then read back; the level stays ERROR
		// afterwards.
		String name = "com.ibm.team.integration.reporting.AdminJobsTest";
		JobsServer.Response set = server.form("debug/setLoggerLevel", JobsServer.ADMIN, "logger", name, "level", "ERROR");
		// Any status below 400 is accepted, so both a success and a redirect pass.
		assertTrue(set.toString(), set.status < 400);
		JobsServer.Response edit = server.get("debug/editLogger/" + name, JobsServer.ADMIN);
		assertTrue(edit.body(), edit.body().contains("ERROR"));
		// The remaining debug pages only have to answer 200 to an admin.
		for (String page : new String[] { "showApplicationConfiguration", "showMetaDataCacheFiles", "showMetaDataConstruction" }) {
			assertEquals(page, 200, server.get("debug/" + page, JobsServer.ADMIN).status);
		}
	}

	/**
	 * The capture of the query engine's graphs is for admins and needs the engine's URL and an output file or folder.
	 * (The dump itself reads the engine with the report builder's sign-in to it, which this start does not set up.)
	 */
	@Test
	public void lqeCaptureChecks() throws Exception {
		// The folder path is only sent, never created: every request below is refused before the
		// capture would use it.
		String folder = new File(server.data, "capture").getPath();
		// USER is refused even when both required arguments are present.
		assertEquals(403, server.form("lqeCapture", JobsServer.USER, "endpointURL", "x", "outputFolder", folder).status);
		JobsServer.Response noEndpoint = server.form("lqeCapture", JobsServer.ADMIN, "outputFolder", folder);
		// Without endpointURL the answer is 400 and the body names the missing parameter.
		assertEquals(400, noEndpoint.status);
		assertTrue(noEndpoint.body(), noEndpoint.body().contains("endpointURL"));
		// With only the endpoint given, the 400 body names outputFile, although this test's other
		// requests send outputFolder.
		JobsServer.Response noOutput = server.form("lqeCapture", JobsServer.ADMIN, "endpointURL", "http://localhost:" + server.port + "/lqe/sparql");
		assertEquals(400, noOutput.status);
		assertTrue(noOutput.body(), noOutput.body().contains("outputFile"));
	}
}

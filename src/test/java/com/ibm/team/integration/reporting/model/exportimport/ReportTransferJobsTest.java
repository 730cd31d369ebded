/*
 * Runs against a live JobsServer. The class starts one server with Derby support and
 * out-of-the-box import required, creates two warehouse reports over separate data sources, and
 * prefixes the names in the second warehouse so the two reports return different rows. Export
 * takes two requests: preexport keeps the selection under a key returned in the body, and export
 * with that key returns the zip. The round-trip test imports the zip as admin and compares each
 * new copy's CSV with its source report; the setup test feeds the same export to the setup page
 * and checks that the import-required flag is then cleared.
 */
package com.ibm.team.integration.reporting.model.exportimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.JobsServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Report definitions exported to an archive and imported again through the README start, and the setup wizard's
 * out-of-the-box report import. The two reports are made with the query builder, each over a data warehouse of its
 * own in Derby's network server.
 */
public class ReportTransferJobsTest {

	/**
	 * Shared by both tests, started once in start and stopped once in stop.
	 */
	private static JobsServer server;
	/**
	 * Index of the report over the first warehouse, used in export selections and as the CSV
	 * reference.
	 */
	private static int report;
	/**
	 * Index of the report over the second warehouse, whose names are prefixed in start.
	 */
	private static int other;

	@BeforeClass
	public static void start() throws Exception {
		// import.ootb.required=true is what makes the setup page show importOOTBRequired as true
		// until the setup test imports.
		server = JobsServer.start("rsjobs-transfer", "support.db.derby=true", "import.ootb.required=true");
		report = server.warehouseReport("Work items");
		other = server.warehouseReport("Other items");
		// the second warehouse (data source 2) names its work items otherwise
		Matcher db = Pattern.compile("dataSourceLocation\\s+\"//[^/]+/(\\w+)\"")
				.matcher(server.get("endpoint/2", JobsServer.ADMIN, "Accept", "text/turtle").body());
		assertTrue(db.find());
		// Prefixing every NAME makes the second report's rows distinct, so Crash on start reads
		// Other Crash on start there.
		JobsServer.sql(db.group(1), "update RIDW.VW_REQUEST set NAME = 'Other ' || NAME");
	}

	@AfterClass
	public static void stop() throws Exception {
		// server stays null if start failed before the server came up.
		if (server != null) {
			server.stop();
		}
	}

	/** preexport keeps the selection under a key; export with the key sends the archive. */
	private static byte[] export() throws Exception {
		// The selection is the two report indexes joined by a comma; the body of the reply is the
		// key.
		JobsServer.Response key = server.get("reportdefinition?action=preexport&selections=" + report + "," + other, JobsServer.USER);
		assertEquals(key.toString(), 200, key.status);
		// The key is trimmed because it is used directly in the next URL.
		JobsServer.Response archive = server.get("reportdefinition?action=export&selections=" + key.body().trim(), JobsServer.USER);
		assertEquals(archive.toString(), 200, archive.status);
		return archive.bytes;
	}

	/** The indexes of the reports of the report list with this title. */
	private static List<String> reports(String title) throws Exception {
		List<String> found = new ArrayList<String>();
		// The title goes into the pattern unescaped, so it must not hold regex metacharacters;
		// each match yields one report index.
		Matcher m = Pattern.compile("\"title\":\"" + title + "\",\"type\":\"ReportDefinitionReferenceBean\",\"index\":\"(\\d+)\"")
				.matcher(server.get("explore/rows", JobsServer.ADMIN).body());
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	@Test
	public void exportAndImportRoundTrip() throws Exception {
		byte[] archive = export();
		List<String> entries = new ArrayList<String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
			// Collects only the entry names, to check that reports.ttl is in the archive.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				entries.add(e.getName());
			}
		}
		assertTrue(entries.toString(), entries.contains("reports.ttl"));

		// An ordinary user is refused with 401 before the admin import runs.
		assertEquals(401, server.upload("reportdefinition/import", JobsServer.USER, "reports.zip", archive).status);
		// Taken before the import because the other test may already have added reports with these
		// titles; removeAll then leaves only the new copies.
		List<String> before = reports("Work items");
		List<String> otherBefore = reports("Other items");
		JobsServer.Response imported = server.upload("reportdefinition/import", JobsServer.ADMIN, "reports.zip", archive);
		assertEquals(imported.toString(), 200, imported.status);
		// Every item in the import result must report ok true.
		assertTrue(imported.body(), imported.body().contains("\"ok\":true") && !imported.body().contains("\"ok\":false"));
		List<String> copies = reports("Work items");
		copies.removeAll(before);
		List<String> otherCopies = reports("Other items");
		otherCopies.removeAll(otherBefore);
		// Exactly one new copy of each report.
		assertTrue(copies + " " + otherCopies, copies.size() == 1 && otherCopies.size() == 1);
		// each imported report runs its own query on its own warehouse, as its original does
		JobsServer.Response csv = server.get("reportdefinition/" + copies.get(0) + "/export/csv", JobsServer.ADMIN);
		// The copy's CSV equals the CSV of the report it was exported from.
		assertEquals(server.get("reportdefinition/" + report + "/export/csv", JobsServer.ADMIN).body(), csv.body());
		assertTrue(csv.body(), csv.body().contains("\"Crash on start\""));
		csv = server.get("reportdefinition/" + otherCopies.get(0) + "/export/csv", JobsServer.ADMIN);
		// The second copy reads the second warehouse, whose names carry the Other prefix.
		assertTrue(csv.body(), csv.body().contains("\"Other Crash on start\""));
	}

	@Test
	public void setupImportsTheOutOfTheBoxReports() throws Exception {
		// Before the import the setup page still shows the flag the server was started with.
		assertTrue(server.get("setup", JobsServer.ADMIN).body().contains("importOOTBRequired</th><td>true<"));
		// The same export archive serves as the out-of-the-box zip, posted with action
		// importReports.
		JobsServer.Response imported = server.upload("setup", JobsServer.ADMIN, "ootb.zip", export(), "action", "importReports");
		assertEquals(imported.toString(), 200, imported.status);
		assertTrue(imported.body(), imported.body().contains("\"title\":\"Work items\"") && imported.body().contains("\"ok\":true"));
		// After a successful import the setup page shows the flag cleared.
		assertTrue(server.get("setup", JobsServer.ADMIN).body().contains("importOOTBRequired</th><td>false<"));
	}
}

/*
 * Exercises the schedule endpoints of a started JobsServer end to end. Schedules are created
 * through form posts guarded by CSRF keys, read back as Turtle, updated, tagged and deleted, and
 * run either at once or by a scheduler pass. Runs produce stored export results, which are found
 * through the result explorer with the schedule title as tag, downloaded as zips, tagged and
 * deleted. All tests share one server and one report made once per class, so runs and mails pile
 * up and each test matches only on its own titles.
 */
package com.ibm.team.integration.reporting.report.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.JobsServer;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Schedules of a report, their runs and the stored export results, through the README start with mail
 * notification on (the mail goes to the authentication server stand-in's mailer). The report is made with the
 * query builder over a data warehouse in Derby's network server; its schedules export a static workbook.
 */
public class ScheduleJobsTest {

	/**
	 * Started once in start and stopped in stop, shared by every test.
	 */
	private static JobsServer server;
	private static int report;

	@BeforeClass
	public static void start() throws Exception {
		// The extra entries switch on Derby support and mail notification for this server.
		server = JobsServer.startJts("rsjobs-schedule", "support.db.derby=true", "export.schedule.email.notification.enabled=true");
		report = server.warehouseReport("Work items");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Guards against start having failed before the server was assigned.
		if (server != null) {
			server.stop();
		}
	}

	private static String key() throws Exception {
		// Each request gets a fresh key, fetched as the test user for the report's schedule-add
		// page. Update, delete and result actions use keys from the same call.
		return server.csrfKey("schedule?action=add&report=" + report, JobsServer.USER);
	}

	/** A one-time schedule of a static workbook, starting the given seconds from now; its index. */
	private static int schedule(String title, int seconds) throws Exception {
		// Local time with second precision. The long literal keeps seconds times 1000 from
		// overflowing int.
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
		JobsServer.Response made = server.form("schedule", JobsServer.USER, "csrf_key", key(), "report", String.valueOf(report),
				"title", title, "frequency", "One Time", "startDate", start, "excel", "static", "notifyUsers", "ann@example.org");
		// A created schedule answers 201 and carries its new index in the sch_id header.
		assertEquals(made.toString(), 201, made.status);
		return Integer.parseInt(made.header("sch_id"));
	}

	private static String turtle(String path) throws Exception {
		JobsServer.Response r = server.get(path, JobsServer.USER, "Accept", "text/turtle");
		// The status goes in front of the body so callers can test for "200" or "404" by prefix.
		return r.status + " " + r.body();
	}

	/** The indexes of the stored export results of a schedule. */
	private static List<String> results(String title) throws Exception {
		// Results are tagged with their schedule's title, so filtering the explorer by that tag
		// lists only this schedule's results.
		String rows = server.get("resultExplore/rows?tag=" + JobsServer.enc(title), JobsServer.USER).body();
		System.out.println("PROBE rows " + rows);
		List<String> found = new ArrayList<String>();
		// Each index is taken from a JSON row by regex, which needs "type" to come right before
		// "index" in every row.
		Matcher m = Pattern.compile("\"type\":\"ExportResultBean\",\"index\":\"(\\d+)\"").matcher(rows);
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	@Test
	public void createListUpdateDelete() throws Exception {
		int index = schedule("Nightly", 3600);
		// The match includes the closing angle bracket, so index 1 cannot match 12.
		assertTrue(turtle("schedule").contains("/rs/schedule/" + index + ">"));
		String one = turtle("schedule/" + index);
		assertTrue(one, one.startsWith("200") && one.contains("\"Nightly\"") && one.contains("\"One Time\""));

		String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 7200000L));
		String until = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
		// Forms carry PUT and DELETE as a method parameter. This update changes title, frequency,
		// day, start, end and export mode at once.
		JobsServer.Response update = server.form("schedule/" + index, JobsServer.USER, "csrf_key", key(), "method", "put", "report", String.valueOf(report),
				"title", "Weekly run", "frequency", "Weekly", "daysOfWeek", "Monday", "startDate", later, "endDate", until, "excel", "live");
		assertTrue(update.toString(), update.status < 300);
		one = turtle("schedule/" + index);
		assertTrue(one, one.contains("\"Weekly run\"") && one.contains("\"Weekly\""));

		JobsServer.Response delete = server.form("schedule/" + index, JobsServer.USER, "csrf_key", key(), "method", "delete");
		assertTrue(delete.toString(), delete.status < 300);
		// After deletion, the single resource reads 404.
		assertTrue(turtle("schedule/" + index).startsWith("404"));
	}

	@Test
	public void tagsAndExplorer() throws Exception {
		int index = schedule("Tagged", 3600);
		JobsServer.Response tagged = server.form("schedule", JobsServer.USER, "csrf_key", key(), "action", "tagSelected", "tag", "monthly",
				"selections", String.valueOf(index));
		// The tag action answers with a JSON array of the tags now on the selection.
		assertEquals(tagged.toString(), "[\"monthly\"]", tagged.body().trim());
		String rows = server.get("scheduleExplore/rows", JobsServer.USER).body();
		// Without a tag filter, tags show as Group rows; filtering by a tag lists the schedules
		// inside it.
		assertTrue(rows, rows.contains("\"title\":\"monthly\",\"type\":\"Group\""));
		rows = server.get("scheduleExplore/rows?tag=monthly", JobsServer.USER).body();
		assertTrue(rows, rows.contains("\"title\":\"Tagged\",\"type\":\"ScheduleBean\""));
		// the frequency reads as words, not as its message key
		assertTrue(rows, rows.contains("\"frequency\":\"One time\""));
		assertTrue(turtle("schedule/" + index).contains("monthly"));
		JobsServer.Response untagged = server.form("schedule", JobsServer.USER, "csrf_key", key(), "action", "untagSelected", "tag", "monthly",
				"selections", String.valueOf(index));
		assertEquals(untagged.toString(), 200, untagged.status);
		// Untagging removes the tag from the schedule's Turtle as well as from the explorer.
		assertFalse(turtle("schedule/" + index).contains("monthly"));
	}

	/** Runs the schedule now and waits for its stored export result to finish; the result's row. */
	private static String runNow(String title) throws Exception {
		// The start is an hour away, so only the explicit run below produces a result.
		int index = schedule(title, 3600);
		JobsServer.Response run = server.get("schedule/" + index + "?action=run", JobsServer.USER);
		assertEquals(run.toString(), 201, run.status);
		// A one-element array lets the lambda leave the last polled body for the caller.
		final String[] row = new String[1];
		assertTrue(JobsServer.waitFor(30, () -> {
			row[0] = server.get("resultExplore/rows?tag=" + JobsServer.enc(title), JobsServer.USER).body();
			// Done once a result row exists and none is still RUNNING.
			return row[0].contains("ExportResultBean") && !row[0].contains("\"status\":\"RUNNING\"");
		}));
		return row[0];
	}

	/** Run now: the workbook is exported as the schedule's creator and lands as a stored export result, a zip. */
	@Test
	public void runNowStoresTheWorkbook() throws Exception {
		String row = runNow("Run now");
		assertTrue(row, row.contains("\"status\":\"COMPLETED\""));
		// Only this test runs a schedule with this title, so its first result is this run's.
		String result = results("Run now").get(0);
		JobsServer.Response download = server.get("exportResult/" + result, JobsServer.USER);
		assertEquals(download.toString(), 200, download.status);
		List<String> files = new ArrayList<String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.bytes))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				files.add(e.getName());
			}
		}
		// The zip must hold exactly one entry, and it must be an xlsx workbook.
		assertTrue(files.toString(), files.size() == 1 && files.get(0).endsWith(".xlsx"));
	}

	/** Stored export results are listed, tagged and deleted. */
	@Test
	public void storedResults() throws Exception {
		runNow("Stored");
		String result = results("Stored").get(0);
		assertTrue(turtle("exportResult").contains("/rs/exportResult/" + result + ">"));
		JobsServer.Response tagged = server.form("exportResult", JobsServer.USER, "csrf_key", key(), "action", "tagSelected", "tag", "kept",
				"selections", result);
		assertTrue(tagged.toString(), tagged.status == 200 && tagged.body().contains("kept"));
		// After tagging, the new tag finds exactly this result.
		assertEquals(Arrays.asList(result), results("kept"));
		// This delete is a plain HTTP DELETE with the CSRF key in the query string, not a form.
		JobsServer.Response delete = server.call("DELETE", "exportResult/" + result + "?csrf_key=" + key(), JobsServer.USER, null, (String) null);
		assertTrue(delete.toString(), delete.status < 300);
		assertTrue(results("Stored").isEmpty());
		assertFalse(turtle("exportResult").contains("/rs/exportResult/" + result + ">"));
	}

	/** The scheduler runs a schedule that is due; the result lands and the mailer gets the notification. */
	@Test
	public void aDueScheduleRunsAndMails() throws Exception {
		// The start is two seconds ahead, so after a three-second sleep the schedule is due when
		// the pass runs.
		schedule("Due", 2);
		Thread.sleep(3000);
		// what the scheduler's timer (every minute) calls
		ReportScheduleManager.getInstance().run();
		assertTrue(JobsServer.waitFor(30, () -> results("Due").size() == 1));
		// The mailer sits under the jts path on the same base as the rs application.
		String mailer = server.base.replace("/rs/", "/jts/mailer/messages");
		// the other tests' runs mail the same address: wait for this schedule's own mail
		assertTrue(JobsServer.waitFor(10, () -> server.get(mailer, null).body().contains("The scheduled export Due of")));
		// JSON escapes slashes; undoing that lets the link regex match a plain URL.
		String mail = server.get(mailer, null).body().replace("\\/", "/");
		// The group captures the href between escaped quotes, up to the next backslash.
		Matcher link = Pattern.compile("The scheduled export Due of the report Work items is done: <a href=\\\\\"([^\\\\]+)\\\\\"").matcher(mail);
		assertTrue(mail, mail.contains("Subject: Export of the report Work items completed") && link.find());
		// the mail links the stored result
		assertEquals(200, server.get(link.group(1), JobsServer.USER).status);
	}
}

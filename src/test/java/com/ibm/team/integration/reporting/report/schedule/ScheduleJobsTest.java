package com.ibm.team.integration.reporting.report.schedule;

import com.ibm.team.integration.reporting.JobsServer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScheduleJobsTest {

	private static JobsServer server;
	private static int report;

	@BeforeClass
	public static void start() throws Exception {
		server = JobsServer.start("rsjobs-schedule", "support.db.derby=true", "export.schedule.email.notification.enabled=true");
		report = server.warehouseReport("Work items");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	static void p(String what, JobsServer.Response r) {
		String b = r.body();
		System.out.println("PROBE " + what + " " + r.status + " loc=" + r.header("Location") + " sch_id=" + r.header("sch_id") + " ct=" + r.header("Content-Type") + " "
				+ b.substring(0, Math.min(700, b.length())).replaceAll("[^\\x20-\\x7e]", "."));
	}

	@Test
	public void probe() throws Exception {
		String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
		String key = server.csrfKey("schedule?action=add&report=" + report, JobsServer.USER);
		JobsServer.Response made = server.form("schedule", JobsServer.USER, "csrf_key", key, "report", "" + report, "title", "Nightly", "frequency", "One Time",
				"startDate", at, "excel", "static", "notifyUsers", "ann@example.org");
		p("create", made);
		p("list", server.get("schedule", JobsServer.USER));
		p("list-turtle", server.get("schedule", JobsServer.USER, "Accept", "text/turtle"));
		p("one", server.get("schedule/1", JobsServer.USER, "Accept", "text/turtle"));
		p("explore", server.get("scheduleExplore", JobsServer.USER));
		p("explore-tags", server.get("scheduleExplore?show=tags", JobsServer.USER));
		p("tag", server.form("schedule", JobsServer.USER, "csrf_key", server.csrfKey("schedule?action=add&report=" + report, JobsServer.USER), "action", "tagSelected", "tag", "weekly", "selections", "1"));
		p("run", server.get("schedule/1?action=run", JobsServer.USER));
		Thread.sleep(5000);
		p("results", server.get("exportResult", JobsServer.USER));
		p("results-turtle", server.get("exportResult", JobsServer.USER, "Accept", "text/turtle"));
		p("resultExplore", server.get("resultExplore", JobsServer.USER));
		p("result1", server.get("exportResult/1", JobsServer.USER));
		p("mail", server.get(server.base.replace("/rs/", "/jts/mailer/messages"), null));
	}
}

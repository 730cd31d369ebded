/*
 * Checks the history setup end to end against one server shared by both tests. A POST to
 * /setup/history stores the metric jobs, which are then read back as JSON holding a SPARQL
 * CONSTRUCT and a resource shape. The Date run is polled from the job status service until it
 * appears. The second test rewrites a stored job under optimistic concurrency, so it depends on
 * the ETag that the GET of that job returns.
 */
package com.ibm.team.jis.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * History through the README start: the history setup stores the default metric jobs (their queries and shapes
 * from the jobs folder), runs the Date job over the index at once, and the job status service reports the run.
 */
public class HistoryOpsTest {

    /**
     * Shared by both tests: it is started once in start and stopped in stop, so both tests work on
     * the same data folder and may each repeat the setup POST.
     */
    private static LqeServer lqe;

    @BeforeClass
    public static void start() throws Exception {
        lqe = LqeServer.start("history", false);
    }

    @AfterClass
    public static void stop() throws Exception {
        lqe.stop();
    }

    @Test
    public void setupRunsTheDateJobAndItsStatusIsReported() throws Exception {
        LqeServer.Response setup = lqe.send("POST", "/setup/history", LqeServer.ADMIN, null, null);
        assertEquals(setup.toString(), 200, setup.status);

        LqeServer.Response job = lqe.get("/history-metric/WorkItemTotals", LqeServer.ADMIN);
        assertEquals(job.toString(), 200, job.status);
        JSONObject config = new JSONObject(job.body());
        assertTrue(config.toString(), config.getString("sparql").contains("CONSTRUCT"));
        assertTrue(config.toString(), config.getString("shape").contains("oslc:ResourceShape"));
        assertEquals(404, lqe.get("/history-metric/NoSuchJob", LqeServer.ADMIN).status);

        final JSONObject[] date = new JSONObject[1];
        // The Date run is reported only once it exists, so the status is polled every half second
        // for up to 120 s. The one-slot array lets the lambda hand the first run out, since a
        // lambda can only capture effectively final locals.
        assertTrue("the Date job was not reported", LqeServer.waitFor(120, () -> {
            JSONObject status = new JSONObject(lqe.get("/history-job-status?metricId=Date", LqeServer.ADMIN).body());
            JSONArray runs = status.optJSONArray("Date");
            date[0] = runs == null || runs.isEmpty() ? null : runs.getJSONObject(0);
            return date[0] != null;
        }));
        assertEquals(date[0].toString(), "success", date[0].getString("status"));
        // The run's metric URI must carry the run's own dateString after /Date/, which ties the
        // stored result to this run.
        assertTrue(date[0].toString(), date[0].getString("metricUri").contains("/Date/" + date[0].getString("dateString")));
        // a malformed parameter is the client's fault: the servlet's bad-request exception answers 400
        assertEquals(400, lqe.get("/history-job-status?limit=abc", LqeServer.ADMIN).status);
    }

    @Test
    public void jobQueriesAreReplacedWithTheCurrentEntityTag() throws Exception {
        // Setup is repeated here because JUnit fixes no order of test methods, so this test can't
        // count on the other one having stored the jobs.
        lqe.send("POST", "/setup/history", LqeServer.ADMIN, null, null);
        LqeServer.Response job = lqe.get("/history-metric/TestCaseTotals", LqeServer.ADMIN);
        JSONObject config = new JSONObject(job.body());
        config.put("name", "Test cases");
        // An If-Match tag that differs from the job's current ETag must be refused with 412. The
        // CSRF header is passed by hand because call, unlike send, adds none.
        LqeServer.Response stale = lqe.call("PUT", "/lqe/history-metric/TestCaseTotals", LqeServer.ADMIN, "application/json",
                config.toString(), "X-Jazz-CSRF-Prevent", "1", "If-Match", "W/\"999:application/json\"");
        assertEquals(stale.toString(), 412, stale.status);
        LqeServer.Response put = lqe.call("PUT", "/lqe/history-metric/TestCaseTotals", LqeServer.ADMIN, "application/json",
                config.toString(), "X-Jazz-CSRF-Prevent", "1", "If-Match", job.header("ETag"));
        assertEquals(put.toString(), 204, put.status);
        assertEquals("Test cases", new JSONObject(lqe.get("/history-metric/TestCaseTotals", LqeServer.ADMIN).body()).getString("name"));
    }
}

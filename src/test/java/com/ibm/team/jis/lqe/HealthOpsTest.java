/*
 * Integration tests for health reporting against one query engine server per class. The start
 * method launches the server and registers a data source at the server's TRS address without
 * authentication, and the health, feed and backup tests depend on that source. Most tests issue
 * HTTP requests and check JSON or Atom bodies, polling with waitFor until asynchronous work shows
 * up. The rogue-event and MBean tests run in the same JVM without HTTP, and the MBean test can
 * only see the server's beans because it runs in-process. All tests share the server and the node
 * id set up once in start.
 */
package com.ibm.team.jis.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.wink.json4j.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.notify.INotificationConfig;
import com.ibm.team.integration.lqe.lib.notify.INotifier;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricFormatterFactory;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsNotifier;

/**
 * Health of the query engine through the README start: the node and data source health services, the node
 * statistics, the Atom and activity-stream feeds, the clock check against an NTP server on this machine and the
 * JMX MBeans.
 */
public class HealthOpsTest {

    /**
     * Shared by every test; set in start and stopped after the last test.
     */
    private static LqeServer lqe;
    /**
     * Id of this server's node, used in the health, stats and backup paths.
     */
    private static String node;

    @BeforeClass
    public static void start() throws Exception {
        lqe = LqeServer.start("health", false);
        node = MaintenanceOpsTest.nodeId(lqe);
        // Registering the data source is required by the data-source health, feed and backup
        // tests; a non-200 answer fails the whole class setup.
        LqeServer.Response trs = lqe.send("POST", "/setup/trs", LqeServer.ADMIN, "application/x-www-form-urlencoded",
                "url=" + LqeServer.enc(lqe.trsUrl()) + "&authType=noauth&label=Provider");
        assertEquals(trs.toString(), 200, trs.status);
    }

    @AfterClass
    public static void stop() throws Exception {
        lqe.stop();
    }

    /**
     * Builds a query window from one hour ago to one minute ahead, in milliseconds; with now =
     * 10,000,000 it gives start=6,400,000&stop=10,060,000.
     */
    private static String range() {
        long now = System.currentTimeMillis();
        return "start=" + (now - 3600000L) + "&stop=" + (now + 60000L);
    }

    @Test
    public void nodeHealthAndStatistics() throws Exception {
        LqeServer.Response health = lqe.get("/health/" + node + "?" + range(), LqeServer.ADMIN);
        assertEquals(health.toString(), 200, health.status);
        JSONObject json = new JSONObject(health.body());
        for (String section : new String[] { "load", "dataset", "query", "indexer" }) {
            // Each of the four metric sections must be present, even if empty.
            assertTrue(section + " in " + json, json.containsKey(section));
        }
        LqeServer.Response partition = lqe.get("/health/" + node + "?" + range() + "&partition=default", LqeServer.ADMIN);
        assertEquals(partition.toString(), 200, partition.status);
        LqeServer.Response head = lqe.call("HEAD", "/lqe/health/" + node + "?" + range(), LqeServer.ADMIN, null, null);
        assertEquals(200, head.status);
        // HEAD answers 200 like GET but with an empty body.
        assertEquals(0, head.bytes.length);
        // Both a missing range and a non-numeric start are rejected with 400.
        assertEquals(400, lqe.get("/health/" + node, LqeServer.ADMIN).status);
        assertEquals(400, lqe.get("/health/" + node + "?start=yesterday&stop=1", LqeServer.ADMIN).status);

        LqeServer.Response stats = lqe.get("/stats/" + node, LqeServer.ADMIN);
        assertEquals(stats.toString(), 200, stats.status);
        // Node statistics carry system information, such as the OS name.
        assertTrue(stats.body(), new JSONObject(stats.body()).getJSONObject("system").containsKey("osName"));
        // An unknown node id gives 404 rather than empty statistics.
        assertEquals(404, lqe.get("/stats/no-such-node", LqeServer.ADMIN).status);
    }

    /** A scrubbing cycle keeps the load metrics of the last hour; only those older than 180 days go. */
    @Test
    public void scrubbingKeepsRecentLoadMetrics() throws Exception {
        String path = "/health/" + node + "?" + range();
        // Waits until at least one load metric has been recorded, because otherwise there is
        // nothing to check survives scrubbing.
        assertTrue(LqeServer.waitFor(60, () -> new JSONObject(lqe.get(path, LqeServer.ADMIN).body()).getJSONArray("load").size() > 0));
        // The timestamp of the first load entry identifies that metric in the later body.
        long first = new JSONObject(lqe.get(path, LqeServer.ADMIN).body()).getJSONArray("load").getJSONObject(0).getLong("timestamp");
        // Shortens the scrubber period so that scrubbing cycles run during the ten-second sleep.
        LqeServer.Response set = lqe.send("PUT", "/app-config", LqeServer.ADMIN, "application/json", "{\"lqe.metrics.scrubberPeriod\":1000}");
        assertEquals(set.toString(), 200, set.status);
        Thread.sleep(10000);
        String load = new JSONObject(lqe.get(path, LqeServer.ADMIN).body()).getJSONArray("load").toString();
        // Puts the long period back before asserting, so a failing assertion does not leave the
        // short period in place for the other tests sharing this server.
        lqe.send("PUT", "/app-config", LqeServer.ADMIN, "application/json", "{\"lqe.metrics.scrubberPeriod\":7200000}");
        // The recent metric must still appear, identified by its timestamp.
        assertTrue(load, load.contains("\"timestamp\":" + first));
    }

    @Test
    public void dataSourceHealth() throws Exception {
        String path = "/health-trs/" + node + "?trs=" + LqeServer.enc(lqe.trsUrl()) + "&" + range();
        // Data-source health has content only once the source has started reading, which the
        // startTime field shows.
        assertTrue(LqeServer.waitFor(60, () -> lqe.get(path, LqeServer.ADMIN).body().contains("\"startTime\"")));
        JSONObject json = new JSONObject(lqe.get(path, LqeServer.ADMIN).body());
        assertTrue(json.toString(), json.containsKey("changelog"));
        // As with node health, omitting the time range gives 400.
        assertEquals(400, lqe.get("/health-trs/" + node + "?trs=" + LqeServer.enc(lqe.trsUrl()), LqeServer.ADMIN).status);
    }

    @Test
    public void feedsListTheDataSourceEvents() throws Exception {
        // Polls with nocache=true so that each poll sees newly logged events.
        assertTrue(LqeServer.waitFor(60, () -> lqe.get("/feed?nocache=true", LqeServer.ADMIN).body().contains("<entry>")));
        LqeServer.Response feed = lqe.get("/feed", LqeServer.ADMIN);
        assertEquals("application/atom+xml", feed.header("Content-Type"));
        // Entry ids are absolute URLs under this server's base.
        assertTrue(feed.body(), feed.body().contains(lqe.base + "/lqe/feed/entry/"));
        assertTrue(feed.body(), feed.body().contains("<title>"));

        LqeServer.Response activities = lqe.get("/activity-stream?nocache=true", LqeServer.ADMIN);
        assertEquals(activities.toString(), 200, activities.status);
        assertTrue(activities.body(), activities.body().contains(lqe.base + "/lqe/activity-stream/entry/"));
        assertTrue(activities.body(), activities.body().contains("http://activitystrea.ms/spec/1.0/"));
        // each label is a message of the bundle, none the !key! of a missing one (severities, clock states)
        for (String body : new String[] { feed.body(), activities.body(), lqe.get("/maintenance-feed", LqeServer.ADMIN).body() }) {
            assertFalse(body, body.contains("label=\"!"));
        }

        LqeServer.Response validation = lqe.get("/validation-feed", LqeServer.ADMIN);
        assertEquals(validation.toString(), 200, validation.status);
        // A total of 0 means the validation feed holds no entries.
        assertTrue(validation.body(), validation.body().contains("<total>0</total>"));

        // A non-numeric limit is rejected with 400.
        assertEquals(400, lqe.get("/feed?limit=ten", LqeServer.ADMIN).status);
        LqeServer.Response json = lqe.call("GET", "/lqe/feed", LqeServer.ADMIN, null, null, "Accept", "application/json");
        // The feed has no JSON form, so asking only for JSON gives 406.
        assertEquals(json.toString(), 406, json.status);
        // the activity stream definition names the data source object type
        LqeServer.Response definition = lqe.get("/activity-stream-definition", LqeServer.USER);
        assertEquals(definition.toString(), 200, definition.status);
        assertTrue(definition.body(), definition.body().contains("suggestedVerbs"));
    }

    @Test
    public void backupFeedEntryTellsTheNodeAndLocationOfTheRun() throws Exception {
        File dir = new File(lqe.data, "backups");
        // The backup target is a folder inside this server's data folder.
        dir.mkdirs();
        // The compress flag is given explicitly; the restore test shows that a request without it
        // is rejected with 400.
        LqeServer.Response now = lqe.send("POST", "/backup?type=now", LqeServer.ADMIN, "application/json",
                "{\"nodeid\":\"" + node + "\",\"dir\":\"" + dir.getPath() + "\",\"compress\":false}");
        assertEquals(now.toString(), 200, now.status);
        // A one-element array lets the lambda hand back the last history it read, since captured
        // locals must be effectively final.
        final JSONObject[] history = new JSONObject[1];
        assertTrue("backup did not run", LqeServer.waitFor(150, () -> {
            history[0] = new JSONObject(lqe.get("/backup", LqeServer.ADMIN).body()).optJSONObject("history");
            return history[0] != null && history[0].containsKey("status");
        }));
        String feed = lqe.get("/maintenance-feed?nocache=true", LqeServer.ADMIN).body();
        // The maintenance feed sentence must carry the node id and the location that the backup
        // history reports.
        assertTrue(feed, feed.contains("The backup of node " + node + " to " + history[0].getString("location") + " took "));
    }

    /** A rogue query's metric goes to the notifier under the rogue event type, which its mail subscription names. */
    @Test
    public void rogueQueryIsNotifiedAsARogueEvent() throws Exception {
        // Collects the namespace passed to each notify call.
        final List<String> types = new ArrayList<String>();
        INotifier notifier = new INotifier() {
            public void notify(String namespace, String queryId, String subject, String bodyText) {
                types.add(namespace);
            }
            public void setNotificationConfig(INotificationConfig config) {
            }
        };
        // The metric is pushed and checked right away, so the notifier must be called within push.
        new HealthMetricsNotifier(notifier, new HealthMetricFormatterFactory("LQE"), null).push(new HealthMetric(HealthMetricType.rogueEvt,
                "{\"startTime\":1000,\"endTime\":400000,\"query\":\"SELECT * WHERE { ?s ?p ?o }\",\"status\":\"warnings\"}", 2000L));
        // Exactly one notification is expected, and its namespace is the rogue event type's name.
        assertEquals(Collections.singletonList("rogueEvt"), types);
    }

    @Test
    public void clockIsCheckedAgainstTheNtpServerOfTheSetting() throws Exception {
        // Before any NTP server is set, the check answers with the type notConfigured.
        LqeServer.Response unset = lqe.send("POST", "/clock-verification", LqeServer.ADMIN, null, null);
        assertEquals(unset.toString(), 200, unset.status);
        assertEquals("notConfigured", new JSONObject(unset.body()).getString("type"));

        LqeServer.Response set = lqe.send("PUT", "/app-config", LqeServer.ADMIN, "application/json", "{\"lqe.ntp.server\":\"localhost\"}");
        assertEquals(set.toString(), 200, set.status);
        // the setting reaches the monitor through the configuration store's listener
        final JSONObject[] checked = new JSONObject[1];
        // The result of the wait is not asserted; checked keeps the last answer, which the
        // assumption below may discard.
        LqeServer.waitFor(30, () -> {
            checked[0] = new JSONObject(lqe.send("POST", "/clock-verification", LqeServer.ADMIN, null, null).body());
            return !"notConfigured".equals(checked[0].getString("type"));
        });
        JSONObject result = checked[0];
        // If nothing answers NTP on this machine, the test is skipped rather than failed; the
        // setting made above stays in place.
        Assume.assumeTrue("No NTP server answers on localhost (Debian: apt-get install chrony, then "
                + "chronyd -x with 'allow 127.0.0.1' and 'local stratum 10'); clock check skipped", ntpAnswers());
        assertEquals(result.toString(), "success", result.getString("type"));
        // A successful check reports a difference within the allowed bound.
        assertTrue(result.toString(), result.getLong("timeDifference") <= result.getLong("allowedDifference"));
        // Only the admin may trigger the check, so the plain user gets 403.
        assertEquals(403, lqe.send("POST", "/clock-verification", LqeServer.USER, null, null).status);
    }

    /**
     * Asks the local NTP port for the time with a three-second timeout; any IOException, including
     * a timeout, counts as no answer.
     */
    private static boolean ntpAnswers() {
        org.apache.commons.net.ntp.NTPUDPClient client = new org.apache.commons.net.ntp.NTPUDPClient();
        client.setDefaultTimeout(3000);
        try {
            client.getTime(java.net.InetAddress.getByName("localhost"));
            return true;
        } catch (java.io.IOException e) {
            return false;
        } finally {
            // Closes the client's socket on both the success path and the failure path.
            client.close();
        }
    }

    @Test
    public void mbeansAreRegistered() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // Queries every MBean in the engine's domain on the platform server, which holds them only
        // because the server runs in this JVM.
        Set<ObjectName> names = mbs.queryNames(new ObjectName("com.ibm.team.jis.lqe:*"), null);
        assertFalse(names.isEmpty());
        ObjectName dataset = new ObjectName("com.ibm.team.jis.lqe:type=TdbDataset,name=default");
        assertTrue(names.toString(), mbs.isRegistered(dataset));
    }
}

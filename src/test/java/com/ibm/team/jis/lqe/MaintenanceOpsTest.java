/*
 * Exercises the maintenance services on one shared server. The backup schedule is stored, checked
 * and switched off again, and an export is read back as a zip. An immediate compaction is started
 * and polled until its history reports success; the test then checks that the index still holds
 * every graph it held before and that the maintenance feed lists a compaction entry. nodeId reads
 * the node that both the backup and the compaction requests need.
 */
package com.ibm.team.jis.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.wink.json4j.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Backup settings, export and compaction of the query engine through the README start: /backup, /export and
 * /compaction as web.xml maps them, and the maintenance feed that reports the runs.
 */
public class MaintenanceOpsTest {

    private static LqeServer lqe;

    @BeforeClass
    public static void start() throws Exception {
        // the compaction loader runs in a child JVM on the classes of this one
        System.setProperty("lqe.compactionClasspath", System.getProperty("java.class.path"));
        lqe = LqeServer.start("maintenance", false);
    }

    @AfterClass
    public static void stop() throws Exception {
        lqe.stop();
        System.clearProperty("lqe.compactionClasspath");
    }

    /**
     * Takes the first entry of nodes.validValues in the /backup answer; getString throws if that
     * list is empty.
     */
    static String nodeId(LqeServer server) throws Exception {
        JSONObject backup = new JSONObject(server.get("/backup", LqeServer.ADMIN).body());
        return backup.getJSONObject("nodes").getJSONArray("validValues").getString(0);
    }

    @Test
    public void backupScheduleIsStoredAndChecked() throws Exception {
        String node = nodeId(lqe);
        JSONObject before = new JSONObject(lqe.get("/backup", LqeServer.ADMIN).body());
        // A fresh data folder starts with backups off, so the enabled=true seen later must come
        // from the POST.
        assertFalse(before.getJSONObject("config").getBoolean("enabled"));

        File dir = new File(lqe.data, "backups");
        // The folder must exist, while the request with the absent subfolder below expects 400.
        dir.mkdirs();
        // Schedule fields shared by the three POSTs, which differ only in node and folder: 3:30 on
        // Sundays only, compressed.
        String schedule = "\"hour\":3,\"min\":30,\"sunday\":true,\"monday\":false,\"tuesday\":false,\"wednesday\":false,"
                + "\"thursday\":false,\"friday\":false,\"saturday\":false,\"compress\":true,\"enabled\":true";
        LqeServer.Response unknownNode = lqe.send("POST", "/backup", LqeServer.ADMIN, "application/json",
                "{\"nodeid\":\"no-such-node\",\"dir\":" + "\"" + dir.getPath() + "\"" + "," + schedule + "}");
        // An unknown node id is refused with 400, and the check after the valid POST shows nothing
        // was enabled before it.
        assertEquals(unknownNode.toString(), 400, unknownNode.status);
        LqeServer.Response missingDir = lqe.send("POST", "/backup", LqeServer.ADMIN, "application/json",
                "{\"nodeid\":\"" + node + "\",\"dir\":" + "\"" + new File(dir, "absent").getPath() + "\"" + "," + schedule + "}");
        assertEquals(missingDir.toString(), 400, missingDir.status);

        LqeServer.Response set = lqe.send("POST", "/backup", LqeServer.ADMIN, "application/json",
                "{\"nodeid\":\"" + node + "\",\"dir\":" + "\"" + dir.getPath() + "\"" + "," + schedule + "}");
        assertEquals(set.toString(), 200, set.status);
        JSONObject config = new JSONObject(lqe.get("/backup", LqeServer.ADMIN).body()).getJSONObject("config");
        assertTrue(config.toString(), config.getBoolean("enabled"));
        assertEquals(config.toString(), 3, config.getInt("hour"));
        assertTrue(config.toString(), config.getBoolean("sunday"));

        // disabling needs no node or folder (form-encoded, as the admin page sends it)
        LqeServer.Response off = lqe.send("POST", "/backup", LqeServer.ADMIN, "application/x-www-form-urlencoded", "enabled=false");
        assertEquals(off.toString(), 200, off.status);
        config = new JSONObject(lqe.get("/backup", LqeServer.ADMIN).body()).getJSONObject("config");
        assertFalse(config.toString(), config.getBoolean("enabled"));
        // The node id is still stored after disabling, so switching off keeps the earlier settings
        // rather than clearing them.
        assertEquals(config.toString(), node, config.getString("nodeid"));
    }

    @Test
    public void exportReturnsTheStoresAsZip() throws Exception {
        LqeServer.Response r = lqe.get("/export", LqeServer.ADMIN);
        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.header("Content-Disposition"), r.header("Content-Disposition").contains(".zip"));
        Set<String> names = new HashSet<String>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                // Drops everything up to the first '/', so the checks ignore the zip's top folder.
                // A name with no '/' stays whole, since indexOf gives -1 and substring(0) returns
                // the full name.
                names.add(e.getName().substring(e.getName().indexOf('/') + 1));
            }
        }
        assertTrue(names.toString(), names.contains("config_manifest.json"));
        assertTrue(names.toString(), names.contains("STORElqe.config/pairs.json"));

        // Asking for HTML gets 406 instead of the zip.
        LqeServer.Response wrongType = lqe.call("GET", "/lqe/export", LqeServer.ADMIN, null, null, "Accept", "text/html");
        assertEquals(wrongType.toString(), 406, wrongType.status);
    }

    private static Set<String> graphs() throws Exception {
        // Lists every named graph holding at least one triple. It goes through select, so the
        // result cache is bypassed and each poll sees the current index.
        org.apache.wink.json4j.JSONArray rows = new JSONObject(lqe.select("/sparql", LqeServer.ADMIN,
                "SELECT DISTINCT ?g WHERE { GRAPH ?g { ?s ?p ?o } }").body()).getJSONObject("results").getJSONArray("bindings");
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < rows.length(); i++) {
            names.add(rows.getJSONObject(i).getJSONObject("g").getString("value"));
        }
        return names;
    }

    @Test
    public void compactionNowRunsTheLoaderAndTheIndexAnswersAfter() throws Exception {
        final String node = nodeId(lqe);
        JSONObject before = new JSONObject(lqe.get("/compaction", LqeServer.ADMIN).body());
        assertTrue(before.toString(), before.getJSONObject("nodes").containsKey(node));
        final Set<String> graphsBefore = graphs();
        // There must be data to compare; an empty set would make the later containsAll pass
        // however the compaction went.
        assertFalse(graphsBefore.isEmpty());

        LqeServer.Response now = lqe.send("POST", "/compaction?type=now", LqeServer.ADMIN, "application/json",
                "{\"nodeid\":\"" + node + "\"}");
        // 204 means the compaction was accepted; it runs in the background, so its outcome is read
        // by polling.
        assertEquals(now.toString(), 204, now.status);
        final JSONObject[] last = new JSONObject[1];
        assertTrue("compaction did not finish", LqeServer.waitFor(150, () -> {
            JSONObject all = new JSONObject(lqe.get("/compaction", LqeServer.ADMIN).body());
            // history may be missing until a run is recorded. Requiring states.node.running to be
            // false as well makes the entry read that of a finished run.
            last[0] = all.optJSONObject("history") == null ? null : all.getJSONObject("history").optJSONObject(node);
            return last[0] != null && !all.getJSONObject("states").getJSONObject(node).getBoolean("running");
        }));
        assertEquals(last[0].toString(), "success", last[0].getString("status"));

        // the compacted index is queried again and holds the graphs of before (the vocabulary synchronizer may
        // have added more meanwhile)
        // (while the compacted index is swapped in, the engine answers "Service unavailable" rather than JSON)
        assertTrue(LqeServer.waitFor(60, () -> {
            try {
                return graphs().containsAll(graphsBefore);
            } catch (org.apache.wink.json4j.JSONException notYet) {
                return false;
            }
        }));
        // Read once, after the compaction has finished, so the feed must already link to its
        // compaction entry.
        String feed = lqe.get("/maintenance-feed?nocache=true", LqeServer.ADMIN).body();
        assertTrue(feed, feed.contains("/maintenance-feed/entry/compaction"));
    }
}

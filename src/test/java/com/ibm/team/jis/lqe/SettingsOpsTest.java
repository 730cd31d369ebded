/*
 * Exercises the settings services of a running query engine through a single server shared by the
 * class. The services covered are notification recipients and events, log4j reload and log
 * download, per-data-source TRS logs, and the inbound authentication settings with their ETag
 * rules. They also cover the Cloudant history connections when none are stored. Tests that change
 * server state undo it when they finish, which keeps them independent of one another. The logging
 * test restores the original log4j file and reloads it, and the TRS test deletes the data source
 * it added.
 */
package com.ibm.team.jis.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.wink.json4j.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings services of the query engine through the README start: notifications, logging, the inbound
 * authentication settings and the Cloudant connections of the history.
 */
public class SettingsOpsTest {

    private static LqeServer lqe;

    @BeforeClass
    public static void start() throws Exception {
        lqe = LqeServer.start("settings", false);
    }

    @AfterClass
    public static void stop() throws Exception {
        lqe.stop();
    }

    /**
     * Reads the notification settings as the admin, fails the test unless the status is 200, and
     * returns the body for substring checks.
     */
    private static String notifications() throws Exception {
        LqeServer.Response r = lqe.get("/notifications-config", LqeServer.ADMIN);
        assertEquals(r.toString(), 200, r.status);
        return r.body();
    }

    @Test
    public void notificationRecipientsAndEvents() throws Exception {
        String json = "application/json";
        assertEquals(200, lqe.send("POST", "/notifications-config", LqeServer.ADMIN, json, "{\"recipient\":\"a@example.com\"}").status);
        assertEquals(200, lqe.send("POST", "/notifications-config", LqeServer.ADMIN, json, "{\"recipient\":\"b@example.com\"}").status);
        // A recipient already on the list is refused with 400, and so is a value that is not an
        // address.
        assertEquals(400, lqe.send("POST", "/notifications-config", LqeServer.ADMIN, json, "{\"recipient\":\"a@example.com\"}").status);
        assertEquals(400, lqe.send("POST", "/notifications-config", LqeServer.ADMIN, json, "{\"recipient\":\"not an address\"}").status);
        String both = notifications();
        assertTrue(both, both.contains("a@example.com") && both.contains("b@example.com"));

        // a backup selection also selects the restore event with the same status
        LqeServer.Response put = lqe.send("PUT", "/notifications-config", LqeServer.ADMIN, json,
                "{\"notifications\":[\"backup:failed\"]}");
        assertEquals(put.toString(), 200, put.status);
        String events = notifications();
        // These are only substring checks on the body: they show that the restore event and the
        // failed status appear, not how they are paired.
        assertTrue(events, events.contains("backup") && events.contains("restore") && events.contains("failed"));

        // Two removal forms are accepted: a POST with action=remove and a DELETE carrying the
        // recipient in its body.
        assertEquals(200, lqe.send("POST", "/notifications-config?action=remove", LqeServer.ADMIN, json, "{\"recipient\":\"a@example.com\"}").status);
        assertEquals(200, lqe.send("DELETE", "/notifications-config", LqeServer.ADMIN, json, "{\"recipient\":\"b@example.com\"}").status);
        String none = notifications();
        assertFalse(none, none.contains("a@example.com") || none.contains("b@example.com"));
        // Changes made by a plain user are refused with 403.
        assertEquals(403, lqe.send("POST", "/notifications-config", LqeServer.USER, json, "{\"recipient\":\"c@example.com\"}").status);
    }

    @Test
    public void loggingIsReloadedAndItsFilesZipped() throws Exception {
        // the settings folder gets a log4j configuration with file appenders on the root and on a named logger; reload
        // applies it
        File settings = new File(lqe.data, "conf/lqe");
        // Both log files sit under the server's data folder, so the zip check below can find them
        // by file name.
        File log = new File(lqe.data, "logs/lqe-ops.log");
        File rootLog = new File(lqe.data, "logs/lqe-root.log");
        // Backslashes are turned into slashes because the properties format treats a backslash as
        // an escape, which would break Windows paths.
        String config = "log4j.rootLogger=WARN, root\n"
                + "log4j.appender.root=org.apache.log4j.FileAppender\n"
                + "log4j.appender.root.File=" + rootLog.getPath().replace('\\', '/') + "\n"
                + "log4j.appender.root.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.logger.com.ibm.team.jis.lqe=INFO, file\n"
                + "log4j.appender.file=org.apache.log4j.FileAppender\n"
                + "log4j.appender.file.File=" + log.getPath().replace('\\', '/') + "\n"
                + "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.file.layout.ConversionPattern=%p %c{1} - %m%n\n";
        File log4j = new File(settings, "log4j.properties");
        // The shipped configuration is kept in memory so that the finally block can write it back
        // and reload it whatever the assertions do.
        byte[] original = Files.readAllBytes(log4j.toPath());
        Files.write(log4j.toPath(), config.getBytes(StandardCharsets.UTF_8));
        try {
            // A POST to /logger without reload=true is refused with 400.
            assertEquals(400, lqe.send("POST", "/logger", LqeServer.ADMIN, null, null).status);
            LqeServer.Response reload = lqe.send("POST", "/logger?reload=true", LqeServer.ADMIN, null, null);
            assertEquals(reload.toString(), 200, reload.status);
            // A FileAppender creates its file as soon as it is configured, so the file exists
            // right after the reload returns.
            assertTrue(log.isFile());

            // A GET on /logger returns a zip of the log files as raw bytes.
            LqeServer.Response zip = lqe.get("/logger", LqeServer.ADMIN);
            assertEquals(zip.toString(), 200, zip.status);
            boolean found = false, rootFound = false;
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                    // The |= operator keeps a flag true once a match is seen, and endsWith ignores
                    // whatever folder prefix the entry names carry.
                    found |= e.getName().endsWith("lqe-ops.log");
                    rootFound |= e.getName().endsWith("lqe-root.log");
                }
            }
            assertTrue("the zip holds the log file", found);
            assertTrue("the zip holds the root logger's file", rootFound);
        } finally {
            Files.write(log4j.toPath(), original);
            // The second reload's status is not checked; it only puts the shipped logging back for
            // the other tests.
            lqe.send("POST", "/logger?reload=true", LqeServer.ADMIN, null, null);
        }
    }

    @Test
    public void trsLogOfADataSourceIsWrittenToTheDataFolder() throws Exception {
        // the shipped log4j.properties gives the change log task a file in the data folder; TRS logs go beside it
        String url = lqe.trsUrl();
        // Adding the data source with trsLog DEBUG is what gives it a TRS log file; 201 means the
        // source was created.
        LqeServer.Response added = lqe.send("POST", "/data-source-config", LqeServer.ADMIN, "application/json",
                "{\"url\":\"" + url + "\",\"authType\":\"noauth\",\"label\":\"Logged\",\"trsLog\":\"DEBUG\"}");
        assertEquals(added.toString(), 201, added.status);
        File log = new File(lqe.data, "logs/lqe-trs-" + LqeServer.enc(url) + ".log");
        // The log appears some time after registration, so the test polls until the file exists.
        assertTrue(log.getPath(), LqeServer.waitFor(60, log::isFile));
        // a validation run writes its log and its dump there too, not into the working folder
        assertEquals(200, lqe.send("POST", "/index-manager?action=validation&trs=" + LqeServer.enc(url), LqeServer.ADMIN, null, null).status);
        // Validation dumps are named with the encoded URL followed by a dash, so they are found by
        // that prefix in the log folder.
        String dump = LqeServer.enc(url) + "-";
        assertTrue("validation dump", LqeServer.waitFor(120, () -> log.getParentFile().list((d, n) -> n.startsWith(dump)).length > 0));
        // This shows that validation writes nothing into the process's working folder.
        assertFalse("logs in the working folder", new File("logs").exists());

        LqeServer.Response zip = lqe.get("/trs-log-download?url=" + LqeServer.enc(url), LqeServer.ADMIN);
        assertEquals(zip.toString(), 200, zip.status);
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                names.add(e.getName());
            }
        }
        // Entries in the download are named with a logs/ prefix, and both the TRS log and the
        // validation log must be there.
        assertTrue("the download holds the TRS log: " + names, names.contains("logs/" + log.getName()));
        assertTrue("the download holds the validation log: " + names, names.contains("logs/lqe-" + LqeServer.enc(url) + ".log"));
        String path = "/data-source-config/" + LqeServer.enc(url);
        // The delete needs the source's current ETag in If-Match, so it is fetched just before;
        // the result is not asserted, as this only cleans up.
        lqe.send("DELETE", path, LqeServer.ADMIN, null, null, "If-Match", lqe.get(path, LqeServer.ADMIN).header("ETag"));
    }

    @Test
    public void inboundAuthenticationSettings() throws Exception {
        LqeServer.Response get = lqe.get("/inbound-auth-config", LqeServer.ADMIN);
        assertEquals(get.toString(), 200, get.status);
        assertEquals("CONTAINER", new JSONObject(get.body()).getString("authProvider.type"));
        String etag = get.header("ETag");
        // HEAD must return the same ETag as the GET, so the value can be used for the conditional
        // writes below.
        LqeServer.Response head = lqe.call("HEAD", "/lqe/inbound-auth-config", LqeServer.ADMIN, null, null);
        assertEquals(200, head.status);
        assertEquals(etag, head.header("ETag"));

        String body = "{\"authProvider.type\":\"CONTAINER\"}";
        // The CSRF header alone is not enough: a PUT without If-Match is refused with 400.
        assertEquals(400, lqe.call("PUT", "/lqe/inbound-auth-config", LqeServer.ADMIN, "application/json", body,
                "X-Jazz-CSRF-Prevent", "1").status);
        LqeServer.Response put = lqe.call("PUT", "/lqe/inbound-auth-config", LqeServer.ADMIN, "application/json", body,
                "X-Jazz-CSRF-Prevent", "1", "If-Match", etag);
        assertEquals(put.toString(), 204, put.status);
        // A successful PUT changes the ETag, even though the value is the same, so reusing the old
        // ETag afterwards gives 412.
        assertNotEquals(etag, put.header("ETag"));
        LqeServer.Response stale = lqe.call("PUT", "/lqe/inbound-auth-config", LqeServer.ADMIN, "application/json", body,
                "X-Jazz-CSRF-Prevent", "1", "If-Match", etag);
        assertEquals(stale.toString(), 412, stale.status);

        // POST patches: an unknown key is refused, a known one is merged
        String current = put.header("ETag");
        // A patch with an unknown key is refused with 400, and the patch that follows still uses
        // the same ETag and succeeds.
        LqeServer.Response unknown = lqe.call("POST", "/lqe/inbound-auth-config", LqeServer.ADMIN, "application/json",
                "{\"no.such.key\":\"x\"}", "X-Jazz-CSRF-Prevent", "1", "If-Match", current);
        assertEquals(unknown.toString(), 400, unknown.status);
        LqeServer.Response patch = lqe.call("POST", "/lqe/inbound-auth-config", LqeServer.ADMIN, "application/json",
                body, "X-Jazz-CSRF-Prevent", "1", "If-Match", current);
        assertEquals(patch.toString(), 204, patch.status);
        assertEquals("CONTAINER", new JSONObject(lqe.get("/inbound-auth-config", LqeServer.ADMIN).body()).getString("authProvider.type"));
        assertEquals(403, lqe.get("/inbound-auth-config", LqeServer.USER).status);
    }

    @Test
    public void cloudantConnectionsStayOffWithNoneStored() throws Exception {
        // With no stored connection, both the GET and a PUT carrying any If-Match value answer
        // 404.
        assertEquals(404, lqe.get("/cloudant/metrics", LqeServer.ADMIN).status);
        LqeServer.Response put = lqe.call("PUT", "/lqe/cloudant/metrics", LqeServer.ADMIN, "application/json",
                "{\"id\":\"metrics\",\"url\":\"" + lqe.base + "/none\"}", "X-Jazz-CSRF-Prevent", "1", "If-Match", "W/\"1\"");
        assertEquals(put.toString(), 404, put.status);
    }
}

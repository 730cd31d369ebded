/*
 * Integration test of backup followed by restore at start, plus a unit test of the restore
 * notification text. The backup test stores a notification recipient and requests a backup now. It
 * waits for the history to show success and checks the backup files and the feed entry. It then
 * stops the server and builds a new data folder from the settings folder and the backup, with the
 * restore flag appended to lqe.properties. Finally it starts a second server on a free port and
 * checks that the node, the stored setting and the start state came back and that the restore flag
 * was removed. The helpers set JVM-wide system properties, so only one such start should be active
 * at a time.
 */
package com.ibm.team.jis.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.jis.lqe.backup.RestoreTaskHealthMetricsFormatter;

import start.Main;

/**
 * Backup now, then restore at start: a second start on a data folder holding the backup, with lqe.restore=true in
 * lqe.properties, brings back the node and the stored settings of the first.
 */
public class RestoreOpsTest {

    private static LqeServer lqe;

    @BeforeClass
    public static void start() throws Exception {
        // Server shared by the tests in this class; the backup test stops it partway through.
        lqe = LqeServer.start("backup", false);
    }

    @AfterClass
    public static void stop() throws Exception {
        lqe.stop();
    }

    @Test
    public void backupNowThenRestoreAtStart() throws Exception {
        final String node = MaintenanceOpsTest.nodeId(lqe);
        // A stored setting whose presence after the restore shows that settings were carried over.
        LqeServer.Response recipient = lqe.send("POST", "/notifications-config", LqeServer.ADMIN, "application/json",
                "{\"recipient\":\"ops@example.com\"}");
        assertEquals(recipient.toString(), 200, recipient.status);

        File dir = new File(lqe.data, "backups");
        dir.mkdirs();
        LqeServer.Response noCompress = lqe.send("POST", "/backup?type=now", LqeServer.ADMIN, "application/json",
                "{\"nodeid\":\"" + node + "\",\"dir\":\"" + dir.getPath() + "\"}");
        // A request that leaves out compress is rejected with 400.
        assertEquals(noCompress.toString(), 400, noCompress.status);
        LqeServer.Response now = lqe.send("POST", "/backup?type=now", LqeServer.ADMIN, "application/json",
                "{\"nodeid\":\"" + node + "\",\"dir\":\"" + dir.getPath() + "\",\"compress\":false}");
        assertEquals(now.toString(), 200, now.status);
        // The request is only recorded at first, shown by requested being true until the scheduler
        // runs it.
        assertTrue(new JSONObject(lqe.get("/backup", LqeServer.ADMIN).body()).getJSONObject("config").getBoolean("requested"));

        // the scheduler's monitor picks the request up within a minute
        final JSONObject[] history = new JSONObject[1];
        assertTrue("backup did not run", LqeServer.waitFor(150, () -> {
            history[0] = new JSONObject(lqe.get("/backup", LqeServer.ADMIN).body()).optJSONObject("history");
            return history[0] != null && history[0].containsKey("status");
        }));
        // The history's location names the folder the backup was written to.
        assertEquals(history[0].toString(), "success", history[0].getString("status"));
        File backup = new File(history[0].getString("location"));
        // The backup folder must include its metadata properties file.
        assertTrue(new File(backup, "metadata/backup.properties").isFile());
        String feed = lqe.get("/maintenance-feed?nocache=true", LqeServer.ADMIN).body();
        assertTrue(feed, feed.contains("/maintenance-feed/entry/backup"));
        lqe.stop();

        // restore: the backup folder becomes the data folder of a new start
        File data = new File("target/restore-" + System.currentTimeMillis()).getAbsoluteFile();
        File settings = new File(data, "conf/lqe");
        FileUtils.copyDirectory(new File("conf/lqe"), settings);
        File lqeProperties = new File(settings, "lqe.properties");
        // The leading newline keeps the flag on a line of its own even if the file lacks a
        // trailing newline.
        Files.write(lqeProperties.toPath(), "\nlqe.restore=true\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The backup's contents become DATA/lqe, where startOn points the data root.
        FileUtils.copyDirectory(backup, new File(data, "lqe"));
        int port = freePort();
        Server restored = startOn(data, port);
        try {
            String base = "http://localhost:" + port + "/lqe";
            // The start endpoint answering true shows that the restored server has finished
            // starting.
            assertEquals("true", get(base + "/start").body());
            JSONObject backupPage = new JSONObject(get(base + "/backup").body());
            // The first valid node on the backup page must be the node id of the first server.
            assertEquals(backupPage.toString(), node, backupPage.getJSONObject("nodes").getJSONArray("validValues").getString(0));
            String notifications = get(base + "/notifications-config").body();
            assertTrue(notifications, notifications.contains("ops@example.com"));
            String properties = new String(Files.readAllBytes(lqeProperties.toPath()), StandardCharsets.UTF_8);
            // The (?s) flag lets the match span lines; the assertion requires that no line setting
            // lqe.restore to true remains after the restore.
            assertFalse(properties, properties.matches("(?s).*\\nlqe.restore\\s*=\\s*true.*"));
        } finally {
            // Stops the second server even when an assertion fails.
            restored.stop();
        }
    }

    /** The notification text of a restore that finished with warnings tells the warnings. */
    @Test
    public void restoreWithWarningsTellsThemInItsText() throws Exception {
        long start = System.currentTimeMillis();
        // A three-second restore with status warnings and one detail line.
        JSONObject metric = new JSONObject().put("status", "warnings").put("startTime", start).put("endTime", start + 3000)
                .put("details", "The folder lqe/meta could not be deleted.");
        // A fixed English locale makes the text comparable with the English detail string.
        String text = new RestoreTaskHealthMetricsFormatter(metric, Locale.ENGLISH).detailsAsText();
        assertTrue(text, text.contains("The folder lqe/meta could not be deleted."));
    }

    /**
     * Port 0 makes the OS choose a free port, and the socket is closed on return so the server can
     * bind to that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The README start on an existing data folder (settings in DATA/conf/lqe, data in DATA/lqe). */
    static Server startOn(File data, int port) throws Exception {
        // These are JVM-wide properties read by Main.start, so they must be set before it runs.
        System.setProperty("data.dir", data.getPath());
        System.setProperty("lqe.config.location", new File(data, "conf/lqe").toURI().toString());
        System.setProperty("lqe.data.root", new File(data, "lqe").toURI().toString());
        return Main.start(port);
    }

    /** A GET as the admin. */
    static LqeServer.Response get(String url) throws IOException {
        // Sends a GET using Basic authentication as the admin.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        int status = c.getResponseCode();
        // For statuses of 400 and above the body comes from the error stream; a missing stream
        // yields an empty body.
        try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            return new LqeServer.Response(status, c.getHeaderFields(), in == null ? new byte[0] : IOUtils.toByteArray(in));
        }
    }
}

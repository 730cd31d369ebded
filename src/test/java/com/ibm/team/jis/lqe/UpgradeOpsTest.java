/*
 * Builds a data folder with an older stored data version, then starts a server on it and checks
 * that it upgrades itself. The first LqeServer start creates the folder and its Derby database and
 * is then stopped. The version key is then overwritten over JDBC, and Derby is shut down so that
 * the next server boots it fresh. The test starts a server on that folder through RestoreOpsTest's
 * helpers and watches it go from upgrade mode to ready. It then reads the version back from the
 * database.
 */
package com.ibm.team.jis.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.wink.json4j.JSONObject;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.jis.lqe.config.pojo.Version;
import com.ibm.team.jis.lqe.maintenance.upgrade.IVersion;

/**
 * Upgrade at start: a data folder whose stored data version is older than the application starts in upgrade mode,
 * /upgrade reports it while the mode filters hold the other services back, the upgrade steps run and the query
 * engine comes up ready with the current data version.
 */
public class UpgradeOpsTest {

    /**
     * Shared between the class setup, which creates and downgrades the folder, and the test, which
     * starts a server on it.
     */
    private static File data;

    @BeforeClass
    public static void olderDataFolder() throws Exception {
        LqeServer first = LqeServer.start("upgrade", false);
        data = first.data;
        first.stop();
        // the data version of a 7.0 M7 install, written where the query engine keeps it
        try (Connection db = derby("");
                PreparedStatement update = db.prepareStatement("UPDATE kv_lqe SET avalue=? WHERE akey=?")) {
            // The stored version is replaced as bytes, and an update count of 1 confirms that
            // exactly one row has the version key.
            update.setBytes(1, Version.V70M7.toBytes());
            update.setString(2, IVersion.KEY);
            assertEquals(1, update.executeUpdate());
        }
        try {
            // Shutting the embedded engine down releases the database, so the server started in
            // the test can boot it itself.
            derby(";shutdown=true");
        } catch (SQLException expected) {
            // Derby answers a shutdown with an exception
        }
    }

    /** The query engine's database; the stop of a server shuts the embedded engine down, a new driver boots it. */
    private static Connection derby(String attributes) throws Exception {
        // A new driver instance is created through reflection each time so that the engine boots
        // again after an earlier shutdown.
        Driver driver = (Driver) Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getDeclaredConstructor().newInstance();
        return driver.connect("jdbc:derby:" + new File(data, "lqe/derbyDB").getPath() + attributes, new Properties());
    }

    @AfterClass
    public static void clear() {
        data = null;
    }

    @Test
    public void olderDataIsUpgradedAtStart() throws Exception {
        int port = RestoreOpsTest.freePort();
        Server server = RestoreOpsTest.startOn(data, port);
        try {
            final String base = "http://localhost:" + port + "/lqe";
            JSONObject status = new JSONObject(RestoreOpsTest.get(base + "/upgrade").body());
            assertEquals(status.toString(), "UPGRADE_MODE", status.getString("appState"));
            assertEquals(503, RestoreOpsTest.get(base + "/start").status);
            LqeServer.Response blocked = RestoreOpsTest.get(base + "/backup");
            // During the upgrade the backup service is held back with a redirect or an error, so
            // any status of 300 or above counts.
            assertTrue(blocked.toString(), blocked.status >= 300);

            // The upgrade runs in the background, so the test polls until /start answers "true".
            assertTrue("the upgrade did not finish", LqeServer.waitFor(120,
                    () -> "true".equals(RestoreOpsTest.get(base + "/start").body())));
            JSONObject done = new JSONObject(RestoreOpsTest.get(base + "/upgrade").body());
            assertEquals(done.toString(), "READY_FOR_BUSINESS", done.getString("appState"));
            assertEquals(200, RestoreOpsTest.get(base + "/backup").status);
        } finally {
            server.stop();
        }
        // The database is opened only after the server stops, and the stored version must then
        // decode to Version.CURRENT.
        try (Connection db = derby("");
                PreparedStatement read = db.prepareStatement("SELECT avalue FROM kv_lqe WHERE akey=?")) {
            read.setString(1, IVersion.KEY);
            java.sql.ResultSet rs = read.executeQuery();
            assertTrue(rs.next());
            assertEquals(Version.CURRENT, new Version(rs.getBytes(1)));
        }
    }
}

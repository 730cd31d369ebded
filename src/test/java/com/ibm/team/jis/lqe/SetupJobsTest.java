/*
 * Drives one query engine instance through its setup endpoints over HTTP, checking the status
 * codes and JSON bodies at each stage, and separately checks how a Derby location becomes a JDBC
 * URL. The server is started once for the class and stopped after all tests, so both tests share
 * the same instance and data folder. The first test's steps build on each other: each one relies
 * on the configuration left by the step before it. The second test only reads the server's data
 * folder and calls the property conversion directly.
 */
package com.ibm.team.jis.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.apache.wink.json4j.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.jis.lqe.config.props.JdbcConfigProperties;

/**
 * The setup jobs: from an empty settings folder the query engine comes up in configuration mode, and the
 * database, authentication, data source and history steps bring it to ready.
 */
public class SetupJobsTest {

    /**
     * Shared by every test in the class; it is set in start and released in stop.
     */
    private static LqeServer lqe;

    @BeforeClass
    public static void start() throws Exception {
        lqe = LqeServer.start("setup", true);
    }

    @AfterClass
    public static void stop() throws Exception {
        lqe.stop();
    }

    @Test
    public void setupFromConfigurationModeToReady() throws Exception {
        // configuration mode: not ready, the query service is closed, discovery answers
        assertEquals(503, lqe.get("/start", null).status);
        assertEquals(403, lqe.get("/sparql", LqeServer.USER).status);
        assertEquals(200, lqe.get("/rootservices", null).status);
        LqeServer.Response descriptor = lqe.get("/setup-descriptor", null);
        assertEquals(descriptor.toString(), 200, descriptor.status);
        // The body is JSON, where slashes may come escaped as "\/", so they are unescaped before
        // looking for the plain setup URL.
        assertTrue(descriptor.body(), descriptor.body().replace("\\/", "/").contains(lqe.base + "/lqe/app-config"));

        // database step (form POST): the embedded Derby database is made and initialised
        LqeServer.Response db = lqe.call("POST", "/lqe/app-config", null, "application/x-www-form-urlencoded",
                "db.vendor=DERBY&db.location=derbyDB&db.password=");
        assertEquals(db.toString(), 200, db.status);
        assertTrue(db.body(), new JSONObject(db.body()).getBoolean("dsInit"));
        // A working database alone is not enough: the engine still reports not ready until
        // authentication is configured.
        assertEquals(503, lqe.get("/start", null).status);

        // authentication step (PUT): an unknown type is refused, container authentication makes it ready
        LqeServer.Response bad = lqe.call("PUT", "/lqe/app-config", null, "application/json", "{\"lqe.authType\":\"NONE\"}");
        assertEquals(bad.toString(), 400, bad.status);
        LqeServer.Response auth = lqe.call("PUT", "/lqe/app-config", null, "application/json",
                "{\"lqe.authType\":\"CONTAINER\",\"lqe.query.enabled\":true,\"lqe.sparql.queryTimeout\":300,\"lqe.batchSize\":2000}");
        assertEquals(auth.toString(), 200, auth.status);
        // The /start check below runs only after this wait returns, so it sees the state after the
        // authentication step.
        LqeServer.Response ready = lqe.send("POST", "/setup/wait", LqeServer.ADMIN, null, null);
        assertEquals(ready.toString(), 200, ready.status);
        assertEquals("true", lqe.get("/start", null).body());
        LqeServer.Response indexer = lqe.get("/indexer-config", LqeServer.ADMIN);
        // The batch size of 2000 sent as lqe.batchSize in the PUT shows up under the key
        // indexer.batchSize in the indexer configuration.
        assertEquals(indexer.body(), 2000, new JSONObject(indexer.body()).getInt("indexer.batchSize"));

        // data source step, then the history step closes the setup
        LqeServer.Response trs = lqe.send("POST", "/setup/trs", LqeServer.ADMIN, "application/x-www-form-urlencoded",
                "url=" + LqeServer.enc(lqe.trsUrl()) + "&authType=noauth&label=Provider");
        assertEquals(trs.toString(), 200, trs.status);
        LqeServer.Response sources = lqe.get("/data-source-config", LqeServer.ADMIN);
        assertTrue(sources.body(), sources.body().replace("\\/", "/").contains(lqe.trsUrl()));
        LqeServer.Response twice = lqe.send("POST", "/setup/trs", LqeServer.ADMIN, "application/x-www-form-urlencoded",
                "url=" + LqeServer.enc(lqe.trsUrl()) + "&authType=noauth&label=Provider");
        // Registering the same URL a second time is answered with 409.
        assertEquals(twice.toString(), 409, twice.status);
        LqeServer.Response history = lqe.send("POST", "/setup/history", LqeServer.ADMIN, null, null);
        assertEquals(history.toString(), 200, history.status);
        LqeServer.Response again = lqe.send("POST", "/setup/trs", LqeServer.ADMIN, "application/x-www-form-urlencoded",
                "url=" + LqeServer.enc(lqe.base + "/provider/other") + "&authType=noauth&label=Other");
        // Once the history step has run, even a new URL is refused, and the test checks the
        // message text instead of the status.
        assertEquals("Setup is already finished, so no more data sources can be registered here.", new JSONObject(again.body()).getString("message"));
    }

    @Test
    public void derbyLocationUnderTheAppNameIsInTheDataFolder() throws Exception {
        Properties db = new Properties();
        db.setProperty("db.vendor", "DERBY");
        db.setProperty("db.location", "lqe/derbyDB");
        db.setProperty("db.password", "");
        // The app path "/lqe" is passed with the data folder, so a location of "lqe/derbyDB"
        // resolves to data/derbyDB rather than data/lqe/derbyDB.
        Properties pool = JdbcConfigProperties.fromDbConnectionProperties(lqe.data, db, null, "/lqe");
        assertEquals("jdbc:derby:" + new File(lqe.data, "derbyDB").getAbsolutePath(), pool.getProperty("url"));
    }
}

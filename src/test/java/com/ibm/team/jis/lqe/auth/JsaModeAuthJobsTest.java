/*
 * Starts the query engine in configuration mode from a fresh copy of the shipped settings and
 * registers it over HTTP with the OpenID Connect server run by JobsServer. It then waits until the
 * engine reports ready. The tests sign users in by following the redirect chain in signIn and
 * reuse the session cookie it returns. They check that a query is answered and that a user
 * archived after signing in gets a 403 with the same cookie. Both tests share the one server and
 * its base URL.
 */
package com.ibm.team.jis.lqe.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.util.IO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.reporting.JobsServer;

/**
 * The query engine registered with the stand-in's OpenID Connect server (JSA mode) through the README start: JSAFilter
 * signs users in at the stand-in, and ArchivedFilter turns away a user the stand-in has archived since.
 */
public class JsaModeAuthJobsTest {

    private static JobsServer server;
    /**
     * Base URL of the JobsServer instance, which serves both the /lqe and /jts paths.
     */
    private static String root;

    @BeforeClass
    public static void start() throws Exception {
        // A folder named with the current time keeps each run's settings and data apart.
        File settings = new File("target/jsamode-lqe-" + System.currentTimeMillis() + "/conf/lqe").getAbsoluteFile();
        IO.copyDir(new File("conf/lqe"), settings);
        File properties = new File(settings, "lqe.properties");
        // The replace only has an effect if the file contains exactly lqe.configMode=false;
        // otherwise the settings are written back unchanged.
        Files.write(properties.toPath(), new String(Files.readAllBytes(properties.toPath()), StandardCharsets.UTF_8)
                .replace("lqe.configMode=false", "lqe.configMode=true").getBytes(StandardCharsets.UTF_8));
        System.setProperty("lqe.config.location", settings.toURI().toString());
        // The data root is placed beside conf, under the same folder named with the current time.
        System.setProperty("lqe.data.root", new File(settings.getParentFile().getParentFile(), "lqe").toURI().toString());
        server = JobsServer.start("jsamode");
        root = "http://localhost:" + server.port;
        String jts = root + "/jts";
        // Registration gives the key, secret, root URL and the rootservices, discovery and OIDC
        // endpoints under /jts; 200 means they were accepted.
        JobsServer.Response register = server.call("POST", root + "/lqe/jts-registration", null,
                "application/x-www-form-urlencoded", "key=lqe&secret=lqe-secret&jtsVersion=7.0.0&rooturl=" + JobsServer.enc(jts)
                        + "&rootservices=" + JobsServer.enc(jts + "/rootservices") + "&discoveryService="
                        + JobsServer.enc(jts + "/discovery") + "&authServerUrl=" + JobsServer.enc(jts + "/oidc"));
        assertEquals(register.toString(), 200, register.status);
        // Readiness comes some time after registration, so the test polls /lqe/start.
        assertTrue("not ready in JSA mode", JobsServer.waitFor(90, () -> "true".equals(server.get(root + "/lqe/start", null).body())));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void userSignsInAtTheOpenIdConnectServer() throws Exception {
        String query = root + "/lqe/sparql?query=" + JobsServer.enc("SELECT * WHERE { ?s ?p ?o } LIMIT 1");
        String cookie = signIn(query, "alice");
        // Only the session cookie authenticates this request; the body must be SPARQL JSON results
        // with a bindings member.
        JobsServer.Response answered = server.get(query, null, "Cookie", cookie, "Accept", "application/sparql-results+json");
        assertEquals(answered.toString(), 200, answered.status);
        assertTrue(answered.body(), answered.body().contains("\"bindings\""));
    }

    @Test
    public void archivedUserIsTurnedAway() throws Exception {
        assertEquals(201, server.call("POST", root + "/jts/users", JobsServer.ADMIN, "application/x-www-form-urlencoded", "id=frank").status);
        String cookie = signIn(root + "/lqe/home-menu", "frank");
        JobsServer.Response before = server.get(root + "/lqe/home-menu", null, "Cookie", cookie);
        assertTrue(before.body(), before.body().contains("/lqe/web/admin/home"));

        // Posting the same id again with archived=true marks the user as archived; the earlier
        // session cookie is then reused.
        assertEquals(201, server.call("POST", root + "/jts/users", JobsServer.ADMIN, "application/x-www-form-urlencoded",
                "id=frank&archived=true").status);
        JobsServer.Response after = server.get(root + "/lqe/home-menu", null, "Cookie", cookie);
        // The page must now be a 403 error and must no longer contain the admin home link.
        assertTrue(after.body(), after.body().contains("Error 403") && !after.body().contains("/lqe/web/admin/home"));
    }

    /** Follows JSAFilter's sign-in through the stand-in (Basic credentials at its authorize endpoint); the cookie. */
    private static String signIn(String page, String user) throws Exception {
        // Performs three redirects in turn. The unauthenticated page goes to the authorize
        // endpoint, where the user is passed to get so the request carries that user's
        // credentials. The authorize endpoint goes to the engine's callback, and the callback goes
        // back to the page. The cookie is returned as name=value, cut at the first semicolon.
        JobsServer.Response challenge = server.get(page, null);
        assertEquals(challenge.toString(), 302, challenge.status);
        assertTrue(challenge.header("Location"), challenge.header("Location").startsWith(root + "/jts/oidc/authorize"));
        JobsServer.Response authorize = server.get(challenge.header("Location"), user);
        assertEquals(authorize.toString(), 302, authorize.status);
        JobsServer.Response callback = server.get(authorize.header("Location"), null);
        assertEquals(callback.toString(), 302, callback.status);
        assertEquals(page, callback.header("Location"));
        String cookie = callback.header("Set-Cookie");
        return cookie.substring(0, cookie.indexOf(';'));
    }
}

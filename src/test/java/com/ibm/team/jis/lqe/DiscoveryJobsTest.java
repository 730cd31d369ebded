/*
 * Starts one query-engine server for the class and checks it with requests that carry no user, a
 * plain user or an admin. The tests read discovery and about documents anonymously and compare the
 * links in them with the server's base URL. They then check which requests the authentication,
 * CSRF and admin filters answer with 401, 403 or a redirect. The tests change nothing the others
 * depend on, except that the logout response is only inspected.
 */
package com.ibm.team.jis.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Discovery documents, readiness, logout and the filters of the query engine, through the README start with the
 * repo's settings (container authentication, embedded Derby).
 */
public class DiscoveryJobsTest {

    private static LqeServer lqe;

    @BeforeClass
    public static void start() throws Exception {
        // Unlike the data source test, no extra settings are passed at start.
        lqe = LqeServer.start("discovery", false);
    }

    @AfterClass
    public static void stop() throws Exception {
        lqe.stop();
    }

    @Test
    public void startsReadyForBusiness() throws Exception {
        LqeServer.Response r = lqe.get("/start", null);
        assertEquals(r.toString(), 200, r.status);
        // The body is the literal text true.
        assertEquals("true", r.body());
    }

    @Test
    public void rootServicesListQueryEndpoints() throws Exception {
        LqeServer.Response r = lqe.get("/rootservices", null);
        assertEquals(r.toString(), 200, r.status);
        // The query service is advertised as an rdf:resource link under the /lqe path of the base
        // URL.
        assertTrue(r.body(), r.body().contains("rdf:resource=\"" + lqe.base + "/lqe/sparql\""));
        assertTrue(r.body(), r.body().contains(lqe.base + "/lqe/application-about"));
    }

    @Test
    public void scrListsRegistrationAndAdminHome() throws Exception {
        LqeServer.Response r = lqe.get("/scr", null);
        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body(), r.body().contains(lqe.base + "/lqe/jts-registration"));
        assertTrue(r.body(), r.body().contains(lqe.base + "/lqe/admin-home"));
        assertTrue(r.body(), r.body().contains(lqe.base + "/lqe/sparql"));
    }

    @Test
    public void aboutHomeMenuAndAdminHome() throws Exception {
        LqeServer.Response about = lqe.get("/application-about", null);
        assertEquals(about.toString(), 200, about.status);
        assertTrue(about.body(), about.body().contains("<jfs:productAbbreviation>LQE</jfs:productAbbreviation>"));

        // The home menu needs a signed-in user and the admin home an admin, so each is read with
        // that role.
        LqeServer.Response menu = lqe.get("/home-menu", LqeServer.USER);
        assertEquals(menu.toString(), 200, menu.status);
        assertTrue(menu.body(), menu.body().contains(lqe.base + "/lqe/web/admin/home"));

        LqeServer.Response admin = lqe.get("/admin-home", LqeServer.ADMIN);
        assertEquals(admin.toString(), 200, admin.status);
        assertTrue(admin.body(), admin.body().contains(lqe.base + "/lqe/web/admin/data-sources"));
    }

    @Test
    public void setupDescriptorNamesTheSetupServices() throws Exception {
        LqeServer.Response r = lqe.get("/setup-descriptor", LqeServer.ADMIN);
        assertEquals(r.toString(), 200, r.status);
        // JSON may escape '/' as '\/', so it is unescaped before the URLs are searched.
        String body = r.body().replace("\\/", "/");
        assertTrue(body, body.contains(lqe.base + "/lqe/setup/wait"));
        assertTrue(body, body.contains(lqe.base + "/lqe/setup/history"));
    }

    @Test
    public void signInIsAskedFor() throws Exception {
        LqeServer.Response r = lqe.get("/home-menu", null);
        assertEquals(r.toString(), 401, r.status);
        // An anonymous request gets a Basic challenge. An unknown user name is refused with 401 as
        // well.
        assertEquals("Basic", r.header("WWW-Authenticate"));
        LqeServer.Response wrong = lqe.call("GET", "/lqe/home-menu", "nobody", null, null);
        assertEquals(wrong.toString(), 401, wrong.status);
    }

    @Test
    public void logoutUnderContainerAuthentication() throws Exception {
        LqeServer.Response r = lqe.get("/logout", LqeServer.USER);
        assertEquals(r.toString(), 302, r.status);
        assertEquals(lqe.base + "/lqe/web", r.header("Location"));
        String cookie = r.header("Set-Cookie");
        assertNotNull(cookie);
        // The logout redirects to the web UI and sets the authIdentifier cookie to its
        // logout-requested value.
        assertTrue(cookie, cookie.startsWith("lqe.authIdentifier=lqe.auth.inbound.cba.logoutRequested"));
        // the browser keeps sending its credentials: with the logout cookie they are refused
        LqeServer.Response after = lqe.call("GET", "/lqe/home-menu", LqeServer.USER, null, null, "Cookie",
                "lqe.authIdentifier=lqe.auth.inbound.cba.logoutRequested");
        assertEquals(after.toString(), 401, after.status);
    }

    @Test
    public void csrfFilterRefusesAPostWithoutTheHeader() throws Exception {
        // Both POSTs use the same user and body. Only the Referer differs, so the 403 comes from
        // the CSRF check alone.
        LqeServer.Response r = lqe.call("POST", "/lqe/sparql", LqeServer.USER, "application/x-www-form-urlencoded",
                "query=" + LqeServer.enc("SELECT * WHERE { ?s ?p ?o } LIMIT 1"));
        assertEquals(r.toString(), 403, r.status);
        LqeServer.Response sameSite = lqe.call("POST", "/lqe/sparql", LqeServer.USER, "application/x-www-form-urlencoded",
                "query=" + LqeServer.enc("SELECT * WHERE { ?s ?p ?o } LIMIT 1"), "Referer", lqe.base + "/lqe/web");
        assertEquals(sameSite.toString(), 200, sameSite.status);
    }

    @Test
    public void adminFiltersRefuseAPlainUser() throws Exception {
        LqeServer.Response read = lqe.get("/data-source-config", LqeServer.USER);
        assertEquals(read.toString(), 403, read.status);
        LqeServer.Response write = lqe.send("PUT", "/rgp/x", LqeServer.USER, "application/json", "{}");
        assertEquals(write.toString(), 403, write.status);
        // The admin's 200 on the same read shows that the plain user's 403 is about the role.
        LqeServer.Response admin = lqe.get("/data-source-config", LqeServer.ADMIN);
        assertEquals(admin.toString(), 200, admin.status);
    }

    @Test
    public void configurationModeOnlyPathIsClosedWhenReady() throws Exception {
        LqeServer.Response r = lqe.send("POST", "/jts-registration", LqeServer.ADMIN, "application/x-www-form-urlencoded",
                "key=k&secret=s");
        // Even an admin gets 403 here, so the refusal does not depend on the role.
        assertEquals(r.toString(), 403, r.status);
    }
}

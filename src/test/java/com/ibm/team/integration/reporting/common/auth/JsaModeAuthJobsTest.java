/*
 * Runs one report builder in JSA mode and walks the OpenID Connect authorization-code redirects by
 * hand. A test asks for a protected page and follows the 302 to the authorize endpoint with a
 * user's credentials. It then follows the callback and keeps the session cookie the callback sets.
 * The static server and jts root are set once in start and shared by every test, so sessions and
 * the extra client registered by the form stay for the whole class. Tests check roles (admin may
 * add endpoints, alice may not), refusal of an archived user, and where logout leads.
 */
package com.ibm.team.integration.reporting.common.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.reporting.JobsServer;

/**
 * The report builder with authenticationEnabled=true, registered with the stand-in's OpenID Connect server (JSA
 * mode) through the README start: JSAAuthenticator signs users in there, and their roles come from their groups. The
 * start finds a registration already, as after a restart, and the form registers another client.
 */
public class JsaModeAuthJobsTest {

    /**
     * Created in start and stopped in stop, so all tests talk to the same registered server.
     */
    private static JobsServer server;
    private static String jts;

    @BeforeClass
    public static void start() throws Exception {
        // the data folder holds an earlier JSA registration (of the stand-in's other client), as a restart finds it
        server = JobsServer.start("rsjsamode", "authenticationEnabled=true", "authenticationType=authtype.jsa",
                "jsa.auth.server.url=http://localhost:${port}/jts/oidc", "jsa.client.key=lqe", "jsa.client.secret=lqe-secret");
        // Base for every prefix check on redirect targets below, built from the same port the
        // server was started on.
        jts = "http://localhost:" + server.port + "/jts";
        // Sent as admin and registers the client rs; signIn expects client_id=rs in the authorize
        // redirect, so the two must stay in step.
        JobsServer.Response register = server.form("jts-registration", "admin", "key", "rs", "secret", "rs-secret", "jtsVersion", "7.0.0",
                "rooturl", jts + "/", "discoveryService", jts + "/discovery", "authServerUrl", jts + "/oidc");
        // A non-200 answer fails the whole class before any test runs, with the response text as
        // the message.
        assertEquals(register.toString(), 200, register.status);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void usersSignInAtTheOpenIdConnectServer() throws Exception {
        // signIn returns only the name=value part of the session cookie, which is then sent as a
        // raw Cookie header.
        String admin = signIn("endpoint?action=add", "admin");
        assertEquals(200, server.get("endpoint?action=add", null, "Cookie", admin).status);
        String alice = signIn("home-menu", "alice");
        assertEquals(200, server.get("home-menu", null, "Cookie", alice).status);
        // The same session that reached home-menu is refused the add action, so a role, not just a
        // sign-in, gates that page.
        assertEquals(403, server.get("endpoint?action=add", null, "Cookie", alice).status);
    }

    @Test
    public void archivedUserIsRefusedAtSignIn() throws Exception {
        // Takes the authorize URL from the first redirect and gives carol's credentials there; the
        // refusal comes at the authorize step, so no callback or cookie is reached.
        JobsServer.Response authorize = server.get(server.get("reports", null).header("Location"), "carol");
        assertEquals(authorize.toString(), 403, authorize.status);
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String alice = signIn("reports", "alice");
        JobsServer.Response logout = server.get("logout", null, "Cookie", alice);
        assertEquals(logout.toString(), 302, logout.status);
        assertTrue(logout.header("Location"), logout.header("Location").startsWith(jts + "/oidc/logout"));
        JobsServer.Response after = server.get("reports", null, "Cookie", alice);
        // After logout the old cookie no longer counts as a session, so the same page sends the
        // browser back to authorize.
        assertTrue(after.header("Location"), after.header("Location").startsWith(jts + "/oidc/authorize"));

        // followed as a browser does (cookies kept, signed in again on the way back), the logout's last hop, the
        // application root, leads on to the landing page, not to a listing of the web app's folders
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        try {
            List<String> hops = new ArrayList<String>();
            for (String hop : new String[] {"reports", "logout"}) {
                // Each hop follows the previous Location, giving alice's credentials only at the
                // authorize endpoint; the walk ends at a response with no Location or when 20 hops
                // in total are recorded, which stops a redirect loop. Example: reports, then
                // authorize, then the callback, then base+reports, which has no Location.
                for (; hop != null && hops.size() < 20; hop = server.get(hop, hop.startsWith(jts + "/oidc/authorize") ? "alice" : null).header("Location")) {
                    hops.add(hop);
                }
            }
            // Only the last two hops of the logout walk are checked: the application root, then
            // the reports page it redirected on to.
            assertEquals(Arrays.asList(server.base, server.base + "reports"), hops.subList(hops.size() - 2, hops.size()));
        } finally {
            CookieHandler.setDefault(null);
        }
    }

    /** Follows JSAAuthenticator's sign-in through the stand-in (Basic credentials at its authorize endpoint); the cookie. */
    private static String signIn(String page, String user) throws Exception {
        JobsServer.Response challenge = server.get(page, null);
        assertEquals(challenge.toString(), 302, challenge.status);
        // The first redirect must use the code flow for client rs; the trailing & means more
        // parameters follow.
        assertTrue(challenge.header("Location"), challenge.header("Location").startsWith(jts + "/oidc/authorize?response_type=code&client_id=rs&"));
        JobsServer.Response authorize = server.get(challenge.header("Location"), user);
        assertEquals(authorize.toString(), 302, authorize.status);
        // The callback must send the user back to the page first asked for and set the session
        // cookie.
        JobsServer.Response callback = server.get(authorize.header("Location"), null);
        assertEquals(callback.toString(), 302, callback.status);
        assertEquals(server.base + page, callback.header("Location"));
        String cookie = callback.header("Set-Cookie");
        // Keeps the cookie up to the first ';' and drops attributes such as Path; a Set-Cookie
        // with no ';' would throw here.
        return cookie.substring(0, cookie.indexOf(';'));
    }
}

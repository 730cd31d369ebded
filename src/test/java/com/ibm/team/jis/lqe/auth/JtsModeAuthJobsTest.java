package com.ibm.team.jis.lqe.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.lqe.lib.notify.IMailer;
import com.ibm.team.integration.lqe.lib.usergroup.IUser;
import com.ibm.team.integration.lqe.lib.usergroup.IUserDetailsService;
import com.ibm.team.integration.lqe.lib.usergroup.IUserSearchService;
import com.ibm.team.integration.lqe.lib.usergroup.UserQuery;
import com.ibm.team.integration.reporting.JobsServer;

/**
 * The query engine registered with the authentication server stand-in (/jts) through the README start: it starts in
 * configuration mode, POST /jts-registration switches it to JTS mode, and users sign in through the stand-in.
 */
public class JtsModeAuthJobsTest {

    private static final String QUERY = "SELECT * WHERE { ?s ?p ?o } LIMIT 1"; //$NON-NLS-1$

    private static JobsServer server;
    private static String root;

    @BeforeClass
    public static void start() throws Exception {
        File settings = new File("target/jtsmode-lqe-" + System.currentTimeMillis() + "/conf/lqe").getAbsoluteFile();
        IO.copyDir(new File("conf/lqe"), settings);
        File properties = new File(settings, "lqe.properties");
        Files.write(properties.toPath(), new String(Files.readAllBytes(properties.toPath()), StandardCharsets.UTF_8)
                .replace("lqe.configMode=false", "lqe.configMode=true").getBytes(StandardCharsets.UTF_8));
        System.setProperty("lqe.config.location", settings.toURI().toString());
        System.setProperty("lqe.data.root", new File(settings.getParentFile().getParentFile(), "lqe").toURI().toString());
        server = JobsServer.start("jtsmode");
        root = "http://localhost:" + server.port;
        String jts = root + "/jts";
        JobsServer.Response register = server.call("POST", root + "/lqe/jts-registration", null,
                "application/x-www-form-urlencoded", "key=lqe&secret=lqe-secret&jtsVersion=7.0.0&rooturl=" + JobsServer.enc(jts)
                        + "&rootservices=" + JobsServer.enc(jts + "/rootservices") + "&discoveryService="
                        + JobsServer.enc(jts + "/discovery"));
        assertEquals(register.toString(), 200, register.status);
        assertTrue("not ready in JTS mode", JobsServer.waitFor(90, () -> "true".equals(server.get(root + "/lqe/start", null).body())));
    }

    @AfterClass
    public static void stop() throws Exception {
        System.clearProperty("lqe.sparql.queryLicenseCheckEnabled");
        server.stop();
    }

    @Test
    public void userSignsInThroughTheJtsAndTheLicenceDecidesTheQuery() throws Exception {
        String query = root + "/lqe/sparql?query=" + JobsServer.enc(QUERY);
        String cookie = signIn(query, "alice");
        JobsServer.Response answered = server.get(query, null, "Cookie", cookie, "Accept", "application/sparql-results+json");
        assertEquals(answered.toString(), 200, answered.status);
        assertTrue(answered.body(), answered.body().contains("\"bindings\""));

        System.setProperty("lqe.sparql.queryLicenseCheckEnabled", "true");
        try {
            JobsServer.Response refused = server.get(query, null, "Cookie", cookie, "Accept", "application/sparql-results+json");
            assertEquals(refused.toString(), 403, refused.status);
        } finally {
            System.clearProperty("lqe.sparql.queryLicenseCheckEnabled");
        }
    }

    @Test
    public void requestSignedByAFriendRunsAsItsUser() throws Exception {
        // rs_user, the report builder's own user, is an administrator at the stand-in
        JobsServer.Response friend = signed("GET", root + "/lqe/rgp", "rs", "rs-secret");
        assertEquals(friend.toString(), 200, friend.status);
        // a bad signature or an unknown consumer is sent to sign in
        JobsServer.Response forged = signed("GET", root + "/lqe/rgp", "rs", "not-the-secret");
        assertEquals(forged.toString(), 302, forged.status);
        assertTrue(forged.header("Location"), forged.header("Location").startsWith(root + "/jts/oauth-authorize"));
        assertEquals(302, signed("GET", root + "/lqe/rgp", "nobody", "rs-secret").status);
    }

    @Test
    public void plainUserIsNoAdministrator() throws Exception {
        String cookie = signIn(root + "/lqe/web", "bob");
        JobsServer.Response admin = server.get(root + "/lqe/notifications-config", null, "Cookie", cookie);
        assertEquals(admin.toString(), 403, admin.status);
        String adminCookie = signIn(root + "/lqe/web", "admin");
        JobsServer.Response config = server.get(root + "/lqe/notifications-config", null, "Cookie", adminCookie);
        assertEquals(config.toString(), 200, config.status);
        assertTrue(config.body(), config.body().contains("\"jtsMailerEnabled\":true"));
    }

    @Test
    public void logoutShowsTheJtsLogout() throws Exception {
        String cookie = signIn(root + "/lqe/web", "alice");
        JobsServer.Response logout = server.get(root + "/lqe/logout", null, "Cookie", cookie);
        assertEquals(logout.toString(), 200, logout.status);
        assertTrue(logout.body(), logout.body().contains(root + "/jts/service/com.ibm.team.repository.service.internal.ILogoutRestService"));
    }

    @Test
    public void userServicesAndMailGoThroughTheJts() throws Exception {
        ServletContext sc = lqeContext();
        UserQuery query = new UserQuery();
        query.setUserPattern("ALI");
        Set<IUser> found = ((IUserSearchService) sc.getAttribute("lqe.userSearchService")).executeUserQuery(query);
        assertEquals(1, found.size());
        assertEquals("alice", found.iterator().next().getUserId());
        IUser bob = ((IUserDetailsService) sc.getAttribute("lqe.userDetailsService")).getUserDetails("bob");
        assertNotNull(bob);
        assertEquals("Bob", bob.getName());

        ((IMailer) sc.getAttribute("lqe.mailer")).send(Collections.singleton("alice@localhost"), "Index stalled", "The indexer stopped.");
        String mails = server.get(root + "/jts/mailer/messages", null).body();
        assertTrue(mails, mails.contains("Index stalled") && mails.contains("alice@localhost"));
    }

    /** Follows the query engine's sign-in through the stand-in (Basic credentials at its authorize page); the cookie. */
    private static String signIn(String page, String user) throws Exception {
        JobsServer.Response challenge = server.get(page, null);
        assertEquals(challenge.toString(), 302, challenge.status);
        JobsServer.Response authorize = server.get(challenge.header("Location"), user);
        assertEquals(authorize.toString(), 302, authorize.status);
        JobsServer.Response callback = server.get(authorize.header("Location"), null);
        assertEquals(callback.toString(), 302, callback.status);
        assertTrue(callback.header("Location"), callback.header("Location").startsWith(page));
        String cookie = callback.header("Set-Cookie");
        assertTrue(cookie, cookie.startsWith("lqe.authIdentifier="));
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /** A request signed with OAuth 1.0a by a consumer, two-legged (no token). */
    private static JobsServer.Response signed(String method, String url, String key, String secret) throws Exception {
        OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, key, secret, null));
        accessor.tokenSecret = "";
        List<OAuth.Parameter> params = new ArrayList<OAuth.Parameter>();
        OAuthMessage message = accessor.newRequestMessage(method, url, params);
        return server.call(method, url, null, null, (byte[]) null, "Authorization", message.getAuthorizationHeader(null));
    }

    private static ServletContext lqeContext() {
        for (Handler h : ((ContextHandlerCollection) server.server.getHandler()).getHandlers()) {
            if (h instanceof WebAppContext && "/lqe".equals(((WebAppContext) h).getContextPath())) {
                return ((WebAppContext) h).getServletContext();
            }
        }
        throw new IllegalStateException("no /lqe context");
    }
}

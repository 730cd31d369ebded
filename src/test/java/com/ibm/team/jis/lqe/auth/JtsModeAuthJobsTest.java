/*
 * Runs the query engine end to end inside one JobsServer. The start method copies conf/lqe and
 * conf/jts into a fresh directory under target, puts the engine into configuration mode and the
 * /jts server into case-insensitive user ids, then registers the engine through POST
 * /lqe/jts-registration and polls /lqe/start until it answers true. Every test shares that server
 * and the static root URL. The tests reach it over HTTP through signIn (cookie sign-in), signed
 * (OAuth 1.0a requests) and addDataSource, and they reach the engine's stores and services
 * in-process through the /lqe servlet context returned by lqeContext. Nothing removes the data
 * sources or store entries a test writes, so they stay for the tests that run after it.
 */
package com.ibm.team.jis.lqe.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.notify.IMailer;
import com.ibm.team.integration.lqe.lib.usergroup.IUser;
import com.ibm.team.integration.lqe.lib.usergroup.IUserDetailsService;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroup;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.usergroup.IUserSearchService;
import com.ibm.team.integration.lqe.lib.usergroup.UserQuery;
import com.ibm.team.integration.reporting.JobsServer;
import com.ibm.team.jis.lqe.config.pojo.AccessToken;
import com.ibm.team.jis.lqe.config.pojo.AccessTokenKey;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

/**
 * The query engine registered with the authentication server stand-in (/jts) through the README start: it starts in
 * configuration mode, POST /jts-registration switches it to JTS mode, and users sign in through the stand-in.
 * The stand-in's settings are those of conf/jts with the server property caseInsensitiveUserIds turned on.
 */
public class JtsModeAuthJobsTest {

    /**
     * A minimal SPARQL query that returns at most one row; it only has to pass through the query
     * path and come back as JSON with a bindings array.
     */
    private static final String QUERY = "SELECT * WHERE { ?s ?p ?o } LIMIT 1"; //$NON-NLS-1$

    /**
     * Started once in start, used by every test, and shut down in stop.
     */
    private static JobsServer server;
    private static String root;

    @BeforeClass
    public static void start() throws Exception {
        // The timestamp gives each run its own directory, so settings and data from an earlier run
        // are not picked up.
        File settings = new File("target/jtsmode-lqe-" + System.currentTimeMillis() + "/conf/lqe").getAbsoluteFile();
        IO.copyDir(new File("conf/lqe"), settings);
        File properties = new File(settings, "lqe.properties");
        // The engine starts in configuration mode so that the registration below is what moves it
        // to JTS mode. The replace only has an effect if the copied file holds exactly
        // lqe.configMode=false.
        Files.write(properties.toPath(), new String(Files.readAllBytes(properties.toPath()), StandardCharsets.UTF_8)
                .replace("lqe.configMode=false", "lqe.configMode=true").getBytes(StandardCharsets.UTF_8));
        System.setProperty("lqe.config.location", settings.toURI().toString());
        // The data root resolves to a sibling lqe directory of conf inside the same per-run
        // directory, for example target/jtsmode-lqe-<time>/lqe.
        System.setProperty("lqe.data.root", new File(settings.getParentFile().getParentFile(), "lqe").toURI().toString());
        File jtsSettings = new File(settings.getParentFile(), "jts");
        IO.copyDir(new File("conf/jts"), jtsSettings);
        File jtsProperties = new File(jtsSettings, "jts.properties");
        // This flag is what jtsServerPropertiesReachTheQueryConfig later waits to see copied into
        // the engine's query configuration.
        Files.write(jtsProperties.toPath(), new String(Files.readAllBytes(jtsProperties.toPath()), StandardCharsets.UTF_8)
                .replace("caseInsensitiveUserIds=BOOLEAN:false", "caseInsensitiveUserIds=BOOLEAN:true").getBytes(StandardCharsets.UTF_8));
        // Unlike lqe.config.location this is a plain file path, not a URI; stop clears it again.
        System.setProperty("jts.config.location", jtsSettings.getPath());
        server = JobsServer.start("jtsmode");
        root = "http://localhost:" + server.port;
        String jts = root + "/jts";
        // Registers the engine as consumer lqe with secret lqe-secret and gives it the /jts root,
        // rootservices and discovery URLs. The same key and secret sign the requests in
        // perUserGrantFinishesAtTheCallbackAndKeepsTheToken.
        JobsServer.Response register = server.call("POST", root + "/lqe/jts-registration", null,
                "application/x-www-form-urlencoded", "key=lqe&secret=lqe-secret&jtsVersion=7.0.0&rooturl=" + JobsServer.enc(jts)
                        + "&rootservices=" + JobsServer.enc(jts + "/rootservices") + "&discoveryService="
                        + JobsServer.enc(jts + "/discovery"));
        assertEquals(register.toString(), 200, register.status);
        // The switch to JTS mode is awaited, not assumed: waitFor keeps reading /lqe/start, with a
        // limit of 90, until the body is exactly true.
        assertTrue("not ready in JTS mode", JobsServer.waitFor(90, () -> "true".equals(server.get(root + "/lqe/start", null).body())));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Clears the system properties the tests set, so later test classes in the same JVM do not
        // inherit them.
        System.clearProperty("lqe.sparql.queryLicenseCheckEnabled");
        System.clearProperty("jts.config.location");
        server.stop();
    }

    @Test
    public void userSignsInThroughTheJtsAndTheLicenceDecidesTheQuery() throws Exception {
        // The query URL is also the page that sign-in must return to, because signIn checks that
        // its last redirect starts with it.
        String query = root + "/lqe/sparql?query=" + JobsServer.enc(QUERY);
        String cookie = signIn(query, "alice");
        // The headers are passed as name and value pairs after the user argument, which is null
        // here because the cookie identifies the user.
        JobsServer.Response answered = server.get(query, null, "Cookie", cookie, "Accept", "application/sparql-results+json");
        assertEquals(answered.toString(), 200, answered.status);
        assertTrue(answered.body(), answered.body().contains("\"bindings\""));

        // The same cookie goes from 200 to 403 once this property is set, which shows the engine
        // reads it per request. The finally block restores the default so the other tests keep
        // getting answers.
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
        // A failed signature gets the browser treatment, a 302 to the /jts authorize page, and not
        // a 401.
        assertEquals(forged.toString(), 302, forged.status);
        assertTrue(forged.header("Location"), forged.header("Location").startsWith(root + "/jts/oauth-authorize"));
        // An unknown consumer key is redirected in the same way as a bad signature.
        assertEquals(302, signed("GET", root + "/lqe/rgp", "nobody", "rs-secret").status);
    }

    @Test
    public void signInThatTheJtsNoLongerKnowsIsAskedAgain() throws Exception {
        // the token of a sign-in kept from before a restart, which the authentication server no longer knows
        IKeyValueStore<UserPrefsStoreId> prefs = SCUtil.lookupStoreByName(lqeContext(), StoreIdFactory.UserPrefs);
        // The entry is stored under the same identifier that the cookie below carries. The engine
        // therefore finds a local sign-in and only learns from /jts that the token is unknown.
        prefs.add("forgotten-token", "forgotten-secret".getBytes(StandardCharsets.UTF_8));
        JobsServer.Response page = server.get(root + "/lqe/web", null, "Cookie", "lqe.authIdentifier=forgotten-token");
        assertEquals(page.toString(), 302, page.status);
        assertTrue(page.header("Location"), page.header("Location").startsWith(root + "/jts/oauth-authorize"));
    }

    @Test
    public void plainUserIsNoAdministrator() throws Exception {
        // bob is signed in but is not an administrator, so he gets 403 and not a redirect to sign
        // in.
        String cookie = signIn(root + "/lqe/web", "bob");
        JobsServer.Response admin = server.get(root + "/lqe/notifications-config", null, "Cookie", cookie);
        assertEquals(admin.toString(), 403, admin.status);
        String adminCookie = signIn(root + "/lqe/web", "admin");
        JobsServer.Response config = server.get(root + "/lqe/notifications-config", null, "Cookie", adminCookie);
        assertEquals(config.toString(), 200, config.status);
        // The flag shows that, in this mode, the notification settings report mail as sent through
        // /jts.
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
        // These services are read straight from servlet context attributes, bypassing HTTP, to
        // check what the engine wired up in JTS mode.
        ServletContext sc = lqeContext();
        UserQuery query = new UserQuery();
        // An uppercase fragment must still find exactly one user, alice.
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

    @Test
    public void jtsServerPropertiesReachTheQueryConfig() throws Exception {
        // the engine's default is case-sensitive; the stand-in of this class says otherwise
        IKeyValueStore<ConfigStoreId> config = SCUtil.lookupStoreByName(lqeContext(), StoreIdFactory.Config);
        // The server properties reach the Config store asynchronously, so the flag is polled with
        // a limit of 30.
        assertTrue("caseInsensitiveUserIds not synchronized", JobsServer.waitFor(30,
                () -> ConfigUtil.getQueryConfig(config).get(IQueryConfig.LQE_CASE_INSENSITIVE_USER_COMPARISON)));
    }

    @Test
    public void accessContextsGetTheirReadersFromTheJts() throws Exception {
        String jts = root + "/jts";
        String admin = signIn(root + "/lqe/web", "admin");
        // a data source of the authentication server itself, with its access context list
        JobsServer.Response added = addDataSource(admin, "{\"url\":\"" + jts + "/trs\",\"label\":\"Areas\",\"aclUrl\":\"" + jts
                + "/acl\",\"authType\":\"jts-preconfigured\"}");
        assertEquals(added.toString(), 201, added.status);
        // The JSON may escape slashes as \/, so they are unescaped before searching for the _pa1
        // access context URL.
        assertTrue("the access contexts were not read", JobsServer.waitFor(60, () -> server.get(root + "/lqe/rg-hierarchy", null,
                "Cookie", admin, "Accept", "application/json").body().replace("\\/", "/").contains(jts + "/acl/_pa1")));
        IUserGroupStore groups = (IUserGroupStore) lqeContext().getAttribute("lqe.userGroupStore");
        Set<String> readers = new HashSet<String>(Arrays.asList("alice", "bob"));
        // A one-element array because the lambda may only capture effectively final locals. Each
        // attempt pre-increments it (16, 17, ...), so every PUT sends a rate different from the
        // one before it.
        int[] minutes = { 15 };
        assertTrue("project readers not synchronized", JobsServer.waitFor(60, () -> {
            // a new synchronization interval starts a run at once (the run reads the groups from a cache that may lag)
            JobsServer.Response rate = server.call("PUT", root + "/lqe/app-config", null, "application/json",
                    "{\"lqe.acl.synch.refreshRateMinutes\":" + ++minutes[0] + "}", "Cookie", admin, "X-Jazz-CSRF-Prevent", "1");
            assertEquals(rate.toString(), 200, rate.status);
            // Gives the triggered run time to finish before reading the members; if they do not
            // match yet, waitFor calls the lambda again and another PUT starts a new run.
            Thread.sleep(2500);
            // Groups are named acsync_ followed by the access context id, so _pa1 must end up with
            // readers alice and bob.
            return readers.equals(members(groups, "acsync__pa1"));
        }));
        // Checked once, after _pa1 matched, on the understanding that the same run filled _ta1
        // with bob alone.
        assertEquals(Collections.singleton("bob"), members(groups, "acsync__ta1"));
    }

    @Test
    public void perUserGrantFinishesAtTheCallbackAndKeepsTheToken() throws Exception {
        String jts = root + "/jts";
        String trs = root + "/provider/trs";
        // A data source whose authProperties use per-user OAuth 1.0a as consumer lqe, with the
        // /jts request, authorize and access token URLs.
        JobsServer.Response added = addDataSource(signIn(root + "/lqe/web", "admin"), "{\"url\":\"" + trs
                + "\",\"label\":\"Per user\",\"authProperties\":{\"authType\":\"oauth10a\",\"oAuth.consumerKey\":\"lqe\","
                + "\"oAuth.consumerSecret\":\"lqe-secret\",\"oAuth.requestTokenURL\":\"" + jts + "/oauth-request-token\","
                + "\"oAuth.userAuthorizationURL\":\"" + jts + "/oauth-authorize\",\"oAuth.accessTokenURL\":\"" + jts + "/oauth-access-token\"}}");
        assertEquals(added.toString(), 201, added.status);
        // what the page that starts the grant does: a request token, kept with its secret in the Temp store
        JobsServer.Response request = signed("POST", jts + "/oauth-request-token", "lqe", "lqe-secret", null, "",
                new OAuth.Parameter(OAuth.OAUTH_CALLBACK, root + "/lqe/preauth-callback?trs=" + JobsServer.enc(trs)));
        assertEquals(request.toString(), 200, request.status);
        // The body is form encoded, for example oauth_token=...&oauth_token_secret=..., and
        // decodeForm splits it into the map.
        Map<String, String> requestToken = OAuth.newMap(OAuth.decodeForm(request.body()));
        String token = requestToken.get(OAuth.OAUTH_TOKEN);
        IKeyValueStore<TempStoreId> temp = SCUtil.lookupStoreByName(lqeContext(), StoreIdFactory.Temp);
        // The callback finds the request token secret here; further down, the test checks that
        // this entry is removed.
        temp.add(token, requestToken.get(OAuth.OAUTH_TOKEN_SECRET).getBytes(StandardCharsets.UTF_8));
        // alice authorizes it at the authentication server, which sends her back with the verifier
        JobsServer.Response authorize = server.get(jts + "/oauth-authorize?oauth_token=" + JobsServer.enc(token), "alice");
        assertEquals(authorize.toString(), 302, authorize.status);
        String callback = authorize.header("Location");
        assertTrue(callback, callback.startsWith(root + "/lqe/preauth-callback?trs=") && callback.contains("oauth_verifier="));

        // The callback is sent with alice's engine cookie, so the access token is kept under her
        // user id.
        String alice = signIn(root + "/lqe/web", "alice");
        JobsServer.Response done = server.get(callback, null, "Cookie", alice);
        assertEquals(done.toString(), 200, done.status);
        IKeyValueStore<UserPrefsStoreId> prefs = SCUtil.lookupStoreByName(lqeContext(), StoreIdFactory.UserPrefs);
        // The key combines alice and the TRS URL; if the entry were missing, get would throw and
        // fail the test.
        AccessToken kept = new AccessToken(prefs.get(new AccessTokenKey("alice", trs).toString()).value);
        try {
            // The expected path is that get throws KeyNotFoundException; reaching the next line
            // means the entry survived.
            temp.get(token);
            throw new AssertionError("the request token is still kept");
        } catch (KeyNotFoundException e) {
            // gone
        }
        // the kept token is alice's at the authentication server
        JobsServer.Response whoami = signed("GET", jts + "/whoami", "lqe", "lqe-secret", kept.getToken(), kept.getSecret());
        assertEquals(whoami.toString(), 200, whoami.status);
        assertTrue(whoami.body(), whoami.body().endsWith("/users/alice"));

        // A callback without trs or verifier, for a token the engine never stored, is refused with
        // 400.
        assertEquals(400, server.get(root + "/lqe/preauth-callback?oauth_token=x", null, "Cookie", alice).status);
    }

    /** POST /data-source-config as the signed-in administrator. */
    private static JobsServer.Response addDataSource(String cookie, String json) throws Exception {
        // Sent with the admin cookie and the X-Jazz-CSRF-Prevent header, like the app-config PUT
        // above; success is checked by the callers.
        return server.call("POST", root + "/lqe/data-source-config", null, "application/json", json, "Cookie", cookie,
                "X-Jazz-CSRF-Prevent", "1");
    }

    /**
     * Collects the user ids of every group with this exact name. Groups that share the name are
     * merged, and a name with no group gives an empty set.
     */
    private static Set<String> members(IUserGroupStore groups, String name) throws Exception {
        Set<String> ids = new HashSet<String>();
        for (IUserGroup group : groups.getAllGroups().resources()) {
            if (name.equals(group.getName())) {
                for (IUser user : groups.getUsersInGroup(group.getResourceId()).resources()) {
                    ids.add(user.getUserId());
                }
            }
        }
        return ids;
    }

    /** Follows the query engine's sign-in through the stand-in (Basic credentials at its authorize page); the cookie. */
    private static String signIn(String page, String user) throws Exception {
        // Unsigned request for the page: the engine answers with a redirect to the /jts authorize
        // page.
        JobsServer.Response challenge = server.get(page, null);
        assertEquals(challenge.toString(), 302, challenge.status);
        // The user argument makes JobsServer send Basic credentials; /jts answers by redirecting
        // back to the engine's callback.
        JobsServer.Response authorize = server.get(challenge.header("Location"), user);
        assertEquals(authorize.toString(), 302, authorize.status);
        // The callback completes the sign-in, sets the cookie and sends the browser back to the
        // original page.
        JobsServer.Response callback = server.get(authorize.header("Location"), null);
        assertEquals(callback.toString(), 302, callback.status);
        assertTrue(callback.header("Location"), callback.header("Location").startsWith(page));
        String cookie = callback.header("Set-Cookie");
        assertTrue(cookie, cookie.startsWith("lqe.authIdentifier="));
        // Keeps only name=value and drops attributes such as Path after the first semicolon. A
        // header without a semicolon would make substring throw.
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /** A request signed with OAuth 1.0a by a consumer, two-legged (no token). */
    private static JobsServer.Response signed(String method, String url, String key, String secret) throws Exception {
        // With no token the token secret is empty, so the HMAC key is just the consumer secret
        // followed by &.
        return signed(method, url, key, secret, null, "");
    }

    /** A request signed with OAuth 1.0a by a consumer with the token (may be null), the given OAuth parameters in the header. */
    private static JobsServer.Response signed(String method, String url, String key, String secret, String token,
            String tokenSecret, OAuth.Parameter... oauthParams) throws Exception {
        // The consumer has no callback URL and no service provider, so only the key and secret
        // matter when signing.
        OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, key, secret, null));
        accessor.accessToken = token;
        accessor.tokenSecret = tokenSecret;
        List<OAuth.Parameter> params = new ArrayList<OAuth.Parameter>(Arrays.asList(oauthParams));
        // newRequestMessage adds the nonce, timestamp, signature method and signature to the given
        // parameters, which also carry the token when one is set.
        OAuthMessage message = accessor.newRequestMessage(method, url, params);
        // The OAuth parameters travel only in the Authorization header and there is no body, so
        // the signature covers the method, the URL and its query string.
        return server.call(method, url, null, null, (byte[]) null, "Authorization", message.getAuthorizationHeader(null));
    }

    private static ServletContext lqeContext() {
        // Looks through the Jetty handlers for the web app mounted at /lqe; the cast expects the
        // top handler to be a ContextHandlerCollection.
        for (Handler h : ((ContextHandlerCollection) server.server.getHandler()).getHandlers()) {
            if (h instanceof WebAppContext && "/lqe".equals(((WebAppContext) h).getContextPath())) {
                return ((WebAppContext) h).getServletContext();
            }
        }
        throw new IllegalStateException("no /lqe context");
    }
}

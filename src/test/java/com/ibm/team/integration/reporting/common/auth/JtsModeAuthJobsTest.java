package com.ibm.team.integration.reporting.common.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.reporting.JobsServer;
import com.ibm.team.integration.reporting.common.configs.ApplicationAboutsManager;
import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;

/**
 * The report builder with authenticationEnabled=true, registered with the authentication server stand-in (/jts)
 * through the README start: users are known by the OAuth 1.0a access token the stand-in granted to the report
 * builder's consumer (rs), their roles are asserted by the stand-in, and archived users are refused.
 */
public class JtsModeAuthJobsTest {

    /**
     * Set once in start() and used by every test and helper; it stays open until stop().
     */
    private static JobsServer server;
    private static String jts;

    @BeforeClass
    public static void start() throws Exception {
        server = JobsServer.start("rsjtsmode", "authenticationEnabled=true");
        jts = "http://localhost:" + server.port + "/jts";
        JobsServer.Response register = server.form("jts-registration", null, "key", "rs", "secret", "rs-secret", "jtsVersion", "7.0.0",
                "rooturl", jts + "/", "discoveryService", jts + "/discovery");
        assertEquals(register.toString(), 200, register.status);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void registrationWritesTheConsumerIntoTheSettings() throws Exception {
        // The settings are a Java properties file, so the colons in the discovery URL are written
        // escaped; for a port 8080 the line reads
        // jts.discovery.url=http\://localhost\:8080/jts/discovery.
        String settings = new String(Files.readAllBytes(new File(server.data, "conf/rs/app.properties").toPath()), StandardCharsets.UTF_8);
        assertTrue(settings, settings.contains("oauth.consumer.key=") && settings.contains("oauth.consumer.secret="));
        assertTrue(settings, settings.contains("jts.discovery.url=http\\://localhost\\:" + server.port + "/jts/discovery"));
    }

    @Test
    public void browsersSignInAtTheJtsAndTheirRolesComeFromIt() throws Exception {
        List<String> alice = browse("alice", "alice", "reports", "whoami", "endpoint?action=add");
        assertTrue(alice.get(0), alice.get(0).startsWith("200 ") && alice.get(0).contains("<title>Reports"));
        assertEquals("200 " + jts + "/users/alice", alice.get(1));
        assertTrue(alice.get(2), alice.get(2).startsWith("403 "));
        assertTrue(browse("admin", "admin", "endpoint?action=add").get(0).startsWith("200 "));
        assertTrue(browse("alice", "wrong", "reports").get(0).startsWith("401 "));
    }

    @Test
    public void archivedUserIsRefused() throws Exception {
        // dave signs in while still active, so he holds a valid token. The second POST then marks
        // him archived, and the cookie he already holds must be refused with 403.
        assertEquals(201, server.call("POST", jts + "/users", JobsServer.ADMIN, "application/x-www-form-urlencoded", "id=dave").status);
        String dave = signIn("dave");
        assertEquals(201, server.call("POST", jts + "/users", JobsServer.ADMIN, "application/x-www-form-urlencoded",
                "id=dave&archived=true").status);
        JobsServer.Response refused = server.get("home-menu", null, "Cookie", dave);
        assertEquals(refused.toString(), 403, refused.status);
        assertTrue(browse("carol", "carol", "reports").get(0).startsWith("403 "));
    }

    @Test
    public void logoutPointsAtTheJtsLogout() throws Exception {
        JobsServer.Response logout = server.get("logout", null, "Cookie", signIn("alice"));
        assertEquals(logout.toString(), 200, logout.status);
        assertTrue(logout.body(), logout.body().contains(jts + "/service/com.ibm.team.repository.service.internal.ILogoutRestService"));
    }

    @Test
    public void accountCookieWithoutTheServersSignatureNamesNoUser() throws Exception {
        // The cookie value is the Base64 of USER_ENCODE_KEY followed by the user name, with none
        // of the server's signature added.
        String alice = Base64.getEncoder().encodeToString((ServletConstants.USER_ENCODE_KEY + "alice").getBytes(StandardCharsets.UTF_8));
        // The proxy answers every method call with an enumeration holding the one cookie string.
        // getUserAccountByCookies must still yield null, since the value lacks the signature.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> Collections.enumeration(Collections.singleton(HttpUtil.getAccountIDCookieName() + "=" + alice)));
        assertNull(HttpUtil.getUserAccountByCookies(request));
    }

    @Test
    public void consolidatedAboutIsRead() throws Exception {
        Map<?, ?> abouts = ApplicationAboutsManager.getAppAboutData();
        assertNotNull(abouts);
        assertTrue(abouts.toString(), abouts.containsKey(jts + "/about"));
    }

    /**
     * What a browser of the user gets for the pages in turn (cookies kept, redirects followed, the Basic credentials
     * given only at the stand-in's sign-in): the status and body of each.
     */
    private static List<String> browse(String user, String password, String... pages) throws Exception {
        // Built once per call, but the interceptor below adds it only to URIs containing /jts/, so
        // report builder pages receive cookies alone.
        String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        List<String> answers = new ArrayList<String>();
        // One cookie store serves every page, so a session gained on an earlier page is sent with
        // later ones.
        try (CloseableHttpClient browser = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore())
                .addInterceptorFirst((HttpRequestInterceptor) (request, context) -> {
                    if (request.getRequestLine().getUri().contains("/jts/")) {
                        request.setHeader("Authorization", basic);
                    }
                }).build()) {
            for (String page : pages) {
                // Each response is closed after its body has been read in full, which frees the
                // connection for the next page.
                try (CloseableHttpResponse response = browser.execute(new HttpGet(server.base + page))) {
                    // Each entry reads as the status and the body, for example "200 " followed by
                    // the user URL that whoami returns.
                    answers.add(response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity()));
                }
            }
        }
        return answers;
    }

    /**
     * The OAuth 1.0a grant of the consumer rs for the user (Basic credentials at the stand-in's authorize page),
     * as the cookies the report builder reads the access token from.
     */
    private static String signIn(String user) throws Exception {
        // Step one asks for a request token, signed with the consumer alone: there is no token and
        // the token secret is empty.
        Map<String, String> request = post(jts + "/oauth-request-token", null, "", new OAuth.Parameter("oauth_callback", "http://localhost/"));
        JobsServer.Response authorize = server.get(jts + "/oauth-authorize?oauth_token=" + request.get("oauth_token"), user);
        assertEquals(authorize.toString(), 302, authorize.status);
        String verifier = OAuth.newMap(OAuth.decodeForm(new URL(authorize.header("Location")).getQuery())).get("oauth_verifier");
        // Step three trades the request token and verifier for an access token, signed with the
        // request token's secret.
        Map<String, String> access = post(jts + "/oauth-access-token", request.get("oauth_token"), request.get("oauth_token_secret"),
                new OAuth.Parameter("oauth_verifier", verifier));
        String discovery = jts + "/discovery";
        return HttpUtil.getJTSAccessTokenHolderName(discovery) + "=" + access.get("oauth_token") + "; "
                + HttpUtil.getJTSAccessTokenSecretHolderName(discovery) + "=" + access.get("oauth_token_secret");
    }

    private static Map<String, String> post(String url, String token, String tokenSecret, OAuth.Parameter parameter) throws Exception {
        OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, "rs", "rs-secret", null));
        // Empty for the request-token step and the request token's secret for the access-token
        // step, so each signature uses the secret that matches its token.
        accessor.tokenSecret = tokenSecret;
        List<OAuth.Parameter> params = new ArrayList<OAuth.Parameter>();
        params.add(parameter);
        // Only the access-token step has a token to send.
        if (token != null) {
            params.add(new OAuth.Parameter("oauth_token", token));
        }
        OAuthMessage message = accessor.newRequestMessage("POST", url, params);
        // The body is empty; every OAuth parameter, including the signature, travels in the
        // Authorization header.
        JobsServer.Response answer = server.call("POST", url, null, null, new byte[0], "Authorization", message.getAuthorizationHeader(null));
        assertEquals(answer.toString(), 200, answer.status);
        // The reply is form-encoded; it is trimmed first so that trailing whitespace does not end
        // up in the last value, the token secret.
        return OAuth.newMap(OAuth.decodeForm(answer.body().trim()));
    }
}

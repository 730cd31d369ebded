/*
 * Starts one Jetty server holding an OpenID Connect server context at /jts and an application
 * context at /app guarded by SSOFilter, then drives both over real HTTP. The static setup writes
 * the client parameters and the group-to-role mapping into the application's ServletContext, where
 * the filter and BearerTokenProviderFactory read them. Each test either signs in through the
 * filter and reads back what WhoServlet prints about the resulting IJsaPrincipal, or calls the SDK
 * classes directly against the same context. The tests share this static server and context, so
 * any test that changes a context attribute puts it back in a finally block.
 */
package com.ibm.team.integration.auth.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.auth.sdk.internal.OidcClient;
import com.ibm.team.integration.auth.sdk.service.SSOFilter;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/**
 * Signs in through the stand-in authorization server (the JTS stand-in's OpenID Connect
 * endpoints, in a Jetty started here) into a small application protected by {@link SSOFilter}.
 */
public class OidcSignInTest {

    /**
     * Bound to port 0, so the operating system picks a free port; base is built from the port
     * actually bound.
     */
    private static Server server;
    private static String base;
    /**
     * The application's context, whose attributes configure sign-in; tests change it at run time,
     * and the next request picks up the change.
     */
    private static ServletContext app;
    /**
     * Written by the servlet on a server thread and read by the test thread afterwards, hence
     * volatile; it holds only the principal of the most recent request to /app.
     */
    private static volatile IJsaPrincipal lastPrincipal;

    /** Answers with the signed-in user, its functional flag and its roles. */
    public static class WhoServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Relies on SSOFilter having set an IJsaPrincipal before the servlet runs; on a
            // request the filter rejects, the servlet is never reached.
            IJsaPrincipal p = (IJsaPrincipal) req.getUserPrincipal();
            lastPrincipal = p;
            // The roles go through a TreeSet so they print sorted, which lets the tests compare
            // the whole line as one exact string.
            resp.getWriter().write(p.getName() + " functional=" + p.isFunctionalUser() + " roles=" + new TreeSet<String>(p.getRoles()));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        ServletContextHandler jts = new ServletContextHandler();
        jts.setContextPath("/jts");
        jts.addServlet(standin.jts.JtsServlet.class, "/*");
        ServletContextHandler appContext = new ServletContextHandler();
        appContext.setContextPath("/app");
        appContext.addFilter(new FilterHolder(SSOFilter.class), "/*", EnumSet.of(DispatcherType.REQUEST));
        appContext.addServlet(WhoServlet.class, "/*");
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(jts);
        contexts.addHandler(appContext);
        server.setHandler(contexts);
        server.start();
        // The URL of the bound port, so both the OIDC endpoints and the redirect targets below
        // point back at this same server.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        app = appContext.getServletContext();
        // The client is registered as "lqe" with this secret; a test that needs a refused secret
        // swaps it through setClient and restores it.
        setClient("lqe-secret");
        Map<String, String[]> mapping = new HashMap<String, String[]>();
        // Maps the JazzUsers group to the JazzUsers and Readers roles; the role lists the tests
        // expect, such as alice's [JazzUsers, Readers], come from this entry.
        mapping.put("JazzUsers", new String[] { "JazzUsers", "Readers" });
        app.setAttribute("group_roles_mapping", mapping);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Replaces the whole client_parameters attribute, so the authorization URL always follows the
     * current base.
     */
    private static void setClient(String secret) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("auth_url", base + "/jts/oidc");
        parameters.put("client_id", "lqe");
        parameters.put("client_secret", secret);
        app.setAttribute("client_parameters", parameters);
    }

    /**
     * Returns the status code as a string, the body decoded as UTF-8 ("" when there is no entity),
     * and the Location header or null. Reading the entity fully also frees the connection for the
     * next call on the same client.
     */
    private static String[] call(CloseableHttpClient client, HttpUriRequest request) throws IOException {
        HttpResponse response = client.execute(request);
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(response.getStatusLine().getStatusCode()), body,
                response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue() };
    }

    @Test
    public void browserSignsInWithAuthorizationCodeAndKeepsSession() throws Exception {
        // One cookie store is shared by both clients, so the session cookie that the redirecting
        // browser earns is also sent by the client that does not follow redirects.
        BasicCookieStore cookies = new BasicCookieStore();
        try (CloseableHttpClient browser = HttpClients.custom().setDefaultCookieStore(cookies).build();
                CloseableHttpClient noRedirects = HttpClients.custom().setDefaultCookieStore(cookies).disableRedirectHandling().build()) {
            // The browser follows the filter's redirect to the authorize endpoint and back through
            // the code callback, so a 200 here means the whole authorization-code flow completed
            // and landed on the page.
            String[] first = call(browser, new HttpGet(base + "/app/page?x=1"));
            assertEquals("200", first[0]);
            // jsauser also holds JazzAdmins, which the mapping does not add, so that role must
            // come from the user's sign-in and not from the mapping.
            assertEquals("jsauser functional=false roles=[JazzAdmins, JazzUsers, Readers]", first[1]);

            // the session cookie now signs the browser in without a new round trip
            assertEquals("200", call(noRedirects, new HttpGet(base + "/app/other"))[0]);

            // the user's own access token is the one made at sign-in: the server knows its user
            String token = new BearerTokenProviderFactory(app).createBearerTokenProvider(lastPrincipal).provideBearerToken(false, base + "/jts/whoami");
            HttpGet whoami = new HttpGet(base + "/jts/whoami");
            whoami.setHeader("Authorization", "Bearer " + token);
            // whoami answers with the URI of the user the token belongs to, which shows the token
            // was issued to jsauser and not to the client.
            assertEquals(base + "/jts/users/jsauser", call(noRedirects, whoami)[1]);

            // logout ends the session and goes through the server's end-session endpoint
            String[] logout = call(noRedirects, new HttpGet(base + "/app/jsa?logout=true&landingPage=" + base + "/app/bye"));
            assertEquals("302", logout[0]);
            // The failure message is the Location itself, so a wrong redirect shows where it went.
            assertTrue(logout[2], logout[2].startsWith(base + "/jts/oidc/logout"));
            String[] after = call(noRedirects, new HttpGet(base + "/app/other"));
            assertEquals("302", after[0]);
            // After logout the same cookie no longer signs the browser in, and the filter starts a
            // new authorization request.
            assertTrue(after[2], after[2].startsWith(base + "/jts/oidc/authorize?"));
        }
    }

    @Test
    public void functionalUserTokenFromClientCredentialsIsAccepted() throws Exception {
        // With no principal the factory issues a token for the client itself; the application then
        // sees the user lqe_user flagged as functional.
        String token = new BearerTokenProviderFactory(app).createBearerTokenProvider().provideBearerToken(false, base + "/app/x");
        HttpGet get = new HttpGet(base + "/app/data");
        get.setHeader("Authorization", "Bearer " + token);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            String[] answer = call(client, get);
            assertEquals("200", answer[0]);
            assertTrue(answer[1], answer[1].startsWith("lqe_user functional=true"));
        }
    }

    @Test
    public void refusedCredentialsAndMissingCredentialsGet401() throws Exception {
        try (CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build()) {
            HttpGet bearer = new HttpGet(base + "/app/data");
            // A malformed bearer token is refused with 401, and the body names the error code.
            bearer.setHeader("Authorization", "Bearer not-a-token");
            String[] answer = call(client, bearer);
            assertEquals("401", answer[0]);
            assertTrue(answer[1], answer[1].contains("_invalid_access_token"));

            HttpGet basic = new HttpGet(base + "/app/data");
            // alice is a known user (see basicCredentialsSignInTheirUser), so only the wrong
            // password causes _invalid_basic_credentials.
            basic.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:wrong".getBytes(StandardCharsets.UTF_8)));
            answer = call(client, basic);
            assertEquals("401", answer[0]);
            assertTrue(answer[1], answer[1].contains("_invalid_basic_credentials"));

            // a request that is no browser page view is challenged, not redirected
            answer = call(client, new HttpPost(base + "/app/data"));
            assertEquals("401", answer[0]);
            assertTrue(answer[1], answer[1].contains("_missing_bearer_token"));
        }
    }

    @Test
    public void basicCredentialsSignInTheirUser() throws Exception {
        HttpGet basic = new HttpGet(base + "/app/data");
        basic.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8)));
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // Basic credentials give the user only the roles mapped from its groups: JazzUsers and
            // Readers.
            assertEquals("alice functional=false roles=[JazzUsers, Readers]", call(client, basic)[1]);
        }
    }

    @Test
    public void signInFailsWhenTheServerRefusesTheClientSecret() throws Exception {
        // With the wrong secret the browser still gets through authorization, but exchanging the
        // returned code fails, so the filter answers 401 with _invalid_authorization_code.
        setClient("wrong-secret");
        try (CloseableHttpClient browser = HttpClients.createDefault()) {
            String[] answer = call(browser, new HttpGet(base + "/app/page"));
            assertEquals("401", answer[0]);
            assertTrue(answer[1], answer[1].contains("_invalid_authorization_code"));
        } finally {
            // Restores the right secret even when an assertion fails, since later tests share this
            // context.
            setClient("lqe-secret");
        }
    }

    @Test
    public void idTokenSignedWithAnotherKeyIsRefused() throws Exception {
        // A fresh 2048-bit key unknown to the server; its key ID "other" matches none of the
        // server's keys.
        RSAKey other = new RSAKeyGenerator(2048).keyID("other").generate();
        // Issuer, subject, audience and a one-minute expiry all look valid, so the signature key
        // is the only thing wrong with the token.
        JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(base + "/jts/oidc").subject("jsauser").audience("lqe")
                .expirationTime(new Date(System.currentTimeMillis() + 60000L)).build();
        SignedJWT forged = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("other").build(), claims);
        forged.sign(new RSASSASigner(other));
        try {
            // Calls OidcClient directly, without HTTP, on the client built from the app context.
            OidcClient.get(app).verifyIdToken(forged.serialize(), null);
            fail("a forged ID token was accepted");
        } catch (AuthenticatorException e) {
            // The refusal must surface as an AuthenticatorException carrying _invalid_id_token.
            assertEquals("_invalid_id_token", e.getErrorCode());
        }
    }

    @Test
    public void missingClientParametersAreReported() {
        // The saved value is put back in finally, so the shared context is left as the other tests
        // expect it.
        Object saved = app.getAttribute("client_parameters");
        app.removeAttribute("client_parameters");
        try {
            // The factory reads client_parameters from the context, and with no such attribute it
            // fails before any provider exists.
            new BearerTokenProviderFactory(app).createBearerTokenProvider();
            fail("no client parameters, yet a provider");
        } catch (AuthenticatorException e) {
            assertEquals("_missing_client_parameters", e.getErrorCode());
        } finally {
            app.setAttribute("client_parameters", saved);
        }
    }
}

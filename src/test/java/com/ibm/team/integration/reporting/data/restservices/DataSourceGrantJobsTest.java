/*
 * Starts the report builder together with the query engine once for the class. In start, a
 * requirement titled Defect is stored at a provider, the provider's change log is registered with
 * the engine, and the test waits until a SPARQL query finds the title. Each test then registers
 * the engine as a report builder data source with its own OAuth settings and runs the connection
 * test action. A finally block deletes that data source so the other test starts without it. The
 * static server and root URL are the only state the tests share.
 */
package com.ibm.team.integration.reporting.data.restservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.reporting.JobsServer;

/**
 * The per-user OAuth 1.0a access of a data source, through the README start with the report builder and the query
 * engine in JTS mode (one start for the class: the query engine starts once a JVM). Each test adds the query engine
 * as a data source that signs as the consumer lqe, sets who may read the index and removes the data source at its end.
 */
public class DataSourceGrantJobsTest {

    private static JobsServer server;
    private static String root;

    @BeforeClass
    public static void start() throws Exception {
        server = JobsServer.startJtsWithQueryEngine("grant");
        // Absolute base for the provider, query engine and JTS paths used below.
        root = "http://localhost:" + server.port;
        // The PUT creates the requirement resource, so 201 Created is expected.
        JobsServer.Response put = server.call("PUT", root + "/provider/resources/d1", null, "text/turtle",
                "<> a <http://open-services.net/ns/rm#Requirement> ; <http://purl.org/dc/terms/title> \"Defect\" ;"
                        + " <http://purl.org/dc/terms/created> \"2026-01-01T00:00:00Z\"^^<http://www.w3.org/2001/XMLSchema#dateTime> .");
        assertEquals(put.toString(), 201, put.status);
        // A signed POST registers the provider's change log, without authentication and with a
        // refresh rate of 1, as a query engine data source.
        JobsServer.Response source = server.signed("POST", root + "/lqe/data-source-config", "application/json",
                "{\"url\":\"" + root + "/provider/trs\",\"authType\":\"noauth\",\"label\":\"Provider\",\"refreshRate\":1}");
        assertEquals(source.toString(), 201, source.status);
        server.grantIndex();
        String titles = root + "/lqe/sparql?query=" + JobsServer.enc("SELECT ?t WHERE { ?s <http://purl.org/dc/terms/title> ?t }");
        // Polls, with a limit of 60, until the title is indexed. The no-cache header asks that
        // each attempt not be answered from a cache.
        assertTrue("indexed", JobsServer.waitFor(60,
                () -> server.signed("GET", titles, null, null, "Cache-Control", "no-cache").body().contains("Defect")));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Adds the query engine as a data source of the consumer lqe with the given OAuth settings (Turtle); its URL. */
    private static String addDataSource(String oauth) throws Exception {
        // Builds a Turtle description of the endpoint: SPARQL location, data source type, OAuth
        // on, JTS authentication, and the consumer key and secret. The caller's fragment is
        // spliced in before the closing dot, so it must be predicate-object pairs separated by
        // ';'.
        JobsServer.Response add = server.call("POST", "endpoint", JobsServer.ADMIN, "text/turtle",
                "@prefix gw: <http://jazz.net/ns/reporting/gateway#> .\n@prefix dcterms: <http://purl.org/dc/terms/> .\n"
                        + "<x> a gw:Endpoint ; dcterms:title \"Query engine\" ; gw:sparqlEndpointLocation <" + root + "/lqe/sparql> ;"
                        + " gw:dataSourceType \"ds.sparql.lqe\" ; gw:oauthEnabled \"true\" ; gw:authType \"authtype.jts\" ;"
                        + " gw:oauthConsumerKey \"lqe\" ; gw:oauthConsumerSecret \"lqe-secret\" ; " + oauth + " .\n");
        assertEquals(add.toString(), 201, add.status);
        // The Location header of the 201 answer is the new data source's URL. It is used both for
        // the connection test action and for the DELETE.
        return add.header("Location");
    }

    /**
     * The user has granted the consumer lqe nothing yet, so the query engine refuses the user's token of the report
     * builder; the connection test answers 401 with the page where the user authorizes a request token, and the
     * callback back to the test gets the user's access token.
     */
    @Test
    public void connectionTestAfterTheUsersGrant() throws Exception {
        // the user and the consumer's own user may read the index too
        server.grantIndex("lqe_user", JobsServer.USER);
        String jts = root + "/jts";
        // The request token, authorization, access token and auth-check URIs all point to the JTS
        // on the same server.
        String endpoint = addDataSource("gw:oauthRequestTokenURI <" + jts + "/oauth-request-token> ; gw:authorizationURI <" + jts
                + "/oauth-authorize> ; gw:oauthAccessTokenURI <" + jts + "/oauth-access-token> ; gw:jauthCheckAuthUrl <" + jts
                + "/jauth-check-auth>");
        try {
            // Runs the connection test as the user before the user has granted the consumer
            // anything.
            JobsServer.Response refused = server.get(endpoint + "?action=lqeTestConnection", JobsServer.USER);
            assertEquals(refused.toString(), 401, refused.status);
            // The refusal message must have its placeholder filled, so no literal {0} remains.
            assertTrue(refused.toString(), refused.body().contains("not authorized (") && !refused.body().contains("{0}"));
            // The 401 answer carries the authorization page URL with the request token in this
            // header.
            String authorize = refused.header("X-jazz-web-oauth-url");
            assertTrue(authorize, authorize.startsWith(jts + "/oauth-authorize?oauth_token="));
            // When the user opens that page, the answer is a 302 redirect to the callback.
            JobsServer.Response authorized = server.get(authorize, JobsServer.USER);
            assertEquals(authorized.toString(), 302, authorized.status);
            String callback = authorized.header("Location");
            // The callback is the connection test action again with the token added, so following
            // it finishes the exchange and retries the test.
            assertTrue(callback, callback.startsWith(endpoint + "?action=lqeTestConnection&oauth_token="));
            JobsServer.Response ok = server.get(callback, JobsServer.USER);
            assertEquals(ok.toString() + " " + ok.header("errMsg"), 200, ok.status);
            // Messages come back in headers, URL-encoded, which is why spaces appear as %20.
            assertEquals("The%20connection%20test%20succeeded.", ok.header("succMsg"));
        } finally {
            // The DELETE is in finally so a failed assertion does not leave the data source
            // behind; the extra arguments add a Content-Type header.
            server.call("DELETE", endpoint, JobsServer.ADMIN, null, (byte[]) null, "Content-Type", "text/turtle");
        }
    }

    /**
     * A client signs the connection test as the consumer lqe with the user's access token, without cookies: the data
     * source is on the report builder's own JTS (its discovery URL is jts.discovery.url), so the report builder takes
     * the user's token from the Authorization header and the connection test runs as the user, who sees nothing until
     * granted the index.
     */
    @Test
    public void connectionTestWithTheUsersTokenInTheAuthorizationHeader() throws Exception {
        // the consumer's own user may read the index, the user not yet
        server.grantIndex("lqe_user");
        String jts = root + "/jts";
        // Instead of explicit OAuth URIs, only the JTS discovery URL is given, which the class
        // comment says marks the data source as being on the report builder's own JTS.
        String endpoint = addDataSource("<http://jazz.net/xmlns/prod/jazz/discovery/1.0/discovery> <" + jts + "/discovery>");
        try {
            // Obtains the user's access token and secret for consumer lqe directly, with no
            // browser authorization step.
            Map<String, String> token = server.accessToken("lqe", "lqe-secret", JobsServer.USER);
            // The net.oauth accessor signs requests with the consumer key and secret plus the
            // user's token.
            OAuthAccessor lqe = new OAuthAccessor(new OAuthConsumer(null, "lqe", "lqe-secret", null));
            lqe.accessToken = token.get("oauth_token");
            lqe.tokenSecret = token.get("oauth_token_secret");

            String test = endpoint + "?action=lqeTestConnection";
            // The request carries no user session, only an Authorization header signed for this
            // exact GET URL, so the signature must be built from the same test string.
            JobsServer.Response denied = server.call("GET", test, null, null, (byte[]) null, "Authorization",
                    lqe.newRequestMessage("GET", test, OAuth.newList()).getAuthorizationHeader(null));
            // Before the grant the user sees nothing, so the test answers 400 with an errMsg
            // saying there is no access.
            assertEquals(denied.toString(), 400, denied.status);
            assertTrue(denied.header("errMsg"), denied.header("errMsg").contains("you%20have%20no%20access"));
            // After the grant, a newly signed message is built, not the first header reused, and
            // the same test succeeds.
            server.grantIndex("lqe_user", JobsServer.USER);
            JobsServer.Response ok = server.call("GET", test, null, null, (byte[]) null, "Authorization",
                    lqe.newRequestMessage("GET", test, OAuth.newList()).getAuthorizationHeader(null));
            assertEquals(ok.toString() + " " + ok.header("errMsg"), 200, ok.status);
            assertEquals("The%20connection%20test%20succeeded.", ok.header("succMsg"));
        } finally {
            server.call("DELETE", endpoint, JobsServer.ADMIN, null, (byte[]) null, "Content-Type", "text/turtle");
        }
    }
}

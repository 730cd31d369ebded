package com.ibm.team.integration.reporting.data.restservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.integration.reporting.JobsServer;

/**
 * The per-user OAuth 1.0a grant of a data source, through the README start with the report builder and the query
 * engine in JTS mode: the data source signs as the consumer lqe, for which the user has granted nothing yet, so the
 * query engine refuses the user's token of the report builder; the connection test answers 401 with the page where
 * the user authorizes a request token, and the callback back to the test gets the user's access token.
 */
public class DataSourceGrantJobsTest {

    @Test
    public void connectionTestAfterTheUsersGrant() throws Exception {
        JobsServer server = JobsServer.startJtsWithQueryEngine("grant");
        try {
            String root = "http://localhost:" + server.port;
            JobsServer.Response put = server.call("PUT", root + "/provider/resources/d1", null, "text/turtle",
                    "<> a <http://open-services.net/ns/rm#Requirement> ; <http://purl.org/dc/terms/title> \"Defect\" ;"
                            + " <http://purl.org/dc/terms/created> \"2026-01-01T00:00:00Z\"^^<http://www.w3.org/2001/XMLSchema#dateTime> .");
            assertEquals(put.toString(), 201, put.status);
            JobsServer.Response source = server.signed("POST", root + "/lqe/data-source-config?publicAccess=true", "application/json",
                    "{\"url\":\"" + root + "/provider/trs\",\"authType\":\"noauth\",\"label\":\"Provider\",\"refreshRate\":1}");
            assertEquals(source.toString(), 201, source.status);
            // the user and the consumer's own user may read the index too
            String href = new org.apache.wink.json4j.JSONObject(server.signed("GET", root + "/lqe/rg-hierarchy", null, null).body())
                    .getJSONArray("items").getJSONObject(0).getString("permissions-href");
            href = href.startsWith("http") ? href : root + href;
            JobsServer.Response grant = server.signed("PUT", href, "application/json", "{\"inheritPermissions\":false,\"authorizedUsers\":"
                    + "[{\"id\":\"rs_user\"},{\"id\":\"lqe_user\"},{\"id\":\"user\"}],\"authorizedUserGroupIDs\":[]}",
                    "If-Match", server.signed("GET", href, null, null).header("ETag"));
            assertEquals(grant.toString(), 204, grant.status);
            String titles = root + "/lqe/sparql?query=" + JobsServer.enc("SELECT ?t WHERE { ?s <http://purl.org/dc/terms/title> ?t }");
            assertTrue("indexed", JobsServer.waitFor(60,
                    () -> server.signed("GET", titles, null, null, "Cache-Control", "no-cache").body().contains("Defect")));

            String jts = root + "/jts";
            JobsServer.Response add = server.call("POST", "endpoint", JobsServer.ADMIN, "text/turtle",
                    "@prefix gw: <http://jazz.net/ns/reporting/gateway#> .\n@prefix dcterms: <http://purl.org/dc/terms/> .\n"
                            + "<x> a gw:Endpoint ; dcterms:title \"Query engine\" ; gw:sparqlEndpointLocation <" + root + "/lqe/sparql> ;"
                            + " gw:dataSourceType \"ds.sparql.lqe\" ; gw:oauthEnabled \"true\" ; gw:authType \"authtype.jts\" ;"
                            + " gw:oauthConsumerKey \"lqe\" ; gw:oauthConsumerSecret \"lqe-secret\" ; gw:oauthRequestTokenURI <" + jts
                            + "/oauth-request-token> ; gw:authorizationURI <" + jts + "/oauth-authorize> ; gw:oauthAccessTokenURI <" + jts
                            + "/oauth-access-token> ; gw:jauthCheckAuthUrl <" + jts + "/jauth-check-auth> .\n");
            assertEquals(add.toString(), 201, add.status);

            JobsServer.Response refused = server.get(add.header("Location") + "?action=lqeTestConnection", JobsServer.USER);
            assertEquals(refused.toString(), 401, refused.status);
            String authorize = refused.header("X-jazz-web-oauth-url");
            assertTrue(authorize, authorize.startsWith(jts + "/oauth-authorize?oauth_token="));
            JobsServer.Response authorized = server.get(authorize, JobsServer.USER);
            assertEquals(authorized.toString(), 302, authorized.status);
            String callback = authorized.header("Location");
            assertTrue(callback, callback.startsWith(add.header("Location") + "?action=lqeTestConnection&oauth_token="));
            JobsServer.Response ok = server.get(callback, JobsServer.USER);
            assertEquals(ok.toString() + " " + ok.header("errMsg"), 200, ok.status);
            assertEquals("Test%20connection%20OK.", ok.header("succMsg"));
        } finally {
            server.stop();
        }
    }
}

/*
 * Runs the query services against one server whose index holds three provider resources: two
 * titled defects and a configuration. The class setup PUTs them, registers the provider's TRS feed
 * as a data source and waits until the plain user can query both titles, so every test can count
 * on that data. The tests then check answers, status codes and headers of the SPARQL, full-text
 * and configuration-scoped endpoints, the paged jobs, TRS dumps and logs, and the vocabulary
 * recovery. Several poll with waitFor wherever the server finishes its work in the background.
 */
package com.ibm.team.jis.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.apache.wink.json4j.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Query jobs over the indexed feed of the stand-in provider: the SPARQL and full-text endpoints, the
 * configuration-scoped ones, the paged selection and configuration jobs, Gremlin, TRS dumps and logs, and the
 * vocabulary recovery.
 */
public class QueryJobsTest {

    /**
     * Sorted by title, so "First defect" comes before "Second defect"; the GRAPH pattern limits
     * matches to triples in named graphs.
     */
    private static final String TITLES = "SELECT ?s ?t WHERE { GRAPH ?g { ?s <http://purl.org/dc/terms/title> ?t } } ORDER BY ?t";

    private static LqeServer lqe;

    @BeforeClass
    public static void start() throws Exception {
        lqe = LqeServer.start("query", false, "lqe.minimum.trs.refresh.rate=1");
        // Each body is Turtle whose <> stands for the resource's own URL under
        // /provider/resources, and 201 shows it was created.
        assertEquals(201, lqe.putResource("r1", "<> <http://purl.org/dc/terms/title> \"First defect\" ."));
        assertEquals(201, lqe.putResource("r2", "<> <http://purl.org/dc/terms/title> \"Second defect\" ."));
        // cfg1 is typed as a configuration and names a component; configurationScopedEndpoints
        // later waits for this resource to be known as a configuration.
        assertEquals(201, lqe.putResource("cfg1", "<> a <http://open-services.net/ns/config#Configuration> ; "
                + "<http://open-services.net/ns/config#component> <" + lqe.base + "/provider/resources/comp1> ."));
        // 201 shows the data source was created; the wait below queries as the plain user, so that
        // user must be able to see its data.
        LqeServer.Response r = lqe.send("POST", "/data-source-config?publicAccess=true", LqeServer.ADMIN, "application/json",
                "{\"url\":\"" + lqe.trsUrl() + "\",\"authType\":\"noauth\",\"label\":\"Provider\",\"refreshRate\":1}");
        assertEquals(r.toString(), 201, r.status);
        // Up to 90 s for the first indexing; every test assumes both titles are present.
        assertTrue("indexed", LqeServer.waitFor(90, () -> {
            String body = lqe.select("/sparql", LqeServer.USER, TITLES).body();
            return body.contains("First defect") && body.contains("Second defect");
        }));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stopped in the background: after a background TRS dump the download service waits up to 300 s at
        // shutdown for the scheduled deletion of the dump (lqe.max.link.timeout hours later).
        Thread stopping = new Thread(() -> {
            try {
                lqe.stop();
            } catch (Exception e) {
                // the JVM ends with the tests
            }
        });
        // A daemon thread doesn't keep the JVM alive, so the test run can end while the stop is
        // still waiting.
        stopping.setDaemon(true);
        stopping.start();
    }

    @Test
    public void sparqlGetAndPost() throws Exception {
        LqeServer.Response get = lqe.select("/sparql", LqeServer.USER, TITLES);
        assertEquals(get.toString(), 200, get.status);
        // select asked for SPARQL JSON, and the answer's type must equal that string exactly, with
        // no charset.
        assertEquals("application/sparql-results+json", get.header("Content-Type"));
        assertNotNull(get.header("X-LQE-Query-Exec-Time"));
        // Compares the titles' positions in the body text to check the ORDER BY ?t.
        assertTrue(get.body(), get.body().indexOf("First defect") < get.body().indexOf("Second defect"));

        LqeServer.Response post = lqe.send("POST", "/sparql", LqeServer.USER, "application/x-www-form-urlencoded",
                "query=" + LqeServer.enc(TITLES), "Accept", "application/sparql-results+json");
        assertEquals(post.toString(), 200, post.status);
        assertTrue(post.body(), post.body().contains("Second defect"));

        // A form without a query parameter is a client error.
        LqeServer.Response noQuery = lqe.send("POST", "/sparql", LqeServer.USER, "application/x-www-form-urlencoded", "x=1");
        assertEquals(noQuery.toString(), 400, noQuery.status);
        LqeServer.Response badQuery = lqe.select("/sparql", LqeServer.USER, "SELECT WHERE");
        assertEquals(badQuery.toString(), 400, badQuery.status);
    }

    @Test
    public void resultCacheAnswersARepeatedQuery() throws Exception {
        String query = "SELECT ?t WHERE { GRAPH ?g { ?s <http://purl.org/dc/terms/title> ?t } } LIMIT 7";
        // Both are plain calls without Cache-Control: no-cache, so the second, identical query is
        // answered from the result cache.
        LqeServer.Response first = lqe.call("GET", "/lqe/sparql?query=" + LqeServer.enc(query), LqeServer.USER, null, null);
        LqeServer.Response second = lqe.call("GET", "/lqe/sparql?query=" + LqeServer.enc(query), LqeServer.USER, null, null);
        assertEquals("false", first.header("X-LQE-Cache-Hit"));
        assertEquals("true", second.header("X-LQE-Cache-Hit"));
        // The same query through select carries no-cache, so it runs again and reports false.
        assertEquals("false", lqe.select("/sparql", LqeServer.USER, query).header("X-LQE-Cache-Hit"));
    }

    @Test
    public void serviceDescriptionWithoutAQuery() throws Exception {
        // With no query parameter, the endpoint answers with its service description in RDF/XML,
        // which names its own URL.
        LqeServer.Response r = lqe.call("GET", "/lqe/sparql", LqeServer.USER, null, null, "Accept", "application/rdf+xml");
        assertEquals(200, r.status);
        assertTrue(r.body(), r.body().contains("http://www.w3.org/ns/sparql-service-description#"));
        assertTrue(r.body(), r.body().contains(lqe.base + "/lqe/sparql"));
    }

    @Test
    public void limitsAndTimeouts() throws Exception {
        LqeServer.Response one = lqe.select("/sparql", LqeServer.USER, TITLES, "limit", "1");
        assertEquals(one.toString(), 200, one.status);
        // limit=1 caps the bindings at one, although two titles match.
        assertEquals(1, new JSONObject(one.body()).getJSONObject("results").getJSONArray("bindings").length());
        // limit and timeout must be numbers; text values answer 400.
        assertEquals(400, lqe.select("/sparql", LqeServer.USER, TITLES, "limit", "many").status);
        assertEquals(200, lqe.select("/sparql", LqeServer.USER, TITLES, "timeout", "30").status);
        assertEquals(400, lqe.select("/sparql", LqeServer.USER, TITLES, "timeout", "soon").status);
        // counting the cross product of six copies of every triple runs far past the one-second timeout, which cancels it
        String product = "SELECT (COUNT(*) AS ?n) WHERE { GRAPH ?g1 { ?a ?b ?c } GRAPH ?g2 { ?d ?e ?f } GRAPH ?g3 { ?h ?i ?j } "
                + "GRAPH ?g4 { ?k ?l ?m } GRAPH ?g5 { ?o ?p ?q } GRAPH ?g6 { ?r ?s ?t } }";
        LqeServer.Response cancelled = lqe.select("/sparql", LqeServer.USER, product, "timeout", "1");
        // 408 shows that the query was cancelled, not merely answered late.
        assertEquals(cancelled.toString(), 408, cancelled.status);
    }

    @Test
    public void unversionedAndFullText() throws Exception {
        LqeServer.Response unversioned = lqe.select("/sparql-unversioned", LqeServer.USER, TITLES);
        assertEquals(unversioned.toString(), 200, unversioned.status);
        assertTrue(unversioned.body(), unversioned.body().contains("First defect"));

        // Full-text form: the textMatch pattern binds ?object and ?score for literals matching
        // "Second", so only r2's title is found and r1 must be absent.
        String fts = "SELECT ?subject ?predicate ?object ?score WHERE { ( ?object ?score ) "
                + "<http://jazz.net/ns/fts#textMatch> \"Second\" . ?subject ?predicate ?object . } ORDER BY Desc(?score)";
        LqeServer.Response found = lqe.select("/fts-unversioned", LqeServer.USER, fts);
        assertEquals(found.toString(), 200, found.status);
        assertTrue(found.body(), found.body().contains(lqe.base + "/provider/resources/r2"));
        assertTrue(found.body(), !found.body().contains(lqe.base + "/provider/resources/r1"));
        // A query without a text match is refused on the full-text endpoint.
        assertEquals(400, lqe.select("/fts-unversioned", LqeServer.USER, TITLES).status);
    }

    @Test
    public void configurationScopedEndpoints() throws Exception {
        String gc = "http://example.org/configurations/unknown";
        // The configuration URI is encoded twice, the same form in which the server builds the
        // Location checked at the end of this test.
        LqeServer.Response single = lqe.select("/sparql-single-config/default/" + LqeServer.enc(LqeServer.enc(gc)),
                LqeServer.USER, TITLES);
        assertEquals(single.toString(), 404, single.status);
        // The 404 for an unknown configuration carries X-LQE-Configuration-Not-Found: true.
        assertEquals("true", single.header("X-LQE-Configuration-Not-Found"));
        assertEquals(404, lqe.select("/fts-single-config/default/" + LqeServer.enc(LqeServer.enc(gc)), LqeServer.USER, TITLES).status);

        String path = "/lqe/sparql-variable-config?query=" + LqeServer.enc(TITLES);
        // Without a Configuration-Context header, the variable-configuration endpoint answers 400.
        assertEquals(400, lqe.call("GET", path, LqeServer.USER, null, null).status);
        LqeServer.Response variable = lqe.call("GET", path, LqeServer.USER, null, null, "Configuration-Context", gc);
        assertEquals(variable.toString(), 404, variable.status);
        assertEquals(404, lqe.call("GET", "/lqe/fts-variable-config?query=" + LqeServer.enc(TITLES), LqeServer.USER, null, null,
                "Configuration-Context", gc).status);
        // An unknown partition in the path also answers 404.
        assertEquals(404, lqe.call("GET", "/lqe/sparql-variable-config/nosuchpartition?query=" + LqeServer.enc(TITLES),
                LqeServer.USER, null, null, "Configuration-Context", gc).status);

        // an indexed configuration of the provider: the query is sent on to its single-configuration endpoint
        final String known = lqe.base + "/provider/resources/cfg1";
        // The configuration is known only once it is indexed and cached, so a 307 is polled for up
        // to 60 s. call does not follow redirects, so the status itself is seen.
        assertTrue("configuration not in the cache", LqeServer.waitFor(60,
                () -> lqe.call("GET", path, LqeServer.USER, null, null, "Configuration-Context", known).status == 307));
        // The Location is the single-configuration endpoint with the twice-encoded configuration
        // and the original query string.
        assertEquals(lqe.base + "/lqe/sparql-single-config/" + LqeServer.enc(LqeServer.enc(known)) + "?query=" + LqeServer.enc(TITLES),
                lqe.call("GET", path, LqeServer.USER, null, null, "Configuration-Context", known).header("Location"));
    }

    @Test
    public void configurationSearch() throws Exception {
        LqeServer.Response r = lqe.get("/config-search?searchType=config&searchTerm=stream", LqeServer.USER);
        assertEquals(r.toString(), 200, r.status);
        // No configuration matches the term, so values is empty; an unknown searchType or no
        // parameters at all answer 400.
        assertEquals(0, new JSONObject(r.body()).getJSONArray("values").length());
        assertEquals(400, lqe.get("/config-search?searchType=everything", LqeServer.USER).status);
        assertEquals(400, lqe.get("/config-search", LqeServer.USER).status);
    }

    @Test
    public void selectionAndConfigurationPagedJobs() throws Exception {
        String gc = LqeServer.enc("http://example.org/configurations/1");
        for (String job : new String[] { "/selection", "/configuration" }) {
            // Each POST starts a job and answers 202 with a Location holding the job id; that
            // location is polled until it answers 200.
            LqeServer.Response started = lqe.send("POST", job + "?url=" + gc, LqeServer.USER, null, null);
            assertEquals(started.toString(), 202, started.status);
            String location = started.header("Location");
            assertTrue(location, location.startsWith(lqe.base + "/lqe" + job + "?jobid="));
            assertTrue(job, LqeServer.waitFor(30, () -> lqe.call("GET", location, LqeServer.USER, null, null).status == 200));
            // Without the url parameter, the job is refused with 400.
            assertEquals(400, lqe.send("POST", job, LqeServer.USER, null, null).status);
        }
    }

    @Test
    public void gremlinIsUnavailableWhileThePropertyGraphStoreIsOff() throws Exception {
        // Both the versioned and the unversioned Gremlin paths answer 503.
        assertEquals(503, lqe.get("/gremlin", LqeServer.USER).status);
        assertEquals(503, lqe.get("/gremlin-unversioned", LqeServer.USER).status);
    }

    @Test
    public void trsDumpsAndLogs() throws Exception {
        String url = "?url=" + LqeServer.enc(lqe.trsUrl());
        // A GET returns the dump at once as a zip download.
        LqeServer.Response dump = lqe.get("/trs-download" + url, LqeServer.ADMIN);
        assertEquals(dump.toString(), 200, dump.status);
        assertTrue(isZip(dump.bytes));
        assertTrue(dump.header("Content-Disposition"), dump.header("Content-Disposition").contains(".zip"));

        // A POST starts the dump in the background with 202; the file is then fetched from
        // /trs-download-file until its bytes form a zip.
        LqeServer.Response background = lqe.send("POST", "/trs-download" + url, LqeServer.ADMIN, null, null);
        assertEquals(background.toString(), 202, background.status);
        assertTrue(LqeServer.waitFor(30, () -> isZip(lqe.get("/trs-download-file" + url, LqeServer.ADMIN).bytes)));

        LqeServer.Response logs = lqe.get("/trs-log-download" + url, LqeServer.ADMIN);
        assertEquals(logs.toString(), 200, logs.status);
        assertTrue(isZip(logs.bytes));
        // A feed URL that was never registered fails with some 4xx or 5xx status; the test does
        // not fix the exact code.
        assertTrue(lqe.get("/trs-download?url=" + LqeServer.enc(lqe.base + "/none"), LqeServer.ADMIN).status >= 400);
    }

    @Test
    public void vocabularyRecovery() throws Exception {
        // restore=true as the admin answers 200, but the graphs appear only after the synchroniser
        // runs, so the query below polls for up to 90 s.
        LqeServer.Response r = lqe.send("POST", "/vocabulary-recover?restore=true", LqeServer.ADMIN, null, null);
        assertEquals(r.toString(), 200, r.status);
        // the vocabulary graphs (from the /vocab files) answer queries once the synchroniser (every minute) ran
        String query = "SELECT ?t WHERE { GRAPH <http://open-services.net/ns/core#> "
                + "{ <http://open-services.net/ns/core#ResourceShape> a ?t } }";
        assertTrue(LqeServer.waitFor(90, () -> lqe.select("/sparql", LqeServer.ADMIN, query).body()
                .contains("http://www.w3.org/2000/01/rdf-schema#Class")));
        // The plain user is refused with 403.
        assertEquals(403, lqe.send("POST", "/vocabulary-recover", LqeServer.USER, null, null).status);
    }

    private static boolean isZip(byte[] bytes) {
        // A zip starts with the bytes 'P' 'K'; requiring more than four bytes rejects empty or
        // truncated answers.
        return bytes.length > 4 && bytes[0] == 'P' && bytes[1] == 'K';
    }
}

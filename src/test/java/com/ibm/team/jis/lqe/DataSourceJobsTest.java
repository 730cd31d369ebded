/*
 * Drives one query-engine server through its HTTP admin, query and full-text endpoints. One server
 * is started for the whole class. start first stores two titled resources in the provider and then
 * registers the provider's TRS feed, so every test sees that data source and the state left by the
 * others. The helpers register, path, config and nodeId wrap the requests the tests repeat, and
 * they assert the status before parsing so that a failure shows the whole response. Tests that
 * wait for background indexing poll LqeServer.waitFor with a condition and keep the last body for
 * the failure message.
 */
package com.ibm.team.jis.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data source jobs and indexing: the stand-in provider's TRS feed is registered, read, paused, resumed, reindexed
 * and removed; its resources land in the TDB and Lucene indexes, and a change in the provider shows after the
 * next poll (the data source's refreshRate in seconds, bounded below by lqe.minimum.trs.refresh.rate).
 */
public class DataSourceJobsTest {

    /**
     * Lists every subject and title in any named graph, so the result shows whichever titles are
     * indexed at that moment.
     */
    private static final String TITLES = "SELECT ?s ?t WHERE { GRAPH ?g { ?s <http://purl.org/dc/terms/title> ?t } }";

    private static LqeServer lqe;

    @BeforeClass
    public static void start() throws Exception {
        // The setting lowers the minimum refresh rate to 1, so the refreshRate of 1 sent by
        // register is not raised and changes show quickly.
        lqe = LqeServer.start("datasources", false, "lqe.minimum.trs.refresh.rate=1");
        // 201 means the resource is new. Updating it later answers 204.
        assertEquals(201, lqe.putResource("r1", "<> <http://purl.org/dc/terms/title> \"Alpha requirement\" ."));
        assertEquals(201, lqe.putResource("r2", "<> <http://purl.org/dc/terms/title> \"Beta requirement\" ."));
        LqeServer.Response r = register(lqe.trsUrl(), "Provider");
        assertEquals(r.toString(), 201, r.status);
    }

    @AfterClass
    public static void stop() throws Exception {
        lqe.stop();
    }

    private static LqeServer.Response register(String url, String label) throws Exception {
        // The JSON is built by concatenation and the values are not escaped, so url and label must
        // not contain quotes or backslashes.
        return lqe.send("POST", "/data-source-config?publicAccess=true", LqeServer.ADMIN, "application/json",
                "{\"url\":\"" + url + "\",\"authType\":\"noauth\",\"label\":\"" + label + "\",\"refreshRate\":1}");
    }

    private static String path(String url) {
        // The whole feed URL is encoded into a single path segment that identifies the data
        // source.
        return "/data-source-config/" + LqeServer.enc(url);
    }

    private static JSONObject config(String url) throws Exception {
        LqeServer.Response r = lqe.get(path(url), LqeServer.ADMIN);
        assertEquals(r.toString(), 200, r.status);
        return new JSONObject(r.body());
    }

    private static String nodeId() throws Exception {
        LqeServer.Response nodes = lqe.get("/node-details-for-reindex", LqeServer.ADMIN);
        assertEquals(nodes.toString(), 200, nodes.status);
        // Only the first node listed is used. The per-node operation maps below are keyed by this
        // id.
        return new JSONObject(nodes.body()).getJSONArray("collection").getJSONObject(0).getString("id");
    }

    @Test
    public void registerListAndRead() throws Exception {
        LqeServer.Response list = lqe.get("/data-source-config", LqeServer.ADMIN);
        assertEquals(list.toString(), 200, list.status);
        // The JSON body may escape '/' as '\/', so it is unescaped before the URL is searched.
        assertTrue(list.body(), list.body().replace("\\/", "/").contains("\"url\":\"" + lqe.trsUrl() + "\""));
        JSONObject one = config(lqe.trsUrl());
        assertEquals("Provider", one.getString("label"));
        assertEquals("noauth", one.getJSONObject("authProperties").getString("authType"));
        // Registering the same URL again gives 409 even with a different label.
        assertEquals(409, register(lqe.trsUrl(), "Again").status);
        assertEquals(404, lqe.get(path(lqe.base + "/provider/none"), LqeServer.ADMIN).status);
    }

    @Test
    public void indexesTheFeedAndFollowsItsChangeLog() throws Exception {
        // A one-element array lets the lambda store the last body it saw, for the message of the
        // assertion that follows.
        String[] last = new String[1];
        boolean indexed = LqeServer.waitFor(60, () -> {
            String body = last[0] = lqe.select("/sparql", LqeServer.USER, TITLES).toString();
            return body.contains("Alpha requirement") && body.contains("Beta requirement");
        });
        assertTrue(last[0], indexed);
        // the Lucene index answers the full-text search
        String fts = "SELECT ?subject ?predicate ?object ?score WHERE { ( ?object ?score ) "
                + "<http://jazz.net/ns/fts#textMatch> \"Alpha\" . ?subject ?predicate ?object . } ORDER BY Desc(?score)";
        // The full-text search for "Alpha" must name r1's URL, which shows that the Lucene index
        // was filled as well as TDB.
        assertTrue(lqe.select("/fts-unversioned", LqeServer.USER, fts).body().contains(lqe.base + "/provider/resources/r1"));

        // Retitling r1 and deleting r2 must both show after a later poll: Gamma present, and Alpha
        // and Beta gone.
        assertEquals(204, lqe.putResource("r1", "<> <http://purl.org/dc/terms/title> \"Gamma requirement\" ."));
        assertEquals(204, lqe.call("DELETE", "/provider/resources/r2", null, null, null).status);
        boolean changed = LqeServer.waitFor(60, () -> {
            String body = last[0] = lqe.select("/sparql", LqeServer.USER, TITLES).toString();
            return body.contains("Gamma requirement") && !body.contains("Alpha requirement")
                    && !body.contains("Beta requirement");
        });
        assertTrue(last[0], changed);
    }

    @Test
    public void statusOfTheDataSource() throws Exception {
        String node = nodeId();
        // The data source is waited on until it reports COMPLETED, before its status details are
        // read.
        assertTrue(LqeServer.waitFor(60, () -> lqe.get("/trs-config?url=" + LqeServer.enc(lqe.trsUrl()), LqeServer.ADMIN)
                .body().contains("\"status\":\"COMPLETED\"")));
        LqeServer.Response details = lqe.get("/data-source-status-details?url=" + LqeServer.enc(lqe.trsUrl())
                + "&nodeId=" + LqeServer.enc(node), LqeServer.ADMIN);
        assertEquals(details.toString(), 200, details.status);
        JSONObject json = new JSONObject(details.body());
        assertEquals(lqe.trsUrl(), json.getString("url"));
        assertEquals(node, json.getString("nodeId"));
        // An unknown feed gives 404 here, while the index-manager below answers 400 for one.
        assertEquals(404, lqe.get("/trs-config?url=" + LqeServer.enc(lqe.base + "/provider/none"), LqeServer.ADMIN).status);
    }

    @Test
    public void pauseResumeReindexAndRemove() throws Exception {
        // a second registration of the same feed under another host name, so the first keeps indexing
        String other = "http://127.0.0.1:" + lqe.port + "/provider/trs";
        assertEquals(201, register(other, "Other").status);
        String node = nodeId();
        // The prefix ends in "action=", so each request only appends pause, resume or reindex.
        String trs = "/index-manager?trs=" + LqeServer.enc(other) + "&action=";

        assertEquals(200, lqe.send("POST", trs + "pause", LqeServer.ADMIN, null, null).status);
        // Pause and resume are recorded per node, under requestedNodeOperations keyed by the node
        // id.
        assertEquals("PAUSE_INDEXING", config(other).getJSONObject("requestedNodeOperations").getJSONObject(node).getString("type"));
        assertEquals(200, lqe.send("POST", trs + "resume", LqeServer.ADMIN, null, null).status);
        assertEquals("RESUME_INDEXING", config(other).getJSONObject("requestedNodeOperations").getJSONObject(node).getString("type"));
        int version = config(other).getInt("version");
        assertEquals(200, lqe.send("POST", trs + "reindex", LqeServer.ADMIN, null, null).status);
        JSONObject reindexed = config(other);
        // A reindex raises the version by one (for example, 3 becomes 4) and is recorded as a
        // global operation, not a per-node one.
        assertEquals(version + 1, reindexed.getInt("version"));
        assertEquals("REINDEX", reindexed.getJSONObject("requestedGlobalOperation").getString("type"));
        assertEquals(400, lqe.send("POST", "/index-manager?trs=" + LqeServer.enc(lqe.base + "/none") + "&action=pause",
                LqeServer.ADMIN, null, null).status);

        // the same actions for every data source
        assertEquals(200, lqe.send("POST", "/trs-config?action=pause", LqeServer.ADMIN, null, null).status);
        assertEquals("PAUSE_INDEXING", config(other).getJSONObject("requestedNodeOperations").getJSONObject(node).getString("type"));
        assertEquals(200, lqe.send("POST", "/trs-config?action=resume", LqeServer.ADMIN, null, null).status);
        // Resume is checked on the main feed as well, which shows that the trs-config actions
        // reach every data source.
        assertEquals("RESUME_INDEXING", config(lqe.trsUrl()).getJSONObject("requestedNodeOperations").getJSONObject(node).getString("type"));
        // One day ahead, in epoch milliseconds. It is sent as a string in the schedule field.
        long tomorrow = System.currentTimeMillis() + 86400000L;
        assertEquals(200, lqe.send("POST", "/trs-config?action=remove", LqeServer.ADMIN, "application/json",
                "{\"schedule\":\"" + tomorrow + "\"}").status);
        JSONObject removal = config(other).getJSONObject("requestedGlobalOperation");
        // A scheduled removal is only recorded as the requested global operation, so the data
        // source stays readable afterwards.
        assertEquals("REMOVE", removal.getString("type"));
        // A POST with no action gives 400.
        assertEquals(400, lqe.send("POST", "/trs-config", LqeServer.ADMIN, null, null).status);
        assertEquals(200, lqe.send("POST", "/trs-config?action=reindex", LqeServer.ADMIN, null, null).status);
        assertEquals("REINDEX", config(lqe.trsUrl()).getJSONObject("requestedGlobalOperation").getString("type"));

        // removal of one data source
        LqeServer.Response removed = lqe.send("DELETE", path(other), LqeServer.ADMIN, null, null, "If-Match",
                lqe.get(path(other), LqeServer.ADMIN).header("ETag"));
        // Any success status is accepted, since only the later 404 matters.
        assertTrue(removed.toString(), removed.status < 300);
        assertEquals(404, lqe.get(path(other), LqeServer.ADMIN).status);
    }

    @Test
    public void indexerAndDatasetProviderSettings() throws Exception {
        // the indexer settings are stored by the first PUT of the application settings
        assertEquals(404, lqe.get("/indexer-config", LqeServer.ADMIN).status);
        // The application setting lqe.batchSize is read back as indexer.batchSize.
        assertEquals(200, lqe.send("PUT", "/app-config", LqeServer.ADMIN, "application/json", "{\"lqe.batchSize\":2000}").status);
        LqeServer.Response indexer = lqe.get("/indexer-config", LqeServer.ADMIN);
        assertEquals(2000, new JSONObject(indexer.body()).getInt("indexer.batchSize"));
        String etag = indexer.header("ETag");
        LqeServer.Response put = lqe.send("POST", "/indexer-config", LqeServer.ADMIN, "application/json",
                "{\"indexer.batchSize\":1500}", "If-Match", etag);
        assertTrue(put.toString(), put.status < 300);
        assertEquals(1500, new JSONObject(lqe.get("/indexer-config", LqeServer.ADMIN).body()).getInt("indexer.batchSize"));
        // A fresh ETag is fetched so that the 400 comes from the unknown key, not from a stale
        // ETag.
        LqeServer.Response bad = lqe.send("POST", "/indexer-config", LqeServer.ADMIN, "application/json", "{\"no.such.key\":1}",
                "If-Match", lqe.get("/indexer-config", LqeServer.ADMIN).header("ETag"));
        assertEquals(bad.toString(), 400, bad.status);

        LqeServer.Response provider = lqe.get("/dataset-provider", LqeServer.ADMIN);
        assertEquals(provider.toString(), 200, provider.status);
        // The current value n is read and n + 1 is written, so the change shows whatever the
        // default is.
        int clauses = new JSONObject(provider.body()).getInt("dataset.provider.ftsMaxClause");
        LqeServer.Response patch = lqe.send("POST", "/dataset-provider", LqeServer.ADMIN, "application/json",
                "{\"dataset.provider.ftsMaxClause\":" + (clauses + 1) + "}", "If-Match", provider.header("ETag"));
        assertTrue(patch.toString(), patch.status < 300);
        assertEquals(clauses + 1, new JSONObject(lqe.get("/dataset-provider", LqeServer.ADMIN).body())
                .getInt("dataset.provider.ftsMaxClause"));
        LqeServer.Response unknown = lqe.send("POST", "/dataset-provider", LqeServer.ADMIN, "application/json",
                "{\"no.such.key\":1}", "If-Match", lqe.get("/dataset-provider", LqeServer.ADMIN).header("ETag"));
        assertEquals(unknown.toString(), 400, unknown.status);
    }

    @Test
    public void dataPartitions() throws Exception {
        LqeServer.Response list = lqe.get("/data-partition-config", LqeServer.ADMIN);
        assertEquals(list.toString(), 200, list.status);
        JSONArray partitions = new JSONObject(list.body()).getJSONArray("collection");
        // Four partitions are expected. Their names are checked against the status listing below.
        assertEquals(4, partitions.length());
        LqeServer.Response one = lqe.get("/data-partition-config/default", LqeServer.ADMIN);
        assertEquals(one.toString(), 200, one.status);
        assertEquals("default", new JSONObject(one.body()).getString("name"));
        assertEquals(404, lqe.get("/data-partition-config/none", LqeServer.ADMIN).status);
        LqeServer.Response status = lqe.get("/data-partition-status", LqeServer.ADMIN);
        assertEquals(status.toString(), 200, status.status);
        for (String name : new String[] { "default", "history", "shapes", "version" }) {
            assertTrue(status.body(), status.body().contains("\"name\":\"" + name + "\""));
        }
    }
}

/*
 * Integration test for resource group permissions. Class setup starts a server with a minimum TRS
 * refresh rate of 1, stores one change request in the provider, and registers the provider as a
 * data source with a refresh rate of 1. The permissions test reads the group hierarchy, grants
 * both users on the index group and waits until both see the resource, then restricts the data
 * source to the admin and waits until the plain user's query misses it. The cache test exercises
 * the per-user access-check cache directly.
 */
package com.ibm.team.jis.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.jis.lqe.acp.AcpCache;

/**
 * Resource group permissions through the README start: a data source is a resource group of the index and inherits
 * the index group's users; once its permissions stop inheriting and name only the admin, a query by the plain user no
 * longer sees its data.
 */
public class PermissionsOpsTest {

    private static LqeServer lqe;

    @BeforeClass
    public static void start() throws Exception {
        lqe = LqeServer.start("permissions", false, "lqe.minimum.trs.refresh.rate=1");
        // The stored resource has a title that the sees query searches for.
        assertEquals(201, lqe.putResource("cr1", "@prefix dcterms: <http://purl.org/dc/terms/> .\n"
                + "<> a <http://open-services.net/ns/cm#ChangeRequest> ; dcterms:title \"Guarded change\" ."));
        LqeServer.Response trs = lqe.send("POST", "/setup/trs", LqeServer.ADMIN, "application/x-www-form-urlencoded",
                "url=" + LqeServer.enc(lqe.trsUrl()) + "&authType=noauth&label=Provider&refreshRate=1");
        assertEquals(trs.toString(), 200, trs.status);
    }

    @AfterClass
    public static void stop() throws Exception {
        lqe.stop();
    }

    /**
     * Runs a SPARQL query as the given user and counts the resource as visible when its path
     * appears in the result body.
     */
    private static boolean sees(String user) throws Exception {
        return lqe.select("/sparql", user, "SELECT ?s WHERE { ?s <http://purl.org/dc/terms/title> \"Guarded change\" }")
                .body().contains("/provider/resources/cr1");
    }

    @Test
    public void userOutsideTheGroupDoesNotSeeItsData() throws Exception {
        // the hierarchy: the data source under the default index group
        LqeServer.Response hierarchy = lqe.get("/rg-hierarchy", LqeServer.ADMIN);
        assertEquals(hierarchy.toString(), 200, hierarchy.status);
        // The first item is taken as the index group, and its first child as the data source.
        JSONObject index = new JSONObject(hierarchy.body()).getJSONArray("items").getJSONObject(0);
        JSONArray children = index.getJSONArray("children");
        JSONObject source = children.getJSONObject(0);
        assertEquals(lqe.trsUrl(), source.getString("group-href"));
        assertTrue(source.getBoolean("inheritPermissions"));
        LqeServer.Response collection = lqe.get("/rgp", LqeServer.ADMIN);
        assertEquals(collection.toString(), 200, collection.status);
        // The collection's JSON escapes slashes as \/, so the href is searched in that escaped
        // form.
        assertTrue(collection.body(), collection.body().contains(index.getString("permissions-href").replace("/", "\\/")));

        String href = source.getString("permissions-href");
        LqeServer.Response current = lqe.call("GET", href, LqeServer.ADMIN, null, null);
        assertEquals(current.toString(), 200, current.status);
        // An id naming no group gives 404.
        assertEquals(404, lqe.get("/rgp/bm8tc3VjaC1ncm91cA", LqeServer.ADMIN).status);

        // the index group grants both users; the data source inherits that
        String indexHref = index.getString("permissions-href");
        // Each permission PUT carries the CSRF header and an If-Match with the ETag from a GET
        // made just before it.
        LqeServer.Response open = lqe.call("PUT", indexHref, LqeServer.ADMIN, "application/json",
                "{\"inheritPermissions\":false,\"authorizedUsers\":[{\"id\":\"admin\"},{\"id\":\"user\"}],\"authorizedUserGroupIDs\":[]}",
                "X-Jazz-CSRF-Prevent", "1", "If-Match", lqe.call("GET", indexHref, LqeServer.ADMIN, null, null).header("ETag"));
        assertEquals(open.toString(), 204, open.status);
        assertTrue("the data source was not indexed or not visible",
                LqeServer.waitFor(90, () -> sees(LqeServer.ADMIN) && sees(LqeServer.USER)));
        // Re-reads the data source permissions so that the If-Match below carries the ETag as it
        // stands after the index group change.
        current = lqe.call("GET", href, LqeServer.ADMIN, null, null);

        LqeServer.Response restrict = lqe.call("PUT", href, LqeServer.ADMIN, "application/json",
                "{\"inheritPermissions\":false,\"authorizedUsers\":[{\"id\":\"admin\"}],\"authorizedUserGroupIDs\":[]}",
                "X-Jazz-CSRF-Prevent", "1", "If-Match", current.header("ETag"));
        assertEquals(restrict.toString(), 204, restrict.status);
        assertFalse(new JSONObject(lqe.call("GET", href, LqeServer.ADMIN, null, null).body()).getBoolean("inheritPermissions"));
        // Access changes reach queries only after some delay, so the test polls until the plain
        // user no longer sees the data.
        assertTrue("the user still sees the group's data", LqeServer.waitFor(60, () -> !sees(LqeServer.USER)));
        // The admin, still named in the group, keeps seeing it.
        assertTrue(sees(LqeServer.ADMIN));
    }

    /** A user's cache of access checks keeps the 500 most recently used URLs; older ones are checked again. */
    @Test
    public void accessCheckCacheKeepsItsItemLimit() {
        AcpCache cache = new AcpCache(LqeServer.USER);
        // Inclusive bounds make 501 entries, one more than the limit, so the oldest entry, number
        // 0, is evicted and number 500 remains.
        for (int i = 0; i <= 500; i++) {
            cache.put(lqe.base + "/acp/" + i, 200, true, 0);
        }
        assertNull(cache.get(lqe.base + "/acp/0"));
        assertNotNull(cache.get(lqe.base + "/acp/500"));
    }
}

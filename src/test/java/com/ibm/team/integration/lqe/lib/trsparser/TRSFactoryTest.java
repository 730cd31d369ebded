/*
 * Runs TRSFactory against a local com.sun HttpServer on a free port that serves Turtle documents
 * from the docs map, so every parse goes over real HTTP. serve prefixes each document with an
 * @base of its own URL, so relative IRIs such as </c/1> resolve to root plus that path; the
 * assertions compare against those values. A document's optional second entry becomes a Link
 * rel="next" header, which pages the TRS 2.0 base. Each test registers its documents, calls create
 * to get an ITRS, and walks its base handle or change log handle.
 */
package com.ibm.team.integration.lqe.lib.trsparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.utils.task.TaskController;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Parsing TRS 1.0 and 2.0 feeds served over HTTP: version detection, base pages, cutoff event
 * and change log order.
 */
@SuppressWarnings("deprecation")
public class TRSFactoryTest {

    private HttpServer server;
    private String root;
    /**
     * Maps a path to {Turtle body, path of the next page or null}. A path not in the map gets a
     * 404.
     */
    private final Map<String, String[]> docs = new HashMap<String, String[]>();
    private TRSFactory factory;

    /**
     * Hands every request a new empty context and ignores the principal.
     */
    private static final IHttpContextFactory CONTEXTS = new IHttpContextFactory() {
        @Override
        public HttpContext createContext(Principal principal) {
            return new BasicHttpContext();
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; root is built from the actual port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // For these requests the URI is just the path, such as /base2p2, which is the map
                // key.
                String path = exchange.getRequestURI().toString();
                String[] doc = docs.get(path);
                if (doc == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = doc[0].getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/turtle");
                if (doc[1] != null) {
                    // The next link is made absolute from root plus the page path.
                    exchange.getResponseHeaders().add("Link", "<" + root + doc[1] + ">; rel=\"next\"");
                }
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        // This client class is deprecated, hence the class-level SuppressWarnings.
        factory = new TRSFactory(new DefaultHttpClient());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String turtle, String next) {
        // For example, serve("/c", ...) makes the body start with @base <root/c>, so <> in the
        // Turtle names the document's own URL.
        docs.put(path, new String[] { "@base <" + root + path + "> .\n" + turtle, next });
    }

    private ITRS create(String path) throws Exception {
        // Each call gets a new TaskController; all the remaining arguments are left null.
        return factory.create(root + path, CONTEXTS, new TaskController(), null, null, null, null, null);
    }

    /**
     * The log's first page holds changes 3 and 2 and points through trs:previous to /log2b, which
     * holds change 1, the cutoff event. The base lists /r/a and /r/b on its first page and /r/c on
     * the page named by its Link header.
     */
    private void serveTrs20() {
        String prefixes = "@prefix trs: <http://open-services.net/ns/core/trs#> .\n@prefix ldp: <http://www.w3.org/ns/ldp#> .\n";
        serve("/trs2", prefixes
                + "<> a trs:TrackedResourceSet ; trs:base </base2> ; trs:changeLog [ a trs:ChangeLog ;\n"
                + "  trs:change </c/3>, </c/2> ; trs:previous </log2b> ] .\n"
                + "</c/3> a trs:Modification ; trs:changed </r/a> ; trs:order 3 .\n"
                + "</c/2> a trs:Deletion ; trs:changed </r/b> ; trs:order 2 .\n", null);
        serve("/log2b", prefixes
                + "<> a trs:ChangeLog ; trs:change </c/1> .\n"
                + "</c/1> a trs:Creation ; trs:changed </r/a> ; trs:order 1 .\n", null);
        serve("/base2", prefixes
                + "<> a ldp:DirectContainer ; ldp:hasMemberRelation ldp:member ; trs:cutoffEvent </c/1> ;\n"
                + "  ldp:member </r/a>, </r/b> .\n", "/base2p2");
        // The second page states membership on </base2> rather than on <>.
        serve("/base2p2", prefixes + "</base2> ldp:member </r/c> .\n", null);
    }

    @Test
    public void trs20BaseIsReadPageByPage() throws Exception {
        serveTrs20();
        ITRS trs = create("/trs2");
        assertTrue(trs instanceof TRS_2_0);
        IBaseHandle base = trs.getBaseResourcesHandle();
        assertEquals(root + "/c/1", base.getCutoffEvent(null));
        Set<String> members = new HashSet<String>();
        Set<String> page;
        int pages = 0;
        // getMembers returns null once no page is left, which ends the loop.
        while ((page = base.getMembers(null)) != null) {
            members.addAll(page);
            pages++;
        }
        // Two pages were read: /base2, then /base2p2.
        assertEquals(2, pages);
        assertEquals(new HashSet<String>(java.util.Arrays.asList(root + "/r/a", root + "/r/b", root + "/r/c")), members);
        assertFalse(base.hasNextPage());
    }

    @Test
    public void trs20ChangeLogIsReturnedOldestFirstAfterTheCutoff() throws Exception {
        serveTrs20();
        ITRS trs = create("/trs2");
        IChangeLogHandle log = trs.getChangeLogHandle();
        // /c/1 is found on the older page /log2b, reached through trs:previous.
        ChangeLogEntry cutoff = log.findChangeLogEntryForCutoffEvent(root + "/c/1", null);
        assertEquals(ChangeKind.CREATION, cutoff.getKind());

        // Entries after the cutoff come oldest first: /c/2 (order 2), then /c/3 (order 3). The
        // cutoff entry itself is not included.
        LinkedList<ChangeLogEntry> changes = log.getChangeEntries(cutoff, null, null, null);
        assertEquals(2, changes.size());
        assertEquals(root + "/c/2", changes.get(0).getIdentifier());
        assertEquals(ChangeKind.DELETION, changes.get(0).getKind());
        assertEquals(root + "/r/a", changes.get(1).getChangedURI());
        assertEquals(ChangeKind.MODIFICATION, changes.get(1).getKind());
    }

    @Test
    public void trs20ChangeLogWithoutTheLastProcessedEntryIsTruncated() throws Exception {
        serveTrs20();
        IChangeLogHandle log = create("/trs2").getChangeLogHandle();
        try {
            // No page holds /c/0, so the log cannot reach this last processed entry and must
            // throw.
            log.getChangeEntries(ChangeLogEntry.create(ChangeKind.CREATION, null, java.math.BigInteger.ZERO, root + "/c/0", null), null, null, null);
            fail("missing entry not reported");
        } catch (TruncatedChangeLogException e) {
            // expected
        }
    }

    @Test
    public void trs10ChangesAreAnRdfList() throws Exception {
        // Uses the TRS 1.0 trs namespace rather than the one used above; create must return a
        // TRS_1_0 for it.
        String prefixes = "@prefix trs: <http://jazz.net/ns/trs#> .\n@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
                + "@prefix ldp: <http://www.w3.org/ns/ldp#> .\n";
        // In 1.0 the changes form an RDF list, newest first, and each trs:order is a string
        // literal.
        serve("/trs1", prefixes
                + "<> a trs:TrackedResourceSet ; trs:base </base1> ; trs:changeLog [ a trs:ChangeLog ;\n"
                + "  trs:changes ( </e/2> </e/1> ) ] .\n"
                + "</e/2> a trs:Modification ; trs:changed </r/x> ; trs:order \"2\" .\n"
                + "</e/1> a trs:Creation ; trs:changed </r/x> ; trs:order \"1\" .\n", null);
        // The cutoff event is rdf:nil, and the single page's nextPage is rdf:nil too, so the base
        // has exactly one page.
        serve("/base1", prefixes
                + "<> trs:cutoffEvent <http://www.w3.org/1999/02/22-rdf-syntax-ns#nil> ; rdfs:member </r/x> .\n"
                + "</base1?page=1> a ldp:Page ; ldp:pageOf <> ; ldp:nextPage <http://www.w3.org/1999/02/22-rdf-syntax-ns#nil> .\n", null);
        ITRS trs = create("/trs1");
        assertTrue(trs instanceof TRS_1_0);
        IBaseHandle base = trs.getBaseResourcesHandle();
        assertEquals("http://www.w3.org/1999/02/22-rdf-syntax-ns#nil", base.getCutoffEvent(null));
        assertEquals(1, base.getMembers(null).size());
        // A second call returns null: no page is left.
        assertNull(base.getMembers(null));

        // The last argument is rdf:nil as the cutoff event; all other arguments are null.
        LinkedList<ChangeLogEntry> changes = trs.getChangeLogHandle().getChangeEntries(null, null, null, null, null,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#nil");
        // one change per resource is kept: the newest
        assertEquals(1, changes.size());
        // Both events change /r/x; only the newer one, /e/2 with order 2, is kept.
        assertEquals(root + "/e/2", changes.get(0).getIdentifier());
    }

    @Test
    public void aDocumentThatIsNoTrsIsRejected() throws Exception {
        // The document has no TrackedResourceSet type.
        serve("/nottrs", "<> <http://purl.org/dc/terms/title> \"x\" .\n", null);
        try {
            create("/nottrs");
            fail("not a TRS");
        } catch (InvalidTRSException e) {
            // expected
        }
    }

    @Test
    public void aChangeEventWithoutOrderIsInvalid() throws Exception {
        String prefixes = "@prefix trs: <http://open-services.net/ns/core/trs#> .\n";
        // /c/9 has no trs:order. InvalidTRSException must be thrown by the time that entry is
        // looked up.
        serve("/bad", prefixes
                + "<> a trs:TrackedResourceSet ; trs:base </b> ; trs:changeLog [ trs:change </c/9> ] .\n"
                + "</c/9> a trs:Creation ; trs:changed </r/z> .\n", null);
        try {
            create("/bad").getChangeLogHandle().findChangeLogEntryForCutoffEvent(root + "/c/9", null);
            fail("invalid change event accepted");
        } catch (InvalidTRSException e) {
            // expected
        }
    }
}

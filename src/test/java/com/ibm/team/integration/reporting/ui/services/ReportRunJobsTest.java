/*
 * Runs the report builder end to end against a server started with a query engine. The class setup
 * publishes Turtle resources at the provider (a resource shape, the OSLC core vocabulary, two
 * requirements and a stream) and registers its TRS feed as a query-engine data source. It then
 * polls SPARQL until those titles are indexed, registers the query engine as a signed endpoint of
 * the report service, and waits for that endpoint's metamodel. Every test relies on the static
 * server, root and endpoint set there, and several save reports through makeReport, which reads a
 * report's index back from the explorer rows.
 */
package com.ibm.team.integration.reporting.ui.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.reporting.JobsServer;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

/**
 * The report builder over the query engine through the README start: the query engine, registered with the
 * authentication server stand-in, indexes resource shapes and defects from the TRS stand-in; the report builder's
 * data source signs its requests as the friend consumer rs (OAuth 1.0a).
 */
public class ReportRunJobsTest {

    /**
     * Namespace bound to the s: prefix in the published Turtle; the service shows it under the
     * dng_shapes prefix, as the preview and relationship assertions expect.
     */
    static final String SHAPES_NS = "https://rm.example/rm/types/";

    /**
     * Set once in start and shared by all tests; endpoint holds the Location URL of the registered
     * query-engine data source, which reportJson embeds in each report body.
     */
    private static JobsServer server;
    private static String root;
    private static String endpoint;

    @BeforeClass
    public static void start() throws Exception {
        server = JobsServer.startWithQueryEngine("reportrun");
        root = "http://localhost:" + server.port;

        // Each published document is parsed on its own, so each must carry its own prefix
        // declarations; this block is prepended to every put.
        String prefixes = "@prefix oslc: <http://open-services.net/ns/core#> .\n@prefix dcterms: <http://purl.org/dc/terms/> .\n"
                + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n@prefix s: <" + SHAPES_NS + "> .\n"
                + "@prefix rm: <http://open-services.net/ns/rm#> .\n";
        // The Defect shape has two properties: a string title and a parent link whose range is
        // Defect itself, which is where the relationship test's Range of SHAPES_NS Defect comes
        // from.
        put("shape", prefixes + "s:Defect a oslc:ResourceShape ; dcterms:title \"Defect\"@en ; oslc:describes rm:Requirement ;\n"
                + "  oslc:property s:Defect_title, s:Defect_parent .\n"
                + "s:Defect_title a oslc:Property ; oslc:name \"title\" ; dcterms:title \"Title\"@en ;\n"
                + "  oslc:propertyDefinition dcterms:title ; oslc:valueType xsd:string .\n"
                + "s:Defect_parent a oslc:Property ; oslc:name \"parent\" ; dcterms:title \"Parent\"@en ;\n"
                + "  oslc:propertyDefinition <https://rm.example/rm/link/parent> ; oslc:valueType oslc:Resource ; oslc:range s:Defect .\n");
        // the OSLC core vocabulary, whose oslc:ResourceShape class the newer query builder parser identifies types with
        put("oslc", prefixes + "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
                + "@prefix vann: <http://purl.org/vocab/vann/> .\n@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
                + "<http://open-services.net/ns/core#> a owl:Ontology ; dcterms:title \"OSLC Core\" ; vann:preferredNamespacePrefix \"oslc\" .\n"
                + "oslc:ResourceShape a rdfs:Class ; rdfs:label \"Resource Shape\" ; rdfs:isDefinedBy <http://open-services.net/ns/core#> .\n"
                + "oslc:instanceShape a rdf:Property ; rdfs:label \"Instance Shape\" ; rdfs:domain oslc:ResourceShape ;"
                + " rdfs:range oslc:ResourceShape ; rdfs:isDefinedBy <http://open-services.net/ns/core#> .\n");
        // Both requirements point to s:Defect as their instance shape, so they are the rows of any
        // Defect report; their titles sort as First before Second.
        put("d1", prefixes + "<> a rm:Requirement ; oslc:instanceShape s:Defect ; dcterms:title \"First defect\" ;\n"
                + "  dcterms:created \"2026-01-01T00:00:00Z\"^^xsd:dateTime .");
        put("d2", prefixes + "<> a rm:Requirement ; oslc:instanceShape s:Defect ; dcterms:title \"Second defect\" ;\n"
                + "  dcterms:created \"2026-01-02T00:00:00Z\"^^xsd:dateTime .");
        // The stream whose title the configurationName call in runningAReport must return.
        put("s1", prefixes + "<> a <http://open-services.net/ns/config#Stream> ; dcterms:title \"Main stream\" .");
        // Signed request to the query engine that adds the provider's TRS feed as a data source;
        // 201 means it was created.
        JobsServer.Response source = server.signed("POST", root + "/lqe/data-source-config?publicAccess=true", "application/json",
                "{\"url\":\"" + root + "/provider/trs\",\"authType\":\"noauth\",\"label\":\"Provider\",\"refreshRate\":1}");
        assertEquals(source.toString(), 201, source.status);
        // Asks for every dcterms:title in the index, which covers the defects, the shape and the
        // stream.
        String titles = root + "/lqe/sparql?query=" + JobsServer.enc("SELECT ?t WHERE { ?s <http://purl.org/dc/terms/title> ?t }");
        // Polls with a limit of 60 until the last defect, the shape title (matched as ">Defect<"
        // so "First defect" doesn't count) and the stream all appear; no-cache asks for a fresh
        // answer on each poll.
        assertTrue("indexed", JobsServer.waitFor(60, () -> {
            JobsServer.Response r = server.signed("GET", titles, null, null, "Cache-Control", "no-cache");
            return r.body().contains("Second defect") && r.body().contains(">Defect<") && r.body().contains("Main stream");
        }));

        // the query engine as a data source whose requests are signed by the friend consumer rs
        String turtle = "@prefix gw: <http://jazz.net/ns/reporting/gateway#> .\n@prefix dcterms: <http://purl.org/dc/terms/> .\n"
                + "<x> a gw:Endpoint ; dcterms:title \"Query engine\" ; gw:sparqlEndpointLocation <" + root + "/lqe/sparql> ;"
                + " gw:dataSourceType \"ds.sparql.lqe\" ; gw:oauthEnabled \"true\" ; gw:authType \"authtype.jts\" ; gw:oauthConsumerKey \"rs\" ;"
                + " gw:oauthConsumerSecret \"rs-secret\" ; gw:oauthRequestTokenURI <" + root + "/jts/oauth-request-token> ;"
                + " gw:authorizationURI <" + root + "/jts/oauth-authorize> ; gw:oauthAccessTokenURI <" + root + "/jts/oauth-access-token> ;"
                + " gw:jauthCheckAuthUrl <" + root + "/jts/jauth-check-auth> .\n";
        // Data sources are added as the admin; the new source's URL comes back in the Location
        // header.
        JobsServer.Response add = server.call("POST", "endpoint", JobsServer.ADMIN, "text/turtle", turtle);
        assertEquals(add.toString(), 201, add.status);
        endpoint = add.header("Location");
        // The metamodel is read from the indexed shapes, so tests wait until the Defect group is
        // listed before they start.
        String groups = "reportdefinition?action=retrieveMetamodel&endpointURL=" + JobsServer.enc(endpoint);
        assertTrue("no metamodel", JobsServer.waitFor(60, () -> server.get(groups, JobsServer.ADMIN).body().contains("dng_shapes:Defect")));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Clears both query-engine system properties so later test classes in the same JVM don't
        // see them.
        System.clearProperty("lqe.config.location");
        System.clearProperty("lqe.data.root");
        // Stopping runs on a daemon thread that nobody waits for, so a slow or hanging shutdown
        // can't hold up the end of the run, and its errors are ignored.
        Thread stopping = new Thread(() -> {
            try {
                server.stop();
            } catch (Exception e) {
                // the JVM ends with the tests
            }
        });
        stopping.setDaemon(true);
        stopping.start();
    }

    /**
     * Publishes one resource at the provider without credentials (null user); the assertion
     * requires 201 Created.
     */
    private static void put(String id, String turtle) throws Exception {
        JobsServer.Response r = server.call("PUT", root + "/provider/resources/" + id, null, "text/turtle", turtle);
        assertEquals(r.toString(), 201, r.status);
    }

    /**
     * Written with single quotes for readability; builder turns them into double quotes.
     */
    static final String DEFECT = "'domain':'dng_shapes:Defect','domainLabel':'Defect'";

    /**
     * Sorting on the title ascending is what puts "First defect" before "Second defect" in the raw
     * SPARQL answer.
     */
    static final String TITLE_COLUMN = "{'resultColumn':{" + DEFECT + ",'id':'dcterms:title','customLabel':'Title','sortType':'asc'}}";

    /** The query builder's JSON: all defects, with the given result columns. */
    static String builder(String columns) {
        // One path with a single condition on the Defect domain and an empty filter group. The
        // columns are inserted verbatim and the quote swap runs after concatenation, so column
        // fragments may use single quotes too, and builder("") yields a query with no result
        // columns.
        return ("{'QueryBuilder':{'topPathGroup':{'group':{'operation':'AND','pathsAndGroups':[{'path':{'conditions':[{'condition':{"
                + DEFECT + "}}]}}]}},'topFilterGroup':{'group':{'operation':'AND','filtersAndGroups':[]}},'resultColumns':[" + columns
                + "]}}").replace('\'', '"');
    }

    /** The body that the report builder page POSTs to /report for the defects' titles. */
    static String reportJson(String title) {
        // qbOutput carries the builder JSON as a string value, so its double quotes are escaped
        // with backslashes; the title goes in unescaped and must hold no quote or backslash.
        return "{\"endpointURL\":\"" + endpoint + "\",\"reportTitle\":\"" + title + "\",\"qbOutput\":\""
                + builder(TITLE_COLUMN).replace("\"", "\\\"") + "\"}";
    }

    /** Saves a report of the defects' titles as the user; its index, read from the explorer's rows. */
    static String makeReport(String title) throws Exception {
        // Saving as the user answers 200 but gives no index, so the index is found afterwards in
        // the explorer's rows.
        JobsServer.Response made = server.call("POST", "report", JobsServer.USER, "application/json", reportJson(title));
        assertEquals(made.toString(), 200, made.status);
        // The title is put into the pattern unquoted, so it must not contain regex metacharacters;
        // the first listed report with that title is the one whose index is returned.
        Matcher index = Pattern.compile("\"title\":\"" + title + "\",\"type\":\"ReportDefinitionReferenceBean\",\"index\":\"(\\d+)\"")
                .matcher(server.get("explore/rows", JobsServer.USER).body());
        assertTrue(title, index.find());
        return index.group(1);
    }

    /** The compact preview of a data provider's resource: its OSLC compact document read into JSON. */
    @Test
    public void compactPreview() throws Exception {
        String resource = root + "/provider/resources/d1";
        JobsServer.Response compact = server.get("compacturl?url=" + JobsServer.enc(resource), JobsServer.USER);
        assertEquals(compact.toString(), 200, compact.status);
        // The response is parsed as JSON so each field can be checked on its own.
        org.apache.wink.json4j.JSONObject json = new org.apache.wink.json4j.JSONObject(compact.body());
        assertEquals(resource, json.getString("compacturl"));
        assertEquals("400px", json.getString("hintWidth"));
        assertEquals("200px", json.getString("hintHeight"));
    }

    /** A compact document whose preview gives no size hints (they are optional) is read as its document alone. */
    @Test
    public void compactPreviewWithoutHints() throws Exception {
        // A minimal compact document whose preview names only a document, with no oslc:hintWidth
        // or oslc:hintHeight.
        String xml = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:oslc=\"http://open-services.net/ns/core#\">"
                + "<oslc:Compact><oslc:smallPreview><oslc:Preview><oslc:document rdf:resource=\"" + root + "/provider/resources/d1\"/>"
                + "</oslc:Preview></oslc:smallPreview></oslc:Compact></rdf:RDF>";
        // Calls the parser directly on a stream, without going through the server.
        String json = com.ibm.team.integration.reporting.ui.restservices.CompactURLService
                .readXML(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
        // Without hints the result has the compacturl key alone, with no size keys.
        assertEquals("{\"compacturl\":\"" + root + "/provider/resources/d1\"}", json);
    }

    /**
     * The connection test of a data source: the query engine answers the probe both for the user and for the
     * functional user; a data source nobody listens at is reported with the connection's error.
     */
    @Test
    public void connectionTest() throws Exception {
        JobsServer.Response ok = server.get(endpoint + "?action=lqeTestConnection", JobsServer.USER);
        assertEquals(ok.toString() + " " + ok.header("errMsg"), 200, ok.status);
        // The success text comes back URL-encoded in the succMsg header.
        assertEquals("The%20connection%20test%20succeeded.", ok.header("succMsg"));
        int closed;
        // Binding to port 0 lets the system pick a free port; the socket is closed at once, so
        // nothing listens there and connecting is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // A data source with no OAuth settings that points at the closed port.
        JobsServer.Response add = server.call("POST", "endpoint", JobsServer.ADMIN, "text/turtle",
                "@prefix gw: <http://jazz.net/ns/reporting/gateway#> .\n@prefix dcterms: <http://purl.org/dc/terms/> .\n"
                        + "<x> a gw:Endpoint ; dcterms:title \"Nobody\" ; gw:sparqlEndpointLocation <http://localhost:" + closed
                        + "/lqe/sparql> ; gw:dataSourceType \"ds.sparql.lqe\" .\n");
        assertEquals(add.toString(), 201, add.status);
        JobsServer.Response failed = server.get(add.header("Location") + "?action=lqeTestConnection", JobsServer.USER);
        // The data source is deleted before the assertions, so a failed assertion doesn't leave it
        // behind for other tests; deleting needs the endpoint page's CSRF key.
        server.form(add.header("Location"), JobsServer.ADMIN, "method", "delete", "csrf_key", server.csrfKey("endpoint", JobsServer.ADMIN));
        assertEquals(failed.toString(), 400, failed.status);
        // errMsg is URL-encoded, so it is decoded before searching for the socket error.
        assertTrue(failed.header("errMsg"), java.net.URLDecoder.decode(failed.header("errMsg"), "UTF-8").contains("Connection refused"));
    }

    /** Builder groups, attributes, relationships, possible resources and values, default columns from the indexed shapes. */
    @Test
    public void metamodelFromTheShapes() throws Exception {
        String ep = JobsServer.enc(endpoint);
        JobsServer.Response groups = server.get("reportdefinition?action=retrieveMetamodel&endpointURL=" + ep, JobsServer.USER);
        // A group's label is the shape's dcterms:title.
        assertTrue(groups.body(), groups.body().contains("\"id\":\"dng_shapes:Defect\",\"label\":\"Defect\""));
        String mm = "metamodel?endpoint=" + ep + "&opType=";
        JobsServer.Response attributes = server.get(mm + "attributes&shortid=dng_shapes:Defect", JobsServer.USER);
        assertTrue(attributes.body(), attributes.body().contains("<ShortID>dcterms:title</ShortID>"));
        JobsServer.Response relationships = server.get(mm + "relationships&shortid=dng_shapes:Defect", JobsServer.USER);
        assertTrue(relationships.body(), relationships.body().contains("<ShortID>oslc_rm:decomposedBy</ShortID>"));
        // A relationship's range is given as the target shape's URI followed by its group name,
        // here the self-referencing parent link.
        assertTrue(relationships.body(), relationships.body().contains("<Range>" + SHAPES_NS + "Defect<GroupName>Defect</GroupName>"));
        JobsServer.Response possible = server.get(mm + "possibleResources&numPossible=1&r0=" + JobsServer.enc(SHAPES_NS + "Defect"),
                JobsServer.USER);
        assertTrue(possible.body(), possible.body().contains("<ShortID>dng_shapes:Defect</ShortID>"));
        // Asking for attributes without a shortid is rejected with 400.
        assertEquals(400, server.get(mm + "attributes", JobsServer.USER).status);
        JobsServer.Response values = server.get(mm + "possibleValues&type=dng_shapes:Defect&property=dcterms:title", JobsServer.USER);
        assertTrue(values.body(), values.status == 200 && values.body().contains("<Values"));
        // With no result columns chosen, the service proposes defaults, which include the title
        // under its shape label.
        JobsServer.Response columns = server.get(mm + "defaultColumns&queryJson=" + JobsServer.enc(builder("")), JobsServer.USER);
        assertTrue(columns.body(), columns.body().contains("<Name shortid=\"dcterms:title\">Title</Name>"));
        // The metamodelInfoFetch path answers the same attribute lookup as the metamodel path.
        JobsServer.Response fetched = server.get("metamodelInfoFetch?endpoint=" + ep + "&opType=attributes&shortid=dng_shapes:Defect",
                JobsServer.USER);
        assertTrue(fetched.body(), fetched.body().contains("<ShortID>dcterms:title</ShortID>"));
    }

    /** A report made with the query builder is read as JSON, updated, listed as RDF, copied, tagged and deleted. */
    @Test
    public void reportDefinitions() throws Exception {
        String n = makeReport("Kept defects");
        JobsServer.Response json = server.get("reportdefinition/" + n, JobsServer.USER, "Accept", "application/json");
        assertTrue(json.body(), json.body().contains("\"title\":\"Kept defects\"") && json.body().contains("/rs/query/"));
        // Updating sends the same body as creation with a new title, to report/ plus the index.
        JobsServer.Response update = server.call("PUT", "report/" + n, JobsServer.USER, "application/json", reportJson("Kept bugs"));
        assertEquals(update.toString(), 200, update.status);
        json = server.get("reportdefinition/" + n, JobsServer.USER, "Accept", "application/json");
        assertTrue(json.body(), json.body().contains("\"title\":\"Kept bugs\""));
        String list = server.get("reportdefinition", JobsServer.USER, "Accept", "text/turtle").body();
        assertTrue(list, list.contains("sparqlreporting#memberReportDefinition") && list.contains("/rs/reportdefinition/" + n + ">"));
        // A copy is asked for with a GET carrying the index in the copy parameter.
        JobsServer.Response copy = server.get("reportdefinition?copy=" + n, JobsServer.USER);
        assertEquals(copy.toString(), 200, copy.status);

        // Tagging is a form post naming the selected report indexes and the tag.
        JobsServer.Response tag = server.form("reportdefinition", JobsServer.USER, "action", "tagSelected", "selections", n, "tag", "triage");
        assertEquals(tag.toString(), 200, tag.status);
        String tags = server.get("explore/tags", JobsServer.USER).body();
        assertTrue(tags, tags.contains("\"triage\""));

        // A second report is made only so it can be deleted, leaving the tagged one alone.
        String gone = makeReport("Gone defects");
        JobsServer.Response delete = server.form("explore", JobsServer.USER, "action", "deleteSelected", "selections", gone);
        assertEquals(delete.toString(), 200, delete.status);
        String rows = server.get("explore/rows", JobsServer.USER).body();
        // the tagged report is listed under its tag, the deleted one no more
        assertTrue(rows, rows.contains("{\"title\":\"triage\",\"type\":\"Group\"")
                && !rows.contains("\"title\":\"Gone defects\",\"type\":\"ReportDefinitionReferenceBean\""));
    }

    /** With override.qb.sparql.generator=false the preview's SPARQL comes from the newer query builder parser. */
    @Test
    public void previewWithTheNewerGenerator() throws Exception {
        // The configuration is a shared singleton, so the override is put back in finally to keep
        // it from reaching other tests.
        AppConfiguration.getInstance().setRawProperty("override.qb.sparql.generator", "false");
        try {
            JobsServer.Response preview = server.call("POST", "report?action=preview", JobsServer.USER, "application/json",
                    reportJson("Newer preview"));
            assertEquals(preview.toString(), 200, preview.status);
            // the newer generator's query opens with its comment
            assertTrue(preview.body(), preview.body().contains("\"queryString\":\"# Sparql_MainQuery: ")
                    && preview.body().contains("?dng_shapes_Defect1_uri dcterms:title ?dng_shapes_Defect1_title."));
        } finally {
            AppConfiguration.getInstance().setRawProperty("override.qb.sparql.generator", "");
        }
    }

    /** The report runs at the query engine: preview, view rows, results, data services, raw answer, widget, configuration name. */
    @Test
    public void runningAReport() throws Exception {
        JobsServer.Response preview = server.call("POST", "report?action=preview", JobsServer.USER, "application/json",
                reportJson("Preview"));
        // The default generator's query starts directly with its prefix declarations, unlike the
        // newer generator's opening comment.
        assertTrue(preview.body(), preview.body().contains("\"queryString\":\"PREFIX dng_shapes: <" + SHAPES_NS + ">"));
        String n = makeReport("Run defects");
        // The partial view returns page 0 as bare HTML table rows.
        JobsServer.Response view = server.get("reportdefinition/" + n + "/view/partial?pageIndex=0", JobsServer.USER);
        assertTrue(view.body(), view.body().startsWith("<tr data-values=") && view.body().contains(">First defect</td>"));
        String q = "query/" + n;
        assertEquals(200, server.get(q + "/results?pageIndex=0", JobsServer.USER).status);
        String raw = server.get(q + "/sparqlresults", JobsServer.USER).body();
        // First comes before Second because of the ascending title sort in TITLE_COLUMN.
        assertTrue(raw, raw.indexOf("<literal>First defect</literal>") < raw.indexOf("<literal>Second defect</literal>"));
        // the rows of /dataservice and /cognosxml are written after the REST container has cleared the thread's request
        String rows = server.get(q + "/dataservice", JobsServer.USER).body();
        assertTrue(rows, rows.contains("<result><dng_shapes_Defect1_title>First defect</dng_shapes_Defect1_title></result>"));
        String cognos = server.get(q + "/cognosxml", JobsServer.USER).body();
        assertTrue(cognos, cognos.contains("<row><value>Second defect</value></row>"));
        JobsServer.Response xsd = server.get(q + "/dataservice/xsd", JobsServer.USER);
        // The schema names each result column as an element in the tns namespace.
        assertTrue(xsd.body(), xsd.body().contains("tns:dng_shapes_Defect1_title"));
        // The data service list shows each report as its index, a colon and its title.
        assertTrue(server.get("dataservice", JobsServer.USER).body().contains(n + ": Run defects"));
        assertTrue(server.get("widget/content?reportID=" + n, JobsServer.USER).body().contains("<h1>Report widget</h1>"));
        JobsServer.Response select = server.get("selectConfiguration?endpoint=" + JobsServer.enc(endpoint), JobsServer.USER);
        assertTrue(select.toString(), select.body().contains("<h1>Select a configuration</h1>"));
        // Only the status is checked for the skipping-resources page with an arbitrary srkey.
        assertEquals(200, server.get("skippingresources?query=" + n + "&srkey=x", JobsServer.USER).status);
        // Resolves the stream published in start to its dcterms:title.
        assertEquals("Main stream", server.get(q + "/configurationName?Config_URL=" + JobsServer.enc(root + "/provider/resources/s1"),
                JobsServer.USER).body());
    }
}

/*
 * Drives the report builder over plain HttpURLConnection against a server started by Main.start,
 * without JobsServer's client. start() picks a free port, copies conf/rs into a fresh data folder,
 * rewrites the port in app.properties and sets data.dir, all before Main.start reads them. call()
 * adds the X-Requested-With header to every request; raw() sends requests without it, which
 * csrfAndClickjack uses to see a refusal. The tests share one server, and each adds its own data
 * sources under distinct titles because a second data source with the same title is refused.
 */
package com.ibm.team.integration.reporting.ui.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.IO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.integration.reporting.JobsServer;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

import start.Main;

/**
 * The report builder's jobs through the README start (start.Main): one server on a free port with a fresh data
 * folder under target/, whose report builder settings point server.root.url at that port.
 */
public class ReportBuilderJobsTest {

    /**
     * The Jetty server from Main.start; stop() stops it only if start got that far.
     */
    private static Server server;
    /**
     * Base URL ending in "/rs/"; the tests derive other services by replacing that segment, e.g.
     * "/rs/" becomes "/provider/resources/".
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The current time in the folder name gives each run an empty data folder under target/.
        File data = new File("target/rsjobs-" + System.currentTimeMillis()).getAbsoluteFile();
        int port;
        // Port 0 lets the system choose a free port; the socket is closed at the end of the try so
        // Main.start can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File rs = new File(data, "conf/rs");
        // The edits below go to the copy, so the conf/rs folder read at startup stays untouched.
        IO.copyDir(new File("conf/rs"), rs);
        File app = new File(rs, "app.properties");
        String settings = new String(Files.readAllBytes(app.toPath()), StandardCharsets.UTF_8);
        // Every "localhost:8080" in the settings becomes the chosen port, so URLs the server
        // builds for itself point at this server.
        Files.write(app.toPath(), settings.replace("localhost:8080", "localhost:" + port).getBytes(StandardCharsets.UTF_8));
        // Must be set before Main.start so the server uses the fresh folder; it is a JVM-wide
        // property and stays set after the class.
        System.setProperty("data.dir", data.getPath());
        server = Main.start(port);
        base = "http://localhost:" + port + "/rs/";
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void serviceAndLanding() throws Exception {
        // No user; raw() does not follow redirects, so the 307 and its Location to /reports can be
        // checked.
        Response service = call("GET", "service", null, null, null);
        assertEquals(307, service.status);
        assertTrue(service.header("Location"), service.header("Location").endsWith("/reports"));
        Response landing = call("GET", "reports", "user", null, null);
        assertEquals(200, landing.status);
        assertTrue(landing.body, landing.body.contains("<h1>Reports</h1>"));
        assertEquals(200, call("GET", "reports/findReport", "user", null, null).status);
    }

    /**
     * The banner's home menu: the HomeMenu services of the discovery document (here resources of the TRS provider
     * stand-in) are fetched and their items listed, dashboards first, each app under the product short name of its
     * publisher's about data (from the authentication server stand-in), administration last; a discovery that
     * fails leaves no menu.
     */
    @Test
    public void homeMenu() throws Exception {
        // The resources of the provider on the same server, written with PUT by put().
        String provider = base.replace("/rs/", "/provider/resources/");
        String jts = base.replace("/rs/", "/jts");
        String prefixes = "@prefix ui: <http://jazz.net/ns/ui#> .\n@prefix jd: <http://jazz.net/xmlns/prod/jazz/discovery/1.0/> .\n"
                + "@prefix dcterms: <http://purl.org/dc/terms/> .\n";
        // Two HomeMenu resources, one in the dashboard section and one published by the /jts about
        // data, plus a server home entry; relative IRIs such as <menu-dashboards> resolve against
        // this document's URL, so they name the resources PUT next.
        put(provider + "menu-discovery", prefixes + "<#dashboards> a ui:HomeMenu ; ui:menuSection <http://jazz.net/ns/ui/menuSection#dashboard> ;"
                + " jd:service <menu-dashboards> .\n<#jts> a ui:HomeMenu ; <http://open-services.net/ns/core#publisher> <" + jts + "/about> ;"
                + " jd:service <menu-jts> .\n<" + jts + "/> a <http://jazz.net/ns/ui/entry#JazzTeamServerHome> ; jd:service <" + jts + "/> .\n");
        // One dashboard item whose relative icon resolves against the provider base, as the icon
        // assertion below requires.
        put(provider + "menu-dashboards", prefixes + "<#mine> dcterms:title \"Mine\" ; ui:icon <mine.png> ; ui:link <http://localhost/mine> .\n");
        put(provider + "menu-jts", prefixes + "<#users> dcterms:title \"Users\" ; ui:icon <users.png> ; ui:link <http://localhost/users> .\n");
        // Pointed at the document above at runtime; the finally block resets it so later tests do
        // not read these documents.
        AppConfiguration.getInstance().setRawProperty("jts.discovery.url", provider + "menu-discovery");
        try {
            Response menu = call("GET", "proxy", "user", null, null);
            assertEquals(menu.toString(), 200, menu.status);
            org.apache.wink.json4j.JSONArray sections = new org.apache.wink.json4j.JSONObject(menu.body).getJSONArray("homemenu");
            // Three sections in order: dashboards, the /jts app, and Administration for the server
            // home entry.
            assertEquals(menu.body, 3, sections.size());
            org.apache.wink.json4j.JSONObject mine = sections.getJSONObject(0)
                    .getJSONArray("Personal dashboards").getJSONObject(0);
            assertEquals("Mine", mine.getString("display"));
            assertEquals(provider + "mine.png", mine.getString("icon"));
            assertEquals("http://localhost/mine", mine.getString("link"));
            assertEquals("Users", sections.getJSONObject(1).getJSONArray("JTS").getJSONObject(0).getString("display"));
            // The Administration item links to the server home entry declared in the discovery
            // document.
            org.apache.wink.json4j.JSONObject home = sections.getJSONObject(2).getJSONArray("Administration").getJSONObject(0);
            assertEquals(jts + "/", home.getString("link"));

            // This resource is never PUT, so the discovery fails and the proxy answers an empty
            // body.
            AppConfiguration.getInstance().setRawProperty("jts.discovery.url", provider + "no-discovery");
            Response none = call("GET", "proxy", "user", null, null);
            assertEquals(none.toString(), "", none.body);
        } finally {
            AppConfiguration.getInstance().setRawProperty("jts.discovery.url", jts + "/discovery");
        }
    }

    /**
     * PUT without a user; the resource must be created, i.e. answer 201.
     */
    private static void put(String url, String turtle) throws IOException {
        Response r = call("PUT", url, null, "text/turtle", turtle);
        assertEquals(r.toString(), 201, r.status);
    }

    /**
     * Add the query engine as a data source with OAuth, list, show, update (its RDF as shown, plus the secret that is
     * never shown), archive, restore, delete it.
     */
    @Test
    public void dataSources() throws Exception {
        String sparql = base.replace("/rs/", "/lqe/sparql");
        String jts = base.replace("/rs/", "/jts/");
        // A template with %s for the title, so String.format can produce the same data source
        // twice for the duplicate check below.
        String turtle = "@prefix gw: <http://jazz.net/ns/reporting/gateway#> .\n@prefix dcterms: <http://purl.org/dc/terms/> .\n"
                + "<x> a gw:Endpoint ; dcterms:title \"%s\" ; gw:sparqlEndpointLocation <" + sparql + "> ;"
                + " gw:dataSourceType \"ds.sparql.lqe\" ; gw:oauthEnabled \"true\" ; gw:authType \"authtype.jts\" ;"
                + " gw:oauthConsumerKey \"rs\" ; gw:oauthConsumerSecret \"rs-secret\" ; gw:oauthRequestTokenURI <" + jts
                + "oauth-request-token> ; gw:authorizationURI <" + jts + "oauth-authorize> ; gw:oauthAccessTokenURI <" + jts
                + "oauth-access-token> ; gw:jauthCheckAuthUrl <" + jts + "jauth-check-auth> .\n";
        Response add = call("POST", "endpoint", "admin", "text/turtle", String.format(turtle, "Query engine"));
        assertEquals(add.body, 201, add.status);
        String location = add.header("Location");
        assertNotNull(location);
        // The index is the last path segment of the new data source's Location, e.g.
        // ".../endpoint/4" gives "4".
        String index = location.substring(location.lastIndexOf('/') + 1);

        Response list = call("GET", "endpoint", "admin", null, null, "Accept", "text/turtle");
        assertTrue(list.body, list.body.contains("memberEndpoint") && list.body.contains(location));
        Response show = call("GET", "endpoint/" + index, "admin", null, null, "Accept", "text/turtle");
        assertTrue(show.body, show.body.contains(sparql) && show.body.contains("Query engine"));
        // A second data source with the same title is refused with 400.
        assertEquals(400, call("POST", "endpoint", "admin", "text/turtle", String.format(turtle, "Query engine")).status);

        // The shown Turtle with the title changed, plus the consumer secret triple the shown RDF
        // leaves out, written against the absolute Location.
        Response update = call("PUT", "endpoint/" + index, "admin", "text/turtle", show.body.replace("Query engine", "Renamed engine")
                + "<" + location + "> <http://jazz.net/ns/reporting/gateway#oauthConsumerSecret> \"rs-secret\" .\n");
        assertTrue(update.toString(), update.status < 300);
        String updated = call("GET", "endpoint/" + index, "admin", null, null, "Accept", "text/turtle").body;
        // The update must keep the consumer key and the /jts URIs along with the new title.
        assertTrue(updated, updated.contains("Renamed engine") && updated.contains("oauthConsumerKey") && updated.contains(jts));
        assertEquals(200, call("GET", "endpoint/" + index + "/metaDataStatus", "admin", null, null).status);

        // Asked for without an Accept header, the list comes as an HTML page, from which the
        // CSRF_KEY table cell is read.
        String page = call("GET", "endpoint", "admin", null, null).body;
        Matcher key = Pattern.compile("CSRF_KEY</th><td>([^<]+)<").matcher(page);
        assertTrue(page, key.find());
        // Archive, then restore, each as a form POST carrying the scraped key; restore follows
        // archive.
        for (String method : new String[] { "archive", "restore" }) {
            Response r = call("POST", "endpoint/" + index, "admin", "application/x-www-form-urlencoded",
                    "method=" + method + "&csrf_key=" + key.group(1));
            assertEquals(r.body, 200, r.status);
        }
        Response delete = call("POST", "endpoint/" + index, "admin", "application/x-www-form-urlencoded",
                "method=delete&csrf_key=" + key.group(1));
        assertEquals(delete.body, 200, delete.status);
        // After the delete the data source is gone, so showing it answers 404.
        assertEquals(404, call("GET", "endpoint/" + index, "admin", null, null, "Accept", "text/turtle").status);
    }

    /**
     * A data warehouse updated with its RDF as shown (plus the password that is never shown) has its metamodel built
     * again: a metadata construction of the debug pages that starts after the update names it. A refresh asked for
     * while another build runs is skipped, so the update is repeated until one starts.
     */
    @Test
    public void dataSourceUpdateRefreshesItsMetamodel() throws Exception {
        // The title "Warehouse" is what the metadata construction page is later searched for.
        Response add = call("POST", "endpoint", "admin", "text/turtle", "@prefix gw: <http://jazz.net/ns/reporting/gateway#> .\n"
                + "<x> a gw:Endpoint ; <http://purl.org/dc/terms/title> \"Warehouse\" ; gw:dataSourceType \"ds.sql.dw\" ;"
                + " gw:dataSourceLocation \"//localhost:1527/dw\" ; gw:databaseVendorName \"derby\" ; gw:dataSourcePassword \"dw\" .\n");
        assertEquals(add.body, 201, add.status);
        String location = add.header("Location");
        // A GET on the absolute Location plus the password triple the shown RDF leaves out.
        String update = call("GET", location, "admin", null, null, "Accept", "text/turtle").body
                + "<" + location + "> <http://jazz.net/ns/reporting/gateway#dataSourcePassword> \"dw\" .\n";
        // Each outer attempt PUTs the update once and then polls for a matching build with a short
        // inner wait; if none shows up, the outer wait repeats the PUT.
        assertTrue(JobsServer.waitFor(60, () -> {
            // Taken before the PUT, so a build started by this update has a start time at or after
            // it; the server runs in this JVM and shares its clock.
            long put = System.currentTimeMillis();
            assertEquals(200, call("PUT", location, "admin", "text/turtle", update).status);
            return JobsServer.waitFor(5, () -> {
                // Captures the link of a construction and the epoch milliseconds written into its
                // script; the first match on the page is taken as the newest.
                Matcher newest = Pattern.compile("href=\"([^\"]+)\"><script>document.write\\(new Date\\((\\d+)\\)")
                        .matcher(call("GET", "debug/showMetaDataConstruction", "admin", null, null).body);
                // The build counts only if it started after this attempt's PUT and its page names
                // the Warehouse data source.
                return newest.find() && Long.parseLong(newest.group(2)) >= put
                        && call("GET", newest.group(1), "admin", null, null).body.contains("Warehouse");
            });
        }));
    }

    @Test
    public void folders() throws Exception {
        // Folders are added with a GET carrying action=add and the title.
        Response add = call("GET", "folder?action=add&title=Mine", "admin", null, null);
        assertEquals(200, add.status);
        // The new folder's number is read from the "folderURL :" link of the answer.
        Matcher url = Pattern.compile("folderURL : +<a href=\"[^\"]*/folder/(\\d+)\"").matcher(add.body);
        assertTrue(add.body, url.find());
        Response all = call("GET", "folder", "admin", null, null);
        // The folder list must link the new number under the title Mine.
        assertTrue(all.body, all.body.contains("/folder/" + url.group(1) + "\">Mine</a>"));
    }

    /**
     * The query builder's POST runs as the user the container signed in (the authentication front puts the account
     * on the request); without an account it would answer nothing.
     */
    @Test
    public void queryBuilderRunsAsTheSignedInUser() throws Exception {
        // A data source without OAuth whose SPARQL location carries the query string builder.
        String source = "@prefix gw: <http://jazz.net/ns/reporting/gateway#> .\n@prefix dcterms: <http://purl.org/dc/terms/> .\n"
                + "<x> a gw:Endpoint ; dcterms:title \"Builder source\" ; gw:sparqlEndpointLocation <"
                + base.replace("/rs/", "/lqe/sparql?builder") + "> ; gw:dataSourceType \"ds.sparql.lqe\" .\n";
        Response added = call("POST", "endpoint", "admin", "text/turtle", source);
        assertEquals(added.body, 201, added.status);
        // qbOutput is itself JSON, escaped into a string value; manualEdit marks the query string
        // as hand-written.
        String json = "{\"endpointURL\":\"" + added.header("Location") + "\",\"reportTitle\":\"Titles\",\"manualEdit\":\"true\","
                + "\"qbOutput\":\"{\\\"QueryBuilder\\\":{\\\"manualEdit\\\":\\\"true\\\"}}\","
                + "\"queryString\":\"SELECT ?s WHERE { ?s ?p ?o }\"}";
        // action=volatile is sent as the plain user; the answer must carry a CSRF_KEY header and
        // echo qbOutput.
        Response built = call("POST", "report?action=volatile", "user", "application/json", json);
        assertEquals(built.toString(), 200, built.status);
        assertNotNull(built.toString(), built.header("CSRF_KEY"));
        assertTrue(built.body, built.body.contains("\"qbOutput\""));
    }

    /** The report list of the explorer, asked for without an Accept-Language header. */
    @Test
    public void explorerRowsWithoutALanguage() throws Exception {
        // call() adds only X-Requested-With, so the request has no Accept-Language; the rows must
        // still come back as a JSON array.
        Response rows = call("GET", "explore/rows", "user", null, null);
        assertEquals(rows.toString(), 200, rows.status);
        assertTrue(rows.body, rows.body.trim().startsWith("["));
    }

    /** A state-changing request without the CSRF header, nonce or same-host Referer is refused; pages are not framed. */
    @Test
    public void csrfAndClickjack() throws Exception {
        // raw() leaves out X-Requested-With, so even an admin's POST is refused with 403.
        Response r = raw("POST", "endpoint", "admin", "text/turtle", "<x> <y> <z> .");
        assertEquals(403, r.status);
        // Pages carry X-FRAME-OPTIONS set to SAMEORIGIN.
        assertEquals("SAMEORIGIN", call("GET", "reports", "user", null, null).header("X-FRAME-OPTIONS"));
    }

    // ---------------------------------------------------------------- HTTP

    /** A call with the CSRF header. */
    private static Response call(String method, String path, String user, String contentType, String body, String... headers)
            throws IOException {
        // headers holds name and value pairs; X-Requested-With goes first and the caller's pairs
        // are copied after it.
        String[] all = new String[headers.length + 2];
        all[0] = "X-Requested-With";
        all[1] = "XMLHttpRequest";
        System.arraycopy(headers, 0, all, 2, headers.length);
        return raw(method, path, user, contentType, body, all);
    }

    private static Response raw(String method, String path, String user, String contentType, String body, String... headers)
            throws IOException {
        // An absolute URL is used as given, anything else is relative to base.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
        // Redirects are not followed, so tests see 3xx statuses and their Location headers.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setReadTimeout(120000);
        if (user != null) {
            // Basic authentication whose password equals the user name, e.g. "admin:admin".
            c.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        // Reads headers in pairs; an odd trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Content-Type is only set when a body is sent, so GETs pass null for both.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the status.
        int status = c.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // For 400 and above getInputStream throws, so the error stream is read; it can be null
        // when the answer has no body, giving an empty body.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            try (InputStream stream = in) {
                IO.copy(stream, bytes);
            }
        }
        // The connection is kept so header() can read response headers after the body has been
        // read.
        return new Response(status, c, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    private static final class Response {
        final int status;
        final HttpURLConnection connection;
        final String body;

        Response(int status, HttpURLConnection connection, String body) {
            this.status = status;
            this.connection = connection;
            this.body = body;
        }

        /**
         * Returns null when the response has no such header.
         */
        String header(String name) {
            return connection.getHeaderField(name);
        }

        @Override
        public String toString() {
            // Status and body together, used as assertion messages.
            return status + " " + body;
        }
    }
}

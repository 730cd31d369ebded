/*
 * Starts one query engine server per test class and talks to it over plain HTTP. start prepares a
 * fresh data folder under target, picks a free port and sets the folder locations as system
 * properties before calling Main.start. The request helpers get, send, select and putResource all
 * end in call, which adds Basic credentials and returns the status, headers and body as a
 * Response. waitFor polls a condition for tests whose server work runs in the background.
 */
package com.ibm.team.jis.lqe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.IO;

import start.Main;

/**
 * Test helper of the *JobsTest classes: one README start (start.Main) on a free port with a fresh data folder
 * under target/, and plain HTTP calls to it as the admin (JazzAdmins) or the plain user of conf/realm.properties.
 */
final class LqeServer {

    /**
     * call sends each of these names as both the user name and the password.
     */
    static final String ADMIN = "admin";
    static final String USER = "user";

    final Server server;
    final int port;
    final File data;
    /**
     * Scheme, host and port with no trailing slash, so every relative path given to call must
     * start with '/'.
     */
    final String base;

    private LqeServer(Server server, int port, File data) {
        this.server = server;
        this.port = port;
        this.data = data;
        this.base = "http://localhost:" + port;
    }

    /**
     * Starts the server. With settings == null the query engine gets the repo's conf/lqe (copied into the data
     * folder) plus the given extra lines of lqe.properties; with an empty settings folder it starts in
     * configuration mode.
     */
    static LqeServer start(String name, boolean emptySettings, String... extraSettings) throws Exception {
        // The millisecond timestamp keeps the folders of repeated runs apart, for example
        // target/history-<millis>.
        File data = new File("target/" + name + "-" + System.currentTimeMillis()).getAbsoluteFile();
        File settings = new File(data, "conf/lqe");
        if (emptySettings) {
            settings.mkdirs();
        } else {
            IO.copyDir(new File("conf/lqe"), settings);
            // Starting with a newline keeps the first extra line apart from the file's last line
            // if that line has no line end; with no extra settings, only that newline is appended.
            StringBuilder lines = new StringBuilder("\n");
            for (String line : extraSettings) {
                lines.append(line).append('\n');
            }
            Files.write(new File(settings, "lqe.properties").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.APPEND);
        }
        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed at once and only
        // the number is kept for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // These properties are global to the JVM, so each start overwrites the values set by the
        // one before.
        System.setProperty("data.dir", data.getPath());
        System.setProperty("lqe.config.location", settings.toURI().toString());
        System.setProperty("lqe.data.root", new File(data, "lqe").toURI().toString());
        return new LqeServer(Main.start(port), port, data);
    }

    void stop() throws Exception {
        server.stop();
    }

    /** A TRS provider resource (PUT ROOT/provider/resources/ID) in Turtle; the answer's status. */
    int putResource(String id, String turtle) throws IOException {
        return call("PUT", "/provider/resources/" + id, null, "text/turtle", turtle).status;
    }

    String trsUrl() {
        return base + "/provider/trs";
    }

    Response get(String path, String user) throws IOException {
        return call("GET", "/lqe" + path, user, null, null);
    }

    /** A POST, PUT or DELETE to the query engine with the CSRF header and the given ones; body may be null. */
    Response send(String method, String path, String user, String contentType, String body, String... headers)
            throws IOException {
        // The CSRF pair goes after the caller's pairs; since setRequestProperty replaces a value,
        // it wins if a caller passes the same header.
        String[] all = java.util.Arrays.copyOf(headers, headers.length + 2);
        all[headers.length] = "X-Jazz-CSRF-Prevent";
        all[headers.length + 1] = "1";
        return call(method, "/lqe" + path, user, contentType, body, all);
    }

    Response call(String method, String path, String user, String contentType, String body, String... headers)
            throws IOException {
        // A path that already starts with http is used as a full URL, which lets tests follow the
        // hrefs and Location values the server returns.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
        // Redirects are not followed, so tests can see a 307 and read its Location themselves.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setConnectTimeout(10000);
        c.setReadTimeout(120000);
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        // Headers come as name, value pairs. A trailing name with no value is ignored, because the
        // loop needs i + 1 < length.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            if (contentType != null) {
                c.setRequestProperty("Content-Type", contentType);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // From 400 up, HttpURLConnection throws on getInputStream, so the error stream is read
        // instead. It can be null when there is no body, which leaves an empty byte array.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                // Copies the body in 8 KB chunks until read signals the end of the stream.
                for (int n; (n = stream.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        // A copy is taken because getHeaderFields returns an unmodifiable map. That map holds a
        // null key for the status line, which header skips.
        Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>(c.getHeaderFields());
        return new Response(status, fields, bytes.toByteArray());
    }

    /**
     * A SPARQL SELECT over GET at the given endpoint path, answered as SPARQL JSON; past the query result cache
     * (Cache-Control: no-cache), which keeps an answer for lqe.sparql.resultCacheExpirationSeconds seconds.
     */
    Response select(String endpoint, String user, String query, String... params) throws IOException {
        // Each value is form-encoded, while names are added as given. For example, params "limit",
        // "1" append &limit=1 after the encoded query.
        StringBuilder path = new StringBuilder(endpoint).append("?query=").append(enc(query));
        for (int i = 0; i + 1 < params.length; i += 2) {
            path.append('&').append(params[i]).append('=').append(enc(params[i + 1]));
        }
        // no-cache bypasses the result cache, so each call runs the query; QueryJobsTest relies on
        // this to see X-LQE-Cache-Hit false.
        return call("GET", "/lqe" + path, user, null, null, "Accept", "application/sparql-results+json",
                "Cache-Control", "no-cache");
    }

    static String enc(String value) {
        try {
            // UTF-8 is always supported, so this checked exception can't occur and is rethrown
            // unchecked only to satisfy the compiler.
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the check until it answers true, at most the given seconds; false if it never does. */
    static boolean waitFor(int seconds, Callable<Boolean> check) throws Exception {
        // seconds * 1000L avoids int overflow. For example, 120 s gives a deadline 120000 ms
        // ahead, checked about every 500 ms, so the check runs at most about 240 times.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // A null answer counts as false. An exception from the check is not caught, so it ends
            // the wait and fails the test.
            if (Boolean.TRUE.equals(check.call())) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }

    /**
     * One answer: bytes keep the raw body for zip checks, and body() decodes them as UTF-8.
     */
    static final class Response {
        final int status;
        final Map<String, List<String>> headers;
        final byte[] bytes;

        Response(int status, Map<String, List<String>> headers, byte[] bytes) {
            this.status = status;
            this.headers = headers;
            this.bytes = bytes;
        }

        String body() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /**
         * Matches the name case-insensitively and returns only the first value, or null when the
         * header is absent.
         */
        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Tests use this as the assertion message, so a failure shows the status and the body.
            return status + " " + body();
        }
    }
}

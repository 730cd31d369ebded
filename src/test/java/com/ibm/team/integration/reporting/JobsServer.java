/*
 * Starts the whole application in this JVM through Main.start and talks to it over HTTP. start
 * copies conf/rs into a new data folder, rewrites its port and appends settings, and points the
 * data, temp and Derby system properties at that run. It then launches the server and adds a test
 * user. startJts and the query engine variants build on start in that order. Every request goes
 * through call, which adds Basic credentials or, once signedIn exists, OAuth token cookies
 * obtained once per user by signIn. The other helpers seed Derby warehouse tables and drive the
 * endpoint, report and upload pages.
 */
package com.ibm.team.integration.reporting;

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
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.IO;

import com.ibm.team.integration.reporting.common.utils.HttpUtil;

import start.Main;

/**
 * Test helper of the report builder *JobsTest classes: one README start (start.Main) on a free port with a fresh
 * data folder under target/, the report builder settings of conf/rs pointed at that port plus extra lines, and
 * plain HTTP calls to it as a user of conf/realm.properties (password = name).
 */
public final class JobsServer {

	/**
	 * call sends these users as Basic credentials of the form name:name.
	 */
	public static final String ADMIN = "admin";
	public static final String USER = "user";

	public final Server server;
	public final int port;
	/**
	 * An absolute folder under target/, kept apart from other runs by the start time in its name.
	 */
	public final File data;
	/** http://localhost:PORT/rs/ */
	public final String base;
	/** The OAuth 1.0a token cookies of each user signed in at the authentication server (startJts), by user. */
	private Map<String, String> signedIn;

	private JobsServer(Server server, int port, File data) {
		this.server = server;
		this.port = port;
		this.data = data;
		this.base = "http://localhost:" + port + "/rs/";
	}

	public static JobsServer start(String name, String... extraSettings) throws Exception {
		File data = new File("target/" + name + "-" + System.currentTimeMillis()).getAbsoluteFile();
		int port;
		// Binds port 0 to get a free port, then closes the socket before the server is given that
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File rs = new File(data, "conf/rs");
		IO.copyDir(new File("conf/rs"), rs);
		File app = new File(rs, "app.properties");
		// Every localhost:8080 in the copied app.properties becomes localhost and the chosen port.
		String settings = new String(Files.readAllBytes(app.toPath()), StandardCharsets.UTF_8).replace("localhost:8080",
				"localhost:" + port);
		StringBuilder extra = new StringBuilder("\n");
		for (String line : extraSettings) {
			// ${port} in an extra line becomes the chosen port; for example, a=${port} on port
			// 5123 becomes a=5123.
			extra.append(line.replace("${port}", String.valueOf(port))).append('\n');
		}
		Files.write(app.toPath(), (settings + extra).getBytes(StandardCharsets.UTF_8));
		// the log also goes to a file, which the setup wizard downloads
		Files.write(new File(rs, "log4j.properties").toPath(), ("\nlog4j.rootLogger=WARN, console, file\n"
				+ "log4j.appender.file=org.apache.log4j.FileAppender\nlog4j.appender.file.File=" + new File(data, "rs.log").getPath()
				+ "\nlog4j.appender.file.layout=org.apache.log4j.PatternLayout\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// These system properties are JVM-wide, so a later start in the same JVM overwrites them.
		System.setProperty("data.dir", data.getPath());
		// the report builder's temp files (<java.io.tmpdir>/ReportBuilder) in the data folder: each start empties its
		// query results cache there, which must not take the cached rows of another test JVM's server
		File tmp = new File(data, "tmp");
		tmp.mkdirs();
		System.setProperty("java.io.tmpdir", tmp.getPath());
		// Only the first start in a JVM picks a Derby port; later starts and derbyPort reuse it.
		if (System.getProperty("derby.port") == null) {
			// Derby's network server of this JVM alone, not one that another run started and may stop
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty("derby.port", String.valueOf(socket.getLocalPort()));
			}
		}
		// as in the README start, which runs without -ea: the store's asserts compare a stored bean with the one
		// read back, and only the data source bean has an equals
		JobsServer.class.getClassLoader().setPackageAssertionStatus("com.ibm.team.integration.reporting.model.stores", false);
		JobsServer started = new JobsServer(Main.start(port), port, data);
		// the container's user is also a user of the authentication server stand-in, where the scheduler looks up
		// a schedule's creator and the mail address
		Response user = started.form(started.base.replace("/rs/", "/jts/users"), ADMIN, "id", USER, "name", "User", "mail",
				"user@localhost");
		// Only 201 counts as success; any other answer aborts the start and includes the response
		// text.
		if (user.status != 201) {
			throw new IllegalStateException("user not added: " + user);
		}
		return started;
	}

	/**
	 * As start, with authenticationEnabled=true and the report builder registered at the authentication server
	 * stand-in (POST /jts-registration, consumer rs): each call of a user then carries the OAuth access token
	 * cookies that the stand-in granted to the report builder for that user, as after a browser's sign-in.
	 */
	public static JobsServer startJts(String name, String... extraSettings) throws Exception {
		// Copies the extra settings into an array one slot longer, for authenticationEnabled=true
		// at the end.
		String[] settings = java.util.Arrays.copyOf(extraSettings, extraSettings.length + 1);
		settings[extraSettings.length] = "authenticationEnabled=true";
		JobsServer server = start(name, settings);
		String jts = server.base.replace("/rs/", "/jts");
		// The path has no leading slash, so call resolves it against base to /rs/jts-registration.
		// It is sent with no user and so no credentials.
		Response register = server.form("jts-registration", null, "key", "rs", "secret", "rs-secret", "jtsVersion", "7.0.0",
				"rooturl", jts + "/", "discoveryService", jts + "/discovery");
		if (register.status != 200) {
			throw new IllegalStateException("not registered: " + register);
		}
		// signedIn is created only now, so the user-adding call inside start still used Basic
		// credentials. From here on, /rs/ calls made with a user carry cookies.
		server.signedIn = new java.util.concurrent.ConcurrentHashMap<String, String>();
		return server;
	}

	/**
	 * As startJts, with the query engine of the start in JTS mode too (see startWithQueryEngine).
	 */
	public static JobsServer startJtsWithQueryEngine(String name, String... extraSettings) throws Exception {
		return withQueryEngine(name, true, extraSettings);
	}

	/**
	 * As start, with the query engine of the start in JTS mode: its settings (conf/lqe, configuration mode on, refresh
	 * every second) in the data folder, registered at the authentication server stand-in as the consumer lqe, and the
	 * report builder's functional user (rs_user, see signed) granted the default index group; returns once the engine
	 * is ready.
	 */
	public static JobsServer startWithQueryEngine(String name, String... extraSettings) throws Exception {
		return withQueryEngine(name, false, extraSettings);
	}

	private static JobsServer withQueryEngine(String name, boolean jts, String... extraSettings) throws Exception {
		// Gives the engine its own folder, target/<name>-lqe-<time>/conf/lqe. Two levels up from
		// it lies the lqe data folder set below.
		File settings = new File("target/" + name + "-lqe-" + System.currentTimeMillis() + "/conf/lqe").getAbsoluteFile();
		IO.copyDir(new File("conf/lqe"), settings);
		File properties = new File(settings, "lqe.properties");
		// Switches configMode from false to true and appends a refresh rate of 1.
		Files.write(properties.toPath(), (new String(Files.readAllBytes(properties.toPath()), StandardCharsets.UTF_8)
				.replace("lqe.configMode=false", "lqe.configMode=true") + "\nlqe.minimum.trs.refresh.rate=1\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("lqe.config.location", settings.toURI().toString());
		System.setProperty("lqe.data.root", new File(settings.getParentFile().getParentFile(), "lqe").toURI().toString());
		// Picks start or startJts; either way the engine is registered below.
		final JobsServer server = jts ? startJts(name, extraSettings) : start(name, extraSettings);
		String authServer = server.base.replace("/rs/", "/jts");
		// A full URL, so base is not prefixed; no user is given, so no credentials are added.
		Response register = server.form(server.base.replace("/rs/", "/lqe/jts-registration"), null, "key", "lqe", "secret", "lqe-secret",
				"jtsVersion", "7.0.0", "rooturl", authServer, "rootservices", authServer + "/rootservices", "discoveryService",
				authServer + "/discovery");
		if (register.status != 200) {
			throw new IllegalStateException("query engine not registered: " + register);
		}
		final String ready = server.base.replace("/rs/", "/lqe/start");
		// Polls /lqe/start every 300 ms for up to 90 s, until its body is exactly "true".
		if (!waitFor(90, () -> "true".equals(server.get(ready, null).body()))) {
			throw new IllegalStateException("query engine not ready in JTS mode");
		}
		// With no users given, only rs_user is granted.
		server.grantIndex();
		return server;
	}

	/** Lets the report builder's functional user (rs_user) and the given users read the whole index (the default index group). */
	public void grantIndex(String... users) throws Exception {
		String lqe = base.replace("/rs/", "/lqe");
		// Takes the permissions-href of the first item in the rg-hierarchy answer.
		String href = new org.apache.wink.json4j.JSONObject(signed("GET", lqe + "/rg-hierarchy", null, null).body())
				.getJSONArray("items").getJSONObject(0).getString("permissions-href");
		// A relative href is joined to the server root, which is lqe with its trailing /lqe cut
		// off.
		href = href.startsWith("http") ? href : lqe.substring(0, lqe.length() - "/lqe".length()) + href;
		// rs_user always comes first; a user "a" adds a second entry, giving
		// [{"id":"rs_user"},{"id":"a"}].
		StringBuilder authorized = new StringBuilder("{\"id\":\"rs_user\"}");
		for (String user : users) {
			authorized.append(",{\"id\":\"").append(user).append("\"}");
		}
		// Sends If-Match with the ETag from a fresh GET of the same href; only 204 counts as
		// success.
		Response grant = signed("PUT", href, "application/json",
				"{\"inheritPermissions\":false,\"authorizedUsers\":[" + authorized + "],\"authorizedUserGroupIDs\":[]}",
				"If-Match", signed("GET", href, null, null).header("ETag"));
		if (grant.status != 204) {
			throw new IllegalStateException("index not granted: " + grant);
		}
	}

	/** A request signed with OAuth 1.0a by the friend consumer rs, two-legged (no token), as its functional user. */
	public Response signed(String method, String url, String contentType, String body, String... headers) throws Exception {
		// Two-legged signing: the consumer key and secret only, an empty token secret and no
		// oauth_token.
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, "rs", "rs-secret", null));
		accessor.tokenSecret = "";
		OAuthMessage message = accessor.newRequestMessage(method, url, new java.util.ArrayList<OAuth.Parameter>());
		// Appends the Authorization and CSRF pairs after the caller's headers. call sets the pairs
		// in order, so these two override a caller header of the same name.
		String[] all = java.util.Arrays.copyOf(headers, headers.length + 4);
		all[headers.length] = "Authorization";
		all[headers.length + 1] = message.getAuthorizationHeader(null);
		all[headers.length + 2] = "X-Jazz-CSRF-Prevent";
		all[headers.length + 3] = "1";
		// No user is given, so call adds neither Basic credentials nor cookies.
		return call(method, url, null, contentType, body, all);
	}

	/** The OAuth 1.0a grant of the consumer rs for the user, as the report builder's token cookies. */
	private String signIn(String user) throws Exception {
		// The access token and its secret go into cookies whose names HttpUtil takes from the
		// discovery document.
		Map<String, String> access = accessToken("rs", "rs-secret", user);
		String discovery = base.replace("/rs/", "/jts") + "/discovery";
		return HttpUtil.getJTSAccessTokenHolderName(discovery) + "=" + access.get("oauth_token") + "; "
				+ HttpUtil.getJTSAccessTokenSecretHolderName(discovery) + "=" + access.get("oauth_token_secret");
	}

	/**
	 * The OAuth 1.0a grant of the consumer for the user (Basic credentials at the stand-in's authorize page): the access
	 * token's form fields (oauth_token, oauth_token_secret).
	 */
	public Map<String, String> accessToken(String consumer, String consumerSecret, String user) throws Exception {
		String jts = base.replace("/rs/", "/jts");
		// Three steps: get a request token with a callback, authorize it as the user with Basic
		// credentials, then trade the verifier for the access token.
		Map<String, String> request = oauthPost(jts + "/oauth-request-token", consumer, consumerSecret, null, "",
				new OAuth.Parameter("oauth_callback", "http://localhost/"));
		// call does not follow redirects, so the verifier is read from the query of the Location
		// header.
		Response authorize = call("GET", jts + "/oauth-authorize?oauth_token=" + request.get("oauth_token"), user, null, (byte[]) null);
		String verifier = OAuth.newMap(OAuth.decodeForm(new URL(authorize.header("Location")).getQuery())).get("oauth_verifier");
		return oauthPost(jts + "/oauth-access-token", consumer, consumerSecret, request.get("oauth_token"), request.get("oauth_token_secret"),
				new OAuth.Parameter("oauth_verifier", verifier));
	}

	private Map<String, String> oauthPost(String url, String consumer, String consumerSecret, String token, String tokenSecret,
			OAuth.Parameter parameter) throws Exception {
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, consumer, consumerSecret, null));
		// An empty token secret in the first step, the request token's secret in the last.
		accessor.tokenSecret = tokenSecret;
		java.util.List<OAuth.Parameter> params = new java.util.ArrayList<OAuth.Parameter>();
		params.add(parameter);
		if (token != null) {
			params.add(new OAuth.Parameter("oauth_token", token));
		}
		OAuthMessage message = accessor.newRequestMessage("POST", url, params);
		// The body is empty; the OAuth parameters travel only in the Authorization header.
		Response answer = call("POST", url, null, null, new byte[0], "Authorization", message.getAuthorizationHeader(null));
		if (answer.status != 200) {
			throw new IllegalStateException(url + ": " + answer);
		}
		// Parses the form-encoded answer into a map; trim removes surrounding whitespace such as a
		// trailing newline.
		return OAuth.newMap(OAuth.decodeForm(answer.body().trim()));
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** The port of Derby's network server that the start runs. */
	public static int derbyPort() {
		// Falls back to 1527 while start has not set derby.port.
		return Integer.getInteger("derby.port", 1527);
	}

	/** Runs SQL statements in a database of Derby's network server (created if missing). */
	public static void sql(String database, String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:derby://localhost:" + derbyPort() + "/" + database
				+ ";create=true;user=JAZZ")) {
			try (Statement s = c.createStatement()) {
				for (String statement : statements) {
					// The statements run in order on one Statement; the first failure throws and
					// skips the rest.
					s.execute(statement);
				}
			}
		}
	}

	/** Writes the views of projects and work items into a new database; its name. */
	public static String workItems() throws Exception {
		// The current time in the name gives each call a new database.
		String db = "dw" + System.currentTimeMillis();
		// Two requests in project 1 with statuses Open and Closed. A third status, Gone, is marked
		// soft-deleted.
		sql(db, "create schema RIDW",
				"create table RIDW.VW_PROJECT (PROJECT_ID int, NAME varchar(100), PROJECT_CLASS_NAME varchar(100), REFERENCE_ID varchar(100), ISSOFTDELETED int)",
				"insert into RIDW.VW_PROJECT values (1, 'Alpha', 'cm', 'p1', 0)",
				"create table RIDW.VW_REQUEST (REQUEST_ID int, REFERENCE_ID varchar(20), NAME varchar(100), REQUEST_STATUS varchar(40),"
						+ " REQUEST_STATUS_GROUP_CATEGORY varchar(40), REQUEST_CATEGORY_NAME varchar(40), ITERATION_NAME varchar(40), TEAM_NAME varchar(40),"
						+ " FOUND_IN_RELEASE_NAME varchar(40), FIXED_IN_RELEASE_NAME varchar(40), STORY_POINTS int, TAGS varchar(100), CREATION_DATE timestamp,"
						+ " CLOSED_DATE timestamp, PROJECT_ID int, ITERATION_ID int, RELEASE_ID int, OWNER_ID int, CREATOR_ID int)",
				"insert into RIDW.VW_REQUEST (REQUEST_ID, REFERENCE_ID, NAME, REQUEST_STATUS, STORY_POINTS, PROJECT_ID) values"
						+ " (1, '101', 'Crash on start', 'Open', 3, 1), (2, '102', 'Slow search', 'Closed', 5, 1)",
				"create table RIDW.VW_REQUEST_STATUS (NAME varchar(40), PROJECT_ID int, ISSOFTDELETED int)",
				"insert into RIDW.VW_REQUEST_STATUS values ('Open', 1, 0), ('Closed', 1, 0), ('Gone', 1, 1)");
		return db;
	}

	/**
	 * A report over the work items of a new warehouse (workItems) made as the user with the query builder: the
	 * warehouse is added at /endpoint, and the builder's JSON (work item ID ascending and summary) is POSTed to
	 * /report as the report builder page does; the index of the report.
	 */
	public int warehouseReport(String title) throws Exception {
		// Adds a warehouse over a new workItems database and builds its endpoint/<index> URL under
		// base.
		String endpoint = base + "endpoint/" + addWarehouse(title + " warehouse", workItems());
		final String groups = "reportdefinition?action=retrieveMetamodel&endpointURL=" + enc(endpoint);
		// Waits up to 30 s until the metamodel of the new endpoint can be retrieved.
		if (!waitFor(30, () -> get(groups, ADMIN).status == 200)) {
			throw new IllegalStateException("no metamodel: " + get(groups, ADMIN));
		}
		String workItem = "'domain':'CM:RIDW.VW_REQUEST','domainLabel':'Work Item'";
		// Written with single quotes for readability; the replace turns them into double quotes.
		String builder = ("{'QueryBuilder':{'topPathGroup':{'group':{'operation':'AND','pathsAndGroups':[{'path':{'conditions':[{'condition':{"
				+ workItem + "}}]}}]}},'topFilterGroup':{'group':{'operation':'AND','filtersAndGroups':[]}},'resultColumns':["
				+ "{'resultColumn':{" + workItem + ",'id':'CM:RIDW.VW_REQUEST.REFERENCE_ID','customLabel':'ID','sortType':'asc'}},"
				+ "{'resultColumn':{" + workItem + ",'id':'CM:RIDW.VW_REQUEST.NAME','customLabel':'Summary'}}]}}").replace('\'', '"');
		// The builder JSON travels as a string field, so its quotes are escaped a second time.
		String body = "{\"endpointURL\":\"" + endpoint + "\",\"reportTitle\":\"" + title + "\",\"qbOutput\":\""
				+ builder.replace("\"", "\\\"") + "\"}";
		Response made = call("POST", "report", USER, "application/json", body);
		// Reads the new report's index from the explore/rows listing by matching its title.
		java.util.regex.Matcher index = java.util.regex.Pattern
				.compile("\"title\":\"" + title + "\",\"type\":\"ReportDefinitionReferenceBean\",\"index\":\"(\\d+)\"")
				.matcher(get("explore/rows", USER).body());
		// Fails if the POST did not answer 200 or if the title is not listed.
		if (made.status != 200 || !index.find()) {
			throw new IllegalStateException("report not made: " + made);
		}
		return Integer.parseInt(index.group(1));
	}

	/** The CSRF key that a page lists among its request attributes (request-attributes.jsp). */
	public String csrfKey(String page, String user) throws IOException {
		String body = get(page, user).body();
		// The key is the text after CSRF_KEY</th><td>, up to the next '<'.
		java.util.regex.Matcher key = java.util.regex.Pattern.compile("CSRF_KEY</th><td>([^<]+)<").matcher(body);
		if (!key.find()) {
			throw new IllegalStateException("no CSRF key on " + page + ": " + body);
		}
		return key.group(1);
	}

	public Response get(String path, String user, String... headers) throws IOException {
		return call("GET", path, user, null, (byte[]) null, headers);
	}

	/** A form POST (application/x-www-form-urlencoded) from name, value pairs. */
	public Response form(String path, String user, String... pairs) throws IOException {
		StringBuilder body = new StringBuilder();
		// Reads the pairs two at a time, and a trailing name without a value is dropped. For
		// example, ("a", "1 2", "b", "x") gives a=1+2&b=x.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			body.append(body.length() == 0 ? "" : "&").append(enc(pairs[i])).append('=').append(enc(pairs[i + 1]));
		}
		return call("POST", path, user, "application/x-www-form-urlencoded", body.toString());
	}

	/** A call with the header that the CSRF filter lets pass; body may be null. */
	public Response call(String method, String path, String user, String contentType, String body, String... headers)
			throws IOException {
		return call(method, path, user, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers);
	}

	public Response call(String method, String path, String user, String contentType, byte[] body, String... headers)
			throws IOException {
		// A path that does not start with http is taken as relative to base.
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
		// Redirects are returned rather than followed, so callers can read Location.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setConnectTimeout(10000);
		c.setReadTimeout(120000);
		c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		// Cookies are used only for /rs/ paths once signedIn exists. Other paths, and servers not
		// started with startJts, get Basic credentials instead.
		if (user != null && signedIn != null && c.getURL().getPath().startsWith("/rs/")) {
			String cookies = signedIn.get(user);
			// The first call for a user signs in and caches the cookies; a failure in signIn is
			// rethrown as an IOException.
			if (cookies == null) {
				try {
					cookies = signIn(user);
				} catch (Exception e) {
					throw new IOException(e);
				}
				signedIn.put(user, cookies);
			}
			c.setRequestProperty("Cookie", cookies);
		} else if (user != null) {
			c.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		}
		for (int i = 0; i + 1 < headers.length; i += 2) {
			// A caller's Cookie header is joined to the signed-in cookies with "; " instead of
			// replacing them; any other header overwrites what was set before.
			String signedInCookies = "Cookie".equals(headers[i]) ? c.getRequestProperty("Cookie") : null;
			c.setRequestProperty(headers[i], signedInCookies == null ? headers[i + 1] : signedInCookies + "; " + headers[i + 1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			if (contentType != null) {
				c.setRequestProperty("Content-Type", contentType);
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int status = c.getResponseCode();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Statuses of 400 and above read the error stream, which can be null when there is no
		// body.
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		if (in != null) {
			try (InputStream stream = in) {
				IO.copy(stream, bytes);
			}
		}
		// The connection is kept so that Response.header can read response headers later.
		return new Response(status, c, bytes.toByteArray());
	}

	/** A multipart/form-data POST of one file (field "file") plus name, value pairs, as a browser upload form sends it. */
	public Response upload(String path, String user, String fileName, byte[] file, String... pairs) throws IOException {
		// nanoTime gives each upload its own boundary.
		String boundary = "----rsjobs" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			// Each name and value pair becomes a text part ahead of the file part.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"\r\n\r\n" + pairs[i + 1] + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		// The closing boundary ends with two extra dashes.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return call("POST", path, user, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/**
	 * Adds the data warehouse in the given Derby database at /endpoint as the admin; its index.
	 */
	public int addWarehouse(String title, String database) throws IOException {
		// Turtle for one endpoint that points at the database on this JVM's Derby port.
		String turtle = "@prefix gw: <http://jazz.net/ns/reporting/gateway#> .\n@prefix dcterms: <http://purl.org/dc/terms/> .\n"
				+ "<x> a gw:Endpoint ; dcterms:title \"" + title + "\" ; gw:dataSourceType \"ds.sql.dw\" ;"
				+ " gw:dataSourceLocation \"//localhost:" + derbyPort() + "/" + database + "\" ;"
				+ " gw:databaseVendorName \"derby\" ; gw:dataSourcePassword \"dw\" .\n";
		Response add = call("POST", "endpoint", ADMIN, "text/turtle", turtle);
		if (add.status != 201) {
			throw new IllegalStateException("data warehouse not added: " + add);
		}
		String location = add.header("Location");
		// The index is the last path segment of Location; for example, .../endpoint/7 gives 7.
		return Integer.parseInt(location.substring(location.lastIndexOf('/') + 1));
	}

	public static String enc(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls the check until it answers true, at most the given seconds; false if it never does. */
	public static boolean waitFor(int seconds, Callable<Boolean> check) throws Exception {
		// seconds * 1000L is computed in long.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// A null answer counts as false, and a check that throws ends the wait with that
			// exception.
			if (Boolean.TRUE.equals(check.call())) {
				return true;
			}
			Thread.sleep(300);
		}
		return false;
	}

	/**
	 * The status, the raw body and the connection it came from.
	 */
	public static final class Response {
		public final int status;
		public final byte[] bytes;
		private final HttpURLConnection connection;

		Response(int status, HttpURLConnection connection, byte[] bytes) {
			this.status = status;
			this.connection = connection;
			this.bytes = bytes;
		}

		public String body() {
			return new String(bytes, StandardCharsets.UTF_8);
		}

		public String header(String name) {
			// Reads from the kept connection and returns null when the header is absent.
			return connection.getHeaderField(name);
		}

		@Override
		public String toString() {
			// Status and body, as used in the exception messages above.
			return status + " " + body();
		}
	}
}

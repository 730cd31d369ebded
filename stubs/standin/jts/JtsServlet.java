// Stand-in for the authentication and discovery server (JTS): serves only what the two applications call.
package standin.jts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * The stand-in authentication server, mounted at <code>/jts</code> (mapped <code>/*</code>).
 * Its data come from <code>&lt;project.root&gt;/conf/jts</code> (or the system property
 * <code>jts.config.location</code>): <code>jts.properties</code> (clients, friends, mail, group
 * to role mapping, server properties, project areas) and <code>users.properties</code>.
 * <p>
 * Open to all: <code>rootservices</code>, <code>discovery</code>, <code>about</code>,
 * <code>_consolidated-application-about</code>, the OAuth 1.0a endpoints
 * <code>oauth-request-token</code>, <code>oauth-authorize</code> (Basic sign-in),
 * <code>oauth-access-token</code>, <code>oauth-request-consumer</code>, the JAuth check
 * <code>jauth-check-auth</code>, the logout page, <code>mailer/messages</code> (the mail
 * received) and the OpenID Connect endpoints under <code>oidc/</code>. The others need
 * credentials (OAuth, Bearer or Basic): <code>whoami</code>, <code>users</code>,
 * <code>users/ID</code>, <code>friends</code>, <code>mailer</code>,
 * <code>rpt/repository/foundation</code>, the access context list <code>acl</code> and the
 * <code>service/...</code> services. The licence services refuse every licence.
 */
public class JtsServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    static final String SERVICE = "/service/com.ibm.team.repository.service.internal."; //$NON-NLS-1$
    static final String LOGOUT = SERVICE + "ILogoutRestService"; //$NON-NLS-1$
    static final String ROLE = SERVICE + "IRoleAssertingService/assertRole"; //$NON-NLS-1$
    static final String FRIENDS_ADMIN = SERVICE + "discovery.IFriendsAdminRestService/friends"; //$NON-NLS-1$
    static final String USER_REGISTRY = SERVICE + "IExternalUserRegistryRestService/externalUserRegistryConfiguration"; //$NON-NLS-1$
    static final String SERVER_STATUS = SERVICE + "IServerStatusRestService/componentsWithServiceConfig"; //$NON-NLS-1$
    static final String CHECK_LICENSE = SERVICE + "ILicenseCheckerRestService/checkLicense"; //$NON-NLS-1$
    static final String ASSIGN_LICENSE = SERVICE + "ILicenseAdminRestService/assignLicenseMultiple"; //$NON-NLS-1$

    private static final String NS = " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"" //$NON-NLS-1$
            + " xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:jfs=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\"" //$NON-NLS-1$
            + " xmlns:jd=\"http://jazz.net/xmlns/prod/jazz/discovery/1.0/\" xmlns:foundation=\"http://jazz.net/xmlns/foundation/1.0/\"" //$NON-NLS-1$
            + " xmlns:oslc=\"http://open-services.net/ns/core#\" xmlns:foaf=\"http://xmlns.com/foaf/0.1/\""; //$NON-NLS-1$
    private static final String BOOLEAN = " rdf:datatype=\"http://www.w3.org/2001/XMLSchema#boolean\""; //$NON-NLS-1$
    private static final String SOAP_START = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><response><returnValue>"; //$NON-NLS-1$
    private static final String SOAP_END = "</returnValue></response></soapenv:Body></soapenv:Envelope>"; //$NON-NLS-1$
    private static final Pattern FILTER = Pattern.compile("(\\w+)='((?:[^'\\\\]|\\\\.)*)'"); //$NON-NLS-1$
    private static final Pattern CONTEXT_ID = Pattern.compile("contributorContextId=([^\\]]+)"); //$NON-NLS-1$

    private JtsStore store;
    private JtsOAuth oauth;
    private JtsOidc oidc;

    @Override
    public void init() throws ServletException {
        String dir = System.getProperty("jts.config.location", //$NON-NLS-1$
                new File(System.getProperty("project.root", "."), "conf/jts").getPath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        try {
            store = JtsStore.load(new File(dir));
            oauth = new JtsOAuth(store);
            oidc = new JtsOidc(store);
        } catch (Exception e) {
            throw new ServletException("The stand-in authentication server cannot read " + dir, e); //$NON-NLS-1$
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo().replaceAll("/{2,}", "/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (path.length() > 1 && path.endsWith("/")) { //$NON-NLS-1$
            path = path.substring(0, path.length() - 1);
        }
        String server = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort(); //$NON-NLS-1$ //$NON-NLS-2$
        String root = server + req.getContextPath();
        String method = req.getMethod();
        if (path.startsWith(JtsOidc.PATH + "/")) { //$NON-NLS-1$
            oidc.serve(path.substring(JtsOidc.PATH.length()), root, req, resp);
            return;
        }
        switch (path) {
        case "": //$NON-NLS-1$
        case "/": //$NON-NLS-1$
            html(resp, "Jazz Team Server", "Stand-in authentication server."); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        case "/rootservices": //$NON-NLS-1$
            rdf(resp, rootServices(root));
            return;
        case "/discovery": //$NON-NLS-1$
            rdf(resp, discovery(server, root));
            return;
        case "/about": //$NON-NLS-1$
            rdf(resp, "<rdf:RDF" + NS + "><oslc:Publisher rdf:about=\"" + esc(root) + "/about\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + publisher(root) + "</oslc:Publisher></rdf:RDF>"); //$NON-NLS-1$
            return;
        case "/_consolidated-application-about": //$NON-NLS-1$
            consolidatedAbout(resp, root);
            return;
        case "/oauth-request-token": //$NON-NLS-1$
            oauth.requestToken(req, resp, root);
            return;
        case "/oauth-access-token": //$NON-NLS-1$
            oauth.accessToken(req, resp, root);
            return;
        case "/oauth-request-consumer": //$NON-NLS-1$
            requestConsumer(req, resp);
            return;
        case "/jauth-check-auth": //$NON-NLS-1$
            // a valid request is answered with the URI of its user, as whoami
            String checked = oauth.check(req);
            if (checked == null) {
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            resp.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
            resp.getWriter().write(userUri(root, checked));
            return;
        case LOGOUT:
            if (req.getParameter("expire-token") != null) { //$NON-NLS-1$
                oauth.expire(req.getParameter("expire-token")); //$NON-NLS-1$
            }
            html(resp, "Logged out", "You have been logged out of the Jazz Team Server."); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        case "/mailer/messages": //$NON-NLS-1$
            JSONArray mails = new JSONArray();
            mails.addAll(store.mails);
            JtsOidc.json(resp, HttpServletResponse.SC_OK, mails);
            return;
        default:
        }

        JtsStore.User user;
        try {
            user = oauth.authenticate(req);
        } catch (JtsOAuth.Unauthorized e) {
            JtsOAuth.challenge(resp, root, e.problem);
            return;
        }
        if ("/oauth-authorize".equals(path)) { //$NON-NLS-1$
            oauth.authorize(req, resp, user, root);
            return;
        }
        if (user == null) {
            JtsOAuth.challenge(resp, root, null);
            return;
        }
        switch (path) {
        case "/whoami": //$NON-NLS-1$
            // an archived user signed in through OpenID Connect is refused; OAuth 1.0a callers read the flag from the user
            if (user.archived && String.valueOf(req.getHeader("Authorization")).regionMatches(true, 0, "Bearer ", 0, 7)) { //$NON-NLS-1$ //$NON-NLS-2$
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "The user " + user.id + " is archived"); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
            resp.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
            resp.getWriter().write(userUri(root, user.id));
            return;
        case "/users": //$NON-NLS-1$
            if ("POST".equals(method)) { //$NON-NLS-1$
                addUser(req, resp, user, root);
            } else {
                StringBuilder sb = new StringBuilder("<rdf:RDF" + NS + ">"); //$NON-NLS-1$ //$NON-NLS-2$
                for (JtsStore.User u : store.users()) {
                    sb.append(person(root, u));
                }
                rdf(resp, sb.append("</rdf:RDF>").toString()); //$NON-NLS-1$
            }
            return;
        case "/friends": //$NON-NLS-1$
            rdf(resp, friends(server, root));
            return;
        case FRIENDS_ADMIN:
            friendsAdmin(req, resp, server, user);
            return;
        case ROLE:
            boolean inRole = user.groups.contains(req.getParameter("roleName")); //$NON-NLS-1$
            resp.setStatus(inRole ? HttpServletResponse.SC_OK : HttpServletResponse.SC_FORBIDDEN);
            resp.setContentType("text/json;charset=UTF-8"); //$NON-NLS-1$
            resp.getWriter().write("{\"soapenv:Body\":{\"response\":{\"returnValue\":{\"value\":" + inRole + "}}}}"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        case USER_REGISTRY:
            userRegistry(req, resp);
            return;
        case SERVER_STATUS:
            serverStatus(resp);
            return;
        case CHECK_LICENSE:
            xml(resp, SOAP_START + "<value><code>ERROR</code><message>" //$NON-NLS-1$
                    + esc("No licence for " + req.getParameter("operationId") + " is assigned to " + user.id //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            + ": the stand-in licence server grants none") //$NON-NLS-1$
                    + "</message></value>" + SOAP_END); //$NON-NLS-1$
            return;
        case ASSIGN_LICENSE:
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            xml(resp, SOAP_START + "<value><code>ERROR</code><message>No licences are available: the stand-in licence server grants none</message></value>" + SOAP_END); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        case "/mailer": //$NON-NLS-1$
            if ("POST".equals(method)) { //$NON-NLS-1$
                InputStream in = req.getInputStream();
                // A posted message is only added to the store's mail list, which /mailer/messages
                // returns; nothing is sent, unlike a real mailer service, which delivers it.
                store.mails.add(IOUtils.toString(in, StandardCharsets.UTF_8));
                resp.setStatus(HttpServletResponse.SC_OK);
            } else {
                rdf(resp, "<rdf:RDF" + NS + "><rdf:Description rdf:about=\"" + esc(root) + "/mailer\"><foundation:status>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + esc(setting("mailer.status", "running")) + "</foundation:status><foundation:from>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + esc(setting("mailer.from", "jts@localhost")) + "</foundation:from></rdf:Description></rdf:RDF>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            return;
        case "/rpt/repository/foundation": //$NON-NLS-1$
            xml(resp, foundation(String.valueOf(req.getParameter("fields")))); //$NON-NLS-1$
            return;
        case "/acl": //$NON-NLS-1$
            rdf(resp, accessContexts(root));
            return;
        default:
        }
        if (path.startsWith("/users/")) { //$NON-NLS-1$
            JtsStore.User u = store.user(java.net.URLDecoder.decode(path.substring("/users/".length()), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
            if (u == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                rdf(resp, "<rdf:RDF" + NS + ">" + person(root, u) + "</rdf:RDF>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            return;
        }
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    // ------------------------------------------------------------------ discovery

    private String rootServices(String root) {
        String r = esc(root);
        return "<rdf:RDF" + NS + "><rdf:Description rdf:about=\"" + r + "/rootservices\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + "<dcterms:title>Jazz Team Server</dcterms:title>" //$NON-NLS-1$
                + "<jfs:oauthRealmName>Jazz</jfs:oauthRealmName>" //$NON-NLS-1$
                + "<jfs:oauthDomain>" + r + "</jfs:oauthDomain>" //$NON-NLS-1$ //$NON-NLS-2$
                + "<jfs:oauthRequestConsumerKeyUrl rdf:resource=\"" + r + "/oauth-request-consumer\"/>" //$NON-NLS-1$ //$NON-NLS-2$
                + "<jfs:oauthRequestTokenUrl rdf:resource=\"" + r + "/oauth-request-token\"/>" //$NON-NLS-1$ //$NON-NLS-2$
                + "<jfs:oauthUserAuthorizationUrl rdf:resource=\"" + r + "/oauth-authorize\"/>" //$NON-NLS-1$ //$NON-NLS-2$
                + "<jfs:oauthAccessTokenUrl rdf:resource=\"" + r + "/oauth-access-token\"/>" //$NON-NLS-1$ //$NON-NLS-2$
                + "<jfs:currentUser rdf:resource=\"" + r + "/whoami\"/>" //$NON-NLS-1$ //$NON-NLS-2$
                + "<jfs:users rdf:resource=\"" + r + "/users\"/>" //$NON-NLS-1$ //$NON-NLS-2$
                + "<jd:discovery rdf:resource=\"" + r + "/discovery\"/>" //$NON-NLS-1$ //$NON-NLS-2$
                + "<jd:friends rdf:resource=\"" + r + "/friends\"/>" //$NON-NLS-1$ //$NON-NLS-2$
                + "</rdf:Description></rdf:RDF>"; //$NON-NLS-1$
    }

    private String discovery(String server, String root) {
        String r = esc(root);
        StringBuilder sb = new StringBuilder("<rdf:RDF" + NS + ">"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("<jd:Application rdf:about=\"").append(r).append("/discovery#jts\"><dcterms:title>Jazz Team Server</dcterms:title>") //$NON-NLS-1$ //$NON-NLS-2$
                .append("<jd:contextRoot rdf:resource=\"").append(r).append("\"/>") //$NON-NLS-1$ //$NON-NLS-2$
                .append("<jd:rootServices rdf:resource=\"").append(r).append("/rootservices\"/>") //$NON-NLS-1$ //$NON-NLS-2$
                .append("<oslc:publisher rdf:resource=\"").append(r).append("/about\"/></jd:Application>"); //$NON-NLS-1$ //$NON-NLS-2$
        service(sb, "http://jazz.net/xmlns/foundation/1.0/CurrentUser", r + "/whoami", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        service(sb, "http://jazz.net/xmlns/foundation/1.0/Mailer", r + "/mailer", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // the OAuth service: the rootservices document names the OAuth 1.0a URLs
        service(sb, "http://jazz.net/xmlns/foundation/1.0/OAuth", r + "/rootservices", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        service(sb, "http://jazz.net/ns/ui/entry#JazzTeamServerHome", r + "/", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        service(sb, "http://jazz.net/xmlns/foundation/1.0/JAuth", r + "/jauth", //$NON-NLS-1$ //$NON-NLS-2$
                "<foundation:jauthCheckAuthUrl rdf:resource=\"" + r + "/jauth-check-auth\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
        for (String name : store.names("trs")) { //$NON-NLS-1$
            String title = setting("trs." + name + ".title", name); //$NON-NLS-1$ //$NON-NLS-2$
            service(sb, "http://jazz.net/ns/trs#TrackedResourceSetProvider", esc(abs(server, setting("trs." + name + ".url", ""))), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    "<dcterms:title>" + esc(title) + "</dcterms:title>" //$NON-NLS-1$ //$NON-NLS-2$
                    + (Boolean.parseBoolean(setting("trs." + name + ".public", "false")) ? "<jd:visibility rdf:resource=\"http://jazz.net/xmlns/prod/jazz/discovery/1.0/public\"/>" : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    + "<jd:preferred" + BOOLEAN + ">" + setting("trs." + name + ".preferred", "true") + "</jd:preferred>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        }
        return sb.append("</rdf:RDF>").toString(); //$NON-NLS-1$
    }

    private static void service(StringBuilder sb, String type, String url, String more) {
        sb.append("<rdf:Description rdf:about=\"").append(url).append("\"><rdf:type rdf:resource=\"").append(type) //$NON-NLS-1$ //$NON-NLS-2$
                .append("\"/><jd:service rdf:resource=\"").append(url).append("\"/>").append(more).append("</rdf:Description>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private static String publisher(String root) {
        // The version is fixed at 7.0.0 here and in the consolidated about document, where the
        // real server reports the release it runs.
        return "<dcterms:title>Jazz Team Server</dcterms:title><jfs:shortTitle>JTS</jfs:shortTitle>" //$NON-NLS-1$
                + "<jfs:nonLocalizedTitle>Jazz Team Server</jfs:nonLocalizedTitle>" //$NON-NLS-1$
                + "<dcterms:identifier>http://jazz.net/application/jts</dcterms:identifier><jfs:version>7.0.0</jfs:version>" //$NON-NLS-1$
                + "<jfs:productName>Jazz Team Server</jfs:productName><jfs:productShortName>JTS</jfs:productShortName>"; //$NON-NLS-1$
    }

    private static void consolidatedAbout(HttpServletResponse resp, String root) throws IOException {
        JSONObject jts = new JSONObject();
        jts.put("identifier", "http://jazz.net/application/jts"); //$NON-NLS-1$ //$NON-NLS-2$
        jts.put("title", "Jazz Team Server"); //$NON-NLS-1$ //$NON-NLS-2$
        jts.put("productName", "Jazz Team Server"); //$NON-NLS-1$ //$NON-NLS-2$
        jts.put("productShortName", "JTS"); //$NON-NLS-1$ //$NON-NLS-2$
        jts.put("version", "7.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
        JSONObject abouts = new JSONObject();
        abouts.put(root + "/about", jts); //$NON-NLS-1$
        JSONObject answer = new JSONObject();
        answer.put("abouts", abouts); //$NON-NLS-1$
        JtsOidc.json(resp, HttpServletResponse.SC_OK, answer);
    }

    // ------------------------------------------------------------------ friends and clients

    private String friends(String server, String root) {
        StringBuilder sb = new StringBuilder("<rdf:RDF" + NS + ">"); //$NON-NLS-1$ //$NON-NLS-2$
        for (String name : store.names("friend")) { //$NON-NLS-1$
            sb.append("<rdf:Description rdf:about=\"").append(esc(root)).append("/friends/").append(esc(name)).append("\">") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    .append("<dcterms:title>").append(esc(setting("friend." + name + ".title", name))).append("</dcterms:title>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    .append("<jd:rootServices rdf:resource=\"").append(esc(abs(server, setting("friend." + name + ".rootServices", "")))).append("\"/>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    .append("<jfs:internal").append(BOOLEAN).append(">").append(setting("friend." + name + ".internal", "false")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    .append("</jfs:internal></rdf:Description>"); //$NON-NLS-1$
        }
        return sb.append("</rdf:RDF>").toString(); //$NON-NLS-1$
    }

    /** The friends with their OAuth consumer key, domains and (on request, for admins) secret. */
    private void friendsAdmin(HttpServletRequest req, HttpServletResponse resp, String server, JtsStore.User user) throws IOException {
        boolean secrets = Boolean.parseBoolean(req.getParameter("includeSecrets")); //$NON-NLS-1$
        if (secrets && !user.groups.contains("JazzAdmins")) { //$NON-NLS-1$
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        StringBuilder sb = new StringBuilder(SOAP_START);
        for (String name : store.names("friend")) { //$NON-NLS-1$
            String client = setting("friend." + name + ".client", name); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("<values><name>").append(esc(setting("friend." + name + ".title", name))).append("</name>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    .append("<rootServicesURL>").append(esc(abs(server, setting("friend." + name + ".rootServices", "")))).append("</rootServicesURL>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    .append("<oAuthConsumerKey>").append(esc(client)).append("</oAuthConsumerKey>"); //$NON-NLS-1$ //$NON-NLS-2$
            if (secrets) {
                sb.append("<oAuthConsumerSecret>").append(esc(String.valueOf(store.clientSecret(client)))).append("</oAuthConsumerSecret>"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (String domain : setting("friend." + name + ".domains", "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                if (!domain.trim().isEmpty()) {
                    sb.append("<oAuthDomainUris>").append(esc(abs(server, domain.trim()))).append("</oAuthDomainUris>"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            sb.append("</values>"); //$NON-NLS-1$
        }
        xml(resp, sb.append(SOAP_END).toString());
    }

    /** POST oauth-request-consumer: a JSON body with the secret; answers the new consumer key. */
    private void requestConsumer(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Object secret = null;
        try {
            secret = ((JSONObject) net.minidev.json.JSONValue.parseWithException(IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8))).get("secret"); //$NON-NLS-1$
        } catch (Exception e) {
            // answered below
        }
        if (!"POST".equals(req.getMethod()) || !(secret instanceof String)) { //$NON-NLS-1$
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "POST a JSON object with the secret"); //$NON-NLS-1$
            return;
        }
        JSONObject answer = new JSONObject();
        answer.put("key", store.registerClient((String) secret)); //$NON-NLS-1$
        JtsOidc.json(resp, HttpServletResponse.SC_OK, answer);
    }

    // ------------------------------------------------------------------ users

    private static String userUri(String root, String id) throws UnsupportedEncodingException {
        return root + "/users/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private static String person(String root, JtsStore.User u) throws UnsupportedEncodingException {
        return "<foaf:Person rdf:about=\"" + esc(userUri(root, u.id)) + "\"><foaf:nick>" + esc(u.id) + "</foaf:nick>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + "<foaf:name>" + esc(u.name) + "</foaf:name><foaf:mbox rdf:resource=\"mailto:" + esc(u.mail) + "\"/>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + "<jfs:archived" + BOOLEAN + ">" + u.archived + "</jfs:archived></foaf:Person>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * POST users (admins only), form parameters id, password, name, mail, archived and groups
     * (comma separated): adds or replaces a user.
     */
    private void addUser(HttpServletRequest req, HttpServletResponse resp, JtsStore.User caller, String root) throws IOException {
        String id = req.getParameter("id"); //$NON-NLS-1$
        if (!caller.groups.contains("JazzAdmins")) { //$NON-NLS-1$
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (id == null || id.trim().isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "id is missing"); //$NON-NLS-1$
            return;
        }
        Set<String> groups = new LinkedHashSet<String>();
        for (String g : String.valueOf(req.getParameter("groups") == null ? "JazzUsers" : req.getParameter("groups")).split(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            if (!g.trim().isEmpty()) {
                groups.add(g.trim());
            }
        }
        String password = req.getParameter("password"); //$NON-NLS-1$
        store.put(new JtsStore.User(id.trim(), password == null ? id.trim() : password, req.getParameter("name"), //$NON-NLS-1$
                req.getParameter("mail"), Boolean.parseBoolean(req.getParameter("archived")), groups)); //$NON-NLS-1$ //$NON-NLS-2$
        resp.setStatus(HttpServletResponse.SC_CREATED);
        resp.setHeader("Location", userUri(root, id.trim())); //$NON-NLS-1$
    }

    // ------------------------------------------------------------------ services

    private void userRegistry(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String accept = String.valueOf(req.getHeader("Accept")); //$NON-NLS-1$
        JSONArray mappings = new JSONArray();
        StringBuilder sb = new StringBuilder(SOAP_START + "<value>"); //$NON-NLS-1$
        for (String key : new java.util.TreeSet<String>(store.settings.stringPropertyNames())) {
            if (!key.startsWith("groupToRoleMapping.")) { //$NON-NLS-1$
                continue;
            }
            String group = key.substring("groupToRoleMapping.".length()); //$NON-NLS-1$
            List<String> roles = Arrays.asList(store.setting(key).split("\\s*,\\s*")); //$NON-NLS-1$
            JSONObject m = new JSONObject();
            m.put("groupName", group); //$NON-NLS-1$
            JSONArray r = new JSONArray();
            r.addAll(roles);
            m.put("roles", r); //$NON-NLS-1$
            mappings.add(m);
            sb.append("<groupToRoleMapping><groupName>").append(esc(group)).append("</groupName>"); //$NON-NLS-1$ //$NON-NLS-2$
            for (String role : roles) {
                sb.append("<roles>").append(esc(role)).append("</roles>"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            sb.append("</groupToRoleMapping>"); //$NON-NLS-1$
        }
        if (accept.contains("json")) { //$NON-NLS-1$
            JSONObject value = new JSONObject();
            value.put("groupToRoleMapping", mappings); //$NON-NLS-1$
            resp.setContentType("text/json;charset=UTF-8"); //$NON-NLS-1$
            resp.getWriter().write(soapJson("value", value)); //$NON-NLS-1$
        } else {
            xml(resp, sb.append("</value>").append(SOAP_END).toString()); //$NON-NLS-1$
        }
    }

    private void serverStatus(HttpServletResponse resp) throws IOException {
        JSONArray properties = new JSONArray();
        for (String key : new java.util.TreeSet<String>(store.settings.stringPropertyNames())) {
            if (key.startsWith("property.")) { //$NON-NLS-1$
                String v = store.setting(key);
                JSONObject p = new JSONObject();
                p.put("name", key.substring("property.".length())); //$NON-NLS-1$ //$NON-NLS-2$
                p.put("propertyType", v.substring(0, Math.max(0, v.indexOf(':')))); //$NON-NLS-1$
                p.put("defaultValue", v.substring(v.indexOf(':') + 1)); //$NON-NLS-1$
                properties.add(p);
            }
        }
        JSONObject config = new JSONObject();
        config.put("properties", properties); //$NON-NLS-1$
        JSONObject service = new JSONObject();
        service.put("config", config); //$NON-NLS-1$
        JSONArray services = new JSONArray();
        services.add(service);
        JSONObject component = new JSONObject();
        component.put("services", services); //$NON-NLS-1$
        JSONArray values = new JSONArray();
        values.add(component);
        resp.setContentType("text/json;charset=UTF-8"); //$NON-NLS-1$
        resp.getWriter().write(soapJson("values", values)); //$NON-NLS-1$
    }

    private static String soapJson(String name, Object value) {
        JSONObject returnValue = new JSONObject();
        returnValue.put(name, value);
        JSONObject response = new JSONObject();
        response.put("returnValue", returnValue); //$NON-NLS-1$
        JSONObject body = new JSONObject();
        body.put("response", response); //$NON-NLS-1$
        JSONObject all = new JSONObject();
        all.put("soapenv:Body", body); //$NON-NLS-1$
        return all.toJSONString();
    }

    /**
     * The reportable REST feed: contributors selected by <code>contributor[attr='v' or ...]</code>,
     * the read access (members) of a project or team area, or the project (and team) areas.
     */
    private String foundation(String fields) {
        StringBuilder sb = new StringBuilder("<foundation>"); //$NON-NLS-1$
        Matcher context = CONTEXT_ID.matcher(fields);
        if (fields.contains("contributor[")) { //$NON-NLS-1$
            Matcher m = FILTER.matcher(fields);
            Set<String> wanted = new LinkedHashSet<String>();
            String attribute = null;
            while (m.find()) {
                attribute = m.group(1);
                wanted.add(m.group(2).replace("\\'", "'")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (JtsStore.User u : store.users()) {
                String v = "itemId".equals(attribute) ? u.itemId() : "emailAddress".equals(attribute) ? u.mail : u.id; //$NON-NLS-1$ //$NON-NLS-2$
                if (wanted.contains(v)) {
                    sb.append("<contributor><itemId>").append(esc(u.itemId())).append("</itemId><userId>").append(esc(u.id)) //$NON-NLS-1$ //$NON-NLS-2$
                            .append("</userId><emailAddress>").append(esc(u.mail)).append("</emailAddress><name>") //$NON-NLS-1$ //$NON-NLS-2$
                            .append(esc(u.name)).append("</name></contributor>"); //$NON-NLS-1$
                }
            }
        } else if (fields.contains("readAccess") && context.find()) { //$NON-NLS-1$
            String area = context.group(1);
            String members = store.setting((store.setting("project." + area + ".name") != null ? "project." : "team.") + area + ".members"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            for (String id : members == null ? new String[0] : members.split("\\s*,\\s*")) { //$NON-NLS-1$
                sb.append("<readAccess><contributorItemId>_").append(esc(id)).append("</contributorItemId></readAccess>"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            for (String id : store.names("project")) { //$NON-NLS-1$
                sb.append("<projectArea>").append(area("project." + id, id)).append("</projectArea>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            if (fields.contains("teamArea")) { //$NON-NLS-1$
                for (String id : store.names("team")) { //$NON-NLS-1$
                    String parent = store.setting("team." + id + ".parent"); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("<teamArea>").append(area("team." + id, id)) //$NON-NLS-1$ //$NON-NLS-2$
                            .append(parent != null ? "<parentTeamArea><itemId>" + esc(parent) + "</itemId></parentTeamArea>" //$NON-NLS-1$ //$NON-NLS-2$
                                    : "<projectArea><itemId>" + esc(setting("team." + id + ".project", "")) + "</itemId></projectArea>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                            .append("</teamArea>"); //$NON-NLS-1$
                }
            }
        }
        return sb.append("</foundation>").toString(); //$NON-NLS-1$
    }

    /**
     * The access context list: one access context per project and team area, published as the
     * tool named by the setting <code>acl.tool</code> (Ccm, Qm, Rm, Dm or Gc).
     */
    private String accessContexts(String root) {
        String acl = esc(root) + "/acl"; //$NON-NLS-1$
        StringBuilder sb = new StringBuilder("<rdf:RDF" + NS + " xmlns:acc=\"http://jazz.net/ns/acc#\">") //$NON-NLS-1$ //$NON-NLS-2$
                .append("<rdf:Description rdf:about=\"").append(acl).append("\"><acc:tool rdf:resource=\"http://jazz.net/ns/acc#") //$NON-NLS-1$ //$NON-NLS-2$
                .append(esc(setting("acl.tool", "Ccm"))).append("\"/></rdf:Description>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        for (String kind : new String[] { "project", "team" }) { //$NON-NLS-1$ //$NON-NLS-2$
            for (String id : store.names(kind)) {
                sb.append("<rdf:Description rdf:about=\"").append(acl).append('/').append(esc(id)).append("\">") //$NON-NLS-1$ //$NON-NLS-2$
                        .append("<rdf:type rdf:resource=\"http://open-services.net/ns/core/acc#AccessContext\"/>") //$NON-NLS-1$
                        .append("team".equals(kind) ? "<rdf:type rdf:resource=\"http://jazz.net/ns/acc#TeamAreaContext\"/>" : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        .append("<dcterms:title>").append(esc(setting(kind + "." + id + ".name", id))).append("</dcterms:title>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        .append("<acc:contextId>").append(esc(id)).append("</acc:contextId><acc:isPublic").append(BOOLEAN).append('>') //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        .append(setting(kind + "." + id + ".public", "false")).append("</acc:isPublic></rdf:Description>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
        return sb.append("</rdf:RDF>").toString(); //$NON-NLS-1$
    }

    private String area(String key, String id) {
        return "<name>" + esc(setting(key + ".name", id)) + "</name><itemId>" + esc(id) + "</itemId><modified>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + esc(setting(key + ".modified", "2026-01-01T00:00:00.000+0000")) + "</modified>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    // ------------------------------------------------------------------ writing

    private String setting(String key, String fallback) {
        String v = store.setting(key);
        return v != null ? v : fallback;
    }

    /** A setting that starts with "/" is a path on this server. */
    private static String abs(String server, String value) {
        return value.startsWith("/") ? server + value : value; //$NON-NLS-1$
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
    }

    private static void rdf(HttpServletResponse resp, String body) throws IOException {
        resp.setContentType("application/rdf+xml;charset=UTF-8"); //$NON-NLS-1$
        resp.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body); //$NON-NLS-1$
    }

    private static void xml(HttpServletResponse resp, String body) throws IOException {
        resp.setContentType("application/xml;charset=UTF-8"); //$NON-NLS-1$
        resp.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body); //$NON-NLS-1$
    }

    static void html(HttpServletResponse resp, String title, String text) throws IOException {
        resp.setContentType("text/html;charset=UTF-8"); //$NON-NLS-1$
        resp.getWriter().write("<!DOCTYPE html><html><head><title>" + esc(title) + "</title></head><body><p>" + esc(text) //$NON-NLS-1$ //$NON-NLS-2$
                + "</p></body></html>"); //$NON-NLS-1$
    }
}

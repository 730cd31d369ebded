/*
 * Runs Gremlin scripts against the graph query provider stored in the servlet context under
 * "lqe.pgs.query.provider" and writes the results in a negotiated format. service handles every
 * HTTP method itself. It takes the script from the query parameter or the request body and matches
 * the Accept header against the Gremlin result types. It then maps that match to a language, reads
 * the configuration scope from the path plus the optional limit, timeout and user override
 * parameters, and hands everything to query. query fills a GremlinExchange, evaluates it, adds
 * timing and content type headers and streams the writer's output, while evaluation failures
 * become plain-text errors carrying the whole chain of exception messages.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.GremlinConneg;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.GremlinExchange;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.IPgsQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.IResultsTransformer;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.TransformerFactory;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryServiceUnavailable;
import com.ibm.team.integration.lqe.lib.dataset.tdb.AuthorizationRequiredException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpBadRequestException;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException;
import com.ibm.team.integration.lqe.lib.utils.TimeDiff;
import com.ibm.team.jis.lqe.auth.inbound.AuthConfigHelper;
import com.ibm.team.jis.lqe.auth.inbound.cba.CbaPrincipal;
import com.ibm.team.jis.lqe.http.HttpConstants;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Conneg;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;

public class GremlinServlet extends AbstractServlet {

    private static Log logger = LogFactory.getLog(GremlinServlet.class);
    private static final long serialVersionUID = 1L;

    /**
     * The provider is looked up on every request, so the servlet answers 503 until the attribute
     * is set and starts serving as soon as it appears.
     */
    private boolean isAvailable() {
        if (getProvider() != null) {
            return true;
        }
        return false;
    }

    @Override
    protected String[] getAllowedMethods() {
        return new String[] {
                              HttpConstants.HttpMethod.GET.name(),
                              HttpConstants.HttpMethod.POST.name(),
                              HttpConstants.HttpMethod.PUT.name()
        };
    }

    private IPgsQueryProvider getProvider() {
        return (IPgsQueryProvider) getServletContext().getAttribute("lqe.pgs.query.provider");
    }

    protected String getGlobalConfigScope(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        String[] pathSegments = pathInfo == null ? new String[0] : pathInfo.split("/", 3);
        String gcUri = pathSegments.length > 1 ? pathSegments[pathSegments.length - 1] : null;
        try {
            return gcUri == null ? null : URLDecoder.decode(gcUri, Consts.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            logger.debug("UTF-8 encoding is not supported.", e);
        }
        return null;
    }

    /**
     * Read once when the class loads; when true, the X-USER-GC and X-USER-AC headers below replace
     * the configuration scope and the request principal.
     */
    private static final boolean LQE_PERFORMANCE_TEST = Boolean.parseBoolean(System.getProperty("lqe.performance.test", "false"));

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (isAvailable()) {
            String query = request.getParameter(GremlinConneg.PARAM_QUERY);
            if (query == null) {
                // Without a query parameter the request body is the query, so it must not be blank.
                String body = IOUtils.toString(new InputStreamReader(request.getInputStream(), Consts.UTF_8));
                if (body == null || body.trim().length() == 0) {
                    HttpErrorWriter.writeErrorPlainText(request, response, HttpServletResponse.SC_BAD_REQUEST, null,
                                                        Messages.getClientString("SparqlServlet.missingQueryString", request), null, null);
                    return;
                }
                query = body;
            }

            MediaRange match = null;
            try {
                MediaRange[] accepts = MediaRange.parse(HttpParseUtil.getHeaderValue("Accept", request));
                if (accepts == null || accepts.length == 0) {
                    accepts = MediaRange.parse("*/*");
                }
                MediaRange[] offers = MediaRange.parse(GremlinConneg.gremlinAsResultSetOutputTypes);
                match = MediaRange.match(accepts, offers);
                if (match == null) {
                    HttpErrorWriter
                                   .writeErrorPlainText(request, response, HttpServletResponse.SC_BAD_REQUEST, "Can not find media type match.",
                                                        "No match for accepts " + HttpParseUtil.getHeaderValue("Accept", request),
                                                        "We only offer " + GremlinConneg.gremlinAsResultSetOutputTypes, null);
                    return;
                }
            } catch (Exception e) {
                HttpErrorWriter.notAcceptable(request, response, "");
                return;
            }

            // A matched media type with no Gremlin language still ends the request with 400,
            // because the results writer is chosen by language.
            GremlinConneg.Lang lang = GremlinConneg.contentTypeToLang(match.getType());
            if (lang == null) {
                HttpErrorWriter.writeErrorPlainText(request, response, HttpServletResponse.SC_BAD_REQUEST, "Can not find lang for media type.",
                                                    "No language for media type " + match.getType(), null, null);
                return;
            }

            String gcScope = getGlobalConfigScope(request);
            String limitOverride = request.getParameter(Conneg.PARAM_LIMIT);
            // Limit and timeout stay null when their parameters are absent; a non-numeric value
            // throws HttpBadRequestException before the query try block, so the catch blocks below
            // do not handle it.
            Long limit = null;
            if (limitOverride != null) {
                try {
                    limit = Long.valueOf(limitOverride);
                } catch (NumberFormatException e) {
                    throw new HttpBadRequestException(Messages.getClientString("SparqlServlet.invalidLimit", request));
                }
            }
            String timeoutOverride = request.getParameter(Conneg.PARAM_TIMEOUT);
            Long timeout = null;
            if (timeoutOverride != null) {
                try {
                    timeout = Long.valueOf(timeoutOverride);
                    // Scaled by 1000 before it reaches the exchange, so timeout=30 is passed on as
                    // 30000.
                    timeout *= 1000;
                } catch (NumberFormatException e) {
                    throw new HttpBadRequestException(Messages.getClientString("SparqlServlet.invalidTimeout", request));
                }
            }
            try {
                String gc = request.getHeader("X-USER-GC");
                if (LQE_PERFORMANCE_TEST && gc != null)
                    gcScope = gc;

                Principal principal = null;
                String user = request.getHeader("X-USER-AC");
                if (LQE_PERFORMANCE_TEST && user != null) {
                    // The header value serves as both of the first two constructor arguments, with
                    // a fixed JazzUsers group.
                    principal = new CbaPrincipal(user, user, new String[] { "JazzUsers" });
                } else {
                    principal = request.getUserPrincipal();
                }

                String userOverride = request.getParameter(Conneg.PARAM_USER_OVERRIDE);
                Principal principalOverride;
                // Without a user override the query runs as the caller; with one, the caller must
                // pass the admin check, and the override name is wrapped in an anonymous Principal
                // that only reports that name.
                if (userOverride == null) {
                    principalOverride = principal;
                } else {
                    // check if it is admin first
                    checkAdmin(principal);

                    principalOverride = new Principal() {
                        @Override
                        public String getName() {
                            return userOverride;
                        }
                    };
                }
                // Access GC & AC properties
                IPgsConfig config = ConfigUtil.getPgsConfig(SCUtil.lookupReaderByName(getServletContext(), StoreIdFactory.Config));
                query(getProvider(), query, gcScope, response, lang, principalOverride, limit, timeout, config);
            } catch (QueryServiceUnavailable e) {
                HttpErrorWriter.serviceUnavailable(request, response, e, false);
            } catch (CancellationException e) {
                HttpErrorWriter.writeErrorPlainText(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null,
                                                    Messages.getClientString("SparqlServlet.queryTimeout", request),
                                                    getAllErrorMessages(e), null);
            } catch (Throwable e) {
                logger.error(Messages.getServerString("SparqlServlet.query-execution-failure"), e);
                HttpErrorWriter.writeErrorPlainText(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null,
                                                    Messages.getClientString("SparqlServlet.query-execution-failure", request),
                                                    getAllErrorMessages(e), null);
            }

        } else {
            HttpErrorWriter.writeErrorPlainText(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, null,
                                                "Graph is not initialized. Check lqe.log", null, null);
        }

    }

    /**
     * Throws rather than writing a response; in service the exception is caught by the Throwable
     * handler, so an override request from a non-admin ends with a 500 carrying the exception's
     * messages.
     */
    private void checkAdmin(Principal principal) throws AuthorizationRequiredException {
        if (!AuthConfigHelper.isAdmin(principal)) {
            throw new AuthorizationRequiredException();
        }
    }

    /**
     * Joins the messages of an exception and its causes with newlines, skipping null messages; an
     * exception with message a caused by one with message b gives a and b on separate lines.
     */
    private static String getAllErrorMessages(Throwable t) {
        StringBuilder sb = new StringBuilder();
        getAllErrorMessages(t, sb, new HashSet<Throwable>());
        return sb.toString();
    }

    private static void getAllErrorMessages(Throwable t, StringBuilder sb, Set<Throwable> visited) {
        if (sb == null) {
            return;
        }
        if (t == null) {
            return;
        }
        // The visited set stops the walk if a cause chain loops back on itself.
        if (visited.contains(t)) {
            return;
        }
        visited.add(t);
        String m = t.getMessage();
        if (m != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(m);
        }
        getAllErrorMessages(t.getCause(), sb, visited);
    }

    private void query(IPgsQueryProvider graph,
                       String script,
                       String gcScope,
                       HttpServletResponse response,
                       GremlinConneg.Lang lang,
                       Principal principle,
                       Long limit,
                       Long timeout,
                       IPgsConfig config) throws IOException, ResourceGroupException, UserGroupException.UserGroupStorageException, DatasetProviderException {
        logger.debug("Starting query execution");
        long startTime = System.currentTimeMillis();
        // The writer is chosen from the negotiated language, handed to the exchange, and flushed
        // to the response only after eval returns.
        IResultsTransformer writer = TransformerFactory.create(lang);

        GremlinExchange exchange = new GremlinExchange();

        exchange.setScript(script);
        exchange.setConfigUrl(gcScope);
        exchange.setWriter(writer);
        exchange.setLimitOverride(limit);
        exchange.setTimeoutOverride(timeout);
        exchange.setUser(principle);
        exchange.setExeNode((String) getServletContext().getAttribute("lqe.node.id"));
        // The config holds enabled switches while the exchange takes disabled flags, hence the
        // negation: PGS_ACCESS_CONTROL true keeps access control on.
        exchange.setAccessControlDisabled(!config.get(IPgsConfig.PGS_ACCESS_CONTROL));
        exchange.setConfigScopingDisabled(!config.get(IPgsConfig.PGS_CONFIGURATIONS));
        exchange.setReadonlyDisabled(!config.get(IPgsConfig.PGS_READONLY));

        graph.eval(exchange);

        long endTime = System.currentTimeMillis();
        logger.debug("Ended query execution");

        // Both timestamps come from currentTimeMillis, so X-LQE-Query-Exec-Time carries the
        // elapsed milliseconds of eval alone, not of writing the output.
        if (startTime != 0L && endTime != 0L) {
            response.addHeader("X-LQE-Query-Exec-Time", Long.toString(endTime - startTime));
            logger.debug("Query Exec Time: " + TimeDiff.computeDiff(startTime, endTime));
        }
        // Headers are added before anything is written to the output stream, so they are in place
        // before the body starts.
        response.addHeader("Content-Type", writer.getContentType());
        OutputStream out = response.getOutputStream();
        writer.flush(out);
        out.flush();
    }

}

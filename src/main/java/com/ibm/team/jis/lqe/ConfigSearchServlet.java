/*
 * Answers GET requests with a JSON list of components or configurations whose titles match a
 * search term. doGet first checks that the Accept header allows application/json, then validates
 * searchType, which must be "component" or "config". buildQuery fills one of two SPARQL templates
 * using the title and scope helpers, escaping every inserted value. The query runs as the internal
 * user against the "default" entry of the dataset map stored under "lqe.indexDatasetProviders".
 * Each solution becomes an object with HTML-escaped url and title under "values"; query failures
 * map to unavailable, timeout or internal errors, and the exchange is closed in every case.
 */
package com.ibm.team.jis.lqe;

import com.hp.hpl.jena.query.QueryCancelledException;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.ITdbDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.ITdbQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryExchange;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetClosedException;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpNotAcceptableException;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ConfigSearchServlet extends AbstractServlet {

  private static final Log log =
      LogFactory.getLog(ConfigSearchServlet.class);

  private static final long serialVersionUID = 1L;
  private static final String SEARCH_TYPE_PARAM = "searchType";
  private static final String PROJECT_AREA_PARAM = "projectArea";
  private static final String SEARCH_TERM_PARAM = "searchTerm";
  private static final String COMPONENT = "component";
  private static final String CONFIG = "config";
  /**
   * Selects components of one project area with their titles, sorted by title; the first %s takes
   * the escaped project area IRI and the second takes the title filter or an empty string.
   */
  private static final String COMPONENT_QUERY =
      "select ?url ?title where {\n" +
      "?url a <http://open-services.net/ns/config#Component>.\n" +
      "?url <http://jazz.net/ns/process#projectArea> <%s>.\n" +
      "?url <http://purl.org/dc/terms/title> ?title.\n" +
      "%s\n" +
      "} ORDER BY ?title";
  /**
   * Keeps top-level configurations, meaning those that no other configuration lists as a
   * contribution, plus those that both accept and are accepted by configurations. Each is typed
   * "stream" when it is an oslc_config:Stream or has mutable set true, and "baseline" otherwise,
   * and baselines are dropped. The first %s takes the project or component restriction, the second
   * the title filter.
   */
  private static final String CONFIG_QUERY =
      "PREFIX oslc_config: <http://open-services.net/ns/config#>\n\n" +
      "select distinct ?url ?title where {\n" +
      "\t?url a oslc_config:Configuration.\n" +
      "\t%s\n"+
      "\tOPTIONAL {\n"+
      "\t  ?url a oslc_config:Stream.\n"+
      "\t  BIND (true as ?isStream)\n"+
      "\t}\n"+
      "\t{\n" +
      "\t\tFILTER NOT EXISTS {\n"+
      "\t\t  ?contrib oslc_config:configuration ?url .\n"+
      "\t\t  ?parentConfig  oslc_config:contribution  ?contrib .\n"+
      "\t\t}\n"+
      "\t} UNION {\n" +
      "\t\t?url oslc_config:accepts oslc_config:Configuration .\n"+
      "\t\t?url oslc_config:acceptedBy oslc_config:Configuration .\n"+
      "\t}\n"+
      "\tOPTIONAL { ?url oslc_config:mutable ?mutable . }\n"+
      "\tBIND( IF((bound(?isStream) || (bound(?mutable) && ?mutable)), \"stream\", \"baseline\") as ?config_type)\n"+
      "\tFILTER( ?config_type != \"baseline\")\n"+
      "\t?url <http://purl.org/dc/terms/title> ?title.\n" +
      "   %s\n"+
      "} ORDER BY ?title";

  @Override
  public void doGet(
    final HttpServletRequest req,
    final HttpServletResponse resp
  ) throws ServletException, IOException {
    // Ensure that only JSON is requested.
    MediaRange match = null;
    // Any failure here, including a header that does not parse, is answered with a not-acceptable
    // error with an empty message.
    try {
      MediaRange[] accepts =
        MediaRange.parse(HttpParseUtil.getHeaderValue(
          "Accept",
          req
        ));
      if (accepts == null || accepts.length == 0) {
        accepts = MediaRange.parse("*/*");
      }

      final MediaRange offers[] =
        MediaRange.parse("application/json");

      match = MediaRange.match(accepts, offers);
      if (match == null) {
        throw new HttpNotAcceptableException();
      }
    } catch (final Exception e) {
      HttpErrorWriter.notAcceptable(req, resp, "");
      return;
    }

    // Build and execute the query
    final String searchType = req.getParameter(SEARCH_TYPE_PARAM);
    // A missing searchType and an unknown value give the same bad-request message.
    if (searchType == null) {
      HttpErrorWriter.badRequest(
          req,
          resp,
          Messages.getServerString("ConfigSearchServlet.invalidSearchType")
      );
      return;
    } else if (!(searchType.equals(COMPONENT) ||
        searchType.equals(CONFIG))) {
      HttpErrorWriter.badRequest(
          req,
          resp,
          Messages.getServerString("ConfigSearchServlet.invalidSearchType")
      );
      return;
    }

    final String query = buildQuery(searchType, req, resp);
    @SuppressWarnings("unchecked")
    final Map<String, IDatasetProvider> datasets =
        (Map<String, IDatasetProvider>) getServletContext()
        .getAttribute("lqe.indexDatasetProviders");
    // Only the "default" entry of the dataset map is queried.
    final IDatasetProvider defaultDataset =
        datasets.get("default");
    // The query runs only when the default provider supports query exchanges.
    if (defaultDataset instanceof ITdbQueryProvider) {
      final ITdbQueryProvider qp = (ITdbDatasetProvider) defaultDataset;
      final QueryExchange exchange = qp.createQueryExchange();
      exchange.setQueryString(query);
      // The query is executed as the internal user.
      exchange.setUser(DatasetConstants.INTERNAL_USER);

      try {
        qp.execute(exchange);
        // Convert the results to JSON and return the results.
        final JSONArray results = new JSONArray();
        // The url variable must be bound to a resource and title to a literal, which both
        // templates ensure by their patterns.
        final ResultSet rs = exchange.getResultSet();

        while (rs.hasNext()) {
          final QuerySolution sol = rs.next();
          final JSONObject solJson = new JSONObject();
          // Both values are HTML-escaped inside the JSON. For example, a title "A & B" is sent as
          // "A &amp; B".
          solJson.put("url", StringEscapeUtils.escapeHtml4(sol
              .getResource("url").getURI()));
          solJson.put("title", StringEscapeUtils.escapeHtml4(sol
              .getLiteral("title").getString()));

          results.add(solJson);
        }

        final JSONObject responseJson = new JSONObject();
        responseJson.put("values", results);
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setHeader("Content-Type", "application/json");
        // The JSON is written with indentation enabled.
        resp.getWriter().write(responseJson.toString(true));
      } catch (final DatasetClosedException e) {
        log.error(
            Messages
                .getServerString("ConfigSearchServlet.serviceUnavailable"),
            e
        );

        HttpErrorWriter.serviceUnavailable(
            req,
            resp,
            Messages.getClientString(
                "ConfigSearchServlet.queryError",
                req
            ),
            false
        );

      } catch (QueryCancelledException e) {
        log.error(
            Messages
                .getServerString("ConfigSearchServlet.queryTimeout"),
            e
        );

        // A cancelled query is reported as a request timeout in plain text, with the exception
        // passed along to the writer.
        HttpErrorWriter.writeErrorPlainText(
            req,
            resp,
            HttpServletResponse.SC_REQUEST_TIMEOUT,
            null,
            Messages.getClientString(
                "ConfigSearchServlet.queryTimeout",
                req
            ),
            null,
            e
        );
      } catch (final DatasetProviderException e) {
        log.error(
            Messages
                .getServerString("ConfigSearchServlet.queryError"),
            e
        );

        HttpErrorWriter.internalError(
            req,
            resp,
            Messages.getClientString(
                "ConfigSearchServlet.queryError",
                req
            ),
            false
        );
      } catch (final JSONException e) {
        log.error(
            Messages
                .getServerString("ConfigSearchServlet.queryError"),
            e
        );

        HttpErrorWriter.internalError(
            req,
            resp,
            Messages.getClientString(
                "ConfigSearchServlet.queryError",
                req
            ),
            false
        );
      } finally {
        // Closing in finally releases the exchange on success and after every caught error.
        exchange.close();
      }
    }
  }

  @Override
  protected String[] getAllowedMethods() {
    return new String[] { "GET" };
  }

  /**
   * Builds the sparql query.
   */
  private String buildQuery(
    final String searchType,
    final HttpServletRequest req,
    final HttpServletResponse resp
  ) {
    final String projectArea = req.getParameter(PROJECT_AREA_PARAM);
    final String component = req.getParameter(COMPONENT);
    final String searchTerm = req.getParameter(SEARCH_TERM_PARAM);

    // Component searches ignore the component parameter and scope only by project area.
    if (searchType.equals(COMPONENT)) {
      return String.format(
          COMPONENT_QUERY,
          escapeIri(projectArea),
          buildTitleFilter(searchTerm)
      );
    } else if (searchType.equals(CONFIG)) {
      return String.format(
          CONFIG_QUERY,
          buildProjectOrComponentStatement(projectArea, component),
          buildTitleFilter(searchTerm)
      );
    } else {
      // doGet already rejects other values, so this branch is reached only if the two checks come
      // to differ.
      throw new IllegalArgumentException("Request parameter '"
          + SEARCH_TYPE_PARAM
          + "' must be '"
          + COMPONENT
          + "' or '"
          + CONFIG
          + "'");
    }
  }

  /**
   * Builds a case-insensitive title filter, or an empty string when no
   * term or the wildcard is given.
   */
  private String buildTitleFilter(final String searchTerm) {
    // A null term, an empty term or "*" adds no filter, so every title matches.
    if (searchTerm != null) {
      if (!searchTerm.isEmpty() && !searchTerm.equals("*")) {
        // The term is lower-cased inside SPARQL like the title, so the term "rel" matches the
        // title "Release 1".
        return "FILTER (CONTAINS(LCASE(STR(?title)), LCASE(\""
            + escapeLiteral(searchTerm)
            + "\")))";
      }
    }

    return "";
  }

  /**
   * Restricts the configurations to the component if given, else to the
   * project area if given.
   */
  private String buildProjectOrComponentStatement(
    final String project,
    final String component
  ) {
    // A component takes precedence over a project area; with neither given, the configuration
    // search is not narrowed at all.
    if (component == null) {
      if (project == null) {
        return "";
      }

      return "?url <http://jazz.net/ns/process#projectArea> <" + escapeIri(project)
          + ">.";
    } else {
      return "?url oslc_config:component <" + escapeIri(component) + ">.";
    }
  }

  // Escapes a value for use inside a double-quoted SPARQL string literal.
  private static String escapeLiteral(final String value) {
    // Backslashes are doubled first so that the backslashes added for quotes and line breaks are
    // not doubled again; for example, He said "hi" becomes He said \"hi\".
    return value.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", "\\n").replace("\r", "\\r");
  }

  // Percent-encodes characters that are not allowed inside a SPARQL IRI reference.
  private static String escapeIri(final String value) {
    if (value == null) {
      return null;
    }
    final StringBuilder sb = new StringBuilder();
    for (final char c : value.toCharArray()) {
      // Space, control characters and the listed delimiters are all at or below 0x7F, so each
      // becomes a percent sign with two uppercase hex digits, for example a space becomes %20 and
      // "<" becomes %3C; every other character is copied unchanged.
      if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
        sb.append('%').append(String.format("%02X", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}

/*
 * Reports and triggers the state of the PGS graph store as JSON over HTTP. POST activates the PGS
 * setup held in the servlet context when it is not yet active and answers {"status":"OK"}. GET
 * builds a status object in getStatus from three sources: the config store's PGS settings, the
 * "lqe.pgs.connection" context attribute and the "PropertyGraph" maintenance state. Each problem
 * is stamped with a locale-formatted time and, for failures, a "<br>"-joined chain of exception
 * messages. Both endpoints reply with JSON and share the same 500 shape, {"error": message}.
 */
package com.ibm.team.jis.lqe;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.integration.core.common.http.HttpConstants;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConnection;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsGraph;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetClosedException;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.config.pojo.PgsConfig;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.pgs.PgsSetup;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;
import com.ibm.team.jis.lqe.web.LQEUtil;
import com.ibm.team.jis.lqe.web.PgsUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class PgsStatusServlet extends AbstractServlet {

	private static final Log logger = LogFactory.getLog(PgsStatusServlet.class.getName());
	private static final long serialVersionUID = -8023138453209323845L;

	/**
	 * The activation check comes first, so a POST after the context reports PGS active only
	 * returns OK. Any exception, whether from activation or from writing the reply, becomes a 500
	 * carrying its message under "error". Only a failure to build that error JSON escapes, as an
	 * IOException.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {

		try {

			ServletContext sc = getServletContext();
			if (!PgsSetup.isActivated(sc)) {
				PgsSetup.activate(sc);
			}

			JSONObject resp = new JSONObject();
			resp.put("status", "OK");
			response.setContentType(ContentType.APPLICATION_JSON.toString());
			resp.write(response.getWriter());
			return;
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType(ContentType.APPLICATION_JSON.toString());
			JSONObject resp = new JSONObject();
			try {
				resp.put("error", e.getMessage());
				resp.write(response.getWriter());
			} catch (JSONException e2) {
				throw new IOException(e2);
			}
		}

	}

	/**
	 * Answers 200 whenever getStatus returns, even when the body reports "warn" or "error". A 500
	 * is sent only when building the status JSON throws JSONException. The body is written
	 * compactly with toString(false) and flushed so it is committed at once.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		ServletContext sc = getServletContext();
		try {
			JSONObject json = getStatus(sc, request);
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(ContentType.APPLICATION_JSON.toString());

			response.getWriter().write(json.toString(false));
			response.flushBuffer();

		} catch (JSONException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType(ContentType.APPLICATION_JSON.toString());
			JSONObject resp = new JSONObject();
			try {
				resp.put("error", e.getMessage());
				resp.write(response.getWriter());
			} catch (JSONException e2) {
				throw new IOException(e2);
			}
		}

	}

	/**
	 * Formats the current moment, not a time taken from the request; the request only supplies the
	 * response locale for ICU's medium date and medium time styles.
	 */
	private static String toString(HttpServletRequest request) {
		Locale locale = LQEUtil.getResponseLocale(request);

		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		return df.format(new Date());
	}

	/**
	 * Joins the messages of a throwable and its cause chain, each non-empty one prefixed with
	 * "<br>". Throwables with null or empty messages are skipped, but their causes are still
	 * followed. E.g. "A" caused by a message-less exception caused by "B" gives "<br>A<br>B", and
	 * null gives "".
	 */
	private static String toString(Throwable th) {
		if (th == null) {
			return "";
		}
		String st = th.getMessage();
		if (st == null || st.length() == 0) {
			return toString(th.getCause());
		} else {
			return new StringBuilder("<br>").append(st).append(toString(th.getCause())).toString();
		}
	}

	/**
	 * When PGS is enabled and the connection yields a graph, the object stays empty, so a healthy
	 * store is reported as {}. Otherwise status is "warn" for a disabled store or running
	 * maintenance, and "error" when no graph is available or a lookup fails. The titles are
	 * localized for the request.
	 */
	private JSONObject getStatus(ServletContext sc, HttpServletRequest request) throws JSONException {
		JSONObject json = new JSONObject();
		try {
			IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
			PgsConfig config = ConfigUtil.getPgsConfig(lqeConfigStore);

			if (!config.get(IPgsConfig.PGS_ENABLED)) {
				json.put("status", "warn");
				json.put("title", Messages.getClientString("PgsStatusServlet.disabled", request));
				json.put("time", toString(request));
			} else {
				// A missing attribute and a connection without a graph are treated alike, as an
				// unavailable graph.
				IPgsConnection connection = (IPgsConnection) sc.getAttribute("lqe.pgs.connection");
				IPgsGraph g = connection == null ? null : connection.getGraph();
				if (g == null) {
					// Maintenance is consulted only once the graph is missing, so a running
					// maintenance turns the outage into a warning rather than an error.
					if (PgsUtil.isMaintenanceRunning(lqeConfigStore, "PropertyGraph")) {
						json.put("status", "warn");
						json.put("title", Messages.getClientString("PgsStatusServlet.maintaince", request));
						json.put("time", toString(request));
					} else {
						json.put("status", "error");
						json.put("title", Messages.getClientString("PgsStatusServlet.error", request));
						json.put("message", Messages.getClientString("PgsStatusServlet.cassandra", request));
						json.put("time", toString(request));
					}
				}
			}

		} catch (DatasetClosedException e) {
			// A closed dataset reports its own message and is not logged. Provider and I/O
			// failures below get the joined cause chain and are logged with their stack trace.
			json.put("status", "error");
			json.put("title", Messages.getClientString("PgsStatusServlet.shutdown", request));
			json.put("message", e.getMessage());
			json.put("time", toString(request));
		} catch (DatasetProviderException e) {
			json.put("status", "error");
			json.put("title", Messages.getClientString("PgsStatusServlet.error", request));
			json.put("time", toString(request));
			json.put("message", toString(e));

			logger.error("", e);

		} catch (IOException e) {
			json.put("status", "error");
			json.put("title", Messages.getClientString("PgsStatusServlet.error", request));
			json.put("time", toString(request));
			json.put("message", toString(e));

			logger.error("", e);
		}
		return json;
	}

	/**
	 * Both verbs are listed because POST activates the store and GET reports on it.
	 */
	@Override
	protected String[] getAllowedMethods() {
		return new String[] { HttpConstants.HttpMethod.POST.name(), HttpConstants.HttpMethod.GET.name() };
	}

}

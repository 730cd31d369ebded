/*
 * Reports on and starts one graph-store importer, which is shared through the servlet context
 * attribute "lqe.pgs.importer". GET negotiates JSON or HTML from the Accept header: JSON gives a
 * status object with a running flag, and HTML lets the importer write its own status page. POST
 * reads thread and queue sizes, then creates, registers and starts a PgsImporter under a shared
 * lock. Failures are mapped to JSON error bodies with status 400, 503 or 500.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IPgsGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.pgs.importer.IPgsImporter;
import com.ibm.team.integration.lqe.lib.pgs.importer.PgsImporter;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.http.HttpConstants;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ImportServlet extends AbstractServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * JSON is offered first and HTML second; MediaRange.match chooses from these the type the
	 * client accepts.
	 */
	private static final MediaRange offers[] = MediaRange.parse(ContentType.APPLICATION_JSON.toString() + "," + ContentType.TEXT_HTML.toString());
	/**
	 * Used as the Accept value when the request yields no media ranges, so a client without
	 * preferences gets the HTML status page.
	 */
	private static final MediaRange defs[] = MediaRange.parse(ContentType.TEXT_HTML.toString());

	/**
	 * Static, so every instance of this servlet shares one lock around the check-and-register of
	 * the importer in doPost.
	 */
	private static final Object lock = new Object();

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		MediaRange match = null;

		try {
			MediaRange[] accepts = MediaRange.parse(HttpParseUtil.getHeaderValue("Accept", req));
			if (accepts == null || accepts.length == 0) {
				accepts = defs;
			}
			match = MediaRange.match(accepts, offers);
			if (match == null) {
				HttpErrorWriter.notAcceptable(req, resp, "");
				return;
			}
		} catch (Exception e) {
			HttpErrorWriter.notAcceptable(req, resp, "");
			return;
		}

		// Did the client request for a json response?
		if (match.getType().equals(ContentType.APPLICATION_JSON.getMimeType())) {
			try {
				respondJson(req, resp);
				return;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		// HTML branch: the registered importer writes its own status markup into a UTF-8 text/html
		// response.
		IPgsImporter schema = (IPgsImporter) this.getServletContext().getAttribute("lqe.pgs.importer");
		if (schema != null) {
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.setContentType(ContentType.create("text/html", Consts.UTF_8).toString());
			PrintWriter writer = resp.getWriter();
			schema.writeStatus(writer);
			resp.flushBuffer();
		}
	}

	/**
	 * Builds the JSON status. With no importer registered it sends {"running":false}; otherwise it
	 * sends the importer's own status object with running set to true. An importer that returns no
	 * JSON status gets a 500 error object instead.
	 */
	private void respondJson(HttpServletRequest req, HttpServletResponse resp) throws IOException, JSONException {
		ServletContext sc = this.getServletContext();
		JSONObject json = null;
		IPgsImporter importer = (IPgsImporter) sc.getAttribute("lqe.pgs.importer");
		if (importer == null) {
			json = new JSONObject();
			json.put("running", false);
		} else {
			json = importer.getStatus();
			if (json == null) {
				sendResponse("The importer executing doesn't support json status.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
				return;
			}
			json.put("running", true);
		}
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType(ContentType.APPLICATION_JSON.toString());
		resp.getWriter().write(json.toString(false));
		resp.flushBuffer();
	}


	@Override
	protected String[] getAllowedMethods() {
		return new String[] { HttpConstants.HttpMethod.GET.name(), HttpConstants.HttpMethod.POST.name() };
	}

	private void send400Response(String message, HttpServletResponse resp) throws IOException {
		sendResponse(message, HttpServletResponse.SC_BAD_REQUEST, resp);
	}

	/**
	 * Writes {"error": message} as JSON with the given status. The content type is set before
	 * getWriter so that the writer uses its charset.
	 */
	private void sendResponse(String message, int status, HttpServletResponse resp) throws IOException {
		resp.setStatus(status);
		resp.setContentType(ContentType.APPLICATION_JSON.toString());
		JSONObject errObj = new JSONObject();
		try {
			errObj.put("error", message);
			errObj.write(resp.getWriter());
		} catch (JSONException e) {
			throw new IOException(e);
		}
		resp.flushBuffer();
	}


	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ServletContext sc = this.getServletContext();
		try {
			// The body must look like {"threads":"4","queue":"100"}. A missing key raises
			// JSONException (400 with the missing-params message), and a non-numeric value raises
			// NumberFormatException (400 with its message).
			JSONObject json = new LqeJsonObject(req.getInputStream());
			int threads = Integer.parseInt(json.getString("threads"));
			int queue = Integer.parseInt(json.getString("queue"));
			// The check, the lookups, registration and start all run under the lock, so two
			// concurrent POSTs cannot both see no importer and each start one.
			synchronized (lock) {
				// make sure nobody else has started an importer
				IPgsImporter existing = (IPgsImporter)sc.getAttribute("lqe.pgs.importer");
				if (existing != null) {
					// an importer is already running
					throw new IllegalStateException();
				}

			// Each missing prerequisite, like an already running importer, throws
			// IllegalStateException, which is answered below with 503 Service Unavailable.
			IPgsGraphStoreProvider provider = (IPgsGraphStoreProvider)sc.getAttribute("lqe.pgs.store.provider");
			if (provider == null) {
				throw new IllegalStateException();
			}
			@SuppressWarnings("unchecked")
			Map<String,IDatasetProvider> dsp = (Map<String,IDatasetProvider>)sc.getAttribute("lqe.indexDatasetProviders");
			if (dsp == null) {
				throw new IllegalStateException();
			}
			IDatasetProvider ds = dsp.get("default");
			if (ds == null) {
				throw new IllegalStateException();
			}
			PgsImporter importer = new PgsImporter(threads, ds, provider, queue, null);
			// Registered before start, so status requests and later POSTs see the importer at
			// once.
			sc.setAttribute("lqe.pgs.importer", importer);
			importer.start();
			}
			resp.setStatus(HttpServletResponse.SC_OK);
		} catch (JSONException e) {
			String msg = Messages.getClientString("ImportServlet.missing.params", req);
			send400Response(msg, resp);
			return;
		} catch (NumberFormatException e) {
			send400Response(e.getLocalizedMessage(), resp);
			return;
		} catch (IllegalStateException e) {
			sendResponse(Messages.getClientString("ImportServlet.unavailable", req), HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp);
			return;			
		} catch (Exception e) {
			sendResponse(e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
			return;
		}
	}
	
}

/*
 * Turns an uploaded export zip into stored queries and report definitions, then answers with a
 * JSON array that gives the outcome for each report. For form uploads, processRequest must run
 * first: it saves the first file part into zipFile. When zipFile is still null, execute copies the
 * raw request body there instead. It then unzips the zip into a fresh work folder, passes the
 * folder to importReports, and deletes both work files at the end. importReports reads the reports
 * Turtle once and stores its queries first, so that their new titles are known. It then splits the
 * model into one Turtle text per report and builds, validates and creates each report.
 */
package com.ibm.team.integration.reporting.model.exportimport;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.messages.MessageUtilForJsp;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.constants.EI_Constants;
import com.ibm.team.integration.reporting.model.stores.HttpActionHandler;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.utils.SaferUnzipper;
import com.ibm.team.integration.reporting.model.vocabulary.GW;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;

/**
 * Imports the reports of an export zip (see ExportActionHandler): the queries first, under a
 * new title when their title is taken, then the reports, which find their query by its (new)
 * title and get their translations from the properties files. The zip is the uploaded file of a
 * form request (read by processRequest) or the body of a REST request. The response lists the
 * outcome per report as JSON.
 */
public class ImportActionHandler extends HttpActionHandler {

	/**
	 * Shared between processRequest and execute; execute always deletes the file in its finally
	 * block, so an instance serves one import.
	 */
	private File zipFile;

	public ImportActionHandler(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
		super(servletContext, request, response);
	}

	/**
	 * A random UUID name keeps concurrent imports apart in the one import folder; mkdirs only
	 * creates the folder the first time. An empty suffix gives the name used as the unzip target
	 * folder.
	 */
	private File newWorkFile(String suffix) {
		File dir = new File(EI_Constants.serverImportFolder);
		dir.mkdirs();
		return new File(dir, UUID.randomUUID().toString() + suffix);
	}

	/**
	 * Saves the zip uploaded with a form (the first part that carries a file name).
	 */
	public void processRequest() throws Exception {
		for (Part part : getRequest().getParts()) {
			// Parts without a file name are plain form fields and are skipped.
			if (part.getSubmittedFileName() != null && part.getSubmittedFileName().length() > 0) {
				zipFile = newWorkFile(".zip");
				InputStream in = part.getInputStream();
				try {
					FileUtils.copyInputStreamToFile(in, zipFile);
				} finally {
					in.close();
				}
				// Only the first file part is saved; any later file parts are ignored.
				return;
			}
		}
		// Reached when every part lacks a file name, for example a form sent with its file input
		// left empty.
		throw new IOException("No import file in the request");
	}

	@Override
	public void execute() throws IOException {
		// Without the store nothing can be imported, so the reply is 503 before the request body
		// is read.
		if (getModel2() == null) {
			getResponse().sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}
		File folder = null;
		try {
			// Still null when processRequest was not called, meaning the request body itself is
			// the zip.
			if (zipFile == null) {
				zipFile = newWorkFile(".zip");
				FileUtils.copyInputStreamToFile(getRequest().getInputStream(), zipFile);
			}
			folder = newWorkFile("");
			// The zip is unpacked into its own new folder, so files of other imports are never
			// touched.
			SaferUnzipper unzipper = new SaferUnzipper(zipFile.getAbsolutePath(), folder.getAbsolutePath(),
					SaferUnzipper.OverwriteOption.REPLACE, getLogger(), getLocale());
			unzipper.setNestedFolders(true);
			unzipper.unzip();
			List<ImportResult> results = importReports(folder, getModel2(), getServletContext(), getOwnerURL(),
					new MessageUtilForJsp(getRequest()));
			JSONArray json = new JSONArray();
			for (ImportResult r : results) {
				JSONObject o = new JSONObject();
				o.put("title", r.getTitle());
				o.put("ok", r.isOk());
				o.put("error", r.getError());
				json.add(o);
			}
			getResponse().setContentType("application/json; charset=UTF-8");
			getResponse().getWriter().write(json.toString());
		} catch (IOException e) {
			getLogger().error(e.getMessage(), e);
			getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		} finally {
			// Runs on success and on failure; deleteQuietly ignores a null or missing file.
			FileUtils.deleteQuietly(zipFile);
			if (folder != null) {
				FileUtils.deleteQuietly(folder);
			}
		}
	}

	/**
	 * Imports an unzipped export folder into the store; one result per report.
	 */
	public static List<ImportResult> importReports(File folder, ITDBResourceStore store, ServletContext sc,
			String userURL, MessageUtilForJsp msgUtil) throws IOException {
		// Queries are stored before any report is validated, so reports find them; renamed maps
		// each taken old title to its new one.
		Model model = readReportsModel(folder);
		Map<String, String> renamed = importQueries(model, store, userURL);
		// The helper redirects reports from an old query title to its new title and loads their
		// translations from the unzipped folder.
		ReportDefinitionImportHelper helper = new ReportDefinitionImportHelper(new HashMap<String, String>(), false);
		helper.setQueryOldNewTitleMap(renamed);
		helper.buildImportedLocaleData(folder, ExportActionHandler.REPORTS_FILE);
		List<ImportResult> results = new ArrayList<ImportResult>();
		for (Map.Entry<String, String> report : getReportTurtles(model).entrySet()) {
			ImportResult result = new ImportResult(ExportActionHandler.REPORTS_FILE, msgUtil);
			Map<String, String[]> params = new HashMap<String, String[]>();
			params.put("turtle", new String[] { report.getValue() });
			ReportDefinitionBean bean = SR_Utils.paramToReportDefinitionBean(params, -1, userURL, store, helper);
			result.setTitle(bean.getTitle());
			try {
				// The error shown is the first non-null of: missing information, query name error,
				// validation info.
				if (!bean.hasValidModel(true, store)) {
					result.setOk(false);
					result.setError(bean.getMissingInformation() != null ? bean.getMissingInformation()
							: bean.getQueryNameError() != null ? bean.getQueryNameError() : bean.getValidationErrorInfo());
				} else {
					TDBReportDefinitionResourceOperations.createReportDefinition(store, sc, bean);
					result.setOk(true);
				}
			} catch (Exception e) {
				result.setOk(false);
				result.setError(e.getMessage());
			}
			results.add(result);
		}
		return results;
	}

	/** The reports.ttl of an unzipped export. */
	public static Model readReportsModel(File folder) throws IOException {
		// A missing reports file raises FileNotFoundException, an IOException, so execute answers
		// 400.
		Model model = ModelFactory.createDefaultModel();
		InputStream in = new FileInputStream(new File(folder, ExportActionHandler.REPORTS_FILE));
		try {
			model.read(in, null, "TURTLE");
		} finally {
			in.close();
		}
		return model;
	}

	/**
	 * The Turtle of each report of the model, keyed by report URL: the report resource, the
	 * resources named after it (its parameters, data items, ...) and the blank nodes they use.
	 */
	public static Map<String, String> getReportTurtles(Model model) {
		Map<String, String> turtles = new LinkedHashMap<String, String>();
		// Only named reports are taken, because a report's parts are found by the prefix of its
		// URI.
		for (Resource report : model.listSubjectsWithProperty(RDF.type, SparqlReporting.ReportDefinition).toList()) {
			if (!report.isURIResource()) {
				continue;
			}
			Model sub = ModelFactory.createDefaultModel();
			sub.setNsPrefixes(model.getNsPrefixMap());
			Set<Resource> done = new HashSet<Resource>();
			// Every subject is scanned for each report. For report …/reportdefinition/3, this
			// takes …/reportdefinition/3 and …/reportdefinition/3#p1 but not
			// …/reportdefinition/31.
			for (Resource s : model.listSubjects().toList()) {
				if (s.isURIResource() && (s.getURI().equals(report.getURI()) || s.getURI().startsWith(report.getURI() + "#"))) {
					copy(s, sub, done);
				}
			}
			StringWriter w = new StringWriter();
			sub.write(w, "TURTLE");
			// LinkedHashMap keeps the reports in the order the model listed them.
			turtles.put(report.getURI(), w.toString());
		}
		return turtles;
	}

	/**
	 * Copies every statement of s and follows blank-node objects recursively; done stops repeats
	 * and cycles. Named objects are not followed and stay references.
	 */
	private static void copy(Resource s, Model into, Set<Resource> done) {
		if (!done.add(s)) {
			return;
		}
		StmtIterator it = s.listProperties();
		while (it.hasNext()) {
			Statement st = it.next();
			into.add(st);
			RDFNode o = st.getObject();
			if (o.isAnon()) {
				copy(o.asResource(), into, done);
			}
		}
	}

	/**
	 * Stores the queries of the model (resources typed gw:Query) on a local endpoint: the one with
	 * the query's endpoint URL, else the first endpoint. A query whose title is taken is stored as
	 * "title (n)". Returns the new title of each renamed query.
	 */
	static Map<String, String> importQueries(Model model, ITDBResourceStore store, String userURL) {
		Map<String, String> renamed = new HashMap<String, String>();
		// Without a store nothing is stored and no title is renamed.
		if (store == null) {
			return renamed;
		}
		Set<String> titles = new HashSet<String>();
		List<EndpointBean> endpoints = new ArrayList<EndpointBean>();
		// If the existing queries or endpoints cannot be read, no query is imported and an empty
		// map is returned.
		try {
			ListBean queries = store.getQueryList(null);
			if (queries != null && queries.getMembers() != null) {
				for (ResourceBean q : queries.getMembers()) {
					titles.add(q.getTitle());
				}
			}
			ListBean eps = store.getEndpointList(null);
			if (eps != null && eps.getMembers() != null) {
				for (ResourceBean e : eps.getMembers()) {
					endpoints.add((EndpointBean) e);
				}
			}
		} catch (Exception e) {
			return renamed;
		}
		for (Resource q : model.listSubjectsWithProperty(RDF.type, GW.Query).toList()) {
			QueryBean bean = new QueryBean(model, q.getURI());
			String title = bean.getTitle();
			// Defaults to the store's first endpoint, or null when the store has none.
			EndpointBean endpoint = endpoints.isEmpty() ? null : endpoints.get(0);
			Statement ep = q.getProperty(GW.queriesEndpoint);
			if (ep != null && ep.getObject().isURIResource()) {
				// If several endpoints share the URL, the last match wins.
				for (EndpointBean e : endpoints) {
					if (e.getUrl().equals(ep.getObject().asResource().getURI())) {
						endpoint = e;
					}
				}
			}
			if (endpoint != null) {
				// the list holds the endpoints' titles and URLs only; the query runs on the stored endpoint
				try {
					endpoint = store.getEndpoint(com.ibm.team.integration.reporting.model.utils.Utils.urlToIndex(endpoint.getUrl()));
				} catch (Exception e) {
					// the list entry stays
				}
			}
			bean.setEndpoint(endpoint);
			bean.setCreator(userURL);
			bean.setIndex(0);
			String newTitle = title;
			// Example: if "Defects" and "Defects (2)" are taken, the query becomes "Defects (3)".
			// Titles added by queries earlier in this import count too. A later rename of the same
			// old title replaces the earlier map entry.
			for (int n = 2; titles.contains(newTitle); n++) {
				newTitle = title + " (" + n + ")";
			}
			if (!newTitle.equals(title)) {
				bean.setTitle(newTitle);
				renamed.put(title, newTitle);
			}
			try {
				store.createQuery(bean, false);
				// The title is reserved only after a successful create, so a failed query leaves
				// its title free.
				titles.add(newTitle);
			} catch (Exception e) {
				// the reports of this query report it as missing
			}
		}
		return renamed;
	}
}

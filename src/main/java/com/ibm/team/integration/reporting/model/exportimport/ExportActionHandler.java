package com.ibm.team.integration.reporting.model.exportimport;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.stores.HttpActionHandler;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exports the selected reports (parameter "selections": comma-separated report ids) as a zip:
 * "reports.ttl" holds the reports with their queries, each report naming its query by title
 * (sr:reportQueryName); "properties/&lt;language&gt;/reports.properties" hold the translated
 * titles and descriptions, which reports.ttl keeps in one language only.
 */
public class ExportActionHandler extends HttpActionHandler {

	public static final String REPORTS_FILE = "reports.ttl";
	public static final String PROPERTIES_FILE = "reports.properties";
	public static final String PROPERTIES_FOLDER = "properties";

	public ExportActionHandler(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
		super(servletContext, request, response);
	}

	@Override
	public void execute() throws IOException {
		String[] selections = getRequest().getParameterMap().get("selections");
		if (selections == null || selections.length == 0 || selections[0] == null || getModel2() == null) {
			getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		List<ReportDefinitionBean> reports = new ArrayList<ReportDefinitionBean>();
		Map<String, String> queries = new TreeMap<String, String>();
		try {
			for (String id : selections[0].split(",")) {
				id = id.trim();
				if (id.length() == 0) {
					continue;
				}
				ReportDefinitionBean report = getModel2().getReportDefinition(
						SR_Utils.indexToReportDefinitionUrl(Integer.parseInt(id)));
				if (report == null) {
					continue;
				}
				reports.add(report);
				QueryBean query = report.getReportQuery(getModel2());
				if (query != null) {
					queries.put(query.getUrl(), getModel2().getQueryRDF(query.getIndex(), "TURTLE"));
				}
			}
		} catch (Exception e) {
			getLogger().error(e.getMessage(), e);
			getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		getResponse().setContentType("application/zip");
		getResponse().setHeader("Content-Disposition", "attachment; filename=\"reports.zip\"");
		writeReportZip(getResponse().getOutputStream(), reports, queries);
		getResponse().flushBuffer();
	}

	/**
	 * Writes the export zip of the reports; queryTurtles maps each report's query URL to the
	 * query's Turtle.
	 */
	public static void writeReportZip(OutputStream out, List<ReportDefinitionBean> reports,
			Map<String, String> queryTurtles) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix(SparqlReporting.prefix, SparqlReporting.NS);
		model.setNsPrefix("dcterms", DCTerms.NS);
		for (String turtle : queryTurtles.values()) {
			model.read(new StringReader(turtle), null, "TURTLE");
		}
		for (ReportDefinitionBean report : reports) {
			model.read(new StringReader(report.getTurtle()), null, "TURTLE");
			Resource r = model.getResource(report.getReportDefinitionURL());
			String queryUrl = report.getReportQueryURL();
			if (queryUrl != null) {
				Literal title = preferredLiteral(model.getResource(queryUrl), DCTerms.title);
				r.removeAll(SparqlReporting.reportQueryName);
				if (title != null) {
					r.addProperty(SparqlReporting.reportQueryName, title.getLexicalForm());
				}
			}
		}
		Map<String, Properties> translations = moveTranslations(model);

		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(REPORTS_FILE));
		model.write(zip, "TURTLE");
		zip.closeEntry();
		for (Map.Entry<String, Properties> e : translations.entrySet()) {
			zip.putNextEntry(new ZipEntry(PROPERTIES_FOLDER + "/" + e.getKey() + "/" + PROPERTIES_FILE));
			Writer w = new OutputStreamWriter(zip, "UTF-8");
			e.getValue().store(w, null);
			w.flush();
			zip.closeEntry();
		}
		zip.finish();
	}

	/**
	 * Returns the value of p that is kept as its plain value: the untagged one, else English, else
	 * any.
	 */
	private static Literal preferredLiteral(Resource s, Property p) {
		Literal plain = null, english = null, any = null;
		for (Statement st : s.listProperties(p).toList()) {
			if (!st.getObject().isLiteral()) {
				continue;
			}
			Literal l = st.getObject().asLiteral();
			String lang = l.getLanguage();
			if (lang == null || lang.length() == 0) {
				plain = l;
			} else if (english == null && lang.toLowerCase().startsWith("en")) {
				english = l;
			}
			if (any == null) {
				any = l;
			}
		}
		return plain != null ? plain : english != null ? english : any;
	}

	/**
	 * Takes the language-tagged values of the translated properties out of the model, leaving one
	 * plain value per statement (the untagged one, else English, else any), and returns them per
	 * language as Subject_Predicate_n / Object_Value_n pairs.
	 */
	static Map<String, Properties> moveTranslations(Model model) {
		Map<String, Properties> byLanguage = new TreeMap<String, Properties>();
		Map<String, Integer> counters = new TreeMap<String, Integer>();
		for (Property p : ReportDefinitionBean.langPropeties) {
			for (Resource s : model.listSubjectsWithProperty(p).toList()) {
				List<Statement> tagged = new ArrayList<Statement>();
				for (Statement st : s.listProperties(p).toList()) {
					RDFNode o = st.getObject();
					String lang = o.isLiteral() ? o.asLiteral().getLanguage() : null;
					if (lang != null && lang.length() > 0) {
						tagged.add(st);
					}
				}
				if (tagged.isEmpty()) {
					continue;
				}
				for (Statement st : tagged) {
					Literal l = st.getObject().asLiteral();
					String lang = l.getLanguage().toLowerCase();
					Properties props = byLanguage.get(lang);
					if (props == null) {
						props = new Properties();
						byLanguage.put(lang, props);
						counters.put(lang, 0);
					}
					int n = counters.get(lang);
					props.setProperty("Subject_Predicate_" + n, ImportedLocalizedData.getKeyString(s, p));
					props.setProperty("Object_Value_" + n, l.getLexicalForm());
					counters.put(lang, n + 1);
				}
				Literal keep = preferredLiteral(s, p);
				model.remove(tagged);
				if (keep.getLanguage().length() > 0) {
					s.addProperty(p, keep.getLexicalForm());
				}
			}
		}
		return byLanguage;
	}
}

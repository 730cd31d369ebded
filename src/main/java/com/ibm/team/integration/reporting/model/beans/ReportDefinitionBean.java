/*
 * Holds a report definition as a Jena RDF model and keeps a set of bean fields (title,
 * description, creator, dates, identifier, visibility, tags, folder) in step with it. Construction
 * parses Turtle or another RDF format, finds the resource typed sr:ReportDefinition, optionally
 * renames it to a given URL, and then fills the bean fields from its triples. Serialization and
 * the creator and modifier setters go the other way: syncModel writes the fields back before the
 * model is written out. Title, description and labels are read per language through localized, so
 * setLocale decides which translation the fields hold. Query, parameters, data items,
 * visualizations and drill downs are read straight from the model, and an ITDBResourceStore is
 * consulted to resolve stored queries and sub-reports.
 */
package com.ibm.team.integration.reporting.model.beans;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.model.exportimport.ReportDefinitionImportHelper;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.model.validation.ReportValidationBasic;
import com.ibm.team.integration.reporting.model.vocabulary.GW;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

/**
 * A report definition: the RDF model of an sr:ReportDefinition resource with its query
 * (sr:reportQuery), data items, parameters (sr:reportParameter), visualizations
 * (sr:reportVisualization) and drill downs (sr:drillDown). The bean fields mirror the report
 * resource's Dublin Core properties and are written back into the model when it is serialized.
 */
public class ReportDefinitionBean extends IndividualResourceBean {

	/**
	 * Used only for debug output of store and validation failures that are caught and swallowed.
	 */
	private static final Logger logger = Logger.getLogger(ReportDefinitionBean.class);

	/** Properties whose literals are translated, one literal per language. */
	public static final Set<Property> langPropeties = Collections.unmodifiableSet(new HashSet<Property>(
			java.util.Arrays.asList(DCTerms.title, DCTerms.description)));

	/** The title a report keeps while it is a draft that was never saved by its user. */
	private static final String DRAFT_TITLE = "__draft_report__";

	/** The current version of the report model; reports without one are older. */
	public static final String REPORT_VERSION = "2.0";

	/**
	 * The single backing store; getters read from it and syncModel writes fields into it, so
	 * fields and model can differ until a setter or serializing call runs.
	 */
	private Model model;
	/**
	 * URI of the report resource; null when no URI-named report was found or given, which makes
	 * getReportDefinition return null and most methods do nothing.
	 */
	private String reportDefinitionURL;
	/**
	 * Language tag used by localized; while null, only untagged literals or the first literal read
	 * are chosen.
	 */
	private String locale;
	/**
	 * Set only by the parsing constructor; stays null when the read succeeds.
	 */
	private Exception lastParseErrorException;
	private String lastParseErrorMsg;
	/**
	 * This and the next two are cleared at the start of each hasValidModel call, and at most one
	 * of them is set by it.
	 */
	private String missingInformation;
	private String queryNameError;
	private String validationErrorInfo;
	/**
	 * Handed to the resource-shape validation in hasValidModel; may stay null.
	 */
	private HttpServletRequest request;
	/**
	 * When set, fixupModel treats the report as an import.
	 */
	private ReportDefinitionImportHelper importHelper;
	/**
	 * Set only by fixupModel, when it stamps a report that had no sr:reportVersion.
	 */
	private boolean upgraded = false;

	/**
	 * An empty model with no report resource, so reportDefinitionURL stays null and
	 * getReportDefinition returns null.
	 */
	public ReportDefinitionBean() {
		this.model = ModelFactory.createDefaultModel();
	}

	public ReportDefinitionBean(String turtle) {
		this(turtle, null, "TURTLE");
	}

	public ReportDefinitionBean(String turtle, String reportDefinitionURL) {
		this(turtle, reportDefinitionURL, "TURTLE");
	}

	/**
	 * A copy of a report: the RDF of another report, without its identity, to be stored as a new
	 * report.
	 */
	public ReportDefinitionBean(String turtle, boolean isCopy) {
		this(turtle, null, "TURTLE");
		// The parse constructor has already derived identifier from the triple or URL, so the
		// field is zeroed too; syncModel writes dcterms:identifier only for positive values, so
		// none reappears.
		if (isCopy && getReportDefinition() != null) {
			getReportDefinition().removeAll(DCTerms.identifier);
			this.identifier = 0;
		}
	}

	/**
	 * Parses the RDF. A parse error is kept (getLastParseErrorException) and leaves an empty
	 * model. The report resource is the subject typed sr:ReportDefinition; when a URL is given
	 * and differs, the report is renamed to it.
	 */
	public ReportDefinitionBean(String rdf, String reportDefinitionURL, String dataFormat) {
		this.model = ModelFactory.createDefaultModel();
		// A null or blank string skips parsing and leaves an empty model; a report resource is
		// then created only when a URL is given.
		if (rdf != null && rdf.trim().length() > 0) {
			try {
				// The URL doubles as base URI, so relative IRIs such as <#p1> resolve against it;
				// without one the empty base is used.
				model.read(new StringReader(rdf), reportDefinitionURL == null ? "" : reportDefinitionURL,
						dataFormat == null ? "TURTLE" : dataFormat);
			} catch (Exception e) {
				lastParseErrorException = e;
				lastParseErrorMsg = e.getMessage();
				// The model is replaced so that a failed read leaves no statements behind.
				model = ModelFactory.createDefaultModel();
			}
		}
		// Only the first typed subject is taken; with several sr:ReportDefinition subjects the
		// choice follows the iterator's order.
		StmtIterator it = model.listStatements(null, RDF.type, SparqlReporting.ReportDefinition);
		Resource report = it.hasNext() ? it.next().getSubject() : null;
		// A blank-node report leaves reportDefinitionURL null unless a URL is passed in.
		if (report != null && report.isURIResource()) {
			this.reportDefinitionURL = report.getURI();
		}
		if (reportDefinitionURL != null && !reportDefinitionURL.equals(this.reportDefinitionURL)) {
			if (report == null) {
				// No typed subject was found, so a bare report resource is created to carry the
				// given URL.
				model.createResource(reportDefinitionURL).addProperty(RDF.type, SparqlReporting.ReportDefinition);
				this.reportDefinitionURL = reportDefinitionURL;
			} else {
				replaceReportDefinitionURL(reportDefinitionURL);
			}
		}
		// Runs after any renaming, so the identifier derived from the URL uses the final URL.
		populateFromModel();
	}

	private void populateFromModel() {
		Resource report = getReportDefinition();
		if (report == null) {
			return;
		}
		// Tags are reset before the triples are walked, so calling this again, as fixupModel does,
		// starts from an empty list.
		this.tags = new ArrayList<String>();
		StmtIterator it = report.listProperties();
		while (it.hasNext()) {
			Statement stmt = it.next();
			// Title and description are read at the end through localized instead of triple by
			// triple.
			if (langPropeties.contains(stmt.getPredicate())) {
				continue;
			}
			// When the inherited mapper reports the triple as handled, it is not examined further.
			if (assignBeanPropertyFromTriple(stmt)) {
				continue;
			}
			String p = stmt.getPredicate().getURI();
			if ((GW.NS + "visibility").equals(p)) {
				setVisibility(stmt.getObject().asLiteral().getString());
			} else if ((GW.NS + "parentfolder").equals(p)) {
				// The folder may be stored as a literal, as addParentURL writes it, or as a URI
				// resource; both yield the same string.
				setParentFolder(stmt.getObject().isLiteral() ? stmt.getObject().asLiteral().getString()
						: stmt.getObject().asResource().getURI());
			}
		}
		// Without a dcterms:identifier the index is derived from the URL, and a negative result
		// from Utils.urlToIndex is kept as 0.
		if (identifier == 0 && reportDefinitionURL != null) {
			int index = Utils.urlToIndex(reportDefinitionURL);
			identifier = index < 0 ? 0 : index;
		}
		this.title = localized(report, DCTerms.title);
		String desc = localized(report, DCTerms.description);
		// Description is never left null, while title stays null when the report has no
		// dcterms:title literal.
		this.description = desc == null ? "" : desc;
	}

	/** The literal in the bean's language, else one without language, else any. */
	private String localized(Resource r, Property p) {
		String plain = null, any = null, match = null;
		StmtIterator it = r.listProperties(p);
		while (it.hasNext()) {
			RDFNode o = it.next().getObject();
			if (!o.isLiteral()) {
				continue;
			}
			String lang = o.asLiteral().getLanguage();
			String text = o.asLiteral().getLexicalForm();
			if (any == null) {
				any = text;
			}
			// An empty language tag counts as plain; the last plain literal read wins.
			if (lang == null || lang.length() == 0) {
				plain = text;
			} else if (locale != null && (lang.equalsIgnoreCase(locale) || lang.toLowerCase(Locale.ENGLISH).startsWith(
					locale.toLowerCase(Locale.ENGLISH) + "-"))) {
				match = text;
			}
		}
		// Example: literals "Bug"@en-GB, "Fehler"@de and plain "Bug"; locale de gives "Fehler",
		// locale fr gives the plain "Bug", and with only tagged literals and no match the first
		// one read is returned.
		return match != null ? match : plain != null ? plain : any;
	}

	/**
	 * Overridden so attribute maps have no effect on this bean.
	 */
	@Override
	protected void populateFromMap(Map<String, Object> attributes) {
		// report definitions are built from their RDF only
	}

	/**
	 * Writes the bean fields back to the report resource: a changed title or description replaces
	 * the literal without language; creator, dates, modifier, identifier, visibility and tags
	 * replace their triples.
	 */
	private void syncModel() {
		Resource report = getReportDefinition();
		if (report == null) {
			return;
		}
		// Title and description go through syncLocalized, so translations in other languages
		// survive.
		syncLocalized(report, DCTerms.title, title);
		syncLocalized(report, DCTerms.description, description);
		// An empty or null field removes the triple instead of writing an empty value; creator and
		// modifier are written as resources, the dates as plain string literals.
		replace(report, DCTerms.creator, isEmpty(creator) ? null : model.createResource(creator));
		replace(report, DCTerms.created, isEmpty(created) ? null : model.createLiteral(created));
		replace(report, DCTerms.modified, isEmpty(modified) ? null : model.createLiteral(modified));
		replace(report, model.createProperty(GW.NS, "modifiedBy"),
				isEmpty(modifiedBy) ? null : model.createResource(modifiedBy));
		// Zero or negative identifiers remove dcterms:identifier, which is how copies lose their
		// identity.
		replace(report, DCTerms.identifier, identifier > 0 ? model.createLiteral(Integer.toString(identifier)) : null);
		// Visibility is rewritten on every sync.
		replace(report, model.createProperty(GW.NS, "visibility"), model.createLiteral(getVisibility()));
		// Tags are replaced as a whole: every dcterms:subject value is removed, then each tag is
		// added as a plain literal.
		report.removeAll(DCTerms.subject);
		for (String tag : getTags()) {
			report.addProperty(DCTerms.subject, tag);
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Removes every value of the property first, so a multi-valued property ends with one value or
	 * none.
	 */
	private void replace(Resource r, Property p, RDFNode value) {
		r.removeAll(p);
		if (value != null) {
			r.addProperty(p, value);
		}
	}

	private void syncLocalized(Resource r, Property p, String value) {
		// Returns when the value is null or already what localized would read, leaving all
		// translations untouched.
		if (value == null || value.equals(localized(r, p))) {
			return;
		}
		List<Statement> plain = new ArrayList<Statement>();
		StmtIterator it = r.listProperties(p);
		while (it.hasNext()) {
			Statement s = it.next();
			// Collected for removal: non-literals, untagged literals and literals whose tag equals
			// the locale ignoring case; region variants such as en-US and other languages are
			// kept.
			if (!s.getObject().isLiteral() || isEmpty(s.getObject().asLiteral().getLanguage())
					|| (locale != null && s.getObject().asLiteral().getLanguage().equalsIgnoreCase(locale))) {
				plain.add(s);
			}
		}
		// The statements are gathered first so the model is not changed while its iterator is
		// open.
		model.remove(plain);
		// The new value is added without a language tag, so it becomes the plain literal that
		// localized falls back to.
		r.addProperty(p, value);
	}

	public Model getReportDefinitionModel() {
		// Returns the live model held by the bean, and fields are not synced into it by this call.
		return model;
	}

	public Resource getReportDefinition() {
		// getResource only returns a handle and adds no triples; null when no URL is known.
		return reportDefinitionURL == null ? null : model.getResource(reportDefinitionURL);
	}

	public String getReportDefinitionURL() {
		return reportDefinitionURL;
	}

	/**
	 * Renames the report resource, and the resources named after it (its parameters and other
	 * fragments), to the new URL. False when there is no report to rename.
	 */
	public boolean replaceReportDefinitionURL(String newURL) {
		if (newURL == null) {
			return false;
		}
		StmtIterator it = model.listStatements(null, RDF.type, SparqlReporting.ReportDefinition);
		Resource report = it.hasNext() ? it.next().getSubject() : null;
		if (report == null) {
			return false;
		}
		// A blank-node report has no fragments to carry over and is just given the new URI.
		String oldURL = report.isURIResource() ? report.getURI() : null;
		if (oldURL != null) {
			List<Resource> fragments = new ArrayList<Resource>();
			// Subjects are copied to a list first because renaming changes the model.
			for (Resource s : model.listSubjects().toList()) {
				if (s.isURIResource() && s.getURI().startsWith(oldURL + "#")) {
					fragments.add(s);
				}
			}
			for (Resource s : fragments) {
				ResourceUtils.renameResource(s, newURL + s.getURI().substring(oldURL.length()));
			}
		}
		// Renaming replaces the resource in every statement, as subject or object, so the report's
		// own triples follow it.
		ResourceUtils.renameResource(report, newURL);
		this.reportDefinitionURL = newURL;
		int index = Utils.urlToIndex(newURL);
		// Only a positive index overwrites the identifier; otherwise the previous one is kept.
		if (index > 0) {
			this.identifier = index;
		}
		return true;
	}

	/** The report's query URL (sr:reportQuery), or null. */
	public String getReportQueryURL() {
		Resource report = getReportDefinition();
		if (report == null) {
			return null;
		}
		Statement s = report.getProperty(SparqlReporting.reportQuery);
		// A literal or blank-node value counts as no query.
		return s == null || !s.getObject().isURIResource() ? null : s.getObject().asResource().getURI();
	}

	public QueryBean getReportQuery(ITDBResourceStore store) throws SGGeneralException {
		String url = getReportQueryURL();
		if (url == null || store == null) {
			return null;
		}
		// The store is asked by the index derived from the query URL.
		return store.getQuery(Utils.urlToIndex(url));
	}

	/**
	 * The queries of this report and of its sub-reports (drill downs), each once.
	 */
	public Collection<QueryBean> getAllReferencedQueries(ITDBResourceStore store) throws SGGeneralException {
		// Keyed by query URL in first-seen order, so a query reached through several reports
		// appears once.
		Map<String, QueryBean> queries = new LinkedHashMap<String, QueryBean>();
		collectQueries(store, queries, new HashSet<String>());
		return queries.values();
	}

	private void collectQueries(ITDBResourceStore store, Map<String, QueryBean> queries, Set<String> visited)
			throws SGGeneralException {
		// visited stops cycles between reports that drill into each other and repeated work when a
		// sub-report is reachable twice.
		if (reportDefinitionURL == null || !visited.add(reportDefinitionURL)) {
			return;
		}
		QueryBean q = getReportQuery(store);
		if (q != null) {
			queries.put(q.getUrl(), q);
		}
		// getSubreportURLs scans every sr:subreport statement in the model, whatever its subject,
		// so drill-down defaults and per-item targets are both followed.
		for (String sub : getSubreportURLs()) {
			// Each sub-report is loaded from the store and recurses with the shared map and
			// visited set.
			ReportDefinitionBean subreport = store.getReportDefinition(sub);
			if (subreport != null) {
				subreport.collectQueries(store, queries, visited);
			}
		}
	}

	private Set<String> getSubreportURLs() {
		Set<String> urls = new HashSet<String>();
		StmtIterator it = model.listStatements(null, SparqlReporting.subreport, (RDFNode) null);
		while (it.hasNext()) {
			RDFNode o = it.next().getObject();
			if (o.isURIResource()) {
				urls.add(o.asResource().getURI());
			}
		}
		return urls;
	}

	public void addReportParameter(Resource reportParameter) {
		// Ignored when the parameter is null or there is no report resource; adding the same
		// resource twice changes nothing since an RDF model holds a set of statements.
		if (reportParameter != null && getReportDefinition() != null) {
			getReportDefinition().addProperty(SparqlReporting.reportParameter, reportParameter);
		}
	}

	public Collection<Resource> getReportParameters() {
		List<Resource> params = new ArrayList<Resource>();
		Resource report = getReportDefinition();
		if (report != null) {
			// Order follows the model's iteration, not any position property.
			StmtIterator it = report.listProperties(SparqlReporting.reportParameter);
			while (it.hasNext()) {
				RDFNode o = it.next().getObject();
				if (o.isResource()) {
					params.add(o.asResource());
				}
			}
		}
		return params;
	}

	/** The report's data items (sr:ReportQueryDataItem), in sr:dataItemPosition order. */
	private List<Resource> getDataItems() {
		List<Resource> items = new ArrayList<Resource>();
		// Items are found across the whole model by type, and only those naming a query variable
		// are kept.
		for (Resource s : model.listSubjectsWithProperty(RDF.type, SparqlReporting.ReportQueryDataItem).toList()) {
			if (s.hasProperty(SparqlReporting.reportQueryVariable)) {
				items.add(s);
			}
		}
		// Items without a usable position sort last; the sort is stable, so ties keep the model's
		// order.
		Collections.sort(items, new Comparator<Resource>() {
			public int compare(Resource a, Resource b) {
				return position(a) - position(b);
			}
		});
		return items;
	}

	private static int position(Resource r) {
		Statement s = r.getProperty(SparqlReporting.dataItemPosition);
		try {
			// Positions are read from the lexical form, so typed and plain literals both work;
			// missing or non-numeric values map to Integer.MAX_VALUE.
			return s == null ? Integer.MAX_VALUE : Integer.parseInt(s.getObject().asLiteral().getLexicalForm());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	private static String string(Resource r, Property p) {
		Statement s = r.getProperty(p);
		if (s == null) {
			return null;
		}
		// Non-literal values come back in their toString form, which for a URI resource is its
		// URI.
		return s.getObject().isLiteral() ? s.getObject().asLiteral().getLexicalForm() : s.getObject().toString();
	}

	/** The variable names of the report's data items, in order. */
	public List<String> getReportVariables() {
		List<String> names = new ArrayList<String>();
		// Never adds null, since getDataItems keeps only items that have a variable.
		for (Resource item : getDataItems()) {
			names.add(string(item, SparqlReporting.reportQueryVariable));
		}
		return names;
	}

	public List<VariableBean> getDataTypes(QueryBean query) {
		// Defaults: only the report's data items, in the report's order.
		return getDataTypes(query, false, true);
	}

	/**
	 * The query's columns as this report shows them: with the report's labels, only the report's
	 * data items unless includeAll, in the report's order when ordered. A report without data
	 * items shows the query's columns.
	 */
	public List<VariableBean> getDataTypes(QueryBean query, boolean includeAll, boolean ordered) {
		List<VariableBean> queryVars = query == null || query.getDataTypes() == null ? new ArrayList<VariableBean>()
				: query.getDataTypes();
		List<Resource> items = getDataItems();
		if (items.isEmpty()) {
			// With no data items the query's list itself is returned, without relabelling.
			return queryVars;
		}
		// Maps variable name to the item's localized title; a variable named by two items keeps
		// its first position but the later label.
		Map<String, String> labels = new LinkedHashMap<String, String>();
		for (Resource item : items) {
			String label = localized(item, DCTerms.title);
			labels.put(string(item, SparqlReporting.reportQueryVariable), label);
		}
		List<VariableBean> result = new ArrayList<VariableBean>();
		// Walks the report's variables and picks matching query columns, then appends the query's
		// other columns only with includeAll; example: items b, a and query columns a, b, c give
		// b, a, and then c with includeAll.
		if (ordered) {
			for (String name : labels.keySet()) {
				for (VariableBean v : queryVars) {
					if (v.getName().equals(name)) {
						result.add(relabel(v, labels.get(name)));
					}
				}
			}
			if (includeAll) {
				for (VariableBean v : queryVars) {
					if (!labels.containsKey(v.getName())) {
						result.add(v);
					}
				}
			}
		} else {
			// Keeps the query's column order and only relabels the report's columns.
			for (VariableBean v : queryVars) {
				if (labels.containsKey(v.getName())) {
					result.add(relabel(v, labels.get(v.getName())));
				} else if (includeAll) {
					result.add(v);
				}
			}
		}
		return result;
	}

	private static VariableBean relabel(VariableBean v, String label) {
		// An empty label keeps the query's bean; otherwise a new bean is built, leaving the
		// query's VariableBean unchanged.
		if (label == null || label.length() == 0) {
			return v;
		}
		return new VariableBean(v.getName(), v.getType(), label, v.getPosition(), v.getMetamodelId(), v.isHidden());
	}

	// ---- visualizations

	private List<ReportVisualizationBean> getVisualizations() {
		List<ReportVisualizationBean> vizs = new ArrayList<ReportVisualizationBean>();
		Resource report = getReportDefinition();
		if (report != null) {
			StmtIterator it = report.listProperties(SparqlReporting.reportVisualization);
			while (it.hasNext()) {
				RDFNode o = it.next().getObject();
				if (o.isResource()) {
					// Each resource is wrapped in a new bean on every call, so the beans do not
					// persist between calls.
					vizs.add(new ReportVisualizationBean(o.asResource()));
				}
			}
		}
		return vizs;
	}

	/**
	 * The visualization with the given id; the default one for an unknown or null id.
	 */
	public ReportVisualizationBean getReportVisualization(String id) {
		// A null or unknown id falls back to the default, so the result is never null.
		if (id != null) {
			for (ReportVisualizationBean viz : getVisualizations()) {
				if (id.equals(viz.getID())) {
					return viz;
				}
			}
		}
		return getDefaultVisualization();
	}

	/**
	 * The visualization named by sr:defaultVisualization, else the first one, else a table.
	 */
	public ReportVisualizationBean getDefaultVisualization() {
		Resource report = getReportDefinition();
		if (report != null) {
			// The resource named by sr:defaultVisualization is used even when it is not listed
			// under sr:reportVisualization.
			Statement s = report.getProperty(SparqlReporting.defaultVisualization);
			if (s != null && s.getObject().isResource()) {
				return new ReportVisualizationBean(s.getObject().asResource());
			}
		}
		List<ReportVisualizationBean> vizs = getVisualizations();
		return vizs.isEmpty() ? new ReportVisualizationBean(null) : vizs.get(0);
	}

	public ReportVisualizationBean getDefaultChartVisualization() {
		// The default wins when it is a chart; otherwise the first chart in model order; null when
		// no visualization is a chart.
		ReportVisualizationBean def = getDefaultVisualization();
		if (def.isChart()) {
			return def;
		}
		for (ReportVisualizationBean viz : getVisualizations()) {
			if (viz.isChart()) {
				return viz;
			}
		}
		return null;
	}

	public boolean hasChartVisualization() {
		return getDefaultChartVisualization() != null;
	}

	/** "graph" when the default visualization is a chart, else "table". */
	public String getDefaultVisualizationSimpleType() {
		return getDefaultVisualization().isChart() ? "graph" : "table";
	}

	// ---- drill down

	/**
	 * One drill-down target: the rows or chart values whose displayVariable (or value) matches
	 * open the sub-report, constrained by valueConstraint.
	 */
	public static class DrillDownDataItem {
		/**
		 * Key of the item within DrillDownInfo; may be null when the model item has no
		 * sr:displayVariable.
		 */
		public String displayVariable;
		/**
		 * Taken from the drill-down item's localized title.
		 */
		public String displayVarLabel;
		/**
		 * Set only when the store still holds the sub-report, or when no store was given.
		 */
		public String subreportUrl;
		public String valueConstraint;
	}

	/**
	 * The drill downs of one visualization, keyed by display variable or value.
	 */
	public static class DrillDownInfo {
		/**
		 * Insertion-ordered, so items keep their model order; a later item with the same key
		 * replaces the earlier one in its slot.
		 */
		private final Map<String, DrillDownDataItem> items = new LinkedHashMap<String, DrillDownDataItem>();
		/**
		 * Read from sr:fixedDrillDown; any value but true, in any case, gives false.
		 */
		private boolean fixedDrillDown;
		/**
		 * Null when the matched drill down has no sr:subreport or the store no longer holds it.
		 */
		private String defaultSubReportURL;

		public Collection<DrillDownDataItem> getDataItems() {
			return items.values();
		}

		public Collection<String> getVariableNames() {
			Set<String> names = new java.util.LinkedHashSet<String>();
			// Null display variables are skipped; order follows the items.
			for (DrillDownDataItem item : items.values()) {
				if (item.displayVariable != null) {
					names.add(item.displayVariable);
				}
			}
			return names;
		}

		public DrillDownDataItem getDataItem(String key) {
			// A null key is never looked up.
			return key == null ? null : items.get(key);
		}

		public DrillDownDataItem newDataItem(String key, String valueConstraint) {
			DrillDownDataItem item = new DrillDownDataItem();
			item.displayVariable = key;
			item.valueConstraint = valueConstraint;
			// Replaces any item already stored under the same key.
			items.put(key, item);
			return item;
		}

		public boolean isFixedDrillDown() {
			return fixedDrillDown;
		}

		public String getDefaultSubReportURL() {
			return defaultSubReportURL;
		}
	}

	/**
	 * The drill downs of the given visualization (or those for no particular visualization);
	 * items whose sub-report is no longer stored are left out. Null when the report has none.
	 */
	public DrillDownInfo getDrillDownInfos(ITDBResourceStore store, String visualizationId) {
		Resource report = getReportDefinition();
		if (report == null) {
			return null;
		}
		// The drill down whose sr:visualizationId equals the requested id wins, else the first one
		// with no id; example: drill downs with no id and with chart1, request chart1 gives the
		// second, request pie the first.
		StmtIterator it = report.listProperties(SparqlReporting.drillDown);
		Resource match = null;
		while (it.hasNext()) {
			RDFNode o = it.next().getObject();
			if (!o.isResource()) {
				continue;
			}
			String vizId = string(o.asResource(), SparqlReporting.visualizationId);
			// An empty id counts as none, and only the first such drill down is kept as fallback.
			if (vizId == null || vizId.length() == 0) {
				if (match == null) {
					match = o.asResource();
				}
			} else if (vizId.equals(visualizationId)) {
				match = o.asResource();
				// An exact id match ends the search.
				break;
			}
		}
		if (match == null) {
			return null;
		}
		DrillDownInfo info = new DrillDownInfo();
		info.fixedDrillDown = Boolean.parseBoolean(string(match, SparqlReporting.fixedDrillDown));
		// The default sub-report is dropped the same way when the store no longer holds it.
		info.defaultSubReportURL = existing(store, string(match, SparqlReporting.subreport));
		StmtIterator items = match.listProperties(SparqlReporting.drillDownDataItem);
		while (items.hasNext()) {
			RDFNode o = items.next().getObject();
			if (!o.isResource()) {
				continue;
			}
			Resource r = o.asResource();
			// Items whose sub-report is absent or no longer stored are skipped entirely, so their
			// keys are missing too.
			String sub = existing(store, string(r, SparqlReporting.subreport));
			if (sub == null) {
				continue;
			}
			String key = string(r, SparqlReporting.displayVariable);
			DrillDownDataItem item = info.newDataItem(key, string(r, SparqlReporting.valueConstraint));
			item.displayVarLabel = localized(r, DCTerms.title);
			item.subreportUrl = sub;
		}
		return info;
	}

	private static String existing(ITDBResourceStore store, String reportUrl) {
		// Without a store, or for a null URL, the URL passes through unchecked; a store error
		// counts as missing.
		if (reportUrl == null || store == null) {
			return reportUrl;
		}
		try {
			return store.getReportDefinition(reportUrl) != null ? reportUrl : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The date (yyyy-MM-dd) a relative date filter stands for: valueConstraint units before
	 * ("... ago") or after ("... later") today, in days, weeks, months or years; "today" is
	 * today. Without an operator the constraint is taken as the date itself.
	 */
	public static String getAbsoluteTime(String valueConstraint, String relativeDateOp, String operator) {
		// Today is taken from the default time zone and locale on every call.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		Calendar cal = Calendar.getInstance();
		String op = relativeDateOp == null ? "" : relativeDateOp.trim().toLowerCase(Locale.ENGLISH);
		if (op.length() == 0) {
			return valueConstraint;
		}
		// today ignores valueConstraint, which may then be null or non-numeric.
		if (!op.startsWith("today")) {
			// The sign in the constraint is dropped and the direction comes only from ago in the
			// operator; a non-numeric constraint throws NumberFormatException.
			int amount = Math.abs(Integer.parseInt(valueConstraint.trim()));
			// Example: op weeks ago with constraint 2 adds -2 to WEEK_OF_YEAR, giving the date
			// fourteen days back.
			if (op.contains("ago")) {
				amount = -amount;
			}
			if (op.startsWith("day")) {
				cal.add(Calendar.DAY_OF_MONTH, amount);
			} else if (op.startsWith("week")) {
				cal.add(Calendar.WEEK_OF_YEAR, amount);
			} else if (op.startsWith("month")) {
				cal.add(Calendar.MONTH, amount);
			} else if (op.startsWith("quarter")) {
				// A quarter is three months, so 1 quarter later moves the date by 3 months.
				cal.add(Calendar.MONTH, 3 * amount);
			} else if (op.startsWith("year")) {
				cal.add(Calendar.YEAR, amount);
			} else if (op.startsWith("hour")) {
				// Hours move the clock but only the date part is returned, so the result changes
				// only across midnight; an unrecognized unit leaves today's date.
				cal.add(Calendar.HOUR_OF_DAY, amount);
			}
		}
		return format.format(cal.getTime());
	}

	// ---- drafts, versions, owners

	public static String getDraftTitle() {
		return DRAFT_TITLE;
	}

	public static boolean isDraftTitle(String title) {
		// Exact, case-sensitive comparison.
		return DRAFT_TITLE.equals(title);
	}

	/** The version the report was saved with; null for reports older than versioning. */
	public String getReportVersion() {
		Resource report = getReportDefinition();
		return report == null ? null : string(report, SparqlReporting.reportVersion);
	}

	/** True when the report model was older than REPORT_VERSION and has been brought up to it. */
	public boolean isUpgraded() {
		return upgraded;
	}

	public void setCreatorProperties(String userURL) {
		// Creator, creation and modification share one timestamp in xsd:dateTime lexical form; a
		// null user becomes an empty creator, which syncModel leaves out of the model.
		String now = DatatypeConverter.printDateTime(Calendar.getInstance());
		this.creator = userURL == null ? "" : userURL;
		this.created = now;
		this.modified = now;
		this.modifiedBy = this.creator;
		// Writes the new fields into the model at once.
		syncModel();
	}

	public void setModifierProperties(String userURL) {
		this.modified = DatatypeConverter.printDateTime(Calendar.getInstance());
		this.modifiedBy = userURL == null ? "" : userURL;
		// A report with no creator yet takes the modifier as creator and the modification time as
		// creation time.
		if (isEmpty(creator)) {
			this.creator = this.modifiedBy;
			this.created = this.modified;
		}
		syncModel();
	}

	/** Records the report's folder (gw:parentfolder) in the given model. */
	public void addParentURL(String parentURL, Model reportModel) {
		setParentFolder(parentURL);
		// Writes into the passed model, which need not be this bean's own; the value is a literal,
		// which populateFromModel reads back as well as a URI.
		Resource report = reportModel.getResource(reportDefinitionURL);
		replace(report, reportModel.createProperty(GW.NS, "parentfolder"), reportModel.createLiteral(parentURL));
	}

	public String getLocale() {
		return locale;
	}

	/** Sets the language that title and description are read in. */
	public void setLocale(String locale) {
		// A field is replaced only when localized finds a literal, which fails only when the
		// property has no literal at all.
		this.locale = locale;
		Resource report = getReportDefinition();
		if (report != null) {
			String t = localized(report, DCTerms.title);
			if (t != null) {
				this.title = t;
			}
			String d = localized(report, DCTerms.description);
			if (d != null) {
				this.description = d;
			}
		}
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setImportHelper(ReportDefinitionImportHelper importHelper) {
		this.importHelper = importHelper;
	}

	/**
	 * Prepares a new or imported report for storing: translations of an import are added, an
	 * imported query reference by name (sr:reportQueryName, renamed through the import's title
	 * map) is resolved to the stored query, the creator is set when missing and the model is
	 * brought up to the current version.
	 */
	public void fixupModel(String userURL, ITDBResourceStore store) {
		Resource report = getReportDefinition();
		if (report == null) {
			return;
		}
		if (importHelper != null) {
			// The helper is bound to this bean before any import step runs.
			importHelper.setReportDefinitionBean(this);
			importHelper.importLocalizedProperties();
			String queryName = string(report, SparqlReporting.reportQueryName);
			if (queryName != null && store != null) {
				// Imported queries may have been retitled during the import, so the old title is
				// mapped to its new one first.
				Map<String, String> renamed = importHelper.getQueryOldNewTitleMap();
				if (renamed != null && renamed.get(queryName) != null) {
					queryName = renamed.get(queryName);
				}
				// Lookup is by exact title; no match leaves any existing sr:reportQuery in place.
				String queryUrl = findQueryByTitle(store, queryName);
				if (queryUrl != null) {
					replace(report, SparqlReporting.reportQuery, model.createResource(queryUrl));
				}
			}
			// The fields are read again because the import steps changed the model.
			populateFromModel();
		}
		// Runs after repopulation, so a creator that came with the import is kept.
		if (isEmpty(creator) && userURL != null) {
			setCreatorProperties(userURL);
		}
		// Only a report with no sr:reportVersion is stamped; one carrying an older version string
		// is left as is.
		if (getReportVersion() == null) {
			report.addProperty(SparqlReporting.reportVersion, REPORT_VERSION);
			upgraded = true;
		}
	}

	private static String findQueryByTitle(ITDBResourceStore store, String title) {
		// Any store error is logged at debug level and treated as not found; the first query with
		// that title wins.
		try {
			ListBean list = store.getQueryList(null);
			if (list != null && list.getMembers() != null) {
				for (Object member : list.getMembers()) {
					if (member instanceof QueryBean && title.equals(((QueryBean) member).getTitle())) {
						return ((QueryBean) member).getUrl();
					}
				}
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Checks that the report has a title and a query, that the query is stored (when checkQuery),
	 * and that the model fits the report resource shapes. The failure is kept in
	 * getMissingInformation, getQueryNameError or getValidationErrorInfo.
	 */
	public boolean hasValidModel(boolean checkQuery, ITDBResourceStore store) {
		// Cleared first so errors from an earlier call do not linger.
		missingInformation = null;
		queryNameError = null;
		validationErrorInfo = null;
		Resource report = getReportDefinition();
		if (report == null) {
			// A missing report is reported as the missing type URI.
			missingInformation = SparqlReporting.ReportDefinition.getURI();
			return false;
		}
		StringBuilder missing = new StringBuilder();
		// Missing parts are listed as property URIs joined by a comma; example: no title and no
		// query gives the dcterms:title URI, then the sr:reportQuery URI.
		if (isEmpty(getTitle())) {
			missing.append(DCTerms.title.getURI());
		}
		String queryUrl = getReportQueryURL();
		if (queryUrl == null) {
			missing.append(missing.length() > 0 ? ", " : "").append(SparqlReporting.reportQuery.getURI());
		}
		if (missing.length() > 0) {
			missingInformation = missing.toString();
			return false;
		}
		if (checkQuery && store != null) {
			QueryBean query = null;
			try {
				query = getReportQuery(store);
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
			}
			// A store error counts the same as an unknown query, and the query URL is kept as the
			// error.
			if (query == null) {
				queryNameError = queryUrl;
				return false;
			}
		}
		try {
			// Shape validation runs over the whole model and gets the request, which may be null.
			ReportValidationBasic validation = new ReportValidationBasic(model);
			ReportValidationBasic.ValidateResult result = validation.validate(request);
			if (result != null && !result.isValid()) {
				validationErrorInfo = result.getErrors();
				return false;
			}
		} catch (RuntimeException e) {
			// without resource shapes there is nothing more to check
			logger.debug(e.getMessage(), e);
		}
		return true;
	}

	public Exception getLastParseErrorException() {
		return lastParseErrorException;
	}

	public String getLastParseErrorMsg() {
		return lastParseErrorMsg;
	}

	public String getMissingInformation() {
		return missingInformation;
	}

	public String getQueryNameError() {
		return queryNameError;
	}

	public String getValidationErrorInfo() {
		return validationErrorInfo;
	}

	// ---- serialization

	/** Serializes a model in the given RDF format. */
	public static String getRDF(Model model, String dataFormat) {
		StringWriter out = new StringWriter();
		// A null model gives an empty string; format names are Jena's writer names, TURTLE by
		// default.
		if (model != null) {
			model.write(out, dataFormat == null ? "TURTLE" : dataFormat);
		}
		return out.toString();
	}

	public String getNTriples() {
		// Fields are synced first so edits made through setters appear in the output; this changes
		// the bean's model itself.
		syncModel();
		return getRDF(model, "N-TRIPLE");
	}

	public String getTurtle() {
		syncModel();
		return getRDF(model, "TURTLE");
	}

	/**
	 * The report's RDF for a copy: without identifier and ETag, owned by nobody yet; with
	 * retitle the title gets a copy prefix.
	 */
	public String getCopiedRDF(String dataFormat, ServletContext sc, ITDBResourceStore store, boolean retitle) {
		syncModel();
		// The copy is a separate model, so stripping identity and ownership leaves this bean's
		// model untouched.
		Model copy = ModelFactory.createDefaultModel().add(model);
		copy.setNsPrefixes(model.getNsPrefixMap());
		Resource report = copy.getResource(reportDefinitionURL);
		report.removeAll(DCTerms.identifier);
		report.removeAll(copy.createProperty(GW.NS, "etag"));
		report.removeAll(DCTerms.creator);
		report.removeAll(DCTerms.created);
		report.removeAll(DCTerms.modified);
		report.removeAll(copy.createProperty(GW.NS, "modifiedBy"));
		if (retitle) {
			// Titles are listed first because the loop removes and adds statements; each language
			// is prefixed and keeps its tag, so "Defects"@en becomes "Copy of Defects"@en.
			List<Statement> titles = report.listProperties(DCTerms.title).toList();
			for (Statement s : titles) {
				if (s.getObject().isLiteral()) {
					Literal l = s.getObject().asLiteral();
					copy.remove(s);
					report.addProperty(DCTerms.title, copy.createLiteral("Copy of " + l.getLexicalForm(), l.getLanguage()));
				}
			}
		}
		return getRDF(copy, dataFormat);
	}

	public static String getCopiedRDF(int index, ServletContext sc, ITDBResourceStore store, String dataFormat)
			throws ModelHandleException {
		ReportDefinitionBean bean = store.getReportDefinition(SR_Utils.indexToReportDefinitionUrl(index));
		// An index with no stored report yields an empty string; retitling is always on here.
		return bean == null ? "" : bean.getCopiedRDF(dataFormat, sc, store, true);
	}

	/**
	 * The report as JSON for the report service: its identity, query, parameters and
	 * visualizations.
	 */
	public String getJSON() {
		JSONObject json = new JSONObject();
		json.put("id", getIndex());
		json.put("url", reportDefinitionURL);
		json.put("title", getTitle());
		// Title and description are the bean fields, so they follow setLocale and edits not yet
		// synced.
		json.put("description", getDescription());
		json.put("query", getReportQueryURL());
		JSONArray params = new JSONArray();
		for (Resource p : getReportParameters()) {
			JSONObject o = new JSONObject();
			o.put("url", p.getURI());
			o.put("title", localized(p, DCTerms.title));
			o.put("variable", string(p, SparqlReporting.reportQueryVariable));
			// sr:parameterKind takes precedence over sr:reportQueryVariableKind, and only the
			// local name of the kind resource is sent.
			Statement kind = p.getProperty(SparqlReporting.parameterKind);
			if (kind == null) {
				kind = p.getProperty(SparqlReporting.reportQueryVariableKind);
			}
			o.put("kind", kind == null ? null : kind.getObject().asResource().getLocalName());
			// Required is true only for a value spelled true in any case; a missing value gives
			// false.
			o.put("required", Boolean.parseBoolean(string(p, SparqlReporting.required)));
			params.add(o);
		}
		json.put("parameters", params);
		JSONArray vizs = new JSONArray();
		for (ReportVisualizationBean viz : getVisualizations()) {
			JSONObject o = new JSONObject();
			o.put("id", viz.getID());
			o.put("kind", viz.getKind());
			vizs.add(o);
		}
		json.put("visualizations", vizs);
		// The default visualization is sent as its simple type, graph or table, not as its id.
		json.put("defaultVisualization", getDefaultVisualizationSimpleType());
		return json.toString();
	}
}

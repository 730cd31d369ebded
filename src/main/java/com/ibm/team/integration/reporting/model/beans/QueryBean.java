/*
 * Keeps a stored query with a separate text slot for each dialect, plain and template, plus its
 * result columns, template variables, labels and query builder JSON. An instance is built from
 * explicit fields, from the variable map of a query list, or from an RDF model. The endpoint then
 * picks the slot used by the dialect-neutral getters and setters: SPARQL when there is no
 * endpoint, otherwise Gremlin or SQL. isTemplate picks the template or the plain slot for the text
 * that runs. updateFromReportBuilderOutput regenerates text and columns from the JSON, which
 * clearModifiersInQueryBuilderOutput edits first.
 */
package com.ibm.team.integration.reporting.model.beans;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.qb.QueryBuilderParser_QB;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser_SPARQL;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser_SQL;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.model.vocabulary.GW;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A stored query: its text in each dialect (SPARQL, Gremlin, SQL), as a plain query or as a
 * template, the query builder JSON it was generated from, its endpoint and its result columns.
 * The dialect used is the one of the endpoint.
 */
public class QueryBean extends IndividualResourceBean {

	private static final Logger logger = Logger.getLogger(QueryBean.class);

	/**
	 * All six text slots start empty, and the constructors and setters turn null into empty, so
	 * the text getters return non-null strings.
	 */
	private String sparqlQuery = "";
	private String gremlinQuery = "";
	private String sqlQuery = "";
	private String sparqlTemplate = "";
	private String gremlinTemplate = "";
	private String sqlTemplate = "";
	/**
	 * Becomes true once any template slot is set, through setQueryStringTemplate or a template
	 * triple in the model; apart from the field constructor, only
	 * updateFromReportBuilderOutputForRelmQuery sets it back to false.
	 */
	private boolean isTemplate = false;
	/**
	 * Decides the dialect; replacing it with setEndpoint points the dialect-neutral getters at
	 * another slot without moving any text.
	 */
	private EndpointBean endpoint;
	/**
	 * Result columns in column order; updateVariables, updateFromReportBuilderOutput and
	 * setDataTypes replace the whole list, and nothing here edits it in place.
	 */
	private List<VariableBean> dataTypes = new ArrayList<VariableBean>();
	private List<TemplateVariableBean> templateVariables = new ArrayList<TemplateVariableBean>();
	private String resultsLabel = "";
	private String resultLabel = "";
	/**
	 * Null or empty means the query has no builder JSON, which isManual treats as a hand-written
	 * query.
	 */
	private String queryBuilderOutput;
	private String queryComment;
	/**
	 * Copied on set into a map that keeps the source map's iteration order, which is the order
	 * getDataservice writes the parameters in.
	 */
	private Map<String, String[]> dataServiceParameters;
	private boolean archived = false;

	/**
	 * A query for the dialect of the endpoint, with the query builder JSON it came from.
	 */
	public QueryBean(String query, EndpointBean endpoint, int index, String title, String description,
			String creatorURL, String queryBuilderOutput) {
		// The JSON is only stored; the query text given is kept as is and not regenerated from the
		// JSON.
		this(query, endpoint, index, title, description, creatorURL);
		this.queryBuilderOutput = queryBuilderOutput;
	}

	/**
	 * A query for the dialect of the endpoint. Without an endpoint the text counts as SPARQL.
	 */
	public QueryBean(String query, EndpointBean endpoint, int index, String title, String description,
			String creatorURL) {
		super(title, description, index, creatorURL);
		// The endpoint must be set before setQueryString, which reads it to choose the slot; set
		// later, the text would land in the SPARQL slot.
		this.endpoint = endpoint;
		// Every query belongs to the list at the application URL followed by "query".
		this.inList = AppConfiguration.getInstance().getAppURL() + "query";
		setQueryString(query);
	}

	public QueryBean(String sparqlQuery, String gremlinQuery, String sqlQuery, EndpointBean endpoint, int index,
			String title, String description, String creatorURL, List<VariableBean> dataTypes,
			String resultsLabel, String resultLabel, boolean isTemplate, String sparqlTemplate,
			String gremlinTemplate, String sqlTemplate, List<TemplateVariableBean> templateVariables) {
		super(title, description, index, creatorURL);
		this.inList = AppConfiguration.getInstance().getAppURL() + "query";
		this.sparqlQuery = nonNull(sparqlQuery);
		this.gremlinQuery = nonNull(gremlinQuery);
		this.sqlQuery = nonNull(sqlQuery);
		this.endpoint = endpoint;
		// A null list keeps the empty default; a non-null list is kept by reference, not copied.
		if (dataTypes != null) {
			this.dataTypes = dataTypes;
		}
		this.resultsLabel = nonNull(resultsLabel);
		this.resultLabel = nonNull(resultLabel);
		this.isTemplate = isTemplate;
		this.sparqlTemplate = nonNull(sparqlTemplate);
		this.gremlinTemplate = nonNull(gremlinTemplate);
		this.sqlTemplate = nonNull(sqlTemplate);
		if (templateVariables != null) {
			this.templateVariables = templateVariables;
		}
	}

	public QueryBean(Map<String, Object> attributes) {
		super(attributes);
		populateFromMap(attributes);
	}

	public QueryBean(Model model, String queryUrl) {
		super(model);
		populateFromModel(model, queryUrl);
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Keys are the variable names of the query list: title, description, creator, created,
	 * modified, modifiedBy, identifier, query (its URL), tag and visibility.
	 */
	@Override
	protected void populateFromMap(Map<String, Object> attributes) {
		// Each value must have the Java type expected for its key; a value of another type, like
		// an unknown key, is skipped silently.
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if ("title".equals(key) && value instanceof String) {
				this.title = (String) value;
			} else if ("description".equals(key) && value instanceof String) {
				this.description = (String) value;
			} else if ("creator".equals(key) && value instanceof String) {
				this.creator = (String) value;
			} else if ("modifiedBy".equals(key) && value instanceof String) {
				this.modifiedBy = (String) value;
			} else if ("created".equals(key) && value instanceof XSDDateTime) {
				this.created = value.toString();
			} else if ("modified".equals(key) && value instanceof XSDDateTime) {
				this.modified = value.toString();
			} else if ("identifier".equals(key) && value instanceof Integer) {
				this.identifier = (Integer) value;
			} else if ("tag".equals(key) && value instanceof String) {
				// Tags are added rather than replaced, but a map holds one value per key, so each
				// call adds at most one tag.
				addTag((String) value);
			} else if ("visibility".equals(key) && value instanceof String) {
				setVisibility((String) value);
			} else if ("resultsLabel".equals(key) && value instanceof String) {
				this.resultsLabel = (String) value;
			} else if ("resultLabel".equals(key) && value instanceof String) {
				this.resultLabel = (String) value;
			}
		}
		// An identifier of 0 counts as missing; the index is then derived from the query URL by
		// Utils.urlToIndex.
		if (identifier == 0 && attributes.get("query") instanceof String) {
			this.identifier = Utils.urlToIndex((String) attributes.get("query"));
		}
	}

	private void populateFromModel(Model model, String queryUrl) {
		// If the model has a query resource but none under queryUrl, the first query subject
		// returned by the iterator is used instead.
		StmtIterator stmtIt = model.listStatements(new SimpleSelector(null, RDF.type, GW.Query));
		if (stmtIt.hasNext() && !model.contains(new ResourceImpl(queryUrl), RDF.type, GW.Query)) {
			queryUrl = stmtIt.next().getSubject().getURI();
		}
		List<VariableBean> vars = new ArrayList<VariableBean>();
		List<TemplateVariableBean> tvars = new ArrayList<TemplateVariableBean>();
		stmtIt = model.listStatements(new SimpleSelector(new ResourceImpl(queryUrl), null, (RDFNode) null));
		while (stmtIt.hasNext()) {
			Statement stmt = stmtIt.next();
			// Predicates that assignBeanPropertyFromTriple accepts are not examined again below.
			if (assignBeanPropertyFromTriple(stmt)) {
				continue;
			}
			String p = stmt.getPredicate().getURI();
			RDFNode obj = stmt.getObject();
			// Only predicates in the GW namespace are read; the local name is whatever follows the
			// namespace, and all other predicates are ignored.
			String local = p.startsWith(GW.NS) ? p.substring(GW.NS.length()) : null;
			if (local == null) {
				continue;
			}
			if ("sparqlQuery".equals(local)) {
				sparqlQuery = obj.asLiteral().getString();
			} else if ("gremlinQuery".equals(local)) {
				gremlinQuery = obj.asLiteral().getString();
			} else if ("sqlQuery".equals(local)) {
				sqlQuery = obj.asLiteral().getString();
			} else if ("sparqlTemplate".equals(local)) {
				// A template triple in any dialect marks the whole query as a template.
				sparqlTemplate = obj.asLiteral().getString();
				isTemplate = true;
			} else if ("gremlinTemplate".equals(local)) {
				gremlinTemplate = obj.asLiteral().getString();
				isTemplate = true;
			} else if ("sqlTemplate".equals(local)) {
				sqlTemplate = obj.asLiteral().getString();
				isTemplate = true;
			} else if ("queryBuilderOutput".equals(local)) {
				queryBuilderOutput = obj.asLiteral().getString();
			} else if ("resultsLabel".equals(local)) {
				resultsLabel = obj.asLiteral().getString();
			} else if ("resultLabel".equals(local)) {
				resultLabel = obj.asLiteral().getString();
			} else if ("inQueryList".equals(local)) {
				inList = obj.asResource().getURI();
			} else if ("visibility".equals(local)) {
				setVisibility(obj.asLiteral().getString());
			} else if ("archived".equals(local)) {
				archived = obj.asLiteral().getBoolean();
			} else if ("variable".equals(local) && obj.isResource()) {
				Resource v = obj.asResource();
				// The position defaults to 0 when it is absent or empty; a non-numeric value makes
				// Integer.parseInt throw NumberFormatException out of the constructor.
				vars.add(new VariableBean(gwString(v, "name"), gwString(v, "type"), gwString(v, "label"),
						Integer.parseInt(nonNull(gwString(v, "position")).length() == 0 ? "0" : gwString(v, "position")),
						gwString(v, "metamodelId")));
			} else if ("templateVariable".equals(local) && obj.isResource()) {
				Resource v = obj.asResource();
				tvars.add(new TemplateVariableBean(gwString(v, "name"), gwString(v, "description"),
						gwString(v, "dataType"), gwString(v, "defaultValue")));
			}
		}
		// Variables are kept in column order.
		Collections.sort(vars, new Comparator<VariableBean>() {
			// Ascending by position; Collections.sort is stable, so variables with equal positions
			// keep the order the model returned them in.
			public int compare(VariableBean a, VariableBean b) {
				return a.getPosition() - b.getPosition();
			}
		});
		// Both lists replace the earlier ones only after every statement has been read.
		dataTypes = vars;
		templateVariables = tvars;
	}

	private static String gwString(Resource r, String localName) {
		// Reads the first value of the GW property with that local name: a literal gives its
		// lexical form (for example "3" for an integer position), any other node gives its
		// toString, and a missing property gives null.
		Statement s = r.getProperty(r.getModel().createProperty(GW.NS, localName));
		if (s == null) {
			return null;
		}
		return s.getObject().isLiteral() ? s.getObject().asLiteral().getLexicalForm() : s.getObject().toString();
	}

	public String getUrl() {
		return Utils.indexToQueryUrl(getIndex());
	}

	public EndpointBean getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(EndpointBean endpoint) {
		this.endpoint = endpoint;
	}

	public boolean isSparqlQuery() {
		// Without an endpoint the query counts as SPARQL and the Gremlin and SQL tests are false;
		// the dialect getters take the first true test in the order SPARQL, Gremlin, SQL.
		return endpoint == null || DataSourceTypeRegistry.isSparqlLqeDataSource(endpoint);
	}

	public boolean isGremlinQuery() {
		return endpoint != null && DataSourceTypeRegistry.isGremlinLqeDataSource(endpoint);
	}

	public boolean isSqlQuery() {
		return endpoint != null && DataSourceTypeRegistry.isSqlDwDataSource(endpoint);
	}

	public boolean isTemplate() {
		return isTemplate;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	/**
	 * The plain query text for the endpoint's dialect.
	 */
	public String getQueryString() {
		return getQueryString(isSparqlQuery(), isGremlinQuery(), isSqlQuery());
	}

	/**
	 * Example: sparql false, gremlin false and sql true returns sqlQuery; with all three false the
	 * result is the empty string.
	 */
	public String getQueryString(boolean sparql, boolean gremlin, boolean sql) {
		if (sparql) {
			return sparqlQuery;
		} else if (gremlin) {
			return gremlinQuery;
		} else if (sql) {
			return sqlQuery;
		}
		return "";
	}

	/**
	 * Sets the plain query text for the endpoint's dialect.
	 */
	public void setQueryString(String query) {
		// Gremlin and SQL are tested first and SPARQL is the fallback, which includes the case of
		// no endpoint.
		query = nonNull(query);
		if (isGremlinQuery()) {
			gremlinQuery = query;
		} else if (isSqlQuery()) {
			sqlQuery = query;
		} else {
			sparqlQuery = query;
		}
	}

	/**
	 * The template text for the endpoint's dialect.
	 */
	public String getTemplateString() {
		return getTemplateString(isSparqlQuery(), isGremlinQuery(), isSqlQuery());
	}

	public String getTemplateString(boolean sparql, boolean gremlin, boolean sql) {
		if (sparql) {
			return sparqlTemplate;
		} else if (gremlin) {
			return gremlinTemplate;
		} else if (sql) {
			return sqlTemplate;
		}
		return "";
	}

	/**
	 * Makes this query a template with the given text for the endpoint's dialect.
	 */
	public void setQueryStringTemplate(String template) {
		template = nonNull(template);
		if (isGremlinQuery()) {
			gremlinTemplate = template;
		} else if (isSqlQuery()) {
			sqlTemplate = template;
		} else {
			sparqlTemplate = template;
		}
		// Set even when the text is empty, so the template slot becomes the one that runs.
		isTemplate = true;
	}

	/**
	 * The text that runs: the template of a template query, the plain query otherwise.
	 */
	public String getQueryTemplateString() {
		// Example: a template query whose template is empty still returns that empty template, not
		// the plain text.
		return isTemplate ? getTemplateString() : getQueryString();
	}

	public String getQueryString2() {
		return getQueryTemplateString();
	}

	public String getQueryStringHTML() {
		return com.ibm.team.integration.reporting.common.utils.Utils.getSafeHTMLStr(getQueryTemplateString());
	}

	/**
	 * The text shown beside the query builder.
	 */
	public String getQueryBuilderQueryString() {
		return getQueryTemplateString();
	}

	public String getQueryBuilderOutput() {
		return queryBuilderOutput;
	}

	public void setQueryBuilderOutput(String queryBuilderOutput) {
		this.queryBuilderOutput = queryBuilderOutput;
	}

	public boolean usesQueryBuilder() {
		return !isEmpty(queryBuilderOutput);
	}

	private String getQueryBuilderFlag(String name) {
		if (isEmpty(queryBuilderOutput)) {
			return null;
		}
		try {
			// The whole JSON is parsed on every call; the flag is read from the object under the
			// queryBuilder key with asText, so a JSON boolean true reads as "true".
			JsonNode qb = new ObjectMapper().readTree(queryBuilderOutput).get(QueryBuilderConstants.queryBuilder);
			if (qb != null && qb.get(name) != null) {
				return qb.get(name).asText();
			}
		} catch (Exception e) {
			// Malformed JSON is logged at debug level and treated as an absent flag.
			logger.debug(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * A query is manual when it has no query builder JSON or when that JSON says it was edited by
	 * hand.
	 */
	public boolean isManual() {
		if (isEmpty(queryBuilderOutput)) {
			return true;
		}
		// Example: JSON whose manualEdit flag is true is manual; JSON that fails to parse is not,
		// because the flag then reads as null.
		return "true".equals(getQueryBuilderFlag(QueryBuilderConstants.manualEdit));
	}

	/**
	 * A query whose text was imported from a RELM view.
	 */
	public boolean isRelmQuery() {
		return "true".equals(getQueryBuilderFlag("importFromRelm"));
	}

	public List<VariableBean> getDataTypes() {
		return dataTypes;
	}

	public void setDataTypes(List<VariableBean> dataTypes) {
		this.dataTypes = dataTypes;
	}

	public List<TemplateVariableBean> getTemplateVariables() {
		return templateVariables;
	}

	public String getResultsLabel() {
		return resultsLabel;
	}

	public String getResultLabel() {
		return resultLabel;
	}

	public String getQueryComment() {
		return queryComment;
	}

	public void setQueryComment(String queryComment) {
		this.queryComment = queryComment;
	}

	public void setDataServiceParameters(Map<String, String[]> parameters) {
		// A null map clears the parameters; a non-null map is copied, so later changes to the
		// caller's map do not show, though the String arrays themselves are shared.
		this.dataServiceParameters = parameters == null ? null : new LinkedHashMap<String, String[]>(parameters);
	}

	/**
	 * The data service URL of this query with the data service parameters as its query string,
	 * for example ".../query/3/dataservice?limit=-1&amp;pName=a&amp;pVal=b".
	 */
	public String getDataservice() {
		// The "?" is always appended, so without parameters the URL ends in "/dataservice?".
		StringBuilder sb = new StringBuilder(getUrl()).append("/dataservice?");
		if (dataServiceParameters != null) {
			boolean first = true;
			for (Map.Entry<String, String[]> e : dataServiceParameters.entrySet()) {
				// Keys with a null array are skipped, each array value becomes its own pair, and a
				// null value is written as empty. Example: limit -> ["-1"] and pName -> ["a b"]
				// give "limit=-1&pName=a+b".
				if (e.getValue() == null) {
					continue;
				}
				for (String v : e.getValue()) {
					if (!first) {
						sb.append('&');
					}
					first = false;
					sb.append(encode(e.getKey())).append('=').append(encode(v == null ? "" : v));
				}
			}
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			// UTF-8 is required on every Java platform, so the fallback to unencoded text is not
			// reached in practice.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Recomputes the result columns from the query text: columns keep the type and label of the
	 * column with the same name (case ignored), new ones get the default type. A text that cannot
	 * be parsed leaves the columns as they are.
	 */
	public void updateVariables() {
		String text = getQueryTemplateString();
		// Nothing changes without text or without an endpoint; the endpoint is passed to the
		// parser along with the text.
		if (isEmpty(text) || endpoint == null) {
			return;
		}
		List<String> names;
		try {
			// Parse failures are logged at debug level and leave the columns as they were.
			names = Utils.getVarsFromQueryString(text, endpoint, isTemplate);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return;
		}
		if (names == null) {
			return;
		}
		List<VariableBean> newVars = new ArrayList<VariableBean>();
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			VariableBean found = null;
			if (dataTypes != null) {
				for (VariableBean v : dataTypes) {
					// Names are matched ignoring case, but the new column takes the name as
					// written in the query. Example: an old column "Title" with label "T" and a
					// query variable "title" at index 2 give a column "title" with the old type,
					// label "T" and position 2.
					if (name.equalsIgnoreCase(v.getName())) {
						found = v;
						break;
					}
				}
			}
			if (found != null) {
				newVars.add(new VariableBean(name, found.getType(), found.getLabel(), i, found.getMetamodelId(),
						found.isHidden()));
			} else {
				// A column with no earlier match gets the default type name and an empty label.
				newVars.add(new VariableBean(name,
						com.ibm.team.integration.reporting.model.constants.XSDTypeMap.getInstance().getDefaultTypeName(),
						"", i));
			}
		}
		// Old columns not named in the query are dropped.
		dataTypes = newVars;
	}

	/**
	 * Generates the query of the endpoint's dialect from the query builder JSON, with its result
	 * columns; the JSON is replaced by the parser's updated copy. A manual edit keeps the query
	 * text as written.
	 */
	public void updateFromReportBuilderOutput(IMetaModelManager metamodelManager, Locale locale,
			UserAccountBean userAccount, ReportFilterItems filters, String queryString, boolean manualEdit)
			throws ModelHandleException {
		// A manual edit never reads the JSON: a non-null text goes into the template or the plain
		// slot according to isTemplate, a null text keeps the current one, and the columns are
		// recomputed from the text.
		if (manualEdit) {
			if (queryString != null && isTemplate) {
				setQueryStringTemplate(queryString);
			} else if (queryString != null) {
				setQueryString(queryString);
			}
			updateVariables();
			return;
		}
		if (isEmpty(queryBuilderOutput)) {
			return;
		}
		List<VariableBean> variables = new ArrayList<VariableBean>();
		// One-element array used as an out-parameter in which the parser may store an updated
		// JSON; variables collects the generated result columns.
		String[] updatedJson = new String[1];
		String query;
		if (isSqlQuery()) {
			query = new QueryBuilderParser_SQL(endpoint, locale).fromJsonToSql(queryBuilderOutput, metamodelManager,
					userAccount, variables, updatedJson, filters);
		} else if (isGremlinQuery()) {
			query = new QueryBuilderParser_QB(endpoint, locale).generateQuery(queryBuilderOutput, metamodelManager,
					userAccount, variables, updatedJson, filters);
		} else {
			// The older SPARQL generator runs only when the configuration asks for it and the
			// title does not start with "QB:"; such titles always use the newer generator, as
			// Gremlin queries do.
			boolean useOldSparqlGenerator = AppConfiguration.getInstance().overrideQbGenerator();
			boolean testingQB = getTitle() != null && getTitle().startsWith("QB:");
			if (useOldSparqlGenerator && !testingQB) {
				query = new QueryBuilderParser_SPARQL(endpoint, locale).fromJsonToSparql(queryBuilderOutput,
						metamodelManager, userAccount, variables, updatedJson, filters);
			} else {
				query = new QueryBuilderParser_QB(endpoint, locale).generateQuery(queryBuilderOutput,
						metamodelManager, userAccount, variables, updatedJson, filters);
			}
		}
		if (isTemplate) {
			setQueryStringTemplate(query);
		} else {
			setQueryString(query);
		}
		// The columns come wholly from the parser; types and labels set earlier are not carried
		// over the way updateVariables carries them.
		dataTypes = variables;
		// A null out value keeps the current JSON.
		if (updatedJson[0] != null) {
			queryBuilderOutput = updatedJson[0];
		}
	}

	/**
	 * A query imported from RELM keeps its SPARQL text; a text with parameters is a template.
	 */
	public void updateFromReportBuilderOutputForRelmQuery(IMetaModelManager metamodelManager, Locale locale,
			UserAccountBean userAccount, ReportFilterItems filters, String manualQuery, boolean isTemplate)
			throws ModelHandleException {
		// A null manual query leaves the text as it is and only the columns are recomputed. The
		// isTemplate parameter shadows the field: this.isTemplate is written only in the plain
		// branch, and setQueryStringTemplate sets it in the template branch.
		if (manualQuery != null) {
			if (isTemplate) {
				setQueryStringTemplate(manualQuery);
			} else {
				this.isTemplate = false;
				setQueryString(manualQuery);
			}
		}
		updateVariables();
	}

	/**
	 * Removes the modifiers (such as drill-down modifiers) from the result columns named in the
	 * comma-separated fields (all columns when fields is null) and regenerates the query. Returns
	 * true when the query changed.
	 */
	public boolean clearModifiersInQueryBuilderOutput(IMetaModelManager metamodelManager, String userURL,
			Locale locale, String fields) throws ModelHandleException {
		// A manual query, or one without JSON, reports no change and is never regenerated here.
		if (isEmpty(queryBuilderOutput) || isManual()) {
			return false;
		}
		Set<String> names = null;
		// Field names are trimmed and lower-cased with the English locale, so matching ignores
		// case and surrounding spaces. Example: " Title,owner" matches columns named "title" and
		// "OWNER".
		if (fields != null && fields.trim().length() > 0) {
			names = new HashSet<String>();
			for (String f : fields.split(",")) {
				names.add(f.trim().toLowerCase(Locale.ENGLISH));
			}
		}
		boolean changed = false;
		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode root = mapper.readTree(queryBuilderOutput);
			JsonNode qb = root.get(QueryBuilderConstants.queryBuilder);
			JsonNode columns = qb == null ? null : qb.get(QueryBuilderConstants.resultColumns);
			if (columns != null && columns.isArray()) {
				for (JsonNode column : columns) {
					JsonNode columnMap = column.get(QueryBuilderConstants.resultColumn);
					if (!(columnMap instanceof ObjectNode)) {
						continue;
					}
					JsonNode name = columnMap.get(QueryBuilderConstants.variableName);
					// With a field filter, a column without a variable name is skipped; without a
					// filter, every column is processed.
					if (names != null && (name == null || !names.contains(name.asText().toLowerCase(Locale.ENGLISH)))) {
						continue;
					}
					ObjectNode col = (ObjectNode) columnMap;
					// Both modifier kinds are removed together; changed becomes true only when at
					// least one was present, so a repeated call returns false.
					if (col.get(QueryBuilderConstants.modifier) != null
							|| col.get(QueryBuilderConstants.drillDownModifier) != null) {
						col.remove(QueryBuilderConstants.modifier);
						col.remove(QueryBuilderConstants.drillDownModifier);
						changed = true;
					}
				}
			}
			if (changed) {
				// The JSON is written back only when something was removed, so its formatting is
				// otherwise untouched.
				queryBuilderOutput = mapper.writeValueAsString(root);
			}
		} catch (java.io.IOException e) {
			// Parse and write failures surface as ModelHandleException with the key
			// QueryBean_InvalidQueryBuilderOutput, and queryBuilderOutput keeps its earlier value.
			throw new ModelHandleException("QueryBean_InvalidQueryBuilderOutput", e);
		}
		if (changed) {
			// Regeneration uses an account built from the URL alone, empty filters and no manual
			// edit, so the query text and its columns are rebuilt from the edited JSON.
			UserAccountBean user = userURL == null ? null : new UserAccountBean(userURL, (String) null);
			updateFromReportBuilderOutput(metamodelManager, locale, user, new ReportFilterItems(), null, false);
		}
		return changed;
	}
}

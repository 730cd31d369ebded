/*
 * Loads a set of SPARQL query templates and turns a named template plus caller parameters into
 * text or a parsed Jena Query. Both public methods copy the caller's parameters, force LANG to
 * "en", and pass them to getTemplateString, which fills the template from the inherited
 * templateStore. getQuery throws when the template is missing, while getQueryString returns null.
 */
package com.ibm.team.integration.reporting.metamodel.internal.queries;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.stores.TemplateStore;

import java.util.HashMap;
import java.util.Map;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.log4j.Logger;

public class MetamodelQueryStore extends TemplateStore {

	private static Logger mqsLogger = Logger.getLogger(MetamodelQueryStore.class.getName());
	public static final String storeDirectory = "WEB-INF/metamodelQueries";
	public static final String VAR_LANG = "LANG";

	@Override
	protected String getTemplateString(String templateName, Map<String, Object> attributesMap) throws ModelHandleException {
		// Fill the named template with the attributes; fail if it is not defined
		StringTemplate template = null;
		// A null template means the name is not defined in the loaded store, which is handled
		// below by throwing rather than returning null.
		template = templateStore.getInstanceOf(templateName, attributesMap);
		if (template != null) {
			String r = template.toString();
			mqsLogger.trace(new StringBuilder().append("return template ")
					.append(templateName).append(" string, \n").append(r)
					.toString());
			return r;
		}

		// The error is logged here before being thrown, so callers that only catch it still leave
		// a record.
		ModelHandleException e = new ModelHandleException(
				"SPARQLQueryStore_TemplateNotFound", new String[] { templateName });
		mqsLogger.error(e.getMessage());
		throw e;
	}

	public MetamodelQueryStore(String storeDir) {
		// The store must be loaded here before any query method runs, because every lookup goes
		// through templateStore.
		loadTemplateStore("metamodelQueries", storeDir);
	}

	public Query getQuery(String templateName, Map<String, Object> parameters) throws ModelHandleException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		if (parameters != null) {
			queryParams.putAll(parameters);
		}
		// Put after putAll, so a LANG value supplied by the caller is always replaced by "en".
		queryParams.put(MetamodelQueryStore.VAR_LANG, "en");
		return QueryFactory.create(getTemplateString(templateName, queryParams));
	}

	public String getQueryString(String templateName, Map<String, Object> parameters) throws ModelHandleException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		if (parameters != null) {
			queryParams.putAll(parameters);
		}
		queryParams.put(MetamodelQueryStore.VAR_LANG, "en");
		String queryString = null;
		// Checking isDefined first means an unknown name yields null here instead of the exception
		// that getTemplateString would throw.
		if (templateStore.isDefined(templateName)) {
			queryString = getTemplateString(templateName, queryParams);
		}
		return queryString;
	}
}

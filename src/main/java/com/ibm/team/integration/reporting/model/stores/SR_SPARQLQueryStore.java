/*
 * Turns report-definition operations into Jena SPARQL queries and update requests by filling named
 * templates with attribute maps. The constructor loads the templates once, and every method then
 * builds a map keyed by template placeholders, renders one template through the inherited
 * getTemplateString and parses the text with QueryFactory or UpdateFactory. Most methods read the
 * application URL from the AppConfiguration singleton. Only the add paths check that URL for null.
 */
package com.ibm.team.integration.reporting.model.stores;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.stores.TemplateStore;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.constants.ServletConstants;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SR_SPARQLQueryStore extends TemplateStore {
	private static Logger myLogger = Logger.getLogger(SR_SPARQLQueryStore.class.getName());
	public static final String storeDirectory = "WEB-INF/queryStoreSparqlreports";
	
	/**
	 * Loads templates under the name "RepDefQueryStore" from the directory passed in, which
	 * shadows the static field of the same name.
	 */
	public SR_SPARQLQueryStore(String storeDirectory) {
		super();
		loadTemplateStore("RepDefQueryStore", storeDirectory);
	}

	/**
	 * Returns a parsed query for listing report definitions; nothing is run here, callers execute
	 * it.
	 */
	public Query getReportDefinitionList(String creatorURL, String ownerURL, String tagFilter, String locale, String parentURL, String endpointIdentifier) throws ModelHandleException {
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		String endpointURL = null;
		if (endpointIdentifier!=null) {
			// An identifier of "3" with base URL "base/" gives "base/endpoint3"; a null identifier
			// leaves ENDPOINT_URL null.
			endpointURL = baseAppUrl + "endpoint"+endpointIdentifier;
		}
		
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
		attributesMap.put("REPORTDEFINITION_GRAPH_URL", "reportdefinition");
		attributesMap.put("TITLE_VAR", "title");
		attributesMap.put("DESCRIPTION_VAR", "description");
		attributesMap.put("VISIBILITY_VAR", "visibility");
		attributesMap.put("CREATOR_VAR", "creator");
		// A null creator becomes a fixed placeholder and a null owner an empty string, while null
		// tag, parent and endpoint stay null in the map.
		attributesMap.put("CREATOR", creatorURL == null ? "__NOCREATOR__" : creatorURL);
		attributesMap.put("OWNER", ownerURL == null ? "" : ownerURL);
		attributesMap.put("TAG_VAR", "tag");
		attributesMap.put("TAG", tagFilter == null ? null : tagFilter);
		attributesMap.put("PARENT", parentURL == null ? null : parentURL);
		attributesMap.put("LOCALE", locale);
		attributesMap.put("ENDPOINT_URL", endpointURL == null ? null : endpointURL);
		// The locale must be non-null, or indexOf throws a NullPointerException; "en-US" yields
		// "en" for LOCALE_, while LOCALE keeps the full tag.
		String compatibleLocale = locale;
		if (locale.indexOf("-") > -1) {
			compatibleLocale = locale.split("-")[0];
		}
		attributesMap.put("LOCALE_", compatibleLocale);
		attributesMap.put("EVERYONE_OWNERSHIP", ServletConstants.EVERYONE_OWNERSHIP);
		attributesMap.put("APPLICATION_OWNERSHIP", ServletConstants.APPLICATION_OWNERSHIP);
		String templateString = getTemplateString("getReportDefinitionList_rq", attributesMap);
		myLogger.trace(templateString);
		// QueryFactory.create throws Jena's QueryParseException if the rendered template is not
		// valid SPARQL.
		return QueryFactory.create(templateString);
	}

	public UpdateRequest addReportDefinition(ReportDefinitionBean reportDefinitionBean) throws ModelHandleException {
		// Passes an empty base URL, so the configured application URL is used whenever validateURL
		// rejects it.
		return addReportDefinition(reportDefinitionBean, "");
	}

	/**
	 * Builds the update that adds a report definition, using baseURL as the
	 * application URL when it is valid and the configured one otherwise.
	 */
	public UpdateRequest addReportDefinition(ReportDefinitionBean reportDefinitionBean, String baseURL) throws ModelHandleException {
		String baseAppUrl;
		if(Utils.validateURL(baseURL))
			baseAppUrl = baseURL;
		else
			baseAppUrl = AppConfiguration.getInstance().getAppURL();

		// With no usable URL, the error is logged and thrown instead of building IRIs from null.
		if (baseAppUrl != null) {
			Map<String, Object> attributesMap = new HashMap<String, Object>();
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			// The graph URL here is absolute, while the list and delete templates receive the
			// relative "reportdefinition".
			attributesMap.put("REPORTDEFINITION_GRAPH_URL", baseAppUrl + "reportdefinition");
			attributesMap.put("REPORTDEFINITION_URL", reportDefinitionBean.getReportDefinitionURL());
			attributesMap.put("NTRIPLES", reportDefinitionBean.getNTriples());
			String queryStr = getTemplateString("addReportDefinition_ru", attributesMap);
			return UpdateFactory.create(queryStr);
		} else {
			ModelHandleException e = new ModelHandleException("AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}
	
	public UpdateRequest updateReportDefinition(ReportDefinitionBean reportDefinitionBean) throws ModelHandleException {
		// No null check on the application URL here, unlike the add paths.
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
		attributesMap.put("REPORTDEFINITION_URL", reportDefinitionBean.getReportDefinitionURL());
		// The bean's N-Triples text is supplied under the TURTLE key that this template expects.
		attributesMap.put("TURTLE", reportDefinitionBean.getNTriples());
		String queryStr = getTemplateString("updateReportDefinition_ru", attributesMap);
		return UpdateFactory.create(queryStr);
	}
	public UpdateRequest updateParentFolder(ReportDefinitionBean reportDefinitionBean) throws ModelHandleException {
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
		attributesMap.put("REPORTDEFINITION_URL", reportDefinitionBean.getReportDefinitionURL());
		// Same shape as the update above, plus the bean's parent folder for the insert template.
		attributesMap.put("PARENTFOLDER", reportDefinitionBean.getParentFolder());
		attributesMap.put("TURTLE", reportDefinitionBean.getNTriples());
		String queryStr = getTemplateString("insertParentFolderToReportDefinition_ru", attributesMap);
		return UpdateFactory.create(queryStr);
	}
	
	public UpdateRequest deleteReportDefinition(int reportDefinitionIndex) throws ModelHandleException {
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
		attributesMap.put("REPORTDEFINITION_GRAPH_URL", "reportdefinition");
		// Only an index is given, so the target URL is derived through SR_Utils before rendering.
		attributesMap.put("REPORTDEFINITION_URL", SR_Utils.indexToReportDefinitionUrl(reportDefinitionIndex));
		String queryStr = getTemplateString("deleteReportDefinition_ru", attributesMap);
			
		return UpdateFactory.create(queryStr);
	}

	/**
	 * Static, so it renders with the supplied SPARQLQueryStore's templates rather than this
	 * store's; the whole listBean goes into the map for the template to read.
	 */
	public static UpdateRequest addReportDefinitionList(ListBean listBean, SPARQLQueryStore querystore)	throws ModelHandleException {
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {
			Map<String, Object> attributesMap = new HashMap<String, Object>();
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			attributesMap.put("RESOURCE_VAR", "reportdefinition");
			attributesMap.put("RESOURCE_TYPE", "<http://jazz.net/ns/reporting/sparqlreporting#ReportDefinitionList>");
			attributesMap.put("listBean", listBean);
			attributesMap.put("SERVICE_PATH", "service");
			return UpdateFactory.create(querystore.getTemplateString("addList_ru", attributesMap));
		} else {
			ModelHandleException e = new ModelHandleException("AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}
	
}

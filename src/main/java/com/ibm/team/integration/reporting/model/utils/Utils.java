/*
 * Turns HTTP request parameter maps, in which each name maps to an array of values, into model
 * beans for queries, endpoints, services, folders and schedules, and into variable maps used to
 * run templated queries. Saving a query picks between query-builder JSON output and query text
 * typed by hand, based on the builder flags, the caller's admin status and the endpoint's
 * query-edit restriction. Result variable names are taken from SPARQL (parsed with Jena), from
 * Gremlin (by scanning the last select(...)) or from SQL (through DbUtils). It also maps integer
 * indexes to resource URLs and back, checks create and modify permissions by writing a 403
 * response, and rewrites unknown custom attribute ids in builder JSON to project-qualified ids.
 * All methods are static and share only the logger and the AppConfiguration singleton.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryFactory;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.STParseException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.common.utils.STUser;
import com.ibm.team.integration.reporting.common.utils.StringtemplateUtil;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.ExportDataBean;
import com.ibm.team.integration.reporting.model.beans.ExportResultBean;
import com.ibm.team.integration.reporting.model.beans.FolderBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.beans.ServiceBean;
import com.ibm.team.integration.reporting.model.beans.TemplateVariableBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.StringTemplateDataType;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.exceptions.GremlinParseException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidDataTypeException;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Static helpers built on the common Utils class, whose inherited statics (such as
 * encodeURIComponent, called below) are used unqualified here.
 */
public class Utils extends com.ibm.team.integration.reporting.common.utils.Utils {
	
	/**
	 * Used by createQuery to report empty or unparsable queries and by parseLQEAuthLink for debug
	 * tracing.
	 */
	private static Logger logger = Logger.getLogger(Utils.class.getName());
	
	/**
	 * Pairs pName[i] with pVal[i]. The first value for a name is stored as a String, and a second
	 * one turns the entry into a list. For example pName=[a,a,b] with pVal=[1,2,3] gives {a:[1,2],
	 * b:"3"}. The marker value "_relm_system_parameter_currentuser_" is replaced by an STUser for
	 * the caller. Returns an empty map when params is null or has no pName, and throws when the
	 * two arrays differ in length.
	 */
	public static Map<String, Object> getTemplatevarMap(Map<String, String[]> params) throws SPARQLRuntimeException{
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		if (params != null) {
			String[] paramKey = params.get("pName");
			if (paramKey != null) {
				String[] paramVal = params.get("pVal");
				if (paramKey.length != paramVal.length) {
					throw new SPARQLRuntimeException("DataService_invalid_template");
				}
				// Created only when the marker value first appears, so the thread-bound request is
				// read at most once per call and not at all without the marker.
				STUser user = null; // Load current user lazily
				for (int i = 0; i < paramKey.length; i++) {
					String pKey = paramKey[i];
					String pVal = paramVal[i];
					Object pValObj = attributesMap.get(pKey);
					if (pValObj == null) {
						// The marker is only recognised when the name is first seen. If the name
						// repeats after an STUser was stored, the stored object is neither String
						// nor List, so the later values are dropped.
						if ("_relm_system_parameter_currentuser_".equals(pVal)) {
							user = (user == null) ? getCurrentUser() : user;
							attributesMap.put(pKey, user);
						}
						else {
							attributesMap.put(pKey, pVal);
						}
					} else if (pValObj instanceof String) {
						// Converts the single stored String into a two-element list holding the
						// old value followed by the new one.
						List<String> pValList = new ArrayList<String>();
						pValList.add((String)pValObj);
						pValList.add(pVal);
						attributesMap.remove(pKey);
						attributesMap.put(pKey, pValList);
					} else if (pValObj instanceof List<?>) {
						((List<String>) pValObj).add(pVal);
					}
				}
			}
		}
		return attributesMap;
	}
	
	
	/**
	 * Get the current user.
	 * @return the current user.
	 */
	public static STUser getCurrentUser() {
		// Reads the request bound to the current thread, so this only works while a servlet
		// request is being handled on this thread.
		HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
		UserAccountBean userBean = HttpUtil.getUserAccountFromRequest(servletRequest);
		// Each of the four keys always gets a String: a null URL, name or mailbox becomes "", so
		// with no mailbox mboxUri is just "mailto:".
		HashMap<String, String> user = new HashMap<String, String>();
		String url = userBean.getUserURL();
		url = (url != null) ? url : "";
		user.put("uri", url);
		String name = userBean.getUserName();
		name = (name != null) ? name : "";
		user.put("name", name);
		String mbox = userBean.getUserMbox();
		mbox = (mbox != null) ? mbox : "";
		user.put("mboxUri", "mailto:" + mbox);
		user.put("emailAddress", mbox);
		return new STUser(user);
	}
	
	/**
	 * Returns the pName/pVal parameters the user has provided.
	 * 
	 * @param params --
	 *            Request parameters.
	 * @param unEscape --
	 *            When true, "\$" in values is replaced by "$".
	 * @param getAlsoConfigParam -- When true, also adds the "oslc_config.context" parameter.
	 * @return Map<String, ArrayList<String>> -- a hash of multi-valued parameters.
	 *         Returns empty Map when no parameters are found.
	 * @throws SPARQLRuntimeException
	 *             when the number of names and values differ.
	 */
	public static Map<String, ArrayList<String>> getRuntimeVarsFromParameterMap(Map<String, String[]> params, boolean unEscape, boolean getAlsoConfigParam)
			throws SPARQLRuntimeException {
		// Unlike getTemplatevarMap, every name maps to a list, even when it has a single value,
		// and no current-user substitution is done.
		Map<String, ArrayList<String>> runtimeVars = new HashMap<String, ArrayList<String>>();
		if (params != null) {
			String[] paramKey = params.get("pName");
			if (paramKey != null) {
				String[] paramVal = params.get("pVal");
				if (paramKey.length != paramVal.length) {
					throw new SPARQLRuntimeException("DataService_invalid_template");
				}				
				for (int i = 0; i < paramKey.length; i++) {
					String pKey = paramKey[i];
					String pVal = paramVal[i];
					ArrayList<String> values = runtimeVars.get(pKey);
					if (values == null) {
						values = new ArrayList<String>();
						runtimeVars.put(pKey, values);
					}
					if (unEscape) {
						// With unEscape set, an escaped dollar such as "\$x" becomes "$x". Values
						// are kept in request order within each name.
						pVal = pVal.replace("\\$", "$");
					}						
					values.add(pVal);
				}
			}
			// Only the first oslc_config.context value is used, and null becomes "". Because put
			// replaces, this entry overrides any pName with the same name.
			if (getAlsoConfigParam) {
				String[] configParam = params.get("oslc_config.context") ;
				if ( (configParam != null) && configParam.length > 0) {
					ArrayList<String> configValues = new ArrayList<String>();
					configValues.add(configParam[0] == null ? "" : configParam[0]);
					runtimeVars.put("oslc_config.context", configValues);
				}
			} 
		}
		return runtimeVars;		
	}	

	/**
	 * Same as the full overload, but starts from an empty ReportFilterItems.
	 */
	public static QueryBean paramToQueryBean(Map<String,String[]> params, ITDBResourceStore model, int index, String creatorURL, boolean isForRefreshVariable, IMetaModelManager metamodelManager, Locale locale, UserAccountBean userAccount) throws NumberFormatException, ModelHandleException, InfoInsufficientException, SparqlParseException, GremlinParseException {
		ReportFilterItems filters = new ReportFilterItems();
		return paramToQueryBean(params, model, index, creatorURL, isForRefreshVariable, metamodelManager, locale, userAccount, filters);
	}
 
	/**
	 * Builds a QueryBean from the query save form. In builder mode the bean is derived from the
	 * qbOutput JSON through the metamodel manager. In manual mode it takes the query, gremlinQuery
	 * and sqlQuery texts, variable types and template variables from the form. Only the first
	 * value of each single-valued parameter is read.
	 */
	public static QueryBean paramToQueryBean(Map<String,String[]> params, ITDBResourceStore model, int index, String creatorURL, boolean isForRefreshVariable, IMetaModelManager metamodelManager, Locale locale, UserAccountBean userAccount, ReportFilterItems filters) throws NumberFormatException, ModelHandleException, InfoInsufficientException, SparqlParseException, GremlinParseException {
		String sparqlQuery = "";
		String gremlinQuery = "";
		String sqlQuery = "";
		String endpointURL = "";
		String title = "";
		String description = "";
		String visibility = null;
		String resultsTitle = "";
		String resultTitle = "";
		boolean isTemplate = false;
		String sparqlTemplate = "";
		String gremlinTemplate = "";
		String sqlTemplate = "";
		List<VariableBean> dataTypes = null;
		List<TemplateVariableBean> templateVars = null;
		String[] tags = null;
		EndpointBean endpoint = null;
		String queryBuilderOutput = null;
		boolean importFromRelm = false;
		boolean manualEdit = false;
		if (params != null) {
			if (params.get("endpointURL") != null) {
				endpointURL = params.get("endpointURL")[0];
			}
			if (params.get("title") != null) {
				title = params.get("title")[0];
			}
			if (params.get("description") != null) {
				description = params.get("description")[0];
			}
			if (params.get("tags[]") != null) {
				tags = params.get("tags[]");
			}
			if (params.get("visibility") != null) {
				visibility = params.get("visibility")[0];
			}
			if (params.get("qbOutput") != null) {
				queryBuilderOutput = params.get("qbOutput")[0];
			}
			// Reads both flags from the QueryBuilder object of the builder JSON. A flag counts
			// only when its value equals the string "true", and an IOException leaves both flags
			// false.
			if (queryBuilderOutput != null) {
				try {
					JSONObject qbo = JSONObject.parse(new StringReader(
							queryBuilderOutput));
					JSONObject qb = (JSONObject) qbo.get("QueryBuilder");
					importFromRelm = qb != null && "true".equals((qb.get("importFromRelm"))) ;
					manualEdit = qb != null && "true".equals((qb.get(QueryBuilderConstants.manualEdit))) ;
				} catch (IOException e) {
				}
			} else {
				// With no builder output at all, the request is treated as a manual edit.
				manualEdit = true;
			}
			if (endpointURL != ""){
				// The endpoint is found by the numeric last path segment of endpointURL;
				// urlToIndex gives -1 when that segment is not a number.
				endpoint = model.getEndpoint(urlToIndex(endpointURL));
			}
			
			// a manual edit needs an endpoint, and admin rights when the endpoint restricts query editing;
			// an import of query text from RELM needs admin rights when the endpoint restricts query editing
			
			if ( manualEdit ) {
				// A manual edit needs an endpoint. Example with a metamodel manager: no qbOutput
				// sets manualEdit true, no endpoint turns it back to false, and the builder branch
				// below then throws InfoInsufficientException because qbOutput is missing.
				if (endpoint == null) {
					manualEdit = false;
				} else {
					// The caller counts as admin when AppConfiguration lists the caller's URL as
					// an admin or the account is in the JazzAdmins role.
					boolean userIsAdmin = 
							com.ibm.team.integration.reporting.common.configs.AppConfiguration.getInstance().isAdminUser(userAccount.getUserURL()) 
							|| userAccount.isUserInRole("JazzAdmins");
					manualEdit = endpoint.isQueryEditRestricted() ? userIsAdmin : true;
				}
			}
			
			// The same admin test gates the import flag, but only when the endpoint restricts
			// query editing.
			if ( importFromRelm && endpoint != null && endpoint.isQueryEditRestricted() ) {
				importFromRelm = 
						com.ibm.team.integration.reporting.common.configs.AppConfiguration.getInstance().isAdminUser(userAccount.getUserURL()) 
						|| userAccount.isUserInRole("JazzAdmins");
			}
			
			// Builder mode is chosen only when neither flag survived the checks above and a
			// metamodel manager is present. Otherwise the form's query texts are read.
			if (!importFromRelm && !manualEdit && metamodelManager != null) {
				// The query was created via query builder, the query is created from the JSON result
				if (params.get("qbOutput") == null) {
					throw new InfoInsufficientException("Query_AddQuery_EndpointMissingOrQuery");
				}
				queryBuilderOutput = params.get("qbOutput")[0];
			} else {
				// Otherwise, this query object will be saved with the values passed from the query save form
				if (params.get("query") != null) {
					sparqlQuery = params.get("query")[0];
				}
				if (params.get("gremlinQuery") != null) {
					gremlinQuery = params.get("gremlinQuery")[0];
				}
				if (params.get("sqlQuery") != null) {
					sqlQuery = params.get("sqlQuery")[0];
				}
				if (params.get("resultsLabel") != null) {
					resultsTitle = params.get("resultsLabel")[0];
				}
				if (params.get("resultLabel") != null) {
					resultTitle = params.get("resultLabel")[0];
				}
				if (params.get("isTemplated") != null) {
					// Any isTemplated parameter marks the query as a template, whatever its value.
					isTemplate = true;
				}
				if (isTemplate) {
					// For templates the texts move into the template fields and the plain query
					// fields become null, so the bean holds templates and no runnable text.
					sparqlTemplate = sparqlQuery;
					sparqlQuery = null;
					gremlinTemplate = gremlinQuery;
					gremlinQuery = null;
					sqlTemplate = sqlQuery;
					sqlQuery = null;
				}
			}
			// Variable types and template variables are collected only for manual edits or when
			// there is no metamodel manager.
			if (manualEdit || metamodelManager == null) {
				// On a refresh, variables are read again from the query text of the endpoint's
				// kind. For a template that text is null here, so getDatatypes returns an empty
				// list. An endpoint of none of the three kinds raises IllegalStateException.
				if(isForRefreshVariable){
					String queryString;
					if (DataSourceTypeRegistry.isSparqlLqeDataSource(endpoint))
						queryString = sparqlQuery;
					else if (DataSourceTypeRegistry.isGremlinLqeDataSource(endpoint))
						queryString = gremlinQuery;
					else if (DataSourceTypeRegistry.isSqlDwDataSource(endpoint))
						queryString = sqlQuery;
					else
						throw new IllegalStateException();
						
					dataTypes = getDatatypes(queryString, params, endpoint);
				} else {
					// Without a refresh, the types come only from the name-i, type-i and label-i
					// form fields.
					dataTypes = getDatatypes(params);
				}
				templateVars = getTemplateVariables(params);
			}
			// When existing builder output refers to a domain and query text was edited, the
			// builder JSON is rebuilt from that text so both stay consistent. The old output is
			// kept if the parser returns null or an empty string.
			if (manualEdit && endpoint != null && queryBuilderOutput != null) {
				if (queryBuilderOutput.indexOf(QueryBuilderConstants.domain) != -1 && params.get("queryString") != null) {
					// Query text edited in user mode. Recompute the query builder output to reflect these changes.
					String manualQuery = params.get("queryString")[0];
					String computedQueryBuilderOutput = computeQueryBuilderOutputForManualMode(manualQuery, DataSourceTypeRegistry.isSqlDwDataSource(endpoint), queryBuilderOutput);
					if (computedQueryBuilderOutput != null && computedQueryBuilderOutput.length() > 0) {
						queryBuilderOutput = computedQueryBuilderOutput;
					}
					// The edited text fills the template field of the endpoint's kind only when
					// that field is still empty. isTemplate is set to true even if none of the
					// three kinds matched.
					if (manualEdit && !manualQuery.isEmpty()) {
						// Set the query template attribute from the manual query when it is not set yet.
						if (DataSourceTypeRegistry.isSparqlLqeDataSource(endpoint)) {
							if (sparqlTemplate.isEmpty()) {
								sparqlTemplate = manualQuery; 
							}
						}
						else if (DataSourceTypeRegistry.isGremlinLqeDataSource(endpoint)) {
							if (gremlinTemplate.isEmpty()) {
								gremlinTemplate = manualQuery; 
							}
						}
						else if (DataSourceTypeRegistry.isSqlDwDataSource(endpoint)) {
							if (sqlTemplate.isEmpty()) {
								sqlTemplate = manualQuery; 
							}
						}
						isTemplate = true; 
					}
				}
			}
		}	
		QueryBean bean = null;		
		if (!manualEdit && metamodelManager != null) {
			// The builder-mode bean gets no query text from the form;
			// updateFromReportBuilderOutput below fills the bean from the builder JSON.
			bean = new QueryBean(null, endpoint, index, title, description, creatorURL, queryBuilderOutput);
			String manualQuery = null;
			if (params.get("queryString") != null) {
				manualQuery = params.get("queryString")[0];
				// For an import, the text counts as a template as soon as it contains any
				// StringTemplate parameter name. A parse failure is rethrown as
				// SparqlParseException.
				if (importFromRelm) {
					// If the query contains parameters we need to mark the query as template
					Set<String>queryParams = null;
					try {
						queryParams = SparqlQueryParameters.parseQueryParameterNames(manualQuery);
					} catch (STParseException e) {
						throw new SparqlParseException("AddQuery_CatchExceptionWhenValidateSparql", e);
					}
					if (queryParams.size() > 0) {
						isTemplate = true;
					}
				}
			} else if (importFromRelm) {
				// This is a manual query import from RELM
				manualQuery = isTemplate ? sparqlTemplate : sparqlQuery;
			}			
			bean.setQueryBuilderOutput(queryBuilderOutput);
			if (importFromRelm) {
				// Imports pass the query text and template flag along; the plain builder path
				// passes null and false.
				bean.updateFromReportBuilderOutputForRelmQuery(metamodelManager, locale, userAccount, filters, manualQuery, isTemplate);
			} else {
				bean.updateFromReportBuilderOutput(metamodelManager, locale, userAccount, filters, null, false);
			}
		} else {
			// The manual-mode bean takes every text and template field. If builder output exists
			// and a metamodel manager is available, it is also updated from that output with the
			// last argument true.
			bean = new QueryBean(sparqlQuery, gremlinQuery, sqlQuery, endpoint, index, title, description, creatorURL, dataTypes, resultsTitle, resultTitle, isTemplate, sparqlTemplate, gremlinTemplate, sqlTemplate, templateVars);
			if (queryBuilderOutput != null) {
				bean.setQueryBuilderOutput(queryBuilderOutput);			
				if (metamodelManager != null) {
					bean.updateFromReportBuilderOutput(metamodelManager, locale, userAccount, filters, null, true);
				}
			}
		}
		// Visibility is set only when the form sends one, so otherwise the bean keeps the value
		// its constructor gave it.
		if(visibility != null){
			bean.setVisibility(visibility);
		}
		
		// Tags are copied in request order into a new list.
		if (tags != null) {
			List<String> tagList = new ArrayList<String>();
			for(int i = 0; i< tags.length; i++) {
				tagList.add(tags[i]);
			}
			bean.setTags(tagList);
			return bean;
		}
		return bean;
	}
	
	
	/**
	 * Builds an endpoint bean from the admin form. Flags such as appendMBox, restrictQueryEditing,
	 * oauthEnabled, configurationAware and archived are true whenever the parameter is present,
	 * whatever its value. URL and credential values are trimmed, and absent values stay "".
	 */
	public static EndpointBean paramToEndpointBean(Map<String,String[]> params, int index, String ownerURL) {
		String endpointURL ="";
		String title ="";
		String description ="";
		boolean oauthEnabled = false;
		String oAuth_consumer_key = "" ;
		String oAuth_consumer_secret = "" ;
		
		String authTypeOption = "";
		String serviceDiscoveryURL = "";
		
		String authServerUrl = "";
		String oauthClientID = "" ;
		String oauthClientSecret = "" ;
		
		String oAuth_provider_request_token_URL = "";
		String oAuth_provider_user_authorization_URL = "";
		String oAuth_provider_access_token_URL = "";
		String jauthCheckAuthUrl = "";
		
		String dataSourceType = "";
		String dataSourcePassword = "";
		String databaseVendorName = "";
		String databaseSchemaPrefix = "";
		
		boolean configurationAware = false;
				
		boolean projectAccessControl = false;
		// The appendMBox checkbox turns on project access control.
		if (params !=null && (params.get("appendMBox") != null)) {
			projectAccessControl = true;
		}
		
		// Query Builder's manual edit restrictions.
		boolean restrictQueryEditing = false;
		// Turns on the query-edit restriction that paramToQueryBean checks before allowing manual
		// edits or imports.
		if (params !=null && (params.get("restrictQueryEditing") != null)) {
			restrictQueryEditing = true;
		}
		
		if (params !=null) {
			if (params.get("endpointURL") != null) {
				endpointURL = params.get("endpointURL")[0].trim();
			}
			if (params.get("title") != null) {
				title = params.get("title")[0];
			}
			if (params.get("description") != null) {
				description = params.get("description")[0];
			}
			if (params.get("oauthEnabled") != null) {
				oauthEnabled = true;
			}
			if (params.get("oauth.consumer.key") != null) {
				oAuth_consumer_key = params.get("oauth.consumer.key")[0].trim();
			}
			if (params.get("oauth.consumer.secret") != null) {
				oAuth_consumer_secret = params.get("oauth.consumer.secret")[0].trim();
			}
			if (params.get("authenticationType") != null) {
				String[] options = params.get("authenticationType");
				authTypeOption = options[0];
			}
			if (params.get("oauth.discovery.url") != null) {
				serviceDiscoveryURL = params.get("oauth.discovery.url")[0].trim();
			}
			if (params.get("jsa.auth.server.url") != null) {
				authServerUrl = params.get("jsa.auth.server.url")[0].trim();
			}
			if (params.get("jsa.client.key") != null) {
				oauthClientID = params.get("jsa.client.key")[0].trim();
			}
			if (params.get("jsa.client.secret") != null) {
				oauthClientSecret = params.get("jsa.client.secret")[0].trim();
			}
			if (params.get("dataSourceType") != null) {
				dataSourceType = params.get("dataSourceType")[0].trim();
			}
			if (params.get("dataSourcePassword") != null) {
				dataSourcePassword = params.get("dataSourcePassword")[0].trim();
			}
			if (params.get("databaseVendorName") != null) {
				databaseVendorName = params.get("databaseVendorName")[0].trim();
			}
			if (params.get("databaseSchemaPrefix") != null) {
				databaseSchemaPrefix = params.get("databaseSchemaPrefix")[0].trim();
			}
			if (params.get("configurationAware") != null) {
				configurationAware = true;
			}			
			if (params.get("oauth.provider.request.token.url") != null) {
				oAuth_provider_request_token_URL = params.get("oauth.provider.request.token.url")[0].trim();
			}
			if (params.get("oauth.provider.user.authorization.url") != null) {
				oAuth_provider_user_authorization_URL = params.get("oauth.provider.user.authorization.url")[0].trim();
			}
			if (params.get("oauth.provider.access.token.url") != null) {
				oAuth_provider_access_token_URL = params.get("oauth.provider.access.token.url")[0].trim();
			}
			if (params.get("oauth.provider.jauth.check.url") != null) {
				jauthCheckAuthUrl= params.get("oauth.provider.jauth.check.url")[0].trim();
			}
		}
		EndpointBean bean = null;		
		bean = new EndpointBean(endpointURL, index, title, description, ownerURL, dataSourceType, oauthEnabled);
		bean.setProjectAccessControlEnabled(projectAccessControl);
		bean.setQueryEditRestricted(restrictQueryEditing);
		// Password, database vendor and schema prefix are set only when non-empty, so the bean
		// keeps its own defaults otherwise.
		if(dataSourcePassword != null && dataSourcePassword.length() > 0){
			bean.setDataSourcePassword(dataSourcePassword);			
		}

		if(databaseVendorName != null && databaseVendorName.length() > 0) {
			bean.setDatabaseVendorName(databaseVendorName);
		}

		if(databaseSchemaPrefix != null && databaseSchemaPrefix.length() > 0) {
			bean.setDatabaseSchemaPrefix(databaseSchemaPrefix);
		}
		
		bean.setConfigurationAware(configurationAware);
		
		// Authentication details apply only when oauthEnabled is present. "authtype.jts" sets the
		// consumer key, secret and discovery URL. "authtype.oauth" sets the consumer key and
		// secret, the three provider URLs and the jauth check URL. Any other type only records the
		// type string.
		if (oauthEnabled) {
			bean.setAuthType(authTypeOption);
			if ("authtype.jts".equals(authTypeOption)) {

				bean.setOauthConsumerProperties(oAuth_consumer_key, oAuth_consumer_secret);
				bean.setServiceDiscoveryURL(serviceDiscoveryURL);
				
			} else if ("authtype.oauth".equals(authTypeOption)) {
				bean.setOauthConsumerProperties(oAuth_consumer_key, oAuth_consumer_secret);							
				bean.setOauthProviderProperties(oAuth_provider_request_token_URL, oAuth_provider_user_authorization_URL, oAuth_provider_access_token_URL);
				bean.setJauthCheckAuthUrl(jauthCheckAuthUrl);
			}
		}
		
		
		boolean archived = false;
		if (params !=null) {
			if(params.get("archived") != null){
				archived = true;
			}
		}
		bean.setArchived(archived);

		return bean;
	}
	
	/**
	 * Missing title or description become "", and the owner URL is passed through unchanged.
	 */
	public static ServiceBean paramToServiceBean(Map<String,String[]> params, String ownerURL) {
		String title = "";
		String description = "";

		if (params != null) {
			if (params.get("title") != null) {
				title = params.get("title")[0];
			}
			if (params.get("description") != null) {
				description = params.get("description")[0];
			}
		}
		
		return new ServiceBean(title, description, ownerURL);
	}
	
	/**
	 * Reads every parameter entry. Each contributor value is added, title, description and
	 * parentfolder use the first value, and other keys are ignored. Returns null when params is
	 * null; folder name and URL are passed as "".
	 */
	public static FolderBean paramToFolderBean(Map<String, String[]> params, int index, String userURL) throws ParseException, IOException {
		String title = "";
		String description = "";
		List<String> contributors = new ArrayList<String>();
		String folderName = "";
		String folderURL = "";
		String parentFolder = "";
		
		FolderBean bean = null;
		
		if (params != null) {
			
			for(Map.Entry<String, String[]> entry : params.entrySet()) {
					String key = entry.getKey();
					String[] value = entry.getValue();
					if ("title".equals(key)) {
						title = value[0];
					} else if ("description".equals(key)) {
						description = value[0];
					} else if ("contributor".equals(key)) {
						//contributors
						for(String owner : value) {
							contributors.add(owner);
						}
					} else if ("parentfolder".equals(key)) {
						parentFolder = value[0];
					} 
				}
		
			bean = new FolderBean(title, description, userURL,
					folderName, folderURL, parentFolder, contributors);
			bean.setIndex(index);
		}
			
		return bean;
	}
	
	/**
	 * Builds an active, private schedule from the form. Returns null when params is null. A
	 * non-numeric report value throws NumberFormatException from Integer.parseInt.
	 */
	public static ScheduleBean paramToScheduleBean(Map<String, String[]> params, int index, String userURL) throws ParseException, IOException {
		String title = "";
		String description = "";
		List<String> contributors = new ArrayList<String>();
		ExportDataBean exportData = new ExportDataBean();
		List<String> tags = new ArrayList<String>();
		
		String frequency = "";
		String startDate = "";
		String endDate = "";
		List<String> daysOfWeek = new ArrayList<String>();
		String cronExpression = "";
		JSONObject exportDataConfigurationJO = new JSONObject();
		String notifyUsers = "";
		ScheduleBean bean = null;
		
		if (params != null) {
				
			for(Map.Entry<String, String[]> entry : params.entrySet()) {
					String key = entry.getKey();
					String[] value = entry.getValue();
					if ("title".equals(key)){
						title = value[0];
					} else if ("description".equals(key)) {
						description = value[0];
					} else if ("report".equals(key)) {
						exportData.setReportIdentifier(Integer.parseInt(value[0]));
					} else if ("contributor".equals(key)) {
						for(String owner : value) {
							contributors.add(owner);
						}
					} else if ("tags".equals(key)) {
						for(String tag : value) {
							tags.add(tag);
						}
					} else if ("frequency".equals(key)) {
						frequency = value[0];
					} else if ("startDate".equals(key)) {
						startDate = value[0];
					} else if ("endDate".equals(key)) {
						endDate = value[0];
					} else if ("daysOfWeek".equals(key)) {
						for(String dayOfWeek : value) {
							daysOfWeek.add(dayOfWeek);
						}
					} else if ("notifyUsers".equals(key)) {
						notifyUsers = value[0];
					} 
					//export data configuration
					else if ("limit".equals(key) || "templateFormat".equals(key) 
							|| "outputFormat".equals(key) || "excel".equals(key)
							|| "displayFilter".equals(key) || "FontSize".equals(key)
							|| "Orientation".equals(key) || "PaperSize".equals(key))
					{
						// Each outputFormat value is wrapped in double quotes so the list's
						// toString is a JSON array. For example values pdf and csv give ["pdf",
						// "csv"], which is parsed back into a JSONArray.
						if ("outputFormat".equals(key)) {
							ArrayList<String> valueList = new ArrayList<String>();
							for(String val : value) {
								valueList.add("\""+val+"\"");
							}	
							exportDataConfigurationJO.put(key, JSONArray.parse(new StringReader(valueList.toString())));
							
						} else if ("displayFilter".equals(key)) {
							for(String val : value) {
								// Display filters go straight to the export bean and are not part
								// of the configuration JSON.
								exportData.addDisplayFilter(val);
							}	
						} else {
							// The other configuration keys keep only their first value, stored as
							// a string.
							exportDataConfigurationJO.put(key, value[0]);
						}
					}
				}
			
			ArrayList<ExportDataBean> exportDatas = new ArrayList<ExportDataBean>();
			// Export data is attached only when at least one configuration key was sent; display
			// filters alone do not create an export entry.
			if(!exportDataConfigurationJO.keySet().isEmpty()) {
				exportData.setConfiguration(exportDataConfigurationJO.toString());
				addFilterstoExportData(exportData, params);
				exportDatas.add(exportData);
			}
			
			// build the cron expression from the frequency, start date and days of week
			cronExpression = CronExpressionBuilder.getCronExpression(frequency, ScheduleUtils.parseJSDate(startDate), StringUtils.getCommaSeparatedValue(daysOfWeek));
			
			// An empty or null end date becomes null rather than being formatted. The status is
			// always ACTIVE and the visibility always private.
			bean = new ScheduleBean(title, description, userURL, tags, contributors, exportDatas, frequency,
					ScheduleUtils.getMSTZFormattedDate(startDate), StringUtils.isNullOrEmpty(endDate) ? null : ScheduleUtils.getMSTZFormattedDate(endDate), daysOfWeek, cronExpression, notifyUsers);
			bean.setStatus(ScheduleBean.SCHEDULE_STATUS.ACTIVE.toString());
			bean.setIndex(index);
			bean.setVisibility("private");
		}
		
		return bean;
	}
	
	/**
	 * Flattens the pName/pVal pairs and the configuration context into "name=value" strings, one
	 * per value, so {a:[1,2]} gives "a=1" and "a=2". Order follows HashMap iteration, not the
	 * request.
	 */
	private static void addFilterstoExportData(ExportDataBean exportData, Map<String, String[]> params) {
		
		Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		
		try {
			map.putAll(getRuntimeVarsFromParameterMap(params, false, true));
		} catch (SPARQLRuntimeException e) {
			// When the name and value counts differ, the stack trace is printed and an empty
			// filter list is still set.
			e.printStackTrace();
		}
		
		ArrayList<String> filters = new ArrayList<String>();
		
		for(Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {
			String filterKey = entry.getKey();
			ArrayList<String> filterValues = entry.getValue();
		
		    for(String filterValue : filterValues) {
		    	filters.add(filterKey +"="+filterValue);
		    }
		}
		
		exportData.setFilters(filters);
	}
	
	public static ExportResultBean paramToExportResultBean(Map<String, String[]> parameters, int index, String userURL) {
		return null;
	}
	
	/**
	 * Returns the default value of each template variable that has a non-empty default; variables
	 * with no default are left out of the map. Each default is checked against its declared data
	 * type first, and the first mismatch throws InvalidDataTypeException. Non-template beans give
	 * an empty map.
	 */
	public static Map<String, Object> getDefaultTemplatevarMap(QueryBean tempBean) throws InvalidDataTypeException{
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		if (tempBean.isTemplate()) {
			List<TemplateVariableBean> templateVars = tempBean.getTemplateVariables();
			if (templateVars != null) {
				for(TemplateVariableBean tempVarBean : templateVars){
					String defaultVal = tempVarBean.getDefaultValue();
					String varDataType = tempVarBean.getDataType();
					
					if(defaultVal != null && defaultVal.length() > 0){
						StringTemplateDataType.validateDataTypeWithVal(tempVarBean.getName(), defaultVal, varDataType);
						attributesMap.put(tempVarBean.getName(), tempVarBean.getDefaultValue());
					}
				}
			}
		}
		return attributesMap;
	}
	
	/**
	 * Computes the datatypes of the query's variables, keeping the types and labels of matching
	 * variables given in the parameters.
	 */
	private static List<VariableBean> getDatatypes(String queryString, Map<String,String[]> parameters, EndpointBean endpoint) throws SparqlParseException, GremlinParseException, InfoInsufficientException {
		// The query decides which variables exist and their order; the form only supplies types
		// and labels.
		List<String> varsFromQueryString = getVarsFromQueryString(queryString, endpoint);
		List<VariableBean> newVarList = new ArrayList<VariableBean>();
		
		if (varsFromQueryString != null){
			List<VariableBean> currentVariables = getDatatypes(parameters);
			
			// The position stored in each bean is the variable's index in the query. Names match
			// ignoring case and the first match wins, but the query's spelling is kept. For
			// example query vars [Title, id] with form name-0=title keep title's type and label
			// for Title, and id gets the default XSD type and an empty label.
			int i=0;
			for (String varName : varsFromQueryString){
				VariableBean foundVar = null;
				for (VariableBean curVar : currentVariables){
					if(varName.equalsIgnoreCase(curVar.getName())) {
						foundVar = curVar;
						break;
					}
				}
				
				if (foundVar != null)
					newVarList.add(	new VariableBean(varName, foundVar.getType(), foundVar.getLabel(), i));
				else
					newVarList.add(	new VariableBean(varName, XSDTypeMap.getInstance().getDefaultTypeName(), "", i));
				i++;
			}						
		}
		return newVarList;
	}
	
	private static List<VariableBean> getDatatypes(Map<String, String[]> parameters)
	{
		List<VariableBean> typeList = new LinkedList<VariableBean>();
		// Reads name-0, name-1 and so on up to the first missing index. An index without type-i is
		// skipped but still counts, so stored positions can have gaps. label-i must be present
		// whenever type-i is.
		for(int i = 0; parameters.containsKey("name-" + i); i++){
			if(parameters.containsKey("type-" + i)){
				String name = parameters.get("name-" + i)[0];
				String type = parameters.get("type-" + i)[0];
				String label = parameters.get("label-" + i)[0];
			   	VariableBean dt = new VariableBean(name, type, label, i);
				typeList.add(dt);
			}
		}
		return typeList;
	}
	
	private static List<TemplateVariableBean> getTemplateVariables(Map<String, String[]> parameters)
	{
		List<TemplateVariableBean> templateVarList = new LinkedList<TemplateVariableBean>();
		// Same scan for template variables, stopping at the first missing templateVarName-i. Any
		// index with a default must also carry templateVarType-i and templateVarDesc-i.
		for(int i = 0; parameters.containsKey("templateVarName-" + i); i++){
			if(parameters.containsKey("templateVarDefault-" + i)){
				String name = parameters.get("templateVarName-" + i)[0];
				String defaultVal = parameters.get("templateVarDefault-" + i)[0];
				String typeVal = parameters.get("templateVarType-" + i)[0];
				String description = parameters.get("templateVarDesc-" + i)[0];
				
			   	TemplateVariableBean tv = new TemplateVariableBean(name, description, typeVal, defaultVal);
				templateVarList.add(tv);
			}
		}
		return templateVarList;
	}
	
	
	public static Query createQuery(String queryString) throws SparqlParseException,  InfoInsufficientException {
		// Logs parse errors by default.
		return createQuery(queryString, true);
	}
	
	public static Query createQuery(String queryString, boolean logError) throws SparqlParseException,  InfoInsufficientException {
		// Null or empty text is refused with InfoInsufficientException, logged at info level.
		if (queryString == null || queryString.length() ==0){
			InfoInsufficientException ie = new InfoInsufficientException("Query_AddQuery_EndpointMissingOrQuery");
			logger.info(ie.getMessage());
			throw ie;
		}

		try {
			return QueryFactory.create(queryString);
		} catch (QueryException e ){
			SparqlParseException spe = new SparqlParseException("AddQuery_CatchExceptionWhenValidateSparql", e, e.getClass().getName(), e.getMessage());
			if (logError) {
				logger.error(spe.getMessage(), spe.getCause());
				logger.error("The query that caused the exception is:\n" + queryString);
			}
			throw spe;
		}
	}
	


	/**
	 * Parses the last path segment as an int and returns -1 when it is not a number, so the
	 * declared NumberFormatException never escapes. String.split drops trailing empty strings, so
	 * ".../endpoint/12/" still gives 12.
	 */
	public static int urlToIndex(String url) throws NumberFormatException{
		String[] parts = url.split("/");
		try {
		return Integer.parseInt(parts[parts.length -1]);
		}  catch (NumberFormatException e) {
			return -1;
		}
	}
	
	public static String indexToQueryUrl(int index){
		// The app URL is joined directly with the kind segment and the index, for example appURL +
		// "query/5". Whatever form the configured app URL has decides the final URL.
		return  AppConfiguration.getInstance().getAppURL() + "query" + "/" + index;
	}
	
	public static String indexToEndpointUrl(int index){
		return  AppConfiguration.getInstance().getAppURL() + "endpoint" + "/" + index;
	}
	
	public static String indexToScheduleUrl(int index){
		return  AppConfiguration.getInstance().getAppURL() + "schedule" + "/" + index;
	}
	
	public static String indexToFolderUrl(int index){
		return  AppConfiguration.getInstance().getAppURL() + "folder" + "/" + index;
	}
	
	public static String indexToExportDataUrl(int index){
		return  AppConfiguration.getInstance().getAppURL() + "exportdata" + "/" + index;
	}
	
	public static String indexToExportResultUrl(int index){
		return  AppConfiguration.getInstance().getAppURL() + "exportResult" + "/" + index;
	}
	
	public static String indexToReportUrl(int index){
		// Reports are addressed by a "#view=" fragment on the reports page instead of a path
		// segment.
		return  AppConfiguration.getInstance().getAppURL() + "reports" + "#view=" + index ;
	}
	
	public static String getMySchedulesPageUrl(){
		return  AppConfiguration.getInstance().getAppURL() + "reports" + "#mine/schedules" ;
	}
	
	public static String getMyResultsPageUrl(){
		return  AppConfiguration.getInstance().getAppURL() + "reports" + "#mine/results" ;
	}

	/**
	 * Extract the absolute URL from a LQE authentication Link.
	 * 
	 * @param originalLink
	 *            A link of the form "&lt;url&gt;; ..."
	 * @return A normalized absolute URL if available, otherwise the original
	 *         link.
	 */
	public static String parseLQEAuthLink(String originalLink) {
		logger.debug(SGSMessages.getString(SGSMessages.ResultBaseService_parse_lqe_authLink, new String[] {originalLink}));
		int i = originalLink.indexOf(';');
		if (i > 0) {
			String link = originalLink.substring(0, i);
			i = link.indexOf('<');
			if (i >= 0) {
				link = link.substring(i + 1);
			}

			i= link.indexOf('>');
			if (i > 0) {
				link = link.substring(0, i);
				if (HttpUtil.validateAbsoluteURL(link)) {
					logger.debug(SGSMessages.getString(SGSMessages.ResultBaseService_obtain_lqe_authLink, new String[] {link}));
					return link;
				}
			}
		}
		return originalLink;
	}
	
	public static List<String> getVarsFromQueryString(String queryString, EndpointBean endpoint, boolean isTemplated) 
			throws SparqlParseException, GremlinParseException, InfoInsufficientException, STParseException
	{	
		Set<String>queryParams = null;
		try {
			// Collects the StringTemplate parameter names used in the text; a parse failure is
			// reported as SparqlParseException.
			queryParams = SparqlQueryParameters.parseQueryParameterNames(queryString);
		} catch (STParseException e) {
			throw new SparqlParseException("AddQuery_CatchExceptionWhenValidateSparql", e);
		}
		
		String updatedQuery = null;
		Map<String, Object> templateVarMap = new HashMap<String, Object>();
		if (queryParams.size() > 0) {
			for (String queryParam:queryParams) {
				// Supply a fictitious, but valid atribute value so that the query can be parsed properly.
				templateVarMap.put(queryParam, "''"); 
			}
			// Each parameter is filled with '' so the query can be parsed. Only the variable names
			// are needed, not real values.
			updatedQuery = StringtemplateUtil.getTemplateString(queryString, templateVarMap);
		} else {
			updatedQuery = queryString;
		}
		return getVarsFromQueryString(updatedQuery, endpoint);
	}
	
	
	public static List<String> getVarsFromQueryString(String queryString, EndpointBean endpoint) 
			throws SparqlParseException, GremlinParseException, InfoInsufficientException
	{	
		List<String> varsFromQueryString = null;
		
		// Returns null for null or empty text or a null endpoint. Any endpoint that is neither
		// SPARQL nor Gremlin is handled as SQL.
		if(queryString != null && queryString.length() > 0 && endpoint != null){
			
			if (DataSourceTypeRegistry.isSparqlLqeDataSource(endpoint)) {
				varsFromQueryString = getVariablesFromSPARQLQuery(queryString);
			} else if (DataSourceTypeRegistry.isGremlinLqeDataSource(endpoint)) {
				varsFromQueryString = getVariablesFromGremlinQuery(queryString);
			} else {
				String[] queryStringUpdate = DbUtils.updateQueryForValidation(queryString);
				// DbUtils may return a rewritten query for validation; its first element is used,
				// otherwise the text as given.
				String qString = queryStringUpdate == null ? queryString : queryStringUpdate[0];
				varsFromQueryString = DbUtils.getVariablesFromSQLQuery(qString, endpoint);
			}
		}
		
		return varsFromQueryString;
	}

	private static List<String> getVariablesFromSPARQLQuery(String queryString) throws SparqlParseException, InfoInsufficientException {
		Query query = createQuery(queryString);
		// The result variables come from Jena's parse of the SELECT; createQuery logs and throws
		// if the text does not parse.
		return query.getResultVars();
	}

	private static List<String> getVariablesFromGremlinQuery(String queryString) throws GremlinParseException, InfoInsufficientException {
		// Only the last select( call counts, up to the first ')' after it. Tokens are split on
		// commas and trimmed, and one leading and one trailing quote are removed. For example
		// .as('a').select('a', "b") gives [a, b]. With no select( or no ')', an empty immutable
		// list is returned.
		int start = queryString.lastIndexOf("select(");
		if (start == -1) {
			return Collections.emptyList();
		}
		queryString = queryString.substring(start + "select(".length());
		int end = queryString.indexOf(")");
		if (end==-1) {
			return Collections.emptyList();
		}
		String[] tokens = queryString.substring(0, end).split(",");
		List<String> variables = new ArrayList<String>(tokens.length);
		for (String t : tokens) {
			t = t.trim();
			if (t.startsWith("\"") || t.startsWith("'")) {
				t = t.substring(1);
			}
			if (t.endsWith("\"") || t.endsWith("'")) {
				t = t.substring(0, t.length() - 1);
			}
			variables.add(t);
		}
		return variables;
	}

	/**
	 * Checks whether or not the user can create admin resources. Can send a 403 response 
	 * if the user does not have permission to create the resource.
	 * @param userURL
	 * @param request
	 * @param response
	 * @return true if can create, false otherwise.
	 * @throws IOException
	 */
	public static boolean checkCanCreateAdminResource(String userURL, HttpServletRequest request, HttpServletResponse response) throws IOException {		
		// Only the ReportManager and JazzAdmins roles may create admin resources.
		boolean canCreate = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
		if ((!canCreate)  && request != null && response != null) {
			// add CSRF_KEY header for CSRF feature to work
			String clientMsg = SGSMessages.getClientString("WebUI_Resource_No_Create_Permission", request);
			// The refusal carries a fresh CSRF nonce header, the URL-encoded localized message in
			// the errMsg header, and status 403. Callers must still stop on a false result,
			// because no exception is thrown.
			response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
			response.setHeader("errMsg", encodeURIComponent(clientMsg));
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
		return canCreate;
	}
	
	
	/**
	 * Checks whether or not the user can create resources. Can send a 403 response 
	 * if the user does not have permission to create the resource.
	 * @param request
	 * @param response
	 * @return true if can create, false otherwise.
	 * @throws IOException
	 */
	public static boolean checkCanCreateResource(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Allowed by default; only a request whose account is a guest is refused, and a request
		// with no account is allowed.
		boolean canCreate = true;
		// guest users cannot create resources
		UserAccountBean jtsAccount = HttpUtil.getUserAccountFromRequest(request);
		if(jtsAccount != null){
			canCreate = !(jtsAccount.isGuestUser());
		}
		if (!canCreate && request != null && response != null) {
			// add CSRF_KEY header for CSRF feature to work
			String clientMsg = SGSMessages.getClientString("WebUI_Resource_No_Create_Permission", request);
			response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
			response.setHeader("errMsg", encodeURIComponent(clientMsg));
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
		return canCreate;
	}
	
	/**
	 * Checks whether or not the current user has permission to edit or delete a resource. Can send a 403 response 
	 * if the user does not have permission to modify this resource.
	 * @param userURL
	 * @param resource
	 * @param request
	 * @param response
	 * @return true if the resource can be modified, false otherwise.
	 */
	public static boolean checkModifiableResource(String userURL, ResourceBean resource, HttpServletRequest request, HttpServletResponse response) throws IOException{
		return checkModifiableResource(userURL, resource, request, response, false); 
	}
	
	/**
	 * Checks whether or not the current user has permission to edit or delete a resource. Can send a 403 response 
	 * if the user does not have permission to modify this resource.
	 * @param userURL
	 * @param resource
	 * @param request
	 * @param response
	 * @param isDelete whether or not this is a delete operation.
	 * @return true if the resource can be modified, false otherwise.
	 */
	public static boolean checkModifiableResource(String userURL, ResourceBean resource, HttpServletRequest request, HttpServletResponse response, boolean isDelete) throws IOException{
		boolean modifiable = false;
		
		// The decision order is: functional-user reports, then admin or owner, then endpoint rule,
		// then contributors, then the guest override, then the 403 response.
		String resourceOwner = resource.getCreator();
		
		// reports owned by the functional user are not modifiable, unless they are being deleted
		if (UserAccountBean.FUNCTIONAL_USER_URL.equals(resourceOwner)) {
			if (!isDelete && (resource instanceof ReportDefinitionBean)) {
				// Functional-user reports that are not being deleted are refused with an early
				// return, so no 403 response or error header is written in this case.
				return false;
			}
		}
		
		// check if current user is 1) an admin or 2) is resource owner/creator
		boolean isAdmin = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
		boolean isOwner  = userURL != null && userURL.equals(resourceOwner);
		
		// only admins can edit endpoints
		modifiable = (resource instanceof EndpointBean) ? isAdmin :  isAdmin || isOwner;
		// 	check if current user is one of the contributors of resource
		if (!modifiable && !(resource instanceof EndpointBean)) {
			modifiable = resource.isContributor(userURL);
		}
		
		if (modifiable) {
			UserAccountBean jtsAccount = HttpUtil.getUserAccountFromRequest(request);
			// guest user can view but cannot modify resources
			if(jtsAccount != null){
				// Even an allowed user loses the right when the request's account is a guest.
				modifiable = !(jtsAccount.isGuestUser());
			}
		}

		if (!modifiable && request != null && response != null) {
            // send HTTP 403 error to alert the user
			// add CSRF_KEY header for CSRF feature to work
			String title = (resource != null) ? resource.getTitle4UI() : "";
			String clientMsg = SGSMessages.getClientString("WebUI_Resource_No_Permission", request, new Object[]{title});
			response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
			response.setHeader("errMsg", encodeURIComponent(clientMsg));
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
		
		return modifiable;
		
	}

	public static String getSparqlInParameter(HttpServletRequest req) {
		// Returns the raw first "query" request parameter, or null when it is absent.
		return req.getParameter("query");
	}

	private static String computeQueryBuilderOutputForManualMode(String manualQuery, boolean isSQL, String queryBuilderOutput) {
		// The existing builder JSON is given to the parser as context for rebuilding it from the
		// edited text; isSQL selects SQL parsing over the other query kinds.
		QueryStringParser parser = new QueryStringParser(manualQuery, isSQL, queryBuilderOutput);
		return parser.parseQueryAndRecreateQueryBuilderOutput();
	}
	
	public static String fixCustomAttributesInBuilderOutputString(String queryBuilderOutput, IMetaModelManager metamodelManager, EndpointBean dataSource) {
		// Uses the "rtc_cmx:" prefix and does not record the id mappings.
		return fixCustomAttributesInBuilderOutputString(queryBuilderOutput, metamodelManager, dataSource, "rtc_cmx:", null);
	}
	
	/*
	 * Replaces custom attribute ids unknown to the meta model by their project-qualified id.
	 * Returns the fixed output, or null if nothing was fixed.
	 */
	public static String fixCustomAttributesInBuilderOutputString(String queryBuilderOutput, IMetaModelManager metamodelManager, EndpointBean dataSource, String customAttributePrefix, Map<String, String> customAttributeIdMap) {
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		ObjectMapper mapper = null;
		JsonNode rootNode = null;		
		String fixedQueryBuilderOutputString = null;
		try {
			// Expects QueryBuilder.resultColumns and QueryBuilder.topFilterGroup.columnFilters. A
			// missing node, a failed cast or any parse error lands in the catch and yields null,
			// as does finding nothing to fix.
			parser = factory.createJsonParser(new StringReader(queryBuilderOutput));				
			mapper = new ObjectMapper(factory);
			rootNode = mapper.readTree(parser);
			ObjectNode root = (ObjectNode)rootNode;
			ObjectNode topNode = (ObjectNode)root.get("QueryBuilder");
			JsonNode columnsNode = topNode.get(QueryBuilderConstants.resultColumns);
			JsonNode filterGroupNode = topNode.get(QueryBuilderConstants.topFilterGroup);
			JsonNode filtersNode = filterGroupNode.get(QueryBuilderConstants.columnFilters);
			if (columnsNode != null && columnsNode.isArray() && filtersNode != null && filtersNode.isArray() &&
					fixRtcCustomAttributeIds(columnsNode, filtersNode, metamodelManager, dataSource, customAttributePrefix, customAttributeIdMap)) {
				// Only when at least one id was rewritten is the whole tree, modified in place,
				// serialized back.
				fixedQueryBuilderOutputString = root.toString();
			}
		} catch (Exception e) {
			// No logging
			fixedQueryBuilderOutputString = null;
		}
		return fixedQueryBuilderOutputString;
	}
	
	/*
	 * Fix custom attributes not found in the meta model by 
	 * 1. Checking if the project-qualified identifier exists
	 * 2. Updating the resultColumn and filter with the qualified id
	 * Returns true if anything is fixed
	 */
	private static boolean fixRtcCustomAttributeIds(JsonNode resultColumns, JsonNode filtersNode, IMetaModelManager metamodelManager, EndpointBean dataSource, String customAttributePrefix, Map<String, String> customAttributeMap) {
		List<Integer> customAttributeIndices = new ArrayList<Integer>();
		List<String> projectIds = new ArrayList<String>();
		// First pass: columns whose prefixed id is unknown to the metamodel are recorded by index.
		// Known properties contribute the last path segment of each of their project URLs to an
		// ordered list of unique project ids.
		for (int i=0;i<resultColumns.size();i++) {
			ObjectNode columnNode =  (ObjectNode) resultColumns.get(i).get(QueryBuilderConstants.resultColumn);
			if (columnNode != null) {
				String domainId = columnNode.get(QueryBuilderConstants.domain).textValue();
				String propertyId = columnNode.get(QueryBuilderConstants.id).textValue();
				if (propertyId != null) {
					try {
						IMetaProperty property = getMetaProperty(domainId, propertyId, metamodelManager, dataSource);
						if (property == null && propertyId.startsWith(customAttributePrefix)) {
							customAttributeIndices.add(i);
						} else if (property != null) {
							// Build list of unique project IDs
							Collection<String> projects = property.getProjects();
							if (projects != null) {
								for (String url : projects) {
									int index = url.lastIndexOf('/');
									if (index != -1) {
										String id = url.substring(index+1);
										if (!projectIds.contains(id)) {
											projectIds.add(id);
										}
									}										
								}
							}
						}
					} catch (ModelHandleException e) {
						// No logging
					}
				}
			}
		}
		boolean fixed = false;
		// If at least one custom attributed was found, check for a match among the unique project IDs  
		if (!customAttributeIndices.isEmpty() && !projectIds.isEmpty()) {
			// Look at the column nodes that contain an unknown custom attribute
			for (int i=0;i<resultColumns.size();i++) {
				ObjectNode columnNode = (ObjectNode) resultColumns.get(i).get(QueryBuilderConstants.resultColumn);
				if (customAttributeIndices.contains(i)) {
					String domainId = columnNode.get(QueryBuilderConstants.domain).textValue();
					String propertyId = columnNode.get(QueryBuilderConstants.id).textValue();
					String id = propertyId.substring(customAttributePrefix.length());
					List<String> matchedNewIds = new ArrayList<String>();
					for (String projectId : projectIds) {
						String newId = projectId + '_' + id;
						String newPropertyId = customAttributePrefix + newId;
						try  {
							IMetaProperty property = getMetaProperty(domainId, newPropertyId, metamodelManager, dataSource);
							if (property != null) {
								matchedNewIds.add(newId);
							}
						} catch (ModelHandleException e) {
						}
					}
	              	// Only recast if there is exactly one match (to avoid a mismatch)
					if (matchedNewIds.size() == 1) {
						String newId = matchedNewIds.get(0);
						if (customAttributeMap != null) {
							// The caller's map, when given, records the bare id mapped to the new
							// qualified id.
							customAttributeMap.put(id, newId);
						}
						// Update the first matching filter
						for (int j=0;j<filtersNode.size();j++) {
							ObjectNode filterNode = (ObjectNode) filtersNode.get(j).get(QueryBuilderConstants.filter);
							if (filterNode != null) {
								String propertyId2 = filterNode.get(QueryBuilderConstants.id).textValue();
								if (propertyId2 != null && propertyId2.equals(propertyId)) {
									filterNode.put(QueryBuilderConstants.id, customAttributePrefix + newId);
									break;
								}
							}
						}
						// Update the result column
						JsonNode node = columnNode.get(QueryBuilderConstants.id);
						if (node != null) {
							String value = node.textValue();
							if (value != null) {
								// Field value is the property id with an optional prefix
								String newValue = value.substring(0, value.length() - id.length()) + newId;
								columnNode.put(QueryBuilderConstants.id, newValue);
							}
						}
						fixed = true;
					}
				}
			}
		}
		return fixed;
	}
	
	protected static IMetaType getMetaType(String domainId, IMetaModelManager metaModelManager, EndpointBean dataSource) throws ModelHandleException {
		IMetaType metaType = null;
		// Only short ids with a colon after the first character are looked up; anything else gives
		// a null type.
		int colon = domainId.indexOf(":");
		if (colon > 0) {
			metaType = metaModelManager.getTypeForShortId(dataSource, domainId);						
		}
		return metaType;
	}
	
	/*
	 * Return the meta property for a domain and property id, or null
	 */
	protected static IMetaProperty getMetaProperty(String domainId, String propertyId, IMetaModelManager metaModelManager,
			EndpointBean dataSource) throws ModelHandleException {			
		IMetaType metaType = getMetaType(domainId, metaModelManager, dataSource);			
		if (metaType != null) {
			// Returns null when the domain type is unknown; otherwise the lookup is done by short
			// id with a null second argument.
			return metaType.getPropertyForShortId(propertyId, null);
		}
		return null;
	}
	
	public static String getCustomAttributePrefix(String queryString) {
		String prefix = null;
		if (queryString != null) {
			// Find the prefix used for queried custom attributes
			String url = "<http://jazz.net/xmlns/prod/jazz/rtc/ext/1.0/>";
			// Looks for the custom attribute namespace IRI written in the code and returns null
			// when it is absent or the text is null.
			int i = queryString.indexOf(url);
			if (i != -1) {
				// Go back to find the prefix's colon preceded by its current name (e.g. "cmx:")
				for (;i > 0 && queryString.charAt(i) != ':';--i) {
				}
				int endIndex = i;
				// Go back to find the prefix (e.g. "PREFIX cmx:")
				for (;i > 0 && !Character.isWhitespace(queryString.charAt(i));--i) {
				}
				// Walks back from the IRI to the nearest ':' and then back to the nearest
				// whitespace. For example "PREFIX cmx: <...>" yields "cmx:", colon included.
				prefix = queryString.substring(i+1, endIndex+1);
			}	
		}
		return prefix;
	}	
}

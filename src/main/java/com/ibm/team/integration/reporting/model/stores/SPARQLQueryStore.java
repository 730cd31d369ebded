/*
 * Builds Jena SPARQL Query and UpdateRequest objects for the gateway's stored services, endpoints,
 * queries, schedules, export data, export results, folders and report definitions by rendering
 * named StringTemplate templates. Most builders read the application URL from AppConfiguration,
 * put it in a fresh attribute map under SPARQL_GATEWAY_URL with method-specific values, render
 * through getTemplateString and pass the text to QueryFactory or UpdateFactory. Template names
 * ending in _rq are parsed as queries and names ending in _ru as updates. Calls share only the
 * inherited template store and the static logger. A missing application URL or template raises
 * ModelHandleException after an error log, except in four report lookups that return null and in
 * findEndpointFromRegistry, which never reads the URL.
 */
package com.ibm.team.integration.reporting.model.stores;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.stores.StringRender;
import com.ibm.team.integration.reporting.common.stores.TemplateStore;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.ExportDataBean;
import com.ibm.team.integration.reporting.model.beans.ExportResultBean;
import com.ibm.team.integration.reporting.model.beans.FolderBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.beans.ServiceBean;
import com.ibm.team.integration.reporting.model.constants.ServletConstants;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.log4j.Logger;

/**
 * Adds SPARQL-specific attribute sets and parsing to TemplateStore, which supplies the
 * templateStore field read by getTemplateString and the loadTemplateStore call made by the
 * constructor.
 */
public class SPARQLQueryStore extends TemplateStore {

	/**
	 * Static, so every instance writes to one logger: trace output of each rendered template, and
	 * error output just before each ModelHandleException is thrown.
	 */
	private static Logger myLogger = Logger
			.getLogger(SPARQLQueryStore.class.getName());

	/**
	 * Relative location of the template directory inside a web application; the constructor takes
	 * its directory from its argument, so callers decide whether to pass this value.
	 */
	public static final String storeDirectory = "WEB-INF/queryStore";

	/** Render the clauses of the templates */
	@Override
	public String getTemplateString(String templateName, Map<String, Object> attributesMap)
			throws ModelHandleException {

		// Looks the template up by name with the builder's map bound, so every key a builder puts
		// becomes a template attribute of that same name, e.g. SPARQL_GATEWAY_URL or listBean.
		StringTemplate resourceQuery = null;

		resourceQuery = templateStore.getInstanceOf(templateName, attributesMap);

		// A null lookup is treated as a missing template and falls through to the not-found
		// exception below, so a misspelt template name in any builder surfaces there.
		if (resourceQuery != null) {
			// Inject custom renderer for String values
			resourceQuery.registerRenderer(String.class, new StringRender());
			// Rendering happens in toString, after the renderer is registered, so String
			// attributes such as URLs, titles and filters are written through StringRender, while
			// non-String attributes such as the Integer NEXT_IDENTIFIER and the beans use their
			// own conversion.
			String r = resourceQuery.toString();
			// The whole rendered text is logged at trace level together with its template name,
			// which is the quickest way to see exactly what a builder sent to the parser.
			myLogger.trace(new StringBuilder("return template ")
					.append(templateName).append(" string, \n")
					.append(r).toString());
			return r;
		}

		// resourceQuery is null
		ModelHandleException e = new ModelHandleException(
				"SPARQLQueryStore_TemplateNotFound",
				new String[] { templateName });
		// The template name is the only argument carried under the
		// SPARQLQueryStore_TemplateNotFound key; the exception is logged here and then rethrown
		// unchanged to the builder and on to its caller.
		myLogger.error(e.getMessage());
		throw e;

	}

	/**
	 * @param storeDir - directory the query templates are loaded from
	 */
	public SPARQLQueryStore(String storeDir) {
		
		// Every builder resolves its template through getTemplateString, so each template name
		// used below, such as getResource_rq, addList_ru or getAllFoldersUser_rq, must be found in
		// the store loaded from storeDir under the group name queryStore.
		loadTemplateStore("queryStore", storeDir);
	}

	// ............Reading Operations................
	public Query getResource(String resourceIdentifier)
			throws ModelHandleException {

		// The application URL is read again on every call, not cached in this store, so a changed
		// configuration value is picked up by the next builder call.
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		// Every template here receives this URL as SPARQL_GATEWAY_URL, so without it nothing is
		// rendered and the else branch turns the gap into an exception instead.
		if (baseAppUrl != null) {

			// A fresh map per call means attributes from one builder call never leak into another
			// call or another builder.
			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add app url where the sparql gateway would be deployed
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the URL of the resource
			attributesMap.put("RESOURCE_VAR", resourceIdentifier);

			// add the query variables to return
			attributesMap.put("PRODICATE_VAR", "predicate");
			// Both *_VAR keys here hold names, not data: the template is given predicate and
			// object as its variable names, while RESOURCE_VAR above carries the caller's resource
			// identifier itself.
			attributesMap.put("OBJECT_VAR", "object");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString(
					"getResource_rq", attributesMap));
		} else {

			// The exception carries only the message key, with no arguments; it is logged at error
			// level before being thrown so the failure is visible even if a caller catches it
			// quietly.
			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * Same flow as getResource but renders getResourceByCreator_rq, also giving the template the
	 * caller's ownerURL under CREATOR and the two ownership URIs from ServletConstants to filter
	 * the results on.
	 */
	public Query getResourceByCreator(String resourceIdentifier, String ownerURL)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add app url where the sparql gateway would be deployed
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the URL of the resource
			attributesMap.put("RESOURCE_VAR", resourceIdentifier);

			// add the user to filter the results
			attributesMap.put("CREATOR", ownerURL);

			// add the application and everyone dc:creator URLs
			attributesMap.put("EVERYONE_OWNERSHIP",
					ServletConstants.EVERYONE_OWNERSHIP);
			attributesMap.put("APPLICATION_OWNERSHIP",
					ServletConstants.APPLICATION_OWNERSHIP);

			// add the query variables to return
			attributesMap.put("PRODICATE_VAR", "predicate");
			attributesMap.put("OBJECT_VAR", "object");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString(
					"getResourceByCreator_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * RESOURCE_VAR here is the fixed name resource for the result variable, whereas getResource
	 * uses the same key for the resource identifier itself; the created value is passed through
	 * exactly as the caller gives it.
	 */
	public Query getResourceByCreated(String created)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add app url where the sparql gateway would be deployed
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the created value to filter on
			attributesMap.put("CREATED", created);

			// add the query variables to return
			attributesMap.put("RESOURCE_VAR", "resource");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getResourceByCreated_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Title and type are inserted as given; any escaping or quoting of these String values is left
	 * to StringRender during rendering in getTemplateString.
	 */
	public Query getResourceByTitle(String title, String resourceType)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add app url where the sparql gateway would be deployed
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the title and type of the resource
			attributesMap.put("TITLE", title);
			attributesMap.put("RESOURCE_TYPE", resourceType);

			// add the query variables to return
			attributesMap.put("RESOURCE_VAR", "resource");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getResourceByTitle_rq", attributesMap));
			
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * The tag variable name is chosen by the caller rather than fixed here, so the caller must
	 * read the results under that same name.
	 */
	public Query getAllTags(String tagsVar) throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add app url where the sparql gateway would be deployed
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the tag variable
			attributesMap.put("TAG_VAR", tagsVar);

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getAllTags_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Same as getAllTags with a resource type added under RESOURCE_TYPE and its own template,
	 * getAllTagsForResource_rq.
	 */
	public Query getAllTagsForResource(String tagsVar, String resourceType) throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add app url where the sparql gateway would be deployed
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the tag variable and the resource type
			attributesMap.put("TAG_VAR", tagsVar);
			attributesMap.put("RESOURCE_TYPE", resourceType);

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getAllTagsForResource_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Lists endpoints for ownerURL together with the two ownership URIs; unlike getQueryList, a
	 * null ownerURL is not swapped for a marker string and is put into the map as null.
	 */
	public Query getEndpointList(String ownerURL) throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add select clause
			attributesMap.put("TITLE_VAR", "title");
			attributesMap.put("DESCRIPTION_VAR", "description");
			attributesMap.put("CREATOR_VAR", "creator");
			attributesMap.put("ENDPOINT_URL_VAR", "endpointUrl");

			// add where clause
			attributesMap.put("CREATOR", ownerURL);
			attributesMap.put("EVERYONE_OWNERSHIP",
					ServletConstants.EVERYONE_OWNERSHIP);
			attributesMap.put("APPLICATION_OWNERSHIP",
					ServletConstants.APPLICATION_OWNERSHIP);

			// archived is given as one more variable name beside the select variables;
			// getAllEndpointList passes the same name.
			attributesMap.put("ARCHIVED_VAR", "archived");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getEndpointList_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Lists queries for an owner and an optional tag, with six fixed result variable names
	 * including visibility and hasDataService.
	 */
	public Query getQueryList(String ownerURL, String tagFilter) throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add select clause
			attributesMap.put("TITLE_VAR", "title");
			attributesMap.put("DESCRIPTION_VAR", "description");
			attributesMap.put("VISIBILITY_VAR", "visibility");
			attributesMap.put("CREATOR_VAR", "creator");
			attributesMap.put("QUERY_URL_VAR", "queryUrl");
			attributesMap.put("HAS_DATASERVICE_VAR", "hasDataService");

			// add where clause
			attributesMap.put("CREATOR", ownerURL == null ? "__NOCREATOR__" : ownerURL);
			attributesMap.put("TAG_VAR", "tag");
			attributesMap.put("TAG", tagFilter == null ? "__NOTAG__" : tagFilter);
			attributesMap.put("EVERYONE_OWNERSHIP",
					ServletConstants.EVERYONE_OWNERSHIP);
			attributesMap.put("APPLICATION_OWNERSHIP",
					ServletConstants.APPLICATION_OWNERSHIP);
			
			// create the query string
			String templateString = getTemplateString("getQueryList_rq", attributesMap);
			
			// create the query object from the query string
			return QueryFactory.create(templateString);
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Counterpart of getEndpointList with no owner filter: no CREATOR or ownership attributes,
	 * same select names and archived.
	 */
	public Query getAllEndpointList() throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add select clause
			attributesMap.put("TITLE_VAR", "title");
			attributesMap.put("DESCRIPTION_VAR", "description");
			attributesMap.put("CREATOR_VAR", "creator");
			attributesMap.put("ENDPOINT_URL_VAR", "endpointUrl");

			attributesMap.put("ARCHIVED_VAR", "archived");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getAllEndpointList_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Counterpart of getQueryList with no filters: no CREATOR, TAG, TAG_VAR, VISIBILITY_VAR or
	 * ownership attributes, and its own template getAllQueryList_rq.
	 */
	public Query getAllQueryList() throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add select clause
			attributesMap.put("TITLE_VAR", "title");
			attributesMap.put("DESCRIPTION_VAR", "description");
			attributesMap.put("CREATOR_VAR", "creator");
			attributesMap.put("HAS_DATASERVICE_VAR", "hasDataService");
			attributesMap.put("QUERY_URL_VAR", "queryUrl");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getAllQueryList_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Counts resources of the given type; the template is given count as the name of the variable
	 * holding the total.
	 */
	public Query getSize(String resourceType) throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add variable type
			attributesMap.put("RESOURCE_TYPE", resourceType);
			attributesMap.put("COUNT_VAR", "count");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getSize_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Here ENDPOINT_URL_VAR carries the caller's endpoint URL, not a variable name as in the list
	 * builders, while RESOURCE_URL_VAR and TITLE_VAR carry the fixed names resource and title;
	 * LANG passes the language tag as given.
	 */
	public Query endpointIsReferredTo(String endpointURL, String lang)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the query variables
			attributesMap.put("ENDPOINT_URL_VAR", endpointURL);
			attributesMap.put("RESOURCE_URL_VAR", "resource");
			attributesMap.put("TITLE_VAR", "title");

			attributesMap.put("LANG", lang);

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("endpointIsReferredTo_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Same attribute layout as endpointIsReferredTo, with the query URL under QUERY_URL_VAR and
	 * the template queryIsReferredTo_rq.
	 */
	public Query queryIsReferredTo(String queryURL, String lang)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the query variables
			attributesMap.put("QUERY_URL_VAR", queryURL);
			attributesMap.put("RESOURCE_URL_VAR", "resource");
			attributesMap.put("TITLE_VAR", "title");

			attributesMap.put("LANG", lang);

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("queryIsReferredTo_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Reuses the QUERY_URL_VAR key for the report URL, so its template reads the report under that
	 * name; the other attributes match queryIsReferredTo.
	 */
	public Query reportIsSubreportOf(String reportURL, String lang)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the query variables
			attributesMap.put("QUERY_URL_VAR", reportURL);
			attributesMap.put("RESOURCE_URL_VAR", "resource");
			attributesMap.put("TITLE_VAR", "title");

			attributesMap.put("LANG", lang);

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("reportIsSubreportOf_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * RESOURCE_VAR carries the caller's resource URL and the result variable is named identifier.
	 */
	public Query getNextIdentifier(String resourceURL)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the query variables
			attributesMap.put("RESOURCE_VAR", resourceURL);
			attributesMap.put("IDENTIFIER_VAR", "identifier");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getNextIdentifier_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * The data source location URL goes in under DS_LOCATION_URL, and the matching endpoint comes
	 * back under the name endpointUrl.
	 */
	public Query getEndpointByLocationURL(String dsLocationURL)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the vars
			attributesMap.put("ENDPOINT_URL_VAR", "endpointUrl");
			attributesMap.put("DS_LOCATION_URL", dsLocationURL);

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getEndpointByLocationURL_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * The URL check runs before type is used, so a missing URL is reported even for a null type;
	 * otherwise type must be non-null because its getTypeId() value becomes TYPE.
	 */
	public Query getEndpointByType(DataSourceTypeRegistry.DataSourceType type)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add the vars
			attributesMap.put("TYPE", type.getTypeId());
			attributesMap.put("ENDPOINT_URL_VAR", "endpointUrl");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getEndpointByType_rq", attributesMap));
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * Unlike every other builder it returns rendered text, not a parsed object, and it neither
	 * reads the application URL nor sets SPARQL_GATEWAY_URL; all three variable names come from
	 * the caller.
	 */
	public String findEndpointFromRegistry(String sparqlEndpoint_var,
			String title_var, String des_var) throws ModelHandleException {

		Map<String, Object> attributesMap = new HashMap<String, Object>();

		// add the vars
		attributesMap.put("ENDPOINT_URL_VAR", sparqlEndpoint_var);
		attributesMap.put("TITLE_VAR", title_var);
		attributesMap.put("DESCRIPTION_VAR", des_var);

		// create the query string
		return getTemplateString("findEndpointFromRegistry_rq", attributesMap);
	}

	// .........................Writing Operations........................//

	public UpdateRequest addService(ServiceBean serviceBean)
			throws ModelHandleException {

		// The whole ServiceBean is passed as one attribute so the template can reach its
		// properties, together with five fixed path segments for services, endpoints, queries and
		// data service paths.
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("SERVICE_PATH", "service");
			attributesMap.put("serviceBean", serviceBean);
			attributesMap.put("ENDPOINTS_PATH", "endpoint");
			attributesMap.put("QUERIES_PATH", "query");
			attributesMap.put("DATASERVICE_PATH", "dataservice");
			attributesMap.put("DATASERVICE_XSD_PATH", "dataservice/xsd");

			// Rendering and parsing are separate steps: a missing template fails in
			// getTemplateString with ModelHandleException, while text that is not valid SPARQL
			// Update fails later inside UpdateFactory.create.
			String sparqlUpdate = getTemplateString("addService_ru", attributesMap);

			return UpdateFactory.create(sparqlUpdate);

		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * addList_ru is shared by six list builders that differ only in RESOURCE_VAR and
	 * RESOURCE_TYPE, here endpoint and gw:EndpointList; each also passes the ListBean and the
	 * service path segment.
	 */
	public UpdateRequest addEndpointList(ListBean listBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("RESOURCE_VAR", "endpoint");
			attributesMap.put("RESOURCE_TYPE", "gw:EndpointList");
			attributesMap.put("listBean", listBean);
			attributesMap.put("SERVICE_PATH", "service");

			return UpdateFactory.create(getTemplateString("addList_ru", attributesMap));

		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Same as addEndpointList with query and gw:QueryList.
	 */
	public UpdateRequest addQuerytList(ListBean listBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("RESOURCE_VAR", "query");
			attributesMap.put("RESOURCE_TYPE", "gw:QueryList");
			attributesMap.put("listBean", listBean);
			attributesMap.put("SERVICE_PATH", "service");

			return UpdateFactory.create(getTemplateString("addList_ru", attributesMap));

		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * endpointBean must be non-null because its tags are read below; the bean itself is passed
	 * whole under endpointBean.
	 */
	public UpdateRequest addEndpoint(EndpointBean endpointBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("ENDPOINTS_PATH", "endpoint");
			attributesMap.put("endpointBean", endpointBean);

			List<String> tags = endpointBean.getTags();
			// Tags are put only when the list has at least one element, so a null or empty list
			// leaves the tags attribute unset rather than binding an empty list.
			if (tags != null && tags.size() > 0) { 
				attributesMap.put("tags", tags);
			}

			return UpdateFactory.create(getTemplateString("addEndpoint_ru", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}
	
	/**
	 * The endpoint's own URL is derived from its index by Utils.indexToEndpointUrl, not taken from
	 * the caller, so the bean's index must identify the stored endpoint being changed.
	 */
	public UpdateRequest updateEndpoint(EndpointBean endpointBean) throws ModelHandleException{

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			attributesMap.put("endpointBean", endpointBean);
			attributesMap.put("INDIVIDUAL_ENDPOINT_URL", Utils.indexToEndpointUrl(endpointBean.getIndex()));

			List<String> tags = endpointBean.getTags();
			// Same rule as in addEndpoint: an empty or null tag list leaves the attribute unset.
			if (tags != null && tags.size() > 0) {
				attributesMap.put("tags", tags);
			}
			
			String queryString = getTemplateString("updateEndpoint_ru", attributesMap);

			return UpdateFactory.create(queryString);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Builds the insert for a query resource; queryBean must be non-null because several of its
	 * getters are called below.
	 */
	public UpdateRequest addQuery(QueryBean queryBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("QUERIES_PATH", "query");
			attributesMap.put("queryBean", queryBean);

			if (queryBean.getEndpoint() != null) {
				// ENDPOINT_URL is always set: the endpoint's URL derived from its index when the
				// bean has an endpoint, otherwise an empty string.
				attributesMap.put("ENDPOINT_URL",Utils.indexToEndpointUrl(queryBean.getEndpoint().getIndex()));
			} else {
				attributesMap.put("ENDPOINT_URL", "");
			}
			
			// Fixed path segments for the query's results, data service, its XSD and Cognos XML
			// outputs; updateQuery passes none of these.
			attributesMap.put("RESULTS_PATH", "sparqlresults");
			attributesMap.put("DATASERVICE_PATH", "dataservice");
			attributesMap.put("DATASERVICE_XSD_PATH", "dataservice/xsd");
			attributesMap.put("COGNOS_XML_PATH", "cognosxml");
			
			// The data types go in as given under variables, with no null or empty check, unlike
			// tags.
			attributesMap.put("variables", queryBean.getDataTypes());
			
			// templateVariables is set only for template queries; for other queries the attribute
			// stays absent.
			if (queryBean.isTemplate()) {
							
				attributesMap.put("templateVariables", queryBean.getTemplateVariables());
				
			}

			List<String> tags = queryBean.getTags();
			if(tags != null && tags.size() >0) {
				attributesMap.put("tags", tags);
			}
			
			String queryStr = getTemplateString("addQuery_ru", attributesMap);
			
			return UpdateFactory.create(queryStr);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * Same attribute set as addQuery minus the four output path segments, rendered through
	 * updateQuery_ru.
	 */
	public UpdateRequest updateQuery(QueryBean queryBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("queryBean", queryBean);
			attributesMap.put("QUERIES_PATH", "query");

			if (queryBean.getEndpoint() != null) {
				attributesMap.put("ENDPOINT_URL",Utils.indexToEndpointUrl(queryBean.getEndpoint().getIndex()));
			} else {
				attributesMap.put("ENDPOINT_URL", "");
			}
			attributesMap.put("variables", queryBean.getDataTypes());

			if (queryBean.isTemplate()) {
				
				attributesMap.put("templateVariables", queryBean.getTemplateVariables());
				
			}

			List<String> tags = queryBean.getTags();
			if(tags != null && tags.size() >0) {
				attributesMap.put("tags", tags);
			}
			
			String queryStr = getTemplateString("updateQuery_ru", attributesMap);
			
			return UpdateFactory.create(queryStr);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * Passes the whole ServiceBean with the service path segment to updateService_ru.
	 */
	public UpdateRequest updateService(ServiceBean serviceBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("serviceBean", serviceBean);
			attributesMap.put("SERVICE_PATH", "service");
			String serviceStr = getTemplateString("updateService_ru", attributesMap);
			return UpdateFactory.create(serviceStr);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * updateList_ru is shared by five list updaters that differ only in RESOURCE_VAR: query,
	 * endpoint, schedule, exportdata and exportResult; unlike addList_ru they pass no
	 * RESOURCE_TYPE or SERVICE_PATH.
	 */
	public UpdateRequest updateQueryList(ListBean listBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("listBean", listBean);
			attributesMap.put("RESOURCE_VAR", "query");

			String listStr = getTemplateString("updateList_ru", attributesMap);
			return UpdateFactory.create(listStr);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * Same as updateQueryList with endpoint as RESOURCE_VAR.
	 */
	public UpdateRequest updateEndpointList(ListBean listBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("listBean", listBean);
			attributesMap.put("RESOURCE_VAR", "endpoint");

			String listStr = getTemplateString("updateList_ru", attributesMap);
			return UpdateFactory.create(listStr);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * rebuildList_ru is shared with rebuildReportDefinitionList; this call fills it with the query
	 * list name, gw:memberQuery and gw:Query.
	 */
	public UpdateRequest rebuildQueryList(int nextIdentifier)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("RESOURCE_LIST_VAR", "query");
			attributesMap.put("MEMBER_VAR", "gw:memberQuery");
			attributesMap.put("RESOURCE_TYPE_VAR", "gw:Query");
			// NEXT_IDENTIFIER is autoboxed to an Integer, so it is rendered by its own conversion,
			// not by the String renderer; e.g. 7 reaches the template as the Integer 7.
			attributesMap.put("NEXT_IDENTIFIER", nextIdentifier);

			String listStr = getTemplateString("rebuildList_ru", attributesMap);
			return UpdateFactory.create(listStr);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * Same template as rebuildQueryList, filled with reportdefinition, sr:memberReportDefinition
	 * and sr:ReportDefinition.
	 */
	public UpdateRequest rebuildReportDefinitionList(int nextIdentifier)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("RESOURCE_LIST_VAR", "reportdefinition");
			attributesMap.put("MEMBER_VAR", "sr:memberReportDefinition");
			attributesMap.put("RESOURCE_TYPE_VAR", "sr:ReportDefinition");
			attributesMap.put("NEXT_IDENTIFIER", nextIdentifier);

			String listStr = getTemplateString("rebuildList_ru", attributesMap);
			return UpdateFactory.create(listStr);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	// .........................Delete Operations........................//

	public UpdateRequest deleteQuery(String queryURL)
			throws ModelHandleException {

		// The query URL is taken as given, not derived from an index as in updateQuery;
		// QUERIES_PATH supplies the fixed path segment query.
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("QUERIES_PATH", "query");
			attributesMap.put("INDIVIDUAL_QUERY_URL", queryURL);

			String sparql_update = getTemplateString("deleteQuery_ru", attributesMap);
			return UpdateFactory.create(sparql_update);
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * Same shape as deleteQuery, with the endpoint URL as given and the segment endpoint.
	 */
	public UpdateRequest deleteEndpoint(String endpointURL)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("ENDPOINTS_PATH", "endpoint");
			attributesMap.put("INDIVIDUAL_ENDPOINT_URL", endpointURL);

			// create the update request from the update string
			return UpdateFactory.create(getTemplateString("deleteEndpoint_ru",
					attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	public UpdateRequest deleteProperties(List<String> properties)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// The list is put in unchecked, so an empty or null list reaches the template as it
			// is.
			attributesMap.put("PROPERTIES", properties);

			// create the update request from the update string
			return UpdateFactory.create(getTemplateString("deleteProperties_ru", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * Unlike the builders above, a missing application URL returns null here with nothing logged,
	 * so callers must check the result before using it.
	 */
	public Query getReportByNameID(String reportNameID)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("NAME_ID", reportNameID);

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getReportByNameID_rq",
					attributesMap));
		} else {
			return null;

		}

	}

	/**
	 * Looks a report up by its query URL; like getReportByNameID it returns null without logging
	 * when no application URL is configured.
	 */
	public Query getReportByQueryURL(String queryURL)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("QUERY_URL", queryURL);

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getReportByQueryURL_rq",
					attributesMap));
		} else {
			return null;

		}

	}

	/**
	 * Same null-on-missing-URL behaviour; the template is given object as its result variable
	 * name.
	 */
	public Query getAllReportNameIDs() throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			
			attributesMap.put("OBJECT_VAR", "object");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getAllReportNameIDs_rq",
					attributesMap));
		} else {
			return null;

		}
	}
	
	/**
	 * Same null-on-missing-URL behaviour; the template is given resource as its result variable
	 * name.
	 */
	public Query getAllReportDefinitions() throws ModelHandleException{
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			
			attributesMap.put("RESOURCE_VAR", "resource");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getAllReportDefinitions_rq",
					attributesMap));
		} else {
			return null;

		}
	}
	
/**
 * Both URLs are passed as given, the resource under RESOURCE_URL and its new creator under
 * CREATOR, to updateCreator_ru.
 */
public UpdateRequest updateCreator(String resourceURL, String creatorURL)
			throws ModelHandleException{
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();
		
		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			
			attributesMap.put("RESOURCE_URL", resourceURL);
			
			attributesMap.put("CREATOR", creatorURL);
		
			// create the update request from the update string
			String queryStr = getTemplateString("updateCreator_ru", attributesMap);
			return UpdateFactory.create(queryStr);
			
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	// ////////////////////////Export Toolkit /////////////
	// /++++++++++++++++++Export Scheduler++++++++++++++++++////////////
	public UpdateRequest addSchedule(ScheduleBean scheduleBean)
			throws ModelHandleException {

		// scheduleBean must be non-null; tags, contributors, export data URLs and days of the week
		// are each added only when StringUtils.isNullOrEmpty rejects them.
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("SCHEDULES_PATH", "schedule");
			attributesMap.put("scheduleBean", scheduleBean);

			List<String> tags = scheduleBean.getTags();

			if (!StringUtils.isNullOrEmpty(tags)) {

				attributesMap.put("tags", tags);

			}

			List<String> contributors = scheduleBean.getContributors();

			if (!StringUtils.isNullOrEmpty(contributors)) {

				attributesMap.put("contributors", contributors);

			}
			
			// Each export data bean is reduced to its URL, derived from its index, so the template
			// receives strings rather than beans; e.g. two beans give a list of two URLs.
			// getExportDatas() must not return null, since the loop dereferences it.
			List<String> scheduleExportDatas = new ArrayList<String>();

			for (ExportDataBean bean: scheduleBean.getExportDatas()) {
				
				scheduleExportDatas.add(Utils.indexToExportDataUrl(bean.getIndex()));
			}
			
			// With no export data beans the list stays empty and the attribute is left unset.
			if (!StringUtils.isNullOrEmpty(scheduleExportDatas)) {

				attributesMap.put("scheduleExportDatas", scheduleExportDatas);

			}

			List<String> daysOfWeek = scheduleBean.getDaysOfWeek();

			if (!StringUtils.isNullOrEmpty(daysOfWeek)) {

				attributesMap.put("daysOfWeek", daysOfWeek);

			}
			
			return UpdateFactory.create(getTemplateString("addSchedule_ru", attributesMap));

		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}	

	/**
	 * The schedule's own URL is derived from its index; otherwise the attributes match
	 * addSchedule, and the different order in which they are put does not matter for a map.
	 */
	public UpdateRequest updateSchedule(ScheduleBean scheduleBean) throws ModelHandleException{

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			
			attributesMap.put("scheduleBean", scheduleBean);
			attributesMap.put("INDIVIDUAL_SCHEDULE_URL", Utils.indexToScheduleUrl(scheduleBean.getIndex()));
			
			List<String> tags = scheduleBean.getTags();

			if (!StringUtils.isNullOrEmpty(tags)) {

				attributesMap.put("tags", tags);

			}

			List<String> contributors = scheduleBean.getContributors();

			if (!StringUtils.isNullOrEmpty(contributors)) {

				attributesMap.put("contributors", contributors);

			}
			
			List<String> daysOfWeek = scheduleBean.getDaysOfWeek();

			if (!StringUtils.isNullOrEmpty(daysOfWeek)) {

				attributesMap.put("daysOfWeek", daysOfWeek);

			}
			
			List<String> scheduleExportDatas = new ArrayList<String>();
			
			// Same rule as in addSchedule: getExportDatas() must be non-null, and each bean
			// becomes its URL derived from its index.
			for (ExportDataBean bean: scheduleBean.getExportDatas()) {
				
				scheduleExportDatas.add(Utils.indexToExportDataUrl(bean.getIndex()));
			}
			
			if (!StringUtils.isNullOrEmpty(scheduleExportDatas)) {

				attributesMap.put("scheduleExportDatas", scheduleExportDatas);

			}
			String queryString = getTemplateString("updateSchedule_ru", attributesMap);

			return UpdateFactory.create(queryString);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}	

	/**
	 * Three optional filters; a null status, owner or tag becomes __NOSTATUS__, __NOCREATOR__ or
	 * __NOTAG__, so each of those attributes is always set.
	 */
	public Query getScheduleList(String ownerURL, String tagFilter, String statusFilter) throws ModelHandleException {
		
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();
			
			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add select clause
			attributesMap.put("TITLE_VAR", "title");
			attributesMap.put("DESCRIPTION_VAR", "description");
			attributesMap.put("VISIBILITY_VAR", "visibility");
			attributesMap.put("CREATOR_VAR", "creator");
			attributesMap.put("STATUS_VAR", "status");

			// add where clause
			attributesMap.put("STATUS", statusFilter == null ? "__NOSTATUS__" : statusFilter);
			attributesMap.put("SCHEDULE_URL_VAR", "scheduleUrl");
			attributesMap.put("CREATOR", ownerURL == null ? "__NOCREATOR__" : ownerURL);
			attributesMap.put("TAG_VAR", "tag");
			attributesMap.put("TAG", tagFilter == null ? "__NOTAG__" : tagFilter);

			attributesMap.put("EVERYONE_OWNERSHIP", ServletConstants.EVERYONE_OWNERSHIP);
			attributesMap.put("APPLICATION_OWNERSHIP", ServletConstants.APPLICATION_OWNERSHIP);
			
			// NOTIFY_USERS carries the fixed name notifyUsers, set alongside the select names
			// above.
			attributesMap.put("NOTIFY_USERS", "notifyUsers");
			
			// create the query string
			String templateString = getTemplateString("getScheduleList_rq", attributesMap);
			// create the query object from the query string
			return QueryFactory.create(templateString);
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Counterpart of getScheduleList with no filters or ownership attributes.
	 */
	public Query getAllScheduleList() throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add select clause
			attributesMap.put("TITLE_VAR", "title");
			attributesMap.put("DESCRIPTION_VAR", "description");
			attributesMap.put("CREATOR_VAR", "creator");
			attributesMap.put("SCHEDULE_URL_VAR", "scheduleUrl");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getAllScheduleList_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Uses the shared addList_ru with schedule and gw:ScheduleList.
	 */
	public UpdateRequest addScheduleList(ListBean listBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("RESOURCE_VAR", "schedule");
			attributesMap.put("RESOURCE_TYPE", "gw:ScheduleList");
			attributesMap.put("listBean", listBean);
			attributesMap.put("SERVICE_PATH", "service");

			return UpdateFactory.create(getTemplateString("addList_ru", attributesMap));

		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}	
	
	/**
	 * Uses the shared updateList_ru with schedule as RESOURCE_VAR.
	 */
	public UpdateRequest updateScheduleList(ListBean listBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("listBean", listBean);
			attributesMap.put("RESOURCE_VAR", "schedule");

			String listStr = getTemplateString("updateList_ru", attributesMap);
			return UpdateFactory.create(listStr);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}
	
	/**
	 * The schedule URL is taken as given, with the fixed segment schedule under SCHEDULES_PATH.
	 */
	public UpdateRequest deleteSchedule(String scheduleURL)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("SCHEDULES_PATH", "schedule");
			attributesMap.put("INDIVIDUAL_SCHEDULE_URL", scheduleURL);

			String sparql_update = getTemplateString("deleteSchedule_ru", attributesMap);
			return UpdateFactory.create(sparql_update);
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}
	// /++++++++++++++++Datasource-Specific Export Toolkit++++++++++++++++++/
	public UpdateRequest addExportData(ExportDataBean exportDataBean)
			throws ModelHandleException {

		// exportDataBean must be non-null; it is passed whole, and its filters, locales and
		// display filters are each added only when non-empty, so the template sees an absent
		// attribute instead of an empty list.
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("EXPORTDATAS_PATH", "exportdata");
			attributesMap.put("exportDataBean", exportDataBean);

			List<String> filters = exportDataBean.getFilters();

			if (!StringUtils.isNullOrEmpty(filters)) {

				attributesMap.put("filters", filters);
			}

			List<String> locales = exportDataBean.getLocales();

			if (!StringUtils.isNullOrEmpty(locales)) {

				attributesMap.put("locales", locales);
			}

			List<String> displayFilters = exportDataBean.getDisplayFilters();

			if (!StringUtils.isNullOrEmpty(displayFilters)) {

				attributesMap.put("displayFilters", displayFilters);
			}

			// create the update request from the update string
			return UpdateFactory.create(getTemplateString("addExportData_ru", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}
	
	public UpdateRequest updateExportData(ExportDataBean exportDataBean) throws ModelHandleException{

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			
			attributesMap.put("exportDataBean", exportDataBean);
			// The export data URL is derived from the bean's index, so the index must identify the
			// stored export data being changed.
			attributesMap.put("INDIVIDUAL_EXPORTDATA_URL", Utils.indexToExportDataUrl(exportDataBean.getIndex()));
			
			List<String> filters = exportDataBean.getFilters();

			if (!StringUtils.isNullOrEmpty(filters)) {

				attributesMap.put("filters", filters);

			}

			List<String> locales = exportDataBean.getLocales();

			if (!StringUtils.isNullOrEmpty(locales)) {

				attributesMap.put("locales", locales);

			}

			List<String> displayFilters = exportDataBean.getDisplayFilters();

			if (!StringUtils.isNullOrEmpty(displayFilters)) {

				attributesMap.put("displayFilters", displayFilters);
			}
			String queryString = getTemplateString("updateExportData_ru", attributesMap);

			return UpdateFactory.create(queryString);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * Lists all export data under four fixed result names, including reportIdentifier,
	 * configuration and filter.
	 */
	public Query getAllExportDataList() throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("REPORTIDENTIFIER_VAR", "reportIdentifier");
			attributesMap.put("CONFIGURATION_VAR", "configuration");
			attributesMap.put("FILTER_VAR", "filter");
			attributesMap.put("EXPORTDATA_URL_VAR", "exportdataUrl");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getAllExportDataList_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Uses the shared addList_ru with exportdata and gw:ExportDataList.
	 */
	public UpdateRequest addExportDataList(ListBean listBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("RESOURCE_VAR", "exportdata");
			attributesMap.put("RESOURCE_TYPE", "gw:ExportDataList");
			attributesMap.put("listBean", listBean);
			attributesMap.put("SERVICE_PATH", "service");

			return UpdateFactory.create(getTemplateString("addList_ru", attributesMap));

		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}	

	/**
	 * Uses the shared updateList_ru with exportdata as RESOURCE_VAR.
	 */
	public UpdateRequest updateExportDataList(ListBean listBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("listBean", listBean);
			attributesMap.put("RESOURCE_VAR", "exportdata");

			String listStr = getTemplateString("updateList_ru", attributesMap);
			return UpdateFactory.create(listStr);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}
	
	/**
	 * The export data URL is taken as given, with the fixed segment exportdata.
	 */
	public UpdateRequest deleteExportData(String exportDataURL)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("EXPORTDATAS_PATH", "exportdata");
			attributesMap.put("INDIVIDUAL_EXPORTDATA_URL", exportDataURL);

			String sparql_update = getTemplateString("deleteExportData_ru", attributesMap);
			return UpdateFactory.create(sparql_update);
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}
	
	// //// Export Result ///////////	

	public UpdateRequest addExportResult(ExportResultBean exportResultBean) throws ModelHandleException {

		// Note the path segment here is exportResult, with a capital R, while the result variable
		// names in the list queries use exportresultUrl.
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();
		
		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("EXPORTRESULTS_PATH", "exportResult");			

			attributesMap.put("exportResultBean", exportResultBean);

			ScheduleBean schedule = exportResultBean.getSchedule();

			if (schedule != null) {
				
				// The linked schedule, when present, is passed as its URL derived from its index,
				// not as the bean; with no schedule the schedule attribute is absent.
				attributesMap.put("schedule", Utils.indexToScheduleUrl(schedule.getIndex()));
			}

			List<String> tags = exportResultBean.getTags();

			if (!StringUtils.isNullOrEmpty(tags)) {

				attributesMap.put("tags", tags);
			}

			List<String> contributors = exportResultBean.getContributors();

			// Contributors follow the same rule as tags: only a non-empty list is put.
			if (!StringUtils.isNullOrEmpty(contributors)) {
				attributesMap.put("contributors", contributors);
			}
			return UpdateFactory.create(getTemplateString("addExportResult_ru", attributesMap));

		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	public UpdateRequest updateExportResult(ExportResultBean exportResultBean) throws ModelHandleException{

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("exportResultBean", exportResultBean);
			// The export result URL is derived from the bean's index; schedule, contributors and
			// tags are then handled as in addExportResult.
			attributesMap.put("INDIVIDUAL_EXPORTRESULT_URL", Utils.indexToExportResultUrl(exportResultBean.getIndex()));
			
			ScheduleBean schedule = exportResultBean.getSchedule();

			if (schedule != null) {
				attributesMap.put("schedule", Utils.indexToScheduleUrl(schedule.getIndex()));
			}

			List<String> contributors = exportResultBean.getContributors();

			if (!StringUtils.isNullOrEmpty(contributors)) {
				attributesMap.put("contributors", contributors);
			}

			List<String> tags = exportResultBean.getTags();

			if (!StringUtils.isNullOrEmpty(tags)) {

				attributesMap.put("tags", tags);

			}
			String queryString = getTemplateString("updateExportResult_ru", attributesMap);

			return UpdateFactory.create(queryString);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}
	
	/**
	 * Same null-to-marker handling for CREATOR and TAG as getQueryList, with exportresultUrl as
	 * the name of the URL variable.
	 */
	public Query getExportResultList(String ownerURL, String tagFilter) throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add select clause
			attributesMap.put("TITLE_VAR", "title");
			attributesMap.put("DESCRIPTION_VAR", "description");
			attributesMap.put("VISIBILITY_VAR", "visibility");
			attributesMap.put("CREATOR_VAR", "creator");

			attributesMap.put("EXPORTRESULT_URL_VAR", "exportresultUrl");

			// add where clause
			attributesMap.put("CREATOR", ownerURL == null ? "__NOCREATOR__" : ownerURL);
			attributesMap.put("TAG_VAR", "tag");
			attributesMap.put("TAG", tagFilter == null ? "__NOTAG__" : tagFilter);

			attributesMap.put("EVERYONE_OWNERSHIP",
					ServletConstants.EVERYONE_OWNERSHIP);
			attributesMap.put("APPLICATION_OWNERSHIP",
					ServletConstants.APPLICATION_OWNERSHIP);

			// create the query string
			String templateString = getTemplateString("getExportResultList_rq", attributesMap);

			return QueryFactory.create(templateString);
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Counterpart of getExportResultList with no filters or ownership attributes.
	 */
	public Query getAllExportResultList() throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			// add select clause
			attributesMap.put("TITLE_VAR", "title");
			attributesMap.put("DESCRIPTION_VAR", "description");
			attributesMap.put("CREATOR_VAR", "creator");

			attributesMap.put("EXPORTRESULT_URL_VAR", "exportresultUrl");

			// create the query object from the query string
			return QueryFactory.create(getTemplateString("getAllExportResultList_rq", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}	

	/**
	 * Uses the shared addList_ru with exportResult and gw:ExportResultList.
	 */
	public UpdateRequest addExportResultList(ListBean listBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("RESOURCE_VAR", "exportResult");
			attributesMap.put("RESOURCE_TYPE", "gw:ExportResultList");
			attributesMap.put("listBean", listBean);
			attributesMap.put("SERVICE_PATH", "service");

			return UpdateFactory.create(getTemplateString("addList_ru", attributesMap));

		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Uses the shared updateList_ru with exportResult as RESOURCE_VAR.
	 */
	public UpdateRequest updateExportResultList(ListBean listBean)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("listBean", listBean);
			attributesMap.put("RESOURCE_VAR", "exportResult");

			String listStr = getTemplateString("updateList_ru", attributesMap);
			return UpdateFactory.create(listStr);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * The export result URL is taken as given, with the fixed segment exportResult.
	 */
	public UpdateRequest deleteExportResult(String exportResultURL)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("EXPORTRESULTS_PATH", "exportResult");
			attributesMap.put("INDIVIDUAL_EXPORTRESULT_URL", exportResultURL);

			String sparql_update = getTemplateString("deleteExportResult_ru", attributesMap);
			return UpdateFactory.create(sparql_update);
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}
	
	// .................Folder Operations..............................//

	public UpdateRequest addFolder(FolderBean folder) throws ModelHandleException {

		// Passes the whole FolderBean with the fixed segment folder to addFolder_ru.
		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("FOLDERS_PATH", "folder");
			attributesMap.put("folderBean", folder);
			return UpdateFactory.create(getTemplateString("addFolder_ru", attributesMap));
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * Uses the shared addList_ru with folder and gw:FolderList.
	 */
	public UpdateRequest addFolderList(ListBean listBean) throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			attributesMap.put("RESOURCE_VAR", "folder");
			attributesMap.put("RESOURCE_TYPE", "gw:FolderList");
			attributesMap.put("listBean", listBean);
			attributesMap.put("SERVICE_PATH", "service");

			return UpdateFactory.create(getTemplateString("addList_ru", attributesMap));

		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Here CREATOR and PARENTFOLDER carry the fixed names creator and parentfolder, while
	 * FOLDER_URL_VALUE carries the folder URL; in the other builders CREATOR holds a user URL.
	 */
	public Query getFolderDetails(String folderURL) throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {
			
			Map<String, Object> attributesMap = new HashMap<String, Object>();
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			attributesMap.put("TITLE_VAR", "title");
			attributesMap.put("DESCRIPTION_VAR", "description");
			attributesMap.put("FOLDER_URL_VALUE", folderURL);
			attributesMap.put("CREATOR", "creator");
			attributesMap.put("PARENTFOLDER", "parentfolder");
			String templateString = getTemplateString("getFolderDetails_rq", attributesMap);

			return QueryFactory.create(templateString);
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}
	
	/**
	 * Chooses one of six templates from three inputs: whether a parent folder is given, whether a
	 * user is given, and type.
	 */
	public Query getContentsOfAFolder(String pFolderURL, String user, String type, String locale) throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {
			String templateString = null;
			String queryFileSuffix = ""; // if user is defined, the template name gets the 'User' suffix
			
			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			attributesMap.put("NAME", "name");
			attributesMap.put("PARENT", pFolderURL);
			
			if (locale != null) {
				// For example en-us becomes en and de stays de; when locale is null, LOCALE is
				// never set.
				String compatibleLocale = locale;
				if (locale.indexOf("-") > -1) { // handle language codes like en-us by splitting on '-'
					compatibleLocale = locale.split("-")[0];
				}
				attributesMap.put("LOCALE", compatibleLocale);
			}
			
			// A user switches the template to its User variant and adds the ownership attributes;
			// the same user value goes in under both CREATOR and OWNER, and CREATOR_VAR names the
			// variable creator.
			if (user != null) {
				
				attributesMap.put("CREATOR", user);
				queryFileSuffix = "User";
				attributesMap.put("EVERYONE_OWNERSHIP",
						ServletConstants.EVERYONE_OWNERSHIP);
				attributesMap.put("APPLICATION_OWNERSHIP",
						ServletConstants.APPLICATION_OWNERSHIP);
				attributesMap.put("CREATOR_VAR", "creator");
				attributesMap.put("OWNER", user);
			}
			
			// create the query string
			if (pFolderURL != null) {
				// With a parent folder, reports renders getReportsinFolder_rq or
				// getReportsinFolderUser_rq and folders renders getSubFolders_rq or
				// getSubFoldersUser_rq; type is dereferenced here, so it must be non-null.
				if (type.equals("reports")) {
					templateString = getTemplateString(
							new StringBuilder("getReportsinFolder").append(queryFileSuffix).append("_rq").toString(), attributesMap);
				} else if (type.equals("folders")) {
					templateString = getTemplateString(
							new StringBuilder("getSubFolders").append(queryFileSuffix).append("_rq").toString(), attributesMap);
				}
			} else {
				
				// With no parent folder, type is not read and getAllFolders_rq or
				// getAllFoldersUser_rq is used; PARENT has still been put, as null.
				templateString = getTemplateString(
						new StringBuilder("getAllFolders").append(queryFileSuffix).append("_rq").toString(), attributesMap);
			}

			return QueryFactory.create(templateString);
			
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}
	
	/**
	 * Takes no arguments; only the gateway URL and the fixed name name are given to
	 * getRootReportsinFolder_rq.
	 */
	public Query getRootFolderDetails() throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {
			
			Map<String, Object> attributesMap = new HashMap<String, Object>();
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			attributesMap.put("NAME", "name");
		
	
			String templateString = getTemplateString("getRootReportsinFolder_rq", attributesMap);

			return QueryFactory.create(templateString);
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

	
	/**
	 * The folder URL is taken as given, with the fixed segment folder under FOLDERS_PATH.
	 */
	public UpdateRequest deleteFolder(String folderUR)
			throws ModelHandleException {

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);

			attributesMap.put("FOLDERS_PATH", "folder");
			attributesMap.put("INDIVIDUAL_FOLDER_URL", folderUR);

			String sparql_update = getTemplateString("deleteFolder_ru", attributesMap);
			return UpdateFactory.create(sparql_update);
		} else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}
	
	public UpdateRequest updateReport(FolderBean folder) throws ModelHandleException{

		String baseAppUrl = AppConfiguration.getInstance().getAppURL();

		if (baseAppUrl != null) {

			Map<String, Object> attributesMap = new HashMap<String, Object>();

			// add gateway url
			attributesMap.put("SPARQL_GATEWAY_URL", baseAppUrl);
			attributesMap.put("folderBean", folder);
			// Renders updateFolder_ru from a FolderBean, with the folder's URL derived from its
			// index, so folder must be non-null and its index must identify the stored folder.
			attributesMap.put("INDIVIDUAL_FOLDER_URL", Utils.indexToFolderUrl(folder.getIndex()));
			String sparql_update = getTemplateString("updateFolder_ru", attributesMap);
			return UpdateFactory.create(sparql_update);
		}

		else {

			ModelHandleException e = new ModelHandleException(
					"AppConfiguration_AppURLNotFound");
			myLogger.error(e.getMessage());
			throw e;
		}

	}

}

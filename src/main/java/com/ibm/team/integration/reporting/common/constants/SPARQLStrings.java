/*
 * Holds string constants for writing SPARQL text. It defines namespace prefixes with their
 * namespace IRIs, local names, prefixed property names made by joining a prefix to a local name,
 * and names for result variables. A prefixed name such as dcterms:title only resolves in a query
 * that declares the matching PREFIX with the paired *_URL namespace. Every field is a compile-time
 * constant except FULL_EVERYONE_OWNERSHIP, which reads a non-final field of ServletConstants and
 * is therefore computed when this class is initialized.
 */
package com.ibm.team.integration.reporting.common.constants;

public class SPARQLStrings {

	/**
	 * Private, so callers reach the dcterms names only through the FULL_* fields built from it; it
	 * pairs with DCTERMS_URL.
	 */
	private static final String DCTERMS_PREFIX = "dcterms:";
	public static final String GW_PREFIX = "gw:";
	public static final String SR_PREFIX = "sr:";
	
	public static final String DCTERMS_URL = "http://purl.org/dc/terms/";
	public static final String XSD_URL = "http://www.w3.org/2001/XMLSchema#";
	public static final String XPATHFUNCTION_URL = "http://www.w3.org/2005/xpath-functions#";
	
	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String IDENTIFIER = "identifier";
	public static final String CREATOR = "creator";	

	public static final String CREATED = "created";
	public static final String MODIFIED = "modified";
	public static final String TAG = "tag";
	public static final String CONTRIBUTOR = "contributor";
	public static final String FREQUENCY = "frequency";
	public static final String STATUS = "status";
	public static final String PARENTFOLDER = "parentfolder";
	public static final String FOLDER_SUBFOLDER = "subfolder";
	public static final String FOLDER_REPORTINFOLDER = "reportinfolder";
	public static final String FOLDERURL="folderurl";
	public static final String LABEL = "label";
	
/**
 * Not a compile-time constant, because ServletConstants.SHORT_EVERYONE_OWNERSHIP is non-final. It
 * is evaluated once, when this class is initialized, which also initializes ServletConstants. It
 * yields gw:PublicUser unless that field was reassigned first, and a later reassignment does not
 * update it.
 */
public static final String FULL_EVERYONE_OWNERSHIP = GW_PREFIX + ServletConstants.SHORT_EVERYONE_OWNERSHIP;	
	
	public static final String FULL_GATEWAY = GW_PREFIX + "Gateway";
	/**
	 * RDF_PREFIX is declared further down, and a bare simple name here would be an illegal forward
	 * reference. The qualified name compiles, and because that field is a constant the value is
	 * still rdf:type, not null.
	 */
	public static final String FULL_TYPE = SPARQLStrings.RDF_PREFIX + "type";
	public static final String FULL_NEXT_IDENTIFIER = GW_PREFIX + "nextIdentifier";
	
	public static final String FULL_TITLE = DCTERMS_PREFIX + TITLE;
	public static final String FULL_DESCRIPTION = DCTERMS_PREFIX + DESCRIPTION;
	public static final String FULL_IDENTIFIER = DCTERMS_PREFIX + IDENTIFIER;
	public static final String FULL_CREATOR = DCTERMS_PREFIX + CREATOR;
	public static final String FULL_CREATED = DCTERMS_PREFIX + CREATED;
	public static final String FULL_MODIFIED = DCTERMS_PREFIX + MODIFIED;
	
	
	public static final String FULL_MODIFIEDBY = GW_PREFIX + "modifiedBy";
	public static final String FULL_IN_GATEWAY = GW_PREFIX + "inGateway";
	
	public static final String FULL_Endpoint_OAUTH_ENABLED = GW_PREFIX + "oauthEnabled";
	public static final String FULL_Endpoint_OAUTH_CONSUMER_KEY = GW_PREFIX + "oauthConsumerKey";
	public static final String FULL_Endpoint_OAUTH_CONSUMER_SECRET = GW_PREFIX + "oauthConsumerSecret";
	
	public static final String FULL_Endpoint_OAUTH_CLIENT_SECRET = GW_PREFIX + "oauthClientSecret";
	public static final String FULL_Endpoint_SERVICE_DISCOVERY = SPARQLStrings.JAZZ_DISCOVERY_1 + "discovery" ;
	/**
	 * Uses the same qualified forward reference as FULL_TYPE, giving oslc:oauthRequestTokenURI;
	 * the next two fields follow the same pattern.
	 */
	public static final String FULL_Endpoint_OAUTH_REQUEST_TOKEN_URI = SPARQLStrings.OSLC_PREFIX + "oauthRequestTokenURI";
	public static final String FULL_Endpoint_AUTHORIZATION_URI = SPARQLStrings.OSLC_PREFIX + "authorizationURI";
	public static final String FULL_Endpoint_OAUTH_ACCESS_TOKEN_URI = SPARQLStrings.OSLC_PREFIX + "oauthAccessTokenURI";
	public static final String FULL_Endpoint_JAUTH_CHECK_AUTH_URI = SPARQLStrings.JAZZ_FUNDATION_1 + "jauthCheckAuthUrl";
	public static final String FULL_Endpoint_AUTH_TYPE = GW_PREFIX + "authType";
		
	
	/**
	 * The rdfs prefix is likewise reached by a qualified name, giving rdfs:label.
	 */
	public static final String FULL_LABEL = SPARQLStrings.RDFSCHEMA_PREFIX + LABEL;
	
	/**
	 * used to storing processing data
	 */
	
	public static final String RESOURCE_VAR = "resource";
	public static final String PRODICATE_VAR = "predicate";
	public static final String OBJECT_VAR = "object";
	public static final String VARIABLE_NAME_VAR = "variable_name";
	public static final String ENDPOINT_URL_VAR = "endpointUrl";
		
	public static final String COUNT_VAR = "count";
	public static final String VARIABLE_VAR = "variable";
	public static final String QUERY_URL_VAR = "queryUrl";
	
	/**
	 * Holds the same text as IDENTIFIER, so the variable name and the dcterms local name are equal
	 * strings.
	 */
	public static final String IDENTIFIER_VAR = "identifier";
	
	public static final String SPARQL_QUERY_VAR = "sparqlQuery";
	public static final String SPARQL_QUERY_TEMP_VAR = "sparqlTemplate";

	/**
	 * These private prefixes reach callers only inside the FULL_* names built above.
	 */
	private static final String RDF_PREFIX = "rdf:";
	
	private static final String RDFSCHEMA_PREFIX = "rdfs:";
	private static final String OSLC_PREFIX = "oslc:";
	public final static String RDF_URL = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public final static String RDFSCHEMA_URL = "http://www.w3.org/2000/01/rdf-schema#";
   
	public final static String OSLC_URL = "http://open-services.net/ns/core#";
	public final static String JAZZ_DISCOVERY_1 = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/";
	public final static String JAZZ_FUNDATION_1 = "http://jazz.net/xmlns/foundation/1.0/";

	
}

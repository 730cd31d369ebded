/*
 * Maps HTTP media types to serialization formats for content negotiation, and holds the request
 * method and parameter names plus Accept-style lists of the media types offered for result sets,
 * RDF models and feeds. The Lang enum names each format. A static map, filled once when the class
 * loads, ties media types, wildcards included, to a Lang, and contentTypeToLang reads from that
 * map.
 */
package com.ibm.team.jis.lqe.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds information that is used for content negotiation.
 */
public class Conneg {

	/**
	 * Each constant carries a format name that getLang returns. SPARQL_QUERY and SPARQL_UPDATE
	 * carry null, so callers get null for them. JSONLD takes its name from Jena's own JSON-LD
	 * language.
	 */
	public enum Lang {
		RDFXML("RDF/XML"),
		NTRIPLES("N-TRIPLE"),
		N3("N3"),
		TURTLE("TURTLE"),
		NQUADS("NQUADS"),
		TRIG("TRIG"),
		RS_XML("RS_XML"),
		RS_JSON("RS_JSON"),
        RS_CSV("RS_CSV"),
        RS_TSV("RS_TSV"),
        RS_TEXT("RS_TEXT"),
		SPARQL_QUERY(null),
		SPARQL_UPDATE(null),
		JSONLD(org.apache.jena.riot.Lang.JSONLD.getName());

		final String lang;

		private Lang(String lang){
			this.lang = lang;
		}

		public String getLang(){
			return lang;
		}
	}

	public static String METHOD_GET 				= "GET";
	public static String METHOD_POST 				= "POST";
	public static String PARAM_QUERY 				= "query";
	public static String PARAM_LIMIT 				= "limit";
	public static String PARAM_TIMEOUT 				= "timeout";
	public static String PARAM_DETAILED_STATUS 		= "detailed-status";
	public static String PARAM_DEFAULT_GRAPH_URI 	= "default-graph-uri";
	public static String PARAM_NAMED_GRAPH_URI 		= "named-graph-uri";
	public static String PARAM_USER_OVERRIDE      = "user-override";
	public static String PARAM_INTERNAL_PROPERTIES = "include-internal-properties";

	public static String queryAsResultSetFaultTypes = "*/*";
	public static String queryAsResultSetInputTypes = "application/x-www-form-urlencoded";
	/**
	 * The quality values order the preference: SPARQL XML results and plain XML at 1.0, JSON at
	 * 0.9, CSV at 0.8 and TSV at 0.7.
	 */
	public static String queryAsResultSetOutputTypes = "application/sparql-results+xml;q=1.0, application/xml;q=1.0, application/sparql-results+json;q=0.9, application/json;q=0.9, text/csv;q=0.8, text/tab-separated-values;q=0.7";

	public static String queryAsModelFaultTypes = "*/*";
	public static String queryAsModelInputTypes = "application/x-www-form-urlencoded";
	/**
	 * application/ld+json has no q parameter, so under HTTP rules it weighs 1.0, the same as
	 * RDF/XML.
	 */
	public static String queryAsModelOutputTypes = "application/rdf+xml;q=1.0, application/turtle;q=0.9, application/n-triples;q=0.8,application/ld+json";

	public static String feedOutputTypes = "application/atom+xml";

	public static final String contentTypeTextAny = "text/*";
	public static final String contentTypeAppAny = "application/*";
	public static final String contentTypeAnyAny = "*/*";
	
	/**
	 * Keys are exact media types without parameters, and a later put for the same key replaces the
	 * earlier one.
	 */
	private static Map<String, Lang> mapContentTypeToLang = new HashMap<String, Lang>();
	static {
					
		mapContentTypeToLang.put(contentTypeAnyAny, 			 	Lang.RDFXML);
		mapContentTypeToLang.put(contentTypeAppAny, 		  		 Lang.RDFXML);
		mapContentTypeToLang.put(contentTypeTextAny, 		  	Lang.NTRIPLES);
														    
		mapContentTypeToLang.put("text/rdf+n3", 		  		  Lang.N3);    
		mapContentTypeToLang.put("application/n3", 		  		  Lang.N3);   
		mapContentTypeToLang.put("text/n3", 		  		  	  Lang.N3);   
														  
		mapContentTypeToLang.put("application/turtle", 		  	Lang.TURTLE);    
		mapContentTypeToLang.put("text/turtle", 		      	Lang.TURTLE);    
		mapContentTypeToLang.put("application/x-turtle", 	  	Lang.TURTLE);
		mapContentTypeToLang.put("application/ld+json",         Lang.JSONLD);
														  
		mapContentTypeToLang.put("application/rdf+xml", 	  	Lang.RDFXML);	 
		mapContentTypeToLang.put("application/xml", 	  		 Lang.RDFXML);	 	 
		mapContentTypeToLang.put("text/plain", 		  			Lang.NTRIPLES);
		mapContentTypeToLang.put("application/n-triples", 		Lang.NTRIPLES);
		mapContentTypeToLang.put("text/plain", 		  			Lang.NTRIPLES);
														      
		mapContentTypeToLang.put("text/trig", 		  			Lang.TRIG); 
		mapContentTypeToLang.put("application/n-quads", 	  	Lang.NQUADS);      
		mapContentTypeToLang.put("text/trig", 		  			Lang.TRIG); 
		mapContentTypeToLang.put("application/n-quads",       	Lang.NQUADS);		 
		
		mapContentTypeToLang.put("application/sparql-results+xml",  Lang.RS_XML);
		// This replaces the earlier RDFXML entry for application/xml, so a lookup of
		// application/xml returns RS_XML.
		mapContentTypeToLang.put("application/xml",           Lang.RS_XML);
		mapContentTypeToLang.put("application/sparql-results+json", Lang.RS_JSON);
		mapContentTypeToLang.put("application/json",          Lang.RS_JSON);
		mapContentTypeToLang.put("text/csv",                  Lang.RS_CSV);
		mapContentTypeToLang.put("text/tab-separated-values", Lang.RS_TSV);
		
		mapContentTypeToLang.put("application/sparql-query",    Lang.SPARQL_QUERY);
		mapContentTypeToLang.put("application/sparql-update",      Lang.SPARQL_UPDATE);
		
	}

	/**
	 * A plain, case-sensitive HashMap lookup. A type with parameters such as "text/turtle;
	 * charset=utf-8", an unlisted type, or null returns null.
	 */
	public static Lang contentTypeToLang(String contentType){
		return mapContentTypeToLang.get(contentType);
	}
}

/*
 * Shared constants for the meta-model code: path and query separators, delimiter characters,
 * attribute name keys, the report root meta-model URIs, and the XSD, RDF, RDFS and OWL namespace
 * and term URIs. Fields of an interface are implicitly public static final, so each one is a
 * single shared value, including the string comparator at the end.
 */
package com.ibm.team.integration.reporting.metamodel.internal;

import java.text.Collator;
import java.util.Comparator;

/**
 * This interface defines the constants used in the internal meta-model model implementation
 *
 */
public interface MetamodelConstants {
	public static final String PathSeparator = "/";
	public static final String QuerySeparator = "?";

	// Delimiters
	public static final char UriDelimiter = '#';
	public static final char PropertyDelimiter = '-';
	/**
	 * The same slash as PathSeparator, kept as a char for character-based calls such as
	 * indexOf(char).
	 */
	public static final char PathDelimiter = '/';

	// Separators and delimiters
	public static final String BLANK = "";
	public static final String COLON = ":";
	public static final String COMMA = ",";
	public static final String SPACE = " ";
	public static final String UNDER_SCORE = "_";
	
	// Attribute names
	public static final String AttrCompatible = "compatibleAlias";
	public static final String AttrConcreteType = "concreteType";
	public static final String AttrFields = "fields";
	public static final String AttrHref = "href";
	public static final String AttrName = "name";
	public static final String AttrSuperTypes = "superTypes";

	public static final String PathList = "List";
	
	// Meta Model URIs
	public static final String ReportMetaModelUri = "http://jazz.reporting.service/rootMetaModel/";
	/**
	 * This is ReportMetaModelUri followed by Alias, written out in full, so changing one means
	 * changing the other.
	 */
	public static final String AliasTypeUri = "http://jazz.reporting.service/rootMetaModel/Alias";
	public static final String LiveOntology = "<live>";
	
	public static final String DefaultEncoding = "UTF-8";

	// XSD
	public static final String XSD_URI = "http://www.w3.org/2001/XMLSchema#";
	/**
	 * Each term URI here repeats its namespace constant as literal text, for example XSD_URI plus
	 * string, so edit them together.
	 */
	public static final String XSD_STRING = "http://www.w3.org/2001/XMLSchema#string";
	// RDF
	public static final String RDF_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
	public static final String RDF_PROPERTY = "http://www.w3.org/1999/02/22-rdf-syntax-ns#Property";
	public static final String RDF_XMLLiteral = "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral";
	// RDFS
	public static final String RDFS_URI = "http://www.w3.org/2000/01/rdf-schema#";
	public static final String RDFS_LABEL = "http://www.w3.org/2000/01/rdf-schema#label";
	public static final String RDFS_RANGE = "http://www.w3.org/2000/01/rdf-schema#range";
	public static final String RDFS_SUBCLASSOF = "http://www.w3.org/2000/01/rdf-schema#subClassOf";
	// OWL
	public static final String OWL_URI = "http://www.w3.org/2002/07/owl#";
	public static final String OWL_DATATYPE = "http://www.w3.org/2002/07/owl#DatatypeProperty";
	public static final String OWL_OBJECT_PROP = "http://www.w3.org/2002/07/owl#ObjectProperty";
	 
	
	// Constants
	public Comparator<String> stringSorter = new Comparator<String>() {
		@Override
		public int compare(String s1, String s2) {
			// A Collator for the JVM default locale is fetched on every comparison, so sorting
			// follows locale rules rather than raw char codes and tracks any change to the default
			// locale.
			return Collator.getInstance().compare(s1, s2);
		}
	};
	
}

/*
 * Shared names, directory names, query texts, regular expressions and RDF vocabulary for the
 * dataset layer. The partition names and vocabulary drive the branching in ConstructUtils, which
 * compares partition names with equals and passes type URIs as strings. Three SPARQL texts are
 * read from class-path resources when the class is initialised, so a read failure stops the whole
 * class from loading. Two regular expressions recognise, respectively, one fixed layout of
 * full-text SELECT query and a plain space-separated list of search words.
 */
package com.ibm.team.integration.lqe.lib.dataset.util;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.sparql.util.Symbol;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.Principal;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class DatasetConstants
{
	public static final String CONFIG_RECALC_GRAPH_COUNT = "lqe.recalcGraphCount";

	/**
	 * "shapes" and "version" select the special branches in ConstructUtils; "default" is one of
	 * the two partitions that bound selections may enter.
	 */
	public static final String DEFAULT_DATASET_NAME = "default";
	public static final String SHAPE_DATASET_NAME = "shapes";
	public static final String VERSION_DATASET_NAME = "version";
	public static final String HISTORY_DATASET_NAME = "history";

	public static final String INDEX_DIR_NAME = "indexTdb";
	public static final String LUCENE_DIR_NAME = "textIndex";
	public static final String SHAPE_INDEX_DIR_NAME = "shapeTdb";
	public static final String SHAPE_LUCENE_DIR_NAME = "shapeText";
	public static final String HISTORY_INDEX_DIR_NAME = "historyTdb";
	public static final String HISTORY_LUCENE_DIR_NAME = "historyText";
	public static final String VERSION_INDEX_DIR_NAME = "versionTdb";

	/**
	 * The resource name is relative, so it is looked up in this class's package, and the text is
	 * decoded with the JVM's default charset, so non-ASCII content depends on the platform. An
	 * IOException becomes IllegalStateException, which makes the static initialiser fail; Java
	 * then reports ExceptionInInitializerError and later uses of the class fail with
	 * NoClassDefFoundError.
	 */
	public static final String DEFAULT_PARTITION_CONSTRUCTOR;
	static
	{
		try
		{
			DEFAULT_PARTITION_CONSTRUCTOR = IOUtils.toString(DatasetConstants.class
					.getResourceAsStream("default.construct.sparql"), Charset.defaultCharset());
		}
		catch (IOException e)
		{
			// Something went terribly wrong, should have been able to find this
			// resource.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Holds a plain message, not a query; shape handling goes through createMergeShape instead.
	 */
	public static final String SHAPE_PARTITION_CONSTRUCTOR = "Shapes partition sparql construct has been deprecated.";

	/**
	 * Loaded the same way as DEFAULT_PARTITION_CONSTRUCTOR, from shapes.ask.sparql.
	 */
	public static final String SHAPE_PARTITION_ASK;
	static
	{
		try
		{
			SHAPE_PARTITION_ASK = IOUtils.toString(
					DatasetConstants.class.getResourceAsStream("shapes.ask.sparql"),
					Charset.defaultCharset());
		}
		catch (IOException e)
		{
			// Something went terribly wrong, should have been able to find this
			// resource.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Loaded the same way as DEFAULT_PARTITION_CONSTRUCTOR, from version.construct.sparql.
	 */
	public static final String VERSION_PARTITION_CONSTRUCTOR;
	static
	{
		try
		{
			VERSION_PARTITION_CONSTRUCTOR = IOUtils.toString(DatasetConstants.class
					.getResourceAsStream("version.construct.sparql"), Charset.defaultCharset());
		}
		catch (IOException e)
		{
			// Something went terribly wrong, should have been able to find this
			// resource.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Status values are case-sensitive strings; note that STATUS_INPROGRESS is upper case while
	 * the others are lower case.
	 */
	public static final String STATUS_SUCCESS = "success"; //$NON-NLS-1$
	public static final String STATUS_WARNINGS = "warnings"; //$NON-NLS-1$
	public static final String STATUS_FAILED = "failed"; //$NON-NLS-1$
	public static final String STATUS_UNKNOWN = "unknown"; //$NON-NLS-1$
	public static final String STATUS_INPROGRESS = "INPROGRESS";

	/**
	 * Jena Symbol, usable as a key in a Jena context.
	 */
	public static final Symbol symNodeTable = Symbol.create("x-lqe-sym:nodeTable");

	/**
	 * One shared Principal named "lqe-internal"; the anonymous class does not override equals, so
	 * two principals are equal only if they are this same instance.
	 */
	public static final Principal INTERNAL_USER = new Principal()
	{
		@Override
		public String getName()
		{
			return "lqe-internal";
		}
	};

	public static final String EMPTY_STRING = ""; //$NON-NLS-1$
	public static final String KEY_ATTR_QUERY_ID = "queryId"; //$NON-NLS-1$
	public static final String KEY_ATTR_PARTITION = "partition"; //$NON-NLS-1$
	public static final String KEY_ATTR_UUID = "uuid"; //$NON-NLS-1$
	public static final String KEY_ATTR_USER = "user"; //$NON-NLS-1$

	/**
	 * Regular expression source for one fixed layout of full-text query: SELECT ?subject
	 * ?predicate ?object, optional ?graph, ?score. The WHERE clause holds a fts:textMatch on a
	 * quoted string with an optional language tag, an optional GRAPH block and an optional "a
	 * <type>" restriction, then ORDER BY Desc(?score) and an optional VALUES or BINDINGS block
	 * over ?predicate. Capture group 1 is the optional ?graph, group 2 the search text and group 3
	 * the language tag.
	 */
	public static final String FTS_QUERY_PATTERN_STRING = "\\s*"
			+ "SELECT\\s+"
			+ "\\?subject\\s+"
			+ "\\?predicate\\s+"
			+ "\\?object\\s+"
			+ "(\\?graph\\s+)?"
			+ "\\?score\\s+"
			+ "WHERE\\s+\\{\\s*"
			+ "\\(\\s*"
			+ "\\?object\\s+"
			+ "\\?score\\s*"
			+ "\\)\\s*"
			+ "<http://jazz.net/ns/fts\\#textMatch>\\s+"
			+ "['\\\"](.*)['\\\"](@.*)?\\s*\\.\\s*"
			+ "(GRAPH\\s+"
			+ "\\?graph\\s+\\{\\s*)?"
			+ "\\?subject\\s+"
			+ "\\?predicate\\s+"
			+ "\\?object\\s*(\\.\\s*)?"
			+ "(\\?subject\\s+"
			+ "a\\s+"
			+ "<.*>\\s*(\\.\\s*)?)?"
			+ "(\\}\\s*)?\\}\\s*"
			+ "ORDER\\s+BY\\s+Desc\\(\\s*"
			+ "\\?score\\s*"
			+ "\\)\\s*"
			+ "((VALUES|BINDINGS)\\s+"
			+ "\\?predicate\\s+"
			+ "\\{.*\\}\\s*)?\\s*";

	/**
	 * DOTALL lets each ".*" span line breaks; without CASE_INSENSITIVE, keywords such as SELECT
	 * and Desc must appear in exactly that case.
	 */
	public static final Pattern FTS_QUERY_PATTERN = Pattern.compile(FTS_QUERY_PATTERN_STRING, Pattern.DOTALL);

	/**
	 * Note that these FTS patterns follow closely the pattern used to
	 * recognize the characters permitted in a SPARQL prefixed name.
	 * PN_CHARS_BASE:
	 * "A-Z "a-z" #x00C0 - #x00D6 "#x00D8 - #x00F6 #x00F8 - #x02FF#x0370 - #x037D "#x037F - #x1FFF #x200C - #x200D#x2070 - #x218F #x2C00 - #x2FEF#x3001 - #xD7FF #xF900 - #xFDCF#xFDF0 - #xFFFD #x10000 - #xEFFFF" PN_CHARS_U: PN_CHARS_BASE | "_"
	 * PN_CHARS: PN_CHARS_U | "-" | [0-9] | #x00B7 | [#x0300 - #x036F] | [#x203F - #x2040]
	 */
	public static final String FTS_PN_CHARS_BASE = "A-Za-z"
			+ "\\u00C0-\\u00D6"
			+ "\\u00D8-\\u00F6"
			+ "\\u00F8-\\u02FF"
			+ "\\u0370-\\u037D"
			+ "\\u037F-\\u1FFF"
			+ "\\u200C-\\u200D"
			+ "\\u2070-\\u218F"
			+ "\\u2C00-\\u2FEF"
			+ "\\u3001-\\uD7FF"
			+ "\\uF900-\\uFDCF"
			+ "\\uFDF0-\\uFFFD"
			+ "\\x{10000}-\\x{EFFFF}";

	/**
	 * Adds underscore to the base letters, as in the SPARQL PN_CHARS_U rule.
	 */
	public static final String FTS_PN_CHARS_U = FTS_PN_CHARS_BASE + "_";

	/**
	 * The hyphen is escaped so it is a literal character, followed by the 0-9 range and the
	 * combining marks.
	 */
	public static final String FTS_PN_CHARS = FTS_PN_CHARS_U
			+ "\\-0-9"
			+ "\\u00B7"
			+ "\\u0300-\\u036F"
			+ "\\u203F-\\u2040";

	/**
	 * One or more name characters; any other punctuation breaks a word.
	 */
	public static final String FTS_WORD = "[" + FTS_PN_CHARS + "]+";

	/**
	 * Only U+0020 counts as a separator, so tabs or line breaks between words do not match.
	 */
	public static final String FTS_BL = "\\u0020";

	/**
	 * Optional leading spaces, a word, then any number of groups of spaces plus a word, then
	 * optional trailing spaces; for example "  foo  bar " fits, while "foo,bar" does not. It is
	 * anchored at the start only.
	 */
	public static final String FTS_PATTERN = "^" + FTS_BL + "*"
			+ FTS_WORD
			+ "(" + FTS_BL + "+" + FTS_WORD + ")*"
			+ FTS_BL + "*";

	public static final Pattern FTS_PATTERN_PATTERN = Pattern.compile(FTS_PATTERN);

	public static final String LQENS = "http://jazz.net/ns/lqe#";
	public static final String TRS_RESOURCE_ETAG_LOCALNAME = "eTag";
	public static final String TYPE_LOCALNAME = "type";
    public static final String TITLE_LOCALNAME = "title";
    public static final String GRAPHSTATEID_LOCALNAME = "graphStateId";
    
    /**
     * Full URI string of the graphStateId property, built from the lqe namespace.
     */
    public static final String GRAPHSTATEID_URI = LQENS + GRAPHSTATEID_LOCALNAME;
    
	public static final Property TRS_ETAG_PROPERTY = ResourceFactory.createProperty(LQENS, TRS_RESOURCE_ETAG_LOCALNAME);
	public static final Property LQE_TYPE_PROPERTY = ResourceFactory.createProperty(LQENS, TYPE_LOCALNAME);
	public static final Property LQE_TITLE_PROPERTY = ResourceFactory.createProperty(LQENS, TITLE_LOCALNAME);
	/**
	 * Property in the lqe namespace named subjectAccessContext.
	 */
	public static final Property LQE_SUBJECT_ACCESS_CONTEXT_PROPERTY = ResourceFactory.createProperty(LQENS, "subjectAccessContext");

	public static final String CONFIG_SELECTS_URI = "http://open-services.net/ns/config#selects";
	public static final Property CONFIG_SELECTS_PROPERTY = ResourceFactory.createProperty(CONFIG_SELECTS_URI);
	
	public static final Property LQE_GRAPHSTATEID_PROPERTY = ResourceFactory.createProperty(LQENS, GRAPHSTATEID_LOCALNAME);
	
	public static final String CONFIG_SELECTIONS_RESOURCE_URI = "http://open-services.net/ns/config#Selections";
	/**
	 * Same URI string as TYPE_OSLC_CONFIG_SELECTIONS, as a Resource.
	 */
	public static final Resource CONFIG_SELECTIONS_RESOURCE = ResourceFactory.createResource(CONFIG_SELECTIONS_RESOURCE_URI);
	/**
	 * Built from one full URI rather than from a namespace and local name.
	 */
	public static final Property TRS_PROVIDER_PROPERTY = ResourceFactory
			.createProperty("http://jazz.net/ns/trs#TrackedResourceSetProvider");

	public static final Property LQE_VERSION_PROPERTY = ResourceFactory.createProperty(LQENS, "version");

	/**
	 * Type URIs as strings; ConstructUtils passes the selections and unbound-selections ones to
	 * isRdfType.
	 */
	public static final String TYPE_OSLC_CONFIG_CONFIGURATION = "http://open-services.net/ns/config#Configuration";
	public static final String TYPE_OSLC_CONFIG_SELECTIONS = "http://open-services.net/ns/config#Selections";
	public static final String TYPE_OSLC_CONFIG_VERSIONED = "http://open-services.net/ns/config#VersionResource";
	public static final String TYPE_OSLC_CONFIG_UNBOUND_SELECTIONS = "http://open-services.net/ns/config#UnboundSelections";

	/**
	 * Six lqe and provider properties, including the lqe:type and lqe:title that getModelToIndex
	 * can strip.
	 */
	public static final Property[] LQE_EXTRA_PROPERTIES =
			new Property[] {
					LQE_TITLE_PROPERTY,
					LQE_TYPE_PROPERTY,
			        LQE_GRAPHSTATEID_PROPERTY,
					LQE_VERSION_PROPERTY,
					TRS_PROVIDER_PROPERTY,
					TRS_ETAG_PROPERTY
			};

}

/*
 * Holds the shared string constants of the document generation code: folder names, file
 * extensions, output and template format names, request and progress keys, charset names, URL
 * fragments, message keys and page-layout values. It has no behaviour. The context listener in
 * this package uses the home folder name and the log and lifecycle message keys.
 */
package com.ibm.team.integration.reporting.ui.rrdg.docgen;

public class RRDGConstants {

	/**
	 * Name of the home subfolder. It is appended to the application root, and it is the only
	 * top-level directory kept when the WAR is unpacked.
	 */
	public static final String RPE_HOME_FOLDER = "rpe";
	/**
	 * Key names for the maximum image width and height; no units or limits are attached here.
	 */
	public static final String RPE_DOCGEN_FORM_MAX_IMAGE_WIDTH = "maxImageWidth";
	public static final String RPE_DOCGEN_FORM_MAX_IMAGE_HEIGHT = "maxImageHeight";

	/**
	 * Each output format name is followed by its paired file extension; the Word format maps to
	 * .doc.
	 */
	public static final String RPE_OUTPUT_FORMAT_WORD = "word";
	public static final String RPE_OUTPUT_FORMAT_WORD_EXTENSION = ".doc";

	public static final String RPE_OUTPUT_FORMAT_PDF = "pdf";
	public static final String RPE_OUTPUT_FORMAT_PDF_EXTENSION = ".pdf";

	public static final String RPE_OUTPUT_FORMAT_HTML = "html";
	public static final String RPE_OUTPUT_FORMAT_HTML_EXTENSION = ".html";

	public static final String RPE_OUTPUT_FORMAT_XSLFO = "xslfo";
	public static final String RPE_OUTPUT_FORMAT_XSLFO_EXTENSION = ".xslfo";

	/**
	 * templateFormat and templateFormats are key names, while table, book and graph are format
	 * names defined alongside them.
	 */
	public static final String RPE_TEMPLATE_FORMAT = "templateFormat";
	public static final String RPE_TEMPLATE_FORMATS = "templateFormats";
	public static final String RPE_TEMPLATE_FORMAT_TABLE = "table";
	public static final String RPE_TEMPLATE_FORMAT_BOOK = "book";
	public static final String RPE_TEMPLATE_FORMAT_GRAPH = "graph";

	public static final String RPE_DOCGEN_OUTPUT_FORMAT = "outputFormat";
	public static final String RPE_TEMPLATE_VARIABLES = "templateVariables";
	public static final String RPE_TEMPLATE_PATH = "templatePath";

	/**
	 * Charset names written in the form that java.nio.charset.Charset.forName accepts.
	 */
	public static final String CHARSET_ISO_8859_1 = "ISO-8859-1";
	public static final String CHARSET_UTF8 = "UTF-8";

	/**
	 * The Java escape leaves a single backslash, so the first prefix is file: followed by one
	 * backslash, and RPE_URL_DOUBLE_BACKSLASH is one backslash character; each pairs with its
	 * forward-slash counterpart.
	 */
	public static final String RPE_URL_FILE_PREFIX_DOUBLE_BACKSLASH = "file:\\";
	public static final String RPE_URL_FILE_PREFIX_FORWARD_SLASH = "file:/";
	public static final String RPE_URL_DOUBLE_BACKSLASH = "\\";
	public static final String RPE_URL_FORWARD_SLASH = "/";
	
	/**
	 * Extensions include the leading dot, so they can be appended directly to a base file name.
	 */
	public static final String RPE_TEMPLATE_EXTENSION = ".dta";

	public static final String RPE_SPECIFICATION_EXTENSION = ".dsx";

	public static final String RPE_SCHEMA_DEFINITION_EXTENSION = ".xsd";

	/**
	 * Temporary folder names, one for templates and one for generation output.
	 */
	public static final String RPE_TEMPORARY_FOLDER_RPE_TEMPLATE = "rpe_template";
	public static final String RPE_TEMPORARY_FOLDER_RPE_DOCGEN = "rpe_docgen";

	/**
	 * Two progress key names, the Completed status value, and a literal placeholder token string.
	 */
	public static final String RPE_DOCGEN_PROGRESS_DATA = "docgenProgressData";
	public static final String RPE_DOCGEN_PROGRESS_STATUS = "docgenProgressStatus";
	public static final String RPE_DOCGEN_PROGRESS_COMPLETED = "Completed";
	public static final String RPE_DOCGEN_PROGRESS_TABLE_PLACEHOLDER = "<<tableRows>>";
	
	/**
	 * Prefix joined to a variable name, as in var_title.
	 */
	public static final String RPE_PARAM_VARIABLE_PREFIX = "var_";
	
	public static final String EMPTY_STRING = "";
	public static final String COLON = ":";
	public static final String UNDERSCORE = "_";
	/**
	 * Holds the name of the system property, not the separator itself; passing it to
	 * System.getProperty gives the platform line ending.
	 */
	public static final String SYSTEM_LINE_SEPARATOR = "line.separator";
	
	/**
	 * The token prefix is also the start of the secret prefix, so matching on access_token_ alone
	 * also matches secret cookie names.
	 */
	public static final String JRS_COOKIE_ACCESS_TOKEN_STRING = "access_token_";
	public static final String JRS_COOKIE_ACCESS_TOKEN_SECRET_STRING = "access_token_secret_";
	
	/**
	 * Message keys whose value equals the constant's own name; the listener passes keys of this
	 * kind to SGSMessages.getString and logs the result, sometimes with a value appended.
	 */
	public static final String RPE_RRDG_LOG_TEMPLATE_FILE_PATH = "RPE_RRDG_LOG_TEMPLATE_FILE_PATH";
	public static final String RPE_RRDG_LOG_EXTRACT_TEMPLATE_TO_TEMP_LOCATION = "RPE_RRDG_LOG_EXTRACT_TEMPLATE_TO_TEMP_LOCATION";
	public static final String RPE_RRDG_LOG_TEMPLATE_FORMAT = "RPE_RRDG_LOG_TEMPLATE_FORMAT";
	
	public static final String RPE_RRDG_LOG_CREATING_TEMPLATE = "RPE_RRDG_LOG_CREATING_TEMPLATE";
	public static final String RPE_RRDG_LOG_TEMPLATE_CREATED_AT_PATH = "RPE_RRDG_LOG_TEMPLATE_CREATED_AT_PATH";
	
	public static final String RPE_RRDG_LOG_INITIATING_RPE_SPEC_EXPORT = "RPE_RRDG_LOG_INITIATING_RPE_SPEC_EXPORT";
	public static final String RPE_RRDG_LOG_CREAT_RPE_SPEC = "RPE_RRDG_LOG_CREAT_RPE_SPEC";
	public static final String RPE_RRDG_LOG_SPEC_BEING_CREATED = "RPE_RRDG_LOG_SPEC_BEING_CREATED";
	public static final String RPE_RRDG_LOG_SPEC_IS_CREATED = "RPE_RRDG_LOG_SPEC_IS_CREATED";
	
	public static final String RPE_RRDG_LOG_INIT_SPEC_DOWNLOAD_PROCESS = "RPE_RRDG_LOG_INIT_SPEC_DOWNLOAD_PROCESS";
	public static final String RPE_RRDG_LOG_DOCGEN_PROCESS_INIT = "RPE_RRDG_LOG_DOCGEN_PROCESS_INIT";
	public static final String RPE_RRDG_LOG_DOWNLOAD_DOCGEN_TEMP_FOLDER = "RPE_RRDG_LOG_DOWNLOAD_DOCGEN_TEMP_FOLDER";
	public static final String RPE_RRDG_LOG_DOWNLOAD_DOCGEN_TEMP_FILE_NAME = "RPE_RRDG_LOG_DOWNLOAD_DOCGEN_TEMP_FILE_NAME";
	
	public static final String RPE_RRDG_LOG_REMOVE_UNWANTED_FORMATS = "RPE_RRDG_LOG_REMOVE_UNWANTED_FORMATS";
	public static final String RPE_RRDG_LOG_SETTING_OUTPUT_PATH_FOR_FORMATS = "RPE_RRDG_LOG_SETTING_OUTPUT_PATH_FOR_FORMATS";
	public static final String RPE_RRDG_LOG_CONF_DATA_SOURCE = "RPE_RRDG_LOG_CONF_DATA_SOURCE";
	public static final String RPE_RRDG_LOG_CONF_VARIABLES = "RPE_RRDG_LOG_CONF_VARIABLES";
	public static final String RPE_RRDG_LOG_ACTUAL_DOCGEN_INITIATED = "RPE_RRDG_LOG_ACTUAL_DOCGEN_INITIATED";
	public static final String RPE_RRDG_LOG_DOCGEN_FINISHED = "RPE_RRDG_LOG_DOCGEN_FINISHED";
	
	public static final String RPE_RRDG_LOG_INIT_RPE_HOME = "RPE_RRDG_LOG_INIT_RPE_HOME";
	public static final String RPE_RRDG_LOG_RPE_HOME_IS_NULL = "RPE_RRDG_LOG_RPE_HOME_IS_NULL";
	public static final String RPE_RRDG_LOG_EXTRACT_RPE_HOME = "RPE_RRDG_LOG_EXTRACT_RPE_HOME";
	public static final String RPE_RRDG_LOG_RPE_HOME_AFTER_EXTRACT_FROM_WAR = "RPE_RRDG_LOG_RPE_HOME_AFTER_EXTRACT_FROM_WAR";
	public static final String RPE_RRDG_LOG_FAILED_EXTRACT_RPE_HOME = "RPE_RRDG_LOG_FAILED_EXTRACT_RPE_HOME";
	public static final String RPE_RRDG_LOG_SETTING_RPE_HOME = "RPE_RRDG_LOG_SETTING_RPE_HOME";

	public static final String RPE_RRDG_LOG_INVALID_EXPRESSION_TYPE = "RPE_RRDG_LOG_INVALID_EXPRESSION_TYPE";
	public static final String RPE_RRDG_LOG_FILE_SEPERATOR = "RPE_RRDG_LOG_FILE_SEPERATOR";
	
	/**
	 * Keys for the context listener's startup and shutdown log messages.
	 */
	public static final String RPE_RRDG_CONTEXT_LISTENER_INIT = "RPE_RRDG_CONTEXT_LISTENER_INIT";
	public static final String RPE_RRDG_CONTEXT_LISTENER_DESTROY = "RPE_RRDG_CONTEXT_LISTENER_DESTROY";
	
	public static final String RPE_DOCGEN_UNIQUE_ID = "docgenUniqueId";
	/**
	 * Fixed HTML for the no-progress case; the pieces are joined at compile time, and the tab
	 * characters become part of the markup.
	 */
	public static final String RPE_DOCGEN_NO_PROGRESS_DATA_HTML = "<table class=\"table table-striped1\" style=\"width:300px !important\">" +
			"\t\t<tbody>" +
			"\t\t\t<tr style=\"height:200px\">" +
			"\t\t\t\t<td>No Document generation started yet!</td>" +
			"\t\t\t</tr>" +
			"\t\t</tbody>" +
			"\t\t</table>";
	
	/**
	 * Font sizes are stored as the strings 8, 12 and 16; FontSize, Orientation and PaperSize are
	 * key names, and port and land are the orientation values.
	 */
	public static final String RPE_DOCGEN_FONT_SMALL="8";
	public static final String RPE_DOCGEN_FONT_MEDIUM="12";
	public static final String RPE_DOCGEN_FONT_LARGE="16";
	public static final String RPE_DOCGEN_FONSIZE="FontSize";
	public static final String RPE_DOCGEN_ORIENTATION="Orientation";
	public static final String RPE_DOCGEN_ORIENTATION_PORT="port";
	public static final String RPE_DOCGEN_ORIENTATION_LAND="land";
	public static final String RPE_DOCGEN_PAPER_SIZE="PaperSize";

}

/*
 * Holds the string constants of the reporting web UI: request path segments, request and attribute
 * names, the locations of JSPX views, content types, and OSLC and compact-rendering property
 * names. It extends the data-layer ServletConstants, so callers reach both sets through this one
 * class. A field declared here with the same name as an inherited one hides the inherited one.
 */
package com.ibm.team.integration.reporting.ui.constants;

public class ServletConstants extends com.ibm.team.integration.reporting.data.constants.ServletConstants {

    /**
     * Path segments such as this are plain words with no slashes, so callers join them to a base
     * path themselves.
     */
    public static final String VIEW_PATH = "view";
    public static final String CONTENT_WIDGET_PATH = "widget/content";
    
    public static final String WEBUI_ENDPOINT_LIST_TITLE = "webUI_EndpointListTitle";
    
    public static final String XSD_TYPE_MAP = "xsdTypeMap";
    public static final String TEMP_DATA_TYPE_MAP = "tempTypeMap";

    //JSPX
    public static final String LIST_QUERIES_JSPX = "/WEB-INF/pages/list_queries.jspx";
    /**
     * Every view lives under /WEB-INF, which the servlet container never serves to clients
     * directly, so these pages can only be reached by a forward or include from server code.
     */
    public static final String LIST_ENDPOINTS_JSPX = "/WEB-INF/pages/list_endpoints.jspx";
    public static final String SHOW_SERVICE_JSPX = "/WEB-INF/pages/show_service.jspx";
    public static final String EDIT_SERVICE_JSPX = "/WEB-INF/pages/edit_service.jspx";
    public static final String SHOW_QUERY_JSPX = "/WEB-INF/pages/show_query.jspx";
    public static final String SHOW_ENDPOINT_JSPX = "/WEB-INF/pages/show_endpoint.jspx";
    public static final String ADD_EDIT_QUERY_JSPX = "/WEB-INF/pages/add_edit_query.jspx";
    public static final String ADD_EDIT_ENDPOINT_JSPX = "/WEB-INF/pages/add_edit_endpoint.jspx";
    public static final String XSD_GEN_JSPX = "/WEB-INF/pages/gen/XSDGen.jspx";
    public static final String DATASERVICES_XSD_GEN_JSPX = "/WEB-INF/pages/gen/data_service_list_xsd.jspx";
    public static final String DATASERVICES_GEN_JSPX = "/WEB-INF/pages/gen/data_service_list.jspx";
 
    public static final String BANNER_RIGHT_NAME = "sparqlgateway_BannerRight";
    /**
     * Fully qualified class name kept as a string next to its registration name above.
     */
    public static final String BANNER_RIGHT_CLASS = "com.ibm.rational.reporting.sparqlgateway.BannerRight";
    
    public static final String IS_ADD_PAGE = "isAddPage";
    
    /**
     * Values of a report-definition operation; the two parameter names below carry the report
     * being edited and the report being copied.
     */
    public static final String REPORTDEFINITION_WYSIWYG_EDIT_OPERATION = "wysiwyg";
    public static final String REPORTDEFINITION_COPY_OPERATION = "copy";
    public static final String PARAMETER_REPORT_ATTR = "reportID";
    public static final String PARAMETER_COPIED_REPORT_ATTR = "copyReportID";
	
    public static final String UI_RESULTS_PATH = "results";
    public static final String EXPORT_PATH = "export";
    public static final String PARTIAL_PATH = "partial";
    public static final String REPORT_PATH = "report";
    public static final String VISUALIZATION_PATH = "viz";
    public static final String SELECT_CONFIGURATION_PATH = "selectConfiguration";
    public static final String MAX_ROWS = "maxRows";

    /**
     * Header name; the media type values below are meant for this header.
     */
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String HTML = "text/html";  
    public static final String IMAGE_PNG = "image/png";
    public static final String IMAGE_SVG = "image/svg+xml";
    
    //Parameters
    public static final String DEBUG_MODE = "debug";
    
    //OSLC Properties
    public static final String OSLC_SMALL_PREVIEW = "oslc:smallPreview";
    /**
     * Prefixed names as written in OSLC RDF/XML; the compact properties further down use the same
     * hint names without the oslc prefix.
     */
    public static final String OSLC_PREVIEW = "oslc:Preview";
    public static final String OSLC_DOCUMENT = "oslc:document";
    public static final String RDF_RESOURCE = "rdf:resource";
    public static final String OSLC_HINTWIDTH = "oslc:hintWidth";
    public static final String OSLC_HINTHEIGHT = "oslc:hintHeight";
    
    //Compact Properties
    public static final String COMPACT_URL = "compacturl";
    public static final String HWIDTH = "hintWidth";
    public static final String HHEIGHT = "hintHeight";
    public static final String URL = "url";
}

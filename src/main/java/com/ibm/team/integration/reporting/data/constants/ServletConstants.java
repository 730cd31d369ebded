/*
 * Collects string and integer constants for the data layer on top of those inherited from the
 * model-level class with the same simple name. They cover XML element and attribute names for a
 * dataset document, identifiers for data services, namespace values for schema output, and update
 * query option codes.
 */
package com.ibm.team.integration.reporting.data.constants;

public class ServletConstants extends com.ibm.team.integration.reporting.model.constants.ServletConstants {
	public static final String COGNOS_XML_NS = "http://developer.cognos.com/schemas/xmldata/1/"; //$NON-NLS-1$
	public static final String COGNOS_XML_START_ELE_NAME = "dataset"; //$NON-NLS-1$
	public static final String COGNOS_XML_ELE_METADATA = "metadata"; //$NON-NLS-1$
	public static final String COGNOS_XML_ELE_ITEM = "item"; //$NON-NLS-1$
	public static final String COGNOS_XML_ITEM_ATTR_NAME = "name"; //$NON-NLS-1$
	public static final String COGNOS_XML_ITEM_ATTR_TYPE = "type"; //$NON-NLS-1$
	public static final String COGNOS_XML_ITEM_ATTR_LENGTH = "length"; //$NON-NLS-1$
	public static final String COGNOS_XML_ELE_DATA = "data"; //$NON-NLS-1$
	public static final String COGNOS_XML_ELE_ROW = "row"; //$NON-NLS-1$
	public static final String COGNOS_XML_ELE_VALUE = "value"; //$NON-NLS-1$

	public static final String REPORTABLE_REST_DATA_SERVICE = "REPORTABLE_REST_DATA_SERVICE"; //$NON-NLS-1$
	public static final String REPORTABLE_REST_DATA_SERVICE_EXCEL = "REPORTABLE_REST_DATA_SERVICE_EXCEL"; //$NON-NLS-1$
	public static final String REPORTABLE_REST_DATA_SERVICE_RPE = "REPORTABLE_REST_DATA_SERVICE_RPE"; //$NON-NLS-1$

	public static final String COGNOS_DATA_SERVICE = "COGNOS_DATA_SERVICE"; //$NON-NLS-1$

	public static final String UI_DATA_SERVICE = "UI_DATA_SERVICE"; //$NON-NLS-1$

	public final static String XSD_TARGET_NAMESPACE = "http://jazz.net/ns/reporting/sparqlgateway/instance"; //$NON-NLS-1$
	public final static String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$
	public final static String XSI_NAMESPACE_PREFIX = "xs"; //$NON-NLS-1$
	/**
	 * Built from the prefix, so it evaluates to "xs:schemaLocation"; changing the prefix changes
	 * this attribute name too.
	 */
	public final static String SCHEMA_LOCATION_ATTRIBUTE_NAME = XSI_NAMESPACE_PREFIX + ":schemaLocation"; //$NON-NLS-1$

	/**
	 * Three option codes, 0, 1 and 2. Callers compare ints against them, so the values must stay
	 * distinct.
	 */
	public static final int UPDATE_QUERY_OPTION_RAW = 0;
	public static final int UPDATE_QUERY_OPTION_REST = 1;
	public static final int UPDATE_QUERY_OPTION_COGNOS = 2;
}

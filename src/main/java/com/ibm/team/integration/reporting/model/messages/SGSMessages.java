/*
 * Extends the shared SGSMessages class with extra message constants, each a String whose value is
 * its own name.
 */
package com.ibm.team.integration.reporting.model.messages;

public class SGSMessages extends com.ibm.team.integration.reporting.common.messages.SGSMessages{
	
	/**
	 * Declared static but not final, unlike the constants below, so these can be reassigned at
	 * runtime and are not inlined into callers; the same holds for the other static public fields.
	 */
	static public String ResultBaseService_parse_lqe_authLink = "ResultBaseService_parse_lqe_authLink";
	
	static public String ResultBaseService_obtain_lqe_authLink = "ResultBaseService_obtain_lqe_authLink";

	/**
	 * Final constants are compiled into the classes that use them, so changing a value needs those
	 * classes rebuilt.
	 */
	public final static String TDBResourceStore_EndpointAddSuccessfully = "TDBResourceStore_EndpointAddSuccessfully";
	
	public final static String TDBResourceStore_QueryAddSuccessfully = "TDBResourceStore_QueryAddSuccessfully";
	
	public final static String TDBResourceStore_ScheduleAddSuccessfully = "TDBResourceStore_ScheduleAddSuccessfully";
	
	public final static String TDBResourceStore_ExportDataAddSuccessfully = "TDBResourceStore_ExportDataAddSuccessfully";
	
	public final static String TDBResourceStore_ExportResultAddSuccessfully = "TDBResourceStore_ExportResultAddSuccessfully";
	
	public final static String ClassLoaderUtil_JenaModel_Init = "ClassLoaderUtil_JenaModel_Init";
	
	static public String Query_EmptyQueryError_message = "Query_EmptyQueryError_message";
	
	static public String WebUI_CategoryGeneral = "WebUI_CategoryGeneral";
	
	static public String UTILITIES_QM_RIDW_VW_TEST_CATEGORY = "UTILITIES_QM_RIDW_VW_TEST_CATEGORY";
	
	/**
	 * Fields declared here hide any same-named field of the superclass when read through this
	 * class.
	 */
	public final static String SaferUnzipperFileOutsideTarget="SaferUnzipperFileOutsideTarget";
	
	public final static String SaferUnzipperTooManyFiles="SaferUnzipperTooManyFiles";
	
	public final static String SaferUnzipperExceedsDataLimit="SaferUnzipperExceedsDataLimit";
	
	public final static String SaferUnzipperFileAlreadyExists="SaferUnzipperFileAlreadyExists";
	
	public final static String SaferUnzipperContainsNestedFolders="SaferUnzipperContainsNestedFolders";
	
	public final static String SaferUnzipperFileNotFound="SaferUnzipperFileNotFound";
}

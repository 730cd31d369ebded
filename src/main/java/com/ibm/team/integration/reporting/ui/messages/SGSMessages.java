/*
 * Adds web UI message keys to the inherited data-layer set of message keys. Each constant's value
 * is exactly its own name, so the key text matches the identifier used in code. Any key added here
 * should follow the same pattern.
 */
package com.ibm.team.integration.reporting.ui.messages;

public class SGSMessages extends com.ibm.team.integration.reporting.data.messages.SGSMessages {

	public static final String WebUI_DescribeYourEndpoint = "WebUI_DescribeYourEndpoint";
	public static final String WebUI_DescribeYourQuery = "WebUI_DescribeYourQuery";
	public static final String WebUI_Queries           = "WebUI_Queries";
	public static final String WebUI_ReportDefinitions = "WebUI_ReportDefinitions";
	public static final String WebUI_Schedules         = "WebUI_Schedules";
	public static final String WebUI_Results           = "WebUI_Results";
	/**
	 * Three visibility keys: public, public and owned by the current user, and private.
	 */
	public static final String WebUI_Visibility_Public = "WebUI_Visibility_Public";
	public static final String WebUI_Visibility_Public_Mine = "WebUI_Visibility_Public_Mine";
	public static final String WebUI_Visibility_Private     = "WebUI_Visibility_Private";
	/**
	 * Keys for the banner's home menu and administration entries.
	 */
	public static final String WebUI_Banner_HomeMenu_Personal_Dashboards = "WebUI_Banner_HomeMenu_Personal_Dashboards";
	public static final String WebUI_Banner_HomeMenu_All_Projects        = "WebUI_Banner_HomeMenu_All_Projects";
	public static final String WebUI_Banner_Administration               = "WebUI_Banner_Administration";
	public static final String WebUI_Banner_HomeMenu_JTS_Home            = "WebUI_Banner_HomeMenu_JTS_Home";
	public static final String WebUI_Banner_HomeMenu_LPA                 = "WebUI_Banner_HomeMenu_LPA";
}

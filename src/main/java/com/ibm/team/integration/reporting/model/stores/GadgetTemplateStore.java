/*
 * Renders gadget templates loaded from the web application's gadget template directory, filling
 * each one with an attribute map built from the current request. The constructor loads the store
 * once. Every render then builds a fresh map holding the request's report definition bean,
 * debug-dependent strings, chart usage, the JTS context root and root URL from AppConfiguration,
 * and a localized loading message. getGadgetPage may render twice, wrapping the first result in
 * the preview template when the preview parameter is "true".
 */
package com.ibm.team.integration.reporting.model.stores;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.stores.TemplateStore;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class GadgetTemplateStore extends TemplateStore 
{
	public static final String STORE_DIRECTORY = "WEB-INF/gadgetTemplates";
	public static final String STORE_NAME = "gadgetTemplates";

	public static final String TEMPLATE_GADGET_XML = "gadget_xml";
	public static final String TEMPLATE_GADGET_PAGE = "gadget_page_html";
	public static final String TEMPLATE_PREVIEW_PAGE = "preview_page_html";
	
	public static final String ATTRIB_GADGET_TITLE = "GADGET_TITLE";
	public static final String ATTRIB_GADGET_DESCRIPTION = "GADGET_DESCRIPTION";
	public static final String ATTRIB_GADGET_PAGE_HTML = "GADGET_PAGE_HTML";
	public static final String ATTRIB_REPORT_DEFINITION_URL = "REPORT_DEFINITION_URL";
	public static final String ATTRIB_OAUTH = "OAUTH";
	
	private HttpServletRequest _request;
		
	public GadgetTemplateStore(HttpServletRequest request) {
		_request = request;
		
		// getSession() with no arguments creates a session if the request has none; getRealPath
		// turns the relative store directory into a file system location.
		ServletContext context = _request.getSession().getServletContext();
		
		loadTemplateStore(STORE_NAME, context.getRealPath(STORE_DIRECTORY));
	}

	/**
	 * Builds a new attribute map on every call, so the values reflect the request and
	 * configuration at render time.
	 */
	public String getTemplateString(String templateName) throws ModelHandleException {
		
		return super.getTemplateString(templateName, getAttributesMap());
	}


	public String getGadgetXml() throws ModelHandleException {
		return getTemplateString(TEMPLATE_GADGET_XML);
	}

	
	public String getGadgetPage() throws ModelHandleException 
	{
		
		// One map serves both renders, so the preview template sees the same attributes plus the
		// rendered gadget page.
		Map<String, Object> 	attribs = getAttributesMap();

		String gadgetPage = getTemplateString(TEMPLATE_GADGET_PAGE, attribs);
		
		boolean previewPage = getBooleanArgument("preview");
		
		if(!previewPage)
		{	
			//return plain gadget page
			return gadgetPage;
		}

		// The finished gadget page is added under GADGET_PAGE_HTML for the preview template to
		// embed.
		attribs.put(ATTRIB_GADGET_PAGE_HTML, gadgetPage);
		return getTemplateString(TEMPLATE_PREVIEW_PAGE, attribs);
	}
	
	/**
	 * Returns the path part of the JTS root URL with one trailing slash removed, so path "/jts/"
	 * becomes "/jts" and a bare "/" becomes the empty string.
	 */
	private String getJtsContextRoot()
	{
		AppConfiguration instance = AppConfiguration.getInstance();

		String jtsRootUrl = instance.getJTSRootURL();
		URI jtsRootUri = URI.create(jtsRootUrl);
		
		String jtsContextRoot = jtsRootUri.getPath();
		
		if(jtsContextRoot.endsWith("/"))
		{
			jtsContextRoot = jtsContextRoot.substring(0,jtsContextRoot.length() - 1);
		}
		
		return jtsContextRoot;
	}
	
	private Map<String, Object> getAttributesMap() 
	{
		ReportDefinitionBean defnBean = (ReportDefinitionBean) _request.getAttribute("reportDefinitionBean");
				
		Map<String, Object> map = new HashMap<String, Object>();
		
		// The Definition key is left out, rather than mapped to null, when the request carries no
		// report definition bean.
		if (defnBean != null)
		{
			map.put("Definition", defnBean);
		}
		
		map.put(ATTRIB_OAUTH, SR_Utils.getOAuthServiceUrlSection());
		
		boolean debugMode = isDebugMode();
		
		// With debug=true the three strings below become "?debug=true", ".js.uncompressed" and
		// ".uncompressed.js"; otherwise each is empty, so appending them adds nothing.
		map.put("isDebug", debugMode);
		map.put("DEBUG_MODE", debugMode ? "?debug=true" : "");
		map.put("DEBUG_MODULE_EXT", debugMode ? ".js.uncompressed" : "");
		map.put("DEBUG_EXTENSION", debugMode ? ".uncompressed.js" : "");

		map.put("usesChartVisualization", usesChartVisualization(defnBean));
		
		map.put("JTS_CONTEXT_ROOT", getJtsContextRoot());
		
		AppConfiguration instance = AppConfiguration.getInstance();

		map.put("JTS_ROOT_URL", instance.getJTSRootURL());
		
		// The message id doubles as the map key; SGSMessages resolves its text using the request.
		addMessage(map,"WebUI_LoadingPleaseWait");
		
		return map;
	}
	
	private void addMessage(Map<String, Object> map, String messageId)
	{
		map.put(messageId, SGSMessages.getClientString(messageId, _request));
		
	}
	
	private boolean usesChartVisualization(ReportDefinitionBean bean) {
		return bean != null && bean.hasChartVisualization();
	}

	private boolean isDebugMode() 
	{
		return getBooleanArgument("debug");
	}

	private boolean getBooleanArgument(String name) 
	{
		boolean flag = false;
		// Only the exact lowercase string "true" sets the flag; a missing parameter, "TRUE" or "1"
		// all give false.
		String arg = _request.getParameter(name);
		
		if (arg != null && arg.equals("true"))
		{
			flag = true;
		}
		
		return flag;
	}

}

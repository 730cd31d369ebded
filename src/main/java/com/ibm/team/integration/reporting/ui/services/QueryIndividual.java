/*
 * Serves the web UI pages for a single query by overriding the model-layer query servlet. GET and
 * POST requests for a part below a query go to the application container, and all other requests
 * go to the superclass. The protected methods override superclass hooks of the same name. Each one
 * reads the shared resource store from the servlet context attribute "model2" and uses the Accept
 * header to decide whether the caller wants RDF. RDF cases are passed back to the superclass. HTML
 * cases fill request attributes (the bean, a message helper, a fresh CSRF nonce, the banner
 * setting) and forward to a JSPX page.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.MessageUtilForJsp;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.StringTemplateDataType;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class QueryIndividual extends com.ibm.team.integration.reporting.model.services.QueryIndividual{

	/** The parts below a query (results, dataservice, cognosxml, export...) are REST services. */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The sub-resource check runs before super.doGet, so results, export and similar requests
		// never reach page rendering. The return keeps the superclass from also writing to the
		// response.
		if (com.ibm.team.integration.reporting.ui.utils.AppContainerServletUtil.isSubResourceRequest(request, "query")) {
			com.ibm.team.integration.reporting.ui.utils.AppContainerServletUtil.forwardToContainer(getServletContext(), request, response);
			return;
		}
		super.doGet(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST follows the same routing as GET, so form posts to a query's sub-resources are also
		// handled by the container.
		if (com.ibm.team.integration.reporting.ui.utils.AppContainerServletUtil.isSubResourceRequest(request, "query")) {
			com.ibm.team.integration.reporting.ui.utils.AppContainerServletUtil.forwardToContainer(getServletContext(), request, response);
			return;
		}
		super.doPost(request, response);
	}

	private static final long serialVersionUID = -6180423501100825850L;
	
	private static Logger queryIndividualLogger = Logger.getLogger(QueryIndividual.class.getName());
	
	private final static String JSP_ROOT = "/WEB-INF/jsp";
    private final static String QUERY_JSP = JSP_ROOT + "/query-page.jsp";
    private final static String QUERY_BUILDER_JSP = JSP_ROOT + "/query-builder/build-query-page.jsp";
    
	/**
	 * Renders a query as an HTML page unless an RDF format is requested, in which case the
	 * superclass writes the response. An unknown index gives a not-found error. A non-null
	 * contentType takes precedence over the request's Accept header.
	 */
	protected void showQuery(HttpServletRequest request,
			HttpServletResponse response, int queryIndex, String contentType)
			throws ServletException, IOException, SGGeneralException {
		ITDBResourceStore model2 = (ITDBResourceStore)getServletContext().getAttribute("model2");
		queryIndividualLogger.trace("showQuery: Displaying query, index = " + 
				queryIndex);
		
		QueryBean queryBean = model2.getQuery(queryIndex);
		if ( queryBean != null ){
			String acceptContent = null;
			if ( contentType != null )
				acceptContent = contentType;
			else
				acceptContent = request.getHeader("Accept");
	        // A null result means no RDF format matched, and that is the only case rendered as
	        // HTML here.
	        String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
	        
	        
	        if ( rdfDataFormat == null ) {
	        	queryIndividualLogger.trace("Show query in html");
	        	UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
	        	// Anonymous requests pass a null user URL into the modifiable check, and that
	        	// check decides whether the page offers editing.
	        	String userURL = ownerAccount == null ? null : HttpUtil.getUserURL(ownerAccount);
	        	boolean modifiable = Utils.checkModifiableResource(userURL, queryBean, request, null);
	        	queryBean.setModifiable(modifiable);
	        	
	            request.setAttribute("queryBean", queryBean);
	            request.setAttribute("messageBundleUtil", new MessageUtilForJsp(request));
	            // The same nonce goes into the request attribute for the page and into the
	            // CSRF_KEY response header, so both carry one value.
	            String nonce = NonceList24.generateCSRFNonce();
	            request.setAttribute("CSRF_KEY", nonce);
	            if ( AppConfiguration.getInstance().isAuthenticationEnabled() )
	                request.setAttribute("sparqlgateway_BannerRight", "com.ibm.rational.reporting.sparqlgateway.BannerRight");
	            else
	                request.setAttribute("sparqlgateway_BannerRight", "");
	            RequestDispatcher rd = request.getRequestDispatcher("/WEB-INF/pages/show_query.jspx");
	            queryIndividualLogger.trace(SGSMessages.getString("Redirect_message", new String[]{"/WEB-INF/pages/show_query.jspx"}));
	            // The header is set before forwarding, because a response is committed once a
	            // forward returns and later headers would be lost.
	            response.setHeader("CSRF_KEY", nonce);
	            rd.forward(request, response);
	        } else {
	        	super.showQuery(request, response, queryIndex, contentType);
	        }

		} else {
			HttpServletErrHandler.notFound(request, 
					response, 
					ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), 
					ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), 
					null);
		}		
		
	}
	
	/**
	 * Shows the report definition using this query as HTML or JSON;
	 * RDF requests are handed to the superclass.
	 */
	protected void showNewUpdateQuery(HttpServletRequest request, HttpServletResponse response, int queryIndex, UserAccountBean userAccount) throws ServletException, IOException, SGGeneralException {
		ITDBResourceStore model2 = (ITDBResourceStore)getServletContext().getAttribute("model2");
		queryIndividualLogger.trace("showQuery: Displaying query, index = " + 
				queryIndex);
		
		QueryBean queryBean = model2.getQuery(queryIndex);
		// When no query exists at this index, this method writes nothing to the response.
		if ( queryBean != null ){
			UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
			String userURL = ownerAccount == null ? null : HttpUtil.getUserURL(ownerAccount);
			// The modifiable flag is set on the bean before the format is chosen, so it is also
			// set for RDF requests.
			boolean modifiable = Utils.checkModifiableResource(userURL, queryBean, request, null);
			queryBean.setModifiable(modifiable);
			
			String acceptContent =  request.getHeader("Accept");
	        String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
			ReportDefinitionBean repDefBean = null;
			// The report definition is looked up by the query's URL in TURTLE form. A query
			// without a URL never finds one and ends in the "No report definition found" message.
			if(queryBean.getUrl()!= null)
				repDefBean = TDBReportDefinitionResourceOperations.getReportDefinitionByQueryURL(model2, queryBean.getUrl(), "TURTLE"); 
			// The RDF check comes first, so RDF requests go to the superclass even when a report
			// definition exists.
			if(rdfDataFormat!= null){
				super.showNewUpdateQuery(request, response, queryIndex, userAccount);
			}
			else if(repDefBean!= null){
				 repDefBean.setLocale(request.getLocale().getLanguage());
				 if (HttpUtil.isHTMLRequest(acceptContent)) {
					 response.setContentType("text/html");
					 String op = "";
					 // The title is escaped because it is placed in HTML markup, while the index
					 // is an int and needs no escaping. For example, a title of A<B is written as
					 // A&lt;B.
					 op = "ReportName &nbsp; : &nbsp;"+ escapeHtml(repDefBean.getTitle4UI()) + "<br />"+ "ReportId &nbsp; :&nbsp;" +repDefBean.getIndex();
					 op = "<h3>Report definition details : </h3>"+op;
					 response.getOutputStream().write(op.getBytes("UTF-16"));
				 }else{
					 JSONObject ReportDefinationJson = new JSONObject(); 
					 try {
						 ReportDefinationJson.put("ReportName", repDefBean.getTitle4UI());
						 ReportDefinationJson.put("ReportId", repDefBean.getIndex());
					 } catch (JSONException e) {
						queryIndividualLogger.trace("Error while getting the response for the request"+ e.getCause());
					 }		    				
					 String strResponse = ReportDefinationJson.toString();
					 response.setContentType("application/json");
					 response.getOutputStream().println(strResponse);
				}
			}else{
				response.setContentType("text/html");
				response.getOutputStream().println("<h3>Report definition details : </h3> <i>No report definition found.</i>");
			}
		}
	}
	
	/**
	 * Replaces the five HTML-significant characters with entities in a single pass, and returns
	 * null for null input. For example, Tom's "A&B" becomes Tom&#39;s &quot;A&amp;B&quot;. The
	 * builder starts at the input length and grows when entities make the text longer.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Based on the values of the type defines in the queryBean, it really displays the correct datatypes
	 * If there are legacy datatypes, we display the legacy datatypes for compatibility
	 * Otherwise, we only display the new datatypes.
	 */
	public static void setDataTypes(HttpServletRequest request, QueryBean queryBean){
		// A single variable whose type is not in the supported prefixed list is enough to mark the
		// whole query legacy. A null bean or a null type list counts as not legacy and gets the
		// new lists.
		boolean isLegacyQuery = false;
		if ( queryBean != null && queryBean.getDataTypes() != null  ){
			// Wrapping the array as a list allows the contains lookup per variable.
			List<String> suppTypesList = Arrays.asList(XSDTypeMap.SUPPORTED_PREFIXED_DATA_TYPES);
			for ( VariableBean var : queryBean.getDataTypes() )
				if ( !suppTypesList.contains(var.getType()) ){
					isLegacyQuery = true;
					break;
				}
		}

		// The JSP receives legacyQuery as the string "true" or "false" together with matching
		// value and label arrays, so each value/label pair must come from the same branch.
		if ( isLegacyQuery ){
			request.setAttribute("legacyQuery", "true");
			request.setAttribute("dataTypes", XSDTypeMap.DATA_TYPES);
			request.setAttribute("dataTypesLabels", XSDTypeMap.DATA_TYPES_LABELS);
		} else {
			request.setAttribute("legacyQuery", "false");
			request.setAttribute("dataTypes", XSDTypeMap.SUPPORTED_PREFIXED_DATA_TYPES);
			request.setAttribute("dataTypesLabels", XSDTypeMap.SUPPORTED_DATA_TYPES_LABEL_KEYS);		
		}
	}
	
	/**
	 * For non-RDF requests, success is reported only through response headers: a fresh CSRF nonce
	 * and the URI-encoded success message, with no body. RDF requests go to the superclass.
	 */
	protected void showUpdateStatus(HttpServletRequest request,
            HttpServletResponse response, int resourceIndex)
            throws ModelHandleException,IOException{
		String acceptContent = request.getHeader("Accept");
        String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
		if (rdfDataFormat == null) {		
            response.addHeader("CSRF_KEY",NonceList24.generateCSRFNonce());
            response.addHeader("succMsg",
                    Utils.encodeURIComponent(SGSMessages.getClientString("WebUI_SuccessfullyUpdateQuery", request)));
		} else {
			super.showUpdateStatus(request, response, resourceIndex);
		}
    }

	
	/**
	 * Forwards to the shared add/edit page in edit mode with the given bean. A
	 * ModelHandleException while loading the endpoint list is passed to the known-exception
	 * handler instead of propagating.
	 */
	protected void showUpdateQuery(HttpServletRequest request,
			HttpServletResponse response, UserAccountBean userAccount, QueryBean queryBean) throws ServletException, IOException{
    	ITDBResourceStore model2 = (ITDBResourceStore)getServletContext().getAttribute("model2");
  
		try{
			request.setAttribute("queryBean", queryBean);
			
			request.setAttribute("endpointListBean", model2.getEndpointList(null));
	        request.setAttribute("messageBundleUtil", new MessageUtilForJsp(request));
	        request.setAttribute("CSRF_KEY",NonceList24.generateCSRFNonce());
	        request.setAttribute("xsdTypeMap", XSDTypeMap.getInstance());
	        request.setAttribute("tempTypeMap", StringTemplateDataType.getInstance());
	        if ( AppConfiguration.getInstance().isAuthenticationEnabled() )
	            request.setAttribute("sparqlgateway_BannerRight", "com.ibm.rational.reporting.sparqlgateway.BannerRight");
	        else
	            request.setAttribute("sparqlgateway_BannerRight", "");
	        // The string "False" tells the shared add/edit page to render in edit mode rather than
	        // add mode.
	        request.setAttribute("isAddPage", "False");
	        
			RequestDispatcher rd = request.getRequestDispatcher("/WEB-INF/pages/add_edit_query.jspx");
	
			queryIndividualLogger.trace(SGSMessages.getString("Redirect_message", new String[]{"/WEB-INF/pages/add_edit_query.jspx"}));
			rd.forward(request, response);
			
		
		}
		catch (ModelHandleException e){
			HttpServletErrHandler.handleKnownException(request, response, e);
			return;
		}
	}

	/**
	 * Rebuilds a query from the submitted form parameters and shows it again on the edit page. On
	 * any exception it logs the error, rebuilds the bean a second way and shows the same page with
	 * an error message.
	 */
	protected void refreshQuery(HttpServletRequest request,
			HttpServletResponse response, int queryIndex, UserAccountBean userAccount) throws ServletException, IOException{
		
		queryIndividualLogger.trace("showUpdateQuery: Displaying the add/update query page, index = " + 
				queryIndex);
	
		ITDBResourceStore model2 = (ITDBResourceStore)getServletContext().getAttribute("model2");
		
		String ownerURL = HttpUtil.getUserURL(userAccount);
		
		Map<String, String[]> parameters = request.getParameterMap();
		
		try{
		
		// The first build passes true. The fallback in the catch repeats the same call with false.
		QueryBean tempBean = Utils.paramToQueryBean(parameters, model2, queryIndex, ownerURL, true, null, request.getLocale(), userAccount);
		
		request.setAttribute("queryBean", tempBean);
		
		request.setAttribute("endpointListBean", model2.getEndpointList(null));
        request.setAttribute("messageBundleUtil", new MessageUtilForJsp(request));
        request.setAttribute("CSRF_KEY",NonceList24.generateCSRFNonce());
        request.setAttribute("xsdTypeMap", XSDTypeMap.getInstance());
        request.setAttribute("tempTypeMap", StringTemplateDataType.getInstance());
        if ( AppConfiguration.getInstance().isAuthenticationEnabled() )
            request.setAttribute("sparqlgateway_BannerRight", "com.ibm.rational.reporting.sparqlgateway.BannerRight");
        else
            request.setAttribute("sparqlgateway_BannerRight", "");
        request.setAttribute("isAddPage", "False");
        
		RequestDispatcher rd = request.getRequestDispatcher("/WEB-INF/pages/add_edit_query.jspx");

		queryIndividualLogger.trace(SGSMessages.getString("Redirect_message", new String[]{"/WEB-INF/pages/add_edit_query.jspx"}));
		rd.forward(request, response);
		
		}
		catch (Exception e) {
	        String msg = "";
	        String clientMsg = "";
	        // An SGGeneralException supplies its own HTML-safe client message. Any other exception
	        // gets the generic update-query message and code text.
	        if (e instanceof SGGeneralException){
	                msg = e.getMessage();
	                clientMsg = ((SGGeneralException)e).getHtmlSafeClientMessage(request);
	        }
	        else{
	                msg = ErrorMsgWithCode.getExceptionMsg("Query_UpdateQuery_catchAnException");
	                clientMsg = ErrorMsgWithCode.getClientExceptionMsg("Query_UpdateQuery_catchAnException", request);
	        }
	        queryIndividualLogger.error(msg, e);

	        QueryBean tempBean = null;
	        // If the fallback build also fails, the error is only logged, and the page still
	        // renders with the error message and whatever attributes were already set.
	        try{
	        	tempBean = Utils.paramToQueryBean(parameters, model2, queryIndex, ownerURL, false, null, request.getLocale(), userAccount);
	        	if (tempBean != null)
	                request.setAttribute("queryBean", tempBean);
	        	request.setAttribute("errMsg", clientMsg);
	            request.setAttribute("endpointListBean", model2.getEndpointList(null));
	        }
	        catch (Exception e1){
	        	queryIndividualLogger.error(e1);
	        }
	        
	        request.setAttribute("messageBundleUtil", new MessageUtilForJsp(request));
	        String nonce = NonceList24.generateCSRFNonce();
	        request.setAttribute("CSRF_KEY", nonce);
	        request.setAttribute("xsdTypeMap", XSDTypeMap.getInstance());
	        if (AppConfiguration.getInstance().isAuthenticationEnabled() )
	            request.setAttribute("sparqlgateway_BannerRight", "com.ibm.rational.reporting.sparqlgateway.BannerRight");
	        else
	            request.setAttribute("sparqlgateway_BannerRight", "");
	        request.setAttribute("isAddPage", "False");
	        request.setAttribute("errMsg", clientMsg);

	        RequestDispatcher rd = request.getRequestDispatcher("/WEB-INF/pages/add_edit_query.jspx");
	        queryIndividualLogger.trace(SGSMessages.getString("Redirect_message", new String[]{"/WEB-INF/pages/add_edit_query.jspx"}));
	        rd.forward(request, response);
	        return;
	}

	}
}

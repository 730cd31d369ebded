/*
 * Serves one data source endpoint by index as an HTML view, an add/update form, a JSON metadata
 * computation status or an update status, passing non-HTML requests to the inherited
 * implementation. The view, form and metadata handlers look the endpoint up in the shared "model2"
 * store and send a not-found error when the index yields no bean. The view and form handlers mark
 * the bean modifiable or not from the current user's URL, then set request attributes and a CSRF
 * nonce and forward to a page. GET requests for the connection test action go straight to the
 * container instead.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.MessageUtilForJsp;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.db.jdbcdriver.DbDriverRegistry;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.json.JSONObject;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class EndpointIndividual extends com.ibm.team.integration.reporting.model.services.EndpointIndividual {
	
	private static final long serialVersionUID = -5733254936273262106L;
	private static Logger endpointIndividualLogger = Logger.getLogger(EndpointIndividual.class.getName());

	private static final String JSP_ROOT = "/WEB-INF/jsp";
	private static final String ENDPOINT_JSP = JSP_ROOT + "/endpoint-page.jsp";

	/** The connection test of the data source (action=lqeTestConnection) is a REST service. */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// This is checked before any other GET handling, so a connection test request never
		// reaches the inherited GET dispatch; the method returns right after forwarding.
		if ("lqeTestConnection".equals(request.getParameter("action"))) {
			com.ibm.team.integration.reporting.ui.utils.AppContainerServletUtil.forwardToContainer(getServletContext(), request, response);
			return;
		}
		super.doGet(request, response);
	}

	@Override
	protected void showEndpoint(HttpServletRequest request, HttpServletResponse response, int index, String contentType)
			throws ServletException, IOException {
		endpointIndividualLogger.trace("EndpointIndividual : showEndpoint");
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
		try {
			// A ModelHandleException from this lookup or from the steps below is turned into an
			// error response by the catch at the end rather than propagated.
			EndpointBean endpointBean = model2.getEndpoint(index);
			if (endpointBean != null) {
				// if accept header is html
				String acceptContent = null;
				// An explicit content type argument overrides the Accept header, as in the
				// endpoint list.
				if (contentType != null)
					acceptContent = contentType;
				else
					acceptContent = request.getHeader("Accept");
				String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
				if (rdfDataFormat == null) {
					endpointIndividualLogger.trace("Show endpoint in html");
					
					// Only for OAuth endpoints of type authtype.jts, the consumer properties are
					// reset to the consumer key and an empty second value before the bean goes on
					// the request.
					if(endpointBean.isOauth_enabled()){
						if ("authtype.jts".equals(endpointBean.getAuthType())) {
							endpointBean.setOauthConsumerProperties(endpointBean.getConsumerKey(), "");
						}
					}
					
					// retrieve owner to check check if we need to set modifiable
					UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
					// With no user account on the request, the user URL stays null and
					// checkModifiableResource is called with that null.
					String userURL = ownerAccount == null ? null : HttpUtil.getUserURL(ownerAccount);
					// set endpoint modifiable if owner matches
					boolean modifiable = Utils.checkModifiableResource(userURL, endpointBean, request, null);
					endpointBean.setModifiable(modifiable);

					// show endpoint
					request.setAttribute("endpointBean", endpointBean);
					request.setAttribute("messageBundleUtil", new MessageUtilForJsp(request));
					// One nonce serves as both the request attribute and the response header, so
					// the page and the client see the same value.
					String nonce = NonceList24.generateCSRFNonce();
	                request.setAttribute("CSRF_KEY", nonce);
	                // The banner attribute holds a fixed name only when authentication is enabled;
	                // otherwise it is set to an empty string rather than left unset.
	                if(AppConfiguration.getInstance().isAuthenticationEnabled()){
	                	request.setAttribute("sparqlgateway_BannerRight", "com.ibm.rational.reporting.sparqlgateway.BannerRight");
	                }else{
	                	request.setAttribute("sparqlgateway_BannerRight", "");
	                }
	                // Set help context
	                request.setAttribute("helpContext", AppUtils.getHelpContext(request.getServletContext()));
					RequestDispatcher rd = request.getRequestDispatcher("/WEB-INF/pages/show_endpoint.jspx");
					endpointIndividualLogger.trace(SGSMessages
							.getString("Redirect_message", new String[] { "/WEB-INF/pages/show_endpoint.jspx" }));
					// Send the same nonce in the response header
					response.setHeader("CSRF_KEY", nonce);
					rd.forward(request, response);
				} else
					super.showEndpoint(request, response, index, contentType);
			} else {
				// No endpoint at this index, so a not-found response is sent with the
				// ResourceNonFound code and a message localised for the request.
				HttpServletErrHandler.notFound(request, response, 
						ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
	    	    		ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request),
	    	    		null);
			}
		} catch (ModelHandleException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
	}	
	
	@Override
	protected void showNewUpdateEndpoint(HttpServletRequest request, HttpServletResponse response, int endpointIndex)
			throws ServletException, IOException, ModelHandleException {
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
		// Unlike in showEndpoint, this lookup sits outside any try, so a ModelHandleException
		// propagates to the caller.
		EndpointBean endpointBean = model2.getEndpoint(endpointIndex);
		if (endpointBean == null) {
			HttpServletErrHandler.notFound(request, response, 
					ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
    	    		ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request),
    	    		null);
			return;
		}
		
		// retrieve owner to check check if we need to set modifiable
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		String userURL = ownerAccount == null ? null : HttpUtil.getUserURL(ownerAccount);
		// set endpoint modifiable if owner matches
		boolean modifiable = Utils.checkModifiableResource(userURL, endpointBean, request, null);
		endpointBean.setModifiable(modifiable);

		// Only the Accept header is consulted here; there is no content type argument to override
		// it.
		String acceptContent = request.getHeader("Accept");
		String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
		if (rdfDataFormat == null) {
			// Set the data source type choices
			DataSourceTypeRegistry.DataSourceTypeList dsTypeList = DataSourceTypeRegistry.getInstance().getDataSourceTypes();
			// Unlike the add form in Endpoint, the registry's list is placed on the request
			// directly instead of being copied.
			request.setAttribute("dsTypes", dsTypeList);

			// Send the db driver names
			final DbDriverRegistry.DbDriverList dbDriverList = DbDriverRegistry.getInstance().getDrivers();
			request.setAttribute("dbDrivers", dbDriverList);

			// Whether query editing is allowed
            request.setAttribute("supportQueryEditing", AppConfiguration.getInstance().shouldAllowQueryEditing());

            // Set help context
            request.setAttribute("helpContext", AppUtils.getHelpContext(request.getServletContext()));

			request.setAttribute("endpointBean", endpointBean);
			request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce());
			response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
			request.getRequestDispatcher(ENDPOINT_JSP).forward(request, response);
	   	} else
	   		super.showNewUpdateEndpoint(request, response, endpointIndex);
	}

	protected void showEndpointMetaDataStatus(HttpServletRequest request, HttpServletResponse response, int endpointIndex)
	        throws IOException, ModelHandleException {
	    ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext().getAttribute("model2");
	    // Not-found handling mirrors the other handlers and returns before the metadata manager is
	    // consulted.
	    EndpointBean endpointBean = resourceStore.getEndpoint(endpointIndex);
	    if (endpointBean == null) {
	        HttpServletErrHandler.notFound(request, response,
	                ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
	                ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
	        return;
	    }

	    MetaModelManager metaModelManager = (MetaModelManager) MetaModelManager.getInstance();
	    // A null status is replaced by an empty JSON object, so the client receives {} rather than
	    // the text null.
	    JSONObject json = metaModelManager.getEndpointComputationStatusJson(endpointBean);
	    if (json == null) {
	        // Write an empty JSON object instead of null if no status
	        json = new JSONObject();
	    }
	    // The header must be set before the body is written, because headers added after the
	    // response is committed are ignored.
	    response.addHeader("Content-Type", "application/json");
	    response.getOutputStream().print(json.toString());
	}

	@Override
	protected void showUpdateStatus(HttpServletRequest request, HttpServletResponse response, 
			int endpointIndex) throws ModelHandleException, IOException{
		String acceptContent = request.getHeader("Accept");
		String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
		// For HTML clients this method only adds a fresh CSRF nonce header and writes no body
		// itself; RDF requests get the inherited status response.
		if (rdfDataFormat == null) {
			response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
	   	} else
	   		super.showUpdateStatus(request, response, endpointIndex);
	}
}

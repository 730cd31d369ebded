/*
 * Serves the HTML pages for data source endpoints. One method fills the add/update form with data
 * source types, JDBC driver names, a CSRF nonce and configuration flags. The listing method
 * chooses between an HTML page and the inherited non-HTML response, based on
 * HttpUtil.getRDFDataFormat. For HTML, the shared "model2" store supplies the endpoint list, and
 * the page gets role-based edit rights, a security link flag and the design manager preview link
 * state. Both HTML pages are reached by forwarding to a JSP under /WEB-INF/jsp.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.db.jdbcdriver.DbDriverRegistry;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.AbstractLQEExtension;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Endpoint extends com.ibm.team.integration.reporting.model.services.Endpoint {
	
	private static final long serialVersionUID = 4888150357102313055L;
	private static Logger endpointLogger = Logger.getLogger(Endpoint.class.getName());

	private static final String JSP_ROOT = "/WEB-INF/jsp";
	private static final String PAGE_JSP = JSP_ROOT + "/endpoints-page.jsp";
	private static final String ENDPOINT_JSP = JSP_ROOT + "/endpoint-page.jsp";

	protected void showAddEndpoint(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        endpointLogger.trace("showAddEndpoint: Displaying the add/update endpoint page");

        // Set the data source type choices
        DataSourceTypeRegistry.DataSourceTypeList dsTypeList = DataSourceTypeRegistry.getInstance().getDataSourceTypes();
        // Each registered type is added to a new list, so the page gets its own list object
        // holding the same members in registry order.
        DataSourceTypeRegistry.DataSourceTypeList uiTypeList = new DataSourceTypeRegistry.DataSourceTypeList();
        for (DataSourceTypeRegistry.DataSourceType dsType : dsTypeList.getMembers()) {
            uiTypeList.addMember(dsType);
        }
        request.setAttribute("dsTypes", uiTypeList);

        // Send the db driver names
        final DbDriverRegistry.DbDriverList dbDriverList = DbDriverRegistry.getInstance().getDrivers();
        request.setAttribute("dbDrivers", dbDriverList);

        // Include the CSRF nonce...
        request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce());

        // Whether query editing is allowed
        request.setAttribute("supportQueryEditing", AppConfiguration.getInstance().shouldAllowQueryEditing());

        // Set help context
        request.setAttribute("helpContext", AppUtils.getHelpContext(request.getServletContext()));

        // EndpointIndividual forwards to this same page with the same attribute names (dsTypes,
        // dbDrivers, supportQueryEditing, helpContext, CSRF_KEY), so a rename has to be made in
        // both.
        request.getRequestDispatcher(ENDPOINT_JSP).forward(request, response);
    }

	@Override
    protected void listEndpoints(HttpServletRequest request, HttpServletResponse response, UserAccountBean userAccount,
			String contentType) throws ServletException, IOException, ModelHandleException {
		// show data source view
		endpointLogger.trace("listEndpoints: listing endpoints");
		// An explicit content type argument takes precedence over the request's Accept header.
		String acceptContent = null;
		if (contentType != null) {
			acceptContent = contentType;
		} else {
			acceptContent = request.getHeader("Accept");
		}
		String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
		// A null result from getRDFDataFormat selects the HTML page built here; any other result
		// is handled by the superclass at the end of the method.
		if (rdfDataFormat == null) {
			ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
			endpointLogger.trace("List endpoints in html");
			ListBean epListBean = model2.getEndpointList(null);
			// Either of the two roles grants edit rights for the whole list. The flag goes on the
			// list bean, not on each endpoint.
			boolean modifiable = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
			epListBean.setModifiable(modifiable);
			request.setAttribute("endpoints", epListBean);
            request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce());
            request.setAttribute("supportQueryEditing", AppConfiguration.getInstance().shouldAllowQueryEditing());

            // Determine whether we can show the security considerations link (only when LQE datasources exist)
            boolean lqeEndpointExists = false;
            // Each list entry is loaded again by index through getEndpoint. The loop never breaks,
            // so every endpoint is fetched even after an LQE one is found; one match is enough to
            // set the flag.
            for (EndpointBean listentry : (EndpointBean[]) epListBean.getMembers()) {
                EndpointBean epBean = model2.getEndpoint(listentry.getIndex());
                if (DataSourceTypeRegistry.isLqeDataSource(epBean)) {
                    lqeEndpointExists = true;
                }
            }
            // The attribute is set only when true, so with no LQE endpoint the page sees no
            // showConsiderationsLink attribute at all.
            if (lqeEndpointExists) {
                request.setAttribute("showConsiderationsLink", true);
            }

            // Set help context
            request.setAttribute("helpContext", AppUtils.getHelpContext(request.getServletContext()));

            // Determine whether to show the link to activate DM type tech preview
			if (AppConfiguration.getInstance().showDesignManagerPreview()) {
			    // Design manager types count as activated when the LQE extension does not hide
			    // them.
			    boolean dmTechPreviewActived = !AbstractLQEExtension.hideDMTypes();
			    String linkStateAttribute = "activateTechPreviewLinkState"; // "activateTechPreviewLinkState" which can be either "disabled", "hidden", or "enabled".
			    String techPreviewEnabledMessage = SGSMessages.getClientString("WebUI_ActivateDMTechPreview_enabled", request);
			    String techPreviewDisabledMessage = SGSMessages.getClientString("WebUI_ActivateDMTechPreview_disabled", request);
			    // Example: with an LQE endpoint present and design manager types hidden, a
			    // JazzAdmins user gets state "disabled" with the disabled message, while a user in
			    // neither role gets "hidden" and no message attribute. With no LQE endpoint the
			    // state is "hidden" whatever the roles.
			    if (lqeEndpointExists) {
			        if (dmTechPreviewActived) {
			            request.setAttribute(linkStateAttribute, "enabled"); 
                        request.setAttribute("techPreviewLinkMessage", techPreviewEnabledMessage);

			        } else {
			            if (request.isUserInRole("JazzAdmins") || request.isUserInRole("ReportManager")) {
			                request.setAttribute(linkStateAttribute, "disabled");
			                request.setAttribute("techPreviewLinkMessage", techPreviewDisabledMessage);
			            } else {
			                request.setAttribute(linkStateAttribute, "hidden");
			            }
			        }
			    } else {
			        request.setAttribute(linkStateAttribute, "hidden"); // don't display (don't need to)
			    }
			}
			request.getRequestDispatcher(PAGE_JSP).forward(request, response);
		} else
			super.listEndpoints(request, response, userAccount, contentType);
	}
}

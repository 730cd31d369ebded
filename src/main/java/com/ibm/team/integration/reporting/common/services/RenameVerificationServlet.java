/*
 * Answers GET requests with the rename verification document as RDF/XML. An unconfigured
 * application is rejected first through HttpServletErrHandler.serviceUnavailable. Otherwise the
 * shared ServiceStore from the "service_store" context attribute produces the document, which is
 * written with status 200. A ModelHandleException goes to handleKnownException, and a null result
 * leaves only an error log entry.
 */
package com.ibm.team.integration.reporting.common.services;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.configs.ThreadSafeServletContextHandler;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.stores.ServiceStore;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class RenameVerificationServlet extends AbstractServlet{
    private static final long serialVersionUID = 1L;
    /**
     * The logger is named after RenameURLProviderServlet, so this servlet's trace and error output
     * appears under that category.
     */
    private static Logger logger = Logger.getLogger(RenameURLProviderServlet.class
            .getName());

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        logger.trace("doGet");

        // The configuration check runs before the store lookup, so the store is only touched once
        // the application is configured.
        if (!AppConfiguration.getInstance().isAppConfigured()) {
                String errmsg = ErrorMsgWithCode.getExceptionMsg("Front_AppNotConfigured");
                logger.error(errmsg);
                HttpServletErrHandler.serviceUnavailable(
                        request,
                        response,
                        ErrorMsgWithCode.getExceptionCode("Front_AppNotConfigured"),
                        ErrorMsgWithCode.getExceptionMsg("Front_AppNotConfigured"),
                    null);
            return;
        }
        ServiceStore serviceStore = (ServiceStore) ThreadSafeServletContextHandler
                .getAttribute(getServletContext(), "service_store");
 
        String rDfStr = null;
        try {
            // No request data is passed to the store for this document.
            rDfStr = serviceStore.getrenameVerification();
        } catch (ModelHandleException e) {
            HttpServletErrHandler.handleKnownException(request, response, e);
        }

        // A null value, whether from the exception path or from the store, sends no body from here
        // and is only logged.
        if (rDfStr != null) {
            response.setStatus(200);
            response.setContentType("application/rdf+xml;charset=UTF-8");
            logger.trace(rDfStr);
            response.getWriter().write(rDfStr);
        } else {
            logger.error(ErrorMsgWithCode.getExceptionMsg("discovery_CannotCreateRDFContent",
                    request.getRequestURI()));

        }
    }

}

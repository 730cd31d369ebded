/*
 * Serves the home menu as RDF/XML on GET. The shared ServiceStore builds the document from the
 * incoming request, and the result is written with status 200. A ModelHandleException is handed to
 * HttpServletErrHandler, and a null result only produces an error log entry.
 */
package com.ibm.team.integration.reporting.common.services;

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

public class HomeMenu extends AbstractServlet {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(HomeMenu.class.getName());

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        logger.trace("doGet");

        // The store is read from the "service_store" context attribute, so it must be registered
        // there before the first request arrives.
        ServiceStore serviceStore = (ServiceStore) ThreadSafeServletContextHandler
                .getAttribute(getServletContext(), "service_store");

        String rDfStr = null;
        try {
            rDfStr = serviceStore.getHomeMenu(request);
        } catch (ModelHandleException e) {
            HttpServletErrHandler.handleKnownException(request, response, e);
        }

        // After handleKnownException the value is still null, so that path also falls through to
        // the error log below.
        if (rDfStr != null) {
            response.setStatus(200);
            // Setting the charset here, before getWriter is called, makes the writer encode the
            // RDF as UTF-8.
            response.setContentType("application/rdf+xml;charset=UTF-8");
            logger.trace(rDfStr);
            response.getWriter().write(rDfStr);
        } else {
            logger.error(ErrorMsgWithCode.getExceptionMsg("discovery_CannotCreateRDFContent",
                    request.getRequestURI()));
        }
    }

}

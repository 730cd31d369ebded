/*
 * Handles HTTP requests for one endpoint resource, whose integer index is the fourth element of
 * the request URI after splitting on '/'. GET writes the endpoint as RDF when Accept names an RDF
 * format. POST reads a 'method' parameter and dispatches to PUT, DELETE, refresh, archive or
 * restore; PUT replaces the endpoint from an RDF body or form fields, and DELETE removes it. Every
 * handler looks up the endpoint through intParsableAndExists in the ITDBResourceStore kept in the
 * servlet context attribute 'model2'. The changing handlers check CSRF, authentication, existence
 * and modifiability before touching the store, then call EndpointUtil.updateEndpointMetaModel so
 * the meta model follows the stored endpoint.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.exceptions.EndpointAddException;
import com.ibm.team.integration.reporting.model.exceptions.EndpointRemoveException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.ReferentialIntegrityException;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.EndpointUtil;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Holds no instance fields, so all per-request state lives in locals, and the store is fetched
 * from the servlet context on each call.
 */
public class EndpointIndividual extends HttpServlet {
    /**
     * Static and shared by every request; most messages go out at trace level, and rejected posts,
     * deletes and puts are logged as errors.
     */
    private static Logger endpointIndividualLogger = Logger.getLogger(EndpointIndividual.class.getName());

    private static final long serialVersionUID = 1L;

    /**
     * Checks run in this order: authentication, a guest check for signed-in users, then endpoint
     * existence, and only then rendering.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        endpointIndividualLogger.trace("EndpointIndividual doGet");
        String uri = request.getRequestURI();
        // A URI with a leading slash splits into an empty first element, so /a/b/7 gives ["", "a",
        // "b", "7"] and path[3] is "7". Trailing empty strings are dropped, so /a/b/7/ gives the
        // same four elements.
        String[] path = uri.split("/"); // reporting/resources/endpoints/endpoint

        // A null account may continue only when authentication is disabled in AppConfiguration;
        // with it enabled, the request is answered through unauthorizedUser and ends.
        UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
        if (ownerAccount == null) {
            if (AppConfiguration.getInstance().isAuthenticationEnabled()) {
                endpointIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed")); 

                HttpServletErrHandler.unauthorizedUser(request, response, 
                                                       ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
                                                       ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), 
                                                       null);
                return;
            }
            // continue if authentication disable
        } else {
            // guest users are not allowed here
            UserAccountBean jtsAccount = HttpUtil.getUserAccountFromRequest(request);
            // Signed-in guest accounts are refused with the Service_Unauthorize code and the URI.
            // The other handlers in this servlet have no guest check of their own.
            if (jtsAccount != null) {
                if (jtsAccount.isGuestUser()) {
                    endpointIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize", new String[] { uri })); 

                    HttpServletErrHandler.unauthorizedUser(request, response, 
                                                           ErrorMsgWithCode.getExceptionCode("Service_Unauthorize"),
                                                           ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize", new String[] { uri }), 
                                                           null);
                    return;
                }
            }
        }
        
        try {
            // Returns null both when path[3] is missing or not an int and when the store has no
            // endpoint at that index, so both cases give the same not-found answer.
            EndpointBean endpointBean = intParsableAndExists(path);
            if (endpointBean == null) {
                endpointIndividualLogger.trace("Data source may not exist, return 404");
                HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), 
                                               ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), 
                                               null);
                return;
            }

            // Cannot throw here, because intParsableAndExists returned a bean only after path[3]
            // parsed.
            int endpointIndex = Integer.parseInt(path[3]); 
            // For a four-element path the last element is the index itself, so metaDataStatus is
            // matched only on longer paths such as /a/b/7/metaDataStatus.
            String uriLeaf = path[path.length - 1];
    
            if (uriLeaf.equals("metaDataStatus")) {
                endpointIndividualLogger.trace("doGet, get meta data status for endpoint index " + endpointIndex);

                showEndpointMetaDataStatus(request, response, endpointIndex);
            } else {
                endpointIndividualLogger.trace("doGet, get endpoint index " + endpointIndex);

                showNewUpdateEndpoint(request, response, endpointIndex);
            }
        } catch (ModelHandleException e1) {
            // A store failure during lookup or rendering becomes an error response through
            // handleKnownException instead of propagating to the container.
            HttpServletErrHandler.handleKnownException(request, response, e1);
        }
    }

    /**
     * HTML forms submit only GET or POST, so verbs other than these are tunnelled through the
     * 'method' parameter, and only its first value is read.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        endpointIndividualLogger.trace("EndpointIndividual doPost");

        Map<String,String[]> parameters = request.getParameterMap();
        if (parameters.get("method") != null) {
            String method = parameters.get("method")[0];
            
            // Lowercasing with Locale.ENGLISH lets 'PUT', 'Put' and 'put' all match without
            // locale-specific case rules changing the letters.
            if (method.toLowerCase(Locale.ENGLISH).equals("put")) {
                endpointIndividualLogger.trace("This should be a PUT request, call doPut");
                // doPut and doDelete run their own CSRF nonce checks, so passCSRF is not called
                // first. The refresh, archive and restore actions have no verb handler of their
                // own and are gated by passCSRF here instead.
                doPut(request, response);
            } else if (method.toLowerCase(Locale.ENGLISH).equals("delete")) {
                endpointIndividualLogger.trace("This should be a DELETE request, call doDelete");
                doDelete(request, response);
            } else if (method.toLowerCase(Locale.ENGLISH).equals("refresh")) {
                if (passCSRF(request, response)) {
                    doRefresh(request, response);
                }
            } else if (method.toLowerCase(Locale.ENGLISH).equals("archive")) {
                if (passCSRF(request, response)) {
                    doArchiveRestore(request, response, true);
                }
            } else if (method.toLowerCase(Locale.ENGLISH).equals("restore")) {
                if (passCSRF(request, response)) {
                    doArchiveRestore(request, response, false);
                }
            } else {
                // Other HTTP method then notify not allowed
                HttpServletErrHandler.methodNotAllowed(request, response, 
                                                       ErrorMsgWithCode.getExceptionCode("MedthodNotAllowed"),
                                                       ErrorMsgWithCode.getClientExceptionMsg("MedthodNotAllowed", request), 
                                                       null);
            }
        } else {
            // A POST without a method parameter is refused as not allowed, and the URI goes into
            // the logged message.
            String msg = ErrorMsgWithCode.getExceptionMsg("Individual_CannotPost", new String[] { request.getRequestURI() });
            endpointIndividualLogger.error(msg);

            HttpServletErrHandler.methodNotAllowed(request, response, 
                                                   ErrorMsgWithCode.getExceptionCode("Individual_CannotPost"), 
                                                   msg,
                                                   null);
        }
    }

    /**
     * Checks run in this order: CSRF nonce for web UI requests, authentication, existence,
     * modifiability and path length. Only then is the endpoint deleted, and the primary data
     * source setting is cleared if it held this endpoint's URL.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        endpointIndividualLogger.trace("EndpointIndividual doDelete");
        Map<String,String[]> parameters = req.getParameterMap();

        boolean isWebUIRequest = false;
        // A request that did not pass the REST-style check is handled as a web UI request and must
        // carry a nonce in csrf_key. The isWebUIRequest flag set here later decides whether delete
        // errors go to the alert section or into a plain error response.
        if (!HttpUtil.isRestRequestPassCSRF(req)) {
            // Restless call
            isWebUIRequest = true;

            // The CSRF key must be present
            if (parameters.get("csrf_key") == null) {
                HttpServletErrHandler.forbidden(req, resp, 
                                                ErrorMsgWithCode.getExceptionCode("MedthodForbidden"),
                                                ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", req), 
                                                null);
                return;
            }

            String csrf_key = parameters.get("csrf_key")[0];
            // Status zero lets the request continue. A negative status answers MedthodForbidden,
            // and a positive one answers MedthodForbidden_CSRFNonceExpired. passCSRF applies the
            // same mapping.
            int nonceStatus = NonceList24.isNonceValid(csrf_key);
                
            if (nonceStatus < 0) {
                HttpServletErrHandler.forbidden(req, resp, 
                                                ErrorMsgWithCode.getExceptionCode("MedthodForbidden"),
                                                ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", req), 
                                                null);
                return;
            } else if (nonceStatus > 0) {
                HttpServletErrHandler.forbidden(req, resp, 
                                                ErrorMsgWithCode.getExceptionCode("MedthodForbidden_CSRFNonceExpired"),
                                                ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden_CSRFNonceExpired", req), 
                                                null);
                return;
            }
        } // else, REST call that passed the CSRF check
        
        String uri = req.getRequestURI();
        String[] path = uri.split("/"); // reporting/resources/endpoints/endpoint
        EndpointBean endpointBean = null;

        // Unlike doGet, this handler has no guest check; a null account passes only when
        // authentication is disabled.
        UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(req);
        if (ownerAccount == null) {
            if (AppConfiguration.getInstance().isAuthenticationEnabled()) {
                endpointIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed")); 

                HttpServletErrHandler.unauthorizedUser(req, resp, 
                                                       ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
                                                       ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", req), 
                                                       null);
                return;
            }
            // continue if authentication disable
        }

        try {
            // A ModelHandleException from the lookup ends the request here, so the later steps
            // never see a null bean.
            endpointBean = intParsableAndExists(path);
            if (endpointBean == null) {
                endpointIndividualLogger.trace("Endpoint may not exist, return 404");
                HttpServletErrHandler.notFound(req, resp,
                                               ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), 
                                               ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", req),
                                               null);
                return;
            }
        } catch (ModelHandleException e1) {
            HttpServletErrHandler.handleKnownException(req, resp, e1);
            return;
        }

        // Derived before the delete so that it is at hand for the primary data source comparison
        // afterwards.
        String endpointURL = Utils.indexToEndpointUrl(endpointBean.getIndex());

        String userURL = HttpUtil.getUserURL(ownerAccount);
        // This call passes an extra trailing true, unlike the four-argument call used by PUT,
        // refresh and archive. When it returns false, the request ends without further output from
        // this method.
        if (!Utils.checkModifiableResource(userURL, endpointBean, req, resp, true)) {
            return;
        }

        // Paths shorter than four elements were already answered as not found above, so this
        // branch catches only longer paths such as /a/b/7/extra. The else-if below therefore
        // always sees exactly four elements.
        if (path.length != 4) { // not normal
            String msg = ErrorMsgWithCode.getExceptionMsg("Individual_CannotDelete", new String[] { uri });
            endpointIndividualLogger.error(msg);

            HttpServletErrHandler.methodNotAllowed(req, resp, 
                                                   ErrorMsgWithCode.getExceptionCode("Individual_CannotDelete"),
                                                   msg,
                                                   null);
        } else if (path.length == 4) {  // /reporting/resources/endpoints/<index>
            int endpointIndex = Integer.parseInt(path[3]); 
            endpointIndividualLogger.trace("doDelete, get endpoint index " + endpointIndex);
            try {
                // The boolean result is not consulted; failures reach this handler only as the
                // exceptions caught below.
                deleteEndpoint(req, resp, endpointIndex);
            } catch (ReferentialIntegrityException e) {
                endpointIndividualLogger.error(e.getTranslatedExceptionCodeMsg());
                if (isWebUIRequest) {
                    endpointIndividualLogger.trace("Web UI request, print the error message in the JSP page");
                    HttpServletErrHandler.addErrorForAlertSection(req, resp, e.getClientMessage(req), e.getMessageKey());
                    // Set after addErrorForAlertSection, so a web UI caller gets a 400 status for
                    // a referential integrity refusal. The SGGeneralException branch below does
                    // not touch the status.
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST); // override status code
                } else {
                    endpointIndividualLogger.trace("not web UI request, returns error messages");
                    HttpServletErrHandler.handleKnownException(req, resp, e);
                }
                return;
            } catch (SGGeneralException e) {
                endpointIndividualLogger.error(e.getTranslatedExceptionCodeMsg());
                if (isWebUIRequest) {
                    endpointIndividualLogger.trace("Web UI request, print the error message in the JSP page");
                    HttpServletErrHandler.addErrorForAlertSection(req, resp, e.getHtmlSafeClientMessage(req), e.getMessageKey());
                } else {
                    endpointIndividualLogger.trace("not web UI request, returns error messages");
                    HttpServletErrHandler.handleKnownException(req, resp, e);
                }
                return;
            }

            // If a primary data source has been deleted then treat like it was never set
            String primaryDataSource = AppConfiguration.getInstance().getPrimaryDataSource();
            // Reached only when deleteEndpoint threw nothing. When the deleted endpoint's URL
            // equals the configured primary data source, the setting is set to an empty string and
            // unloadProperties is called.
            if (endpointURL.equals(primaryDataSource)) {
                AppConfiguration.getInstance().setPrimaryDataSource("");
                AppConfiguration.getInstance().unloadProperties();
            }
        }
    }

    /**
     * Reached only from doPost after passCSRF succeeds. Existence is checked before authentication
     * here, the reverse of doPut. It rebuilds the endpoint's meta model from the stored bean
     * without changing the store.
     */
    protected void doRefresh(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        endpointIndividualLogger.trace("EndpointIndividual doRefresh");

        EndpointBean endpointBean = null;
        String uri = request.getRequestURI();
        String[] path = uri.split("/"); // /reporting/resources/endpoints/<index>

        try {
            endpointBean = intParsableAndExists(path);
            if (endpointBean == null) {
                endpointIndividualLogger.trace("Endpoint may not exist, return 404");
                HttpServletErrHandler.notFound(request, response, 
                                               ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), 
                                               ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request),
                                               null);
                return;
            }
        
            UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
            if (ownerAccount == null) {
                if (AppConfiguration.getInstance().isAuthenticationEnabled()) {
                    endpointIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed")); 
    
                    HttpServletErrHandler.unauthorizedUser(request, response,
                                                           ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
                                                           ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), 
                                                           null);
                    return;
                }
               // continue if authentication disable
            }
    
            String userURL = HttpUtil.getUserURL(ownerAccount);
            if (!Utils.checkModifiableResource(userURL, endpointBean, request, response)) {
                return;
            }
    
            // The live response is passed on, and the removal URI is null because a refresh leaves
            // the endpoint URL as it is.
            EndpointUtil.updateEndpointMetaModel(endpointBean, request, response, EndpointUtil.EndpointUpdateAction.Update, null);
        } catch (ModelHandleException e1) {
            HttpServletErrHandler.handleKnownException(request, response, e1);
            return;
        }

    }


    /**
     * Serves both actions: archive=true sets the archived flag and uses the Archive action, and
     * false clears it and uses Restore. Like doRefresh, it is reached only after passCSRF in
     * doPost.
     */
    private void doArchiveRestore(HttpServletRequest request, HttpServletResponse response, boolean archive) throws ServletException, IOException {
        endpointIndividualLogger.trace("EndpointIndividual doArchive");
        
        EndpointBean endpointBean = null;
        String uri = request.getRequestURI();
        String[] path = uri.split("/"); // /reporting/resources/endpoints/<index>
        
        try {
            endpointBean = intParsableAndExists(path);
            if (endpointBean == null) {
                endpointIndividualLogger.trace("Endpoint may not exist, return 404");
                HttpServletErrHandler.notFound(request, response, 
                                               ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), 
                                               ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request),
                                               null);
                return;
            }

            UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
            
            // Combined test: a null account with authentication disabled falls through, and
            // getUserURL is then called with null.
            if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
                endpointIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed")); 

                HttpServletErrHandler.unauthorizedUser(request, response,
                                                       ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
                                                       ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), 
                                                       null);
                return;
            }
    
            String userURL = HttpUtil.getUserURL(ownerAccount);
            if (!Utils.checkModifiableResource(userURL, endpointBean, request, response)) {
                return;
            }

            // The flag is written to the store before the meta model update, so the store already
            // holds the new archived state when updateEndpointMetaModel runs.
            endpointBean.setArchived(archive);
            // The store is a shared object in the servlet context; each handler fetches it again
            // rather than keeping a reference.
            ITDBResourceStore model = ((ITDBResourceStore) getServletContext().getAttribute("model2"));
            model.replaceEndpoint(endpointBean);
            
            EndpointUtil.updateEndpointMetaModel(endpointBean, request, response, archive ? EndpointUtil.EndpointUpdateAction.Archive : EndpointUtil.EndpointUpdateAction.Restore, null);
        } catch (SGGeneralException exception) {
            HttpServletErrHandler.handleKnownException(request, response, exception);
            return;
        }   
    }
    
    /**
     * Checks run in this order: CSRF nonce for web UI requests, authentication, existence,
     * modifiability, then path length. Only a four-element path updates the endpoint, either from
     * an RDF body or from form parameters.
     */
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        endpointIndividualLogger.trace("EndpointIndividual doPut");
        
        Map<String,String[]> parameters = req.getParameterMap();

        // Same nonce gate as doDelete, so a web UI request without a valid csrf_key is refused
        // before any account or store lookup.
        if (!HttpUtil.isRestRequestPassCSRF(req)) {
            // This is a restless call
            if (parameters.get("csrf_key") == null) {
                HttpServletErrHandler.forbidden(req, resp, 
                                                ErrorMsgWithCode.getExceptionCode("MedthodForbidden"),
                                                ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", req), 
                                                null);
                return;
            }

            String csrf_key = parameters.get("csrf_key")[0];
            int nonceStatus = NonceList24.isNonceValid(csrf_key);
                
            if (nonceStatus < 0) {
                HttpServletErrHandler.forbidden(req, resp, 
                                                ErrorMsgWithCode.getExceptionCode("MedthodForbidden"),
                                                ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", req), 
                                                null);
                return;
            } else if (nonceStatus > 0) {
                HttpServletErrHandler.forbidden(req, resp, 
                                                ErrorMsgWithCode.getExceptionCode("MedthodForbidden_CSRFNonceExpired"),
                                                ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden_CSRFNonceExpired", req), 
                                                null);
                return;
            }
        } // else, REST call that passed the CSRF check

        String uri = req.getRequestURI();
        String[] path = uri.split("/"); // reporting/resources/endpoints/endpoint
        EndpointBean endpointBean = null;

        UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(req);
        if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
            endpointIndividualLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed")); 

            HttpServletErrHandler.unauthorizedUser(req, resp,
                                                   ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
                                                   ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", req), 
                                                   null);
            return;
        }

        try {
            endpointBean = intParsableAndExists(path);
            // A missing or unparsable index answers 405 MedthodNotAllowed, not the 404 used by GET
            // and DELETE, so PUT never creates an endpoint at an unused index.
            if (endpointBean == null) {
                endpointIndividualLogger.trace("Endpoint may not exist, return 405");
                HttpServletErrHandler.methodNotAllowed(req, resp,
                                                       ErrorMsgWithCode.getExceptionCode("MedthodNotAllowed"),
                                                       ErrorMsgWithCode.getClientExceptionMsg("MedthodNotAllowed", req),
                                                       null);
                return;
            }
        } catch (ModelHandleException e2) {
            HttpServletErrHandler.handleKnownException(req, resp, e2);
            return;
        }

        String userURL = HttpUtil.getUserURL(ownerAccount);
        if (!Utils.checkModifiableResource(userURL, endpointBean, req, resp)) {
            return;
        }

        // Shorter paths were answered at the existence check, so only four-element paths update
        // here and longer ones fall to the 405 branch below.
        if (path.length == 4) { // /reporting/resources/endpoints/<index>
            int index = Integer.parseInt(path[3]); 
            endpointIndividualLogger.trace("doPut, get endpoint index " + index);
            EndpointBean tempBean = null;
            
            // now, get the content type
            String content_type = req.getContentType();

            try {
                endpointIndividualLogger.trace(SGSMessages.getString("RequestContentType", new String[] { content_type }));
                // A content type that maps to an RDF format sends the request body to the store as
                // RDF. Any other content type is read from the request parameters.
                String rdfDataFormat = HttpUtil.getRDFDataFormat(content_type);
    
                if (rdfDataFormat != null) { // handle rdf request
                    replaceEndpointRDF(index, req.getInputStream(), userURL, rdfDataFormat, req);
                } else { // handle web UI request
                    endpointIndividualLogger.trace("doPut, isWebUIRequest is true");
	
                    tempBean = Utils.paramToEndpointBean(parameters, index, userURL);
                    // Must run before replaceEndpoint: the form may leave a secret or password
                    // empty, and copySecret refills it from the stored bean so the replace does
                    // not blank it.
                    copySecret(tempBean, endpointBean); // Make sure secret not lost, e.g. OAuth consumer secret

                    replaceEndpoint(tempBean, req);
                }
            } catch (Exception e) {
                // An SGGeneralException supplies its own HTML-safe client text, and the message
                // key is null. Any other exception gets the generic
                // Endpoint_UpdateEndPoint_catchAnException key and client text. In both cases the
                // error goes to the alert section, for RDF and form callers alike.
                String msg = "";
                String clientMsg = "";

                if (e instanceof SGGeneralException) {
                    msg = null;
                    clientMsg = ((SGGeneralException) e).getHtmlSafeClientMessage(req);
                } else {
                    msg = "Endpoint_UpdateEndPoint_catchAnException";
                    clientMsg = ErrorMsgWithCode.getClientExceptionMsg("Endpoint_UpdateEndPoint_catchAnException", req);
                }

                HttpServletErrHandler.addErrorForAlertSection(req, resp, clientMsg, msg);
                endpointIndividualLogger.error(msg, e);
                return;
            }

            // The header is added before showUpdateStatus writes the body, because headers added
            // after the response is committed are ignored. The message is URI-encoded so it fits
            // in a header value.
            String message =  SGSMessages.getClientString("WebUI_SuccessfullyUpdateEndpoint", req);
            resp.addHeader("succMsg", Utils.encodeURIComponent(message));

            try {
                // Writes the updated endpoint as RDF only when Accept names an RDF format;
                // otherwise the success response has an empty body.
                showUpdateStatus(req, resp, index);
            } catch (ModelHandleException e1) {
                HttpServletErrHandler.handleKnownException(req, resp, e1);
            }           
        } else if (path.length > 4) { // not allowed
            String msg = ErrorMsgWithCode.getExceptionMsg("BeyondEndpointIndividual_Put_MedthodNotAllowed", new String[] { uri });
            String clientMsg = ErrorMsgWithCode.getClientExceptionMsg("BeyondEndpointIndividual_Put_MedthodNotAllowed", req, new Object[] { uri });
            endpointIndividualLogger.error(msg);

            HttpServletErrHandler.methodNotAllowed(req, resp, 
                                                   ErrorMsgWithCode.getExceptionCode("BeyondEndpointIndividual_Put_MedthodNotAllowed"), 
                                                   clientMsg,
                                                   null);
        }
    }

    /**
     * Applies the same CSRF nonce rules as PUT and DELETE, answering 403 when they are not met.
     * @return true if the request may continue
     */
    private boolean passCSRF(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (HttpUtil.isRestRequestPassCSRF(req)) {
            return true;
        }
        String[] keys = req.getParameterValues("csrf_key");
        // A missing or empty csrf_key maps to -1, so it gets the same MedthodForbidden answer as
        // an invalid nonce. For example, a request with no csrf_key parameter gives -1, so code is
        // MedthodForbidden and the method returns false.
        int nonceStatus = (keys == null || keys.length == 0) ? -1 : NonceList24.isNonceValid(keys[0]);
        if (nonceStatus == 0) {
            return true;
        }
        String code = nonceStatus > 0 ? "MedthodForbidden_CSRFNonceExpired" : "MedthodForbidden";
        HttpServletErrHandler.forbidden(req, resp, 
                                        ErrorMsgWithCode.getExceptionCode(code),
                                        ErrorMsgWithCode.getClientExceptionMsg(code, req), 
                                        null);
        return false;
    }

    /**
     * Used when a secret field might have been set to null to retain a value
     * @param newEndpointBean
     * @param oldEndpointBean
     */
    private void copySecret(EndpointBean newEndpointBean, EndpointBean oldEndpointBean) {
        // For OAuth endpoints, the stored consumer secret is carried over only when the auth type
        // is unchanged, is authtype.jts or authtype.oauth, and the new secret is null or empty;
        // the new consumer key is kept. Example: old and new are both authtype.oauth, the new
        // secret is "" and the key is "k2", so the result has key "k2" and the old secret.
        if (newEndpointBean.isOauth_enabled()) {
            if (    newEndpointBean.getAuthType().equals(oldEndpointBean.getAuthType()) 
                 && ("authtype.jts".equals(newEndpointBean.getAuthType()) || "authtype.oauth".equals(newEndpointBean.getAuthType())) 
                 && (newEndpointBean.getConsumerSecret() == null || newEndpointBean.getConsumerSecret().isEmpty()) ) {
                newEndpointBean.setOauthConsumerProperties(newEndpointBean.getConsumerKey(), oldEndpointBean.getConsumerSecret());
            }
        } else {
            // For non-OAuth endpoints, only a ds.sql.dw data source gets its stored password
            // refilled; other data source types keep whatever the form sent.
            String dataSourceType = newEndpointBean.getDataSourceType();
            if (dataSourceType.equals("ds.sql.dw")) {
                if (newEndpointBean.getDataSourcePassword() == null || newEndpointBean.getDataSourcePassword().isEmpty()) { // No password indicates that it was not sent to client so will not be up-to-date in new bean
                    newEndpointBean.setDataSourcePassword(oldEndpointBean.getDataSourcePassword());
                }
            }
        }    
    }

    /**
     * replace existing endpoint
     * @param modifiedEndpoint - new endpoint to replace existing endpoint
     * @param request 
     * @throws ModelHandleException 
     * @throws EndpointRemoveException 
     * @throws EndpointAddException 
     * @throws InfoInsufficientException 
     */
    private void replaceEndpoint(EndpointBean modifiedEndpoint, HttpServletRequest request) throws InfoInsufficientException, EndpointAddException, EndpointRemoveException, ModelHandleException {
        // The current endpoint is read before model.replaceEndpoint, so needsMetaDataRefresh and
        // the URL comparison see the stored values from before the change. The meta model is
        // touched only when that refresh test is true.
        ITDBResourceStore model = ((ITDBResourceStore) getServletContext().getAttribute("model2"));

        // check if has update in the endpoint
        final EndpointBean currentEndpoint = model.getEndpoint(modifiedEndpoint.getIndex());
        boolean metaDataRefreshRequired = currentEndpoint.needsMetaDataRefresh(modifiedEndpoint);
        endpointIndividualLogger.trace("metaDataRefreshRequired=" + metaDataRefreshRequired);
        
        String removeMetaModelEndpointUri=null;

        // The endpoint URI has been changed, therefore update the meta data and delete the old endpoints meta data 
        if (!modifiedEndpoint.getEndpointURL().equals(currentEndpoint.getEndpointURL())) {
            removeMetaModelEndpointUri = currentEndpoint.getEndpointURL();
        }
        
        model.replaceEndpoint(modifiedEndpoint);
        endpointIndividualLogger.trace("replaceEndpoint: Attempted to replace endpoint.");
        
        // Refresh the meta data if necessary
        if (metaDataRefreshRequired) {

            // Archive is chosen only for a change from unarchived to archived; every other
            // refresh, including clearing the flag through the form, uses Update. No response is
            // passed here, unlike refresh and archive.
            boolean needsArchive = modifiedEndpoint.isArchived() && !currentEndpoint.isArchived();
            EndpointUtil.updateEndpointMetaModel(modifiedEndpoint, request, null, needsArchive ? EndpointUtil.EndpointUpdateAction.Archive : EndpointUtil.EndpointUpdateAction.Update, removeMetaModelEndpointUri);
        }
    }
 
    /**
     * Replace the endpoint from the supplied RDF and update its meta data
     * @param index
     * @param in
     * @param tempBeanCreator
     * @param rdfDataFormat
     * @param request 
     * @throws Exception 
     */
    private void replaceEndpointRDF(int index, InputStream in, String tempBeanCreator, String rdfDataFormat, HttpServletRequest request) throws Exception {      
        ITDBResourceStore model = ((ITDBResourceStore) getServletContext().getAttribute("model2"));
        // Captured before the RDF replace so that its URL can be compared with the URL read back
        // afterwards.
        final EndpointBean currentEndpoint = model.getEndpoint(index);
        EndpointBean tempBean = new EndpointBean();

        // The store reads the replacement from the RDF, not into tempBean, so the meta model
        // update and the URL comparison use the bean read back afterwards.
        model.replaceEndpointFromRDF(index, in, tempBeanCreator, rdfDataFormat, tempBean);
        EndpointBean modifiedEndpoint = model.getEndpoint(index);
        
        String removeMetaModelEndpointUri=null; 
        
        // The endpoint URI has been changed, therefore update the meta data and delete the old endpoints meta data 
        if (!modifiedEndpoint.getEndpointURL().equals(currentEndpoint.getEndpointURL())) {
            removeMetaModelEndpointUri = currentEndpoint.getEndpointURL();
        }
              
        endpointIndividualLogger.trace("replaceEndpointRDF: Attempted to update endpoint from RDF.");

        // Unlike the form path, the meta model is always updated here with Update. There is no
        // needsMetaDataRefresh test and no Archive action, even when the RDF changes the archived
        // flag.
        EndpointUtil.updateEndpointMetaModel(modifiedEndpoint, request, null, EndpointUtil.EndpointUpdateAction.Update, removeMetaModelEndpointUri);

    }

    /*
     * Show endpoint 
     */
    protected void showEndpoint(HttpServletRequest request, HttpServletResponse response, int index, String contentType) throws ServletException, IOException {
        // Delegates with a null userURL, so a caller without either admin role sees the endpoint
        // marked not modifiable.
        showEndpoint(request, response, index, contentType, null);
    }

    /*
     * Show endpoint 
     */
    protected void showEndpoint(HttpServletRequest request, HttpServletResponse response, int index, String contentType, String userURL) throws ServletException, IOException {
        endpointIndividualLogger.trace("EndpointIndividual : showEndpoint");
        
        ITDBResourceStore model = ((ITDBResourceStore) getServletContext().getAttribute("model2"));
        try {
            EndpointBean endpointBean = model.getEndpoint(index);
            if (endpointBean != null) {
                String acceptContent = null;
	            // An explicit contentType takes the place of the Accept header when choosing the
	            // RDF format.
	            if (contentType != null) {
	                acceptContent = contentType;
	            } else {
	                acceptContent = request.getHeader("Accept");
	            }
	            String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
	            // When the chosen value names no RDF format, nothing is written and the response
	            // keeps its default status and empty body.
	            if (rdfDataFormat != null) {
	                endpointIndividualLogger.trace("Show endpoint in RDF");
	
	                // Update whether the current user can modify this resource and should be taken into account when performing PUT
	                boolean isAdmin = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
	                if (isAdmin) {
	                    endpointBean.setModifiable(true);
	                } else if (userURL != null) {
                        String resourceOwner = endpointBean.getCreator();
                        endpointBean.setModifiable(userURL.equals(resourceOwner));                        
	                } else {
                        endpointBean.setModifiable(false);
	                }
                       
	                // The RDF format picks the response content type, with a UTF-8 charset added,
	                // before the serialized endpoint is written.
	                response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
	                String rdf = model.getEndpointRDF(index, rdfDataFormat);
	                response.getWriter().write(rdf); 
	            }
            } else {
                HttpServletErrHandler.notFound(request, response, 
                                               ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
                                               ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request),
                                               null);
            }
        } catch (ModelHandleException e) {
            HttpServletErrHandler.handleKnownException(request, response, e);
        }
    }
    
    /**
     * GET rendering for one endpoint. Unlike showEndpoint it sets no modifiable flag, and it lets
     * ModelHandleException propagate to doGet, which answers it.
     */
    protected void showNewUpdateEndpoint(HttpServletRequest request, HttpServletResponse response, int endpointIndex) throws ServletException, IOException, ModelHandleException {
        ITDBResourceStore model = ((ITDBResourceStore) getServletContext().getAttribute("model2"));
        EndpointBean endpointBean = model.getEndpoint(endpointIndex);
        
        if (endpointBean==null) {
            HttpServletErrHandler.notFound(request, response, 
                                           ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
                                           ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request),
                                           null);
            return;
        }
        
        // An Accept value with no RDF format leaves the body empty after the existence check.
        String acceptContent = request.getHeader("Accept");
        String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
        if (rdfDataFormat != null) {
            endpointIndividualLogger.trace("Show endpoint in RDF");
            
            response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
            String rdf = model.getEndpointRDF(endpointIndex, rdfDataFormat);
            response.getWriter().write(rdf); 
        }
    }
    
	/*
	 * Show endpoint meta data status
	 */
	protected void showEndpointMetaDataStatus(HttpServletRequest request, HttpServletResponse response, int endpointIndex) throws IOException, ModelHandleException { 
	    // no status is written
    }
	
	/*
     * Show Update status 
     */
	protected void showUpdateStatus(HttpServletRequest request, HttpServletResponse response, int endpointIndex) throws ModelHandleException, IOException {
	    
        // Same rendering as showNewUpdateEndpoint but without the existence check; doPut calls it
        // only after a replace that threw nothing.
        String acceptContent = request.getHeader("Accept");
        String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
        if (rdfDataFormat != null) {
            endpointIndividualLogger.trace("Show endpoint in RDF");
            ITDBResourceStore model = ((ITDBResourceStore) getServletContext().getAttribute("model2"));
            
            response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
            String rdf = model.getEndpointRDF(endpointIndex, rdfDataFormat);
            response.getWriter().write(rdf); 
        }
	}

    /**
     * Runs three store steps in order. First canRemoveEndpoint, whose result is ignored, so it can
     * stop the delete only by throwing. Then getEndpoint, which keeps the bean for the meta model
     * step after the store entry is gone. Then removeEndpoint. The meta model is told to delete
     * only when removeEndpoint returns true, and that boolean is returned.
     */
    private boolean deleteEndpoint(HttpServletRequest request, HttpServletResponse response, int index) throws ServletException, IOException, SGGeneralException {
        ITDBResourceStore model = ((ITDBResourceStore) getServletContext().getAttribute("model2"));

        // check delete possibility
        model.canRemoveEndpoint(index, request);

        // get temp endpoint bean before delete it
        EndpointBean tempBean = model.getEndpoint(index);

        // delete the endpoint
        final UserAccountBean ownerAccount = (UserAccountBean) request.getAttribute("userAccount"); 
        // The owner is read from the 'userAccount' request attribute, not through HttpUtil as the
        // handlers do; when it is null, removeEndpoint receives a null user URL.
        boolean deleteResponse = false;
        if (ownerAccount!=null) {
            deleteResponse = model.removeEndpoint(index, ownerAccount.getUserURL());
        } else {
            deleteResponse = model.removeEndpoint(index, null); // If the user account is null then we sure not authenicated or unsecurity is enabled so it should have had permission to delete it.
        }
        endpointIndividualLogger.trace("deleteEndpoint: Attempted to delete endpoint " + index + ", returned code = " + deleteResponse);

        // A false result skips the meta model delete and raises no exception, so doDelete still
        // goes on to its primary data source step.
        if (deleteResponse) {
            // delete endpoint meta data
            EndpointUtil.updateEndpointMetaModel(tempBean, request, response, EndpointUtil.EndpointUpdateAction.Delete, null);
        }
        return deleteResponse;
    }

    /**
     * Check whether the index in the path is parsable.
     * @param path reporting/resources/endpoints/<endpoint index>
     * @return true if index parsable, false otherwise.
     */
    private boolean intParsable(String[] path) {
        // NumberFormatException covers non-digit text, an empty segment and values outside int
        // range such as 3000000000. ArrayIndexOutOfBoundsException covers paths with fewer than
        // four elements. A leading sign still parses, so "-1" counts as parsable.
        boolean response;
        try{
            Integer.parseInt(path[3]);
            response=true;
        }catch(NumberFormatException e){
            response=false;
        }catch(ArrayIndexOutOfBoundsException e){
            response=false;
        }
        endpointIndividualLogger.trace("intParsable: Checking parsability of index, returning: " + response);
        return response;
    }

    /**
     * @param path reporting/resources/endpoints/<endpoint index>
     * @return the EndpointBean for the index, or null if it does not exist.
     * @throws ModelHandleException 
     */
    private EndpointBean intExists(String[] path) throws ModelHandleException {      
        // Precondition: intParsable(path) is true; otherwise parseInt throws NumberFormatException
        // or the array access fails.
        int index = Integer.parseInt(path[3]);
        ITDBResourceStore model = ((ITDBResourceStore) getServletContext().getAttribute("model2"));
        EndpointBean endpointBean = model.getEndpoint(index);

        endpointIndividualLogger.trace("intExists: Checking for existance of index, returning: " + (endpointBean != null));
        return endpointBean;
    }

    /**
     * @param path reporting/resources/endpoints/<endpoint index>
     * @return the EndpointBean if the index is parsable and exists, null otherwise.
     * @throws ModelHandleException
     */
    private EndpointBean intParsableAndExists(String[] path) throws ModelHandleException {
        // Parsability is checked first, so intExists only runs on a path whose index parses.
        if(intParsable(path)){
            return intExists(path);
        } else {
            return null;
        }
    }

}

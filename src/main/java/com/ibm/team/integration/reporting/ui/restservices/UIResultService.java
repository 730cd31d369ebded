package com.ibm.team.integration.reporting.ui.restservices;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.exceptions.STParseException;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.data.restservices.ResultBaseService;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.exceptions.GremlinParseException;
import com.ibm.team.integration.reporting.model.exceptions.IncongruentVariableException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidDataTypeException;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

/**
 * Result service for the web UI. Responds to GET requests by rendering query results,
 * redirecting first when OAuth is required and the user has no JTS account.
 */
public class UIResultService extends ResultBaseService {
    
    /**
     * Service that answers web UI result requests. When OAuth is required and the user has no JTS
     * account, it redirects instead of rendering, except in gadget mode.
     */
    private static Logger rawResultServiceLogger = Logger.getLogger(UIResultService.class.getName());

	/**
	 * Fixed at construction; the convenience constructors pass false. It is handed to every
	 * QueryRunner created below.
	 */
	private final boolean useCache;

    /**
     * Constructor used when the report definition is unknown.
     * 
     * @param query the query bean
     * @param useCache whether the query runner may use the cache
     */
	public UIResultService(QueryBean query, boolean useCache) throws ModelHandleException {
    	super(query);
		this.useCache = useCache;
    }

	/**
	 * Constructor used when the report definition is unknown.
	 *
	 * @param query the query bean
	 */
	public UIResultService(QueryBean query) throws ModelHandleException {
		this(query, false);
	}
    
    /**
     * Constructor used when the report definition is known.
     * 
     * @param repDef the report definition bean
     * @param query the query bean
     * @param useCache whether the query runner may use the cache
     */
	public UIResultService(ReportDefinitionBean repDef, QueryBean query, boolean useCache) throws SGGeneralException {
		super(repDef, query);
		this.useCache = useCache;
	}

	/**
	 * Constructor used when the report definition is known.
	 *
	 * @param repDef the report definition bean
	 * @param query the query bean
	 */
	public UIResultService(ReportDefinitionBean repDef, QueryBean query) throws SGGeneralException {
		this(repDef, query, false);
	}
    
    /**
     * {@inheritDoc}
     */
    public void doGet(HttpRequest request, HttpResponse response) throws IOException
    {
    	HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
		boolean isGadgetMode = servletRequest.getParameter("gadgetMode") != null; //$NON-NLS-1$

		try
        {
            if (isOauthRequired()){
        		//check if user has JTS oauth credentials
        		UserAccountBean jtsAccount = HttpUtil.getUserAccountFromRequest(ServletThreadContext.getCurrent().getServletRequest());
        		// Gadget mode skips the redirect and renders results even without a JTS account.
        		if (jtsAccount == null && !isGadgetMode){
           			URI redirectURI = null;
        			URI currentURI  = new URI(request.getRequestLine().getUri());
        			// The redirect target is the current URI with its OAuth parameters removed. If
        			// that yields null, the response is left untouched.
        			redirectURI   = OAuthHelper.stripOAuthParms(currentURI);
        			if (redirectURI != null) {
        				response.setHeader("Location", redirectURI.toString()); //$NON-NLS-1$
        				// 307 is a temporary redirect that keeps the original request method.
        				response.setStatusCode(307);//temporary redirect
        			}
        		} else { //user has JTS oauth credentials 
        			ResultServiceUtil.doResultsUIGet(request, response, this, rawResultServiceLogger);
        		}
            } else {
        		ResultServiceUtil.doResultsUIGet(request, response, this, rawResultServiceLogger);
            }
        }
        catch (Exception e) { 
	            // Known application exceptions are logged by their translated message without a
	            // stack trace and answered through the known-exception handler. All others get a
	            // stack-traced log entry and the generic internal error.
	            if (e instanceof SGGeneralException) {
	            	rawResultServiceLogger.error(((SGGeneralException)e).getTranslatedExceptionCodeMsg());
	    	 	    HttpErrHandler.handleKnownException(request, response, e);
	            } else {
	            	rawResultServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("UIResultService_catch_exception"), e); //$NON-NLS-1$
		            
		            HttpErrHandler.internalError(request, response,
						ErrorMsgWithCode.getExceptionCode("WhoAmIService_catch_exception"), ErrorMsgWithCode //$NON-NLS-1$
						.getClientExceptionMsg(
								"UIResultService_catch_exception", //$NON-NLS-1$
								
								ServletThreadContext.getCurrent().getServletRequest()), e);
	            } 
        }
    }

	/**
	 * Overridden so query runners created by this service carry the cache choice made at
	 * construction.
	 */
	@Override
	protected QueryRunner createQueryRunner(QueryBean queryB, QueryRunner.CachingType cacheType, int updateQueryOption)
			throws STParseException, SparqlParseException, GremlinParseException, InvalidDataTypeException, SPARQLRuntimeException, ModelHandleException, InfoInsufficientException, OauthHandleException, IncongruentVariableException {
		return new QueryRunner(this, queryB, cacheType, updateQueryOption, useCache);
	}
}

package com.ibm.team.integration.reporting.common.auth;

import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface used to perform user authentication. 
 * Can be used to issue user session as well.
 * 
 *
 */
public interface IAuthenticator{

    /**
     * Perform the user authentication with the provided HttpServletRequest and HttpResponse
     * 
     * @param hsr HttpServletRequest for the initial incoming request
     * @return HttpServletRequest for user that has been authentication
     */
	HttpServletRequest authenticate(HttpServletRequest hsr, HttpServletResponse response) throws OauthHandleException;

}

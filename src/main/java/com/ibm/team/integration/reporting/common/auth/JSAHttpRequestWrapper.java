/*
 * Wraps a servlet request so that the User-Agent header reads as null when the request's
 * basicAuthenticationEnabled or excel parameter is "true". Every other header, and User-Agent in
 * all other cases, comes from the wrapped request.
 */
package com.ibm.team.integration.reporting.common.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class JSAHttpRequestWrapper extends HttpServletRequestWrapper
{

    @Override
    public String getHeader( String name )
    {
        // The header name and both parameter values are compared ignoring case, and the values are
        // trimmed first, so " TRUE " also hides the header.
        if ( null != name && name.equalsIgnoreCase( "User-Agent" ) )
        {
            HttpServletRequest request = (HttpServletRequest) getRequest();
            String basicAuthEnabledAttrValue = request.getParameter( "basicAuthenticationEnabled" );
            String isExcel = request.getParameter( "excel" );//$NON-NLS-1$
            if ( basicAuthEnabledAttrValue != null && basicAuthEnabledAttrValue.trim().equalsIgnoreCase( "true" ) )
            {
                return null;
            }
            //hide the user agent for excel export requests
            if ( isExcel != null && isExcel.trim().equalsIgnoreCase( "true" ) )

            {
                return null;
            }
        }
        return super.getHeader( name );
    }

    public JSAHttpRequestWrapper( HttpServletRequest request )
    {
        super( request );
    }
}

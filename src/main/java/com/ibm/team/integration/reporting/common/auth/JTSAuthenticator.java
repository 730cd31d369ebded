/*
 * Authenticates an incoming servlet request against the JTS by finding its user account. It tries
 * in turn an account from the servlet context, an OAuth account resolved from the request, and an
 * access token in the Authorization header. When none is found, the request is forwarded to the
 * AppContainerServlet dispatcher, or answered with not-found if that dispatcher is missing. A
 * found account is added to the request, and for the functional user an optional user-override
 * account is stored as a request attribute.
 */
package com.ibm.team.integration.reporting.common.auth;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JTSAuthenticator extends BaseAuthenticator
{
    private static Logger logger = Logger.getLogger( JTSAuthenticator.class.getName() );

    public JTSAuthenticator( IAuthInfoProvider authProvider )
    {
	super( authProvider );
    }

    @Override
    public HttpServletRequest authenticate( HttpServletRequest request, HttpServletResponse response ) throws OauthHandleException
    {
	try
	{
	    // A non-null account means the request may go on; getUserID has already attached it to the
	    // request.
	    if ( getUserID( request, response, getAuthInfoProvider() ) != null )
	    {
                return request;
	    }

	}
	catch ( IOException te )
	{
	    // Only the IOException's text is carried into OauthHandleException.
	    throw new OauthHandleException( te.toString() );
	}

	// Null tells the caller no account was found; by then getUserID has forwarded the request,
	// sent a not-found error, or logged a forwarding failure.
	return null;
    }

    private UserAccountBean getUserID( HttpServletRequest request, HttpServletResponse response, IAuthInfoProvider authProvider )
	    throws IOException
    {
	logger.trace( "JTS Authenticator: getUserID" );

	UserAccountBean jtsAccount = HttpUtil.popUserAccountByContext( request, response, request.getServletContext() );
	String jtsDiscoveryURL = authProvider.getJts_discovery();

	if ( jtsAccount == null )
	{
	    OAuthConsumerProperties consumer = authProvider.getOauthConsumerPoperties();
	    jtsAccount = AuthenticationUtil.getUserAccount( request, jtsDiscoveryURL, consumer );
	}

	if ( jtsAccount == null )
	{
	    OAuthAccessToken token = AuthenticationUtil.getAccessTokenInAuthenticationHeader( request, response );
	    if ( token != null )
	    {
		// an empty token stands for the functional user
		if ( "".equals( token.token ) )
		{
		    // The functional user gets a fixed account built from constants and is flagged, which
		    // lets the user-override step below run.
		    jtsAccount = new UserAccountBean( UserAccountBean.FUNCTIONAL_USER_URL, UserAccountBean.FUNCTIONAL_USER );
		    jtsAccount.setFunctionalUser( true );
		}
		else
		{
		    OAuthConsumerProperties consumer = authProvider.getOauthConsumerPoperties();

		    jtsAccount = AuthenticationUtil.getUserAccount( jtsDiscoveryURL, consumer, token );

		}
	    }
	}

	if ( jtsAccount == null )
	{
	    logger.trace( "Did not find a JTS account, call whoami servce" );
	    String direction="AppContainerServlet";
	    logger.trace( SGSMessages.getString( "Redirect_message", direction ) );
	    RequestDispatcher rd = null;
	    // getNamedDispatcher looks up by servlet name, not by path, so this needs a servlet
	    // registered under the name AppContainerServlet.
	    rd = request.getServletContext().getNamedDispatcher( direction );
	    try
	    {
		if ( rd == null )
		{
		    HttpServletErrHandler.notFound( request, response, ErrorMsgWithCode.getExceptionCode( "Front_AuthenticationServiceMissing" ),
		            ErrorMsgWithCode.getClientExceptionMsg( "Front_AuthenticationServiceMissing", request ), null );

		}
		else
		{

		    // a browser signs in at the container's whoami service; a request signed with OAuth goes on to its
		    // own service, which takes the token of its header
		    rd.forward( new RemoveOAuthTokenRequestWrapper( request, jtsDiscoveryURL )
		    {
			@Override
			public String getRequestURI()
			{
			    // String.valueOf turns a missing header into "null", which fails the match;
			    // regionMatches with ignoreCase compares the first six characters, so "oauth abc"
			    // keeps the original URI while "Bearer abc" goes to /whoami.
			    return String.valueOf( getHeader( "Authorization" ) ).regionMatches( true, 0, "OAuth ", 0, 6 ) ? super.getRequestURI()
			            : getContextPath() + "/whoami";
			}
		    }, response );
		}
	    }
	    catch ( ServletException e )
	    {
		// A failed forward is only logged; the method still returns null.
		logger.error( ErrorMsgWithCode.getExceptionMsg( "Redirect_error", direction ), e );

	    }

	    return null;
	}

	if ( jtsAccount.isFunctionalUser() )
	{
	    String userOverride = request.getParameter( "user-override" );
	    if ( userOverride != null && !userOverride.isEmpty() )
	    {
		// The parameter is decoded once more as UTF-8, on top of the servlet container's own
		// parameter decoding.
		userOverride = URLDecoder.decode( userOverride, "UTF-8" );

		UserAccountBean accountBean = AuthenticationUtil.getUserAccount( userOverride, AppConfiguration.getInstance()
		        .getServletContext() );
		// The override account is kept only as a request attribute; the functional-user account is
		// still the one added to the request and returned.
		request.setAttribute( "userAccount_override", accountBean );

	    }
	}
	HttpUtil.addUserAccountToRequest( request, jtsAccount );
	String userURL = HttpUtil.getUserURL( jtsAccount );
	logger.trace( new StringBuilder( "Find account id, " ).append( userURL ).toString() );
	return jtsAccount;
    }

}

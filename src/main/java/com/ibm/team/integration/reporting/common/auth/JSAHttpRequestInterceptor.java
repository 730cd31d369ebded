/*
 * Signs outgoing HttpClient requests with a bearer token taken from the context built by
 * JSAHttpContextFactory. process looks up the provider and turns the request line's URI into an
 * absolute URI, using the context's target host when that URI is relative. It then asks the
 * provider for a token for that URI and adds an Authorization header of the form "Bearer <token>".
 * The private helpers hostToUri, normalize, fromComponents and trimLeadingSlash rebuild that
 * absolute URI and share no state.
 */
package com.ibm.team.integration.reporting.common.auth;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.IBearerTokenProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class JSAHttpRequestInterceptor implements HttpRequestInterceptor
{
    /**
     * Format for the Authorization header value; %s takes the token exactly as the provider
     * returns it.
     */
    private static final String BEARER = "Bearer %s";

    @Override
    public void process( HttpRequest request, HttpContext context ) throws HttpException, IOException
    {
        IBearerTokenProvider bearerTokenProvider = (IBearerTokenProvider) context.getAttribute( JSAHttpContextFactory.CONTEXT_JSA_TOKEN );
        String bearerToken = null;
        // A context without a provider, such as one made for a non-JSA account, leaves the request
        // unsigned.
        if ( bearerTokenProvider == null )
            return;
        try
        {
            String requestUri = getAbsoluteRequestUri( request, context );
            // Called for every request; the provider is given the absolute URI rather than the
            // relative request line.
            bearerToken = bearerTokenProvider.provideBearerToken( false, requestUri );
        }
        catch ( AuthenticatorException ae )
        {
            throw new RuntimeException( ae );
        }
        catch ( URISyntaxException e )
        {
            throw new RuntimeException( e );
        }

        // addHeader appends, so a request that already carries an Authorization header ends up
        // with two.
        request.addHeader( "Authorization", String.format( BEARER, bearerToken ) );
    }

    /**
     * Convert a HttpHost and uri path into URI object.
     * 
     * @param host
     *            the HttpHost object.
     * @param uri
     *            the sub path of the uri (including parameter). It is used to extract the raw path, query and fragment
     *            if they are not empty.
     * @return a URI object.
     * @throws URISyntaxException
     */
    private static URI hostToUri( HttpHost host, String uri ) throws URISyntaxException
    {
        if ( host == null )
        {
            throw new IllegalArgumentException( "host must not be null" );
        }
        String uriPath = null, uriQuery = null, uriFragment = null;
        // A null or blank uri leaves path, query and fragment null, which fromComponents turns
        // into a bare "/" path.
        if ( uri != null && uri.trim().length() > 0 )
        {
            URI parsedUri = new URI( uri );
            /*
             * Parse the uri for raw path, raw query, and raw fragment. These pieces will be appended to the converted
             * URI object.
             */
            uriPath = parsedUri.getRawPath();
            uriQuery = parsedUri.getRawQuery();
            uriFragment = parsedUri.getRawFragment();
        }
        host = normalize( host );
        /*
         * Create a URI object with all the information.
         */
        return fromComponents( host.getSchemeName(), host.getHostName(), host.getPort(), uriPath, uriQuery, uriFragment );
    }

    /**
     * Normalize HTTP/1.1 HttpHost. If the scheme is null, "http" will be set to it. If the port is -1, it is set to
     * 80 for the "http" scheme and to 443 otherwise.
     * 
     * @param host
     *            the HttpHost to be normalized
     * @return a normalized HttpHost
     */
    private static HttpHost normalize( HttpHost host )
    {
        if ( host == null )
        {
            throw new IllegalArgumentException( "host must not be null" );
        }
        String scheme = host.getSchemeName();
        String hostname = host.getHostName();
        int port = host.getPort();
        if ( scheme == null )
        {
            scheme = "http";
        }
        if ( port == -1 )
        {
            // Every scheme other than http, compared case-insensitively, defaults to 443, so
            // "HTTPS" and any unknown scheme alike get 443.
            port = scheme.toLowerCase().equals( "http" ) ? 80 : 443;
        }
        return new HttpHost( hostname, port, scheme );
    }

    /**
     * Construct a URI from its separate components. The parts are put into a new String which is then used to
     * construct a URI object.
     * 
     * @param scheme
     *            Scheme, or {@code null}
     * @param hostname
     *            Host name, or {@code null}
     * @param port
     *            Port, or {@code -1}
     * @param path
     *            Raw path, or {@code null}
     * @param query
     *            Raw query, or {@code null}
     * @param fragment
     *            Raw fragment, or {@code null}
     * @return New URI
     * @throws URISyntaxException
     *             If the path, query, or fragment are invalid.
     */
    private static URI fromComponents( String scheme, String hostname, int port, String path, String query, String fragment ) throws URISyntaxException
    {
        StringBuilder strBuilder = new StringBuilder();
        // When the scheme or host name is missing or blank, no authority is written and the result
        // is a relative URI such as "/app/x".
        if ( (scheme != null && hostname != null) && (scheme.trim().length() > 0 && hostname.trim().length() > 0) )
        {

            strBuilder.append( scheme.trim() );
            strBuilder.append( "://" );
            strBuilder.append( hostname.trim() );
            if ( port != -1 )
            {
                strBuilder.append( ':' );
                strBuilder.append( Integer.toString( port ) );
            }
        }
        path = trimLeadingSlash( path );
        // Removing one leading slash and then always adding one gives a single slash for "/a" or
        // "a", and "/" for a null or empty path; "//a" keeps both slashes because only one is
        // removed.
        strBuilder.append( '/' );
        if ( path != null && path.length() > 0 )
        {
            strBuilder.append( path );
        }
        if ( query != null && query.trim().length() > 0 )
        {
            strBuilder.append( '?' );
            strBuilder.append( query.trim() );
        }
        if ( fragment != null && fragment.trim().length() > 0 )
        {
            strBuilder.append( '#' );
            strBuilder.append( fragment.trim() );
        }
        // Raw query and fragment are appended as given, only trimmed, so characters not allowed in
        // a URI raise URISyntaxException here.
        return new URI( strBuilder.toString() );
    }

    /**
     * Trim one leading slash ("/" or "\") of an URI. If the URI doesn't start with a slash, the trimmed URI will be
     * returned as it is. If the URI is only a slash, a new empty string will be returned.
     * 
     * @param uri
     * @return a URI trimmed of its leading slash.
     */
    private static String trimLeadingSlash( String uri )
    {
        if ( uri == null )
        {
            return uri;
        }
        uri = uri.trim();
        if ( uri.startsWith( "/" ) || uri.startsWith( "\\" ) )
        {
            // A lone slash becomes an empty string, which fromComponents treats like no path.
            if ( uri.length() > 1 )
                return uri.substring( 1 );
            else
                return uri = new String();
        }
        return uri;
    }

    private static String getAbsoluteRequestUri( HttpRequest request, HttpContext context ) throws URISyntaxException
    {
        // URI.create throws IllegalArgumentException, not URISyntaxException, when the request
        // line's URI is malformed, so process does not catch that failure.
        URI uri = URI.create( request.getRequestLine().getUri() );

        if ( !uri.isAbsolute() )
        {
            // The target host is read from the standard HttpClient context attribute; if it is
            // absent, hostToUri throws IllegalArgumentException.
            HttpHost host = (HttpHost) context.getAttribute( "http.target_host" );
            uri = hostToUri( host, uri.toString() );
        }

        return uri.toString();
    }

}

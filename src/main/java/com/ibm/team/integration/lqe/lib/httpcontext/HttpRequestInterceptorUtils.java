package com.ibm.team.integration.lqe.lib.httpcontext;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class HttpRequestInterceptorUtils {
	
	public static URI hostToUri(HttpHost host, String uri) throws URISyntaxException {
		if (host == null) throw new IllegalArgumentException("host must not be null");
		String uriPath = null;
		String uriQuery = null;
		String uriFragment = null;
		if (uri != null && uri.trim().length() > 0) {
			URI parsedUri = new URI(uri);
			uriPath = parsedUri.getRawPath();
			uriQuery = parsedUri.getRawQuery();
			uriFragment = parsedUri.getRawFragment();
		}
		host = normalize(host);
		URI newUri = fromComponents(host.getSchemeName(), host.getHostName(), 
				host.getPort(), uriPath, uriQuery, uriFragment);
		return newUri;
	}
    
    public static HttpHost normalize(HttpHost host) {
    	if (host == null) throw new IllegalArgumentException("host must not be null");

    	String scheme = host.getSchemeName();
    	String hostname = host.getHostName();
    	int port = host.getPort();
    	
        if (scheme == null) {
            scheme = "http";
        }
        if (port == -1) {
            // Any scheme other than "http", compared case-insensitively, defaults to port 443.
            port = scheme.toLowerCase().equals("http") ? 80 : 443;
        }
        return new HttpHost(hostname, port, scheme);
    }
    
    public static URI fromComponents(final String scheme, final String hostname,
            final int port, final String path, final String query, final String fragment) throws URISyntaxException {
        StringBuilder strBuilder = new StringBuilder();
        // Scheme and host are written only when both are non-blank; otherwise the result is a
        // relative URI starting with '/'.
        if (scheme != null && hostname != null && 
        		scheme.trim().length() > 0 && hostname.trim().length() > 0) {
            strBuilder.append(scheme.trim());
            strBuilder.append("://");
            strBuilder.append(hostname.trim());
            if (port != -1) {
                strBuilder.append(':');
                strBuilder.append(Integer.toString(port));
            }
        }
        String normalizedPath = trimLeadingSlash(path);
        // Exactly one leading slash is trimmed before this one is added, so "a" and "/a" both
        // produce "/a", while "//a" still produces "//a".
        strBuilder.append('/');
        if (normalizedPath != null) {
        	if (normalizedPath.length() > 0) strBuilder.append(normalizedPath);
        }
        // The query and fragment are trimmed and appended as given, without encoding, and blank
        // ones are dropped. The raw values passed by hostToUri therefore keep their escapes.
        if (query != null) {
        	if (query.trim().length() > 0) {
        		strBuilder.append('?');
        		strBuilder.append(query.trim());
        	}
        }
        if (fragment != null) {
        	if (fragment.trim().length() > 0) {
        		strBuilder.append('#');
        		strBuilder.append(fragment.trim());
        	}
        }
        return new URI(strBuilder.toString());
    }
    
    /**
     * Trim the leading / or \ from the given string.
     */
    public static String trimLeadingSlash(String uri) {
    	if (uri == null) return uri;
    	uri = uri.trim();
    	if (uri.startsWith("/") || uri.startsWith("\\")){
	    	// A lone slash becomes an empty string.
	    	if (uri.length() > 1) return uri.substring(1);
	    	else return uri = new String();
    	}
    	return uri;
    }
    
    /**
     * Fixes up the request URI associated with this request, if necessary, so that the URI portion contains
     * the scheme, host and port to talk to.
     * 
	* <p>
	* If the request URI is not absolute, rewrites it to include the scheme, host and port of the
	* target host stored in the context.
     * 
     * @param request the request
     * @param context the execution context
     * @return the fixed request URI
     * @throws URISyntaxException if the URI is malformed
     */
	public static String getAbsoluteRequestUri(HttpRequest request, HttpContext context) throws URISyntaxException {
        // URI.create reports an unparsable request URI as IllegalArgumentException, not
        // URISyntaxException.
        URI uri = URI.create(request.getRequestLine().getUri());
        
        // If the request is absolute, don't do anything
        if (!uri.isAbsolute()) {
		    // For a relative request URI the target host must be in the context, or hostToUri
		    // throws IllegalArgumentException.
		    HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		    
		    // hostToUri normalizes the host, so a port of -1 is replaced by the scheme's default port.
		    uri = HttpRequestInterceptorUtils.hostToUri(host, uri.toString());
        }

        return uri.toString();
	}
    
}

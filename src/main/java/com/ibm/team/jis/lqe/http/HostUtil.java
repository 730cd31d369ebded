package com.ibm.team.jis.lqe.http;

import com.ibm.team.integration.lqe.lib.utils.UriUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;

/**
 * Utility class related to HTTP hosts
 */
public class HostUtil {

    // http://www.example.com:8080/url1/url2?param1=value1
    /**
     * Determines if a {@link URI} has the same authority as another {@link URI}. Two authorities
     * equal if and only if and {@link URI} scheme, hostname, and port are the same. The scheme and
     * hostname are compared in a case insensitive manner. If the port is not specified (ie URI.getPort() == -1), 
     * the authority default implied by the {@link URI} scheme is used assuming that the scheme is either 
     * 'http' or 'https'.
     * 
     * @param uri1 The first URI to compare. Must not be <code>null</code>.
     * @param uri2 The second URI to compare. Must not be <code>null</code>.
     * @return <code>true</code> if <code>uri1</code> and <code>uri2</code> have equivalent authorities
     */
    public static boolean authorityEquivalent(URI uri1, URI uri2) {
        if (uri1 == null)
            throw new IllegalArgumentException("uri1 must not be null"); //$NON-NLS-1$
    
        if (uri2 == null)
            throw new IllegalArgumentException("uri2 must not be null"); //$NON-NLS-1$
    
        // A relative URI throws instead of returning false.
        if (!uri1.isAbsolute())
            throw new IllegalArgumentException("uri1 must be absolute"); //$NON-NLS-1$
    
        if (!uri2.isAbsolute())
            throw new IllegalArgumentException("uri2 must be absolute"); //$NON-NLS-1$
    
        String scheme1 = uri1.getScheme();
        scheme1 = (scheme1 == null) ? "" : scheme1; //$NON-NLS-1$
    
        String scheme2 = uri2.getScheme();
        scheme2 = (scheme2 == null) ? "" : scheme2; //$NON-NLS-1$
    
        // Scheme is not case-sensitive as per RFC3986
        if (!scheme1.toLowerCase().equals(scheme2.toLowerCase()))
            return false;
    
        int port1 = uri1.getPort();
        int port2 = uri2.getPort();
        // Set the default port based upon the scheme
        if (port1 == -1) {
            if (scheme1.toLowerCase().equals("https")) //$NON-NLS-1$
                port1 = 443;
            else
                port1 = 80;
        }
    
        if (port2 == -1) {
            if (scheme2.toLowerCase().equals("https")) //$NON-NLS-1$
                port2 = 443;
            else
                port2 = 80;
        }
    
        if (port1 != port2)
            return false;
    
        // hostname must not be null
        String hostname1 = uri1.getHost();
        // java.net.URI gives a null host for authorities it cannot parse as a server, such as
        // "my_host". Such a URI matches nothing, not even itself.
        if (hostname1 == null)
            return false;
    
        String hostname2 = uri2.getHost();
        if (hostname2 == null)
            return false;
    
        // Hostname is not case-sensitive as per RFC3986
        if (!hostname1.toLowerCase().equals(hostname2.toLowerCase()))
            return false;
    
        return true;
    }

    /**
     * Normalizes an {@link HttpHost} such that the scheme and port are not-null. When null,
     * the scheme assumes "http" and the port assumes "80" for "http" and "443" otherwise.
     * 
     * @param host The host to normalize. Must not be <code>null</code>.
     * @return The normalized {@link HttpHost}. Never <code>null</code>
     */
    public static HttpHost normalize(HttpHost host) {
        if (host == null)
            throw new IllegalArgumentException("host must not be null"); //$NON-NLS-1$
    
        String scheme = host.getSchemeName();
        String hostname = host.getHostName();
        int port = host.getPort();
    
        // A null scheme becomes "http".
        scheme = (scheme == null) ? "http" : scheme; //$NON-NLS-1$
    
        if (port == -1) {
            // Here only http, in any case, gets 80, and every other scheme gets 443.
            // authorityEquivalent instead gives 443 only to https.
            port = (scheme.toLowerCase().equals("http".toLowerCase())) //$NON-NLS-1$
                    ? 80
                    : 443;
        }
    
        return new HttpHost(hostname, port, scheme);
    
    }

    /**
     * <p>
     * Create a {@link URI} from an {@link HttpHost} representing the endpoint host and a 'web path'
     * {@link URI} that represents the backend 'web path'.
     * </p>
     * <p>
     * This method would typically be used in the context of performing a redirect operation where
     * the 'scheme', 'host', and 'port'form the endpoint and then the 'web path'.
     * </p>
     * 
     * @param host The host mapping of an endpoint. Must not be <code>null</code>.
     * @param uri The web path part of the URI. Can be <code>null</code> which means no web path.
     *            Value must be URI encoded and valid according to {@link URI} class.
     * @return The resulting {@link URI}. Never <code>null</code>.
     * 
     */
    public static URI hostToUri(HttpHost host, String uri) throws URISyntaxException {
        if (host == null)
            throw new IllegalArgumentException("host must not be null"); //$NON-NLS-1$

        String uriPath = null;
        String uriQuery = null;
        String uriFragment = null;

        // we have the uri in string form and need to use the URI to get proper encoding of it
        if (uri != null && uri.trim().length() > 0) {
            // Raw getters keep percent-escapes as written, so "/a%20b" stays "/a%20b". Any scheme,
            // host or port inside uri is dropped, and only those of host are used.
            URI parsedUri = new URI(uri);
            uriPath = parsedUri.getRawPath();
            uriQuery = parsedUri.getRawQuery();
            uriFragment = parsedUri.getRawFragment();
        }

        // After normalizing, the port is always explicit. For example, an https host with port -1
        // gives port 443.
        host = normalize(host);

        return UriUtil.fromComponents(host.getSchemeName(), host.getHostName(),
                host.getPort(), uriPath, uriQuery, uriFragment);
    }
    
    /**
     * Converts/normalizes a {@link URI} to be a endpoint {@link HttpHost}.
     * 
     * @param uri The URI as a string. Must not be <code>null</code>.
     * @return The {@link HttpHost} with the port and schemes normalized. Never <code>null</code>.
     * 
     * @throws URISyntaxException if the specified uri is malformed
     * @throws IllegalArgumentException if the specified uri is not an absolute URI
     */
    public static HttpHost uriToHost(String uri) throws URISyntaxException {
        if (uri == null)
            throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
    
        URI hostUri = new URI(uri);
        // A relative string such as "/path" throws here before any HttpHost is built.
        if (!hostUri.isAbsolute()) {
            throw new IllegalArgumentException(
                    String.format("The specified URI '%s' must be absolute.", uri)); //$NON-NLS-1$
        }
        return normalize(new HttpHost(hostUri.getHost(), hostUri.getPort(), hostUri.getScheme()));
    }
    
    /**
     * Converts/normalizes a {@link URI} to be a endpoint {@link HttpHost}.
     * 
     * @param uri The {@link URI}. Must not be <code>null</code> and the specifed URI <b>should</b> be absolute.
     * @return The {@link HttpHost} with the port and schemes normalized. Never <code>null</code>.
     * 
     */
    public static HttpHost uriToHost(URI uri) {
        if (uri == null)
            throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
    
        // Unlike the String overload, this does not reject a relative URI. Its null scheme becomes
        // "http" and its port becomes 80.
        return normalize(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()));
    }

    /**
     * Private constructor
     */
    private HostUtil() {
        // Throwing here, and not only making the constructor private, also blocks creation through
        // reflection.
        throw new UnsupportedOperationException("Instance creation is not supported."); //$NON-NLS-1$
    }

}

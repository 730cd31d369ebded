/*
 * Both helpers hand their result to java.net.URI, which throws URISyntaxException for a malformed
 * string; nothing here encodes or decodes characters.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI helpers that work on already encoded URI parts.
 */
public class UriUtil {

    private UriUtil() {
    }

    /**
     * Builds a URI from its parts. Path, query and fragment must already be URI encoded (raw);
     * they are joined as they are. A port below 0 is left out.
     */
    public static URI fromComponents(String scheme, String host, int port, String rawPath, String rawQuery, String rawFragment)
            throws URISyntaxException {
        final StringBuilder sb = new StringBuilder();
        if (scheme != null) {
            sb.append(scheme).append(':');
        }
        if (host != null) {
            sb.append("//").append(host); //$NON-NLS-1$
            if (port >= 0) {
                sb.append(':').append(port);
            }
        }
        if (rawPath != null) {
            // A slash is added only between a host and a relative path: host h with path a/b gives
            // //h/a/b, while without a host a/b is kept as it is.
            if (host != null && !rawPath.isEmpty() && !rawPath.startsWith("/")) { //$NON-NLS-1$
                sb.append('/');
            }
            sb.append(rawPath);
        }
        if (rawQuery != null) {
            sb.append('?').append(rawQuery);
        }
        if (rawFragment != null) {
            sb.append('#').append(rawFragment);
        }
        return new URI(sb.toString());
    }

    /**
     * Normalizes a URI string: removes "." and ".." path segments. Null stays null.
     */
    public static String normalize(String uri) throws URISyntaxException {
        if (uri == null) {
            return null;
        }
        return new URI(uri.trim()).normalize().toString();
    }
}

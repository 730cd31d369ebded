package com.ibm.team.integration.lqe.lib.httpclient.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A utility class used to handle URI related operations.
 */
public class UriUtil {
    private static final Log _logger = LogFactory.getLog(UriUtil.class.getName());

    private static final String URL_ENCODED_SPACE = "%20"; //$NON-NLS-1$
    private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$
    private static final char AMPERSAND = '&';
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$
    private static final char EQUALS = '=';
    private static final char COLON = ':';

    // The character used to separate URI components
    private static final char FWD_SLASH = '/'; //$NON-NLS-1$

    /**
     * Constructor.
     * 
     */
    private UriUtil() {
        // Do not allow creation of an instance of this class
        throw new UnsupportedOperationException("Instance creation is not supported."); //$NON-NLS-1$
    }

    /**
     * Encodes the specified <code>String</code> using the assumed encoding.
     * 
     * @param str
     *            the <code>String</code> to be encoded
     * @return the encoded <code>String</code>
     * @throws IllegalArgumentException
     *             if the <code>str</code> argument is <code>null</code>
     */
    public static String encode(String str) {
        if (str == null) {
            throw new IllegalArgumentException("str must not be null"); //$NON-NLS-1$
        }

        String newStr = null;
        try {
            newStr = URLEncoder.encode(str, UTF_8);
        } catch (UnsupportedEncodingException e) {
            // This should never happen since we're supplying the name of a character encoder and it
            // should always be supported.

            // Although this should never happen, just in case it does, we'll just return a string
            // saying there was a problem
            String msg = String.format("An encoding error occurred during the %s encoding of string \"%s\". The exception message is \"%s\".", //$NON-NLS-1$
                UTF_8, str, e.getMessage());
            _logger.error(msg);
            // On failure the logged message text is returned in place of an encoded value.
            return msg;
        }

        // URLEncoder translates spaces in to plus signs, but for our purposes, we'll translate
        // spaces back to %20
        return newStr.replace("+", URL_ENCODED_SPACE); //$NON-NLS-1$
    }

    /**
     * Decodes the specified <code>String</code> using the assumed encoding.
     * 
     * @param str
     *            the <code>String</code> to be decoded
     * @return the decoded <code>String</code>
     * @throws IllegalArgumentException
     *             if the <code>str</code> argument is <code>null</code>
     */
    public static String decode(String str) {
        if (str == null) {
            throw new IllegalArgumentException("str must not be null"); //$NON-NLS-1$
        }

        // Encoded spaces are turned into plus signs, which URLDecoder decodes to spaces
        str = str.replace(URL_ENCODED_SPACE, "+"); //$NON-NLS-1$

        try {
            return URLDecoder.decode(str, UTF_8);
        } catch (UnsupportedEncodingException e) {
            // This should never happen since we're supplying the name of a character encoder and it
            // should always be supported.

            // Although this should never happen, just in case it does, we'll just return a string
            // saying there was a problem
            String msg = String.format("An encoding error occurred during the %s encoding of string \"%s\". The exception message is \"%s\".", //$NON-NLS-1$
                UTF_8, str, e.getMessage());
            _logger.error(msg);
            return msg;
        }
    }

    /**
     * Parses the specified query parameters.
     * 
     * @param query
     *            the query parameters
     * @return a <code>Map</code> containing the query parameters in a name to string array format,
     *         it will never be <code>null</code>
     * @see #parseQueryParameters(String, boolean)
     */
    public static Map<String, String[]> parseQueryParameters(String query) {
        return parseQueryParameters(query, false);
    }

    /**
     * Parses the specified query parameters, and optionally URL decodes the values.
     * 
     * @param query
     *            the query parameters
     * @param decode
     *            if <code>true</code> the query parameters are decoded
     * @return a <code>Map</code> containing the query parameters in a name to string array format,
     *         it will never be <code>null</code>
     * @see #parseQueryParameters(String)
     */
    public static Map<String, String[]> parseQueryParameters(String query, boolean decode) {
        HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();

        // A null or empty query gives an empty map, never null.
        if (query == null || query.length() == 0) {
            return new HashMap<String, String[]>();
        }

        // if the query string doesn't start with an ampersand, add one so it is easier to parse
        if (query.charAt(0) != AMPERSAND) {
            // With a leading '&', every parameter is preceded by exactly one '&', which the loop
            // steps over.
            query = new StringBuilder(String.valueOf(AMPERSAND)).append(query).toString();
        }

        int masterNdx = 0;
        while (masterNdx < query.length()) {
            // On entry masterNdx always sits on an '&', and this increment skips it. Example:
            // "a=1&b" becomes "&a=1&b" and yields the parms "a=1" and "b". A trailing '&' or "&&"
            // yields an empty parm, stored as an empty name with an empty value.
            ++masterNdx;

            String parm = EMPTY_STRING;
            int startNdx = masterNdx;
            int endNdx = query.indexOf(AMPERSAND, startNdx);
            if (endNdx == -1) {
                parm = query.substring(startNdx);
                masterNdx = query.length(); // Setting to the end of the string will break out of the
                // while
            } else {
                parm = query.substring(startNdx, endNdx);
                masterNdx = endNdx;
            }

            loadParmInMap(parm, map, decode);
        }

        // The value lists become arrays that keep repeated names' values in query order. Name
        // order is not kept, since both maps are HashMaps.
        HashMap<String, String[]> newMap = new HashMap<String, String[]>(map.size());
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            ArrayList<String> list = map.get(key);
            String[] strings = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                strings[i] = list.get(i);
            }
            newMap.put(key, strings);
        }
        return newMap;
    }

    /**
     * Builds a query string from the specified map.
     * 
     * @param parmMap
     *            a map containing parm names to string arrays of values
     * @return a <code>String</code> containing the query parms in "name=value" format
     * @see #queryString(Map, String[])
     */
    public static String queryString(Map<String, String[]> parmMap) {
        return queryString(parmMap, null);
    }

    /**
     * Tells if the specified <code>String</code> contains a query.
     * 
     * @param uri
     *            a <code>String</code> representing a request URI
     * @return <code>true</code> if the specified <code>String</code> contains a query,
     *         otherwise <code>false</code> is returned
     */
    public static boolean hasQuery(String uri) {
        URI requestUri;

        try {
            requestUri = new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(String.format("Invalid URI \"%s\" specified in request. Exception message: \"%s\"", uri, //$NON-NLS-1$
                e.getMessage()));
        }

        // An unparsable URI throws IllegalArgumentException rather than returning false.
        if (requestUri.getQuery() != null) {
            return true;
        }

        return false;
    }

    /**
     * Builds a query string from the specified <code>Map</code> of parms, optionally ignoring
     * certain query parms.
     * 
     * @param parmMap
     *            <code>Map</code> of query parm names to values; names and values are appended
     *            as they are, without URL encoding
     * @param exclude
     *            an optional <code>String[]</code> containing query parm names to exclude
     * @return the query parms in "parmName=parmValue&anotherParm=anotherParmValue" format
     * @see #queryString(Map)
     */
    public static String queryString(Map<String, String[]> parmMap, String[] exclude) {
        if (parmMap == null) {
            throw new IllegalArgumentException("parmMap must not be null"); //$NON-NLS-1$
        }

        // Names and values are appended unencoded, in the iteration order of parmMap. Each value
        // array must be non-null, and an empty array adds nothing. The '&' goes only between
        // pairs, never first.
        StringBuffer buf = new StringBuffer(256);
        Iterator<Map.Entry<String, String[]>> iter = parmMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String[]> entry = iter.next();

            // the key is not URL encoded at this point
            String key = entry.getKey();

            // should we not want the key included in the final string?
            boolean includeParm = true;

            // see if the key is in the exclude list
            if (exclude != null) {
                for (String parm : exclude) {
                    if (key.equals(parm)) {
                        includeParm = false;

                        break;
                    }
                }
            }

            if (includeParm) {
                for (String value : entry.getValue()) {
                    if (buf.length() != 0) {
                        buf.append(AMPERSAND);
                    }
                    buf.append(key);
                    buf.append(EQUALS);
                    buf.append(value);
                }
            }
        }

        return buf.toString();
    }

    /**
     * Gets the application context root from the specified <code>URI</code>.
     * <p/>
     * The application root is the first '/' delimited sub-string after the scheme://host:port
     * portion of the URI. For example, "/sub1" would be the application context root URI
     * "https://localhost:9443/sub1/sub2/anything".
     * 
     * @param uri
     *            the URI
     * @return the application context, this will be <code>null</code> if the <code>uri</code> is
     *         <code>null</code>, or if it doesn't at least contain a host, or path portion
     */
    public static String getAppContext(URI uri) {
        // if the URI is null
        if (uri == null) {
            return null;
        }

        // if the URI is relative, we must only operate on absolute URIs
        if (!uri.isAbsolute()) {
            return null;
        }

        String path = uri.getPath();
        if (path == null || path.length() == 0) {
            return null;
        }

        // The search starts at index 1 to skip the leading slash. Example: "/sub1/sub2" gives
        // "/sub1", "/sub1" gives "/sub1" and "/" gives "/".
        int ndx = path.indexOf(FWD_SLASH, 1);
        if (ndx == -1) {
            return path;
        }

        return path.substring(0, ndx);
    }

    /**
     * Any parse failure, including a null argument, gives false instead of an exception.
     */
    public static boolean isAbsoluteUri(String string) {
        try {
            URI uri = new URI(string);
            return uri.isAbsolute();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses the specified parm, optionally URL decodes it, and then loads it in to the specified
     * <code>Map</code>.
     * 
     * @param parm
     *            the parm to parse
     * @param map
     *            a <code>Map<String name to ArrayList[String] values></code> (exactly resembling
     *            how Servlet request parms are processed) to add the parm name to value mapping to
     * @param decode
     *            if <code>true</code> the query parms are decoded
     */
    private static void loadParmInMap(String parm, HashMap<String, ArrayList<String>> map, boolean decode) {
        String key = null;
        String value = EMPTY_STRING;

        // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c". A parm with no '='
        // or with a trailing '=' gets an empty value, and "=x" gets an empty name.
        int equals = parm.indexOf(EQUALS);
        if (equals == -1) {
            key = parm;
        } else if (equals == parm.length() - 1) {
            key = parm.substring(0, equals);
        } else {
            key = parm.substring(0, equals);
            value = parm.substring(equals + 1);
        }

        // Decoding comes after splitting, so an encoded "%3D" inside a name or value cannot split
        // it. A malformed '%' escape makes URLDecoder throw IllegalArgumentException.
        if (decode) {
            key = decode(key);
            value = decode(value);
        }

        ArrayList<String> mapValue = map.get(key);
        if (mapValue == null) {
            mapValue = new ArrayList<String>();
            map.put(key, mapValue);
        }
        // Repeated names collect their values in the order they appear.
        mapValue.add(value);
    }

    /**
     * Check to see if the provided <code>URI</code> path is a strict (path boundary) prefix of the
     * other provided URI path.
     * 
     * @param str1
     *            the first URI to test
     * @param str2
     *            the second URI to test
     * @return <code>true</code> if <code>URI</code> 1 is a strict path prefix of <code>URI</code>
     *         2, otherwise <code>false</code> is returned
     * @throws URISyntaxException
     *             if any of the paths are invalid
     */
    public static boolean isStrictPathPrefix(String str1, String str2) throws URISyntaxException {
        if (str1 == null || str2 == null) {
            return false;
        }

        // We only handle absolute paths
        if (!isAbsoluteUri(str1) || !isAbsoluteUri(str2)) {
            return false;
        }

        // Equal strings are never a strict prefix of each other.
        if (str1.equals(str2)) {
            return false;
        }

        // The cheap textual test comes first; the checks below only reject textual prefixes that
        // do not end on a path boundary.
        if (!str2.startsWith(str1)) {
            return false;
        }

        // Both strings already parsed in isAbsoluteUri, so these constructors do not throw.
        URI uri1 = new URI(str1);
        URI uri2 = new URI(str2);

        // Why we are doing this to make sure we don't have the following scenario:
        // URI 1 is http://www.site.example/
        // URI 2 is http://www.site.example:80/
        //
        // URI 2 starts with URI 1, but they actually refer to different paths.
        if (uri1.getPort() == -1 && uri2.getPort() >= 0) {
            return false;
        }
        if (uri1.getPort() >= 0 && uri2.getPort() == -1) {
            return false;
        }

        int uri1Length = str1.length();

        // Remove a trailing '/' or ':' to make matching simpler.
        if (uri1Length > 1 && (str1.charAt(uri1Length - 1) == FWD_SLASH || str1.charAt(uri1Length - 1) == COLON)) {
            str1 = str1.substring(0, uri1Length - 1);
        }

        // Now check to make sure it is not a partial namespace match.
        if (str2.charAt(str1.length()) == FWD_SLASH || str2.charAt(str1.length()) == COLON) {
            return true;
        }

        return false;
    }
}

package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Static helpers shared by the REST servlets for etags, content negotiation, JSON request bodies
 * and name checks.
 */
public class RestUtils {
    /**
     * Regex pattern to find if a string contains any special characters such as *, ", /, \, :, ?, <, >, | etc
     * All of these characters are special in Windows. Using this set of characters here guarantees for
     * name to be safe on both Linux and Windows systems.
     */
    public static final Pattern SPECIAL_CHAR_PATTERN = Pattern.compile(".*[*\"/\\\\:?<>|].*");

    /**
     * Tests whether the <b>If-None-Match</b> header was sent in the http request
     * @param req - HTTP request content
     * @return true if the header is present
     */
    public static boolean checkIfNoneMatchExists(HttpServletRequest req)
    {
        // Only presence is tested, so an empty If-None-Match value still counts as present.
        String ifNoneMatch = req.getHeader("If-None-Match"); //$NON-NLS-1$
        if (ifNoneMatch != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Generate HTTP etag for caching
     *
     * @param version - version of resource
     * @param mediaType
     * @return a string to represent etag value
     */
    public static String constructEtag(long version, String mediaType) {
        // Builds a weak etag of the form W/"version:mediaType"; version 42 with "application/json"
        // gives W/"42:application/json". extractVersionFromEtag reverses this format.
        return new StringBuilder("W/\"") //$NON-NLS-1$
                .append(Long.valueOf(version).toString()).append(':').append(mediaType).append('\"').toString();
    }

    /**
     * Extract version number from the etag
     *
     * @param etag - etag value sent by client
     * @return version number of the resource
     */
    public static long extractVersionFromEtag(String etag) throws IOException {
        // The group takes everything before the first colon, so W/"42:application/json" yields 42,
        // while a value without the W/ prefix or the closing quote does not match.
        Pattern p = Pattern.compile("^W/\"([^:]+):.*\"$"); //$NON-NLS-1$
        Matcher m = p.matcher(etag);
        if (m.matches() && m.groupCount() != 0)
        {
            // A non-numeric version such as W/"abc:x" is reported as the same IOException as a
            // pattern mismatch.
            try { return Long.parseLong(m.group(1)); }
            catch (NumberFormatException e) { throw new IOException("Unexpected etag pattern: " + etag, e); } //$NON-NLS-1$
        }
        throw new IOException("Unexpected etag pattern: " + etag); //$NON-NLS-1$
    }

    /**
     * Helper function for reading a JSONObject from a HTTP request.
     * Response is not altered by this function.
     *
     * @param req the HttpServletRequest to read from.
     * @param logger the Log to report errors to.
     * @return the JSONObject read from the request.
     * @throws JSONException in case of an error processing the request content.
     * @throws IOException in case of an error reading the request content.
     */
    protected static JSONObject readJsonFromRequest(HttpServletRequest req, Log logger) throws JSONException, IOException {
      try {
          return new LqeJsonObject(req.getInputStream());
        } catch (JSONException e) {
            // The parse error is logged and then rethrown, so the caller still decides the HTTP
            // status; read errors (IOException) pass through unlogged.
            logger.error(Messages.getServerString("RestUtils.error.convertToJSONObject"), e); //$NON-NLS-1$
            throw e;
        }
    }

    /**
     *
     * @param ifNoneMatch - "If-None-Match" header sent by client
     * @param resp - HTTP response object that will be returned to the client
     * @param lastUpdated - last updated timestamp of the resource
     * @param expectedEtag - etag value for the resource
     *
     * @return - whether the expected etag was found in ifNoneMatch
     */
    protected static boolean setEtagIfMatchFound(String ifNoneMatch, HttpServletResponse resp,
            Timestamp lastUpdated, String expectedEtag)
    {
        // Any occurrence of the expected etag anywhere in the header counts, so a list of several
        // etags matches if one of them is this etag.
        if (ifNoneMatch.contains(expectedEtag))
        {
            // 304 carries the etag and Last-Modified again so the client can keep its cached copy
            // current.
            resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            resp.setHeader("ETag", expectedEtag); //$NON-NLS-1$
            resp.addHeader("Last-Modified", DateUtil.formatTimeRFC822(lastUpdated)); //$NON-NLS-1$
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Verifies that the request header Accept admits "application/json".
     * A missing Accept header is treated as accepting all media types.
     *
     * @param req
     * @return true if JSON is acceptable; false otherwise, or if the Accept header is ill-formed
     * @throws IOException
     */
    public static boolean verifyAcceptsJson(HttpServletRequest req) throws IOException {
        MediaRange[] accepts = null;
        try {
            accepts = MediaRange.parse(HttpParseUtil.getHeaderValue("Accept", req)); //$NON-NLS-1$
        } catch (Exception e) {
            return false;
        }
        if (accepts == null || accepts.length == 0) {
            // Any type of content may be sent or accepted if not specified,
            // per section 14.1 of the HTTP 1.1 Specification:
            //
            // If no Accept header field is present, then it is assumed that the
            // client accepts all media types.
            accepts = MediaRange.parse("*/*"); //$NON-NLS-1$
        }

        // toString() includes the charset parameter of APPLICATION_JSON, while verifyContentType
        // offers only the bare MIME type.
        MediaRange[] offers = MediaRange.parse(ContentType.APPLICATION_JSON.toString());
        MediaRange match = MediaRange.match(accepts, offers);
        if (match == null) {
            return false;
        }

        return true;
    }


    /**
     * True only when the request Content-Type matches application/json; any failure while reading,
     * parsing or matching gives false.
     */
    public static boolean verifyContentType(HttpServletRequest req) throws IOException {
        try {
            MediaRange[] contentType = MediaRange.parse(HttpParseUtil.getHeaderValue("Content-Type", req)); //$NON-NLS-1$
            MediaRange[] offers = MediaRange.parse(ContentType.APPLICATION_JSON.getMimeType());
            if(null != MediaRange.match(contentType, offers)){
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Replace the given property with <code>********</code> if it's there.
     * @param key property to hide.
     * @param json json to work on
     * @throws JSONException
     */
    public static void hideField(String key, JSONObject json) throws JSONException {
        // An absent key is left absent; a present one is masked whatever its type or value.
        if(json.containsKey(key)) {
                json.put(key, "********"); //$NON-NLS-1$
        }
    }

    /**
     *
     * @param str
     * @return <code> true </code> if <code> str </code> contains any special characters.
     * <code> false </code> otherwise
     */
    public static boolean containsSpecialChars(String str) {
        // matches() needs the whole string to fit, hence the leading and trailing ".*". Because
        // "." excludes line terminators, a newline between the special character and either end
        // prevents a match.
        return SPECIAL_CHAR_PATTERN.matcher(str).matches();
    }
}

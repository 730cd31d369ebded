/*
 * Builds and reads storage keys written in HTTP header element syntax: a type name followed by
 * name=value parameters. createStorageKey checks the characters and formats the key with Apache
 * HttpCore's header value formatter. getTypeFromKey and getParamFromKey parse a key back with the
 * matching parser, while rebuildParams splits a parameter string by hand.
 */
package com.ibm.team.integration.lqe.lib.kvstore.utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderElement;
import org.apache.http.message.BasicHeaderValueFormatter;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.BasicNameValuePair;

public class StorageKeyFactory {
    
    /**
     * The HTTP token separator characters apart from space and tab; they are rejected in the type
     * and in parameter names.
     */
    private static final String FORBIDDEN_CHARS = "()<>@,;:\\\"/[]?={}";
    /**
     * Values are checked only for backslash and double quote; other separators are allowed because
     * the formatter quotes every value.
     */
    private static final String FORBIDDEN_CHARS_VALUE = "\\\"";

    public static String createStorageKey(String type, LinkedHashMap<String, String> params) {
        if (type == null)
            throw new IllegalArgumentException("The 'type' paramenter must not be null"); //$NON-NLS-1$

        if (StringUtils.containsAny(type, FORBIDDEN_CHARS))
            throw new IllegalArgumentException(MessageFormat.format("{0}: {1}", //$NON-NLS-1$
                                                                    "The 'name' parameter must not contain any of the following characters", //$NON-NLS-1$
                                                                    FORBIDDEN_CHARS));

        if (params == null) {
            params = new LinkedHashMap<String, String>();
        }
        List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
        // The LinkedHashMap's insertion order fixes the parameter order in the key, so the same
        // parameters in another order give a different string.
        for (String key : params.keySet()) {
            if (StringUtils.containsAny(key, FORBIDDEN_CHARS))
                throw new IllegalArgumentException(MessageFormat.format("{0}: {1}", //$NON-NLS-1$
                                                                        "The 'params' parameter must not contain any key that contains the following characters", //$NON-NLS-1$
                                                                        FORBIDDEN_CHARS));

            // A null value passes this check and is written as a bare parameter name with no
            // equals sign.
            if (StringUtils.containsAny(params.get(key), FORBIDDEN_CHARS_VALUE))
                throw new IllegalArgumentException(MessageFormat.format("{0}: {1}", //$NON-NLS-1$
                                                                        "The 'params' parameter must not contain any value that contains the following characters", //$NON-NLS-1$
                                                                        FORBIDDEN_CHARS_VALUE));

            nvPairs.add(new BasicNameValuePair(key, params.get(key)));
        }

        // The true argument quotes every value, so type cpu with nodeId a gives cpu followed by
        // nodeId="a".
        return BasicHeaderValueFormatter.formatHeaderElement(new BasicHeaderElement(type, null,
                                                                                    nvPairs.toArray(new NameValuePair[nvPairs.size()])),
                                                             true,
                                                             BasicHeaderValueFormatter.DEFAULT);
    }

    public static String getTypeFromKey(String key) {
        HeaderElement h = BasicHeaderValueParser.parseHeaderElement(key, BasicHeaderValueParser.DEFAULT);
        // A null element from the parser maps to a null type.
        return h == null ? null : h.getName();
    }

    public static String getParamFromKey(String key, String param) {
        HeaderElement h = BasicHeaderValueParser.parseHeaderElement(key, BasicHeaderValueParser.DEFAULT);
        if (h == null)
            return null;

        NameValuePair nvp = h.getParameterByName(param);
        // The parser strips the quotes that createStorageKey added, so the plain value comes back;
        // a missing parameter gives null.
        return nvp == null ? null : nvp.getValue();
    }

    public static LinkedHashMap<String, String> rebuildParams(String params) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
    
        StringTokenizer tokens = new StringTokenizer(params, ";");
        while (tokens.hasMoreTokens()) {
            // Only tokens with exactly one equals sign are kept. From cpu; a="1"; b=2=3 the result
            // is just a=1, because cpu has no equals sign and b=2=3 splits into three parts.
            String[] pair = tokens.nextToken().split("=");
            if (pair.length == 2) {
                String key = pair[0].trim().replaceAll("\"", "");
                String val = pair[1].trim().replaceAll("\"", "");
                result.put(key, val);
            }
        }

        return result;
    }

}

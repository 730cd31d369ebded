/*
 * Hides the OAuth token and token-secret cookies from code that reads the request's Cookie
 * headers. The constructor looks up the two cookie names from the discovery URL. Each Cookie
 * header that contains either cookie is parsed into name/value pairs and rebuilt without them. If
 * the lookup fails, both names stay null and every header passes through unchanged.
 */
package com.ibm.team.integration.reporting.common.auth;

import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueFormatter;
import org.apache.http.message.BasicHeaderValueParser;

/**
 * This class is used to remove the Tokens in cookie
 * 
 */
public class RemoveOAuthTokenRequestWrapper extends AuthenticatedHttpRequestWrapper {
    /**
     * The header name is matched case-sensitively, so only a request for exactly "Cookie" is
     * filtered.
     */
    private static final String CookieHeaderName = "Cookie"; //$NON-NLS-1$
    /**
     * Both names must be non-null for any filtering to happen; the constructor sets or clears them
     * together.
     */
    private String tokenCookieName = null;
    private String secretCookieName = null;

    /**
     * An OauthHandleException is swallowed and both names are nulled, so a failed lookup turns the
     * wrapper into a pass-through.
     */
    public RemoveOAuthTokenRequestWrapper(HttpServletRequest request, String jtsDiscoveryURL) {
        super(request);

        try {
            tokenCookieName = HttpUtil.getJTSAccessTokenHolderName(jtsDiscoveryURL);
            secretCookieName = HttpUtil.getJTSAccessTokenSecretHolderName(jtsDiscoveryURL);
        }
        catch (OauthHandleException ee) {
            tokenCookieName = null;
            secretCookieName = null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Enumeration<String> getHeaders(String name) {
        Enumeration<String> rc = super.getHeaders(name);

        // Any other header name, or a missing cookie name, returns the parent's enumeration
        // untouched.
        if (CookieHeaderName.equals(name) && null != tokenCookieName && null != secretCookieName) {
            List<String> newHeaders = new ArrayList<String>();
            boolean headersModified = false;
            for (; rc.hasMoreElements();) {
                String header = rc.nextElement();

                // This substring check is only a cheap pre-filter; the exact name match happens on
                // the parsed pairs below.
                if ((header.indexOf(tokenCookieName) >= 0) || (header.indexOf(secretCookieName) >= 0)) {
                    List<NameValuePair> newNameValues = new ArrayList<NameValuePair>();
                    NameValuePair[] nameValues;

                    // The pairs are split on ';' and ','. A header such as "a=1; tok=x" yields the
                    // pairs a=1 and tok=x.
                    nameValues = BasicHeaderValueParser.parseParameters(header, null);

                    for (NameValuePair nameValue : nameValues) {
                        String nvn = nameValue.getName();

                        if (tokenCookieName.equals(nvn) || secretCookieName.equals(nvn)) {
                            // our token, remove it
                            headersModified = true;
                            // The header is nulled so that it is dropped entirely if every pair
                            // turns out to be a token cookie.
                            header = null;
                        }
                        else {
                            newNameValues.add(nameValue);
                        }
                    }

                    // Continuing the example, with tok removed the header is rebuilt as "a=1".
                    // Values are written unquoted because the quote flag is false.
                    if (newNameValues.size() > 0) {
                        nameValues = new NameValuePair[newNameValues.size()];
                        header =
                            BasicHeaderValueFormatter.formatParameters(newNameValues.toArray(nameValues), false, null);
                    }
                }

                if (null != header) {
                    newHeaders.add(header);
                }
            }
            // The rebuilt list is returned only when a token cookie was actually removed.
            // Otherwise, headers that merely contained the name as a substring keep their original
            // text.
            if (headersModified) {
                rc = java.util.Collections.enumeration(newHeaders);
            }
            else {
                // The first enumeration has already been consumed by the loop, so a fresh one is
                // fetched from the parent.
                rc = super.getHeaders(name);
            }
        }

        return rc;
    }
}

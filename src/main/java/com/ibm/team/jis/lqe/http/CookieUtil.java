package com.ibm.team.jis.lqe.http;

import com.ibm.team.integration.lqe.lib.utils.DateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Utility class that provides helper methods for parsing and setting HTTP cookies.
 */
public class CookieUtil {

    /**
     * Creates the Set-Cookie header value using the given attributes.
     * 
     * @param key the cookie key. Must not be <code>null</code>.
     * @param value the cookie value. Can be <code>null</code> or empty string. Empty string
     *        value will delete the cookie.
     * @param cookiePath the value that will set to <code>path</code> parameter of the cookie header.
     * @param expiration specifies when the cookie should expire.
     * @param secure <code>true</code> if the cookie should be set in secure HTTP sessions;
     *        otherwise <code>false</code> (which is mainly for test purposes).
     * @return the cookie key value string. Never <code>null</code>.
     * @throws IllegalArgumentException if <code>key</code> is <code>null</code>.
     */
    public static String createSetCookieHeader(String key, String value, String cookiePath,
            Date expiration, Boolean secure) {
        String cookieValue = null; // cookie key-value string with key name in set-cookie form if value is null
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        //if we have value, go ahead and encode it.
        if( value != null && value.length() > 0 ) {
            try {
                // The value is URL-encoded as UTF-8, so "a b;c" becomes "a+b%3Bc". extractCookies
                // reverses this with URLDecoder.
                value = URLEncoder.encode(value, Consts.UTF_8.toString());
            } catch (UnsupportedEncodingException e) {
                //should not happen. Just use the old value then
            }
            // For example, key "sid" with value "a b" gives "sid=a+b; Version=1".
            cookieValue = String.format( "%s=%s; Version=1", key, value ); //$NON-NLS-1$
        //no value, specified a cookie that we want to delete
        } else {
            // A null or empty value gives just "key=" with no Version attribute. Paired with a
            // past expiration, the client clears the cookie.
            cookieValue = String.format( "%s=", key); //$NON-NLS-1$
        }

        // expiration part
        if (expiration != null) {
            cookieValue = String.format("%s; expires=%s", cookieValue,
                    DateUtil.formatTimeRFC822(expiration));
        }
        // path part
        if (cookiePath != null && cookiePath.length() > 0) {
            // Attributes always follow in this order: expires, path, HttpOnly, then secure.
            cookieValue = String.format( "%s; path=%s", cookieValue, cookiePath ); //$NON-NLS-1$
        }
        //always use http only flag
        cookieValue = String.format( "%s; %s", cookieValue, "HttpOnly" ); //$NON-NLS-1$ //$NON-NLS-2$
        // secure part
        if (secure) {
            // secure is a Boolean and is unboxed by the if, so passing null throws
            // NullPointerException.
            cookieValue = String.format("%s; %s", cookieValue, //$NON-NLS-1$
                    "secure"); //$NON-NLS-1$
        }
        // For example, ("sid", "a b", "/app", null, true) gives "sid=a+b; Version=1; path=/app;
        // HttpOnly; secure".
        return cookieValue;
    }

    /**
     * Extracts the {@link Cookie}s from the value of a Cookie header.
     * 
     * @param cookieHeaderVal the value of Cookie header.
     * @return a {@link List} of {@link Cookie}s. Never <code>null</code>.
     */
    public static List<Cookie> extractCookies(String cookieHeaderVal) {

        // $Version applies to the cookie that follows it. $Path and $Domain apply to the cookie
        // before them. So "$Version=1; sid=abc; $Path=/app; lang=en" gives sid with version 1 and
        // path /app, and lang with neither.
        ArrayList<Cookie> cookies = new ArrayList<>(5);

        String cookieName = null;
        String cookieValue = null;
        String cookiePath = null;
        String cookieDomain = null;
        int cookieVersion = -1;
        Cookie parsedCookie = null;

        for(NameValuePair attrPair : tokenizeCookieString(cookieHeaderVal)) {
            String attr = attrPair.getName();
            // Empty values become null, so $Version, $Path or $Domain with no value is ignored.
            String value = (attrPair.getValue().length() != 0) ? attrPair.getValue() : null;

            if(attr.equalsIgnoreCase("$Version")) { //$NON-NLS-1$
                if(value != null) {
                    try {
                        // A non-numeric $Version is skipped and leaves any earlier version
                        // pending.
                        cookieVersion = Integer.parseInt(value);
                    } catch(NumberFormatException exception) {
                        // skip the attribute
                    }
                }
            } else if(attr.equalsIgnoreCase("$Path")) { //$NON-NLS-1$
                if(value != null) {
                    cookiePath = value;
                }
            } else if(attr.equalsIgnoreCase("$Domain")) { //$NON-NLS-1$
                if(value != null) {
                    cookieDomain = value;
                }
            } else if(!attr.startsWith("$")) { //$NON-NLS-1$
                //found a real cookie
                if(parsedCookie != null) {
                    // Attributes seen since the previous cookie name belong to that cookie. It is
                    // completed and added only when the next name arrives.
                    if(cookiePath != null) {
                        parsedCookie.setPath(cookiePath);
                        cookiePath = null;
                    }
                    if(cookieDomain != null) {
                        parsedCookie.setDomain(cookieDomain);
                        cookieDomain = null;
                    }
                    cookies.add(parsedCookie);
                    parsedCookie = null;
                }

                cookieName = attr;
                cookieValue = null;
                try {
                    if(value != null) {
                        // URLDecoder also turns '+' into a space, matching the encoding in
                        // createSetCookieHeader. A malformed escape such as "%zz" throws
                        // IllegalArgumentException, and the raw value is kept instead.
                        cookieValue = URLDecoder.decode(value, Consts.UTF_8.toString());
                    }
                } catch(UnsupportedEncodingException | IllegalArgumentException exception) {
                    // a malformed escape (or an unknown encoding): just set cookieValue to value
                    cookieValue = value;
                }

                // The servlet Cookie constructor throws IllegalArgumentException for names it does
                // not accept.
                parsedCookie = new Cookie(cookieName, cookieValue != null ? cookieValue : ""); //$NON-NLS-1$

                // The pending version is cleared after use, so it reaches only the first cookie
                // after $Version.
                if(cookieVersion != -1) {
                    parsedCookie.setVersion(cookieVersion);
                    cookieVersion = -1;
                }
            }
        }
        // No later name arrives to complete the last cookie, so it is finished here together with
        // any trailing $Path or $Domain.
        if(parsedCookie != null) {
            if(cookiePath != null) {
                parsedCookie.setPath(cookiePath);
                cookiePath = null;
            }
            if(cookieDomain != null) {
                parsedCookie.setDomain(cookieDomain);
                cookieDomain = null;
            }
            cookies.add(parsedCookie);
            parsedCookie = null;
        }
        return cookies;
    }

    /**
     * Gets the {@link Cookie}s aggregated from the value of each cookie header in the specified
     * <code>cookieHeaders</code>.
     * 
     * @param cookieHeaders each {@link String} element corresponds to the value of a cookie header.
     * @return an array of {@link Cookie}s. Returns <code>null</code> if no cookie is found.
     */
    public static Cookie[] getCookies(Enumeration<String> cookieHeaders) {
        // No headers, or headers holding no cookies, give null rather than an empty array, the
        // same as HttpServletRequest.getCookies().
        if(cookieHeaders == null) {
            return null;
        }
        List<Cookie> cookies = new ArrayList<>(5);
        for(; cookieHeaders.hasMoreElements();) {
            String cookieVal = cookieHeaders.nextElement();
            // Cookies from all headers are joined in header order. Cookies with the same name are
            // all kept.
            cookies.addAll(extractCookies(cookieVal));
        }

        int length = cookies.size();
        if(length == 0) {
            return null;
        }
        return cookies.toArray(new Cookie[length]);
    }

    /**
     * Creates the appropriate Cookie header value with the given parameters and adds it to the
     * response.
     * 
     * @param response the response object to which the cookie will be added.
     * @param key the cookie key.
     * @param value the cookie value. Can be <code>null</code> or empty string. Empty string
     *        value will delete the cookie.
     * @param cookiePath the value that will set to <code>path</code> parameter of the cookie header.
     * @param expiration
     *            specifies when the cookie should expire.
     * @param secure
     *            <code>true</code> if the cookie should be set in secure HTTP sessions; otherwise
     *            <code>false</code> (which is mainly for test purposes).
     */
    public static void setCookieHeader(HttpResponse response, String key, String value, String cookiePath,
            Date expiration, Boolean secure) {
        String cookieValue = CookieUtil.createSetCookieHeader(key, value, cookiePath, expiration,
                secure);
        // addHeader appends, so each cookie set on one response gets its own Set-Cookie header.
        response.addHeader("set-cookie", cookieValue); //$NON-NLS-1$
    }

    /**
     * Creates the appropriate Cookie header value with the given parameters and adds it to the
     * response.
     * 
     * @param response the HTTP response object to which the cookie will be added.
     * @param key the cookie key.
     * @param value the cookie value. Can be <code>null</code> or empty string. Empty string
     *        value will delete the cookie.
     * @param cookiePath the value that will set to <code>path</code> parameter of the cookie header.
     * @param expiration
     *            specifies when the cookie should expire.
     * @param secure
     *            <code>true</code> if the cookie should be set in secure HTTP sessions; otherwise
     *            <code>false</code> (which is mainly for test purposes).
     */
    public static void setCookieHeader(HttpServletResponse response, String key,
            String value, String cookiePath, Date expiration, Boolean secure) {
        String cookieValue = CookieUtil.createSetCookieHeader(key, value, cookiePath, expiration,
                secure);
        response.addHeader("set-cookie", cookieValue); //$NON-NLS-1$
    }

    /** Not allowed instantiation */
    private CookieUtil() {
        // Throwing here, and not only making the constructor private, also blocks creation through
        // reflection.
        throw new UnsupportedOperationException("Instance creation is not supported.");
    }

    /**
     * Parse a cookie string which contains a series of name ([$]value)
     * directives where each directive follows the syntax of Cookie header defined by RFC 2965.
     * 
     * @param cookieString
     *            The cookie string to tokenize.
     * @return The {@link List} of {@link NameValuePair}s. Never <code>null</code>.
     */
    private static List<NameValuePair> tokenizeCookieString(String cookieString) {
        // This is a character-level state machine, and both ';' and ','  separate pairs. For
        // example, `a=1; b="x\"y", c` gives (a, "1"), (b, `x"y`) and (c, "").
        ArrayList<NameValuePair> attrList = new ArrayList<>(7);
    
        if(cookieString == null || cookieString.trim().length() == 0) {
            return attrList;
        }
    
        cookieString = cookieString.trim();
        int cookieLen = cookieString.length();
        char ch;
        StringBuffer nameBuf = new StringBuffer(29);
        StringBuffer valueBuf = new StringBuffer(29);
        final byte START = 0;
        final byte END_OF_NAME = 1;
        final byte WAITING_UNQUOTED_VALUE = 2;
        final byte END_OF_UNQUOTED_VALUE = 3;
        final byte QUOTE_MODE = 4;
        final byte END_OF_QUOTED_VALUE = 5;
        byte state = START; // current state of the parser
    
        for(int stringNdx = 0; stringNdx < cookieLen; ++stringNdx) {
            ch = cookieString.charAt(stringNdx);
            switch(state) {
                case START:
                    // Whitespace is dropped anywhere in a name or unquoted value, not just at the
                    // start, so "a b=c d" gives ("ab", "cd").
                    if(ch == '=') {
                        state = WAITING_UNQUOTED_VALUE;
                    } else if(ch == ';' || ch == ',') {
                        state = END_OF_NAME;
                    } else {
                        // skip the leading spaces
                        if(!Character.isWhitespace(ch))
                            nameBuf.append(ch);
                    }
                    break;
    
                case END_OF_NAME:
                    // Go to START to re-process this character.
                    attrList.add(new BasicNameValuePair(nameBuf.toString(), "")); //$NON-NLS-1$
                    nameBuf.delete(0, nameBuf.length());
                    state = START;
                    // A pair is emitted one character after its separator. When the separator is
                    // the last character the loop ends in this state, and the flush after the loop
                    // emits the pair.
                    --stringNdx;
                    break;
    
                case WAITING_UNQUOTED_VALUE:
                    if(ch == '\"') {
                        state = QUOTE_MODE;
                    } else if(ch == ';' || ch == ',') {
                        state = END_OF_UNQUOTED_VALUE;
                    } else {
                        // skip the leading spaces
                        if(!Character.isWhitespace(ch))
                            valueBuf.append(ch);
                    }
                    break;
    
                case END_OF_UNQUOTED_VALUE:
                    // Go to START to re-process this character.
                    attrList.add(new BasicNameValuePair(nameBuf.toString(), valueBuf.toString()));
                    nameBuf.delete(0, nameBuf.length());
                    valueBuf.delete(0, valueBuf.length());
                    state = START;
                    --stringNdx;
                    break;
    
                case QUOTE_MODE:
                    // The bounds check keeps a backslash at the very end of the string as a
                    // literal character.
                    if(ch == '\\' && stringNdx + 1 < cookieLen &&
                            cookieString.charAt(stringNdx + 1) == '\"') {
                        // escaped quote, unescape it
                        valueBuf.append(cookieString.charAt(++stringNdx));
                    } else if(ch == '\"') {
                        state = END_OF_QUOTED_VALUE;
                    } else {
                        valueBuf.append(ch);
                    }
                    break;
    
                case END_OF_QUOTED_VALUE:
                    // Characters between the closing quote and the next separator are discarded,
                    // so `a="x"y;` gives value "x".
                    if(ch == ';' || ch == ',') {
                        state = END_OF_UNQUOTED_VALUE;
                    }
                    break;
                default:
                    break;
            }
    
        }
    
        // This flushes the final pair, including an unterminated quoted value. A name that ends up
        // empty is not added.
        if(nameBuf.length() > 0) {
            attrList.add(new BasicNameValuePair(nameBuf.toString(),
                    (valueBuf.length() != 0) ? valueBuf.toString() : "")); //$NON-NLS-1$
        }
    
        return attrList;
    
    }

}

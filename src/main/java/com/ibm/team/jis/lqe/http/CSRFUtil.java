package com.ibm.team.jis.lqe.http;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Primitive CSRF prevention utilities.
 */
public class CSRFUtil {

    /** Name of session attribute containing CSRF token */
    private static final String CSRF_TOKEN_ATTRIBUTE = "csrfToken";

    /**
     * Retrieves the CSRF Prevention token for the user. If one does not exist within the session, one
     * is generated within the session.
     * 
     * @param request the request
     * @return the existing CSRF Prevention token, or <code>null</code> if there's no session or the
     *         session attribute does not contain a {@link String}
     */
    public static String getSessionCsrfToken(HttpServletRequest request) {
        // getSession() with no argument creates a session when none exists, so reading the token
        // can start a new session.
        HttpSession session = request.getSession();
        if (session != null) {
            Object obj = session.getAttribute(CSRF_TOKEN_ATTRIBUTE);
            if (obj instanceof String) {
                return (String) obj;
            }
            // A non-String value under the attribute is left in place and not overwritten, and the
            // method returns null.
            if (obj == null) {
                // hasn't been generated. Generate a new one and save it in the session
                String csrfToken = generateNewCsrfToken();
                session.setAttribute(CSRF_TOKEN_ATTRIBUTE, csrfToken);
                return csrfToken;
            }
        }
        return null;
    }

    /**
     * Generates a new CSRF token
     * 
     * @return string token
     */
    private static String generateNewCsrfToken() {
        // A random UUID in its 36-character text form: five groups of 8, 4, 4, 4 and 12 hex digits
        // joined by hyphens.
        return UUID.randomUUID().toString();
    }

    /**
     * Checks if the <code>actualToken</code> is the same token associated with the current HTTP
     * session in <code>request</code>. Two tokens are the same if they contain exactly the same
     * characters.
     * 
     * @param request the request
     * @param actualToken the token issued by the client
     * @return <code>true</code> if the tokens are the same
     * @throws IllegalArgumentException if the session does not contain a CSRF token of type {@link String}
     */
    public static boolean isCsrfTokenValid(HttpServletRequest request, String actualToken) {
        // A null token is rejected before getSession(), so no session is created for it.
        if (actualToken == null) {
            return false;
        }
        HttpSession session = request.getSession();
        if (session != null) {
            Object obj = session.getAttribute(CSRF_TOKEN_ATTRIBUTE);
            // A session that never had a token also throws here, because null is not a String. The
            // token must be issued through getSessionCsrfToken first.
            if (!(obj instanceof String)) {
                throw new IllegalArgumentException("invalid value in " + CSRF_TOKEN_ATTRIBUTE
                        + " session attribute"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            String expectedToken = (String) obj;
            // The comparison is exact and case-sensitive.
            if (expectedToken != null && expectedToken.equals(actualToken)) {
                return true;
            }
        }
        return false;
    }

}

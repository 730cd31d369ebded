package com.ibm.team.jis.lqe.http.client;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;

/**
 * Base class for the custom schemes. Every AuthScheme method except getSchemeName has a no-op
 * default, so a subclass overrides only what its protocol needs.
 */
public abstract class AbstractAuthScheme implements AuthScheme {
    /**
     * Built from getClass(), so log output is filed under the concrete subclass rather than this
     * base class.
     */
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Processes the given challenge token. Some authentication schemes may involve multiple challenge-response exchanges. Such schemes must be able to maintain
     * the state information when dealing with sequential challenges
     * 
     * @param header
     *            the challenge header
     * 
     * @throws MalformedChallengeException
     *             is thrown if the authentication challenge is malformed
     */
    /** @see org.apache.http.auth.AuthScheme#processChallenge(org.apache.http.Header) */
    public void processChallenge(Header header) throws MalformedChallengeException {
        // The challenge is only logged and no state is kept, so a subclass that needs a multi-step
        // exchange must override this.
        if (logger.isDebugEnabled()) {
            logger.debug("NO-OP: Authentication challenge {" + header.getName() + ": " + header.getValue() + "}"); //$NON-NLS-1$//$NON-NLS-2$
        }
    }

    /**
     * Returns textual designation of the given authentication scheme.
     * 
     * @return the name of the given authentication scheme
     */
    /** @see org.apache.http.auth.AuthScheme#getSchemeName() */
    public abstract String getSchemeName();

    /**
     * Returns authentication parameter with the given name, if available.
     * 
     * @param name
     *            The name of the parameter to be returned
     * 
     * @return the parameter with the given name
     */
    /** @see org.apache.http.auth.AuthScheme#getParameter(java.lang.String) */
    public String getParameter(String name) {
        // No scheme parameters are parsed here, so every name yields null.
        return null;
    }

    /**
     * Returns authentication realm. If the concept of an authentication realm is not applicable to the given authentication scheme, <tt>null</tt> value can be
     * returned.
     * <p>
     * Per default, this method returns {@code null}.
     * </p>
     * 
     * @return the authentication realm
     */
    /** @see org.apache.http.auth.AuthScheme#getRealm() */
    public String getRealm() {
        return null;
    }

    /**
     * Returns <tt>false</tt> if this authentication scheme can be used multiple times, that is, for all requests sent to the given target authority, and
     * <tt>true</tt> if it should be used for just one request.
     * <p>
     * This default implementation returns {@code false}.
     * </p>
     * 
     * @return boolean value representing the connection-based state of the given authentication scheme.
     */
    /** @see org.apache.http.auth.AuthScheme#isConnectionBased() */
    public boolean isConnectionBased() {
        return false;
    }

    /**
     * Tests if the authentication process has been completed.
     * <p>
     * This default implementation always return {@code false}.
     * </p>
     * 
     * @return {@code true} if the authentication process has been completed, {@code false} otherwise.
     */
    public boolean isComplete() {
        // Never reports completion, because processChallenge records nothing. A subclass that
        // tracks a handshake must override both methods.
        return false;
    }

    /**
     * Returns an authorization string for the given set of {@link Credentials} and the HTTP method in response to the given authorization challenge. If the
     * authorization string cannot be generated due to an authentication failure, an {@link AuthenticationException} is thrown.
     * <p>
     * This default implementation always return {@code null}.
     * </p>
     * 
     * @param credentials
     *            The set of credentials to be used for authentication
     * @param request
     *            The request being authenticated
     * 
     * @throws AuthenticationException
     *             if authorization string cannot be generated due to an authentication failure
     * 
     * @return the authorization string
     */
    /** @see org.apache.http.auth.AuthScheme#authenticate(org.apache.http.auth.Credentials, org.apache.http.HttpRequest) */
    public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
        // Subclasses that send credentials must override this to return their own header.
        return null;
    }
}

package com.ibm.team.jis.lqe.auth.inbound;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpUnauthorizedException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wink.json4j.JSONException;

/**
 * This interface defines behaviour for extracting a user identity from a request
 *
 *
 */
public interface IInboundAuthHandler {

    /**
     * The path this handler will be used for callbacks from whatever auth server is required
     */
    String CALLBACK_PATH = "/inbound-auth-callback"; //$NON-NLS-1$

    /**
     * Used by the LQE authentication filter to request the identity from the inbound authentication handler
     *
     * LQE will not use the user identity for anything other than information, authorization is structured around roles and access control based
     * on roles takes place on the server.
     *
     * @param req
     * @return
     * @throws IOException
     * @throws VersionMismatchException
     * @throws KeyAlreadyExistsException
     * @throws KeyValueStoreException
     * @throws IllegalStateException
     * @throws JSONException
     * @throws HttpUnauthorizedException
     */
    IExtendedPrincipal getPrincipal(HttpServletRequest req) throws HttpUnauthorizedException, IOException, IllegalStateException,
            JSONException, KeyValueStoreException, VersionMismatchException, KeyAlreadyExistsException;

    /**
     * If an authentication error is encountered (401), this method can be used to inject any headers needed to initate some auth redirect or
     * negotiation
     *
     * @param req
     * @param res
     * @param e
     * @throws IOException
     */
    void respondWithChallenge(HttpServletRequest req, HttpServletResponse res, HttpUnauthorizedException e) throws IOException;

    /**
     * Handle any callbacks from the underlying auth server if a challenge is mounted. Handlers should be mounted under the callback url
     *
     * @param req
     * @param res
     * @throws IOException
     */
    void handleCallback(HttpServletRequest req, HttpServletResponse res) throws IOException;
}

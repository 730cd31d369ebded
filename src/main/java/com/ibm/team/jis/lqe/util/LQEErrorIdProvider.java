/*
 * Turns a failure into a numeric error id by testing the throwable's own runtime type, not its
 * causes, against a fixed series of exception types. The first matching test wins, so a type that
 * is a subclass of several listed types gets the earliest id. Authenticator failures are first
 * split further by their error code. HTTP response failures pass their status code straight
 * through, and anything unmatched yields -1.
 */
package com.ibm.team.jis.lqe.util;

import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.lqe.lib.dataset.tdb.AuthorizationRequiredException;
import com.ibm.team.integration.lqe.lib.dataset.tdb.OutOfDiskSpaceException;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.InvalidRDFResourceException;
import com.ibm.team.integration.lqe.lib.indexer.NeedsInitialIndexException;
import com.ibm.team.integration.lqe.lib.indexer.util.IndexerExceptionUtil;
import com.ibm.team.integration.lqe.lib.trsparser.InvalidTRSException;
import com.ibm.team.integration.lqe.lib.trsparser.RollbackDetectedException;
import com.ibm.team.integration.lqe.lib.trsparser.TruncatedChangeLogException;
import com.ibm.team.integration.lqe.lib.trspatch.InvalidPatchException;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.acp.AcpResponseTimeWarning;
import com.ibm.team.jis.lqe.acp.InvalidAcpContentType;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Maps failures to error ids; returns -1 for unknown failures.
 */
public class LQEErrorIdProvider extends IndexerExceptionUtil implements IErrorIdProvider {

    /**
     * A wrapped failure is classified by its outer type only, with no walk through getCause. For
     * example, a RuntimeException wrapping a SocketTimeoutException yields -1, not 5000.
     */
    @Override
    public int toErrorId(Throwable th) {
        if (th == null) {
            throw new IllegalArgumentException("th must not be null");
        }
        // Authenticator codes fall into groups: basic or client credentials give 5014, and access,
        // LTPA or missing bearer tokens give 5015. Auth-server URL and client-parameter problems
        // give 5013, and any other code gives 5016.
        if (th instanceof AuthenticatorException) {
            AuthenticatorException ae = (AuthenticatorException) th;
            String error = ae.getErrorCode();
            if (error.equals("_invalid_basic_credentials")) {
                return 5014;
            }
            if (error.equals("_invalid_client_credentials")) {
                return 5014;
            }
            if (error.equals("_invalid_access_token")) {
                return 5015;
            }
            if (error.equals("_invalid_ltpa_token_credentials")) {
                return 5015;
            }
            if (error.equals("_missing_bearer_token")) {
                return 5015;
            }
            if (error.equals("_invalid_auth_server_url")) {
                return 5013;
            }
            if (error.equals("_client_parameters_without_auth_url")) {
                return 5013;
            }
            if (error.equals("_client_parameters_without_client_id")) {
                return 5013;
            }
            if (error.equals("_client_parameters_without_client_secret")) {
                return 5013;
            }
            if (error.equals("_missing_client_parameters")) {
                return 5013;
            }
            if (error.equals("client_parameters_not_map")) {
                return 5013;
            }
            return 5016;
        }

        // The HTTP status itself is the id, so a 404 response returns 404. These values share the
        // int space with the 50xx ids. HttpResponseException is a ClientProtocolException subtype
        // and is tested first, which keeps it from getting 5010.
        if (th instanceof HttpResponseException) {
            return ((HttpResponseException) th).getStatusCode();
        }

        if (th instanceof JenaException) {
            return 5020;
        }

        if (th instanceof AuthorizationRequiredException) {
            return 5019;
        }

        // connection errors
        if (th instanceof SocketTimeoutException) {
            // Connection-level failures get their own ids: a read or connect timeout gives 5000, a
            // refused host connection 5001 and an unresolvable host name 5011.
            return 5000;
        }
        if (th instanceof HttpHostConnectException) {
            return 5001;
        }
        if (th instanceof UnknownHostException) {
            return 5011;
        }

        // generic errors
        if (th instanceof InvalidRDFResourceException) {
            return 5002;
        }
        if (th instanceof MalformedURLException) {
            return 5008;
        }
        if (th instanceof TaskAbortedException) {
            return 5006;
        }
        if (th instanceof TruncatedChangeLogException){
            return 5003;
        }
        if (th instanceof RollbackDetectedException){
            return 5004;
        }
        if (th instanceof NeedsInitialIndexException){
            return 5005;
        }
        if (th instanceof InvalidTRSException){
            return 5009;
        }
        // Only ClientProtocolException subtypes not already handled above reach this check.
        if (th instanceof ClientProtocolException){
            return 5010;
        }
        if(th instanceof OutOfDiskSpaceException){
            return 5012;
        }
        if(th instanceof InvalidAcpContentType){
            return 5017;
        }
        if (th instanceof AcpResponseTimeWarning){
            return 5018;
        }
        if (th instanceof CancellationException) {
            return 5022;
        }
        if (th instanceof InvalidPatchException) {
            return 5021;
        }
        // -1 is the fallback for every type not listed here, including wrapped versions of listed
        // types.
        return -1;
    }
}

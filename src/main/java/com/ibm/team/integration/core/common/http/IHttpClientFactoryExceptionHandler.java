/*
 * Callback with one method per checked security exception that building an HTTP client can raise,
 * so the builder can pass each to the caller instead of declaring it.
 */
package com.ibm.team.integration.core.common.http;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * Receives the checked exceptions that building an HTTP client can raise.
 */
public interface IHttpClientFactoryExceptionHandler {

	void handleNoSuchAlgorithmException(NoSuchAlgorithmException e);

	void handleKeyStoreException(KeyStoreException e);

	void handleKeyManagementException(KeyManagementException e);

	void handleUnrecoverableKeyException(UnrecoverableKeyException e);
}

/*
 * X509 trust manager whose client and server checks return without throwing, so no certificate
 * chain is refused.
 */
package com.ibm.team.integration.lqe.lib.httpclient.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every server certificate. Used only when the naive SSL setting is on.
 */
class NaiveTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array is returned rather than null, so it names no accepted issuers.
		return new X509Certificate[0];
	}
}

/*
 * Host name verifier for the HTTP client's SSL setup in which every check passes. The session form
 * always returns true, and the three void forms return without throwing, so no host name is ever
 * refused.
 */
package com.ibm.team.integration.lqe.lib.httpclient.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Accepts every host name, whatever the certificate names. Used only when the naive SSL setting
 * is on.
 */
@SuppressWarnings("deprecation")
class NaiveHostnameVerifier implements X509HostnameVerifier {

	@Override
	public boolean verify(String host, SSLSession session) {
		return true;
	}

	@Override
	public void verify(String host, SSLSocket ssl) {
	}

	@Override
	public void verify(String host, X509Certificate cert) {
	}

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) {
	}
}

/*
 * Holds the consumer key and secret that OAuthHelper puts into an OAuthConsumer when it signs
 * requests or asks for tokens.
 */
package com.ibm.team.jfs.app.oauth;

/**
 * The key and secret an application signs its OAuth 1.0a requests with.
 */
public class OAuthConsumerProperties {

	public final String consumerKey;
	public final String consumerSecret;

	public OAuthConsumerProperties(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}
}

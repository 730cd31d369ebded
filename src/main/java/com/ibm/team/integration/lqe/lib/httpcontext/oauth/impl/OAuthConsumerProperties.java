/*
 * Immutable pair that AbstractOAuthConsumer reads to build the net.oauth consumer that signs
 * requests. Values are stored as given.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl;

/**
 * The key and secret of an OAuth 1.0a consumer.
 */
public class OAuthConsumerProperties {

	public final String consumerKey;
	public final String consumerSecret;

	public OAuthConsumerProperties(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}
}

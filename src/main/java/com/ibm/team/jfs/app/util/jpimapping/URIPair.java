/*
 * Holds a source URI and the target URI it is renamed to, as final strings.
 */
package com.ibm.team.jfs.app.util.jpimapping;

/**
 * A URI and the URI it is renamed to.
 */
public class URIPair {

	public final String sourceUri;
	public final String targetUri;

	public URIPair(String sourceUri, String targetUri) {
		this.sourceUri = sourceUri;
		this.targetUri = targetUri;
	}
}

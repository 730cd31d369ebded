/*
 * RDF namespace for access control and the accessControl property URI built from it.
 */
package com.ibm.team.integration.lqe.lib.indexer.common;

public interface IACPVocabulary {

	public static final String NS = "http://jazz.net/ns/acp#";

	public static final String ACCESS_CONTROL_URI = NS + "accessControl";

}

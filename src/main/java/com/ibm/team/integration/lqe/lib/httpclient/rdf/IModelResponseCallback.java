/*
 * Receives an HTTP response together with the RDF model parsed from it.
 */
package com.ibm.team.integration.lqe.lib.httpclient.rdf;

import com.hp.hpl.jena.rdf.model.Model;

import org.apache.http.HttpResponse;

public interface IModelResponseCallback {
	
	public void invoke(final HttpResponse response, final Model model);
	
}

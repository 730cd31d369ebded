/*
 * Holds the Jazz namespace etag property, both as a URI string and as a Jena Property.
 */
package com.ibm.team.integration.lqe.lib.trsparser.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public interface IJazzVocabulary {
    String NS = "http://jazz.net/ns/jazz#";

    // properties
    String ETAG = NS + "etag";

    Property ETAG_PROPERTY = ResourceFactory.createProperty(ETAG);
}

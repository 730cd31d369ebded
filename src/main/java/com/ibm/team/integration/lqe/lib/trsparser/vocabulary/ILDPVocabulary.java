/*
 * Holds Jena Resource and Property constants for Linked Data Platform terms. Each is built by
 * appending a local name to the LDP namespace through two private helpers. They are created once
 * at class initialization and can be compared directly against terms in parsed RDF models.
 */
package com.ibm.team.integration.lqe.lib.trsparser.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

@SuppressWarnings("nls")
public final class ILDPVocabulary {

    /**
     * This is a compile-time constant, so it is already set when the static field initializers
     * below call the helpers.
     */
    private static final String NS = "http://www.w3.org/ns/ldp#";

    // namespace uri
    public static final Resource NAMESPACE = ResourceFactory
            .createResource(NS);

    // classes
    
    public static final Resource DIRECT_CONTAINER = resource("DirectContainer");

    // properties

    public static final Property HAS_MEMBER_RELATION = property("hasMemberRelation");

    public static final Property MEMBER = property("member");
    
    // Additional classes

    public static final Resource CONTAINER = resource("Container");
    
    public static final Resource PAGE = resource("Page");
    
    public static final Property MEMBERSHIP_SUBJECT_PROPERTY = property("membershipSubject");

    public static final Property MEMBERSHIP_PREDICATE_PROPERTY = property("membershipPredicate");

    public static final Property PAGE_OF_PROPERTY = property("pageOf");

    public static final Property NEXT_PAGE_PROPERTY = property("nextPage");

	public static final Property CONTAINER_SORT_PREDS_PROPERTY = property("containerSortPredicates");

    
    private static Resource resource(String localName) {
        return ResourceFactory.createResource(NS + localName);
    }

    private static Property property(String localName) {
        return ResourceFactory.createProperty(NS + localName);
    }

}

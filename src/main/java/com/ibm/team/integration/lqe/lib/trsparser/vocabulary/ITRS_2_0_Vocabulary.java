/*
 * Defines the TRS 2.0 terms as Jena constants. These cover the tracked resource set class, the
 * creation, modification and deletion event classes, and the base, change log, cutoff event,
 * change, previous, changed, order and tracked-resource-set properties. Four more properties come
 * from the TRS patch namespace. Local names are kept as separate string constants and then joined
 * with the namespace, so code can match either full URIs or bare local names.
 */
package com.ibm.team.integration.lqe.lib.trsparser.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

//@formatter:off
/**
 * This interface defines Jena Resources for TRS 2 vocabulary using Jena terminology
 * 
 */
public interface ITRS_2_0_Vocabulary {
	
	
	public final static String TRS_LOCALNAME = "TrackedResourceSet"; //$NON-NLS-1$

	public final static String CREATION_LOCALNAME = "Creation"; //$NON-NLS-1$

	public final static String MODIFICATION_LOCALNAME = "Modification"; //$NON-NLS-1$

	public final static String DELETION_LOCALNAME = "Deletion"; //$NON-NLS-1$

	public final static String BASE_LOCALNAME = "base"; //$NON-NLS-1$

	public final static String CHANGELOG_LOCALNAME = "changeLog"; //$NON-NLS-1$

	public final static String CUTOFFEVENT_LOCALNAME = "cutoffEvent"; //$NON-NLS-1$

	public final static String CHANGE_LOCALNAME = "change"; //$NON-NLS-1$

	public final static String PREVIOUS_LOCALNAME = "previous"; //$NON-NLS-1$

	public final static String CHANGED_LOCALNAME = "changed"; //$NON-NLS-1$

	public final static String ORDER_LOCALNAME = "order"; //$NON-NLS-1$
	
	/**
	 * This differs from TRS_LOCALNAME only in the case of its first letter, which separates the
	 * property from the class.
	 */
	public final static String TRS_PROP_LOCALNAME = "trackedResourceSet"; //$NON-NLS-1$

	/**
	 * This is the patch namespace; the four RDF_PATCH constants at the end are built from it
	 * instead of NS.
	 */
	public final static String TRS_PATCH = "http://open-services.net/ns/core/trspatch#";

	public final static String NS = "http://open-services.net/ns/core/trs#"; //$NON-NLS-1$

	/**
	 * This is the bare namespace URI as a Resource, not a term inside the namespace.
	 */
	public static final Resource NAMESPACE = ResourceFactory.createResource(NS);

	public static final Resource TRS_RESOURCE  = ResourceFactory.createResource(NS + TRS_LOCALNAME);

	public static final Resource CREATION_RESOURCE = ResourceFactory.createResource(NS + CREATION_LOCALNAME);

	public static final Resource MODIFICATION_RESOURCE = ResourceFactory.createResource(NS + MODIFICATION_LOCALNAME);

	public static final Resource DELETION_RESOURCE = ResourceFactory.createResource(NS + DELETION_LOCALNAME);

	/**
	 * The two-argument createProperty joins namespace and local name, giving the same URI as the
	 * NS plus name form used for the resources above.
	 */
	public static final Property BASE_PROPERTY = ResourceFactory.createProperty(NS, BASE_LOCALNAME);

	public static final Property CHANGELOG_PROPERTY = ResourceFactory.createProperty(NS, CHANGELOG_LOCALNAME);

	public static final Property CUTOFFEVENT_PROPERTY = ResourceFactory.createProperty(NS, CUTOFFEVENT_LOCALNAME);

	public static final Property CHANGE_PROPERTY = ResourceFactory.createProperty(NS, CHANGE_LOCALNAME);

	public static final Property PREVIOUS_PROPERTY = ResourceFactory.createProperty(NS, PREVIOUS_LOCALNAME);

	public static final Property CHANGED_PROPERTY = ResourceFactory.createProperty(NS, CHANGED_LOCALNAME);

	public static final Property ORDER_PROPERTY = ResourceFactory.createProperty(NS, ORDER_LOCALNAME);
	
	public static final Property TRS_PROPERTY = ResourceFactory.createProperty(NS, TRS_PROP_LOCALNAME);

	/**
	 * The local names of these patch terms are written inline rather than declared as separate
	 * local-name constants, so only the full URIs are available for matching.
	 */
	public static final Property RDF_PATCH = ResourceFactory.createProperty(TRS_PATCH, "rdfPatch");
	
	public static final Property RDF_PATCH_BEFORE_ETAG = ResourceFactory.createProperty(TRS_PATCH, "beforeEtag");
	
	public static final Property RDF_PATCH_AFTER_ETAG = ResourceFactory.createProperty(TRS_PATCH, "afterEtag");
	
	public static final Property RDF_PATCH_CREATED_FROM = ResourceFactory.createProperty(TRS_PATCH, "createdFrom");
}
//@formatter:on

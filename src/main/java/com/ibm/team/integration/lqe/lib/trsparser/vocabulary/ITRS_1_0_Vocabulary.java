/*
 * Defines the TRS 1.0 terms as Jena resources and properties built from one namespace and a set of
 * local names. TRS_1_0 uses them for type checks, for following the base, change log, segment and
 * previous links, and for reading the changed resource and the order of each change.
 */
package com.ibm.team.integration.lqe.lib.trsparser.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

//@formatter:off
/**
 * This interface defines Jena Resources for the TRS 1.0 vocabulary. Unlike TRS 2.0, a change log
 * segment lists its changes as an RDF list (trs:changes) and base members are rdfs:member values.
 */
public interface ITRS_1_0_Vocabulary {

	/**
	 * Each local name is appended to NS, so changing NS moves every term below at once.
	 */
	public final static String TRS_LOCALNAME = "TrackedResourceSet"; //$NON-NLS-1$
	public final static String CHANGELOG_RESOURCE_LOCALNAME = "ChangeLog"; //$NON-NLS-1$
	public final static String CREATION_LOCALNAME = "Creation"; //$NON-NLS-1$
	public final static String MODIFICATION_LOCALNAME = "Modification"; //$NON-NLS-1$
	public final static String DELETION_LOCALNAME = "Deletion"; //$NON-NLS-1$
	public final static String BASE_LOCALNAME = "base"; //$NON-NLS-1$
	public final static String CHANGELOG_LOCALNAME = "changeLog"; //$NON-NLS-1$
	public final static String CUTOFFEVENT_LOCALNAME = "cutoffEvent"; //$NON-NLS-1$
	public final static String CHANGES_LOCALNAME = "changes"; //$NON-NLS-1$
	public final static String PREVIOUS_LOCALNAME = "previous"; //$NON-NLS-1$
	public final static String CHANGED_LOCALNAME = "changed"; //$NON-NLS-1$
	public final static String ORDER_LOCALNAME = "order"; //$NON-NLS-1$

	/**
	 * Every resource and property below is built from this namespace.
	 */
	public final static String NS = "http://jazz.net/ns/trs#"; //$NON-NLS-1$

	/**
	 * The namespace itself as a resource, built with ResourceFactory like the rest.
	 */
	public static final Resource NAMESPACE = ResourceFactory.createResource(NS);

	/**
	 * ResourceFactory resources belong to no model; Jena compares resources by URI, so they still
	 * match the same terms inside any parsed model.
	 */
	public static final Resource TRS_RESOURCE  = ResourceFactory.createResource(NS + TRS_LOCALNAME);
	public static final Resource CHANGELOG_RESOURCE = ResourceFactory.createResource(NS + CHANGELOG_RESOURCE_LOCALNAME);
	/**
	 * The three change kinds an event can be typed with: creation, modification and deletion.
	 */
	public static final Resource CREATION_RESOURCE = ResourceFactory.createResource(NS + CREATION_LOCALNAME);
	public static final Resource MODIFICATION_RESOURCE = ResourceFactory.createResource(NS + MODIFICATION_LOCALNAME);
	public static final Resource DELETION_RESOURCE = ResourceFactory.createResource(NS + DELETION_LOCALNAME);

	/**
	 * Properties take the namespace and local name separately, which gives the same URI as NS plus
	 * the local name.
	 */
	public static final Property BASE_PROPERTY = ResourceFactory.createProperty(NS, BASE_LOCALNAME);
	public static final Property CHANGELOG_PROPERTY = ResourceFactory.createProperty(NS, CHANGELOG_LOCALNAME);
	public static final Property CUTOFFEVENT_PROPERTY = ResourceFactory.createProperty(NS, CUTOFFEVENT_LOCALNAME);
	/**
	 * The value of trs:changes is the head of an RDF list, not a single change.
	 */
	public static final Property CHANGES_PROPERTY = ResourceFactory.createProperty(NS, CHANGES_LOCALNAME);
	/**
	 * Links a segment to the older segment; its absence ends the change log walk.
	 */
	public static final Property PREVIOUS_PROPERTY = ResourceFactory.createProperty(NS, PREVIOUS_LOCALNAME);
	public static final Property CHANGED_PROPERTY = ResourceFactory.createProperty(NS, CHANGED_LOCALNAME);
	public static final Property ORDER_PROPERTY = ResourceFactory.createProperty(NS, ORDER_LOCALNAME);
}
//@formatter:on

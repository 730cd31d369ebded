/*
 * Defines Jena resource and property constants in the acc namespace, for building and reading
 * access context list RDF. Each term is the namespace string followed by a local name.
 * ResourceFactory creates the terms without a model, so they compare equal to nodes with the same
 * URI in any model.
 */
package com.ibm.team.integration.lqe.lib.acsync.accesscontext;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * The provider extension terms of access context lists: which tool published the list, and the id,
 * visibility and kind of each access context.
 */
public class CLM_Acc {

	/**
	 * Every term below is built by appending its local name to this string, so it must keep its
	 * trailing '#'.
	 */
	public static final String NS = "http://jazz.net/ns/acc#"; //$NON-NLS-1$

	/**
	 * The namespace itself as a resource, for code that needs it as a node rather than a string.
	 */
	public static final Resource NAMESPACE = ResourceFactory.createResource(NS);

	/** The tool that publishes the access context list. */
	public static final Property tool = ResourceFactory.createProperty(NS, "tool"); //$NON-NLS-1$

	/** The provider's id of an access context. */
	public static final Property contextId = ResourceFactory.createProperty(NS, "contextId"); //$NON-NLS-1$

	/** Whether an access context is readable by everyone. */
	public static final Property isPublic = ResourceFactory.createProperty(NS, "isPublic"); //$NON-NLS-1$

	/** The type of access contexts that are team areas. */
	public static final Resource TeamAreaContext = ResourceFactory.createResource(NS + "TeamAreaContext"); //$NON-NLS-1$

	// The tools (values of tool)
	public static final Resource Ccm = ResourceFactory.createResource(NS + "Ccm"); //$NON-NLS-1$
	/**
	 * Like Ccm, these are resources meant as objects of the tool property; the tool is read by
	 * comparing against them.
	 */
	public static final Resource Qm = ResourceFactory.createResource(NS + "Qm"); //$NON-NLS-1$
	public static final Resource Rm = ResourceFactory.createResource(NS + "Rm"); //$NON-NLS-1$
	public static final Resource Dm = ResourceFactory.createResource(NS + "Dm"); //$NON-NLS-1$
	public static final Resource Gc = ResourceFactory.createResource(NS + "Gc"); //$NON-NLS-1$
}

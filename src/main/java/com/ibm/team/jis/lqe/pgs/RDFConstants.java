/*
 * String constants for the PGS graph: vertex and edge labels, property keys, RDF predicate URIs,
 * and the LQE graph URIs.
 */
package com.ibm.team.jis.lqe.pgs;

public class RDFConstants {

	public static final String VLABEL_ARTIFACT = "artifact"; //$NON-NLS-1$
	public static final String VLABEL_CONCEPT = "concept"; //$NON-NLS-1$
	public static final String EDGE_INSTANCE_OF = "instanceOf"; //$NON-NLS-1$

	/**
	 * Property keys on graph elements, as opposed to the vertex and edge labels above.
	 */
	public static final String PROP_KEY_ID = "lqeid"; //$NON-NLS-1$

	public static final String PROP_KEY_URL = "url"; //$NON-NLS-1$
	public static final String PROP_KEY_NG = "graph"; //$NON-NLS-1$

	public static final String URI_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type"; //$NON-NLS-1$
	public static final String URI_AC = "http://open-services.net/ns/core/acc#accessContext"; //$NON-NLS-1$
	public static final String URI_TRS = "http://jazz.net/ns/trs#TrackedResourceSetProvider"; //$NON-NLS-1$
	public static final String URI_MERGE = "http://jazz.net/ns/lqe/merge/mergeShape"; //$NON-NLS-1$

	/**
	 * Each PROP_ value is the matching URI_ constant with ".string" appended, for example URI_AC
	 * plus ".string" gives PROP_AC.
	 */
	public static final String PROP_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type.string"; //$NON-NLS-1$
	public static final String PROP_AC = "http://open-services.net/ns/core/acc#accessContext.string"; //$NON-NLS-1$
	public static final String PROP_TRS = "http://jazz.net/ns/trs#TrackedResourceSetProvider.string"; //$NON-NLS-1$
	public static final String PROP_MERGE = "http://jazz.net/ns/lqe/merge/mergeShape.string"; //$NON-NLS-1$

	public static final String LQE_DATAGAPS = "http://jazz.net/ns/lqe/datagaps"; //$NON-NLS-1$
	/**
	 * QueryProviderHelper writes this public group URI out as a literal rather than using this
	 * constant, so a change here must be made there as well.
	 */
	public static final String LQE_PUBLIC = "http://jazz.net/ns/lqe/public"; //$NON-NLS-1$
	/**
	 * The same unversioned graph URI appears as a literal in QueryProviderHelper.getSelects.
	 */
	public static final String LQE_UNVERSIONED = "http://jazz.net/ns/lqe/unversioned"; //$NON-NLS-1$
}

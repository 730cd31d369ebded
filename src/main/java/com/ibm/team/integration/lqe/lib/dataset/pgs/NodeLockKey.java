/*
 * Immutable value key pairing a graph URI with a subject URI, either of which may be null; the
 * three factories fill both, only the graph, or only the subject. equals and hashCode compare both
 * fields and treat null as a value, so namedgraph("g") equals artifact("g", null), and
 * concept(null) equals namedgraph(null).
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

class NodeLockKey {

	public static NodeLockKey artifact(String graphUri, String subUri) {
		return new NodeLockKey(graphUri, subUri);
	}
	
	public static NodeLockKey namedgraph(String graphUri) {
		return new NodeLockKey(graphUri, null);
	}

	public static NodeLockKey concept(String subUri) {
		return new NodeLockKey(null, subUri);
	}

	private final String graphUri;
	private final String subUri;

	private NodeLockKey(String graphUri, String subUri) {
		this.graphUri = graphUri;
		this.subUri = subUri;
	}

	@Override
	public int hashCode() {
		// For namedgraph("g") this gives 31 * (31 + "g".hashCode()) + 0, which matches any key
		// that is equal to it.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((graphUri == null) ? 0 : graphUri.hashCode());
		result = prime * result + ((subUri == null) ? 0 : subUri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so an instance of a subclass never equals a
		// NodeLockKey.
		if (getClass() != obj.getClass())
			return false;
		NodeLockKey other = (NodeLockKey) obj;
		if (graphUri == null) {
			if (other.graphUri != null)
				return false;
		} else if (!graphUri.equals(other.graphUri))
			return false;
		if (subUri == null) {
			if (other.subUri != null)
				return false;
		} else if (!subUri.equals(other.subUri))
			return false;
		return true;
	}



}

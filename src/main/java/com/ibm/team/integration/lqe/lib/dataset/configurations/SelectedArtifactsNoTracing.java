/*
 * Holds only the set of selected version-artifact URIs, with no record of which selections or
 * configurations led to them. The nested Builder gathers URIs through selectionsArtifact and
 * selectedVersionedArtifact, and build wraps its set. Every tracing accessor then answers -1 or
 * null, and the two setters do nothing. containsTracingCounts returns false, so callers can tell
 * this variant from the tracing one.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

class SelectedArtifactsNoTracing implements ISelectedArtifacts {

	private final Set<String> selects;
	private SelectedArtifactsNoTracing(Set<String> selects) {
		this.selects = selects;
	}

	@Override
	public int getMissingCount() {
		// Returns -1 rather than 0, since nothing is counted; the skipped and invalid counts below
		// do the same.
		return -1;
	}

	@Override
	public int getSkippedCount() {
		return -1;
	}

	@Override
	public int getInvalidCount() {
		return -1;
	}

	@Override
	public Map<String, List<String>> getSelects() {
		return null;
	}

	@Override
	public Map<String, List<String>> getSelections() {
		return null;
	}

	@Override
	public Set<String> getInvalidSelections() {
		return null;
	}

	@Override
	public void setInvalidSelections(Set<String> invalidSelections) {}

	@Override
	public Set<String> getSkippedSelects() {
		return null;
	}

	@Override
	public void setSkippedSelects(Set<String> skippedSelects) {}

	@Override
	public ISelectedArtifacts subset(Set<String> set) {
		return null;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		return null;
	}

	@Override
	public Set<String> getSelectsUris() {
		return this.selects;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hash rest on the selects set alone.
		result = prime * result + ((this.selects == null) ? 0 : this.selects.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SelectedArtifactsNoTracing other = (SelectedArtifactsNoTracing) obj;
		if (this.selects == null) {
			if (other.selects != null) return false;
		} else if (!this.selects.equals(other.selects)) return false;
		return true;
	}

	@Override
	public boolean containsTracingCounts() {
		return false;
	}
	
	
	static class Builder implements ISelectedArtifactsBuilder {

		/**
		 * Both sets drop duplicate URIs; the second argument of each recording method is ignored.
		 */
		private final Set<String> selectionsResources = new HashSet<String>();
		private final Set<String> allSelectedResources = new HashSet<String>();

		@Override
		public void selectionsArtifact(String selectionsArtifactUri, String configurationArtifactUri) {
			this.selectionsResources.add(selectionsArtifactUri);
		}

		@Override
		public Set<String> getSelectionsURIs() {
			// Returns the live set, not a copy, so changes made by the caller reach the builder.
			return this.selectionsResources;
		}

		@Override
		public void selectedVersionedArtifact(String selectionsUri, String selectedVersionArtifactUri) {
			this.allSelectedResources.add(selectedVersionArtifactUri);
		}

		@Override
		public ISelectedArtifacts build() {
			// Hands over the builder's own set, so later calls on this builder still change the
			// built object's URIs.
			return new SelectedArtifactsNoTracing(this.allSelectedResources);
		}
		
	}
}

/*
 * Keeps, for each selected version artifact, the selections that chose it, and for each selections
 * resource, the configurations recorded for it, so missing artifacts can be traced and reported as
 * JSON. The nested Builder fills both maps through its two recording methods, and build wraps
 * them. Callers may then set the invalid and skipped sets, which toJson and the counts report only
 * once they are set. subset narrows the artifact map while sharing the selections map.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

class SelectedArtifactsWithTracing implements ISelectedArtifacts {

	/**
	 * Maps a version-artifact URI to the selections URIs that selected it, in recording order,
	 * with repeats kept.
	 */
	private final Map<String, List<String>> selects;
	/**
	 * Maps a selections URI to the configuration URIs recorded for it.
	 */
	private final Map<String, List<String>> selections;
	/**
	 * Null until its setter is called; while null, the count is -1 and the JSON has no invalid
	 * key, and the skipped set below behaves the same way.
	 */
	private Set<String> invalidSelections;
	private Set<String> skippedSelects;
	
	private SelectedArtifactsWithTracing(Map<String, List<String>> selects, Map<String, List<String>> selections)  {
		this.selects = selects;
		this.selections = selections;
	}
	
	@Override
	public Map<String, List<String>> getSelects() {
		return this.selects;
	}

	@Override
	public Set<String> getSelectsUris() {
		return this.selects.keySet();
	}

	@Override
	public Map<String, List<String>> getSelections() {
		return this.selections;
	}

	@Override
	public Set<String> getInvalidSelections() {
		return this.invalidSelections;
	}

	@Override
	public void setInvalidSelections(Set<String> invalidSelections) {
		this.invalidSelections = invalidSelections;
	}
	
	@Override
	public Set<String> getSkippedSelects() {
		return this.skippedSelects;
	}


	@Override
	public void setSkippedSelects(Set<String> skippedSelects) {
		this.skippedSelects = skippedSelects;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash includes the two settable sets, so it changes when either setter is called.
		result = prime * result + ((this.invalidSelections == null) ? 0 : this.invalidSelections.hashCode());
		result = prime * result + ((this.selections == null) ? 0 : this.selections.hashCode());
		result = prime * result + ((this.selects == null) ? 0 : this.selects.hashCode());
		result = prime * result + ((this.skippedSelects == null) ? 0 : this.skippedSelects.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SelectedArtifactsWithTracing other = (SelectedArtifactsWithTracing) obj;
		if (this.invalidSelections == null) {
			if (other.invalidSelections != null) return false;
		} else if (!this.invalidSelections.equals(other.invalidSelections)) return false;
		if (this.selections == null) {
			if (other.selections != null) return false;
		} else if (!this.selections.equals(other.selections)) return false;
		if (this.selects == null) {
			if (other.selects != null) return false;
		} else if (!this.selects.equals(other.selects)) return false;
		if (this.skippedSelects == null) {
			if (other.skippedSelects != null) return false;
		} else if (!this.skippedSelects.equals(other.skippedSelects)) return false;
		return true;
	}

	
	@Override
	public JSONObject toJson() throws JSONException {
		// Builds {missing: {artifact: [[selection, configuration...], ...]}}; for example, selects
		// {v1:[s1]} with selections {s1:[c1,c2]} gives missing {v1:[[s1,c1,c2]]}.
		JSONObject json = new JSONObject();
		JSONObject missing = new JSONObject();
		Iterator<Map.Entry<String, List<String>>> i = this.selects.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, List<String>> e = i.next();
			String versionArtifact = e.getKey();
			JSONArray selectionUrls = new JSONArray();
			for(String selectionUri:e.getValue()) {
				JSONArray componentUrls = new JSONArray();
				componentUrls.add(selectionUri);
				List<String> components = this.selections.get(selectionUri);
				// A selections URI with no recorded configurations still yields a one-element
				// array holding just itself.
				if(components != null) {
					for(String componentUrl:components) {
						componentUrls.add(componentUrl);
					}
				}
				selectionUrls.add(componentUrls);
			}
			missing.put(versionArtifact, selectionUrls);
		}
		json.put("missing", missing);
		
		// The invalid and skipped sets become objects keyed by URI with every value true, written
		// only when the set is present.
		if(this.invalidSelections != null) {
			JSONObject invalid = new JSONObject();
			for(String s:this.invalidSelections) {
				invalid.put(s,Boolean.TRUE);
			}
			json.put("invalid", invalid);
		}
		
		if (this.skippedSelects != null) {
			JSONObject skipped = new JSONObject();
			for(String s:this.skippedSelects) {
				skipped.put(s,Boolean.TRUE);
			}
			json.put("skipped", skipped);
		}
		
		return json;
	}
	
	@Override
	public int getMissingCount() {
		// Counts distinct version artifacts, not the selections that chose them.
		return this.selects.size();
	}

	@Override
	public int getSkippedCount() {
		if(this.skippedSelects != null) {
			return this.skippedSelects.size();
		}
		// -1 means the set was never assigned, which differs from an empty set giving 0.
		return -1;
	}

	@Override
	public int getInvalidCount() {
		if(this.invalidSelections != null) {
			return this.invalidSelections.size();
		}
		return -1;
	}

	@Override
	public ISelectedArtifacts subset(Set<String> set) {
		// Keeps only those URIs of the given set that are keys here and ignores the rest. The
		// per-artifact lists and the whole selections map are shared, not copied, and the invalid
		// and skipped sets start null in the result.
		Map<String, List<String>> selects = new HashMap<String, List<String>>();
		for(String uri:set) {
			List<String> list = this.selects.get(uri);
			if(list != null) {
				selects.put(uri, list);
			}
		}
		return new SelectedArtifactsWithTracing(selects, this.selections);
	}

	@Override
	public boolean containsTracingCounts() {
		return true;
	}
	
	
	static class Builder implements ISelectedArtifactsBuilder {

		private final Map<String, List<String>> selectionsResources = new HashMap<String,  List<String>>();
		private final Map<String, List<String>> allSelectedResources = new HashMap<String, List<String>>();

		@Override
		public void selectionsArtifact(String selectionsArtifactUri, String configurationArtifactUri) {
			// Repeated calls with the same pair append the configuration again, since the lists
			// keep duplicates.
			this.selectionsResources.computeIfAbsent(selectionsArtifactUri, k -> new LinkedList<String>()).add(configurationArtifactUri);
		}

		@Override
		public Set<String> getSelectionsURIs() {
			// Returns a copy, unlike the non-tracing builder, so callers cannot change the
			// builder's keys through it.
			return new HashSet<String>(this.selectionsResources.keySet());
		}

		@Override
		public void selectedVersionedArtifact(String selectionsUri, String selectedVersionArtifactUri) {
			this.allSelectedResources.computeIfAbsent(selectedVersionArtifactUri, k -> new LinkedList<String>()).add(selectionsUri);
		}

		@Override
		public ISelectedArtifacts build() {
			// The built object shares both maps with the builder, so recording after build changes
			// it.
			return new SelectedArtifactsWithTracing(this.allSelectedResources, this.selectionsResources);
		}
		
	}
}

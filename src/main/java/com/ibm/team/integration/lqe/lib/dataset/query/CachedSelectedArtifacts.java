/*
 * Holds only three counts: missing, skipped and invalid selections. Every collection getter
 * returns an empty immutable collection, toJson returns an empty object and both setters discard
 * their argument. Equality and hash code depend only on the three counts, subset returns the same
 * instance, and containsTracingCounts is always true.
 */
package com.ibm.team.integration.lqe.lib.dataset.query;

import com.ibm.team.integration.lqe.lib.dataset.configurations.ISelectedArtifacts;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class CachedSelectedArtifacts implements ISelectedArtifacts {

    /**
     * The counts are final and set once in the constructor, so an instance never changes.
     */
    private final int missing;
    private final int skipped;
    private final int invalid;

    public CachedSelectedArtifacts(int missing, int skipped, int invalid) {
        this.missing = missing;
        this.skipped = skipped;
        this.invalid = invalid;
    }

    @Override
    public int getMissingCount() {
        return missing;
    }

    @Override
    public Map<String, List<String>> getSelects() {
        // The empty collections are immutable, so a caller that tries to add to them gets
        // UnsupportedOperationException.
        return Collections.emptyMap();
    }

    @Override
    public Set<String> getSelectsUris() {
        return Collections.emptySet();
    }

    @Override
    public Map<String, List<String>> getSelections() {
        return Collections.emptyMap();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject();
    }

    @Override
    public int getSkippedCount() {
        return skipped;
    }

    @Override
    public int getInvalidCount() {
        return invalid;
    }

    @Override
    public Set<String> getInvalidSelections() {
        return Collections.emptySet();
    }

    /**
     * The argument is ignored, so getInvalidSelections stays empty afterwards.
     */
    @Override
    public void setInvalidSelections(Set<String> invalidSelections) {
    }

    @Override
    public Set<String> getSkippedSelects() {
        return Collections.emptySet();
    }

    @Override
    public void setSkippedSelects(Set<String> skippedSelects) {
    }

    @Override
    public int hashCode() {
        // The counts are combined with 31 in the order invalid, missing, skipped. For missing=1,
        // skipped=0, invalid=2: 31*1+2=33, then 31*33+1=1024, then 31*1024+0=31744.
        final int prime = 31;
        int result = 1;
        result = prime * result + invalid;
        result = prime * result + missing;
        result = prime * result + skipped;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because of the exact class comparison, a subclass instance never equals an instance of
        // this class.
        if (getClass() != obj.getClass())
            return false;
        CachedSelectedArtifacts other = (CachedSelectedArtifacts) obj;
        if (invalid != other.invalid)
            return false;
        if (missing != other.missing)
            return false;
        if (skipped != other.skipped)
            return false;
        return true;
    }

    @Override
    public ISelectedArtifacts subset(Set<String> pred) {
        return this; // return pass-through, ignore predicate subset filtering in this case
    }

    @Override
    public boolean containsTracingCounts() {
        return true;
    }

}

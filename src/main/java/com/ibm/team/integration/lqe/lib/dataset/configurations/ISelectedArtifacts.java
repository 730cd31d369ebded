package com.ibm.team.integration.lqe.lib.dataset.configurations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A set of URIs representing the selected artifacts with data for a configuration
 */
public interface ISelectedArtifacts {

    /**
     * JSON key for missing artifact count.
     */
    public static final String JSON_KEY_MISSING = "missing"; //$NON-NLS-1$

    /**
     * JSON key for skipped artifact count.
     */
    public static final String JSON_KEY_SKIPPED = "skipped"; //$NON-NLS-1$

    /**
     * JSON key for invalid artifact count.
     */
    public static final String JSON_KEY_INVALID = "invalid"; //$NON-NLS-1$

    /**
     * Get the count of missing artifacts.
     * @return
     *          The count of missing artifacts
     */
    int getMissingCount();

    /**
     * Get the count of skipped artifacts.
     * @return
     *          The count of skipped artifacts
     */
    int getSkippedCount();

    /**
     * Get the count of invalid artifacts.
     * @return
     *          The count of invalid artifacts
     */
    int getInvalidCount();

    /**
     * Get all of the selects artifacts.
     * @return
     *          The set of selects artifacts.
     */
    Map<String, List<String>> getSelects();

    /**
     * Get all of the URIs from all of the selects artifacts.
     * @return
     *          The set of selects URIs.
     */
    Set<String> getSelectsUris();

    /**
     * Get all of the variant selections artifacts.
     * @return
     *          The set of variant selections artifacts.
     */
    Map<String, List<String>> getSelections();

    /**
     * Get all of the invalid selections artifacts.
     * @return
     *          The set of invalid selections artifacts.
     */
    Set<String> getInvalidSelections();

    /**
     * Set all of the invalid selections artifacts.
     * @param artifacts
     *          The set of invalid selections artifacts.
     */
    void setInvalidSelections(Set<String> artifacts);

    /**
     * Get all of the skipped selects artifacts.
     * @return
     *          The set of skipped selects artifacts.
     */
    Set<String> getSkippedSelects();

    /**
     * Set all of the skipped selects artifacts.
     * @param artifacts
     *          The set of skipped artifacts.
     */
    void setSkippedSelects(Set<String> artifacts);

    /**
     * Returns a subset of the selected artifacts represented by this object,
     * using the specified set of URIs to filter the results.
     * @param uris
     *          The set of URIs to filter on
     * @return
     *          A subset of the selected artifacts
     */
    ISelectedArtifacts subset(Set<String> uris);

    /**
     * Return a JSON object with all the selected artifacts
     * @throws JSONException
     */
    JSONObject toJson() throws JSONException;

    /**
     * Declared without documentation. What counts as tracing counts is left to each
     * implementation.
     */
    boolean containsTracingCounts();
}

package com.ibm.team.integration.lqe.lib.dataset.configurations;

import java.util.Set;

/**
 * Accumulator for a set of artifacts to select for querying.
 */
public interface ISelectedArtifactsBuilder {

    /**
     * Add a Selections resource.
     * @param selectionsUrl
     *          The selections URI
     * @param selectedEtag
     *          The etag of the resource
     */
    void selectionsArtifact(String selectionsUrl, String selectedEtag);

    /**
     * Get the set of Selections resource URIs in this builder.
     * @return
     *          The set of Selections URIs
     */
    Set<String> getSelectionsURIs();

    /**
     * Add a selects resource, and its corresponding data in the form of the versioned resource it selects.
     * @param resourceUrl
     *          The select URI
     * @param revUrl
     *          The versioned resource it selects
     */
    void selectedVersionedArtifact(String resourceUrl, String revUrl);

    /**
     * Return an instance of {@link ISelectedArtifacts} containing the data in this builder.
     * @return
     *          A set of selected artifacts with data
     */
    ISelectedArtifacts build();
}

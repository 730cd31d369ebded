package com.ibm.team.integration.lqe.lib.dataset.configurations;

/**
 * Listener for artifact change events.
 */
public interface IArtifactChangeListener {

    /**
     * The RM artifact has been removed from the dataset.
     *
     * @param uri URI of the RM artifact
     */
    void resourceRemoved(String uri);

    /**
     * The RM artifact has been updated in the dataset.
     *
     * @param uri URI of the RM artifact
     */
    void resourceUpdated(String uri);

    /**
     * The RM artifact has been updated and synchronized.
     *
     * @param uri URI of the RM artifact
     * @param etag the eTag of the artifact
     */
    void resourcePatched(String uri, String etag);

    /**
     * A local change to the resource has been rejected.
     *
     * @param uri URI of the RM artifact
     * @param remoteEtag the eTag the server expects for the next sync request
     * @param localEtag our last stored eTag
     * @param newEtag the eTag we applied to our local copy but was rejected remotely
     */
    void resourcePatchRejected(String uri, String remoteEtag, String localEtag, String newEtag);
}

package com.ibm.team.integration.lqe.lib.dataset.configurations;

/**
 * Get information about missing artifacts
 */
public interface IMissingArtifactsProvider {

    /**
     * Returns a set of counts of missing, skipped and invalid artifacts identified during
     * processing of Selections
     * Also returns a map of URIs that will be used to display a warning to the user.
     * @return
     */
    ISelectedArtifacts getMissingArtifacts();

}

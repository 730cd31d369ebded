package com.ibm.team.integration.lqe.lib.dataset;

import com.ibm.team.integration.lqe.lib.model.INamedModel;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;

/**
 * IDataset listener.
 */
public interface IDatasetListener
{
	/**
	 * The dataset was (re)opened.
	 */
	void datasetOpened();

	/**
	 * The dataset was closed.
	 */
	void datasetClosed();

	/**
	 * A graph was created or modified.
	 *
	 * @param name the graph name.
	 * @param model the graph model.
	 * @param passAlongData Contains any opaque data should be passed along to the listener.
	 */
	void graphUpdated(String name, INamedModel model, Object passAlongData);

	/**
	 * A graph was deleted.
	 *
	 * @param name the graph name.
	 */
	void graphDeleted(String name);

	/**
	 * A patch update was applied to a graph.
	 *
	 * @param patch the patch update.
	 */
	void graphPatched(final ITrsNamedModel patch);

    /**
     * A patch update was rejected by the underlying data source.
     *
     * @param patch the rejected patch update.
     * @param etag the exception related to the rejection.
     */
	void patchRejected(ITrsNamedModel patch, final String etag);
}

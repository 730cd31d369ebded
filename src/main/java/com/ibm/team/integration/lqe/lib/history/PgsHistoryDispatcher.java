/*
 * Stores each metric result as a named graph in the graph store that the advisor supplies, acting
 * as one destination of a dispatcher. push asks the advisor for the store on every call, so it
 * always uses the advisor's current store. It returns true only when setNamedModel completes, and
 * false for a missing store, a closed dataset or any other provider failure.
 */
package com.ibm.team.integration.lqe.lib.history;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetClosedException;
import com.ibm.team.integration.lqe.lib.history.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.service.IDispatcherDestination;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Load metric results into the persistent graph store.
 */
public class PgsHistoryDispatcher implements IDispatcherDestination<HistoryMetric> {

    private final static Log logger = LogFactory.getLog(PgsHistoryDispatcher.class);

    private final IHistoryAdvisor advisor;

    /**
     * Constructor.
     * 
     * @param advisor
     *            the history advisor provided by the owner of this dispatcher
     *            destination.
     */
    public PgsHistoryDispatcher(IHistoryAdvisor advisor) {
        if (advisor == null) {
            throw new IllegalArgumentException("advisor can not be null"); //$NON-NLS-1$
        }
        this.advisor = advisor;
    }

    @Override
    public boolean push(HistoryMetric metric) {
        IHistoryMetricConfig config = metric.getJobConfig();
        final IGraphStoreProvider gs = advisor.getGraphStoreProvider();
        // With no store, push logs a warning naming the metric config and reports failure without
        // trying to save.
        if (gs == null) {
            logger.warn(MessageFormat.format(Messages
                    .getServerString("PgsHistoryDispatcher.warn.part"), config.getName()) //$NON-NLS-1$
            );
            return false;
        }
        try {
            logger.debug(MessageFormat.format("Saving metric {0} to graph store", metric.getGraphUri())); //$NON-NLS-1$
            gs.setNamedModel(metric.getGraphUri(), metric.getModel());
            return true;
        } catch (DatasetClosedException e) {
            logger.debug("Save failed due to graph store error. Retry later."); //$NON-NLS-1$
            return false;
        } catch (DatasetProviderException e) {
            // The log entry carries the exception's cause, not the provider exception itself.
            logger.error(
                    MessageFormat.format(Messages
                            .getServerString("PgsHistoryDispatcher.err.save"), config.getName()) //$NON-NLS-1$
                    , e.getCause());
            return false;
        }
    }

    @Override
    public String getId() {
        // The destination id is the simple class name, so every instance of this class reports the
        // same id.
        return PgsHistoryDispatcher.class.getSimpleName();
    }

}

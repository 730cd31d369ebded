/*
 * Saves each metric result as a named graph in the dataset named by the storage partition of the
 * metric's execution config. push resolves that dataset through the advisor on every call, waits
 * until it is open, and writes the model under the metric's graph URI. It returns true when the
 * model is written or when no storage partition is configured. It returns false when the dataset
 * is missing, when the wait is interrupted, or when the save fails.
 */
package com.ibm.team.integration.lqe.lib.history;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetClosedException;
import com.ibm.team.integration.lqe.lib.history.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.service.IDispatcherDestination;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Load metric results into the triple data store.
 */
public class TdbHistoryDispatcher implements IDispatcherDestination<HistoryMetric> {

    private final static Log logger = LogFactory.getLog(TdbHistoryDispatcher.class);

    private final IHistoryAdvisor advisor;

    /**
     * Constructor.
     * 
     * @param advisor
     *            the history advisor provided by the owner of this dispatcher
     *            destination.
     */
    public TdbHistoryDispatcher(IHistoryAdvisor advisor) {
        if (advisor == null) {
            throw new IllegalArgumentException("advisor can not be null"); //$NON-NLS-1$
        }
        this.advisor = advisor;
    }

    @Override
    public boolean push(HistoryMetric metric) {
        IHistoryMetricConfig config = metric.getJobConfig();
        final String name = metric.getExecutionConfig().getStoragePartition();
        // A null partition means nothing is stored, yet push returns true, so this case counts as
        // a successful push and not as a failed destination.
        if (name == null) {
            logger.debug("Metric was not saved to a tdb because the history job config did not have storage partition defined."); //$NON-NLS-1$
            return true;
        }
        final IDatasetProvider ds = advisor.getDatasetProvider(name);
        // An unknown partition is logged as a warning with both the metric and partition names,
        // and push reports failure.
        if (ds == null) {
            logger.warn(MessageFormat.format(Messages
                    .getServerString("TdbHistoryDispatcher.warn.part"), config.getName(), name) //$NON-NLS-1$
            );
            return false;
        }
        // Blocks the calling thread, polling every 5 s with no upper limit, until the dataset
        // reports open. An interrupt ends the wait and the push reports failure without saving.
        while (!ds.isOpen()) {
            try {
                logger.trace(MessageFormat.format("Dataset {0} is not open yet, " //$NON-NLS-1$
                        + " waiting to save metric {1}", name, config.getName())); //$NON-NLS-1$
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                return false;
            }
        }
        try {
            logger.debug(MessageFormat.format("Saving metric {0} to tdb {1}", metric.getGraphUri(), name)); //$NON-NLS-1$
            ds.setNamedModel(metric.getGraphUri(), metric.getModel());
            return true;
        } catch (DatasetClosedException e) {
            logger.debug("Save failed due to dataset error. Retry later."); //$NON-NLS-1$
            return false;
        } catch (DatasetProviderException e) {
            // Only the exception's cause is logged, together with the metric and partition names.
            logger.error(MessageFormat.format(Messages
                    .getServerString("TdbHistoryDispatcher.err.save"), config.getName(), name) //$NON-NLS-1$
                    , e.getCause());
            return false;
        }
    }

    @Override
    public String getId() {
        // The destination id is the simple class name, shared by every instance.
        return TdbHistoryDispatcher.class.getSimpleName();
    }

}

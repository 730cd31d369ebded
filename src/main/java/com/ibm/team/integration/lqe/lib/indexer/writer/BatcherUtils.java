/*
 * Shuts down the executor running a Batcher through ThreadUtil.shutdownExecutor under the label
 * "Batcher Executor"; an InterruptedException from that call is logged and not rethrown, so the
 * caller's shutdown continues.
 */
package com.ibm.team.integration.lqe.lib.indexer.writer;

import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BatcherUtils {
	private static final Log _logger = LogFactory.getLog(BatcherUtils.class);


	/**
	 * Shutting-down the given batcher executor.
	 * 
	 * @param batcherExecutor
	 * @param batcherFuture
	 */
	public static void shutdownBatcher(ThreadPoolExecutor batcherExecutor,
			Future<Void> batcherFuture) {
		// With a null executor the method does nothing and raises no error.
		if (batcherExecutor != null) {
			try {
				// gracefully shutdown batcher service
				ThreadUtil.shutdownExecutor(
						batcherExecutor, 2L,
						300L, "Batcher Executor"); //$NON-NLS-1$
			} catch (InterruptedException e) {
				// The interrupt is swallowed here, so callers cannot tell that shutdown was cut
				// short.
				_logger.error(Messages.getServerString("BatcherUtils.error.interrupted"), e);	//$NON-NLS-1$
			}
		}
	}
}

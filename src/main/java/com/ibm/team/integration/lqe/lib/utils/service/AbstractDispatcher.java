/*
 * Keeps a concurrent set of destinations for values of type T, rejecting null on register and
 * unregister, and reports itself available while at least one destination is registered. The
 * nested DeliveryData records, for one target, how many delivery attempts were made and whether
 * any succeeded.
 */
package com.ibm.team.integration.lqe.lib.utils.service;

import com.ibm.team.integration.lqe.lib.utils.nls.Messages;

import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractDispatcher<T> {

	private static final Log _logger = LogFactory.getLog(AbstractDispatcher.class);

	/**
	 * Iterators over this set work on a snapshot, so registration may change while another thread
	 * loops over it.
	 */
	protected final CopyOnWriteArraySet<IDispatcherDestination<T>> destinations;

	public AbstractDispatcher(String name) {
		super();
		this.destinations = new CopyOnWriteArraySet<IDispatcherDestination<T>>();
		if (name == null || name.isEmpty()) { 
			throw new IllegalArgumentException("name must not be null or empty");
		} else {
			_logger.info(Messages.getServerString("MetricsDispatcher.init")); //$NON-NLS-1$
		}
	}

	public void register(final IDispatcherDestination<T> destination) {
		if (destination == null) { 
			throw new IllegalArgumentException("destination must not be null");
		} else {
			this.destinations.add(destination);
		}
	}

	public boolean unregister(final IDispatcherDestination<T> destination) {
		if (destination == null) { 
			throw new IllegalArgumentException("destination must not be null");
		} else {
			return this.destinations.remove(destination);
		}
	}

	public boolean isAvailable() {
		boolean retval = false;
		if (this.destinations.size() > 0) { 
			retval = true;
		}
		return retval;
	}

	static final class DeliveryData {

		private int attempts = 0;
		private boolean delivered = false;

		/**
		 * Every call adds an attempt, and delivered never goes back to false, so attempt(true)
		 * then attempt(false) leaves attempts 2 and delivered true.
		 */
		public void attempt(final boolean success) {

			this.attempts++;
			if (success) {
				this.delivered = true;
			}
		}

		public int getAttempts() {
			return this.attempts;
		}

		public boolean isDelivered() {
			return this.delivered;
		}
	}

}

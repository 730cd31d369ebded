package com.ibm.team.integration.lqe.lib.utils.service;

import com.ibm.team.integration.lqe.lib.utils.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Delivers pushed objects to all registered destinations on a background
 * thread, retrying failed deliveries after a delay.
 *
 * @param <T>
 */
public class AsyncDispatcher<T>
extends AbstractDispatcher<T>
implements IAsynchronousDispatcher<T> {
	
	/**
	 * Payload plus one DeliveryData per destination id, built when the entry is pushed.
	 * Destinations registered later are never tried for this entry, and destinations sharing an id
	 * share one record.
	 */
	private static final Log _logger = LogFactory.getLog(AsyncDispatcher.class);

	private static final class DispatchQueueEntry<T> {

		private final T payload;
		@SuppressWarnings("synthetic-access")
		private final ConcurrentMap<String, DeliveryData> deliveryStatus;

		/**
		 * Constructor.
		 * 
		 * @param payload
		 * @param destinations
		 */
		@SuppressWarnings("synthetic-access")
		private DispatchQueueEntry(final T payload, final Set<IDispatcherDestination<T>> destinations) {
			this.payload = payload;

			this.deliveryStatus = new ConcurrentHashMap<String, DeliveryData>(destinations.size());
			for (final IDispatcherDestination<T> destination : destinations) {
				this.deliveryStatus.put(destination.getId(), new DeliveryData());
			}
		}

	}
	//has our shutdown happened?
	private final AtomicBoolean _shutdown = new AtomicBoolean(false);
	
	/**
	 * Holds at most 1000 entries. Retries are re-offered into this same queue, so retries and new
	 * pushes compete for space.
	 */
	private final ArrayBlockingQueue<DispatchQueueEntry<T>> _queue;
	private final Thread _dispatcherThread;
	
	/* Used for retrying failed deliveries. */
	private final ScheduledThreadPoolExecutor dispatchRetryExecutor = ThreadUtil.createScheduledThreadPoolExecutor("Retry Dispatcher", 1); //$NON-NLS-1$

	/**
	 * Atomic so the setters can change these while the dispatch thread reads them. retryDelay is
	 * in seconds.
	 */
	private final AtomicInteger deliveryAttempts;
	private final AtomicInteger retryDelay;
	
	/**
	 * Constructor.
	 * 
	 */
	public AsyncDispatcher(final String name, final int deliveryAttempts, final int retryDelay) {
		super(name);
		this._queue = new ArrayBlockingQueue<DispatchQueueEntry<T>>(1000, false);

		if (deliveryAttempts <= 0) {
			throw new IllegalArgumentException("deliveryAttempts must be greater than 0");
		} else {
			this.deliveryAttempts = new AtomicInteger(deliveryAttempts);
		}

		if (retryDelay <= 0) {
			throw new IllegalArgumentException("delay must be greater than 0");
		} else {
			this.retryDelay = new AtomicInteger(retryDelay);
		}

		final DispatcherExecution dispatcher = new DispatcherExecution();
		// Started last, so the queue and both limits are already assigned when the loop first
		// reads them.
		this._dispatcherThread = new Thread(dispatcher, new StringBuilder("lqe.").append(name).toString());
		this._dispatcherThread.start();
		_logger.info(Messages.getServerString("MetricsDispatcher.init")); //$NON-NLS-1$
	}
	
	/**
	 * The entry snapshots the destinations registered at this moment. When the queue is full, the
	 * caller blocks for up to two seconds.
	 */
	@Override
	public void push(final T metric) {

		if (isShutdown()) {
			throw new IllegalStateException("This metrics store was previously shutdown. A new instance must be used"); //$NON-NLS-1$
		} else if (metric == null) {
			throw new IllegalArgumentException("metric must not be null");
		} else       
			try {
				/* If the queue is full, the calling thread waits up to two seconds for space. */
				this._queue.offer(new DispatchQueueEntry<T>(metric, destinations), 2, TimeUnit.SECONDS);
			} catch (final InterruptedException e) {
				_logger.error(Messages.getServerString("MetricsDispatcher.error.write"), e); //$NON-NLS-1$
			}
	}

	@Override
	public void register(final IDispatcherDestination<T> destination) {
		if (isShutdown()) {
			throw new IllegalStateException("This metrics dispatcher was previously shutdown. A new instance must be used"); //$NON-NLS-1$
		} else {
			super.register(destination);
		}
	}

	@Override
	public boolean unregister(final IDispatcherDestination<T> destination) {
		if (isShutdown()) {
			throw new IllegalStateException("This metrics dispatcher was previously shutdown. A new instance must be used"); //$NON-NLS-1$
		} else {
			return super.unregister(destination);
		}
	}

	@Override
	public void shutdown() {

		if (!isShutdown()) {
			// The flag ends the dispatch loop's while condition. The loop notices it within one
			// two-second poll, and entries still queued then are not delivered.
			this._shutdown.compareAndSet(false, true);
			if (this._dispatcherThread != null && this._dispatcherThread.isAlive()) {
				try {
					// Unbounded wait, so it lasts as long as the destination pushes for the
					// current entry.
					this._dispatcherThread.join();
				} catch (final InterruptedException e) {
					_logger.error("",e);
				}
			}

			// Shut down only after the dispatch thread has exited, since that thread is the only
			// one that schedules retries.
			if (!this.dispatchRetryExecutor.isShutdown()) {
				try {
					ThreadUtil.shutdownExecutor(this.dispatchRetryExecutor, 10, 60, "Retry Dispatcher"); //$NON-NLS-1$
				} catch (final InterruptedException e) {
					_logger.error("",e);
				}
			}

			_logger.info(Messages.getServerString("MetricsDispatcher.shutdown")); //$NON-NLS-1$
		}
	}

	@Override
	public boolean isShutdown() {
		return this._shutdown.get();
	}

	@Override
	public boolean isAvailable() {
		boolean retval = false;
		if (!isShutdown() && super.isAvailable()) {
			retval = true;
		}
		return retval;
	}

	/**
	 * Used to adjust the number of attempts that will be made to deliver data
	 * to a destination. This change will only take place when the next
	 * destination fails to accept data; at which point the dispatcher will
	 * check to see what the current value of deliveryAttempts is. Any data
	 * object that had less than this many attempts will be re-added to the
	 * queue.
	 * 
	 * @param attempts
	 */
	public void setDeliveryAttempts(final int attempts) {
		this.deliveryAttempts.set(attempts);
	}

	/**
	 * Used to specify the number of seconds to wait before adding data
	 * back to the queue for retry. This value can be changed during processing
	 * and will be used starting with the next failed attempt.
	 * 
	 * @param delay
	 */
	public void setRetryDelay(final int delay) {
		// Read each time a retry is scheduled. Retries already waiting keep their old delay.
		this.retryDelay.set(delay);
	}
	
	private class DispatcherExecution
	implements Runnable {

		@SuppressWarnings("synthetic-access")
		@Override
		public void run() {
			while (!isShutdown()) {
				try {
					// The timeout makes the loop recheck the shutdown flag at least every two
					// seconds while the queue is idle.
					final DispatchQueueEntry<T> entry = AsyncDispatcher.this._queue.poll(2, TimeUnit.SECONDS);
					if (entry != null) {
						for (final IDispatcherDestination<T> destination : AsyncDispatcher.this.destinations) {
							final DeliveryData delData = entry.deliveryStatus.get(destination.getId());
							// only destinations known when the entry was queued and not yet delivered to
							if (delData != null && !delData.isDelivered()) {
								try
								{
									// A false return counts as a failed attempt, and so does any
									// Throwable in the catch below.
									delData.attempt(destination.push(entry.payload));
								}
								catch(final Throwable th)
								{
									_logger.error(MessageFormat.format(Messages.getServerString("MetricsDispatcher.error.write.skip"), entry.payload.toString(), destination.toString())); //$NON-NLS-1$
									_logger.debug(th);
									delData.attempt(false);
								}
							}
						}

						boolean requeue = false;

						// Requeue when any undelivered destination is still under the current
						// limit. With a limit of 3, a destination that always fails is tried on
						// the first pass and on two retries, and then the entry is dropped.
						for (final Map.Entry<String, DeliveryData> destStatus : entry.deliveryStatus.entrySet()) {
							final DeliveryData data = destStatus.getValue();

							if (!data.isDelivered()) {
								if (data.getAttempts() < AsyncDispatcher.this.deliveryAttempts.get()) {
									requeue = true;
									break;
								}
							}
						}

						// The delay runs on the retry executor, so this thread is not blocked. The
						// entry keeps its DeliveryData, so destinations already delivered to are
						// skipped on the retry.
						if (requeue) {
							final DispatchQueueEntry<T> queueEntry = entry;
							AsyncDispatcher.this.dispatchRetryExecutor.schedule(new Runnable() {

								@SuppressWarnings("synthetic-access")
								@Override
								public void run() {
									try {
										AsyncDispatcher.this._queue.offer(queueEntry, 2, TimeUnit.SECONDS);
									} catch (final InterruptedException e) {
										_logger.error(Messages.getServerString("MetricsDispatcher.error.offer"), e); //$NON-NLS-1$
									}
								}
							}, AsyncDispatcher.this.retryDelay.get(), TimeUnit.SECONDS);
						}
					}
				} catch (final InterruptedException e) {
					_logger.error(Messages.getServerString("MetricsDispatcher.error.poll"), e); //$NON-NLS-1$
				}
			}
			_logger.debug("Metrics dispatcher thread exited"); //$NON-NLS-1$
		}
	}

}

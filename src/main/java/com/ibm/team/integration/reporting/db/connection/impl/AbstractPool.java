package com.ibm.team.integration.reporting.db.connection.impl;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 
 * This is an abstract class that helps the recycling of DB Connection wrappers.
 * 
 */
public abstract class AbstractPool<E> {
	/**
	 * Max time to wait in the pool for a connection.
	 */
	private int                                             fMaxWait         = 30000;
	
	/**
	 * Max number of allowed connections.
	 */
	private int                                             fMaxEntries      = 128;
	
	private String                                          poolName;
	
	private boolean                                         enablePoolTraces = false;
	
	// Values used for logging
	private int                                             attempts;
	private int                                             immediate;
	private int                                             wait;
	private int                                             expire;
	private int                                             oops;
	private int                                             interrupt;
	
	private final static String                             ATTEMPT          = "Attempt = ";
	private final static String                             IMMEDIATE        = "; Immediate = ";
	private final static String                             WAIT             = "; Wait = ";
	private final static String                             EXPIRE           = "; Expire = ";

	private final static String                             OOPS             = "; Oops = ";
	private final static String                             INTERRUPT        = "; Interrupt = ";

	final static Boolean                                    useFairQueueAccess = true; /* maintain a fair queue, rather than starving old connections until they die */

	/**
	 * Queue is used to store the connections.
	 */
	private final ArrayBlockingQueue<E> pool             ;

	/**
	 * Map is used to store all of the connections currently allocated. This is useful if we need to abort them when the database shuts down
	 */
	private final Map<E, AllocatedPoolEntry<E>> currentlyAllocated;


	
	
	/**
	 * Default constructor.
	 */
	public AbstractPool() {
		// Zero means "use the default": 128 entries and a 30000 ms wait.
		this(0, 0, null);
	}

	/**
	 * Constructor - parameterized
	 */
	public AbstractPool(final int maxEntries, final int maxWaitMs,
			final String poolName) {

		// Zero or negative arguments keep the defaults, so the queue never gets zero capacity.
		if (maxEntries > 0)
			fMaxEntries = maxEntries;

		if (maxWaitMs > 0)
			fMaxWait = maxWaitMs;

		this.poolName = poolName;

		// The idle queue has the same capacity as the allocation limit. Fair access hands released
		// entries to waiting threads in arrival order.
		pool = new ArrayBlockingQueue<E>(fMaxEntries, useFairQueueAccess);

		// The entry count is only an initial capacity for the map, not a limit.
		currentlyAllocated = new ConcurrentHashMap<E, AllocatedPoolEntry<E>>(
				fMaxEntries);

	}

	public void setEnablePoolTraces(boolean enablePoolTraces) {
		this.enablePoolTraces = enablePoolTraces;
	}

	/**
	 * 
	 * This method is in charge of creating the underlying physical connections to the database.
	 * 
	 */
	protected abstract E createEntry() throws DbAccessException;

	/**
	 * Try and get a connection out of the pool - if none are available we'll create a new one. If we can't then we'll wait for a connection to be
	 * returned.
	 * 
	 */
	protected final E getEntry() throws DbAccessException {
		E entry;
		// These counters only feed getConnectionPoolStats.
		attempts++;

		/**
		 * First try and get a connection if one has been allocated
		 */
		entry = pool.poll();

		if (entry != null) {
			immediate++;
			// tuck it away
			final AllocatedPoolEntry<E> ape = new AllocatedPoolEntry<E>(entry,
					Thread.currentThread(), enablePoolTraces);
			// Every handed-out entry is recorded with its borrowing thread, so release, discard
			// and the tracking report can find it.
			currentlyAllocated.put(entry, ape);
			return entry;
		} 
		
		/**
		 * See if we can make another one - only do this if we have not reached the max limit.
		 * 
		 */
		synchronized(currentlyAllocated) {
			int ca = currentlyAllocated.size();
			// The limit counts only checked-out entries; idle entries in the queue are not
			// included.
			if ( ca < fMaxEntries ) {
				immediate++;
				entry = createEntry();
				// If createEntry yields null, fall through and wait for a released entry.
				if ( entry != null ) {
					final AllocatedPoolEntry<E> ape = new AllocatedPoolEntry<E>(entry,
							Thread.currentThread(), enablePoolTraces);
					currentlyAllocated.put(entry, ape);
					return entry;
				}
			} 
		}
		
		/**
		 * All the connections are in use - let's block until we can get one.
		 */
		try {
			// Block up to fMaxWait ms (30000 by default) for another thread to release an entry.
			entry = pool.poll(fMaxWait, TimeUnit.MILLISECONDS);

			if (entry != null) {
				wait++;
				final AllocatedPoolEntry<E> ape = new AllocatedPoolEntry<E>(
						entry, Thread.currentThread(), enablePoolTraces);
				currentlyAllocated.put(entry, ape);
				return entry;
			} 
			expire++;
			// A timeout returns null rather than throwing, so callers must check for null.
			return null;
			
		} catch (InterruptedException e) {
			interrupt++;
			// An interrupt while waiting becomes a DbAccessException, with the
			// InterruptedException as its cause.
			throw new DbAccessException(
					"Connection pool wait was interrupted.", e);
		}
	}

	/**
	 * This method returns the provided connection to the pool of available connections.
	 * 
	 */
	protected final void releaseEntry(E entry) {

		if (entry == null) {
			return;
		}

		// Only entries recorded as allocated go back to the queue. Releasing twice, or releasing a
		// discarded entry, therefore adds no duplicate.
		final boolean wasAllocated = currentlyAllocated.remove(entry) != null;

		if (wasAllocated) {
			boolean accepted =  pool.offer(entry);
			// When the queue is full, the entry goes to flushEntry instead of being kept, and is
			// counted as oops.
			if (!accepted) {
				oops++;
				flushEntry(entry);
			}
		}

	}

	/**
	 * Removes the provided entry from the allocated entries without returning it to the pool.
	 */
	protected final void discardEntry(E entry) {

		if (entry == null) {
			return;
		}

		// Removing the entry frees a slot for createEntry; the entry itself is neither closed nor
		// queued here.
		currentlyAllocated.remove(entry);
	}

	/**
	 * This method flushes (closes) all of the entries in the pool.
	 * 
	 */

	public final int flushAll() {
		int numEntries = 0;
		
		// Only idle entries are flushed. Checked-out entries are untouched and are queued again
		// when released. The return value is the idle count before draining.
		synchronized (pool) {

			numEntries =  pool.size();
			
			E entry;
			while ((entry = pool.poll()) != null) {
				flushEntry(entry);
			}
			
			return numEntries;
		} 
	}

	public String getPoolTrackingReport() {
		// Lists only checked-out entries; stack traces appear only if traces were enabled when the
		// entry was handed out.
		synchronized (pool) {
			StringBuilder sb = new StringBuilder();
			sb.append("GetPoolStackTraces:  Pool contains "
					+ currentlyAllocated.size() + " currently allocated entries.");

			int i = 1;
			for ( AllocatedPoolEntry<E> ape : currentlyAllocated.values()) {
				sb.append("\nGetEntry item " + (i++) + " - "
						+ ape.getEntry().toString() + ":");
				sb.append("\nThread: " + ape.getThreadName());
				for (StackTraceElement ste : ape.getStackTrace()) {
					sb.append("\n\tat " + ste);
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Wrapping the release method - allowing for further flushing
	 */
	protected void flushEntry(final E entry) {
	}

	/**
	 * Function applied to the entries of the pool.
	 */
	public static interface VoidFunction<E> {

		/**
		 * Applies the function to the given entry.
		 */
		public void value(final E entry) throws DbAccessException;
	}
		
	public int getMaxWaitMilliseconds() {
		return fMaxWait;
	}

	public int getMaxPoolSize() {
		return fMaxEntries;
	}
	
	public int getAllocatedCount() {
		return currentlyAllocated.size();
	}
	
	public int getCurrentPoolSize() {
		return pool.size();
	}

	public String getPoolName() {
		return poolName;
	}
	
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getConnectionPoolStats() {
		StringBuffer b = new StringBuffer(128);
		synchronized (this) {
			b.append(ATTEMPT);
			b.append(attempts);
			b.append(IMMEDIATE);
			b.append(immediate);
			b.append(WAIT);
			b.append(wait);
			b.append(EXPIRE);
			b.append(expire);
			b.append(OOPS);
			b.append(oops);
			b.append(INTERRUPT);
			b.append(interrupt);
		}
		return b.toString();
	}

	/**
	 * Allow other operations to be run on the pool entries. Used to perform the cleaning of a connection in the wrapper class
	 * 
	 * @throws DbAccessException
	 */
	public void apply(VoidFunction<E> aFunction) throws DbAccessException {

		// Visits only idle queued entries. An exception from the function stops the loop and
		// leaves the remaining entries unvisited.
		synchronized (pool) {

			// Attempt to work on all the currently queued connections
			Iterator<E> it = pool.iterator();
			while (it.hasNext()) {
				aFunction.value(it.next());
			}

		}
	}
}

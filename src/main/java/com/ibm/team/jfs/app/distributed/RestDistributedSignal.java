package com.ibm.team.jfs.app.distributed;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A REST implementation of distributed signal with global "read/write" semantics.  Global read/write behaviour means
 * that a trigger will eventually be seen by a waitFor call on any node using this class with the same appId and mapName. 
 */
public class RestDistributedSignal extends RestDistributedValue<Long> implements IDistributedSignal<DistributedOperationException> {

    static final Log LOG = LogFactory.getLog(RestDistributedSignal.class);
    
    public static final String SIGNAL = "signal"; //$NON-NLS-1$
    
    private AtomicReference<Long> lastSeen;                         // the last value seen by this signal on this node
    private AtomicReference<List<CountDownLatch>> watchers;		    // the collection of currently active watchers
    private boolean activated = false;
    
    /*
     * the sleep interval between polling the value of the map when using waitFor to ensure
     * that the signal is globally seen eventually on each node
     */
    private static final String WAIT_FOR_POLL_TIME_PROPERTY_NAME = "com.ibm.team.jfs.app.distributed.RestDistributedSignal.waitForPollTime"; //$NON-NLS-1$
    private static final long DEFAULT_WAIT_FOR_POLL_TIME = 250; // 250 milliseconds
    private static long WAIT_FOR_POLL_TIME;
    
    static {
    	String waitForPollTimeProperty = System.getProperty(WAIT_FOR_POLL_TIME_PROPERTY_NAME);
    	if (waitForPollTimeProperty == null){
    		WAIT_FOR_POLL_TIME = DEFAULT_WAIT_FOR_POLL_TIME;
    	} else {
    		LOG.info(WAIT_FOR_POLL_TIME_PROPERTY_NAME + " = " + waitForPollTimeProperty); //$NON-NLS-1$
    		long parsed;
    		try {
    			// A non-numeric property falls back to the 250 ms default, though the raw string
    			// was already logged above.
    			parsed = Long.parseLong(waitForPollTimeProperty);
    		} catch (NumberFormatException e){
    			parsed = DEFAULT_WAIT_FOR_POLL_TIME;
    		}
    		WAIT_FOR_POLL_TIME = parsed;
    	}
    }
    
	/**
	 * Constructs a new distributed signal. Users should not use this -- it should
	 * be obtained from an <code>IDistributedDataService</code> implementation.
	 * 
	 * @param restService an IDistributedRestClientService instance for making
	 * REST calls
	 * @param dataService an IDistributedDataService instance used to acquire IDistributedMap's
	 * @param appId the application domain id
	 * @param signalId the signal id
	 */
	public RestDistributedSignal(IDistributedRestClientService restService,
			IDistributedDataService dataService, String appId, String signalId) 
					throws DistributedOperationException {
		
		super(restService, dataService, appId, signalId, new LongValueSerializer());
		lastSeen = new AtomicReference<Long>(null);
        watchers = new AtomicReference<List<CountDownLatch>>(null);
	}
	
	@Override
	public void trigger() throws DistributedOperationException {
        // read latest value, increment it and store it
        Long latest = get();
        // The first trigger on an empty map stores 0 and each later one adds one, so 4 becomes 5.
        // The value only moves forward, which is why waiters test for "greater than".
        Long newLatest = (latest == null) ? 0 : latest + 1;
        // If another writer changes the value between the get and this call, the set fails and is
        // only logged, not retried.
        boolean updated = compareAndSet(latest, newLatest);
        if (LOG.isDebugEnabled()) {
        	LOG.debug(MessageFormat.format("{0}.trigger() {1} to new latest of {2}", getFullyQualifiedMapId(), updated ? "updated" : "did not update", newLatest)); //$NON-NLS-1$ //$NON-NLS-2$
        }
	}

	/**
	 * Updates the last seen value stored in <code>lastSeen</code> field with the supplied value,
	 * <code>newValue</code>, if appropriate. The supplied value is appropriate if it is higher than 
	 * current value in <code>lastSeen</code>, or <code>lastSeen</code> is undefined.
	 * 
	 * @param newValue the new value to be updated
	 */
	private void updateLatestSeen(Long newValue) {
        boolean updated = false;
        do {
            if (Thread.currentThread().isInterrupted()) {
            	// if the current thread was interrupted, avoid getting into an infinite loop due to the CAS failing
            	//   and return without setting the latest
                return;
            }
            /*
             * We want this update to be Atomic as multiple threads could be waiting on this signal
             */
            Long lastValue = lastSeen.get();
            // Only ever moves lastSeen forward, so a thread reporting an older value cannot rewind
            // it.
            if (lastValue == null || lastValue.compareTo(newValue) < 0) {
                // Fails if another thread changed lastSeen since the read. The loop then re-reads
                // and compares again.
                updated = lastSeen.compareAndSet(lastValue, newValue);
            } else {
            	// the local last seen value was higher so just exit
            	return;
            }
        } while (!updated);
        
	}
	
	/**
	 * Causes the current thread to wait until the value in the global map is 
	 * greater than <code>prevLatest</code>, unless the thread is interrupted, or a specified waiting time elapses.
	 * A timeout value of less than zero refers to infinity.
	 * 
	 * @param prevLatest the previous latest value seen by the caller
	 * @param timeout the maximum time to wait in milliseconds
	 * 
	 * @return the new value seen on the signal or <code>null</code> if the timeout expired and the signal was not triggered
	 * 
	 * @throws InterruptedException if the current thread is interrupted or the signal is not activated.
	 * @throws DistributedOperationException if a distributed operation fails.
	 */
	private Long internalWaitFor(Long prevLatest, long timeout) throws DistributedOperationException, InterruptedException {
        long stopAt = System.currentTimeMillis() + timeout;
        // Deactivation also ends the loop, and the caller then sees an InterruptedException rather
        // than a null timeout result.
        while (!Thread.currentThread().isInterrupted() && isActivated()) {
        	Long latest = get();
        	if (latest!= null) {
                // A null prevLatest means this node has recorded nothing yet, so even the 0 from a
                // first trigger counts as new. The log shows -1 for it.
                if (prevLatest == null) {
                	// there was no previous value seen so any value is fine
                	if (LOG.isDebugEnabled()) {
                		LOG.debug(MessageFormat.format("{0}.internalWaitFor({1},{2}) = {3}", getFullyQualifiedMapId(), Integer.valueOf(-1), Long.valueOf(timeout), latest)); //$NON-NLS-1$ //$NON-NLS-2$
                	}
                    return latest;
                }
                if (latest.compareTo(prevLatest) > 0) {
                	// the current value of the signal has incremented
                	if (LOG.isDebugEnabled()) {
                		LOG.debug(MessageFormat.format("{0}.internalWaitFor({1},{2}) = {3}", getFullyQualifiedMapId(), prevLatest, Long.valueOf(timeout), latest)); //$NON-NLS-1$ //$NON-NLS-2$
                	}
                    return latest;
                }
            }
        	// wait for the default poll time or less if there is a timeout set
        	long wait = WAIT_FOR_POLL_TIME;
        	if (timeout >= 0) {
        		long timeLeft = stopAt - System.currentTimeMillis();
        		if (timeLeft <= 0) {
        			if (LOG.isDebugEnabled()) {
        				LOG.debug(MessageFormat.format("{0}.internalWaitFor({1},{2}) = {3} (timed out)", getFullyQualifiedMapId(), prevLatest, Long.valueOf(timeout), null)); //$NON-NLS-1$ //$NON-NLS-2$
        			}
        			return null;
        		}
        		// With 100 ms left and a 250 ms poll time, this sleeps 100 ms so the last poll
        		// lands near the deadline instead of past it.
        		wait = Math.min(timeLeft, wait);
        	}
            // If interrupted while sleeping, Thread.sleep throws InterruptedException and clears
            // the interrupt flag.
            Thread.sleep(wait);
        }
        throw new InterruptedException();		
	}
	
	@Override
	public void waitFor() throws DistributedOperationException,
			InterruptedException {
		this.waitFor(-1);
	}

	@Override
	public void waitFor(long timeout) throws DistributedOperationException,
		InterruptedException {
        // The wait returns once the global value exceeds what this node last recorded, and waiters
        // on this node share that record.
        Long prevLatest = lastSeen.get();
        Long newLatest = internalWaitFor(prevLatest, timeout);
        if (newLatest != null) {
            updateLatestSeen(newLatest);
        }
	}

	@Override
	public void watch(final CountDownLatch latch) throws DistributedOperationException {
        if (latch == null) {
            throw new IllegalArgumentException("The latch argument cannot be null"); //$NON-NLS-1$
        }
        // Captured before registering, so a trigger that lands before the watcher thread starts
        // still counts as newer.
        final Long prevLatest = lastSeen.get();
        List<CountDownLatch> oldSet, newSet;
        do {
            oldSet = watchers.get();
            if (oldSet == null) {
                // The list is never mutated in place: each change builds a new list and swaps it
                // in with compareAndSet.
                newSet = Collections.singletonList(latch);
            } else {
                newSet = new ArrayList<CountDownLatch>(oldSet);
                newSet.add(latch);
            }
        } while (!watchers.compareAndSet(oldSet, newSet));
        // Only the call that found no list starts a thread. Later latches join that list and are
        // released by the same thread.
        if (oldSet == null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits with no time limit. It ends only on a newer value, on interrupt,
                        // on deactivation or on a failed get; the last three are logged below.
                        Long newLatest = internalWaitFor(prevLatest, -1);
                        if (newLatest != null) {
                            updateLatestSeen(newLatest);
                        }
                    } catch (Exception e) {
                        LOG.warn("CRJZS0198W An error occurred while waiting for a distributed signal.", e); //$NON-NLS-1$
                    } finally {
                        // Takes every registered latch and resets the list in one step, so the
                        // next watch call starts a fresh thread; the waiters are woken however the
                        // wait ended.
                        List<CountDownLatch> latches = watchers.getAndSet(null);
                        for (CountDownLatch latch : latches) {
                            latch.countDown();
                        }
                    }
                }
            }, MessageFormat.format("Distributed signal watcher for {0}", getFullyQualifiedMapId())); //$NON-NLS-1$
            // Daemon, so a pending watcher does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
	}

	@Override
	public void unwatch(CountDownLatch latch) throws DistributedOperationException {
        if (latch == null) {
            throw new IllegalArgumentException("The latch argument cannot be null"); //$NON-NLS-1$
        }
        List<CountDownLatch> oldSet, newSet;
        do {
            oldSet = watchers.get();
            // No watcher thread is pending, so there is nothing to remove.
            if (oldSet == null)
                return;
            newSet = new ArrayList<CountDownLatch>(oldSet);
            newSet.remove(latch);
        } while (!watchers.compareAndSet(oldSet, newSet));
	}

	@Override
	public void activate() throws DistributedOperationException {
		activated = true;
	}

	@Override
	public void deactivate() throws DistributedOperationException {
        destroy();
        activated = false;
	}

	@Override
	public boolean isActivated() {
		return activated;
	}
}

/*
 * Keeps a per-thread registry of TransactionListener objects and passes transaction timings to
 * them. Callers register and remove listeners by thread id, and reportTransaction looks up that
 * id's list and calls notifyTransaction on each listener with the reported time. The registry is
 * one static map shared by all threads.
 */
package com.ibm.team.integration.lqe.lib.jdbc;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JDBCTracker {
    private static final Log logger = LogFactory.getLog(JDBCTracker.class.getName());
    public static void removalAllListeners() {
        listeners.clear();
    }

    /**
     * Keyed by boxed thread id; each value is a synchronized LinkedList made on the first
     * registration for that id and kept even after it becomes empty.
     */
    private static Map<Long, List<TransactionListener>> listeners = new ConcurrentHashMap<Long, List<TransactionListener>>();
	
    public static void addListener(long threadId, TransactionListener listener)  {
        if(threadId<=0){
            throw new IllegalArgumentException("threadId must be greater then zero");
        }
        if(listener==null){
            throw new IllegalArgumentException("listener must not be null");
        }
        Long id=Long.valueOf(threadId);
        List<TransactionListener> listenersPerThread = listeners.get(id);
        if (listenersPerThread!=null) {
            // list already exists, so add listener to this one
            listenersPerThread.add(listener);
        } else {
            // no listener yet for this thread
            synchronized (id) {
                // check if another thread has created a list in the meantime
                listenersPerThread = listeners.get(id);
                // Re-check under the lock: two callers may both have found no list, and without
                // this the second put would replace the first list and lose its listener.
                if(listenersPerThread!=null) {
                    listenersPerThread.add(listener);
                } else {
                    listenersPerThread=Collections.synchronizedList(new LinkedList<TransactionListener>());
                    listeners.put(id, listenersPerThread);
                    listenersPerThread.add(listener);
                }
            }
        }
    }

    public static void removeListener(long threadId, TransactionListener listener) {
        if(threadId<=0){
            throw new IllegalArgumentException("threadId must be greater then zero");
        }
        if(listener==null){
            throw new IllegalArgumentException("listener must not be null");
        }
        // The long is autoboxed to a Long, so the lookup matches the keys stored by addListener;
        // an unknown id or an absent listener changes nothing.
        List<TransactionListener> listenersPerThread = listeners.get(threadId);
        if (listenersPerThread!=null) { 
            // list already exists
            listenersPerThread.remove(listener);
        }
        return;
    }
    static void reportTransaction(long threadId, long executionTimeInMS) {
        logger.debug(MessageFormat.format("Reporting transaction with time {0} for thread with id {1}.",executionTimeInMS,threadId));
        List<TransactionListener> listenersPerThread = listeners.get(threadId);
        if (listenersPerThread==null) {
            return;
        }
        // Listeners are called in registration order on the reporting thread; one that throws
        // stops the rest from being notified.
        Iterator<TransactionListener> iter = listenersPerThread.iterator();
        TransactionListener currentListener=null;
        while (iter.hasNext()) {
            currentListener = iter.next();
            currentListener.notifyTransaction(executionTimeInMS);
        }
        return;
    }
}

package com.ibm.team.integration.lqe.lib.trsparser;

import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Access to a TRS change log. Results may end in the sentinels ChangeLogEntry.EMPTY_LOG_ENTRY or
 * RESET_LAST_PROCESSED_TO_CUTOFF. Both carry the rdf:nil identifier and so are equal under
 * equals(). Callers must match them by reference or by order (-1 versus -13). Only the variants
 * taking lastProcessed declare TruncatedChangeLogException and RollbackDetectedException. Callers
 * of the other methods need not handle those two.
 */
public interface IChangeLogHandle {
    /**
     * Returns a list of entries that are newer compared to the {@code lastProcessed}
     * entry. This is similar {@link #getAllChangeEntries(ChangeLogEntry, IRetryOnErrorAdvisor, AtomicLong)} but 
     * this method will stop fetching change entries once an entry older than the {@link lastProcessed} 
     * entry is found.
     * <p />
     * In a case that the change log was truncated and a rollback was detected this method will 
     * throw the corresponding exceptions ({@link TruncatedChangeLogException}, {@link RollbackDetectedException}).
     * This is done for optimization, once a problem is detected fetching can stop and execution can continue.
     * 
     * @param lastProcessed the last processed change (excluding it from the returned list)
     * @param advisor the non-null advisor to use for (re)trying to fetch this node
     * @param bytesDownloaded the non-null counter to add to count the size (in bytes) of the entries that are downloaded
     * @return a list of all change log entries for this resource that are more recent than the
     *             supplied {@code lastProcessed} change entry. If the {@code lastProcessed} change entry 
     *             is null all entries will be returned (equivalent to calling {@link #getAllChangeEntries(ChangeLogEntry, IRetryOnErrorAdvisor)}). 
     *             If this resource has no changes then either
     *             {@link ChangeLogEntry#RESET_LAST_PROCESSED_TO_CUTOFF} or {@link ChangeLogEntry#EMPTY_LOG_ENTRY}
     *             can be returned.
     * @throws TaskAbortedException if the task associated with this node/advisor is aborted
     * @throws FetchException if there is a problem retrieving the change entries
     * @throws InvalidTRSException If an invalid TRS/ITRS is detected (any part of it)
     * @throws InterruptedException if the thread fetching the entries is interrupted 
     * @throws IOException If there is an IO error
     * @throws RollbackDetectedException if a rollback is detected during fetching of the change log entries
     * @throws TruncatedChangeLogException if the change log is truncated during fetching of the change log entries
     */
    LinkedList<ChangeLogEntry> getChangeEntries(ChangeLogEntry lastProcessed,
            IRetryOnErrorAdvisor advisor, 
            AtomicLong bytesDownloaded, Logger logger) throws TaskAbortedException,
            FetchException, InvalidTRSException, InterruptedException,
            IOException, RollbackDetectedException, TruncatedChangeLogException;

    /**
     * Returns a list of entries that are newer compared to the {@code lastProcessed}
     * entry, up to and including the cutoff entry and event. This is similar {@link #getAllChangeEntries(ChangeLogEntry, IRetryOnErrorAdvisor, AtomicLong)} but 
     * this method will stop fetching change entries once an entry older than the {@link lastProcessed} 
     * entry is found. The supplied {@link cutoffEvent} will be used to determine the termination
     * of fetching.
     * <p />
     * In a case that the change log was truncated and a rollback was detected this method will 
     * throw the corresponding exceptions ({@link TruncatedChangeLogException}, {@link RollbackDetectedException}).
     * This is done for optimization, once a problem is detected fetching can stop and execution can continue.
     * 
     * @param lastProcessed the last processed change (excluding it from the returned list)
     * @param advisor the non-null advisor to use for (re)trying to fetch this node
     * @param bytesDownloaded the non-null counter to add to count the size (in bytes) of the entries that are downloaded
     * @return a list of all change log entries for this resource that are more recent than the
     *             supplied {@code lastProcessed} change entry. If the {@code lastProcessed} change entry 
     *             is null all entries will be returned (equivalent to calling {@link #getAllChangeEntries(ChangeLogEntry, IRetryOnErrorAdvisor)}). 
     *             If this resource has no changes then either
     *             {@link ChangeLogEntry#RESET_LAST_PROCESSED_TO_CUTOFF} or {@link ChangeLogEntry#EMPTY_LOG_ENTRY}
     *             can be returned.
     * @throws TaskAbortedException if the task associated with this node/advisor is aborted
     * @throws FetchException if there is a problem retrieving the change entries
     * @throws InvalidTRSException If an invalid TRS/ITRS is detected (any part of it)
     * @throws InterruptedException if the thread fetching the entries is interrupted 
     * @throws IOException If there is an IO error
     * @throws RollbackDetectedException if a rollback is detected during fetching of the change log entries
     * @throws TruncatedChangeLogException if the change log is truncated during fetching of the change log entries
     */
    LinkedList<ChangeLogEntry> getChangeEntries(ChangeLogEntry lastProcessed,
            IRetryOnErrorAdvisor advisor,
            AtomicLong bytesDownloaded, 
            Logger logger,
            ChangeLogEntry startFrom, String cutoffEvent) throws TaskAbortedException,
            FetchException, InvalidTRSException, InterruptedException,
            IOException, RollbackDetectedException, TruncatedChangeLogException;

    /**
     * Takes a cutoff event identifier, such as the value from IBaseHandle.getCutoffEvent. That
     * value can be null or empty, so check it before calling. Unlike getChangeEntries, this method
     * declares no truncation or rollback exception.
     */
    ChangeLogEntry findChangeLogEntryForCutoffEvent(String cutoffEvent,
            IRetryOnErrorAdvisor advisor) throws TaskAbortedException,
            FetchException, InvalidTRSException, InterruptedException,
            IOException;

    /**
     * Returns nothing and takes an ITaskController in addition to the advisor, so aborting the
     * task surfaces as TaskAbortedException. It declares neither InvalidTRSException nor the
     * truncation and rollback exceptions.
     */
    void downloadAllChangeLogs(ITaskController controller, IRetryOnErrorAdvisor advisor) throws TaskAbortedException, InterruptedException, FetchException, IOException;

    /**
     * Returns a list of all entries that are newer compared to the {@code lastProcessed}
     * entry. This is similar {@link #getChangeEntries(ChangeLogEntry, IRetryOnErrorAdvisor, AtomicLong)} but 
     * this method <em>will fetch all the pages</em> until there are no more pages 
     * of change log events. As such, this method will <em>NOT</em> check for the cut-off event
     * to stop midway this method will <em>never</em> throw the following exceptions: 
     * {@link TruncatedChangeLogException}, {@link RollbackDetectedException}.
     * 
     * @param lastProcessed the last processed change (excluding it from the returned list)
     * @param advisor the non-null advisor to use for (re)trying to fetch this node
     * @param bytesDownloaded the non-null counter to add to count the size (in bytes) of the entries that are downloaded
     * @return a list of all change log entries for this resource that are more recent than the
     *             supplied {@code lastProcessed} change entry. If the {@code lastProcessed} change entry 
     *             is null all entries will be returned. 
     * @throws TaskAbortedException if the task associated with this node/advisor is aborted
     * @throws FetchException if there is a problem retrieving the change entries
     * @throws InvalidTRSException If an invalid TRS/ITRS is detected (any part of it)
     * @throws InterruptedException if the thread fetching the entries is interrupted 
     * @throws IOException If there is an IO error
     * @throws RollbackDetectedException if a rollback is detected during fetching of the change log entries
     * @throws TruncatedChangeLogException if the change log is truncated during fetching of the change log entries
     */
    LinkedList<ChangeLogEntry> getAllChangeEntries(ChangeLogEntry lastProcessed,
            IRetryOnErrorAdvisor advisor, 
            AtomicLong bytesDownloaded) throws TaskAbortedException,
            FetchException, InvalidTRSException, InterruptedException,
            IOException, RollbackDetectedException, TruncatedChangeLogException;

}

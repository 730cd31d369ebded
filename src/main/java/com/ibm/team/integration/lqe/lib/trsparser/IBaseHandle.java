package com.ibm.team.integration.lqe.lib.trsparser;

import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 *
 * Provides a way to iterate over the list of members of
 * a Base. 
 * <p>
 * The fetching of data is done in small chunks, which
 * allows a single {@link Base} to refer to a large number
 * of members without blowing up the memory of the parser.
 * 
 */
public interface IBaseHandle {
    
    /**
     * Gets the URLs of the members of this particular page.
     * <P>
     * If there are more pages, {@link #hasNextPage()} will return true.
     * Calling this method again will cause the next page of 
     * member URIs to be fetched. This process will continue until
     * {@link #hasNextPage()} returns false.
     * <P>
     * Each invocation of this method will return a
     * list with the members of the next page of this Base.
     * 
     * @param advisor the retry on error advisor that should be used to fetch this data
     * @return a list of Resource URIs for the members of the page of this Base
     * @throws FetchException if a problem in HTTP fetching or Jena parsing occurs
     * @throws IOException if the model for the member list can't be read
     * @throws InvalidTRSException if the TRS is somehow invalid
     * @throws InterruptedException if the thread fetching the page is interrupted
     * @throws TaskAbortedException if the task is aborted
     */
    Set<String> getMembers(IRetryOnErrorAdvisor advisor) 
                throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException;

    
    /**
     * Gets the URLs of the members of this particular page.
     * <P>
     * If there are more pages, {@link #hasNextPage()} will return true.
     * Calling this method again will cause the next page of 
     * member URIs to be fetched. This process will continue until
     * {@link #hasNextPage()} returns false.
     * <P>
     * Each invocation of this method will return a
     * list with the members of the next page of this Base.
     * 
     * @param advisor the retry on error advisor that should be used to fetch this data
     * @return a map of Resource URIs and their etags for the members of the page of this Base
     * @throws FetchException if a problem in HTTP fetching or Jena parsing occurs
     * @throws IOException if the model for the member list can't be read
     * @throws InvalidTRSException if the TRS is somehow invalid
     * @throws InterruptedException if the thread fetching the page is interrupted
     * @throws TaskAbortedException if the task is aborted
     */
    Map<String, String> getMembersWithEtags(IRetryOnErrorAdvisor advisor) 
                throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException;    
    
    /**
     * Indicates whether this page contains 
     * a reference to a "Next Page".
     * 
     * @return true, of the ldp:nextPage header was
     * found. False otherwise.
     */
    boolean hasNextPage();

    /**
     * Gets the ID of the last changeEntry contained
     * in the base members.
     * <P>
     * This value is null until all members of the 
     * base have been fetched ({@link #hasNextPage()} 
     * returns false).
     * 
     * The execution engine SHOULD NOT assume
     * the presence of this value and SHOULD
     * always check if its value is null or empty.
     * 
     * @return a URI of a changeEntry contained in the
     * base members or null if no such value was found in
     * the base members.
     */
    public String getCutoffEvent(IRetryOnErrorAdvisor advisor) throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException;
    
    
}

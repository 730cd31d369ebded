/*
 * Fetches a TRS root document once, reads its rdf:type to pick the TRS version, and builds a
 * TRS_1_0 or TRS_2_0 object around the root resource it already fetched. The three public entry
 * points all lead to the private create. They differ only in whether extra headers are sent and in
 * the shouldThrowException flag: true for both create overloads, false for createForDownload. The
 * HttpClient given at construction is used for the root fetch and is handed to every TRS object
 * the factory builds.
 */
package com.ibm.team.integration.lqe.lib.trsparser;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.httpclient.IResponseDelegate;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.trsparser.nls.Messages;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;

/**
 * TRS용 instance를 제조해서 리턴해주는 Factory class
 * <p>
 * TRS_1_0 or TRS_2_0 return 됨
 *
 */
public class TRSFactory
{
    /**
     * Used for the root request and passed unchanged into each TRS object, so all of them share
     * one client.
     */
    private final HttpClient _httpClient;

    /**
     * TRSFactory 생성자
     * <p>
     * @param httpClient TRS Client
     */
    public TRSFactory(final HttpClient httpClient)
    {
        this._httpClient = httpClient;
    }

    /**
     * Delegates with headersToAdd set to null, so no extra headers are sent, and with
     * shouldThrowException true.
     */
    public ITRS create(final String trsUrl, final IHttpContextFactory httpContextFactory, final ITaskController taskController,
            final IRetryOnErrorAdvisor retryOnErrorAdvisor, final IResponseDelegate responseDelegate,
            final RunningStat basePageFetchStats, final RunningStat changeLogFetchStats,
            final ITRSMetricsTracker myMetricsTracker) throws TaskAbortedException, FetchException, InterruptedException,
            IOException, InvalidTRSException
    {
        return create(trsUrl, httpContextFactory, taskController, retryOnErrorAdvisor, responseDelegate, basePageFetchStats,
                changeLogFetchStats, myMetricsTracker, null);
    }

    /**
     * Same as createForDownload except that it passes shouldThrowException as true.
     */
    public ITRS create(final String trsUrl, final IHttpContextFactory httpContextFactory, final ITaskController taskController,
            final IRetryOnErrorAdvisor retryOnErrorAdvisor, final IResponseDelegate responseDelegate,
            final RunningStat basePageFetchStats, final RunningStat changeLogFetchStats,
            final ITRSMetricsTracker myMetricsTracker, final Collection<Header> headersToAdd) throws TaskAbortedException,
            FetchException, InterruptedException, IOException, InvalidTRSException
    {
        return create(trsUrl, httpContextFactory, taskController, retryOnErrorAdvisor, responseDelegate, basePageFetchStats,
                changeLogFetchStats, myMetricsTracker, headersToAdd, true);
    }

    /**
     * Takes the same inputs as create but passes shouldThrowException false to the TRS
     * constructor; TRS_1_0 and TRS_2_0 decide what that flag changes.
     */
    public ITRS createForDownload(final String trsUrl, final IHttpContextFactory httpContextFactory,
            final ITaskController taskController, final IRetryOnErrorAdvisor retryOnErrorAdvisor,
            final IResponseDelegate responseDelegate, final RunningStat basePageFetchStats,
            final RunningStat changeLogFetchStats, final ITRSMetricsTracker myMetricsTracker, final Collection<Header> headersToAdd)
            throws TaskAbortedException, FetchException, InterruptedException, IOException, InvalidTRSException
    {
        return create(trsUrl, httpContextFactory, taskController, retryOnErrorAdvisor, responseDelegate, basePageFetchStats,
                changeLogFetchStats, myMetricsTracker, headersToAdd, false);
    }

    private ITRS create(final String trsUrl, final IHttpContextFactory httpContextFactory, final ITaskController taskController,
            final IRetryOnErrorAdvisor retryOnErrorAdvisor, final IResponseDelegate responseDelegate,
            final RunningStat basePageFetchStats, final RunningStat changeLogFetchStats,
            final ITRSMetricsTracker myMetricsTracker, final Collection<Header> headersToAdd,
            final boolean shouldThrowException) throws TaskAbortedException, FetchException, InterruptedException, IOException,
            InvalidTRSException
    {
        // The root request is recorded in the base page stats when they are given, otherwise in
        // the change log stats. For example, if basePageFetchStats is null, it goes to
        // changeLogFetchStats. Both may be null.
        final RunningStat initialFetchStats = basePageFetchStats != null ? basePageFetchStats : changeLogFetchStats;
        // The root is fetched with a context created for CLIENT_CREDS_USER. retryOnErrorAdvisor is
        // used only for this fetch and is not passed to either TRS constructor.
        final Resource trsRootResource = TRSUtil.getResource(trsUrl, this._httpClient,
                httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER), taskController, retryOnErrorAdvisor, responseDelegate,
                initialFetchStats, headersToAdd);
        
        // TRSVersion.get returns UNKNOWN when neither TRS type is present, and UNKNOWN has no
        // case, so control falls through to the throw below.
        switch (TRSVersion.get(trsRootResource))
        {
        case TRS_1_0:
            return new TRS_1_0(trsUrl, trsRootResource, this._httpClient, httpContextFactory, taskController, responseDelegate,
                    basePageFetchStats, changeLogFetchStats, myMetricsTracker, headersToAdd, shouldThrowException);
        case TRS_2_0:
            return new TRS_2_0(trsUrl, trsRootResource, this._httpClient, httpContextFactory, taskController, responseDelegate,
                    basePageFetchStats, changeLogFetchStats,
                    myMetricsTracker, headersToAdd, shouldThrowException);
        }
        // Reached only for UNKNOWN. The message is looked up by key and formatted with the TRS URL
        // as its first argument.
        throw new InvalidTRSException(MessageFormat.format(Messages.getServerString("validators.missing.rdf.type.oslc.trs"), trsUrl));
    }
}

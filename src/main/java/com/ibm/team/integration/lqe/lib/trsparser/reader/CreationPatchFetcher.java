/*
 * Runs the inherited fetch and then moves the fetched RDF model into a named model supplied at
 * construction, returning that object instead of the one the fetch produced. Callers that already
 * hold the patch object therefore see it filled in place. Apart from storing the patch,
 * construction only forwards its arguments to the base class.
 */
package com.ibm.team.integration.lqe.lib.trsparser.reader;

import com.ibm.team.integration.lqe.lib.httpclient.IResponseDelegate;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.IgnoredResourceException;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;

public class CreationPatchFetcher extends Fetcher {

    private final ITrsNamedModel patch;

    public CreationPatchFetcher(ITrsNamedModel patch,
                                String uri,
                                HttpClient httpClient,
                                IHttpContextFactory httpContextFactory,
                                String trsUrl,
                                int defaultTrsVersion,
                                ITaskController controller,
                                IRetryOnErrorAdvisor retryAdvisor,
                                IResponseDelegate responseDelegate,
                                RunningStat fetchStats,
                                boolean strictSyntax,
                                Collection<Header> headersToAdd,
                                AtomicInteger contentThresholdLength,
                                AtomicInteger stringTruncationLength,
                                File tempDirectory,
                                int fetchedPagesThreshold) {
        // The two arguments this subclass has no values for are passed as null; all other settings
        // go to the base fetcher unchanged.
        super(uri, httpClient, httpContextFactory, trsUrl, null, null, defaultTrsVersion, controller, retryAdvisor, 
                responseDelegate, fetchStats, strictSyntax, headersToAdd, contentThresholdLength, stringTruncationLength, tempDirectory, fetchedPagesThreshold);
        this.patch = patch;

    }

    @Override
    public ITrsNamedModel call() throws IgnoredResourceException, FetchException, TaskAbortedException {
        // Any exception from the base fetch propagates, leaving the patch's model unchanged.
        ITrsNamedModel nmu = super.call();
        // Only the model moves across; anything else carried by the fetched named model is
        // dropped.
        this.patch.setModel(nmu.getModel());
        return this.patch;
    }

}

/*
 * Fetches an RDF resource with HTTP GET and retries failed attempts with a growing backoff. An
 * optional IRetryOnErrorAdvisor decides which errors to retry, and a task controller is checked
 * between sleep slices so an aborted task stops promptly. A second helper waits on a fetch Future,
 * polling the same controller, and unwraps the fetch exceptions the task threw. The accept-header
 * choice is read once at class load, while the user-agent flag is read again on every request
 * attempt. A third helper shuts down the executor that runs the fetch tasks.
 */
package com.ibm.team.integration.lqe.lib.trsparser.reader;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.integration.lqe.lib.httpclient.IResponseDelegate;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.IModelResponseCallback;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.IgnoredResourceException;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.RDFModelResponseHandler;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.trsparser.nls.Messages;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryParams;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;

public class FetchUtils {
    /**
     * Whether or not the FetchUtils should use the Backlink agent header used for lqe backlink queries
     */
    public static final AtomicBoolean USE_BACKLINK_AGENT_HEADER = new AtomicBoolean(false);

    private static final Log _logger = LogFactory.getLog(FetchUtils.class);
    
    /**
     * Backoff sleeps are cut into slices of this many milliseconds so the controller is checked
     * between them; a 3-second interval becomes 15 slices.
     */
    private static final int SLEEP_TIME_INCREMENTS = 200;

     
    /**
     * Boolean.valueOf gives true only for "true" in any case, so any other value of the property
     * limits requests to RDF/XML.
     */
    private static final boolean USE_ACCEPT_HEADER_20 = Boolean.valueOf(System.getProperty("lqe.http.useAcceptHeader20", "true"));
    
    /**
     * Fetches resourceUri itself, with no separate page URI and no session affinity.
     */
    public static Model fetchResource(final String resourceUri, final HttpClient httpClient, final HttpContext httpContext,
                                final ITaskController controller, final IRetryOnErrorAdvisor retryAdvisor,
                                final IResponseDelegate responseDelegate,
                                RunningStat fetchStats,
                                AtomicLong resourceSize, Collection<Header> headersToAdd,
                                AtomicInteger contentThresholdLength, AtomicInteger stringTruncationLength) throws TaskAbortedException, InterruptedException,
                                                                        FetchException, IOException {
        return fetchResource(resourceUri, null, httpClient, httpContext, controller, retryAdvisor, responseDelegate, 
                fetchStats, resourceSize, headersToAdd, contentThresholdLength, stringTruncationLength, null /* sessionAffinityHandler */);
    }

    /**
     * Fetch a "page" of a resource as an rdf/xml model. This method will handle retries for the given <code>resourceUri</code>.
     */
    public static Model fetchResource(final String resourceUri, final String pageUri, final HttpClient httpClient, final HttpContext httpContext,
                                             final ITaskController controller, final IRetryOnErrorAdvisor retryAdvisor,
                                             final IResponseDelegate responseDelegate,
                                             RunningStat fetchStats,
                                             AtomicLong resourceSize, Collection<Header> headersToAdd,
                                             AtomicInteger contentThresholdLength, AtomicInteger stringTruncationLength) throws TaskAbortedException, InterruptedException,
                                                                                     FetchException, IOException {
        // Same as the full overload with no session affinity handler.
        return fetchResource(resourceUri, pageUri, httpClient, httpContext, controller, retryAdvisor, responseDelegate, 
                fetchStats, resourceSize, headersToAdd, contentThresholdLength, stringTruncationLength, null /* sessionAffinityHandler */);
    }

    /**
     * Fetch a "page" of a resource as an rdf/xml model. This method will handle retries for the given <code>resourceUri</code>.
     *
     * @param sessionAffinityHandler implementation applies session affinity to the http request
     *                               (optional, may be null).
     *
     */
    public static Model fetchResource(final String resourceUri, final String pageUri, final HttpClient httpClient, final HttpContext httpContext,
                                             final ITaskController controller, final IRetryOnErrorAdvisor retryAdvisor,
                                             final IResponseDelegate responseDelegate,
                                             RunningStat fetchStats,
                                             AtomicLong resourceSize, Collection<Header> headersToAdd,
                                             AtomicInteger contentThresholdLength, AtomicInteger stringTruncationLength,
                                             final ISessionAffinityHandler sessionAffinityHandler) throws TaskAbortedException, InterruptedException,
                                                                                     FetchException, IOException {

        if (resourceUri == null) {
            throw new IllegalArgumentException("Argument resourceUri must not be null"); //$NON-NLS-1$
        }

        if (httpClient == null) {
            throw new IllegalArgumentException("Argument httpClient must not be null");        //$NON-NLS-1$
        }

        if (controller == null) {
            throw new IllegalArgumentException("Argument controller must not be null");        //$NON-NLS-1$
        }

        // Lets an aborted task stop before any request is made.
        controller.checkpoint();

        // A page URI, when given, is what gets requested, but every exception below still reports
        // resourceUri.
        final String fetchUrl = (pageUri != null) ? pageUri : resourceUri;

        // Both counters live only for this call, so backoff starts over on every fetch; they are
        // atomics so calculateNextRetryInterval can update the interval in place.
        final AtomicInteger retryCount = new AtomicInteger(0);
        final AtomicLong nextRetryInterval = new AtomicLong(0);

        // This changes the parameters of the client passed in, so it also applies to other
        // requests made through the same client.
        httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true); //$NON-NLS-1$
        // The callback is read from the context, and the cast fails if the attribute holds some
        // other type.
        final IModelResponseCallback modelCallback = (IModelResponseCallback) httpContext.getAttribute("model-response-callback"); //$NON-NLS-1$
        // One handler serves every retry attempt; only its start time is reset for each attempt.
        final RDFModelResponseHandler responseHandler =
            new RDFModelResponseHandler(fetchUrl, responseDelegate, modelCallback, contentThresholdLength, stringTruncationLength, fetchStats);

        Model model = null;
        while (true) {
            try {
                // validates the URL; a malformed one is handled like any other IOException
                @SuppressWarnings("unused")
                final URL out = new URL(fetchUrl);
                // An unparseable URI throws URISyntaxException, which is never retried;
                // toASCIIString percent-encodes non-ASCII characters.
                final HttpGet get = new HttpGet(new URI(fetchUrl).toASCIIString());
                get.setHeader("Accept", USE_ACCEPT_HEADER_20 ? "application/rdf+xml, text/turtle;q=0.9, application/turtle;q=0.9, application/x-turtle;q=0.9, application/n-triples;q=0.8,application/ld+json" : "application/rdf+xml"); //$NON-NLS-1$
                if (sessionAffinityHandler != null) {
                    sessionAffinityHandler.applyTo(get);
                }
                // max-age=0 asks caches along the way to revalidate instead of serving a stored
                // copy.
                get.addHeader("Cache-Control", "max-age=0");
                if (headersToAdd != null) {
                    // addHeader appends, so extra headers sit beside those already set rather than
                    // replacing them.
                    for (final Header h : headersToAdd) {
                        get.addHeader(h);
                    }
                }
                
                if (USE_BACKLINK_AGENT_HEADER.get()) {
                    // setHeader replaces any User-Agent that came in headersToAdd.
                    get.setHeader("User-Agent", "LDX/1.0");
                }
                
                responseHandler.setFetchStartTime(System.currentTimeMillis());
                model = httpClient.execute(get, responseHandler, httpContext);
                if (resourceSize != null) {
                    // Jena's Model.size() counts statements, so the caller's counter accumulates
                    // triples, across calls when the same counter is shared.
                    resourceSize.getAndAdd(model.size());
                }
                break;
            } catch (final URISyntaxException e) {
                throw new FetchException(resourceUri, 0, e);
            } catch (final IOException e) {
                // An ignored resource is never retried and is reported under resourceUri, not the
                // page URL.
                if (e instanceof IgnoredResourceException) {
                    throw new IgnoredResourceException(resourceUri);
                }
                // Each failed attempt is logged only with debug logging on; the final failure is
                // logged below in any case.
                if (_logger.isDebugEnabled()) {
                    _logger.error(MessageFormat.format(Messages.getServerString("fetchutils.error.fetching"), fetchUrl, Integer.valueOf(retryCount.get())), e);
                }

                IRetryParams retryParams = null;
                if (retryAdvisor != null) {
                    retryParams = retryAdvisor.getRetryParams(e);
                }

                // With no advisor, or advice of null, the first failure is final and reports 0
                // retries.
                if (retryParams != null) {
                    // A negative retry count means retry without limit, and the short-circuit then
                    // leaves retryCount at 0. With 3 retries, failures one to three raise the
                    // count to 1, 2 and 3 and are retried; the fourth makes it 4, which exceeds 3,
                    // so the failure is thrown as after 3 retries.
                    if ((retryParams.getNumberOfRetries() >= 0) && (retryCount.incrementAndGet() > retryParams.getNumberOfRetries())) {
                        _logger.error(MessageFormat.format(Messages.getServerString("fetchutils.error.fetching"), fetchUrl, Integer.valueOf(retryCount.get() - 1)));
                        throw new FetchException(resourceUri, retryCount.get() - 1, e);
                    }

                    // The interval is computed inside this log call, and the call updates
                    // nextRetryInterval, so the sleep below depends on it running.
                    _logger.info(MessageFormat.format(Messages.getServerString("fetchutils.info.retry"), fetchUrl, Long.valueOf(calculateNextRetryInterval(nextRetryInterval, retryParams))));

                    // The interval is in seconds; the sleep is counted in milliseconds.
                    long retrySleepPeriod = nextRetryInterval.get() * 1000;

                    if (nextRetryInterval.get() > 0) {
                        while (true) {
                            // A period that is not a multiple of the slice rounds up: 1100 ms
                            // takes six 200 ms sleeps.
                            if (retrySleepPeriod > 0) {
                                controller.checkpoint();
                                Thread.sleep(SLEEP_TIME_INCREMENTS);
                                retrySleepPeriod -= SLEEP_TIME_INCREMENTS;
                            } else {
                                break;
                            }
                        }
                    }
                } else {
                    // The advisor returned no parameters for this error, so it is not retried.
                    throw new FetchException(resourceUri, 0, e);
                }
            }
        }
        return model;
    }
    

    /**
     * Process the supplied <code>future</code> and wait for completion, checking the task controller along the way.
     *
     * @param future a <code>Future</code> representing a task which should return an <code>ITrsNamedModel</code>
     * @param controller a <code>ITaskController</code> task controller used to interrupt this method
     *
     * @return if completed successfully, a <code>ITrsNamedModel</code>.
     *
     * @throws TaskAbortedException interruption occurred
     * @throws IgnoredResourceException resource was being ignored
     * @throws FetchException an error occurred fetching the resource
     * @throws InterruptedException the thread was interrupted
     * @throws ExecutionException thrown if an arbitrary, unexpected exception occurs
     */
    public static ITrsNamedModel processFetchFuture(final Future<ITrsNamedModel> future, final ITaskController controller) throws TaskAbortedException, IgnoredResourceException, FetchException, InterruptedException, ExecutionException {
        if (future == null) {
            throw new IllegalArgumentException("Argument future must not be null"); //$NON-NLS-1$
        }

        if (controller == null) {
            throw new IllegalArgumentException("Argument controller must not be null"); //$NON-NLS-1$
        }

        // TaskAbortedException from the checkpoint is not caught here, so an abort noticed while
        // waiting propagates directly.
        try {
            while (true) {
                try {
                    // Waiting in 2-second slices means an abort is noticed within roughly 2.1
                    // seconds, counting the 100 ms pause.
                    return future.get(2, TimeUnit.SECONDS);
                } catch (final TimeoutException e) {
                    // Expected if patches are taking a while - loop around and check for interruption
                    controller.checkpoint();
                    Thread.sleep(100);
                }
            }
        } catch (final ExecutionException e) {
            // Unwrapping lets callers handle the same exceptions they would get from calling the
            // fetch directly; other causes stay wrapped in the ExecutionException.
            if (e.getCause() instanceof IgnoredResourceException) {
                throw (IgnoredResourceException)e.getCause();
            }

            if (e.getCause() instanceof FetchException) {
                throw (FetchException)e.getCause();
            }

            if (e.getCause() instanceof TaskAbortedException) {
                throw (TaskAbortedException)e.getCause();
            }
            
            throw e;
        }
    }
    
    
    /**
     * A null executor is ignored, and an interruption during shutdown is logged rather than
     * rethrown.
     */
    public static void shutdownFetchers(final ThreadPoolExecutor fetcherExecutor) {
        if (fetcherExecutor != null) {
            try {
                ThreadUtil.shutdownExecutor(fetcherExecutor, 2l, 300l, "Fetcher Executor"); //$NON-NLS-1$
            } catch (final InterruptedException e) {
                _logger.error("Interrupted Exception occurred when shutting down the Fetcher Executor", e); //$NON-NLS-1$
            }
        }
    }
    
     /**
      * The first call returns the multiplier; each later call multiplies the previous interval by
      * it, capped at the threshold, and stores the result for the next call. With multiplier 2 and
      * threshold 30 the intervals run 2, 4, 8, 16, 30, 30. A multiplier of 1 keeps every wait at
      * 1, and 0 makes the caller skip sleeping.
      */
     private static long calculateNextRetryInterval(AtomicLong nextRetryInterval, IRetryParams retryPolicy) {
         long interval = 0;
         
         if (nextRetryInterval.get() == 0) {
             interval = retryPolicy.getRetryIntervalMultiplier();
         } else {
             interval = nextRetryInterval.get() * retryPolicy.getRetryIntervalMultiplier();
         }
        
         if (interval > retryPolicy.getRetryIntervalThreshold()) {
             interval = retryPolicy.getRetryIntervalThreshold();
         }
         
         nextRetryInterval.set(interval);
         return nextRetryInterval.get();
     }    
}

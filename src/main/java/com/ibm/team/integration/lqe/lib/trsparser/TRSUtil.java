package com.ibm.team.integration.lqe.lib.trsparser;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.httpclient.IResponseDelegate;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchUtils;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Static helpers for fetching a TRS document into a Jena model.
 */
public class TRSUtil
{
    /**
     * Logs under the ITRS category, so trace output here is switched on with the ITRS logger, not
     * a TRSUtil one.
     */
    private static final Log _logger = LogFactory.getLog(ITRS.class);

    /**
     * 주어진 URL의 resource를 가져와서 model 안의 해당 Resource를 리턴
     * <p>
     * @param url <code>String</code> type TRS Url
     * @param httpClient <code>HttpClient</code> type TRS httpClient
     * @param httpContext <code>HttpContext</code> type TRS HTTP Context
     * @param taskController <code>ITaskController</code> type Task control
     * @param retryOnErrorAdvisor <code>IRetryOnErrorAdvisor</code> type 에러 재시도를 위한 advisor
     * @param responseDelegate <code>IResponseDelegate</code> type  response를 처리한 delegate instance
     * @param fetchStats <code>RunningStat</code> type fetch 통계
     * @param headersToAdd <code>Collection<Header></code> 항목별 헤더 
     * @throws TaskAbortedException
     * @throws FetchException
     * @throws InterruptedException
     * @throws IOException
     */
    
    public static Resource getResource(String url, final HttpClient httpClient, final HttpContext httpContext,
            final ITaskController taskController, final IRetryOnErrorAdvisor retryOnErrorAdvisor,
            final IResponseDelegate responseDelegate, final RunningStat fetchStats, final Collection<Header> headersToAdd)
            throws TaskAbortedException, FetchException, InterruptedException, IOException
    {
        // The three trailing optional fetch arguments are passed as null; only the headers are
        // forwarded.
        final Model model = FetchUtils.fetchResource(url, httpClient, httpContext, taskController, retryOnErrorAdvisor,
                responseDelegate, fetchStats, null, headersToAdd, null, null);
        // Guarded so the whole model is serialized only when tracing is enabled.
        if (_logger.isTraceEnabled())
        {
            _logger.trace(MessageFormat.format("Received response to request for {0}\n {1}", url, new String(
                    ModelUtil.serializeModel(model), Consts.UTF_8)));
        }
        // createResource does not fetch; it returns the node for url in the fetched model. If the
        // document describes a different URI, the node has no properties and version detection
        // yields UNKNOWN.
        return model.createResource(url);
    }
}

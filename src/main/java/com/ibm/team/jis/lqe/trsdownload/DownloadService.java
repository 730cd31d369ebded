/*
 * Runs TRS downloads and the later removal of their zip files on one single-threaded scheduled
 * executor. Each download is tracked as a JSON record in the temp key-value store, under a key
 * built from a node id and a TRS URL. start must run before scheduleNewDownload because start
 * creates the executor; it also reschedules removal for each record the store returns, so deletes
 * planned earlier still happen. scheduleNewDownload writes an IN_PROGRESS record and submits a
 * TrsDownloadTask, which later replaces that record with a COMPLETED one carrying an expiration
 * time. Once shutdown has run, the instance cannot be started again.
 */
package com.ibm.team.jis.lqe.trsdownload;

import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.TRSFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.service.IBackgroundService;
import com.ibm.team.integration.lqe.lib.utils.task.TaskController;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.http.HttpClientManager;
import com.ibm.team.jis.lqe.util.LQEErrorIdProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DownloadService implements IBackgroundService {

    private static final Log logger = LogFactory.getLog(DownloadService.class);

    /**
     * Created in start and handed to every TrsDownloadTask so tasks can schedule their own
     * deletes; it stays null until start runs.
     */
    private ScheduledThreadPoolExecutor tpe;
    /**
     * Set only after the executor shutdown attempt and never reset, which is what blocks
     * restarting this instance.
     */
    private final AtomicBoolean shutdown;
    /**
     * Overwritten by the node id of each record read in start, so after start it holds the last
     * one seen.
     */
    private String nodeId;

    public DownloadService(final String nodeId) {
        if (nodeId == null)
            throw new IllegalArgumentException("Argument nodeId must not be null");

        this.shutdown = new AtomicBoolean(false);
        this.nodeId = nodeId;
    }

    @Override
    public synchronized void shutdown() {
        if (isShutdown())
            throw new IllegalStateException("The scheduler is already shutdown");

        try {
            ThreadUtil.shutdownExecutor(this.tpe, 2, 300,"TrsDownload");
        } catch (InterruptedException e) {
            logger.error("", e);
        }
        
        // Reached even when the executor shutdown is interrupted, so the service counts as shut
        // down either way.
        this.shutdown.compareAndSet(false, true);
    }

    @Override
    public boolean isShutdown() {
        return this.shutdown.get();
    }

    public synchronized void start(final IKeyValueStore<TempStoreId> lqetempStore) {
        if (isShutdown())
            throw new IllegalStateException("This scheduler was previously shutdown. A new instance must be used.");

        this.tpe = ThreadUtil.createScheduledThreadPoolExecutor("TrsDownload", 1);
        List<KeyValuePair> kvps = null;
        try {
            TrsDownloadKey key = new TrsDownloadKey("%", "%");
            // A key whose node id and URL are both "%" is passed to find together with the current
            // time; on a store failure start returns with the executor created but nothing
            // rescheduled.
            kvps = lqetempStore.find(key.toString(), new Timestamp(System.currentTimeMillis()));
        } catch (KeyValueStoreException e2) {
            logger.error("", e2);
            return;
        }

        String path = null;
        long expiryTime = 0;
        for (KeyValuePair kvp : kvps) {
            TrsDownloadKey statekey = TrsDownloadKey.fromKey(kvp.key);
            String url = statekey.getTrsUrl();
            this.nodeId = statekey.getNodeId();
            try {
                JSONObject downloadlink = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
                // expiration is an epoch-millisecond time written by TrsDownloadTask; e.g. a value
                // 5,000 ms past now gives timediff 5,000 and the delete is scheduled that far
                // ahead, while 0 or less submits it at once.
                expiryTime = (long) downloadlink.get("expiration");
                path = (String) downloadlink.get("downloadPath");
                long timediff = 0;
                timediff = expiryTime - System.currentTimeMillis();
                if (timediff <= 0) {
                    tpe.submit(new TrsDownloadDeleteTask(path, lqetempStore, this.nodeId, url));
                } else {
                    tpe.schedule(new TrsDownloadDeleteTask(path, lqetempStore, this.nodeId, url), timediff, TimeUnit.MILLISECONDS);
                }
            } catch (JSONException e) {
                logger.error("", e);
            }

        }
    }

    public void scheduleNewDownload(IKeyValueStore<TempStoreId> lqetempStore, File zipDir, File downloadDir,
            final IKeyValueStore<ConfigStoreId> lqeConfigStore, IAppConfig appConfig,
            IHttpContextFactory httpContextFactory, ITrsDescription trsDesc, String nodeId, String url)
            throws UnsupportedEncodingException {

        HttpClient httpClient = HttpClientManager.getIndexerHttpClient();

        // The link timeout from app config is in hours; the task uses it both for the record's
        // expiration and for the delete delay.
        TrsDownloadTask downloadTask = new TrsDownloadTask(trsDesc, lqetempStore, httpContextFactory,
                new TRSFactory(httpClient), new TaskController(), new LQEErrorIdProvider(), downloadDir, zipDir, nodeId,
                url, appConfig.get(IAppConfig.LQE_MAX_LINK_TIMEOUT_HOURS).intValue(), tpe);
        // The zip path is fixed when the task is built, so it can go into the record before the
        // download starts.
        String filePath = downloadTask.getFilePath();

        JSONObject statusinprogress = null;
        statusinprogress = new JSONObject();
        try {
            statusinprogress.put("status", TrsDownloadKey.IN_PROGRESS);
            statusinprogress.put("downloadPath", filePath);
            // The IN_PROGRESS record is written before submit so the task's later COMPLETED record
            // overwrites it and not the other way round; if the write fails, the exception skips
            // submit and no download runs.
            lqetempStore.forceSet(new TrsDownloadKey(nodeId, url).toString(),
                    statusinprogress.toString().getBytes("UTF-8"));
            tpe.submit(downloadTask);
        } catch (JSONException jsone) {
            logger.error("", jsone);
        } catch (KeyValueStoreException e) {
            logger.error("", e);
        }
    }

}

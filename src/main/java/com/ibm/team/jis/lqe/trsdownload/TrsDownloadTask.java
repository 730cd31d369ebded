/*
 * Downloads a TRS feed's base resources and change logs into a working directory, zips them into a
 * randomly named file in the zip directory and returns that file. On success it writes a COMPLETED
 * record with the zip path and an expiration time, then schedules deletion of the zip and record
 * after the timeout in hours. On any exception it schedules deletion at once and rethrows. The
 * working directory is removed whether the download succeeds or fails, and record writes and
 * deletes happen only when an executor was passed in.
 */
package com.ibm.team.jis.lqe.trsdownload;

import com.ibm.team.integration.lqe.lib.httpclient.ResponseCopier;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.indexer.error.RetryAdvisorForTRSResource;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.trsparser.IBaseHandle;
import com.ibm.team.integration.lqe.lib.trsparser.IChangeLogHandle;
import com.ibm.team.integration.lqe.lib.trsparser.ITRS;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.InvalidTRSException;
import com.ibm.team.integration.lqe.lib.trsparser.TRSFactory;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.utils.ZipUtils;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;

import java.io.File;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.wink.json4j.JSONObject;

public class TrsDownloadTask implements Callable<File> {

    private static final Log logger = LogFactory.getLog(TrsDownloadTask.class);

    private final ITrsDescription trsDescription;
    private final IKeyValueStore<TempStoreId> lqetempStore;
    private final TRSFactory trsFactory;
    private final ITaskController taskController;
    private final IHttpContextFactory httpContextFactory;
    private final IRetryOnErrorAdvisor trsResourceRetryAdvisor;
    private final File downloadDir;
    /**
     * Named by a random UUID at construction, so its path is known before call and can be stored
     * by DownloadService.
     */
    private final File zipFile;
    private final String nodeId;
    private final String url;
    /**
     * Hours until the zip and its record are deleted after a successful download.
     */
    private final int timeout;
    /**
     * May be null; then no record is written and no delete is scheduled.
     */
    private final ScheduledThreadPoolExecutor tpe;

    public TrsDownloadTask(ITrsDescription trsDescription, IKeyValueStore<TempStoreId> lqetempStore,
            IHttpContextFactory httpContextFactory, TRSFactory trsFactory, ITaskController taskController,
            IErrorIdProvider errorIdProvider, File downloadDir, File zipDir, String nodeId, String url, int timeout,
            ScheduledThreadPoolExecutor tpe) {
        if (trsDescription == null) {
            throw new IllegalArgumentException("Argument 'trsDescription' must not be null");
        }
        if (lqetempStore == null) {
            throw new IllegalArgumentException("Argument 'lqetempStore' must not be null");
        }
        if (httpContextFactory == null) {
            throw new IllegalArgumentException("Argument 'httpContextFactory' must not be null");
        }

        if (trsFactory == null) {
            throw new IllegalArgumentException("Argument 'trsFactory' must not be null");
        }

        if (taskController == null) {
            throw new IllegalArgumentException("Argument 'taskContoller' must not be null");
        }
        if (downloadDir == null) {
            throw new IllegalArgumentException("Argument 'downloadDir' must not be null");
        }
        if (zipDir == null) {
            throw new IllegalArgumentException("Argument 'zipDir' must not be null");
        }

        this.trsDescription = trsDescription;
        this.lqetempStore = lqetempStore;
        this.httpContextFactory = httpContextFactory;
        this.trsFactory = trsFactory;
        this.taskController = taskController;
        // One advisor built from the description is shared by createForDownload, getMembers and
        // downloadAllChangeLogs.
        this.trsResourceRetryAdvisor = new RetryAdvisorForTRSResource(trsDescription, errorIdProvider);
        this.downloadDir = downloadDir;
        this.zipFile = new File(zipDir, UUID.randomUUID().toString() + ".zip");
        this.nodeId = nodeId;
        this.url = url;
        this.timeout = timeout;
        this.tpe = tpe;
    }

    @Override
    public File call() throws Exception {
        try {
            taskController.checkpoint();

            // The copier starts with downloadDir and a .txt suffix, and later has its directory
            // switched for each stage; each request carries the X-LQE-OP-TYPE: Download header.
            ResponseCopier copier = new ResponseCopier(downloadDir, trsDescription.getUrl(), ".txt");
            Collection<Header> baseHeaders = new ArrayList<Header>(1);
            baseHeaders.add(new BasicHeader("X-LQE-OP-TYPE", "Download"));

            ITRS trs = trsFactory.createForDownload(trsDescription.getUrl(), this.httpContextFactory, taskController,
                    this.trsResourceRetryAdvisor, copier, null, null, null, baseHeaders);

            // Base pages and change log pages go to separate subdirectories, named by server
            // strings, because the copier is switched before each stage.
            copier.changeCopyDirectory(new File(downloadDir, Messages.getServerString("TrsDownload.base.pages"))); //$NON-NLS-1$
            IBaseHandle baseHandle = trs.getBaseResourcesHandle();
            if (baseHandle != null) {
                Set<String> members = baseHandle.getMembers(this.trsResourceRetryAdvisor);
                // getMembers is called until it returns null, with a checkpoint between calls; the
                // returned sets are not used here.
                while (members != null) {
                    taskController.checkpoint();
                    members = baseHandle.getMembers(this.trsResourceRetryAdvisor);
                }
            }

            taskController.checkpoint();
            copier.changeCopyDirectory(new File(downloadDir, Messages.getServerString("TrsDownload.change.log.pages"))); //$NON-NLS-1$
            IChangeLogHandle changeLogHandle = trs.getChangeLogHandle();
            if (changeLogHandle != null) {
                changeLogHandle.downloadAllChangeLogs(taskController, this.trsResourceRetryAdvisor);
            }

            // Zipping runs after both stages and before the finally block deletes downloadDir.
            ZipUtils.zip(downloadDir, zipFile, "trs");

            Instant i = Instant.now();
            // Expiration is now plus timeout hours in epoch milliseconds; e.g. a timeout of 24
            // adds 86,400,000 ms, and DownloadService.start compares this value with the current
            // time.
            long timestamp = i.plus(timeout, ChronoUnit.HOURS).toEpochMilli();

            JSONObject downloadvalue = new JSONObject();
            downloadvalue.put("downloadPath", getFilePath());
            downloadvalue.put("expiration", timestamp);
            downloadvalue.put("status", TrsDownloadKey.COMPLETED);
            // The COMPLETED record replaces the IN_PROGRESS one written under the same key.
            if (tpe != null) {
                lqetempStore.forceSet(new TrsDownloadKey(nodeId, url).toString(),
                        downloadvalue.toString().getBytes("UTF-8"));
                scheduleDelete(timeout);
            }
            logger.error(MessageFormat.format(Messages.getServerString("TrsDownload.error.fetch"),
                    trsDescription.getUrl()));
        } catch (InvalidTRSException e) {
            logger.error(MessageFormat.format(Messages.getServerString("TrsDownload.error.invalid"),
                    trsDescription.getUrl()), e);
            // A zero delay removes the zip and record as soon as the executor thread is free, and
            // the exception is then rethrown to the caller of call.
            scheduleDelete(0);
            throw e;
        } catch (Exception e) {
            logger.error("", e);
            scheduleDelete(0);
            throw e;
        } finally {

            // Runs on success and failure alike, after zipping on the success path.
            FileUtils.deleteDirectory(downloadDir);
        }

        return this.zipFile;
    }

    /** Without an executor, nothing is scheduled. */
    private void scheduleDelete(long delayHours) {
        if (tpe != null) {
            // The delay is in hours, so the timeout passed on success maps directly, and 0 means
            // run as soon as possible.
            tpe.schedule(new TrsDownloadDeleteTask(getFilePath(), lqetempStore, nodeId, url), delayHours, TimeUnit.HOURS);
        }
    }

    /**
     * Returns the same path before and after call, since zipFile is fixed at construction.
     */
    public String getFilePath() {
        return this.zipFile.getPath();
    }
}

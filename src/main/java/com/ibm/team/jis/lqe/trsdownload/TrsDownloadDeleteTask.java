/*
 * Removes the output of a download: deletes the zip file at the given path, then the store record
 * keyed by the node id and URL. DownloadService schedules it for records found at start, and
 * TrsDownloadTask schedules it after a download ends.
 */
package com.ibm.team.jis.lqe.trsdownload;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TrsDownloadDeleteTask implements Runnable {

    private static final Log logger = LogFactory.getLog(TrsDownloadDeleteTask.class);

    private final String filePath;
    private final IKeyValueStore<TempStoreId> lqetempStore;
    private final String url;
    private final String nodeId;

    public TrsDownloadDeleteTask(String filePath, IKeyValueStore<TempStoreId> lqetempStore, String nodeId, String url) {
        if (filePath == null)
            throw new IllegalArgumentException("Argument file path must not be null");
        if (lqetempStore == null)
            throw new IllegalArgumentException("Argument lqetempStore must not be null");
        if (nodeId == null)
            throw new IllegalArgumentException("Argument nodeId must not be null");
        if (url == null)
            throw new IllegalArgumentException("Argument url must not be null");
        this.filePath = filePath;
        this.lqetempStore = lqetempStore;
        this.nodeId = nodeId;
        this.url = url;
    }

    @Override
    public void run() {
        if (filePath != null) {
            File file = new File(filePath);
            // deleteQuietly returns false instead of throwing when the file is missing or cannot
            // be removed; the file is then registered for deletion when the JVM exits.
            if (!FileUtils.deleteQuietly(file)) {
                file.deleteOnExit();
            }
        }
        try {
            // The record is removed even if the file could not be deleted yet; store failures are
            // only logged, since run cannot throw checked exceptions.
            lqetempStore.forceDelete(new TrsDownloadKey(nodeId, url).toString());
        } catch (KeyValueStoreException e) {
            logger.error("", e);
        }

    }

}

/*
 * Deletes every entry in the paging directory whose last modification is before the given time,
 * which removes page files left by earlier runs; it returns true once the scan ends. A null
 * directory is rejected at construction.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

public class CleanupPagingDirectoryTask implements Callable<Boolean> {

    private final File _pagingDirectory;
    private final long _currentTime;

    public CleanupPagingDirectoryTask(File pagingDirectory, long currentTime) {
        if (pagingDirectory == null) {
            throw new IllegalArgumentException("Argument pagingDirectory must not be null"); //$NON-NLS-1$
        }
        _pagingDirectory = pagingDirectory;
        _currentTime = currentTime;
    }

    @Override
    public Boolean call() throws Exception {
        for (File file : _pagingDirectory.listFiles()) {
            // isFileOlder compares strictly, so files modified at exactly that millisecond are
            // kept.
            if (FileUtils.isFileOlder(file, _currentTime)) {
                FileUtils.deleteQuietly(file);
            }
        }
        return true;
    }

}

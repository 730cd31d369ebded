package com.ibm.team.jis.lqe.health.load;

import java.io.File;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;

class DiskData {

    /**
     * A field keeps -1 when the space query throws. used also keeps -1 when total is not positive
     * or free is negative.
     */
    private long total = -1;
    private long free = -1;
    private float used = -1;

    DiskData(File appDir) {
        if (appDir == null) {
            throw new IllegalArgumentException("memoryBean can not be null"); //$NON-NLS-1$
        }
        try {
            total = appDir.getTotalSpace();
            free = appDir.getUsableSpace();
            // A completely full disk (free 0) gives used 100.
            if (total > 0 && free >= 0) {
                // Percent of total space in use. For example, total 200 and free 50 give 75.0.
                used = (float) ((((double) (total - free)) / ((double) total)) * 100.0);
            }
        } catch (Throwable e) {
            // The failure is logged and the -1 values stand.
            LoadMonitor.logger.error("", e); //$NON-NLS-1$
        }
    }

    long getTotal() {
        return total;
    }

    long getFree() {
        return free;
    }

    float getUsed() {
        return used;
    }

    @Override
    public String toString() {
        return MessageFormat.format("Disk Used: {0}%, Total: {1} Free: {2}", used, FileUtils.byteCountToDisplaySize(total), FileUtils.byteCountToDisplaySize(free)); //$NON-NLS-1$
    }
}

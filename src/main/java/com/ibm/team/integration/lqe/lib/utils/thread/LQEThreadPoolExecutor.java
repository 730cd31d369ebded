/*
 * Only the way the core size is set changes; all other pool behavior is inherited from
 * ThreadPoolExecutor.
 */
package com.ibm.team.integration.lqe.lib.utils.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor whose pool can be resized by setting the core size first and the maximum
 * size second, in either direction: a core size above the current maximum raises the maximum
 * with it.
 */
public class LQEThreadPoolExecutor extends ThreadPoolExecutor {

    public LQEThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    public void setCorePoolSize(int corePoolSize) {
        // ThreadPoolExecutor needs the core size to be no larger than the maximum, so the maximum
        // is raised first. With core 4 and max 4, setCorePoolSize(8) sets max to 8, then core to
        // 8; lowering the core leaves the maximum as it is.
        if (corePoolSize > getMaximumPoolSize()) {
            super.setMaximumPoolSize(corePoolSize);
        }
        super.setCorePoolSize(corePoolSize);
    }
}

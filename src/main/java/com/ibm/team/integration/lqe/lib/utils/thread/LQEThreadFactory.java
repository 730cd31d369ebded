/*
 * Numbers threads per factory starting from 1 and normalizes each new thread, so pool threads
 * behave the same whatever thread triggered their creation.
 */
package com.ibm.team.integration.lqe.lib.utils.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named "&lt;prefix&gt;-&lt;n&gt;", so the pool a thread belongs to shows in thread
 * dumps and logs.
 */
public class LQEThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger(1);

    public LQEThreadFactory(String prefix) {
        this.prefix = (prefix == null) ? "" : prefix; //$NON-NLS-1$
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement keeps numbers unique across concurrent calls: prefix "worker" gives
        // worker-1, worker-2, and a null prefix gives -1.
        final Thread thread = new Thread(r, this.prefix + "-" + this.count.getAndIncrement()); //$NON-NLS-1$
        // A new Thread copies daemon status and priority from the thread that creates it, so both
        // are reset here to non-daemon and normal priority.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }
}

package com.ibm.team.jis.lqe.maintenance.upgrade;

import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;

import java.util.Properties;

/**
 * UpgradeController runs upgrade handlers required to migrate indexes caches and configurations to support
 * the new version {@code IVersion} for the LQE Jazz application and integrations.
 * 
 * It also produces an IMonitor which can be used to get the status of the running upgrade.
 */
public class UpgradeController {

    private Object lock;
    private Thread task;
    private Thread listener;
    private IMonitor monitor;
    protected boolean startup;

    /**
     * Main constructor. Creates a controller with no upgrade running yet
     */
    UpgradeController() {
        lock = new Object();
        task = null;
        listener = null;
        monitor = null;
        startup = true;
    }

    /**
     * Starts the upgrade task. If needed the upgrade listener will watch the task.
     * 
     * @param from
     * @param to
     * @param props
     * @param provider
     */
    void start(IVersion from, IVersion to, Properties props, IUpgradeAccessor provider) {

        if (provider == null) {
            throw new IllegalArgumentException("sc can not be null");
        }

        if (props == null) {
            throw new IllegalArgumentException("props can not be null");
        }

        if (from == null) {
            throw new IllegalArgumentException("from can not be null");
        }

        if (to == null) {
            throw new IllegalArgumentException("to can not be null");
        }

        // Holding the lock makes checking and setting task one step, so two concurrent calls
        // cannot both launch a task.
        synchronized (lock) {

            // task is never cleared. A controller can therefore run one upgrade in its lifetime,
            // and a second start fails even after the first has finished.
            if (task != null) {
                throw new IllegalStateException("upgrade is already started");
            }

            UpgradeTask runnable = new UpgradeTask(from, to, props, provider);
            // The monitor is published before the thread starts, so getStatus reports this task
            // from its first step.
            monitor = runnable.getMonitor();
            task = new Thread(runnable, new StringBuilder("lqe.").append(UpgradeTask.class.getSimpleName()).toString());
            task.start();

            // if initializing the system, start an listener to restart the app
            if (startup) {
                // Only in startup mode does a listener exist. Without one, nothing here calls
                // upgradeCompleted.
                listener = new Thread(new UpgradeListener(monitor, provider),
                        new StringBuilder("lqe.").append(UpgradeListener.class.getSimpleName()).toString());
                listener.start();
            }
        }
    }

    /**
     * Stops any running threads
     */
    public void stop() {
        synchronized (lock) {

            if (task != null && task.isAlive()) {
                // An interrupt during the wait for getReadyToMigrate reaches the task's catch-all,
                // which records it as the monitor's error.
                task.interrupt();
            }

            if (listener != null && listener.isAlive()) {
                listener.interrupt();
            }
        }

    }

    /**
     * Returns the status monitor for inspecting the status of the upgrade
     * @return
     */
    public IMonitor getStatus() {
        // Null until start has been called. UpgradeUtil.getUpgradeStatus reports started false in
        // that case.
        return monitor;
    }
}

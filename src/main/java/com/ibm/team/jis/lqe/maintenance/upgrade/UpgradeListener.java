/*
 * Runs on its own thread and watches the upgrade monitor it is given, polling it every ten
 * seconds. Once the monitor reports done with no error, it calls the accessor's upgradeCompleted
 * once and stops. If an error is recorded, it stops without that call. An interrupt ends the wait
 * and is logged as a warning.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade;

import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.nls.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listener used to restart the LQE system after the Upgrade Task finishes.
 */
class UpgradeListener implements Runnable {

    private final static Log logger = LogFactory.getLog(UpgradeListener.class);

    private final IMonitor monitor;
    private final IUpgradeAccessor accessor;

    UpgradeListener(IMonitor monitor, IUpgradeAccessor accessor) {

        if (monitor == null) {
            throw new IllegalArgumentException("monitor can not be null");
        }

        if (accessor == null) {
            throw new IllegalArgumentException("accessor can not be null");
        }

        this.monitor = monitor;
        this.accessor = accessor;
    }

    @Override
    public void run()
    {
        try
        {

            // wait for the Upgrader Task to be done and restart the system
            boolean done = false;
            while (!done)
            {
                // Sleeping before each check means at least ten seconds pass even if the task has
                // already finished.
                Thread.sleep(10000);
                // The error must be checked as well as isDone, because UpgradeMonitor also reports
                // done once an error is recorded; without this check upgradeCompleted would run
                // after a failed upgrade.
                if (monitor.isDone() && monitor.getError() == null)
                {
                    accessor.upgradeCompleted();
                    done = true;
                } else if (monitor.getError() != null)
                {
                    done = true;
                }
            }
        }
        catch (InterruptedException e)
        {
            logger.warn(Messages.getServerString("UpgradeListener.0"), e);
            // nothing more to do
        }
    }
}

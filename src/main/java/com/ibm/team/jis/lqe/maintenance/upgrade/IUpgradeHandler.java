package com.ibm.team.jis.lqe.maintenance.upgrade;

import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;

import java.util.Properties;

/**
 * An interface for updating the LQE storage to bring it up to date with the running application
 */
public interface IUpgradeHandler
{
    /**
     * Returns the total units of work to be performed during the upgrade process. Used to determine %
     * complete.
     * 
     * @return
     */
    public int getTotalWorkUnits ();

    /**
     * Performs an upgrade task
     * 
     * props - external properties that can be used to configure upgrade parameters like tunable values or
     * job size; accessor - used to lookup readers and stores; monitor - maintains upgrade status for public
     * consumption
     * 
     * @param props
     * @param accessor
     * @param monitor
     * @throws UpgradeException
     */
    public void doUpgrade ( Properties props, IUpgradeAccessor accessor, IMonitor monitor)
            throws UpgradeException;
}

package com.ibm.team.integration.lqe.lib.trsparser;

import com.ibm.team.integration.lqe.lib.utils.service.IDailySchedule;

/**
 * Define a validation schedule to the TRS proxy
 * 
 */
public interface IValidationSchedule extends IDailySchedule 
{
    /** @return if the validation is enabled on this TRS proxy */
    public boolean isEnabled();
}

/*
 * Pairs deletion metrics with validation metrics through the InitialIndexHealthMetrics
 * constructor, and narrows getBaseMetrics to ValidationHealthMetrics so callers can read the
 * validation counters without casting.
 */
package com.ibm.team.integration.lqe.lib.indexer.metrics;

import java.beans.ConstructorProperties;

public class ValidationOpHealthMetrics extends InitialIndexHealthMetrics
{

	@ConstructorProperties({ "deletionMetrics", "baseMetrics" })
	public ValidationOpHealthMetrics(DeletionTaskHealthMetrics deletionMetrics, ValidationHealthMetrics baseMetrics)
	{
		super(deletionMetrics, baseMetrics);
	}
	
	 @Override
	 public ValidationHealthMetrics getBaseMetrics()
	    {
	        return (ValidationHealthMetrics) super.getBaseMetrics();
	    }
}

/*
 * Identity trajectory strategy: doCalculation hands back its input unchanged, giving a
 * straight-line mapping.
 */
package com.ibm.team.integration.reporting.ui.utils;

import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil.ChartData;
import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil.ChartData.TrajectoryCalculation;

class LinearCalculation implements TrajectoryCalculation {

    final ChartData chartData;

    LinearCalculation(ChartData data) {
        this.chartData = data;
    }

    @Override
    public double doCalculation(double progress) {
        // No range check is applied, so an input of 1.5 comes back as 1.5.
        return progress;
    }

}

/*
 * Plugs ChartData's cube mapping into the TrajectoryCalculation interface as one selectable
 * strategy.
 */
package com.ibm.team.integration.reporting.ui.utils;

import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil.ChartData;
import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil.ChartData.TrajectoryCalculation;

class CubeCalculation implements TrajectoryCalculation {

    final ChartData chartData;

    CubeCalculation(ChartData data) {
        this.chartData = data;
    }

    @Override
    public double doCalculation(double progress) {
        // The result depends entirely on chartData.cube; this class adds no scaling or clamping of
        // its own.
        return chartData.cube(progress);
    }

}

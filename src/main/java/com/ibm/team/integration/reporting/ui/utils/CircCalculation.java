/*
 * Plugs ChartData's circ mapping into the TrajectoryCalculation interface as one selectable
 * strategy.
 */
package com.ibm.team.integration.reporting.ui.utils;

import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil.ChartData;
import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil.ChartData.TrajectoryCalculation;

class CircCalculation implements TrajectoryCalculation {

    final ChartData chartData;

    CircCalculation(ChartData data) {
        this.chartData = data;
    }

    @Override
    public double doCalculation(double progress) {
        // The result depends entirely on chartData.circ; this class adds no scaling or clamping of
        // its own.
        return chartData.circ(progress);
    }

}

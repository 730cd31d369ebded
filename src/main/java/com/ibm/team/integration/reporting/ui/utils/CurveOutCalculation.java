/*
 * Supplies a TrajectoryCalculation that sends each progress value to the curve-out mapping of the
 * CurveTransform it was built with.
 */
package com.ibm.team.integration.reporting.ui.utils;

import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil.ChartData;
import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil.ChartData.CurveTransform;
import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil.ChartData.TrajectoryCalculation;

class CurveOutCalculation implements TrajectoryCalculation {

    final ChartData chartData;
    private final CurveTransform curveTransform;

    CurveOutCalculation(ChartData data, CurveTransform transform) {
        this.chartData = data;
        this.curveTransform = transform;
    }

    @Override
    public double doCalculation(double progress) {
        // The output comes from the transform given at construction, so instances holding
        // different transforms map the same progress to different values.
        return curveTransform.doCurveOut(progress);
    }

}

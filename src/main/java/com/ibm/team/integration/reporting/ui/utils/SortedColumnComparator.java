/*
 * Orders column names by where they sit in a given list, for any sort that takes a
 * Comparator<String>.
 */
package com.ibm.team.integration.reporting.ui.utils;

import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil.ChartData;

import java.util.Comparator;
import java.util.List;

class SortedColumnComparator implements Comparator<String> {

    final ChartData chartData;
    private final List sortedColumnNames;

    SortedColumnComparator(ChartData data, List list) {
        this.chartData = data;
        this.sortedColumnNames = list;
    }

    @Override
    public int compare(String o1, String o2) {
        int index1 = sortedColumnNames.indexOf(o1);
        int index2 = sortedColumnNames.indexOf(o2);
        // indexOf gives -1 for a name not in the list, so such names sort first; positions 0 and 2
        // yield -2.
        return index1 - index2;
    }

}

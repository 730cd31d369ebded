package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;

/**
 * Returns the number of the week in the year specified by the parameter.
 * <ul>
 * <li>This function returns 1 if the argument date is the beginning of the
 * calendar year (January 1 in the GMT time zone)</li>
 * </ul>
 */
public class WeekOfYear extends CalendarConverter {

    /**
     * The week number follows the default locale's week rules, so late December can fall in week
     * 1.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        return fieldToInt(v, Calendar.WEEK_OF_YEAR);
    }

}

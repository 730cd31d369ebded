package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;

/**
 * Returns the number of the week in the month specified by the parameter.
 * <ul>
 * <li>This function returns 1 if the argument date is the beginning of the
 * calendar month (in the GMT time zone)</li>
 * </ul>
 */
public class WeekOfMonth extends CalendarConverter {

    /**
     * The week number depends on the default locale's first day of the week and minimum days in
     * the first week.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        return fieldToInt(v, Calendar.WEEK_OF_MONTH);
    }
}

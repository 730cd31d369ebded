package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;

/**
 * Returns a number representing the day of the year that the parameter date
 * falls on.
 * <ul>
 * <li>This function returns 1 if the argument date is the beginning of the
 * calendar year (January 1 in the GMT time zone)</li>
 * </ul>
 */
public class DayOfYear extends CalendarConverter {

    /**
     * Returns 1 to 365, or 366 in leap years, counted in the GMT calendar.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        return fieldToInt(v, Calendar.DAY_OF_YEAR);
    }

}

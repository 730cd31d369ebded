package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;

/**
 * Returns the ordinal of the day of the week within the month specified by the parameter.
 * <ul>
 * <li>This function returns 1 if the argument date falls on days 1 to 7 of the
 * month (in the GMT time zone).</li>
 * </ul>
 */
public class DayOfWeekInMonth extends CalendarConverter {

    /**
     * Days 1 to 7 give 1, days 8 to 14 give 2, and days 29 to 31 give 5.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        return fieldToInt(v, Calendar.DAY_OF_WEEK_IN_MONTH);
    }
}

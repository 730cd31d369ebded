package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;

/**
 * Returns the number of the day in the week specified by the parameter.
 * <ul>
 * <li>This function returns 1 if the argument date is the beginning of the
 * week, ASSUMED TO BE SUNDAY in the GMT time zone).</li>
 * </ul>
 */
public class DayOfWeek extends CalendarConverter {

    /**
     * Calendar numbers days with Sunday as 1 through Saturday as 7, whatever the locale's first
     * day of the week.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        return fieldToInt(v, Calendar.DAY_OF_WEEK);
    }
}

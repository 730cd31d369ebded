package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;

/**
 * Returns the number of the day in the month specified by the parameter.
 * <ul>
 * <li>This function returns 1 if the argument date is the beginning of the
 * calendar month (in the GMT time zone)</li>
 * </ul>
 */
public class DayOfMonth extends CalendarConverter {

    /**
     * Returns 1 to 31, computed in GMT.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        return fieldToInt(v, Calendar.DAY_OF_MONTH);
    }
}

package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;

/**
 * Returns a zero-based number representing the month of the year specified by the parameter.
 * <ul>
 * <li>This function returns 0 if the argument date represents January.</li>
 * <li>This function returns 1 if the argument date represents February.</li>
 * <li>This function returns 2 if the argument date represents March.</li>
 * <li>This function returns 3 if the argument date represents April.</li>
 * <li>This function returns 4 if the argument date represents May.</li>
 * <li>This function returns 5 if the argument date represents June.</li>
 * <li>This function returns 6 if the argument date represents July.</li>
 * <li>This function returns 7 if the argument date represents August.</li>
 * <li>This function returns 8 if the argument date represents September.</li>
 * <li>This function returns 9 if the argument date represents October.</li>
 * <li>This function returns 10 if the argument date represents November.</li>
 * <li>This function returns 11 if the argument date represents December.</li>
 * </ul>
 */
public class Month extends CalendarConverter {

    /**
     * Calendar.MONTH is zero-based, so add 1 for the usual 1 to 12 numbering. For example, March
     * gives 2.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        // The month is taken in GMT, so 2020-03-31T23:30-02:00 gives 3, which is April.
        return fieldToInt(v, Calendar.MONTH);
    }

}

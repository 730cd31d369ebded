package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;

/**
 * Returns a number representing the quarter the parameter date falls in.
 * <ul>
 * <li>This function returns 1 if the argument date represents January, February, or March.</li>
 * <li>This function returns 2 if the argument date represents April, May, or June.</li>
 * <li>This function returns 3 if the argument date represents July, August, or September.</li>
 * <li>This function returns 4 if the argument date represents October, November, or December.</li>
 * </ul>
 */
public class Quarter extends CalendarConverter {

    /**
     * The month is computed in GMT before grouping into quarters.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        final Calendar c = fromNode(v);
        final int month = c.get(Calendar.MONTH);
        // Cases fall through in groups of three months.
        switch (month) {
        case Calendar.JANUARY:
        case Calendar.FEBRUARY:
        case Calendar.MARCH:
            return NodeValue.makeInteger(1);
        case Calendar.APRIL:
        case Calendar.MAY:
        case Calendar.JUNE:
            return NodeValue.makeInteger(2);
        case Calendar.JULY:
        case Calendar.AUGUST:
        case Calendar.SEPTEMBER:
            return NodeValue.makeInteger(3);
        }
        // Any month not matched above, that is October to December, gives 4.
        return NodeValue.makeInteger(4);
    }
}

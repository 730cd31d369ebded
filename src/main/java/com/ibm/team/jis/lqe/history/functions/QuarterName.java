package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.Calendar;

/**
 * Returns the human-readable name of the quarter the parameter date falls in.
 * <ul>
 * <li>This function returns the "QuarterName.q01" message if the argument date falls in the first quarter (January, February, or March).</li>
 * <li>This function returns the "QuarterName.q02" message if the argument date falls in the second quarter (April, May, or June).</li>
 * <li>This function returns the "QuarterName.q03" message if the argument date falls in the third quarter (July, August, or September).</li>
 * <li>This function returns the "QuarterName.q04" message if the argument date falls in the fourth quarter (October, November, or December).</li>
 * </ul>
 */
public class QuarterName extends CalendarConverter {

    /**
     * Quarter names come from localized server messages, not from the Calendar.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        final Calendar c = fromNode(v);
        final int month = c.get(Calendar.MONTH);
        // Cases fall through in groups of three months, the same grouping Quarter uses.
        switch (month) {
        case Calendar.JANUARY:
        case Calendar.FEBRUARY:
        case Calendar.MARCH:
            return NodeValue.makeString(Messages.getServerString("QuarterName.q01")); //$NON-NLS-1$
        case Calendar.APRIL:
        case Calendar.MAY:
        case Calendar.JUNE:
            return NodeValue.makeString(Messages.getServerString("QuarterName.q02")); //$NON-NLS-1$
        case Calendar.JULY:
        case Calendar.AUGUST:
        case Calendar.SEPTEMBER:
            return NodeValue.makeString(Messages.getServerString("QuarterName.q03")); //$NON-NLS-1$
        }
        // Any month not matched above, that is October to December, falls into the fourth quarter.
        return NodeValue.makeString(Messages.getServerString("QuarterName.q04")); //$NON-NLS-1$
    }

}

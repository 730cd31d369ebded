package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Used with a distinct (i.e. group-by) on a group-by value to create unions in SPARQL.
 * <ul>
 * <li>This function returns {@code true} if the current time (GMT), assumed not to vary at the day-boundary, occurs
 * on the same date (year and day) as the provided value</li>
 * <li>Otherwise, it returns {@code false}</li>
 * </ul>
 */
public class IsToday extends CalendarConverter {

    /**
     * Both sides are in GMT, so a value that is today in local time can still return false near
     * midnight.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        // The current time is read on every call, so rows evaluated on either side of midnight can
        // give different results.
        final Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
        final Calendar other = fromNode(v);
        //compare by fields rather than by millis
        final boolean same = today.get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
                             today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
        return NodeValue.makeBoolean(same);
    }

}

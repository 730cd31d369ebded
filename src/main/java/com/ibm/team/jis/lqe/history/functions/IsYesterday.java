package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Used with a distinct (i.e. group-by) on a group-by value to create unions in SPARQL.
 * <ul>
 * <li>This function returns {@code true} if the current time (GMT), assumed not to vary at the day-boundary, less
 * one day, occurs on the same date (year and day) as the provided value</li>
 * <li>Otherwise, it returns {@code false}</li>
 * </ul>
 */
public class IsYesterday extends CalendarConverter {
    /**
     * Compares against the GMT date one day before now, using year and day of year.
     */
    @Override
    public NodeValue exec(
        NodeValue v) {
        final Calendar yesterday = Calendar.getInstance(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
        // add rather than roll carries into the year, so on January 1, 2021 yesterday becomes
        // December 31, 2020.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        final Calendar other = fromNode(v);
        //compare by fields rather than by millis
        final boolean same = yesterday.get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
                             yesterday.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
        return NodeValue.makeBoolean(same);
    }
}

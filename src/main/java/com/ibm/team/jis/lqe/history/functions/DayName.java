package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;
import java.util.Locale;

/**
 * Returns the capitalized name of the day of the week specified by the <tt>xsd:dateTime</tt>
 * argument.
 * <ul>
 * <li>This function returns "Sunday" if the argument date represents Sunday</li>
 * <li>This function returns "Monday" if the argument date represents Monday</li>
 * <li>This function returns "Tuesday" if the argument date represents Tuesday</li>
 * <li>This function returns "Wednesday" if the argument date represents Wednesday</li>
 * <li>This function returns "Thursday" if the argument date represents Thursday</li>
 * <li>This function returns "Friday" if the argument date represents Friday</li>
 * <li>This function returns "Saturday" if the argument date represents Saturday</li>
 * </ul>
 */
public class DayName extends CalendarConverter {

    /**
     * The day is computed in GMT.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        final Calendar c = fromNode(v);
        // The name uses the JVM default locale, so the English names listed above appear only
        // under an English default locale.
        return NodeValue.makeString(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
    }

}

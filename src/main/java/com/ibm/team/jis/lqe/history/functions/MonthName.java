package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;
import java.util.Locale;

/**
 * Returns the capitalized name of the month specified by the <tt>xsd:dateTime</tt>
 * argument.
 * <ul>
 * <li>This function returns "January" if the argument date represents January</li>
 * <li>This function returns "February" if the argument date represents February</li>
 * <li>This function returns "March" if the argument date represents March</li>
 * <li>This function returns "April" if the argument date represents April</li>
 * <li>This function returns "May" if the argument date represents May</li>
 * <li>This function returns "June" if the argument date represents June</li>
 * <li>This function returns "July" if the argument date represents July</li>
 * <li>This function returns "August" if the argument date represents August</li>
 * <li>This function returns "September" if the argument date represents September</li>
 * <li>This function returns "October" if the argument date represents October</li>
 * <li>This function returns "November" if the argument date represents November</li>
 * <li>This function returns "December" if the argument date represents December</li>
 * </ul>
 */
public class MonthName extends CalendarConverter {

    /**
     * The month is computed in GMT.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        final Calendar c = fromNode(v);
        // The name follows the JVM default locale, so the English names listed above appear only
        // under an English default locale.
        return NodeValue.makeString(c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
    }

}

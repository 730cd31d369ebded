package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.ExprEvalException;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase3;
import com.ibm.icu.text.MessageFormat;
import com.ibm.team.jis.lqe.nls.Messages;

import java.time.temporal.ChronoUnit;
import java.util.Calendar;

/**
 * Returns the difference in days, hours, or minutes between the two arguments
 * (or an error).
 * <ul>
 * <li>This function returns the difference in days if provided with "day".</li>
 * <li>This function returns the difference in hours if provided with "hour".</li>
 * <li>This function returns the difference in minutes if provided with "minute".</li>
 * <li>Otherwise, this function returns an error.</li>
 * </ul>
 */
public class DateDiff extends FunctionBase3 {
    /**
     * Arguments are the unit, then the start, then the end; the result is negative when the end is
     * before the start.
     */
    @Override
    public NodeValue exec(final NodeValue v1, final NodeValue v2, final NodeValue v3) {
        final ChronoUnit unit = getUnit(v1);
        final Calendar c1 = CalendarUtils.fromNode(v2);
        final Calendar c2 = CalendarUtils.fromNode(v3);
        // Counts whole units, truncated toward zero. For example, 2020-01-01T00:00Z to
        // 2020-01-02T23:00Z is 1 in days and 47 in hours. Zones do not matter because instants are
        // compared.
        final long diff = unit.between(c1.toInstant(), c2.toInstant());
        return NodeValue.makeNodeInteger(diff);
    }

    /**
     * Matching ignores case, so "Day" and "HOUR" are accepted; any other string throws
     * ExprEvalException.
     */
    private ChronoUnit getUnit(final NodeValue v1) {
        final String val = v1.asString();
        if (val.equalsIgnoreCase("day")) { //$NON-NLS-1$
            return ChronoUnit.DAYS;
        } else if (val.equalsIgnoreCase("hour")) { //$NON-NLS-1$
            return ChronoUnit.HOURS;
        } else if (val.equalsIgnoreCase("minute")) { //$NON-NLS-1$
            return ChronoUnit.MINUTES;
        }
        throw new ExprEvalException(MessageFormat.format(Messages.getServerString("DateDiff.funcerror"), val)); //$NON-NLS-1$
    }

}

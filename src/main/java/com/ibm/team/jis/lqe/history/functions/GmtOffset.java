package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;

/**
 * Returns the zone offset in milliseconds of the calendar built from the <tt>xsd:dateTime</tt>
 * argument, which is normalized to the GMT time zone.
 */
public class GmtOffset extends CalendarConverter {

    /**
     * With CalendarUtils.fromNode the zone is always GMT, so this returns 0.
     */
    @Override
    public NodeValue exec(final NodeValue v) {
        return fieldToInt(v, Calendar.ZONE_OFFSET);
    }
}

package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;

import java.util.Calendar;

/**
 * Returns a number representing the year specified by the parameter.
 */
public class Year extends CalendarConverter {

    @Override
    public NodeValue exec(final NodeValue v) {
        // The year is computed in GMT.
        return fieldToInt(v, Calendar.YEAR);
    }

}

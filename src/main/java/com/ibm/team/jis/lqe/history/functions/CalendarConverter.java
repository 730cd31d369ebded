/*
 * Shared base for one-argument SPARQL date functions, each of which converts its xsd:dateTime
 * argument to a GMT Calendar before reading it.
 */
package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase1;

import java.util.Calendar;

abstract class CalendarConverter extends FunctionBase1 {

    protected CalendarConverter() {
    }

    /**
     * Returns the value of the given Calendar field constant; for example, Calendar.MONTH gives
     * the zero-based 0 for January.
     */
    protected NodeValue fieldToInt(final NodeValue v, final int field) {
        final Calendar utc = fromNode(v);
        return NodeValue.makeInteger(utc.get(field));
    }

    protected Calendar fromNode(final NodeValue v) {
        return CalendarUtils.fromNode(v);
    }

}

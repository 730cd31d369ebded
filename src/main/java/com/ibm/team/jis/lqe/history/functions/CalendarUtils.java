/*
 * Converts SPARQL xsd:dateTime values into java.util.Calendar objects whose fields read in GMT;
 * CalendarConverter and DateDiff reach it through fromNode.
 */
package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.sparql.expr.ExprEvalException;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

public class CalendarUtils {

    public static Calendar fromNode(final NodeValue v) {
        if (v.isDateTime()) {
            final XMLGregorianCalendar xml = v.getDateTime();
            return fromXml(xml);
        }
        // Any argument that is not a dateTime, such as a plain string or an integer, makes the
        // SPARQL expression fail with this error.
        throw new ExprEvalException(Messages.getServerString("CalendarConverter.funcerror")); //$NON-NLS-1$
    }

    public static Calendar fromXml(final XMLGregorianCalendar xml) {
        final GregorianCalendar gc = xml.toGregorianCalendar();
        final Calendar cal = Calendar.getInstance();
        // Only the instant is copied, so the zone change below keeps the moment but shifts the
        // fields: 2020-01-01T01:00:00+02:00 reads as 2019-12-31, 23:00 in GMT.
        cal.setTimeInMillis(gc.getTimeInMillis());
        final int offset = cal.get(Calendar.ZONE_OFFSET);
        //assume all dates are stored in normalized, UTC format
        cal.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
        return cal;
    }

}

package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase0;
import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.lqe.lib.dataset.query.ServiceUtil;
import com.ibm.team.integration.lqe.lib.history.MetricVocab;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.ParseException;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the dateTime parsed from the metric date URI in the query context,
 * or the current time if that URI can't be parsed.
 */
public class UtcMidnight extends FunctionBase0 {

    /**
     * Logs the unparsable date URI before falling back to the current time.
     */
    private static final Log logger = LogFactory.getLog(UtcMidnight.class);

    /**
     * Despite the name, no truncation to midnight happens here; the time is whatever
     * MetricVocab.parse returns.
     */
    @Override
    public NodeValue exec() {
        final Calendar cal = Calendar.getInstance();
        try {
            // Only ParseException triggers the fallback; any other exception thrown while parsing
            // propagates.
            cal.setTimeInMillis(MetricVocab.parse(getContext().getAsString(ServiceUtil.symMetricDateUri)));
        } catch (ParseException e) {
            logger.error(
                MessageFormat.format(Messages.getServerString("UtcMidnight.parseError"), //$NON-NLS-1$
                    getContext().getAsString(ServiceUtil.symMetricDateUri)),
                e);
            //fall back to now.
            cal.setTimeInMillis(System.currentTimeMillis());
        }
        // The calendar keeps the default zone; XSDDateTime formats it as an xsd:dateTime.
        final XSDDateTime xsd = new XSDDateTime(cal);
        return NodeValue.makeDateTime(xsd.toString());
    }

}

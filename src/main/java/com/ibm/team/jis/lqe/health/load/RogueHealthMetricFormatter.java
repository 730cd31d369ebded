/*
 * Renders a rogueEvt health metric as localized text. It reads startTime and endTime from the
 * metric JSON to show how long the query ran. The details also include the query's start time and
 * the query itself, in a plain-text form and an HTML form. A metric missing any field these
 * methods read causes an IllegalStateException.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class RogueHealthMetricFormatter extends AbstractHealthMetricFormatter {

    public RogueHealthMetricFormatter (final JSONObject metricJson, final Locale locale) {
        super(HealthMetricType.rogueEvt, metricJson, locale);
    }

    @Override
    public String metricTypeAsText () {
        return Messages.getClientString("feed.category.type.term.label.rogue", getLocale());
    }

    @Override
    public String titleAsText () {
        try {
            final JSONObject metricJson = getMetricJson();
            final long start = metricJson.getLong("startTime");
            final long end = metricJson.getLong("endTime");
            // Duration is end minus start, spelled out with zero leading and trailing units
            // dropped; for example, 125000 gives "2 minutes 5 seconds".
            return MessageFormat.format(Messages.getClientString("notification.title.rogue", getLocale()),
                    DurationFormatUtils.formatDurationWords(end - start, true, true));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected String getStatusKeyName () {
        return "status";
    }

    @Override
    public String detailsAsText () {
        final JSONObject metricJson = getMetricJson();
        try {
            final long start = metricJson.getLong("startTime");
            final long end = metricJson.getLong("endTime");
            final Object[] params = new Object[] {
                    DurationFormatUtils.formatDurationWords(end - start, true, true),
                    DateUtil.formatLocalTimeISO8601(start),
                    metricJson.get("query")
            };
            return MessageFormat.format(Messages.getClientString("notification.body.rogue.v2", getLocale()), params);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String detailsAsHtml () {
        final JSONObject metricJson = getMetricJson();
        try {
            final long start = metricJson.getLong("startTime");
            final long end = metricJson.getLong("endTime");

            final Object[] params = new Object[] {
                    DurationFormatUtils.formatDurationWords(end - start, true, true),
                    start,
                    StringEscapeUtils.escapeHtml4(String.valueOf(metricJson.get("query")))
            };
            return MessageFormat.format(Messages.getClientString("notification.body.html.rogue", getLocale()), params);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

}

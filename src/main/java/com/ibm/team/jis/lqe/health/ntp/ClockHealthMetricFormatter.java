/*
 * Turns a clock-check metric, held as JSON by the base formatter, into localized plain text and
 * HTML for notifications. Each text method reads the JSON "type" field and appends it to a message
 * key, so every result type needs its own title and body messages. Success and failure bodies take
 * the measured and allowed difference plus the timestamp, while other types take only the
 * timestamp. JSON read errors become IllegalStateException, since the JSON is expected to have
 * been built by ClockVerificationResult with all fields present.
 */
package com.ibm.team.jis.lqe.health.ntp;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.Locale;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ClockHealthMetricFormatter extends AbstractHealthMetricFormatter {

    private static final long serialVersionUID = 1L;
    
    /**
     * Used only by detailsAsHtml, where it is passed to DateUtil.getDisplayDateTime; plain text
     * ignores it and uses formatLocalTimeISO8601. It is null when the two-argument constructor is
     * used.
     */
    private final Integer timezoneOffset;

    /**
     * Create a ClockHealthMetricFormatter
     * 
     * @param metricsJson the {@link JSONObject} containing information about this metrics event
     * @param locale 
     */
    public ClockHealthMetricFormatter(JSONObject metricsJson, Locale locale) {
        // Delegates with a null timezone offset, which is handed unchanged to DateUtil when HTML
        // is rendered.
        this(metricsJson, locale, null);
    }
    
    /**
     * Create a ClockHealthMetricFormatter
     * 
     * @param metricsJson the {@link JSONObject} containing information about this metrics event
     * @param locale 
     */
    public ClockHealthMetricFormatter(JSONObject metricsJson, Locale locale, Integer timezoneOffset) {
        super(HealthMetricType.clockEvt, metricsJson, locale);
        this.timezoneOffset = timezoneOffset;
    }

    @Override
    public String metricTypeAsText() {
        return Messages.getClientString("feed.category.type.term.label.clock", getLocale());
    }
    
    @Override
    protected String getStatusKeyName() {
        // Names the JSON key that holds the status; ClockVerificationResult writes "success" there
        // for success and "warnings" for every other type.
        return ClockVerificationResult.STATUS;
    }

    @Override
    public String titleAsText() {
        try {
            JSONObject metricJson = getMetricJson();
            String type = metricJson.getString(ClockVerificationResult.TYPE);
            // The key is built from the stored type, for example "hostNotFound" gives
            // "notification.title.clock.hostNotFound".
            return Messages.getClientString("notification.title.clock." + type, getLocale());
        } catch (JSONException ex) {
            // metric JSON should always be constructed correctly
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String detailsAsText() {
        try {
            JSONObject metricJson = getMetricJson();
            String type = metricJson.getString(ClockVerificationResult.TYPE);
            // Only success and failure carry real differences; other types are stored with 0 for
            // both, so their messages get the timestamp as the sole argument {0}.
            if (type.equals(ClockVerificationResult.TYPE_SUCCESS) || type.equals(ClockVerificationResult.TYPE_FAILURE)) {
                // Arguments are {0} the measured offset in ms, {1} the allowed offset in ms and
                // {2} the check time as local ISO 8601.
                return MessageFormat.format(Messages.getClientString("notification.body.clock." + type, getLocale()),
                        metricJson.getLong(ClockVerificationResult.TIME_DIFFERENCE),
                        metricJson.getLong(ClockVerificationResult.ALLOWED_DIFFERENCE),
                        DateUtil.formatLocalTimeISO8601(metricJson.getLong(ClockVerificationResult.TIMESTAMP)));
            }

            return MessageFormat.format(Messages.getClientString("notification.body.clock." + type, getLocale()),
                    DateUtil.formatLocalTimeISO8601(metricJson.getLong(ClockVerificationResult.TIMESTAMP)));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    @Override
    public String detailsAsHtml() {
        try {
            JSONObject metricJson = getMetricJson();
            String type = metricJson.getString(ClockVerificationResult.TYPE);
            if (type.equals(ClockVerificationResult.TYPE_SUCCESS) || type.equals(ClockVerificationResult.TYPE_FAILURE)) {
                // The HTML arguments are shifted by one from the plain text: {0} is the title
                // (titleAsText re-reads the JSON), then offset, allowed offset and the display
                // date using the locale and timezoneOffset.
                return MessageFormat.format(Messages.getClientString("notification.body.html.clock." + type, getLocale()),
                        titleAsText(),
                        metricJson.getLong(ClockVerificationResult.TIME_DIFFERENCE),
                        metricJson.getLong(ClockVerificationResult.ALLOWED_DIFFERENCE),
                        DateUtil.getDisplayDateTime(metricJson.getLong(ClockVerificationResult.TIMESTAMP),
                                getLocale(),
                                this.timezoneOffset));
            }

            // For the other types the HTML message takes {0} the title and {1} the display date.
            return MessageFormat.format(Messages.getClientString("notification.body.html.clock." + type, getLocale()),
                    titleAsText(),
                    DateUtil.getDisplayDateTime(metricJson.getLong(ClockVerificationResult.TIMESTAMP),
                            getLocale(),
                            this.timezoneOffset));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

/*
 * Base for health metric formatters: holds the metric type, its raw JSON and an optional locale,
 * and derives the status and type text, while subclasses name the JSON key that holds the status
 * and do the text and HTML formatting.
 */
package com.ibm.team.integration.lqe.lib.health;

import java.util.Locale;

import org.apache.wink.json4j.JSONObject;

public abstract class AbstractHealthMetricFormatter implements IHealthMetricFormatter {

    private final HealthMetricType type;
    private final JSONObject metricJson;

    private Locale locale = null;

    protected AbstractHealthMetricFormatter(HealthMetricType type, JSONObject metricJson, Locale locale) {
        // Type and JSON are required; the locale may be null.
        if(type == null)
            throw new IllegalArgumentException("type can not be null or empty"); //$NON-NLS-1$
        if(metricJson == null)
            throw new IllegalArgumentException("metricJson can not be null");
        this.metricJson = metricJson;
        this.locale = locale;
        this.type = type;
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject getMetricJson() {
        return metricJson;
    }

    protected final Locale getLocale() {
        return locale;
    }

    protected abstract String getStatusKeyName();

    /** {@inheritDoc} */
    @Override
    public String getStatus() {
        // The key comes from the subclass; a null result falls back to "success".
        String s = getMetricJson().optString(getStatusKeyName());
        if(s == null)
            s = "success"; //$NON-NLS-1$
        return s;
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return type.name();
    }

}

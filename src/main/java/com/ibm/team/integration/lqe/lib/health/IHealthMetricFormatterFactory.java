/*
 * Picks a formatter by metric type name; the overloads differ only in which of locale, sequence
 * number and title prefix they pass, and isEnabled and getFormatterName answer per type.
 */
package com.ibm.team.integration.lqe.lib.health;

import java.util.Locale;

import org.apache.wink.json4j.JSONObject;

public interface IHealthMetricFormatterFactory {

    public abstract IHealthMetricFormatter getFormatter(String type, JSONObject metricJson, Locale locale,
            Integer sequence, String titlePrefix);

    public abstract IHealthMetricFormatter getFormatter(String type, JSONObject metricJson, Locale locale,
            Integer sequence);

    public abstract IHealthMetricFormatter getFormatter(String type, JSONObject metricJson, Locale locale);

    public abstract IHealthMetricFormatter getFormatter(String type, JSONObject metricJson, String titlePrefix);

    public abstract IHealthMetricFormatter getFormatter(String type, JSONObject metricJson);

    public String getFormatterName(String type);

    public boolean isEnabled(String type);

}

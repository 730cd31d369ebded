package com.ibm.team.integration.lqe.lib.health;

import org.apache.wink.json4j.JSONObject;

/**
 * Helper class to format the unpacked metricjson returned by the server.
 */
public interface IHealthMetricFormatter {

    /**
     * @return the metric type as text
     */
    String metricTypeAsText();

    /**
     * @return the title as text
     */
    String titleAsText();

    /**
     * @return the metric details as text
     */
    String detailsAsText();

    /**
     * @return the metric details as HTML.
     */
    String detailsAsHtml();

    /**
     * @return the raw metric JSON
     */
    JSONObject getMetricJson();

    /**
     * @return the metric status string
     */
    String getStatus();

    /**
     * Retrieve the LQE health metric type.
     * @return the type which should match a {@link HealthMetricType} name
     */
    String getType();
}

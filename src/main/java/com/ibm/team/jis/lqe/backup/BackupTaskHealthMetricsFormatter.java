/*
 * Renders a backup health metric, given as a JSON object, into localized titles and bodies in
 * plain-text and HTML form. The metric's status picks the title, and a status of "failed" switches
 * to separate body builders that add a reason message and optional details. Each body fills an
 * ordered parameter array into a message-catalog pattern with MessageFormat, so the order of
 * values in each array must match the placeholders of its pattern. Elapsed time is endTime minus
 * startTime, and it is left null when no startTime is present.
 */
package com.ibm.team.jis.lqe.backup;

import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.util.HealthMetricsUtil;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class BackupTaskHealthMetricsFormatter extends AbstractHealthMetricFormatter {

    public BackupTaskHealthMetricsFormatter(JSONObject metricJson, Locale locale) {
        // Fixes the metric type to backup; the JSON and locale are kept by the base class.
        super(HealthMetricType.backup, metricJson, locale);
    }

    @Override
    public String metricTypeAsText() {
        return Messages.getClientString("feed.category.type.term.label.backup", getLocale()); //$NON-NLS-1$
    }

    @Override
    public String titleAsText() {
        // Any status other than success or warnings, including an unknown value, gets the failed
        // title.
        String status = getStatus();
        if (status.equals("success")) { //$NON-NLS-1$
            return Messages.getClientString("notification.title.backup.success", getLocale()); //$NON-NLS-1$
        } else if (status.equals("warnings")) { //$NON-NLS-1$
            return Messages.getClientString("notification.title.backup.warnings", getLocale()); //$NON-NLS-1$
        } else {
            return Messages.getClientString("notification.title.backup.failed", getLocale()); //$NON-NLS-1$
        }
    }

    /**
     * Turns a null node id into an empty string, because MessageFormat would otherwise print the
     * word null.
     */
    private String getNodeName(String nodeId) {
        String nodeName;
        if (nodeId == null) {
            nodeName = ""; //$NON-NLS-1$
        } else {
            nodeName = nodeId;
        }
        return nodeName;
    }

    private String failedAsText() {
        String elapsedTime;
        JSONObject metricJson = getMetricJson();
        try {
            // With startTime 1000 and endTime 61000, a difference of 60000 is passed to
            // getDurationDisplay; without startTime, the {1} slot stays null.
            if (!metricJson.containsKey("startTime")) { //$NON-NLS-1$
                elapsedTime = null;
            } else {
                elapsedTime =
                        HealthMetricsUtil.getDurationDisplay(metricJson.optLong("endTime") -
                            metricJson.optLong("startTime"), getLocale());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        String node = getNodeName(metricJson.optString("nodeId"));
        String details = metricJson.optString("details"); //$NON-NLS-1$

        // Placeholders in order are title, elapsed time, start, end, location, size, reason
        // message, node and details. The reason message key is the fixed prefix plus the metric's
        // reason value.
        Object[] params = { titleAsText(), elapsedTime,
                DateUtil.formatLocalTimeISO8601((Long) metricJson.opt("startTime")),
                DateUtil.formatLocalTimeISO8601((Long) metricJson.opt("endTime")),
                metricJson.opt("location"), metricJson.opt("size"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getServerString("notification.detail.backup.failed." + //$NON-NLS-1$
                                metricJson.opt("reason")), node, details }; //$NON-NLS-1$

        // The detailed pattern is chosen only when details is non-null and non-empty.
        String format =
                Messages.getClientString(details != null && !details.isEmpty() ?
                        "notification.body.backup.failed.detailed.v2" : //$NON-NLS-1$
                        "notification.body.backup.failed.v2", getLocale()); //$NON-NLS-1$
        return MessageFormat.format(format, params);
    }

    private String failedAsHtml() {
        String elapsedTime;
        JSONObject metricJson = getMetricJson();
        try {
            if (!metricJson.containsKey("startTime")) { //$NON-NLS-1$
                elapsedTime = null;
            } else {
                elapsedTime =
                        HealthMetricsUtil.getDurationDisplay(metricJson.optLong("endTime") -
                            metricJson.optLong("startTime"), getLocale());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        String node = getNodeName(metricJson.optString("nodeId"));
        String details = (String) metricJson.opt("details"); //$NON-NLS-1$

        // The HTML form leaves out the start and end times, so location shifts to {2} and details
        // to {6}.
        Object[] params = { titleAsText(), elapsedTime, metricJson.opt("location"), //$NON-NLS-1$
                metricJson.opt("size"), //$NON-NLS-1$
                Messages.getServerString("notification.detail.backup.failed." + //$NON-NLS-1$
                                metricJson.opt("reason")), node, details }; //$NON-NLS-1$

        String format =
                Messages.getClientString(details != null && !details.isEmpty() ?
                        "notification.body.html.backup.failed.detailed" : //$NON-NLS-1$
                        "notification.body.html.backup.failed", getLocale()); //$NON-NLS-1$
        return MessageFormat.format(format, params);
    }

    @Override
    public String detailsAsText() {
        String status = getStatus();
        // Failed metrics take their own path. Success and warnings share one pattern with node at
        // {6} and no reason or details.
        if (status.equals("failed")) { //$NON-NLS-1$
            return failedAsText();
        }

        String elapsedTime;
        JSONObject metricJson = getMetricJson();
        try {
            if (!metricJson.containsKey("startTime")) {
                elapsedTime = null;
            } else {
                elapsedTime =
                        HealthMetricsUtil.getDurationDisplay(metricJson.optLong("endTime")
                            - metricJson.optLong("startTime"), getLocale());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        String node = getNodeName(metricJson.optString("nodeId"));

        Object[] params = { titleAsText(), elapsedTime,
                DateUtil.formatLocalTimeISO8601((Long) metricJson.opt("startTime")),
                DateUtil.formatLocalTimeISO8601((Long) metricJson.opt("endTime")),
                metricJson.opt("location"),
                metricJson.opt("size"), node };

        String format = Messages.getClientString("notification.body.backup.v2", getLocale()); //$NON-NLS-1$
        return MessageFormat.format(format, params);
    }

    @Override
    public String detailsAsHtml() {

        String status = getStatus();
        if (status.equals("failed")) { //$NON-NLS-1$
            return failedAsHtml();
        }

        String elapsedTime;
        JSONObject metricJson = getMetricJson();
        try {
            if (!metricJson.containsKey("startTime")) {
                elapsedTime = null;
            } else {
                // Unlike the plain-text path, get is used here, so a metric with startTime but no
                // endTime raises JSONException, which is rethrown as IllegalStateException.
                elapsedTime =
                        HealthMetricsUtil.getDurationDisplay(
                            ((Long) metricJson.get("endTime")).longValue() -
                                ((Long) metricJson.get("startTime")).longValue(),
                            getLocale());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        String node = getNodeName(metricJson.optString("nodeId"));

        Object[] params = { titleAsText(), elapsedTime, metricJson.opt("location"),
                metricJson.opt("size"), node };

        String format = Messages.getClientString("notification.body.html.backup", getLocale()); //$NON-NLS-1$
        return MessageFormat.format(format, params);
    }

    @Override
    protected String getStatusKeyName() {
        return "status"; //$NON-NLS-1$
    }

}

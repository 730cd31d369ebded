/*
 * Renders diagnostic health metrics as localized notification text. A metric whose JSON has a
 * "reason" field is treated as a backup problem and gets backup-specific labels, titles and
 * bodies. Any other metric gets generic warning text built around its title. Backup bodies are
 * chosen by reason: "interrupt" with or without a location, or "missing". The plain-text variants
 * format startTime as local ISO 8601, while the HTML variants pass the raw JSON value through.
 */
package com.ibm.team.jis.lqe.dataset.tdb;

import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DiagnosticHealthMetricFormatter extends AbstractHealthMetricFormatter {

    /**
     * The metric type is fixed to diagnostic; only the JSON content and locale vary.
     */
    public DiagnosticHealthMetricFormatter(JSONObject metricJson, Locale locale) {
        super(HealthMetricType.diagnostic, metricJson, locale);
    }

    /**
     * The category label shown for the metric distinguishes backup problems from generic
     * diagnostics.
     */
    @Override
    public String metricTypeAsText() {
    {   if (isBackupProblem()) {
            return Messages.getClientString("feed.category.type.term.label.backup.problem", getLocale()); //$NON-NLS-1$
        } else {
            return Messages.getClientString("feed.category.type.term.label.diagnostic", getLocale()); //$NON-NLS-1$
        }
    }
    }

    @Override
    public String titleAsText() {
        if (isBackupProblem()) {
            return Messages.getClientString("notification.title.backup.problem", getLocale()); //$NON-NLS-1$
        } else {
            return Messages.getClientString("notification.title.diagnostic.warnings", getLocale()); //$NON-NLS-1$
        }
    }

    @Override
    public String detailsAsText() {
        if (isBackupProblem()) {
            return backupDetailsAsText();
        } else {
            // The generic body template gets the localized title as its only argument.
            Object args[] = { titleAsText() };
            return MessageFormat.format(Messages.getClientString("notification.body.diagnostic.warnings", getLocale()), args); //$NON-NLS-1$
        }
    }

    @Override
    public String detailsAsHtml() {
        if (isBackupProblem()) {
            return backupDetailsAsHtml();
        } else {
            // The HTML template gets the title and the product name as its two arguments.
            Object args[] = { titleAsText(), "Lifecycle Query Engine" }; //$NON-NLS-1$
            return MessageFormat.format(Messages.getClientString("notification.body.html.diagnostic.warnings", getLocale()), args); //$NON-NLS-1$
        }
    }

    @Override
    protected String getStatusKeyName() {
        return "status";
    }

    /**
     * Any present "reason" counts, including values other than "interrupt" or "missing", which
     * then produce empty detail text.
     */
    private boolean isBackupProblem() {
        JSONObject metricJson = getMetricJson();
        if (metricJson.opt("reason") != null) {
            return true;
        }
        return false;
    }

    /**
     * Template arguments are the title, the detail phrase, the start time and, in the location
     * variant, the location, in that order.
     */
    private String backupDetailsAsText() {
        JSONObject metricJson = getMetricJson();
        try {
            String reason = metricJson.getString("reason");
            if (reason.equals("interrupt")) {
                // getString throws if "location" is absent, so "interrupt" metrics must carry the
                // field even when it is empty.
                String location = metricJson.getString("location");
                // An empty location selects the template that has no location placeholder.
                if (location.isEmpty()) {
                    Object args[] = { Messages.getClientString("notification.title.backup.problem", getLocale()),
                                      Messages.getClientString("notification.detail.backup.problem.interrupt", getLocale()),
                                      DateUtil.formatLocalTimeISO8601(metricJson.getLong("startTime")) };
                    return MessageFormat.format(Messages.getClientString("notification.body.backup.problem.v2", getLocale()), args); //$NON-NLS-1$
                } else {
                    Object args[] = { Messages.getClientString("notification.title.backup.problem", getLocale()),
                                      Messages.getClientString("notification.detail.backup.problem.interrupt", getLocale()),
                                      DateUtil.formatLocalTimeISO8601(metricJson.getLong("startTime")),
                                      metricJson.get("location") };
                    return MessageFormat.format(Messages.getClientString("notification.body.backup.problem.location.v2", getLocale()), args); //$NON-NLS-1$
                }
            } else if (reason.equals("missing")) {
                Object args[] = { Messages.getClientString("notification.title.backup.problem", getLocale()),
                                  Messages.getClientString("notification.detail.backup.problem.missed", getLocale()),
                                  DateUtil.formatLocalTimeISO8601(metricJson.getLong("startTime")) };
                return MessageFormat.format(Messages.getClientString("notification.body.backup.problem.missed.v2", getLocale()), args); //$NON-NLS-1$
            }
        } catch (JSONException e) {
            // JSON errors are rethrown unchecked, so detailsAsText keeps its exception-free
            // signature and a malformed backup metric fails loudly.
            throw new IllegalStateException(e);
        }
        // Reached only for a reason that matches neither known value.
        return "";
    }

    /**
     * Mirrors backupDetailsAsText but uses the HTML templates and passes startTime without
     * formatting.
     */
    private String backupDetailsAsHtml() {
        JSONObject metricJson = getMetricJson();
        try {
            String reason = metricJson.getString("reason");
            if (reason.equals("interrupt")) {
                String location = metricJson.getString("location");
                if (location.isEmpty()) {
                    Object args[] = { Messages.getClientString("notification.title.backup.problem", getLocale()),
                                      Messages.getClientString("notification.detail.backup.problem.interrupt", getLocale()),
                                      metricJson.get("startTime") };
                    return MessageFormat.format(Messages.getClientString("notification.body.html.backup.problem", getLocale()), args); //$NON-NLS-1$
                } else {
                    Object args[] = { Messages.getClientString("notification.title.backup.problem", getLocale()),
                                      Messages.getClientString("notification.detail.backup.problem.interrupt", getLocale()),
                                      metricJson.get("startTime"),
                                      metricJson.get("location") };
                    return MessageFormat.format(Messages.getClientString("notification.body.html.backup.problem.location", getLocale()), args); //$NON-NLS-1$
                }
            } else if (reason.equals("missing")) {
                Object args[] = { Messages.getClientString("notification.title.backup.problem", getLocale()),
                                  Messages.getClientString("notification.detail.backup.problem.missed", getLocale()),
                                  metricJson.get("startTime") };
                return MessageFormat.format(Messages.getClientString("notification.body.html.backup.problem.missed", getLocale()), args); //$NON-NLS-1$
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return "";
    }

}

/*
 * Turns a query-load health metric JSON into a localized notification title plus plain-text and
 * HTML bodies. The constructor fixes locale-bound integer and percent formatters and the root URL
 * used for query links. titleAsText picks a severity by testing the HIGH, MEDIUM and LOW values in
 * that order. detailsAsText and detailsAsHtml differ only in the message keys they hand to
 * details. details adds the load percentages, the query counts and two lists of slow queries;
 * queryTimes renders those lists after sorting them with QueryLoadNotifier.QueryMetricComparator.
 * Each row's report name, link and visibility are read from comment lines inside the query text. A
 * missing or mistyped JSON field surfaces as IllegalStateException.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;
import com.ibm.team.integration.lqe.lib.utils.TimeDiff;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Every getter reads from the metric JSON held by the base class, so a single instance formats
 * exactly one metric.
 */
public class QueryLoadHealthMetricFormatter extends AbstractHealthMetricFormatter {
    /**
     * Integer formatter for query counts in the caller's locale.
     */
    private final NumberFormat nf;
    private final NumberFormat df;
    /**
     * Prefix for the query detail links built by linkQuery.
     */
    private final String rootUrl;

    public QueryLoadHealthMetricFormatter(JSONObject metricJson, String rootUrl, Locale locale) {
        super(HealthMetricType.queryEvt, metricJson, locale);
        nf = NumberFormat.getIntegerInstance(locale);
        df = DecimalFormat.getPercentInstance(locale);
        this.rootUrl = rootUrl;
    }

    @Override
    public String metricTypeAsText() {
        return Messages.getClientString("feed.category.type.term.label.queryload", getLocale());
    }

    @Override
    public String titleAsText() {
        try {
            JSONObject metricJson = getMetricJson();
            String partition = metricJson.getString("partition");
            // The level names HIGH, MEDIUM and LOW double as JSON keys, and each must be present,
            // or getDouble throws. For example HIGH 0 and MEDIUM 0.1 select the medium title with
            // 10%.
            double load = metricJson.getDouble(LoadLevel.HIGH.name());
            // If there is any high load, then return the high title.
            if (load > 0) {
                return MessageFormat.format(Messages.getClientString("notification.title.queryload.high", getLocale()), displayDay(metricJson.getLong("startTime")), displayPercent(load), partition);
            }
            // If there is any medium load, then return the medium title.
            load = metricJson.getDouble(LoadLevel.MEDIUM.name());
            if (load > 0) {
                return MessageFormat.format(Messages.getClientString("notification.title.queryload.medium", getLocale()), displayDay(metricJson.getLong("startTime")), displayPercent(load), partition);
            }
            // If there is any low load, then return the low title.
            load = metricJson.getDouble(LoadLevel.LOW.name());
            if (load > 0) {
                return MessageFormat.format(Messages.getClientString("notification.title.queryload.low", getLocale()), displayDay(metricJson.getLong("startTime")), displayPercent(load), partition);
            }
                
            // When no level is above zero, the neutral title is used, and it carries no
            // percentage.
            return MessageFormat.format(Messages.getClientString("notification.title.queryload", getLocale()), displayDay(metricJson.getLong("startTime")), partition);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected String getStatusKeyName() {
        return "status";
    }
    
    /**
     * Short date and time, used for each query's start.
     */
    private Object displayDateTime(long time) {
        DateFormat sdf = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT , getLocale());
        return sdf.format(new Date(time));
    }
    
    /**
     * Short date only, used for the period's startTime in titles.
     */
    private Object displayDay(long time) {
        DateFormat sdf = SimpleDateFormat.getDateInstance(DateFormat.SHORT, getLocale());
        return sdf.format(new Date(time));
    }
    
    /**
     * Negative means unknown and zero renders as "0"; only a positive span goes to
     * TimeDiff.computeDiff.
     */
    private Object displayDuration(long time) {
        if (time < 0) {
            return Messages.getClientString("monitoring.unknown", getLocale());
        } else if (time == 0) {
            return Long.toString(time);
        } else {
            return TimeDiff.computeDiff(time);
        }
    }

    /**
     * Negative values render as the localized unknown text rather than as a negative percentage.
     */
    private Object displayPercent(double jsonValue) {
        if (jsonValue < 0) {
            return Messages.getClientString("monitoring.unknown", getLocale());
        }
        return df.format(jsonValue);
    }

    /**
     * Negative counts render as the localized unknown text.
     */
    private Object displayNumber(long number) {
        if (number < 0) {
            return Messages.getClientString("monitoring.unknown", getLocale());
        }
        return nf.format(number);
    }
    
    @Override
    public String detailsAsText() {
        return details("notification.body.queryload",
            "notification.body.queryload.jrsqueries",
            "notification.body.queryload.otherqueries",
            "notification.body.queryload.rowqueries",
            "notification.body.queryload.query.requested",
            "notification.body.queryload.query.failed",
            "notification.body.queryload.query.success");
    }

    @Override
    public String detailsAsHtml() {
        return details("notification.body.html.queryload",
            "notification.body.html.queryload.jrsqueries",
            "notification.body.html.queryload.otherqueries",
            "notification.body.html.queryload.rowqueries",
            "notification.body.html.queryload.query.requested",
            "notification.body.html.queryload.query.failed",
            "notification.body.html.queryload.query.success");
    }

    /**
     * The five params fill placeholders {0} to {4} of the main template in this order: title,
     * high, medium, low and average duration. The fractional part of queryExeAvg is dropped by the
     * long cast.
     */
    private String details(String key, String jrsQueriesKey, String otherQueriesKey, String queriesRowKey, String queryRequestedKey, String queryFailedKey, String querySuccessKey) {
        StringBuilder sb = new StringBuilder();
        JSONObject metricJson = getMetricJson();
        try {
            String partition = metricJson.getString("partition");
            String title = MessageFormat.format(Messages.getClientString("notification.title.queryload", getLocale()), displayDay(metricJson.getLong("startTime")), partition);
            Object[] params = new Object[] {
                title,
                displayPercent(metricJson.getDouble(LoadLevel.HIGH.name())),
                displayPercent(metricJson.getDouble(LoadLevel.MEDIUM.name())),
                displayPercent(metricJson.getDouble(LoadLevel.LOW.name())),
                displayDuration((long)metricJson.getDouble("queryExeAvg")),
            };
            sb.append(MessageFormat.format(Messages.getClientString(key, getLocale()), params));

            // All five counts must be present even when a section is skipped, or getLong throws.
            long attempted = metricJson.getLong("queryAttempted");
            long executed = metricJson.getLong("queryExecuted");
            long failed = metricJson.getLong("queryFailed");
            long timeouts = metricJson.getLong("queryTimeouts");
            long cached = metricJson.getLong("queryCacheHits");
            // Each section appears only when its count is positive; for example attempted 10,
            // executed 10 and failed 0 give the requested and success sections but no failed
            // section.
            if (attempted > 0) {
                sb.append(MessageFormat.format(Messages.getClientString(queryRequestedKey, getLocale()),
                    displayNumber(attempted), displayNumber(executed), displayNumber(failed)));
            }                    
            if (failed > 0) {
                sb.append(MessageFormat.format(Messages.getClientString(queryFailedKey, getLocale()),
                    displayNumber(failed), displayNumber(timeouts)));
            }                    
            if (executed > 0) {
                sb.append(MessageFormat.format(Messages.getClientString(querySuccessKey, getLocale()),
                    displayNumber(executed), displayNumber(cached)));
            }

            // Both arrays are required; an empty one omits its section, and otherwise the message
            // receives the row count followed by the rendered rows.
            JSONArray jrsQueries = metricJson.getJSONArray("queryExeMaxJrs");
            if (!jrsQueries.isEmpty()) {
                sb.append(MessageFormat.format(Messages.getClientString(jrsQueriesKey, getLocale()), jrsQueries.size(), queryTimes(jrsQueries, queriesRowKey)));
            }
            JSONArray otherQueries = metricJson.getJSONArray("queryExeMaxOther");
            if (!otherQueries.isEmpty()) {
                sb.append(MessageFormat.format(Messages.getClientString(otherQueriesKey, getLocale()), otherQueries.size(), queryTimes(otherQueries, queriesRowKey)));
            }
            return sb.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The entries are copied into a list so they can be sorted with the comparator. Walking from
     * the last index down then emits rows in the reverse of the comparator's order.
     */
    private String queryTimes(JSONArray metrics, String queryRowKey) {
        // Create a temporary array to sort by query execution time
        List<JSONObject> ordered = new ArrayList<>(metrics.size());
        for (int i = 0; i < metrics.size(); i++) {
            try {
                // Each array element must be a JSON object.
                ordered.add(metrics.getJSONObject(i));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Collections.sort(ordered, new QueryLoadNotifier.QueryMetricComparator());
        
        StringBuilder sb = new StringBuilder();
        // We reversed it so that the list descends
        for (int i = metrics.size() - 1; i >= 0; i--) {
            JSONObject metric = ordered.get(i);
            try {
                String user = metric.getString("user");
                String queryId = metric.getString("queryId");
                long startTime = metric.getLong("startTime");
                long endTime = metric.getLong("endTime");
                // If endTime is before startTime, the span is negative and displayDuration shows
                // it as unknown.
                long time = endTime - startTime;
                String report = getReportDetails(metric.getString("query"));
                // The placeholders are filled with the report, the escaped user, the start time
                // and a duration label linked to the query's detail page, in that order.
                sb.append(MessageFormat.format(Messages.getClientString(queryRowKey, getLocale()),
                    report, escapeHtml(user), displayDateTime(startTime), linkQuery(queryId, displayDuration(time).toString())));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }
    
    /**
     * Reads report metadata from the query text's comment lines. A web URL becomes a link labelled
     * with the title, or with the URL when no title exists. Failing that, the title is used as
     * escaped text, then a non-web URL, and finally the unknown text. A found visibility is
     * appended in parentheses; for example a query holding only "#Report Title : Sales" plus a
     * newline yields "Sales".
     */
    private String getReportDetails(String sparql) {
        if (sparql.isEmpty()) {
            return Messages.getClientString("monitoring.unknown", getLocale());
        }
        // Normalize
        sparql = sparql.replaceAll("\\r\\n|\\r", "\n");
        String url = parseLine(sparql, "#Report URL : ");
        String title = parseLine(sparql, "#Report Title : ");
        String vis = parseLine(sparql, "#Report Visibility : ");
        StringBuilder sb = new StringBuilder();
        if (url != null && isWebUrl(url)) {
            if (title != null) {
                sb.append(linkReport(url, title));
            } else {
                sb.append(linkReport(url, url));
            }
        } else if (title != null) {
            sb.append(escapeHtml(title));
        } else if (url != null) {
            sb.append(escapeHtml(url));
        }
        if (sb.toString().isEmpty()) {
            sb.append(Messages.getClientString("monitoring.unknown", getLocale()));
        }
        if (vis != null) {
            sb.append(" (");
            sb.append(escapeHtml(vis));
            sb.append(")");
        }
        return sb.toString();
    }
    
    /**
     * Both url and label are escaped, including single quotes, because the href value is delimited
     * by single quotes.
     */
    private final String linkReport(String url, String label) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a class='important-link' href='");
        sb.append(escapeHtml(url));
        sb.append("'>");
        sb.append(escapeHtml(label));
        sb.append("</a>");
        return sb.toString();
    }

    private static boolean isWebUrl(String url) {
        String u = url.trim();
        return u.regionMatches(true, 0, "http://", 0, 7) || u.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * Replaces the five characters &, <, >, " and ' with entities and copies all other characters
     * unchanged.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * queryId is escaped into the id parameter, and the label is appended exactly as given.
     */
    private final String linkQuery(String queryId, String label) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a class='important-link' href='");
        sb.append(this.rootUrl);
        sb.append("/web/health/query-execution-detail?id=");
        sb.append(escapeHtml(queryId));
        sb.append("'>");
        sb.append(label);
        sb.append("</a>");
        return sb.toString();
    }

    private static final String parseLine(final String sparql, final String startOfLine) {
        if (!sparql.contains(startOfLine)) {
            return null;
        }
        int start = sparql.indexOf(startOfLine);
        int end = sparql.indexOf('\n', start + startOfLine.length());
        if (end < 0) {
            return null;
        }
        return sparql.substring(start + startOfLine.length(), end);
    }
}

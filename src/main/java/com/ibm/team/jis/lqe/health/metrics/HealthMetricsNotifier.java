package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.IHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.IHealthMetricFormatterFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.notify.INotifier;
import com.ibm.team.integration.lqe.lib.utils.service.IDispatcherDestination;
import com.ibm.team.jis.lqe.nls.Messages;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.LinkedHashMap;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONObject;

/**
 * Manages notification of health metrics via the configured Notifier. Only
 * metrics that are configured in IHealthMetricFormatterFactory are processed and
 * notifications sent.
 */
public class HealthMetricsNotifier implements IDispatcherDestination <HealthMetric> {

    private static final Log _logger = LogFactory.getLog(HealthMetricsNotifier.class);

    // HealthMetricsKV adds timestamp param to the key generated for a given
    // HealthMetric.
    // We are building our own key for in-memory metrics so must also include the
    // timestamp.
    private static final String TIMESTAMP = "timestamp"; //$NON-NLS-1$

    INotifier _notifier;
    IHealthMetricFormatterFactory _metricFormatterFactory;
    ServletContext _sc;


    /**
     * sc may be null. The origin then falls back to the local host name.
     */
    public HealthMetricsNotifier(INotifier notifier, IHealthMetricFormatterFactory metricFormatterFactory, ServletContext sc) {
        if (notifier == null) {
            throw new IllegalArgumentException("notifier must not be null"); //$NON-NLS-1$
        }
        if (metricFormatterFactory == null) {
            throw new IllegalArgumentException("metricFormatterFactory must not be null"); //$NON-NLS-1$
        }

        _notifier = notifier;
        _metricFormatterFactory = metricFormatterFactory;
        _sc = sc;
    }


    @Override
    public boolean push(HealthMetric metric) {
        if (metric == null) {
            throw new IllegalArgumentException("metric must not be null"); //$NON-NLS-1$
        }

        if (_notifier == null) {
            _logger.debug("No notifier configured"); //$NON-NLS-1$
            return true;
        }


        try {
            // Build a key from the metric type and params to look up the formatter
            LinkedHashMap <String, String> p = buildKeyParams(metric);
            String key = StorageKeyFactory.createStorageKey(metric.getType().name(), p);

            String value = (String) metric.getPayload();

            // A null payload or a disabled key sends nothing and still returns true.
            if (_metricFormatterFactory.isEnabled(key) && value != null) {


                JSONObject json = new JSONObject(value);
                String origin = null;
                String rootUrl = null;

                if (_sc != null) {
                    origin = (String) _sc.getAttribute("lqe.originInMemory"); //$NON-NLS-1$
                }

                // With an origin O and context path /c, rootUrl becomes O/c and origin becomes
                // O/c/web/admin/home. Without one, both are the local host name.
                if (origin == null) {
                    origin = InetAddress.getLocalHost().getHostName();
                    rootUrl = origin;
                }
                else {
                    rootUrl = String.format("%s%s", origin, _sc.getContextPath()); //$NON-NLS-1$
                    origin = String.format("%s%s/web/admin/home", origin, _sc.getContextPath()); //$NON-NLS-1$
                }


                IHealthMetricFormatter formatter = _metricFormatterFactory.getFormatter(key, json, rootUrl);
                // The origin is HTML-escaped in the body only, not in the subject.
                _notifier.notify(formatter.getType(), formatter.getStatus(), MessageFormat.format(Messages.getServerString("MetricsNotifier.subject"), formatter.titleAsText(), origin), //$NON-NLS-1$
                        MessageFormat.format(Messages.getServerString("MetricsNotifier.body"), StringEscapeUtils.escapeHtml4(origin), formatter.detailsAsText())); //$NON-NLS-1$
            }
        }
        catch (Exception e) {
            // JSON parsing, host lookup, formatter and notifier failures all end here and return
            // false.
            _logger.error(MessageFormat.format(Messages.getServerString("MetricsNotifier.err"), metric.toString()), e); //$NON-NLS-1$
            return false;
        }

        return true;
    }


    /**
     * Collects the params of the given HealthMetric, plus its timestamp, for
     * key generation.
     *
     * @param metric
     *            - the HealthMetric object from which the params are extracted
     * @return - a map of the params specific to key generation
     */
    private LinkedHashMap <String, String> buildKeyParams(HealthMetric metric) {

        LinkedHashMap <String, String> p = new LinkedHashMap <String, String>();

        if (metric.getParams() != null) {
            p.putAll(metric.getParams());
        }

        if (metric.getTimestamp() != null) {
            p.put(TIMESTAMP, Long.toString(metric.getTimestamp()));
        }

        return p;
    }


    @Override
    public String getId() {
        return HealthMetricsNotifier.class.getSimpleName();
    }
}

/*
 * Periodically compares the local clock with an NTP server and reports changes as health metrics.
 * The override createNewRunnable stores the task controller and returns a Monitor whose run calls
 * run here; run throws if called before that. updateAppConfig swaps in a new configuration and
 * checks at once. Each check builds a ClockVerificationResult and stores it under a per-node key,
 * replacing the last one. A clockEvt metric is pushed only when the type differs from the stored
 * result, or when none was stored and the status is not success. run and updateAppConfig are
 * synchronized, so checks never overlap.
 */
package com.ibm.team.jis.lqe.health.ntp;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.wink.json4j.JSONException;

public class SystemClockMonitor extends FixedIntervalService {

    private static final Log log = LogFactory.getLog(SystemClockMonitor.class);

    private final IAsynchronousDispatcher<HealthMetric> metricsDispatcher;
    private final IKeyValueStore<MetricsStoreId> metricsStore;

    private final String nodeId;
    /**
     * Not final because updateAppConfig replaces it; run reads it under the same lock.
     */
    private IAppConfig appConfig;

    /**
     * Set by createNewRunnable; until then run throws IllegalStateException.
     */
    private ITaskController taskController;

    public SystemClockMonitor(IAsynchronousDispatcher<HealthMetric> metricsDispatcher, int repeatInterval,
            TimeUnit repeatUnit, String nodeId, IAppConfig appConfig, IKeyValueStore<MetricsStoreId> metricsStore) {
        // The class name serves as the service name; repeatInterval and repeatUnit set the check
        // period.
        super(SystemClockMonitor.class.getName(), repeatInterval, repeatUnit);
        if (nodeId == null)
            throw new IllegalArgumentException("Argument 'nodeId' must not be null"); //$NON-NLS-1$
        if (appConfig == null)
            throw new IllegalArgumentException("Argument 'appConfig' must not be null"); //$NON-NLS-1$
        if (metricsStore == null)
            throw new IllegalArgumentException("Argument 'metricsStore' must not be null"); //$NON-NLS-1$
        if (metricsDispatcher == null)
            throw new IllegalArgumentException("Argument 'metricsDispatcher' must not be null"); //$NON-NLS-1$

        this.nodeId = nodeId;
        this.appConfig = appConfig;
        this.metricsStore = metricsStore;
        this.metricsDispatcher = metricsDispatcher;
    }

    @Override
    protected Runnable createNewRunnable(ITaskController taskController) {
        this.taskController = taskController;
        return new Monitor(this);
    }

    /**
     * Returns the new result, or null when the task controller signals interruption or abort; any
     * other exception reaches the caller.
     */
    public synchronized ClockVerificationResult run() throws IOException, JSONException {
        if (taskController == null) {
            throw new IllegalStateException();
        }
        try {
            // Lets the controller stop the check before any network work, through the two
            // exceptions caught at the end.
            taskController.checkpoint();
            String ntpServer = appConfig.get(IAppConfig.LQE_NTP_SERVER);
            ClockVerificationResult state = null;

            // A missing or empty server setting is reported as notConfigured without any network
            // call.
            if (ntpServer == null || ntpServer.isEmpty()) {
                log.warn(Messages.getServerString("SystemClockMonitor.notConfigured"));
                state = new ClockVerificationResult(ClockVerificationResult.TYPE_NOT_CONFIGURED,
                        System.currentTimeMillis());
            } else {
                Long ntpOffset = null;
                long timestamp = 0;

                try {
                    // Get offset of NTP server time versus system local time in milliseconds
                    // The call will throw an exception if the host was not found
                    //
                    InetAddress ntpAddress = InetAddress.getByName(ntpServer);
                    NTPUDPClient client = new NTPUDPClient();
                    // A silent server makes getTime fail with a socket timeout, an IOException,
                    // after 10000 ms, which is reported as an internal error.
                    client.setDefaultTimeout(10000);

                    TimeInfo timeInfo;
                    try {
                        timeInfo = client.getTime(ntpAddress);
                    } finally {
                        // The client is closed in finally, so the socket is released even when
                        // getTime throws.
                        client.close();
                    }

                    // Save the exact time when NPT server time was taken, for storing in the health metric
                    timestamp = System.currentTimeMillis();
                    // Computes the offset from the packet timestamps; getOffset returns null when
                    // it could not be computed.
                    timeInfo.computeDetails();

                    ntpOffset = timeInfo.getOffset();

                    if (ntpOffset == null) {
                        log.error(Messages.getServerString("SystemClockMonitor.noOffset"));
                        state = new ClockVerificationResult(ClockVerificationResult.TYPE_INTERNAL_ERROR, timestamp);
                    } else {

                    // Is the offset with in the allowed interval?
                    // Note the the offset can be either:
                    // negative - if time of the NTP server is before system time
                    // or
                    // positive - if time of the NTP server is after system time
                    //
                    long allowedTimeDifference = appConfig.get(IAppConfig.LQE_NTP_MAX_INTERVAL).longValue();
                    // Taking the absolute value treats fast and slow clocks alike: an offset of
                    // -250 with a limit of 100 becomes 250 and fails.
                    ntpOffset = Math.abs(ntpOffset);

                    // The limit itself passes, so an offset of 100 with a limit of 100 is a
                    // success.
                    if (ntpOffset <= allowedTimeDifference) {
                        log.trace(MessageFormat.format(
                                "The time offset is {0} ms. This value is within the limit of {1} ms", ntpOffset,
                                allowedTimeDifference));

                        state = new ClockVerificationResult(ClockVerificationResult.TYPE_SUCCESS, ntpOffset,
                                allowedTimeDifference, timestamp);

                    } else {
                        log.warn(MessageFormat.format(Messages.getServerString("SystemClockMonitor.failure"),
                                ntpOffset, allowedTimeDifference));

                        state = new ClockVerificationResult(ClockVerificationResult.TYPE_FAILURE, ntpOffset,
                                allowedTimeDifference, timestamp);
                    }
                    }
                } catch (UnknownHostException e) {
                    // UnknownHostException is a subclass of IOException, so it must be caught
                    // first to get its own type.
                    state = new ClockVerificationResult(ClockVerificationResult.TYPE_HOST_NOT_FOUND,
                            System.currentTimeMillis());

                } catch (IOException e) {
                    log.error(e);
                    state = new ClockVerificationResult(ClockVerificationResult.TYPE_INTERNAL_ERROR,
                            System.currentTimeMillis());
                }
            }

            // Save result in the key/value store so that the monitor can compare with the next result
            //
            String key = new ClockVerificationResultKey(nodeId).toString();
            // Serialized once, so the stored bytes and the metric payload are the same JSON.
            String payload = state.toString(false);

            ClockVerificationResult prevResult = null;

            try {
                KeyValuePair kvp = metricsStore.get(key);
                // The stored bytes pass through the validating constructor, which throws
                // IllegalArgumentException if a field is missing.
                prevResult = new ClockVerificationResult(kvp.value);
            } catch (KeyNotFoundException e) {
                // don't do anything when the key is not found
            }

            // do a force set to replace the older key-value
            metricsStore.forceSet(key, payload.getBytes("UTF-8")); //$NON-NLS-1$

            //
            // When previous metric result is not available, raise a new metric when the new result is not a success,
            // otherwise - when metrics types are different:

            if ((prevResult == null && !state.getStatus().equals("success")) ||
                    (prevResult != null && !prevResult.getType().equals(state.getType()))) {
                // Example: a first notConfigured result has no predecessor and status "warnings",
                // so a metric is sent; a repeated notConfigured sends nothing; a later success
                // differs in type, so the recovery is reported too.
                HealthMetric m = new HealthMetric(HealthMetricType.clockEvt, payload, state.getTimestamp());
                metricsDispatcher.push(m);
            }
            return state;
        } catch (InterruptedException e) {
            return null;
        } catch (TaskAbortedException e) {
            return null;
        }
    }

    /**
     * The new configuration takes effect at once; any error, including IllegalStateException
     * before the runnable exists, is logged rather than thrown.
     */
    public synchronized void updateAppConfig(IAppConfig newConfig) {
        this.appConfig = newConfig;
        try {
            run();
        } catch (Throwable th) {
            log.error(th);
        }
    }

    /**
     * Wraps run for the scheduled service: it catches and logs every Throwable and discards the
     * returned result.
     */
    private static class Monitor implements Runnable {

        private final SystemClockMonitor scm;

        public Monitor(SystemClockMonitor scm) {
            this.scm = scm;
        }

        @Override
        public void run() {
            try {
                scm.run();
            } catch (Throwable th) {
                log.error(th);
            }
        }
    }

}

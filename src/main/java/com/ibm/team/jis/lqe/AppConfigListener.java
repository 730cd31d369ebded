/*
 * Watches the key-value entry that holds the application configuration and turns each new value
 * into live changes to running services. Each value is parsed into an AppConfig and compared
 * setting by setting with the last applied config. Only changed, non-null settings are pushed into
 * the HTTP client factory and manager, the store readers' polling intervals, metrics reporters,
 * schedulers and monitors. Some collaborators are injected through setters and are optional;
 * others are looked up as servlet context attributes on every update. The previous config is the
 * only state kept between calls, and it advances only when a pass reaches its end. Additions are
 * handled as updates and removals are ignored.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.configurations.rest.PagingApiExecutor;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.history.HistoryMetricExecutionScheduler;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.kvstore.reader.KVStoreBufferedReader;
import com.ibm.team.integration.lqe.lib.kvstore.utils.HistoryScrubbingService;
import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.integration.lqe.lib.utils.service.AsyncDispatcher;
import com.ibm.team.jis.lqe.acp.AcpCacheManager;
import com.ibm.team.jis.lqe.acsync.AccessContextSynchronizer;
import com.ibm.team.jis.lqe.config.pojo.AppConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.props.JtsPropertySynchronizer;
import com.ibm.team.jis.lqe.health.load.LoadMonitor;
import com.ibm.team.jis.lqe.health.metrics.DatasetAndMemoryHealthMetricsReporter;
import com.ibm.team.jis.lqe.health.metrics.PgsMetricsReporter;
import com.ibm.team.jis.lqe.health.ntp.SystemClockMonitor;
import com.ibm.team.jis.lqe.http.HttpClientFactory;
import com.ibm.team.jis.lqe.http.HttpClientManager;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.resourcegroups.AccessContextListFetcher;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class AppConfigListener implements IKVStoreChangeListener {
    /**
     * The log is obtained under JtsRegistrationServlet's class, so messages from this listener
     * appear under that servlet's logging category rather than this class's.
     */
    private static Log logger = LogFactory.getLog(JtsRegistrationServlet.class);

    private final HttpClientFactory httpClientFactory;
    private final ServletContext sc;
    /**
     * Baseline for every comparison. It starts as the config passed to the constructor, so a first
     * update whose values equal the initial ones pushes nothing.
     */
    private IAppConfig previousConfig;
    /**
     * The scrubber, fetcher and synchronizers stay null until their setters run, and their
     * settings are skipped while null. The baseline still advances meanwhile, so a change that
     * arrives before a setter runs is never replayed to that collaborator later.
     */
    private HistoryScrubbingService historyScrubber;
    private AccessContextListFetcher aclFetcher;
    private AccessContextSynchronizer acSynchronizer;
    private JtsPropertySynchronizer jtsSynchronizer;
    private SystemClockMonitor clockMonitor;


    /**
     * The initial config should match what the services were actually started with; otherwise a
     * differing value that never changes afterwards is never applied.
     */
    public AppConfigListener(IAppConfig initialConfig,
                             HttpClientFactory httpClientFactory,
                             ServletContext sc) {
        this.previousConfig = initialConfig;
        this.httpClientFactory = httpClientFactory;
        this.sc = sc;
    }

    public void setHistoryScrubber(HistoryScrubbingService historyScrubber)
    {
        this.historyScrubber = historyScrubber;
    }

    public void setAclFetcher(AccessContextListFetcher aclFetcher)
    {
        this.aclFetcher = aclFetcher;
    }

    public void setAcSynchronizer(AccessContextSynchronizer acSynchronizer)
    {
        this.acSynchronizer = acSynchronizer;
    }

    public void setJtsSynchronizer(JtsPropertySynchronizer jtsSynchronizer)
    {
    	this.jtsSynchronizer = jtsSynchronizer;
    }

    public void setSystemClockMonitor(SystemClockMonitor clockMonitor)
    {
    	this.clockMonitor = clockMonitor;
    }
    @Override
    public void removed(String keyRemoved) {
        // NO-OP
    }

    @Override
    public void added(KeyValuePair added) {
        // The first value seen is diffed against the constructor's initial config, exactly like a
        // later change.
        updated(added);
    }

    /**
     * Pushes a changed polling interval, in milliseconds, to the reader of one store. For example,
     * baseline 5000 and new value 10000 cause the reader registered under storeId to be set to
     * 10000 ms. A missing new value or an unchanged one does nothing. A reader that is absent or
     * not a KVStoreBufferedReader is left alone, yet the value still counts as applied once the
     * baseline advances.
     */
    private void updateRefreshRate(AppConfig updatedConfig, ConfigPropertyId<Integer> id, IKeyValueStoreId storeId)
    {
        Integer pKVReaderRefreshRate = previousConfig.get(id);
        Integer uKVReaderRefreshRate = updatedConfig.get(id);
        if (uKVReaderRefreshRate != null && !uKVReaderRefreshRate.equals(pKVReaderRefreshRate)) {
            IKVStoreReader<IKeyValueStoreId> reader = SCUtil.lookupReaderByName(sc, storeId);
            if (reader != null && reader instanceof KVStoreBufferedReader) {
                ((KVStoreBufferedReader)reader).setInterval(uKVReaderRefreshRate, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void updated(KeyValuePair updated) {
        try {
            // Parsing happens before anything is applied. A JSONException here skips every step
            // and leaves the baseline untouched.
            AppConfig updatedConfig = new AppConfig(updated.value);
            Integer pConnTimeout = previousConfig.get(IAppConfig.LQE_CONNECTION_TIMEOUT);
            Integer uConnTimeout = updatedConfig.get(IAppConfig.LQE_CONNECTION_TIMEOUT);
            Integer pSocketTimeout = previousConfig.get(IAppConfig.LQE_SOCKET_TIMEOUT);
            Integer uSocketTimeout = updatedConfig.get(IAppConfig.LQE_SOCKET_TIMEOUT);
            Integer pMaxTotal = previousConfig.get(IAppConfig.LQE_MAX_TOTAL_CONNECTIONS);
            Integer uMaxTotal = updatedConfig.get(IAppConfig.LQE_MAX_TOTAL_CONNECTIONS);
            Integer pMaxPerRoute = previousConfig.get(IAppConfig.LQE_MAX_CONNECTIONS_PER_ROUTE);
            Integer uMaxPerRoute = updatedConfig.get(IAppConfig.LQE_MAX_CONNECTIONS_PER_ROUTE);
            Integer pMaxUserCacheSize = previousConfig.get(IAppConfig.LQE_MAX_USER_CACHE);
            Integer uMaxUserCacheSize = updatedConfig.get(IAppConfig.LQE_MAX_USER_CACHE);


            Integer pMemoryDatasetMetricsPushRate = previousConfig.get(IAppConfig.LQE_MEMORY_DATASET_METRICS_PUSH_RATE);
            Integer uMemoryDatasetMetricsPushRate = updatedConfig.get(IAppConfig.LQE_MEMORY_DATASET_METRICS_PUSH_RATE);

            // Compare the previous to the updated config to avoid any
            // duplicate sets
            if (uConnTimeout != null && !uConnTimeout.equals(pConnTimeout)) {
                httpClientFactory.setConnectionTimeout(uConnTimeout);
            }
            if (uSocketTimeout != null && !uSocketTimeout.equals(pSocketTimeout)) {
                httpClientFactory.setSocketTimeout(uSocketTimeout);
            }
            if (uMaxTotal != null && !uMaxTotal.equals(pMaxTotal)) {
                httpClientFactory.setMaxTotalConnections(uMaxTotal);
            }
            if (uMaxPerRoute != null && !uMaxPerRoute.equals(pMaxPerRoute)) {
                httpClientFactory.setMaxConnectionsPerRoute(uMaxPerRoute);
            }
            
            // A user-cache size change is applied twice: to HttpClientManager here, and to
            // AcpCacheManager further down.
            if (uMaxUserCacheSize != null && !uMaxUserCacheSize.equals(pMaxUserCacheSize)) {
            	HttpClientManager.setMaxUserCache(uMaxUserCacheSize);
            }
            
            // The same connection settings already given to the factory are also set on the static
            // HttpClientManager. Both receive every change, so neither keeps an old value while
            // the other moves on.
            if (uConnTimeout != null && !uConnTimeout.equals(pConnTimeout)) {
                HttpClientManager.setConnectionTimeout(uConnTimeout);
            }
            if (uSocketTimeout != null && !uSocketTimeout.equals(pSocketTimeout)) {
                HttpClientManager.setSocketTimeout(uSocketTimeout);
            }
            if (uMaxTotal != null && !uMaxTotal.equals(pMaxTotal)) {
                HttpClientManager.setMaxTotalConnections(uMaxTotal);
            }
            if (uMaxPerRoute != null && !uMaxPerRoute.equals(pMaxPerRoute)) {
                HttpClientManager.setMaxConnectionsPerRoute(uMaxPerRoute);
            }
            if (uMaxUserCacheSize != null && !uMaxUserCacheSize.equals(pMaxUserCacheSize)) {
                AcpCacheManager.setMaxUserCacheSize(uMaxUserCacheSize);
            }

            // Each store has its own refresh-rate key, so one store's polling can change while the
            // others keep theirs.
            updateRefreshRate(updatedConfig, IAppConfig.LQE_KVREADER_REFRESH_RATE,           StoreIdFactory.Config);
            updateRefreshRate(updatedConfig, IAppConfig.LQE_KVREADER_USERPREFS_REFRESH_RATE, StoreIdFactory.UserPrefs);
            updateRefreshRate(updatedConfig, IAppConfig.LQE_KVREADER_VOCAB_REFRESH_RATE,     StoreIdFactory.Vocab);
            updateRefreshRate(updatedConfig, IAppConfig.LQE_KVREADER_CACHE_REFRESH_RATE,     StoreIdFactory.Cache);
            updateRefreshRate(updatedConfig, IAppConfig.LQE_KVREADER_STATE_REFRESH_RATE,     StoreIdFactory.State);
            updateRefreshRate(updatedConfig, IAppConfig.LQE_KVREADER_TEMP_REFRESH_RATE,      StoreIdFactory.Temp);
            
            
            // The push rate is in seconds, unlike the reader rates. The dataset and memory
            // reporter is cast and used without a null check, so it must be registered in the
            // context whenever this rate changes. The PGS reporter is optional.
            if (uMemoryDatasetMetricsPushRate != null && !uMemoryDatasetMetricsPushRate.equals(pMemoryDatasetMetricsPushRate)) {
                DatasetAndMemoryHealthMetricsReporter dsmMetricsReporter = 
                    (DatasetAndMemoryHealthMetricsReporter) sc.getAttribute("lqe.datasetAndMemoryMetricsReporter");
                dsmMetricsReporter.setInterval(uMemoryDatasetMetricsPushRate, TimeUnit.SECONDS);
                PgsMetricsReporter pgs = (PgsMetricsReporter) sc.getAttribute("lqe.pgs.metricsReporter");
                if (pgs != null) {
                    pgs.setInterval(uMemoryDatasetMetricsPushRate, TimeUnit.SECONDS);
                }
            }
            // Age limit, scrub period and maximum query-metric count are each pushed separately,
            // only when that one value differs from the baseline.
            if (historyScrubber != null) {
                Long pMaxAge = previousConfig.get(IAppConfig.LQE_METRICS_MAX_AGE);
                Long uMaxAge = updatedConfig.get(IAppConfig.LQE_METRICS_MAX_AGE);
                Long pScrubberPeriod = previousConfig.get(IAppConfig.LQE_METRICS_SCRUBBER_PERIOD);
                Long uScrubberPeriod = updatedConfig.get(IAppConfig.LQE_METRICS_SCRUBBER_PERIOD);
                Integer pMaxQueryMetricCount = previousConfig.get(IAppConfig.LQE_METRICS_MAX_QUERY_METRIC_COUNT);
                Integer uMaxQueryMetricCount = updatedConfig.get(IAppConfig.LQE_METRICS_MAX_QUERY_METRIC_COUNT);
                if (uMaxAge != null && !uMaxAge.equals(pMaxAge)) {
                    historyScrubber.setOlderThan(uMaxAge);
                }
                if(uScrubberPeriod != null && !uScrubberPeriod.equals(pScrubberPeriod)) {
                    historyScrubber.changeScrubFrequency(uScrubberPeriod);
                }
                if(uMaxQueryMetricCount != null && !uMaxQueryMetricCount.equals(pMaxQueryMetricCount)) {
                    historyScrubber.setMaxItems(uMaxQueryMetricCount);
                }
            }
            
            // The ACL fetch rate and the two synchronizer intervals are in minutes.
            if (aclFetcher != null) {
                Integer pAclRefreshRateMinutes = previousConfig.get(IAppConfig.LQE_ACL_REFRESH_RATE_MINUTES);
                Integer uAclRefreshRateMinutes = updatedConfig.get(IAppConfig.LQE_ACL_REFRESH_RATE_MINUTES);
                if (uAclRefreshRateMinutes != null && !uAclRefreshRateMinutes.equals(pAclRefreshRateMinutes)) {
                    aclFetcher.setRefreshRate(uAclRefreshRateMinutes, TimeUnit.MINUTES);
                }
            }
            if (acSynchronizer != null) {
                Integer pAcSyncRefreshRateMinutes = previousConfig.get(IAppConfig.LQE_ACL_SYNCHRONIZE_REFRESH_RATE_MINUTES);
                Integer uAcSyncRefreshRateMinutes = updatedConfig.get(IAppConfig.LQE_ACL_SYNCHRONIZE_REFRESH_RATE_MINUTES);
                if (uAcSyncRefreshRateMinutes != null && !uAcSyncRefreshRateMinutes.equals(pAcSyncRefreshRateMinutes)) {
                    acSynchronizer.setInterval(uAcSyncRefreshRateMinutes, TimeUnit.MINUTES);
                }
            }
            if (jtsSynchronizer != null) {
                Integer pJtsSyncRefreshRateMinutes = previousConfig.get(IAppConfig.LQE_JTS_PROPERTY_SYNCHRONIZE_REFRESH_RATE_MINUTES);
                Integer uJtsSyncRefreshRateMinutes = updatedConfig.get(IAppConfig.LQE_JTS_PROPERTY_SYNCHRONIZE_REFRESH_RATE_MINUTES);
                if (uJtsSyncRefreshRateMinutes != null && !uJtsSyncRefreshRateMinutes.equals(pJtsSyncRefreshRateMinutes)) {
                	jtsSynchronizer.setInterval(uJtsSyncRefreshRateMinutes, TimeUnit.MINUTES);
                }
            }
            // The load monitor is looked up on every update, so one registered after this listener
            // was created is still reached.
            LoadMonitor loadMonitor = (LoadMonitor) sc.getAttribute("lqe.loadMonitor");
            if (loadMonitor != null)
            {
                Integer pRefresh = previousConfig.get(IAppConfig.LQE_LOAD_REFRESH_RATE);
                Integer uRefresh = updatedConfig.get(IAppConfig.LQE_LOAD_REFRESH_RATE);
                if (uRefresh != null && !uRefresh.equals(pRefresh)) {
                    // The load refresh rate is in milliseconds.
                    loadMonitor.setInterval(uRefresh, TimeUnit.MILLISECONDS);
                }
                
                Boolean pNative = previousConfig.get(IAppConfig.LQE_LOAD_MONITOR_NATIVE);
                Boolean uNative = updatedConfig.get(IAppConfig.LQE_LOAD_MONITOR_NATIVE);
                
                Boolean pCpu = previousConfig.get(IAppConfig.LQE_LOAD_MONITOR_CPU);
                Boolean uCpu = updatedConfig.get(IAppConfig.LQE_LOAD_MONITOR_CPU);
                // When either the native or the CPU flag changes, the whole new config is handed
                // to the monitor, which reads the values it needs itself.
                if ( (uNative != null && !uNative.equals(pNative)) ||
                     (uCpu != null && !uCpu.equals(pCpu)) ) {
                    loadMonitor.updateAppConfig(updatedConfig);
                }
            }

            // The dispatcher may be absent; that check sits inside each condition, so the attempt
            // count and retry delay are simply skipped when it is missing.
            @SuppressWarnings("unchecked")
            AsyncDispatcher<HealthMetric> metricsDispatcher = (AsyncDispatcher<HealthMetric>) sc.getAttribute("lqe.metrics");

            Integer pAttempts = previousConfig.get(IAppConfig.LQE_METRICS_MAX_DISPATCH_ATTEMPTS);
            Integer uAttempts = updatedConfig.get(IAppConfig.LQE_METRICS_MAX_DISPATCH_ATTEMPTS);
            Integer pDelay = previousConfig.get(IAppConfig.LQE_METRICS_DISPATCH_RETRY_DELAY);
            Integer uDelay = updatedConfig.get(IAppConfig.LQE_METRICS_DISPATCH_RETRY_DELAY);
            if (uAttempts != null && !uAttempts.equals(pAttempts) && metricsDispatcher != null) {
                metricsDispatcher.setDeliveryAttempts(uAttempts);
            }
            if (uDelay != null && !uDelay.equals(pDelay) && metricsDispatcher != null) {
                metricsDispatcher.setRetryDelay(uDelay);
            }
            
            // A change in the history job thread count resizes the scheduler's pool.
            HistoryMetricExecutionScheduler historyScheduler = (HistoryMetricExecutionScheduler) sc.getAttribute("lqe.scheduler.history");
            if (historyScheduler != null){
            	Integer pRefresh = previousConfig.get(IAppConfig.LQE_HISTORY_JOB_THREADS);
            	Integer uRefresh = updatedConfig.get(IAppConfig.LQE_HISTORY_JOB_THREADS);
            	if (uRefresh != null && !uRefresh.equals(pRefresh)){
            		historyScheduler.setThreadPoolSize(uRefresh);
            	}
            }
            
            // The selected-configuration API thread setting becomes the executor's core pool size.
            PagingApiExecutor pagingApiExecutor = (PagingApiExecutor) sc.getAttribute("lqe.pagingApiExecutor");
            if (pagingApiExecutor != null){
            	Integer pRefresh = previousConfig.get(IAppConfig.LQE_API_SELCONFIG_THREADS);
            	Integer uRefresh = updatedConfig.get(IAppConfig.LQE_API_SELCONFIG_THREADS);
            	if (uRefresh != null && !uRefresh.equals(pRefresh)){
            		pagingApiExecutor.setCorePoolSize(uRefresh);
            	}
            }
            // A change in either the NTP server or the maximum interval hands the whole config to
            // the clock monitor, which picks up both values together.
            if (clockMonitor != null)
            {
            	String pAddress = previousConfig.get(IAppConfig.LQE_NTP_SERVER);
            	String uAddress = updatedConfig.get(IAppConfig.LQE_NTP_SERVER); 
            	Long pInterval = previousConfig.get(IAppConfig.LQE_NTP_MAX_INTERVAL);
            	Long uInterval = updatedConfig.get(IAppConfig.LQE_NTP_MAX_INTERVAL);
            	if ((uAddress != null && !uAddress.equals(pAddress)) || (uInterval != null && !uInterval.equals(pInterval)))
            	{
            		clockMonitor.updateAppConfig(updatedConfig);
            	}
            }
            // The baseline advances only after every step has run. If any step throws, the
            // baseline stays at the older config, and the next update is compared against that
            // config again.
            previousConfig = updatedConfig;
        } catch (JSONException e) {
            // The error message is localized and names this class; the parse exception itself is
            // logged only at debug level.
            logger.error(MessageFormat.format(Messages.getServerString("AppConfigListener.json"),
                    AppConfigListener.class.getName()));
            logger.debug("An error occurred attempting to parse JSON into an AppConfig instance", e);
        }
    }
}

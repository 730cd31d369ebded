/*
 * Serves the health-metrics feed restricted to the validation metric. It reuses FeedServlet and
 * overrides only which metrics are enabled, the feed type name and how many days of history are
 * returned.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.wink.json4j.JSONException;

/**
 * Serves the feed for validation statistics metrics 
 */
public final class ValidationFeedServlet extends FeedServlet {
	
	/** Serialization UID */
	private static final long serialVersionUID = 6048184863881291L;
	
	/**
	 * The metrics enabled for this servlet.  We only want the "validation" 
	 * metric for this specific feed. 
	 */
	public final static Set<HealthMetricType> ENABLED_METRICS = new HashSet<HealthMetricType>();
	static {
		// The set holds exactly one metric, so this feed never includes any other metric type.
		ENABLED_METRICS.add( HealthMetricType.validation );
	}
	
	@Override
	protected Set<HealthMetricType> getEnabledMetrics() {
		return ENABLED_METRICS;
	}

	@Override
	protected String getType() {
		return HealthMetricType.validation.name();
	}
	
	@Override
	protected int getNumDays(){
		// A day count configured in the app config wins. A JSON error while reading the config, or
		// an unset value, falls back to the superclass default.
		ServletContext sc = getServletContext();
		Integer numberDays = null;
		try {
			IAppConfig appConfig = ConfigUtil.getAppConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));
			numberDays = appConfig.get(IAppConfig.LQE_METRICS_VALIDATION_FEED_NUMBER_DAYS);
		}
		catch (JSONException e) {
			return super.getNumDays();
		}

		if (numberDays != null){
			// Unboxing is safe here because null was ruled out just above.
			return numberDays;
		}
		else {
			return super.getNumDays();
		}
	}

}

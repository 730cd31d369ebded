/*
 * Stores query-related settings as a QUERY-typed PropertiesConfig persisted under the
 * "queryconfig" storage key. validate checks that each of the memory, CPU, physical and system
 * threshold pairs has its high value at least as large as its low value.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.IConfigPropertyInfo;
import com.ibm.team.jis.lqe.config.props.PropertiesConfig;
import com.ibm.team.jis.lqe.config.props.PropertiesConfigType;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.wink.json4j.JSONException;

public class QueryConfig extends PropertiesConfig implements IQueryConfig {

	private static final List<IConfigPropertyInfo<?>> props;

	static {
		props = ConfigPropertyFactory.FACTORY.getStorageProperties(PropertiesConfigType.QUERY);
	}

	public static final String KEY = StorageKeyFactory.createStorageKey("queryconfig", new LinkedHashMap<>());

	public QueryConfig(byte[] serialized) throws JSONException {
		super(PropertiesConfigType.QUERY.name(), props, serialized);
	}

	public QueryConfig() {
		super(PropertiesConfigType.QUERY.name(), props);
	}

	/**
	 * Throws on the first pair, checked in the order memory, CPU, physical, system, whose high
	 * value is below its low value. Equal values pass, so high 80 with low 80 is accepted and high
	 * 70 with low 80 is rejected. The message is localized for the request.
	 */
	public static void validate(IQueryConfig config, HttpServletRequest request) throws JSONException {
		if (config.get(LQE_MEMORY_HIGH_THRESHOLD) < config.get(LQE_MEMORY_LOW_THRESHOLD)) {
			throw new JSONException(Messages.getClientString("QueryConfig.err.mem", request));
		}
		if (config.get(LQE_CPU_HIGH_THRESHOLD) < config.get(LQE_CPU_LOW_THRESHOLD)) {
			throw new JSONException(Messages.getClientString("QueryConfig.err.cpu", request));
		}
		if (config.get(LQE_PHY_HIGH_THRESHOLD) < config.get(LQE_PHY_LOW_THRESHOLD)) {
			throw new JSONException(Messages.getClientString("QueryConfig.err.phy", request));
		}
		if (config.get(LQE_SYS_HIGH_THRESHOLD) < config.get(LQE_SYS_LOW_THRESHOLD)) {
			throw new JSONException(Messages.getClientString("QueryConfig.err.sys", request));
		}
	}
}

/*
 * Application configuration stored as a properties config of type APP. Its property list is the
 * storage property list registered for that type. An instance is built either empty or from
 * serialized bytes; the superclass parses the bytes and may reject them with a JSONException. KEY
 * is the storage key built with no parameters. validate rejects a config whose high disk threshold
 * is below its low one, with a message localized for the request.
 */
package com.ibm.team.jis.lqe.config.pojo;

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

public class AppConfig extends PropertiesConfig implements IAppConfig {

	public static final String KEY = StorageKeyFactory.createStorageKey("appconfig", new LinkedHashMap<String, String>()); //$NON-NLS-1$

	private static final List<IConfigPropertyInfo<?>> props = ConfigPropertyFactory.FACTORY.getStorageProperties(PropertiesConfigType.APP);
	
	public AppConfig(final byte[] serialized) throws JSONException {
		super(PropertiesConfigType.APP.name(), props, serialized);
	}

	public AppConfig() {
		super(PropertiesConfigType.APP.name(), props);
	}

	public static void validate(final IAppConfig config, HttpServletRequest request) throws JSONException {
		// Equal thresholds pass and only high < low fails; for example, high 80 with low 90
		// throws.
		if ((config.get(LQE_DISK_HIGH_THRESHOLD)) < (config.get(LQE_DISK_LOW_THRESHOLD))) {
			throw new JSONException(Messages.getClientString("AppConfig.err.disk", request)); //$NON-NLS-1$
		}
	}

}

/*
 * Holds the inbound authentication settings as a properties config of the AUTH type. The AUTH
 * storage property list is fetched once into a static field and shared by every instance. An
 * instance can start empty or be built from serialized content, and the class exposes a fixed
 * storage key with no parameters.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.IConfigPropertyInfo;
import com.ibm.team.jis.lqe.config.props.PropertiesConfig;
import com.ibm.team.jis.lqe.config.props.PropertiesConfigType;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.wink.json4j.JSONException;

/**
 * The inbound auth configuration POJO wrapper class.
 */
public class InboundAuthConfig extends PropertiesConfig implements IInboundAuthConfig {
	private static final List<IConfigPropertyInfo<?>> props = ConfigPropertyFactory.FACTORY.getStorageProperties(PropertiesConfigType.AUTH);

	public InboundAuthConfig() {
		super(PropertiesConfigType.AUTH.name(), props);
	}

	/**
	 * Loads property values from the serialized content and throws JSONException if they cannot be
	 * read.
	 */
	public InboundAuthConfig(byte[] content) throws JSONException {
		super(PropertiesConfigType.AUTH.name(), props, content);
	}

	public static final String KEY = StorageKeyFactory.createStorageKey("inboundauthconfig", new LinkedHashMap<String, String>()); //$NON-NLS-1$
}

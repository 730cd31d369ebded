/*
 * Keeps a caller-supplied map from TRS URL to HTTP context factory in step with change events from
 * the TRS configuration store. Added and updated entries are parsed into a TrsDescription for this
 * node and turned into a new factory under the URL from the entry's key, and a removed key drops
 * that URL's entry. The map is written in place, so its holder sees each change.
 */
package com.ibm.team.jis.lqe.indexer;

import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.http.HttpContextFactoryUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class HttpContextFactoryMapListener implements IKVStoreChangeListener {

	private final Log _logger = LogFactory.getLog(HttpContextFactoryMapListener.class);

	private final Map<String, IHttpContextFactory> httpContextFactoryMap;
	private final String nodeId;
	private final ServletContext sc;

	public HttpContextFactoryMapListener(Map<String, IHttpContextFactory> httpContextFactoryMap,
			ServletContext sc) {
		this.httpContextFactoryMap = httpContextFactoryMap;
		// Read once here; a null attribute would make every later TrsDescription constructor throw
		// IllegalArgumentException.
		this.nodeId = (String) sc.getAttribute("lqe.node.id");
		this.sc = sc;
	}

	@Override
	public void added(KeyValuePair added) {
		String trsUrl = TrsConfigKey.fromKey(added.key).getTrsUrl();
		try {
			// put replaces any earlier factory for this URL; on unparsable JSON the error is only
			// logged and the map keeps its previous entry.
			this.httpContextFactoryMap.put(trsUrl,
					HttpContextFactoryUtil.createFactory(
							new TrsDescription(nodeId, new TrsConfig(added.value)), this.sc));
		} catch (JSONException e) {
			_logger.error(Messages.getServerString("HttpContextFactoryMapListener.error.createTrsConfig"), e);
		}
	}

	@Override
	public void updated(KeyValuePair updated) {
		String trsUrl = TrsConfigKey.fromKey(updated.key).getTrsUrl();
		try {
			// Same path as added, so an update for an unknown URL simply adds it.
			this.httpContextFactoryMap.put(trsUrl,
					HttpContextFactoryUtil.createFactory(
							new TrsDescription(nodeId, new TrsConfig(updated.value)), this.sc));
		} catch (JSONException e) {
			_logger.error(Messages.getServerString("HttpContextFactoryMapListener.error.createTrsConfig"), e);
		}
	}

	@Override
	public void removed(String keyRemoved) {
		String trsUrl = TrsConfigKey.fromKey(keyRemoved).getTrsUrl();
		// Removing a URL with no entry changes nothing.
		this.httpContextFactoryMap.remove(trsUrl);
	}

}

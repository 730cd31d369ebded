/*
 * Keeps the stored query config's case-insensitive user comparison flag in step with the
 * caseInsensitiveUserIds property that the JTS server reports, as a repeating service whose
 * interval is in minutes under the FIXED_DELAY policy. The service must call createNewRunnable
 * before run, because run needs the task controller that call stores. Each run reads the query
 * config from the key-value store, or uses a default one when the key is absent, and fetches the
 * JTS properties through JtsPropertyRestHelper. It writes the config back only when the two flags
 * differ. Checkpoints between these steps let the controller stop a run part-way.
 */
package com.ibm.team.jis.lqe.config.props;

import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.QueryConfig;
import com.ibm.team.jis.lqe.http.HttpClientManager;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;

public class JtsPropertySynchronizer extends FixedIntervalService implements Runnable {
	
	private static final Log logger = LogFactory.getLog(JtsPropertySynchronizer.class);
	
	private final HttpClient             httpClient;
	private ITaskController              taskController;
	
	private final Map<String, IHttpContextFactory>         httpContextFactoryMap;
	private final IInboundAuthConfig                       inboundAuthConfig;
	private final IKeyValueStore<ConfigStoreId>            lqeConfigStore;
	
	public JtsPropertySynchronizer(
			      int                                            repeatInterval,
			final Map<String, IHttpContextFactory>               httpContextFactoryMap,
			final IInboundAuthConfig                             inboundAuthConfig,
			final IKeyValueStore<ConfigStoreId>                  lqeConfigStore ) { 
		super(JtsPropertySynchronizer.class.getSimpleName(), repeatInterval, TimeUnit.MINUTES, SchedulingPolicy.FIXED_DELAY); 
		
		this.httpContextFactoryMap = httpContextFactoryMap;
		
		this.inboundAuthConfig = inboundAuthConfig;
		this.httpClient        = HttpClientManager.getAdminHttpClient();
		
		this.lqeConfigStore    = lqeConfigStore;	
	}

	@Override
	protected Runnable createNewRunnable(ITaskController taskController) {
		// The same instance is handed back as the runnable each time, so each call replaces the
		// controller used by later runs.
		this.taskController = taskController;
		return this;
	}

	@Override
	public void run() {
		if (taskController == null) throw new IllegalStateException();
		
		try {
			IInboundAuthConfig.AuthType type = inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE);
			
			// With container authentication nothing is synchronised, and the run ends before any
			// store or network access.
			if (type.equals(IInboundAuthConfig.AuthType.CONTAINER))
				return;
			
			KeyValuePair kvp = null;
			IQueryConfig configPojo;

			// kvp stays null when the key is missing, and that null later selects add over a
			// versioned set.
			try { 
				kvp = lqeConfigStore.get(QueryConfig.KEY);
				configPojo = new QueryConfig(kvp.value);
			} catch (KeyNotFoundException e) {
				configPojo = new QueryConfig();
			}
			
			// Each checkpoint lets the controller stop the run between steps. An abort or
			// interrupt ends up in the silent catches at the bottom.
			taskController.checkpoint();
			
		    // The helper gets the JTS root URL from the inbound auth config, the admin HTTP client
		    // and the context factory registered under "lqe.httpcontextmap.jts".
		    JtsPropertyRestHelper helper = new JtsPropertyRestHelper(
		    		inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL),
		    		httpClient,
		    		httpContextFactoryMap.get("lqe.httpcontextmap.jts"),
		    		taskController);
		    
		    taskController.checkpoint();
		    
		    Map<String, Object> props = helper.getProperties();
		    
		    taskController.checkpoint();
		    
		    boolean case_insensitive = configPojo.get(IQueryConfig.LQE_CASE_INSENSITIVE_USER_COMPARISON);
		    Boolean jts_case_insensitive = false;
		    
		    // A write happens only when JTS reports the key and its value differs. For example, a
		    // stored false and a reported true sets the flag to true and saves it; matching values
		    // leave the store untouched.
		    if (props != null && props.containsKey("caseInsensitiveUserIds")) {
		    	jts_case_insensitive = (Boolean)props.get("caseInsensitiveUserIds");
		    	if (jts_case_insensitive != case_insensitive) {
		    		configPojo.set(IQueryConfig.LQE_CASE_INSENSITIVE_USER_COMPARISON, jts_case_insensitive);
		    		try {
						// The versioned set uses the version read earlier. If the key has vanished
						// in the meantime, KeyNotFoundException falls back to adding it fresh.
						if (kvp != null)
							lqeConfigStore.set(QueryConfig.KEY, configPojo.toStorageBytes(), kvp.version);
						else
							lqeConfigStore.add(QueryConfig.KEY, configPojo.toStorageBytes());
		    		} catch (KeyNotFoundException e) {
						lqeConfigStore.add(QueryConfig.KEY, configPojo.toStorageBytes());
		    		}
		    	}
		    }
		    
		} catch (TaskAbortedException e) {
		} catch (InterruptedException e) {
		} catch (Throwable e) {
			// Any other failure, including a non-Boolean property value, is logged here rather
			// than rethrown.
			logger.error(Messages.getServerString("JtsSynchonizer.error"), e);
		}
	}
}

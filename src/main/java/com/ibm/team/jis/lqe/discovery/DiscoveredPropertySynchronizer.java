/*
 * Copies the diagnostic URL, description and label that discovery reports for each provider into
 * the matching stored TRS configuration, and writes back only entries that changed.
 * createNewRunnable stores the task controller that run needs and returns this same instance, so
 * it must be called before run. Each write is tied to the version read at the start of the pass.
 */
package com.ibm.team.jis.lqe.discovery;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.utils.props.SynchronizedProperty;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiscoveredPropertySynchronizer extends
		FixedIntervalService implements Runnable {

	private final IDiscoveryHelper dh;
    private final IKeyValueStore<ConfigStoreId> configStore;
    private final IKVStoreReader<ConfigStoreId> configReader;
    private static Log log = LogFactory.getLog(DiscoveredPropertySynchronizer.class);
    private ITaskController taskController;
	
	public DiscoveredPropertySynchronizer(int repeatInterval,
			TimeUnit repeatUnit,
	        IKVStoreReader<ConfigStoreId> configReader,
			IDiscoveryHelper dh) {
		super(DiscoveredPropertySynchronizer.class.getSimpleName(),
				repeatInterval, repeatUnit);
		
        this.configReader = configReader;
        this.configStore  = configReader.getKeyValueStore();
		this.dh = dh;
	}

	@Override
	public void run() {
		
		if (this.dh==null){
			return;
		}
		
		// The controller is set only by createNewRunnable, so running the instance directly
		// without it fails here.
		if (this.taskController==null){
			throw new IllegalArgumentException();
		}
		
		// Stored configurations are fetched using the key built from "%" as the find pattern, then
		// indexed by URL below together with the version each was read at.
		List<KeyValuePair> kvps = this.configReader.find(new TrsConfigKey("%").toString());
		
		try {
			this.taskController.checkpoint();

		    Map<String, VersionedTrsConfig> trsConfigs = new HashMap<>();
		    for (KeyValuePair kvp : kvps) {
		    	TrsConfig config = new TrsConfig(kvp.value);
		    	trsConfigs.put(config.getUrl(), new VersionedTrsConfig(config, kvp.version));
		    }
		
		    
			this.taskController.checkpoint();

		    Map<String, TRSProvider> trsProviders = this.dh.getTrackedResourceSetProviders();
		    for (Map.Entry<String, TRSProvider> providerEntry : trsProviders.entrySet()){
		    	// A checkpoint per provider lets an abort or interrupt stop the pass between
		    	// providers; both end run quietly through the catches below.
		    	this.taskController.checkpoint();
		    	
		    	String url = providerEntry.getKey();
		    	String diagnosticUrl = providerEntry.getValue().getDiagnosticUrl();
		    	String description = providerEntry.getValue().getDescription();
		    	String label = providerEntry.getValue().getTitle();
		    	VersionedTrsConfig versionedConfig = trsConfigs.get(url);
		    	boolean changed = false;
		    	
		    	// Providers with no stored configuration are skipped, and nothing is created for
		    	// them.
		    	if (versionedConfig!=null){
		    		
		    		if (diagnosticUrl!=null&&!diagnosticUrl.isEmpty()){//also update when diagnostic URL is null? can a diagnostic URL be unset?
			    		SynchronizedProperty<String> diagnosticProp = versionedConfig.config.getDiagnosticUrl();
			    		
			    		// A stored configuration whose diagnostic property is null is not given
			    		// one here; only an existing value that differs is replaced.
			    		if (diagnosticProp!=null&&!diagnosticUrl.equals(diagnosticProp.getValue())){
			    			versionedConfig.config.setDiagnosticUrl(new SynchronizedProperty<String>(diagnosticUrl, true));
			    			changed = true;
			    		}	
			    	}
			    	
			    	if (description!=null&&!description.isEmpty()&&versionedConfig!=null&&!description.equals(versionedConfig.config.getDescription())){
			    		versionedConfig.config.setDescription(description);
			    		changed = true;
			    	}
			    	
			    	// The label is rewritten when the default-label flag disagrees with whether
			    	// the stored label equals the discovered one. Flag true with a different
			    	// label, or flag false with the same label, triggers an update, which also
			    	// sets the flag and copies the original title.
			    	if (label!=null&&!label.isEmpty()&&versionedConfig.config.hasDefaultLabel()!=label.equals(versionedConfig.config.getLabel())){
			    		versionedConfig.config.setLabel(label);
			    		versionedConfig.config.setHasDefaultLabel(true);
			    		versionedConfig.config.setTitle(providerEntry.getValue().getOriginalTitle());
			    		changed = true;
			    	}
			    	
			    	
			    	
			    	
			    	
			    	if (changed){
			    		try {
			    			// The write passes the version read earlier; on a mismatch the entry
			    			// is skipped with a debug message and the loop goes on to the next
			    			// provider.
			    			this.configStore.set(new TrsConfigKey(versionedConfig.config.getUrl()).toString(), versionedConfig.config.toStorageBytes(), versionedConfig.version);
			    		}catch (VersionMismatchException e){
			    			if (log.isDebugEnabled()){
			    				log.debug(MessageFormat.format("TRS ${0} cannot be updated because a newer version is already in the database", versionedConfig.config.getLabel()));
			    			}
			    			
			    		}
			    	}
		    		
		    	}
		    	
		    }
		    
		} catch (TaskAbortedException e) {
			return;
		} catch (InterruptedException e) {
			return;
		} catch (Throwable th){
	        // Any other failure, including an IOException from the helper, is logged and ends this
	        // pass.
	        log.error("",th);
		}
	}


	@Override
	protected Runnable createNewRunnable(ITaskController taskController) {
		this.taskController = taskController;
		return this;
	}

	
	/**
	 * Pairs a parsed configuration with the store version it was read at, so the later set is
	 * conditional on it.
	 */
	private static class VersionedTrsConfig {
		private final TrsConfig config;
		private final long version;
		
		public VersionedTrsConfig(TrsConfig config, long version) {
			this.config = config;
			this.version = version;
		}
	}
}

/*
 * Builds the default set of history metric configs from classpath resources beside this class and
 * merges it into a key-value config store. getDefaultMetricConfigs creates one query config per id
 * in configIdToNameKey through newMetricConfig, plus three enumeration-query configs.
 * syncDefaultMetricConfigs compares that list with what the store holds, overwrites changed query
 * and shape text in stored configs, and adds the defaults the store lacks. The static map is
 * filled once at class initialization and only read afterwards.
 */
package com.ibm.team.jis.lqe.history.jobs;

import com.ibm.team.integration.lqe.lib.history.IHistoryMetricConfig;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfig;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfigKey;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class MetricConfigFactory {

	private static final Log logger = LogFactory.getLog(MetricConfigFactory.class);
	
	
	/**
	 * Maps a metric config id to the message key of its display name. The id is also the base name
	 * of the .sparql, .ttl and .gremlin resources that newMetricConfig loads. As a HashMap, it has
	 * no fixed iteration order.
	 */
	private static Map<String, String> configIdToNameKey = new HashMap<String, String>();
	
	static {
		
		configIdToNameKey.put(DateMetricVocab.DATE_LOCALNAME, "JobConfigFactory.date");
		configIdToNameKey.put(CmMetricVocab.WORKITEM_TOTALS_LOCALNAME, "JobConfigFactory.workItemTotals");
		configIdToNameKey.put(CmMetricVocab.WORKITEM_CREATION_LOCALNAME, "JobConfigFactory.workItemCreation");
		configIdToNameKey.put(CmMetricVocab.WORKITEM_CLOSURE_LOCALNAME, "JobConfigFactory.workItemClosure");
		
		configIdToNameKey.put(QmMetricVocab.TESTCASE_TOTALS_LOCALNAME, "JobConfigFactory.testCaseTotals");
		configIdToNameKey.put(QmMetricVocab.TESTCASE_PROJECT_TOTALS_LOCALNAME, "JobConfigFactory.testCaseProjectTotals");
		configIdToNameKey.put(QmMetricVocab.TESTCASERESULT_TOTALS_LOCALNAME, "JobConfigFactory.testCaseResultTotals");
		configIdToNameKey.put(QmMetricVocab.TESTCASEEXECUTIONRECORD_TOTALS_LOCALNAME, "JobConfigFactory.testCaseExecutionRecordTotals");
		configIdToNameKey.put(QmMetricVocab.TESTCASERESULT_ITERATION_TOTALS_LOCALNAME, "JobConfigFactory.testCaseResultIterationTotals");
		
		configIdToNameKey.put(RmMetricVocab.REQUIREMENT_TOTALS_LOCALNAME, "JobConfigFactory.requirementTotals");
		configIdToNameKey.put(RmMetricVocab.REQUIREMENT_WITH_TEST_PLAN_TOTALS_LOCALNAME, "JobConfigFactory.requirementWithTestPlanTotals");
		configIdToNameKey.put(RmMetricVocab.REQUIREMENT_WITH_COLLECTION_TOTALS_LOCALNAME, "JobConfigFactory.requirementWithCollectionTotals");
		
	}
	
	
	/**
	 * Returns 15 configs: the 12 mapped ids in the map's iteration order, then the three
	 * enumeration queries. Each enumeration config carries only SPARQL, read from a .sparql
	 * resource in this package, and passes null for the other two text fields.
	 */
	public static List<HistoryMetricConfig> getDefaultMetricConfigs() throws IOException {
		
		List<HistoryMetricConfig> result = new ArrayList<HistoryMetricConfig>(configIdToNameKey.size());
		
		
		for (Map.Entry<String, String> entry : configIdToNameKey.entrySet()) {
			result.add(
					newMetricConfig(entry.getKey(), Messages.getServerString(entry.getValue()))
					);
		}
		
		result.add(new HistoryMetricConfig("ResourceShapeEnumDetails",
				Messages.getServerString("JobConfigFactory.enumResourceShapes"),
				IOUtils.toString(MetricConfigFactory.class.getResourceAsStream("ResourceShapeEnumDetails.sparql"), Charset.defaultCharset()), null, null,
				IHistoryMetricConfig.MetricConfigType.ENUMERATION_QUERY
			));
		
		result.add(new HistoryMetricConfig("ResourceTypeEnumDetails",
				Messages.getServerString("JobConfigFactory.enumResourceTypes"),
				IOUtils.toString(MetricConfigFactory.class.getResourceAsStream("ResourceTypeEnumDetails.sparql"), Charset.defaultCharset()), null, null,
				IHistoryMetricConfig.MetricConfigType.ENUMERATION_QUERY
			));
		
		result.add(new HistoryMetricConfig("ExtraResourceShapeEnumDetails",
				Messages.getServerString("JobConfigFactory.extraEnumResourceTypes"),
				IOUtils.toString(MetricConfigFactory.class.getResourceAsStream("ExtraResourceTypeEnumDetails.sparql"), Charset.defaultCharset()), null, null,
				IHistoryMetricConfig.MetricConfigType.ENUMERATION_QUERY
			));
		
		
		return result;
	}
		
	/**
	 * Synchronize the metrics in the store with the default set from this factory
	 */
	public static void syncDefaultMetricConfigs(IKeyValueStore<ConfigStoreId> lqeConfigStore) throws IOException {

		// Defaults are keyed by id, so an id seen twice keeps the later config. Ids found in the
		// store are removed from this map during the scan, and whatever remains at the end is
		// added as new.
		final List<HistoryMetricConfig> defaultConfigs = getDefaultMetricConfigs();
		
		Map<String, HistoryMetricConfig> defaultConfigMap = new HashMap<String, HistoryMetricConfig>();
		for (HistoryMetricConfig defaultConfig : defaultConfigs) {
			defaultConfigMap.put(defaultConfig.getId(), defaultConfig);
		}
		
		// The key built from "%" is handed to find, and each pair it returns is parsed below as a
		// metric config.
		List<KeyValuePair> existingMetricConfigs =
			lqeConfigStore.find(new HistoryMetricConfigKey("%").toString(), null, null);
		
		for (KeyValuePair kvp : existingMetricConfigs) {
			try {
				final HistoryMetricConfig existingConfig = new HistoryMetricConfig(kvp.value);
				final HistoryMetricConfig defaultConfig = defaultConfigMap.get(existingConfig.getId());
				
				if (defaultConfig != null) {
					// The id is removed before any update is tried, so a stored config whose write
					// fails below is not re-added as new afterwards.
					defaultConfigMap.remove(existingConfig.getId());
					
					//update the config and write it back
					boolean updateOccurred = false;
					
					// Only text the default actually has is copied: a null default field leaves
					// the stored value alone, and the name is never synced. For example, default
					// SPARQL "A" against stored "B" sets the stored SPARQL to "A" and marks the
					// config for writing.
					if (defaultConfig.getResourceShape() != null && !defaultConfig.getResourceShape().equals(existingConfig.getResourceShape())) {
						logger.trace(MessageFormat.format("Updating the resource shape of metric {0} from {1} to {2}", existingConfig.getId(), existingConfig.getResourceShape(), defaultConfig.getResourceShape()));
						existingConfig.setResourceShape(defaultConfig.getResourceShape());
						updateOccurred = true;
					}
					
					if (defaultConfig.getSparql() != null && !defaultConfig.getSparql().equals(existingConfig.getSparql())) {

						logger.trace(MessageFormat.format("Updating the sparql of metric {0} from {1} to {2}", existingConfig.getId(), existingConfig.getSparql(), defaultConfig.getSparql()));
						existingConfig.setSparql(defaultConfig.getSparql());
						updateOccurred = true;
					}
					
					if (defaultConfig.getGremlin() != null && !defaultConfig.getGremlin().equals(existingConfig.getGremlin())) {

						logger.trace(MessageFormat.format("Updating the gremlin of metric {0} from {1} to {2}", existingConfig.getId(), existingConfig.getGremlin(), defaultConfig.getGremlin()));
						existingConfig.setGremlin(defaultConfig.getGremlin());
						updateOccurred = true;
					}
					
					if (updateOccurred) {
						try {
							// The write passes the version read by find, so a config changed or
							// deleted in between makes set throw. That failure is logged, and the
							// loop moves on to the next config.
							lqeConfigStore.set(new HistoryMetricConfigKey(existingConfig.getId()).toString(), existingConfig.toBytes(), kvp.version);
						}
						catch(KeyNotFoundException | VersionMismatchException e) {
							logger.error(MessageFormat.format("Could not update metric {0}.", existingConfig.getId()), e);
						}
						
					}
				}
				else {
					// A stored config whose id has no default is left as it is, neither updated
					// nor deleted.
					logger.trace(MessageFormat.format("Metric config {0} does not exist in the set of default metrics and will not be updated.", existingConfig.getId()));
				}
				
			}
			catch(JSONException e) { 
				// An unreadable value is logged and skipped. Any default with the same id stays in
				// the map and is offered to add later.
				logger.error(MessageFormat.format("Could not read metric value for key {0}.", kvp.key), e);
			}
		}
		
		//now write out the configs that didn't exist
		for(HistoryMetricConfig config : defaultConfigMap.values()) {
			
			try {
				// This uses add rather than set, so an existing key raises
				// KeyAlreadyExistsException. The exception is logged for that config without
				// stopping the others.
				lqeConfigStore.add(new HistoryMetricConfigKey(config.getId()).toString(), config.toBytes());
			}
			catch(KeyAlreadyExistsException | JSONException e) { 
				logger.error(MessageFormat.format("Could not create metric {0}.", config.getId()), e);
			}

		}
	}
	
	/**
	 * Loads id.sparql, id.ttl and id.gremlin from this class's package, e.g. WorkItemTotals.sparql
	 * for the id "WorkItemTotals". A resource that getResourceAsStream cannot find gives null for
	 * that field instead of an error. The texts go to the constructor in the order SPARQL,
	 * Gremlin, then shape.
	 */
	public static HistoryMetricConfig newMetricConfig(String id, String name) throws IOException {
		
		
		InputStream sparqlIn = MetricConfigFactory.class.getResourceAsStream(id + ".sparql");
		InputStream shapeIn = MetricConfigFactory.class.getResourceAsStream(id + ".ttl");
		InputStream gremlinIn = MetricConfigFactory.class.getResourceAsStream(id + ".gremlin");
		
		return new HistoryMetricConfig(id,
				name,
				sparqlIn == null ? null : IOUtils.toString(sparqlIn, Charset.defaultCharset()),
				gremlinIn == null ? null : IOUtils.toString(gremlinIn, Charset.defaultCharset()),
				shapeIn == null ? null : IOUtils.toString(shapeIn, Charset.defaultCharset()),
				IHistoryMetricConfig.MetricConfigType.METRIC_QUERY
			);
	}
	
}

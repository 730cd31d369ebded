/*
 * Describes one dataset partition: its name, TDB and text-index locations, filter and transform
 * settings, and flags. Only the default TDB location is settable.
 */
package com.ibm.team.integration.lqe.lib.dataset;

/**
 * IDatasetProvider partition configuration data.
 */
public interface IDataPartitionConfig
{
	String getName();

	String getTdbLocation();
	String getTextIndexLocation();
	String getAskFilter();
	String getConstructTransformer();
	boolean includeVocabularies();
	boolean copySourceGraph();

	String getDefaultTdbLocation();
	void setDefaultTdbLocation(String defaultTdbLocation);
}

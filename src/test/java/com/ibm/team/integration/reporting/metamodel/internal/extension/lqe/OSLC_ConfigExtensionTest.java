/*
 * Builds two LQE metamodels by hand under one metamodel type for an example endpoint. One holds
 * the config namespace's Stream and Component; the other holds two global types that name Stream
 * or Component as super type by URI. isConfigurationType is then checked: Stream and its sub type
 * count, Component and its sub type do not, and null does not. Both metamodels are put in the map
 * given to setMetaModels, keyed by URI.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaType;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetamodelType;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaModel;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Configuration types (whose component property is no enumeration): the OSLC configuration types
 * and their sub types.
 */
public class OSLC_ConfigExtensionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void configurationTypesAndTheirSubTypesAreConfigurationTypes() {
		// The server root URL and app name are set in the shared configuration before any
		// metamodel is built.
		AppConfiguration.getInstance().setServerRootURL("https://rb.example:9443/");
		AppConfiguration.getInstance().setAppName("rs");
		// A folder is set only if none exists yet, because the configuration singleton outlives
		// this test.
		if (AppConfiguration.getInstance().getAppConfigFolder() == null) {
			AppConfiguration.getInstance().setAppConfigFolder(folder.getRoot());
		}
		EndpointBean endpoint = new EndpointBean();
		endpoint.setDataSourceType("ds.sparql.lqe");
		endpoint.setEndpointURLForAllThreads("https://lqe.example/lqe/sparql");
		MetamodelType metamodelType = new MetamodelType(endpoint);
		Map<String, IMetaModel> metaModels = new HashMap<String, IMetaModel>();
		metamodelType.setMetaModels(metaModels, new MetaModelManager.PrefixMaps());
		MetaModel config = new LqeMetaModel(metamodelType, "http://open-services.net/ns/config#", "Config", null, null, null);
		metaModels.put(config.getURI(), config);
		MetaModel shapes = new LqeMetaModel(metamodelType, "https://gc.example/gc/type/artifact/", "GC", null, null, null);
		metaModels.put(shapes.getURI(), shapes);

		MetaType stream = config.createType("http://open-services.net/ns/config#Stream", "Stream");
		MetaType component = config.createType("http://open-services.net/ns/config#Component", "Component");
		MetaType gcStream = shapes.createType("https://gc.example/gc/type/artifact/GlobalStream", "Global Stream");
		// The super type is linked by URI, which connects a type in one metamodel to a type in the
		// other.
		gcStream.addSuperType(stream.getURI());
		MetaType gcComponent = shapes.createType("https://gc.example/gc/type/artifact/GlobalComponent", "Global Component");
		gcComponent.addSuperType(component.getURI());

		assertTrue(OSLC_ConfigExtension.isConfigurationType(stream));
		assertTrue(OSLC_ConfigExtension.isConfigurationType(gcStream));
		// Component lives in the same config namespace as Stream, yet it is not a configuration
		// type.
		assertFalse(OSLC_ConfigExtension.isConfigurationType(component));
		assertFalse(OSLC_ConfigExtension.isConfigurationType(gcComponent));
		// null answers false rather than throwing.
		assertFalse(OSLC_ConfigExtension.isConfigurationType(null));
	}
}

/*
 * Builds a metamodel whose types are metric types. Construction is handed to LqeMetaModel
 * unchanged, and the only override makes every created meta type an LqeMetricMetaType. Those types
 * read trend, primary and secondary type predicates and create LqeMetricMetaProperty instances for
 * their properties.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaModelExt;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaType;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetamodelType;

/**
 * A metamodel which contains metrics. 
 *
 */
public class LqeMetricsMetamodel extends LqeMetaModel {

    public LqeMetricsMetamodel(MetamodelType metamodelType, String ontologyUri, String name,
            IMetaModel.MetaModelKind metaModelKind, String revision, MetaModelExt ext, String modelPrefix, BaseRestService service) {
        super(metamodelType, ontologyUri, name, metaModelKind, revision, ext, modelPrefix, service);    
    }

    @Override
	protected MetaType doCreateMetaType(MetaModel owner, String typeUri, String typeName, String name) {
      // The owner, URI and both names are passed straight through to the new metric type.
      return new LqeMetricMetaType(owner, typeUri, typeName, name);
	}
    
}

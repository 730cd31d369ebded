/*
 * Chooses the MetaModel implementation from the data source type of the MetamodelType and passes
 * all arguments through. A "ds.sql.dw" source gives a DwMetaModel, and a SPARQL or Gremlin LQE
 * source gives an LqeMetaModel.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaModelExt;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaModel;

public class MetaDataFactory {

    public static IMetaModel newMetaModel(MetamodelType metamodelType, String ontologyUri, String name, String revision,
                                          MetaModelExt ext,
                                          BaseRestService service) {
        if ("ds.sql.dw".equals(metamodelType.getDataSource().getDataSourceType())) {  //$NON-NLS-1$
            return new DwMetaModel(metamodelType, ontologyUri, name, revision, ext, service);
        }
        if ("ds.sparql.lqe".equals((metamodelType.getDataSource().getDataSourceType())) || //$NON-NLS-1$
            "ds.gremlin.lqe".equals((metamodelType.getDataSource().getDataSourceType()))) { //$NON-NLS-1$
            return new LqeMetaModel(metamodelType, ontologyUri, name, revision, ext, service);
        }
        // Any other data source type falls back to the generic MetaModel with kind Unknown.
        return new MetaModel(metamodelType, ontologyUri, name, IMetaModel.MetaModelKind.Unknown, revision, ext, service);
    }

}

/*
 * Callback interface that is handed an updated ITrsNamedModel and may throw
 * DatasetProviderException.
 */
package com.ibm.team.integration.lqe.lib.dataset;

import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;

public interface NamedModelUpdateListener {
   
   public void updatedNamedModel(ITrsNamedModel namedModel) throws DatasetProviderException; 

}

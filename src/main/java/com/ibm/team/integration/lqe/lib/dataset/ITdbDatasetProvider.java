package com.ibm.team.integration.lqe.lib.dataset;

import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;

import java.io.File;

/**
 * Combines dataset access with querying. Partition and query configuration can be read back or
 * replaced through this interface, not only fixed at creation.
 */
public interface ITdbDatasetProvider extends IDatasetProvider, ITdbQueryProvider {
   
   IDataPartitionConfig getDataPartitionConfig();
  
   void updateDataPartitionConfig(IDataPartitionConfig dataPartitionConfig);
   
   void updateQueryConfig(IQueryConfig queryConfig);
   
   /**
    * Perform a backup of the TDB dataset into the given file.
    * 
    * @param file - The file containing the backup
    * @throws DatasetProviderException 
    */
   void backup(File file) throws DatasetProviderException;
   
   /**
    * return an approximate size in bytes of the TDB dataset. 
    * 
    * @return long - The size in bytes of the dataset. 
    */
   long sizeOf();
   
}

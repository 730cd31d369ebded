/*
 * Holds one process-wide metamodel manager, taken from whatever register object is passed in, for
 * later static lookup.
 */
package com.ibm.team.integration.reporting.common.metamodel;

public class MetaModelManagerAccessor
{
    /**
     * Stays null until registration runs; each later registration replaces the stored manager.
     */
    private static IMetaModelManager metaModelManager = null;
    
    public static void registerMetaModelManager(IMetaModelManager.IMetaModelManagerRegister metaModelManagerRegister) {
    	metaModelManager = metaModelManagerRegister.getMetaModelManager();
    }

    public static IMetaModelManager getMetaModelManager() {
    	return metaModelManager;
    }
}

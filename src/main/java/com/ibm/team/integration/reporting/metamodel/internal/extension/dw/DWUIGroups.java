/*
 * Builds, once per instance, the fixed list of data-warehouse UI groups: four per-domain groups
 * followed by a Common group, each holding the metamodel URIs whose primary types it shows. Group
 * names are message keys that DWUIGroup resolves to display names, and DWUIGroup.getSortedTypes
 * moves types from URIs containing METRICS to the end.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.common.metamodel.IUIGroup;
import com.ibm.team.integration.reporting.metamodel.internal.extension.UIGroup;

import java.util.ArrayList;
import java.util.List;

public class DWUIGroups {


    private List<IUIGroup> uiGroups;


    public List<IUIGroup> getGroups() {
        // Later calls return this same cached list instance, so a change one caller makes to it is
        // seen by every later caller.
        if (null != uiGroups) {
            return uiGroups;
        }


        uiGroups = new ArrayList<IUIGroup>();


        UIGroup uiGroup = new DWUIGroup("Metamodelgroup_CM"); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "METRICS_CM/" ); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "UTILITIES_CM/" ); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "CM/" ); //$NON-NLS-1$
        // This group spans both the CM and CONFIGM families; METRICS_CONFIGM/ also contains
        // METRICS, so its types sort with the metrics.
        uiGroup.addMetaModelURI( "METRICS_CONFIGM/" ); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "UTILITIES_CONFIGM/" ); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "CONFIGM/" ); //$NON-NLS-1$

        uiGroups.add(uiGroup);


        uiGroup = new DWUIGroup("Metamodelgroup_PM"); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "METRICS_PM/" ); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "UTILITIES_PM/" ); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "PM/" ); //$NON-NLS-1$
        uiGroups.add(uiGroup);

        uiGroup = new DWUIGroup("Metamodelgroup_QM"); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "METRICS_QM/" ); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "UTILITIES_QM/" ); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "QM/" ); //$NON-NLS-1$

        uiGroups.add(uiGroup);

        uiGroup = new DWUIGroup("Metamodelgroup_RM"); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "METRICS_RM/" ); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "UTILITIES_RM/" ); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "RM/" ); //$NON-NLS-1$

        uiGroups.add(uiGroup);

        // Common has no METRICS URI, so its sorted types form a single alphabetical run.
        uiGroup = new DWUIGroup("Common"); //$NON-NLS-1$
        uiGroup.addMetaModelURI( "UTILITIES_Common/" ); //$NON-NLS-1$

        uiGroup.addMetaModelURI( "Common/" ); //$NON-NLS-1$

        uiGroups.add(uiGroup);




        return uiGroups;
    }


}

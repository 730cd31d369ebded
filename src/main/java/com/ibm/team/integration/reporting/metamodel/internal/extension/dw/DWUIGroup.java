package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.metamodel.internal.extension.UIGroup;
import com.ibm.team.integration.reporting.model.messages.DWMetaModelMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DWUIGroup extends UIGroup{


    public DWUIGroup(String name) {
        super(name);
    }


    public String getName() {
        return getDisplayName(null);
    }

    public String getDisplayName(Locale locale) {
          return DWMetaModelMessages.getClientString(name, locale);

    }


    @Override
    protected boolean includeMetaModelTypes(IMetaModel metaModel)
    {
        // Compares against the resolved display name from getName(), not the raw key given to the
        // constructor.
        return getName().equals( metaModel.getName() );
    }


    /**
     * This methods provides the primary metatypes of the given metamodels for this group,
     * sorted by display name. Types of metrics metamodels are sorted separately and appended
     * after the other types, but only if there are other types. It is based on the getMetaModelURIs() method.
     *
     * @param metaModels
     * @return the list of sorted primary types.
     */
    public List<IMetaType> getSortedTypes(Map<String, IMetaModel> metaModels, final Locale locale)
    {
        List<IMetaType> types = new ArrayList<IMetaType>();
        List<IMetaType> metricTypes = new ArrayList<IMetaType>();

        // Every URI of this group must be a key in metaModels; get returns null for an absent one.
        for (String metaModelUri : getMetaModelURIs())
        {
            IMetaModel metaModel = metaModels.get(metaModelUri);
            for (IMetaType type : metaModel.getTypes())
            {
                if (type.isPrimary())
                {
                	// Substring test on the URI, so "METRICS_CM/" and "METRICS_CONFIGM/" both land
                	// in the metric list.
                	if (metaModel.getURI().contains("METRICS")){
                		metricTypes.add(type);
                	} else{
                		types.add(type);
                	}
                }
            }
        }

        // Case-sensitive String order of the display names for the given locale; ties keep
        // insertion order because the sort is stable.
        Collections.sort(types, new Comparator<IMetaType>() {
            public int compare(IMetaType o1, IMetaType o2) {
                return o1.getDisplayName(locale).compareTo(o2.getDisplayName(locale));
            }
        });

        Collections.sort(metricTypes, new Comparator<IMetaType>() {
            public int compare(IMetaType o1, IMetaType o2) {
                return o1.getDisplayName(locale).compareTo(o2.getDisplayName(locale));
            }
        });

        // When no non-metric primary types exist, the metric types are dropped too and the result
        // is empty.
        if (types.size()>0){
        	types.addAll(metricTypes);
        }
        return types;
    }


}

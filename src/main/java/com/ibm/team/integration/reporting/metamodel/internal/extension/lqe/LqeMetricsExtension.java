/*
 * Configures the LQE metric ontology under the "lqe_metric" prefix. After the base update, every
 * type in the model is marked non-primary, three metric types are reported as hidden, and no
 * default properties are offered.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LqeMetricsExtension extends AbstractLQEExtension
{
    public static final String LQE_METRIC_NS = "http://jazz.net/ns/lqe/metric#";
    @Override
    public String getOntologyURI()
    {
        return LQE_METRIC_NS;
    }

    @Override
    protected String getPrefix()
    {
        return "lqe_metric";
    }

    @Override
    public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService service)
    {
        super.updateProgrammatically(metaModels, service);
        
        // Every type in the model is marked non-primary, however the base update left it.
        IMetaModel metaModel = metaModels.get(getOntologyURI());
        for (IMetaType metaType : metaModel.getTypes())
        {
            metaType.setPrimary(false);
        }
    }

    @Override
    public List<String> getHiddenTypes()
    {
        return hiddenTypes;
    }
    
    /**
     * Static initializers run in textual order, so this list exists before the block below fills
     * it; the same instance is returned on every call.
     */
    private static final List<String> hiddenTypes = new ArrayList<String>();
    static
    {
        hiddenTypes.add(LQE_METRIC_NS+"Metric");
        hiddenTypes.add(LQE_METRIC_NS+"Dimension");
        hiddenTypes.add(LQE_METRIC_NS+"Date");
    }

    @Override
    protected List<MetaProperty> getDefaultProperties()
    {
        // Collections.emptyList returns an immutable list, so callers can't add to it.
        return Collections.emptyList();
    }
}

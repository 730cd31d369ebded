/*
 * Classifies a TRS root resource by its rdf:type and returns UNKNOWN, rather than failing, when
 * neither known type is present.
 */
package com.ibm.team.integration.lqe.lib.trsparser;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ITRS_1_0_Vocabulary;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ITRS_2_0_Vocabulary;

public enum TRSVersion
{
    TRS_1_0(), TRS_2_0(), UNKNOWN();

    public static TRSVersion get(final Resource resource)
    {
        // A null resource, or one with no model, is rejected as a caller error before any type
        // check.
        if (resource == null)
        {
            throw new IllegalArgumentException("resource == null");
        }
        if (resource.getModel() == null)
        {
            throw new IllegalArgumentException("resource.getModel() == null");
        }

        // Version 2.0 is tested first, so a resource typed as both versions is treated as TRS_2_0.
        if (resource.hasProperty(RDF.type, ITRS_2_0_Vocabulary.TRS_RESOURCE))
        {
            return TRS_2_0;
        }
        if (resource.hasProperty(RDF.type, ITRS_1_0_Vocabulary.TRS_RESOURCE))
        {
            return TRS_1_0;
        }
        return UNKNOWN;
    }
}

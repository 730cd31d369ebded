/*
 * Common contract for metamodel elements: a name, locale-aware display text and descriptions, an
 * owner link, public and hidden flags, and the model and model kind each element belongs to.
 */
package com.ibm.team.integration.reporting.common.metamodel;

import java.util.Locale;
import java.util.Set;

public interface IMetaData
{
    final String INVERSE_RELATIONSHIP = "_inv";  //$NON-NLS-1$

    /**
     * This holds the same suffix as INVERSE_RELATIONSHIP, so code comparing against either string
     * treats them alike; only the outgoing variant differs.
     */
    final String INVERSE_INCOMING_RELATIONSHIP = "_inv"; //$NON-NLS-1$
    final String INVERSE_OUTGOING_RELATIONSHIP = "_inv_out"; //$NON-NLS-1$

    String getName();
    
    String getDisplayName(Locale locale);

    String getDefaultDisplayName();

    IMetaData getOwner();

    void setOwner(IMetaData owner);

    boolean isPublic();

    IMetaModel getMetaModel();

    String getURI();

    String getPrefix();

    String getShortID();

    String getDescription(Locale locale);

    void addDescription(String lang, String desc);
    
    boolean isHidden();
    
    void setHidden(boolean hidden);
    
    IMetaModel.MetaModelKind getMetaModelKind();

    Set<String> getRequiredProjectTypes();

}

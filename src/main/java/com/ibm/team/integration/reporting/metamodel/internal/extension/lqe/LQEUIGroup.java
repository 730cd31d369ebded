package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.metamodel.internal.extension.UIGroup;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaType;
import com.ibm.team.integration.reporting.model.messages.LQEMetaModelMessages;

import java.util.Locale;

/**
 * UI group whose name is a message key, localized through LQEMetaModelMessages.
 */
public class LQEUIGroup extends UIGroup
{
    private static final String OSLC_ChangeRequest = "http://open-services.net/ns/cm#ChangeRequest";

    public LQEUIGroup(String name)
    {
        super(name);
    }

    @Override
    public String getName()
    {
        // The name is localized with no explicit locale.
        return getDisplayName(null);
    }

    @Override
    public String getDisplayName(Locale locale)
    {
        return LQEMetaModelMessages.getClientString(name, locale);
    }

    /**
     * True when a direct super type is shown, directly or through its own super types. Side
     * effect: a hidden primary root type with more than one visible primary subtype is unhidden,
     * except am#Resource.
     */
    private boolean hasVisibleSuperType(IMetaType type)
    {
        boolean visibleSuperType = false;
        // Emptiness is tested on all super types, but only direct super types are walked.
        if (type.getAllSuperTypes().size() != 0)
        {
            // Check that the type inherits from a type found in the different metamodels
            boolean typeBelongsToGroup = false;
            for (IMetaType superType : type.getSuperTypes())
            {
                // Check whether the super type's metamodel is part of this group
                if (getMetaModelURIs().contains(superType.getMetaModel().getURI()))
                {
                    typeBelongsToGroup = true;
                }
                if (hasVisibleSuperType(superType) ||
                        (superType.isPrimary() && !superType.isHidden() && !superType.getMetaModel().isHidden() &&
                        !OSLC_ChangeRequest.equals(superType.getURI())))
                {
                    visibleSuperType = true;
                }
            }
            // A type that doesn't belong to the group it's ok, since it may inherit a resource defined in a different group
            visibleSuperType = visibleSuperType || !typeBelongsToGroup;
        } 
        // No super type
        else
        {
            // Pick an alternative visible type to be invoked from the UI
            if(type.isHidden() && type.isPrimary())
            {
                // If there's only one visible type skip it
                int numVisibleSubTypes = 0;
                for (IMetaType subType : type.getSubTypes())
                {
                    if (subType.isPrimary() && !subType.isHidden())
                    {
                        ++numVisibleSubTypes;
                    }
                }
                
                // With exactly one visible subtype the root stays hidden and that subtype is
                // offered by itself.
                if (numVisibleSubTypes > 1)
                {
                    // Make the hidden type visible so it can be offered in the UI.
                    // oslc_am:Resource is skipped: it is the parent of all of the AM shapes,
                    // so making it visible would present the AM attributes under 'Resource'
                    // instead of in the AM group.
                    if (!("http://open-services.net/ns/am#Resource".equals(type.getURI())))
                        type.setHidden(false);
                }
            }
        }
        
        return visibleSuperType;
    }

    /**
     * Lists only primary types with no visible super type that are not RTC internal work item
     * types. Every type passed must be an LqeMetaType.
     */
    @Override
    protected boolean includeMetaType(IMetaType type)
    {
        // Check if this is a primary / top level type
        boolean addTypeToUI = !hasVisibleSuperType(type) && type.isPrimary();

        // Hide RTC internal work item types
        if (((LqeMetaType) type).getRtcInternalWorkItemType() != null)
        {
            addTypeToUI = false;
        }

        return addTypeToUI;
    }
}

package com.ibm.team.integration.reporting.model.qb;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;

/**
 *  The QB_ResourceType holds the resource type information.
 *  
 *  This class is used to quickly determine the resource type.
 *  It can also be extended by Platform versions to create specialized types expressions.
 */
public abstract class QB_ResourceType extends QB_Expression 
{
    /**
     * The short IDs looked up in the meta model to build the type test.
     */
    protected static final String OSLC_RESOURCE_SHAPE_TYPE    = "oslc:ResourceShape";
    protected static final String RTC_WORK_ITEM_TYPE          = "rtc_cm:WorkItem";
    protected static final String RDF_TYPE_PROP               = "rdf:type";
    protected static final String OSLC_SHAPE_PROP             = "oslc:instanceShape";
    protected static final String RTC_WI_TYPE_PROP            = "rtc_cm:type";

    // The Resource maintaining this expression
    protected QB_Resource resource;
    // The property holding the type
    private IMetaProperty   resourceProperty;
    // The related property in the meta model
    // This is not null only if the META model shape is a merged shape.
    private IMetaProperty   relatedResourceProperty;
    // The type identification string
    private String typeId = null;

    // ==============================================================================
    // Constructors
    // ==============================================================================
    
    public QB_ResourceType(QB_GlobalData globalData)
    {
        super(globalData);
    }

    // ==============================================================================
    // Class Overrides and Required methods
    // ==============================================================================
    
    /**
     * Initializes the Resource Type class
     * 
     * @param inResource - The resource object
     */
    public boolean initialize(QB_Resource inResource)
    {
        // Set the resource object
        this.resource = inResource;
        // Both properties are reset, so each call starts from a clean state before the
        // categorizing below.
        this.resourceProperty = null;
        
        // Set all the expression members
        this.relatedResourceProperty = null;
        
        // Get the resource META type
        IMetaType metaType = this.resource.getMetaType();

        // Determine the TypeId
        typeId = getFormatter().getTypeID(metaType);
        // The formatter's type ID must not be null here. Any of these characters or sequences
        // makes it fall back to the meta type's full URI.
        if ((typeId.indexOf('#') >= 0) || (typeId.indexOf('.') >= 0) || 
            (typeId.indexOf('~') >= 0) || (typeId.indexOf(":-") >= 0))
        {
            // The type ID is not usable as a prefixed name, so use the full URI.
            typeId = metaType.getURI();
        }

        // Get the properties needed to identify the type of a resource
        IMetaType resourceShapeType = this.getMetaType(OSLC_RESOURCE_SHAPE_TYPE);
        // All three properties are looked up on the resource shape type whatever the branch below,
        // so that meta type must be available.
        IMetaProperty mergeShapeProp = resourceShapeType.getPropertyForShortId("merge:mergeShape", null);
        IMetaProperty oslcShapeProp = resourceShapeType.getPropertyForShortId(OSLC_SHAPE_PROP, null);
        IMetaProperty rdfTypeProp = resourceShapeType.getPropertyForShortId(RDF_TYPE_PROP, null);

        // Now categorize
        // Process a merged shape
        if ((metaType != null) && (metaType.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MergedShape))
        {
            // Merged shapes are identified by the instance shape, with the merge shape as the
            // related property.
            this.resourceProperty = oslcShapeProp;
            this.relatedResourceProperty = mergeShapeProp;
        }
        // Process Resource Shapes
        else if ((metaType != null) &&
                 ((metaType.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_ResourceShape) ||
                  (metaType.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MetricShape)))
        {
            // Resource and metric shapes are identified by the instance shape alone, with no
            // related property.
            this.resourceProperty = oslcShapeProp;
        }
        // Process Normal URI types
        else
        {
            // Process work items (they have a sub-type)
            if (this.resource.getDomainId().equals(RTC_WORK_ITEM_TYPE))
            {
                // Save the WI type property
                IMetaProperty wiTypeProp = this.resource.getMetaType().getPropertyForShortId(RTC_WI_TYPE_PROP, null);
                this.resourceProperty = wiTypeProp;
                // An empty type ID means no value is compared, and toString reports a check for
                // property existence.
                this.typeId = "";
            }
            else
            {
                // Set the resource property
                this.resourceProperty = rdfTypeProp;
            }
        }

        // Now have the super initialize the object
        return super.initialize(true);
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean isEqual = super.equals(obj);

        if (isEqual)
        {
            // The cast relies on super.equals returning true only for a compatible type.
            QB_ResourceType that = (QB_ResourceType) obj;
            isEqual = this.resource.equals(that.resource);
        }

        return isEqual;
    }

    /**
     * Kept consistent with equals, since equal type expressions always belong to equal resources.
     */
    @Override
    public int hashCode()
    {
        //  If two properties are equal, they originate from the same resource and there is only one type expression created per resource.
        return this.resource.hashCode();
    }

    // ==============================================================================
    // Accessors
    // ==============================================================================

    /**
     * Returns the resource class that is maintaining this expression
     * 
     * @return QB_Resource
     */
    protected QB_Resource getResource()
    {
    	return this.resource;
    }
    
    /**
     * Returns the resource property that qualifies the resource data type. It is usually the rdf:type property
     * 
     * @return IMetaProperty
     */
    protected IMetaProperty getResourceProperty()
    {
        return this.resourceProperty;
    }

    /**
     * Returns the related property URI that also qualifies the resource type. 
     * This is currently only merge:mergeShape for merged shapes
     * 
     * @return IMetaProperty
     */
    protected IMetaProperty getRelatedResourceProperty()
    {
        return this.relatedResourceProperty;
    }
    
    /** 
     * Returns the ID of the type for use in queries.
     * 
     * @return - The Type ID or '' if not required by the resource.
     */
    protected String getTypeId()
    {
        return this.typeId;
    }
    
    // ==============================================================================
    // Generation Method 
    // ==============================================================================
    
    @Override
    public void doGenerateQuery(StringBuilder query, int indent)
    {
        // No implementation of the interface.
        // This expression is built internal to another expression
    }
    
    // ==============================================================================
    // ToString Support Methods
    // ==============================================================================
    
    @Override
    public String toString()
    {
        StringBuilder extra = new StringBuilder();
        
        // Must have resourceProperty to be valid
        if (this.resourceProperty == null)
            extra.append("** Not properly initialized **");
        else
        {
            extra.append(this.resource.getDomainLabel()).append(' ');
            extra.append(this.resourceProperty.getDisplayName(null));
            
            // show the related property if it exists
            if (this.relatedResourceProperty != null)
                extra.append(" => ").append(this.relatedResourceProperty.getDisplayName(null));
            
            // Add the value of this property or a text string if it is blank
            if ((this.typeId != null) && !this.typeId.isEmpty())
                extra.append(" = ").append(this.typeId);
            else
            	extra.append(" (check for property existence)");
        }
        
        // Add the resource type to the existing value
        return super.toString() + extra.toString();
    }

}

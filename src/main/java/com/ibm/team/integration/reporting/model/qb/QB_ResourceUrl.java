package com.ibm.team.integration.reporting.model.qb;

/**
 *  The QB_ResourceUrl holds the resource URL information.
 *  
 *  It can also be extended by Platform versions to create specialized URL expressions.
 */
public abstract class QB_ResourceUrl extends QB_Expression
{
    // The Resource maintaining this expression
    protected QB_Resource resource;
    // The variable holding the resource URL
    private QB_Variable   urlVariable;
    // Characters used to add the context to the URL
    private static final String versionUrlParam = "?oslc_config.context=";
    
    // ==============================================================================
    // Constructors
    // ==============================================================================
    
    public QB_ResourceUrl(QB_GlobalData globalData) 
    {
        super(globalData);
    }

    // ==============================================================================
    // Class Overrides and Required methods
    // ==============================================================================
    
    /**
     * Initializes the Resource URL class
     * 
     * @param inResource - The resource object
     */
    public boolean initialize(QB_Resource inResource)
    {
        // Set the resource object
        this.resource = inResource;
        
        // Set the variable
        this.urlVariable = this.resource.getResourceVar();
        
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
            QB_ResourceUrl that = (QB_ResourceUrl) obj;
            isEqual = this.resource.equals(that.resource);
        }

        return isEqual;
    }

    /**
     * Kept consistent with equals, since equal URL expressions always belong to equal resources.
     */
    @Override
    public int hashCode()
    {
        //  If two URL expressions are equal, they originate from the same resource and there is only one URL expression created per resource.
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
     * Returns the variable holding the URL in query scripts
     * 
     * @return QB_Variable
     */
    protected QB_Variable getVariable()
    {
        // This is the resource's own variable, not a separate one, so it is shared with the
        // resource and anything else using it.
        return this.urlVariable;
    }
    
    /** 
     * Returns the versionable URL parameter 
     *  This provides the pre-arg string to add a context
     *  
     * @return String
     */
    protected String getVersionUrlParameter()
    {
        // The text placed before a configuration context value when one is added to the URL.
        return versionUrlParam;
    }
    
    // =================================================================================
    // ToString Support Methods
    // =================================================================================
    
    @Override
    public String toString()
    {
        StringBuilder extra = new StringBuilder();
        
        extra.append(this.urlVariable.getRawName()).append(" = ");
        extra.append(this.resource.getDomainLabel()).append(" URL");
        
        // Add the resource URL to the existing value
        return super.toString() + extra.toString();
    }

}

package com.ibm.team.integration.reporting.model.qb;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Query Builder Resource
 * 
 * Resources make up the Facts, Criteria, and Relationships of a query.
 */
public abstract class QB_Resource extends QB_Compound
{
    /**
     * Resources of these two IDs get no type or scope expression in initialize, only the URL
     * expression.
     */
    public static final String OSLC_VERSION_RES_ID = "oslc_config:VersionResource";
    public static final String OSLC_REFERENCE_ID = "oslc:Reference";
    public static final String OSLC_RESOURCE_ID = "oslc:Resource";

    // Constants for Varible names
    private static final String GREMLIN_VERTEX = "_v";
    /**
     * Suffixes added to the resource variable's raw name, e.g. a resource variable Req1 gives
     * Req1_uri, Req1_ver and Req1_v.
     */
    private static final String CONCEPT_URI    = "_uri";
    private static final String VERSION_URI    = "_ver";
    
    // The position for new expressions added to the list
    public enum ExprInsertPosition
    {
        AtStart,    // The first position, or the position of the existing expression
        Compute,    // The position derived from the expression computation
        Append,     // If the existing expression is in the list, append to it, otherwise add the expression at the default position.
        AtEnd       // The last position
    }

    // Class to maintain a map of resource IDs and labels from expressions on the resource
    // This is used to determine if a variable for the resource is unique in resource list
    // It is registered with the Global Data to track all resource expressions on the query.
    public static class ResourceLabelMap extends HashMap <String, List<String>> {};

    // The QB representation of the resource type
    private String domainId;
    // The label string from the query source
    private String domainLabel;

    // The META model for the resource 
    private IMetaType metaType;

    // The variable holding the resource identifying string
    private QB_Variable resourceVar;
    // The variable holding the Concept URI
    private QB_Variable conceptVar;
    // The variable holding the Version URI
    private QB_Variable versionVar;
    // The variable holding the vertex
    private QB_Variable vertexVar;
    // The expressions that add the resource related expression to the query
    // The Resource type property
    private QB_ResourceType resourceTypeExpr = null;
    // The Project scope of the resource
    private QB_ProjectScope projectScopeExpr = null;
    // The Resource URI expression
    private QB_ResourceUrl resourceUrlExpr = null;
    
    // The state flags of the resource
    private Set<String>     stateFlags     = new HashSet<String>();

    // Resource State Flags
    public final static String Flag_AddExpressions = "addExpressions";

    // The count of expressions the should always reside at the end of the list
    private int keepCount = 0;
    // The reference to the next resource in a traversal, 
    // this is used to optimize traversals and return a single result set
    // Note, this is for when a resource references the NEXT resource in the list (left to right)
    private QB_Resource nextPathResource = null;
    
    // The cached current list of Bind expressions on the resource
    private List<QB_Bind> bindExpressions = new ArrayList<QB_Bind>();
    
    // The list of attribute filters (properties with filters) maintained for VALIDATE Parsing
    private List<QB_Attribute> attributeFilters = new ArrayList<QB_Attribute>();
    
    // A cache of the property URI and the variable assigned to it
    private Map<String, String> propertyVars = new HashMap<String, String>();
    
    // This is a temporary expression used to pass an expression between methods during parsing and generation
    private QB_Expression temporaryExpression = null;
    
    // ================================================================================
    // Constructors
    // ================================================================================

    public QB_Resource(QB_GlobalData globalData)
    {
        super(globalData);
    }

    // ================================================================================
    // Class Overrides
    // ================================================================================
    
    public boolean initialize(String domainId, String domainLabel)
    {
        IMetaType itMetaType = this.getMetaType(domainId);
        return initialize(domainId, domainLabel, itMetaType);
    }

    /**
     * Order matters here: metaType and resourceVar must be set before the type and URL expressions
     * are initialized, because those read getMetaType() and getResourceVar() from this resource.
     */
    public boolean initialize(String domainId, String domainLabel, IMetaType metaType)
    {
        // Save the resource IDs and the object type
        this.domainId    = domainId;
        this.domainLabel = domainLabel;
        this.metaType    = metaType;

        // Prepare the label/variable mapped for this and any future resource.
        // Note, the resource ID is included in the map and label so we can work with multiple resource that have no label
        ResourceLabelMap resourceLabels = this.getGlobalData(ResourceLabelMap.class);
        if (resourceLabels == null)
        {
            resourceLabels = new ResourceLabelMap();
            this.putGlobalData(ResourceLabelMap.class, resourceLabels);
        }
        // Determine the resource variable name for this and any shared resources
        String resourceVarName = computeResourceVariable(resourceLabels, domainId, domainLabel);
        
        // Prepare the resource only field variables
        this.resourceVar = this.createVariable(resourceVarName);
        // The concept, version and vertex variables are derived from the resource variable's raw
        // name, so resources that share a resource variable also share these.
        this.conceptVar  = this.createVariable(this.resourceVar.getRawName() + CONCEPT_URI);
        this.versionVar  = this.createVariable(this.resourceVar.getRawName() + VERSION_URI);
        this.vertexVar   = this.createVariable(this.resourceVar.getRawName() + GREMLIN_VERTEX);
        
        // A prefix is registered only when a colon appears after the first character, e.g.
        // rtc_cm:WorkItem registers rtc_cm. An ID with no colon, or one starting with a colon,
        // adds nothing.
        int   colonIndex   = domainId.indexOf(":");
        if (colonIndex > 0)
        {
            // Save the prefix for this resource
            QB_MainQuery mainQuery = this.getGlobalData(QB_MainQuery.class);
            // The main query must already be in the global data whenever the domain ID has a
            // prefix.
            mainQuery.addPrefix(domainId.substring(0, colonIndex));
        }
        
        // Note:  oslc:Resource and oslc:Reference do not get the type or scope expressions
        if (!(domainId.equals(OSLC_RESOURCE_ID) || domainId.equals(OSLC_REFERENCE_ID)))
        {
            // Save other associated data
            QueryBuilderParser_QB.QB_ProjectList projects      = this.getGlobalData(QueryBuilderParser_QB.QB_ProjectList.class);
            ReportFilterItems        dynamicFilters = this.getGlobalData(ReportFilterItems.class);
    
            // Create necessary expressions for later generation
            this.resourceTypeExpr = createAbstractionInstance(QB_ResourceType.class);
            this.resourceTypeExpr.initialize(this);
            // Create the Project Scope expression
            this.projectScopeExpr =  createAbstractionInstance(QB_ProjectScope.class);
            this.projectScopeExpr.initialize(this, projects, dynamicFilters);
        }
        if (!this.isMetricType())
        {
            // Don't add URL Expression for Metrics
            this.resourceUrlExpr =  createAbstractionInstance(QB_ResourceUrl.class);
            this.resourceUrlExpr.initialize(this);
        }
                
        // Also turns on class comment injection, through setState.
        setState(Flag_AddExpressions, true);
        // Fields and expressions are set up even when this returns false. The result is true only
        // with a non-null meta type and a successful super initialize.
        if ((metaType != null) && super.initialize(false))
            return true;
        
        return false;
    }

    /**
     * Two resources are equal when they have the same domain ID and label. This matches
     * computeResourceVariable, which gives such resources the same variable name.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean isEqual = false;

        if (obj instanceof QB_Resource)
        {
            QB_Resource that = (QB_Resource) obj;
            isEqual = this.domainId.equals(that.domainId) && 
                      Objects.equals(this.domainLabel, that.domainLabel);
        }

        return isEqual;
    }

    /**
     * Kept consistent with equals: equal ID and label give equal hash codes.
     */
    @Override
    public int hashCode()
    {
        //  Just combine the domain ID and domain label hash
        return this.domainId.hashCode() + Objects.hashCode(this.domainLabel);
    }
    
    // ================================================================================
    // Class Methods
    // ================================================================================
    public String getDomainId()
    {
        return this.domainId;
    }
    
    public String getDomainLabel()
    {
        return this.domainLabel;
    }
    
    public boolean isMetricType()
    {
        //  A metric resource is defined by the model kind (canonical ID doesn't matter)
        return (this.getMetaType() != null) &&
               this.getMetaType().getMetaModelKind().equals(IMetaModel.MetaModelKind.LQE_MetricShape);
    }

    /**
     * Returns the variable for the resource
     * @return QB_Variable
     */
    public QB_Variable getResourceVar()
    {
    	return this.resourceVar;
    }

    /**
     * Returns the variable for the concept
     * @return QB_Variable
     */
    public QB_Variable getConceptVar()
    {
    	return this.conceptVar;
    }
    
    /**
     * Returns the associated Version variable
     * @return QB_Variable
     */
    public QB_Variable getVersionVar()
    {
    	return this.versionVar;
    }
    
    /**
     * Returns the associated vertex variable
     * @return QB_Variable
     */
    public QB_Variable getVertexVar()
    {
        return this.vertexVar;
    }

    /**
     * Returns the META model for this resource.
     * 
     * @return IMetaType
     */
    public IMetaType getMetaType()
    {
        return metaType;
    }

    /**
     * Returns the expression state of the resource 
     * @return Boolean
     */
    public boolean getState(String flag)
    {
        // The state is only true if a valid flag is provided and the flag is in the set
        if ((flag != null) && stateFlags.contains(flag))
            return true;
        return false;
    }
    
    /**
     * Sets or clears a state flag on this resource. The add expressions flag also
     * controls the injection of the class comment.
     * 
     * @param flag - String
     * @param flagIsSet - Boolean
     */
    public void setState(String flag, boolean flagIsSet)
    {
        // A null flag is ignored. Any other flag is added or removed, and Flag_AddExpressions also
        // drives class comment injection.
        if (flag != null)
        {
            if (flagIsSet)
                stateFlags.add(flag);
            else
                stateFlags.remove(flag);
            
            // Do specific processing for each flag type
            if (flag.equals(Flag_AddExpressions))
                setInjectClassComment(flagIsSet);
        }
    }

    public void setTemporaryExpression(QB_Expression expression)
    {
        this.temporaryExpression = expression;
    }
    
    public QB_Expression getTemporaryExpression()
    {
        return this.temporaryExpression;
    }

    /**
     * Adds the reference to the next resource in a traversal.
     * 
     * @param nextResource - This is the resource this resource references/traverses too.
     */
    public void addNextResourceInPath(QB_Resource nextResource)
    {
        // Only save the first reference.
        if (nextPathResource == null)
            nextPathResource = nextResource;
    }
    
    /**
     * Returns the reference to the next resource in the path
     * 
     * @return QB_Resource
     */
    public QB_Resource getNextResourceInPath()
    {
        return this.nextPathResource;
    }
    
    /**
     * Returns a list of the attribute filters that are members of this resource 
     * 
     * @return List<QB_Attribute>
     */
    protected List<QB_Attribute> getAttributeFilters()
    {
        return this.attributeFilters;
    }
    
    /**
     * Saves the variable name for this property, unless one is already cached.
     * 
     * @param propertyId - The property URI
     * @param variableName - The variable name to save
     */
    public void savePropertyVariable(String propertyId, String variableName)
    {
        // Null IDs or names are ignored. The first name cached for a property wins, and later
        // calls leave it as it is.
        if ((propertyId != null) && (variableName != null))
        {
            // Only save the property if this variable does not exist in the cache
            if (propertyVars.get(propertyId) == null)
                propertyVars.put(propertyId, variableName);
        }
    }
    
    /**
     * Inserts the expression into the compound's list. The last keepCount entries are those added
     * AtEnd, and every other position goes before that tail. Example: with [A, B, K] and keepCount
     * 1, a default insert gives [A, B, N, K]; an AtEnd insert gives [A, B, K, N] and keepCount
     * becomes 2. Append with an existing expression that isn't found, and Compute for a
     * non-Required expression, both use the default position.
     */
    public void addExpression(QB_Expression expression, ExprInsertPosition posIndicator, QB_Expression existingExpression)
    {
        // If there isn't an expression, then return
        if (expression == null)
            return;
        
        // Stays -1 when no existing expression is given or none in the list is equal to it.
        int existingPos = -1;
        
        // Add the expression to the list of attribute filters so we can quickly walk the filter expressions
        // for validation.
        if ((expression instanceof QB_Attribute) && (((QB_Attribute)expression).getPropertyFilter() != null))
            this.attributeFilters.add((QB_Attribute)expression);
        
        // Determine if there is an expression in the list
        if (existingExpression != null)
        {
            // Find the expression position
            for (int i = 0; i < getExpressions().size(); ++i)
            {
                // Matching uses equals, and the first equal entry is used.
                if (getExpressions().get(i).equals(existingExpression))
                {
                    existingPos = i;
                    break;
                }
            }
        }
        
        // Record the position of the link in the list (default value is the end of the list)
        int insertPos = getExpressions().size() - this.keepCount;

        // Determine where the insertion goes and update the keep count as necessary
        if (posIndicator == ExprInsertPosition.AtEnd)
        {
            // Added after the kept tail, and the tail grows by one so later default inserts stay
            // in front of it.
            insertPos = getExpressions().size();
            ++this.keepCount;
        }
        // If the link should be appended just after a regular expression in the list
        else if ((posIndicator == ExprInsertPosition.Append) && (existingPos >= 0))
        {
            // Put the new link after the position of the before object
            insertPos = existingPos + 1;
        }
        // If the link should be inserted at the start or just before an existing expression in the list
        else if (posIndicator == ExprInsertPosition.AtStart)
        {
            // Put the new link at the position of the existing object, or first
            insertPos = (existingPos < 0) ? 0 : existingPos;
        }
        // If the expression type indicates it should be injected into the list based on the type
        //  Note: the test is for 'Required', if this is a different expression type, this test fails
        else if ((posIndicator == ExprInsertPosition.Compute) && 
                (expression.getExpressionType() == QB_Expression.QB_ExpressionType.Required))
        {
            // Get the first non required expression position
            for (int i = 0; i < getExpressions().size(); ++i)
            {
                // If the expression is not the same type, then this is position where the
                // expression should be inserted
                if (getExpressions().get(i).getExpressionType() != QB_Expression.QB_ExpressionType.Required)
                {
                    // If every entry is Required, this is never reached and the default position
                    // before the kept tail is used.
                    insertPos = i;
                    break;
                }
            }
        }
        // Add the expression at the correct position
        getExpressions().add(insertPos, expression);
    }
    
    /**
     * Has Expression override to catch Abstractions that are injected into query
     * 
     * @param theExpression - The expression to check for
     */
    @Override
    public QB_Expression hasExpression(QB_Expression theExpression)
    {
        // Test the super class first
        QB_Expression existingExpression = super.hasExpression(theExpression);
        
        // Now test the abstractions and the bind expressions
        if ((existingExpression == null) && (resourceTypeExpr != null) && resourceTypeExpr.equals(theExpression))
            existingExpression = resourceTypeExpr;
        if ((existingExpression == null) && (projectScopeExpr != null) && projectScopeExpr.equals(theExpression))
            existingExpression = projectScopeExpr;
        if ((existingExpression == null) && (resourceUrlExpr != null) && resourceUrlExpr.equals(theExpression))
            existingExpression = resourceUrlExpr;
        // Bind expressions are checked last, by equals. A match from the super class or from an
        // abstraction takes precedence.
        if ((existingExpression == null) && (bindExpressions.size() > 0))
        {
            for (QB_Bind bindExpression : this.getBindExpressions())
            {
                if (bindExpression.equals(theExpression))
                {
                    existingExpression = bindExpression;
                    break;
                }
            }
        }
            
        // Null when neither the list, the abstractions nor the bind expressions hold an equal
        // expression.
        return existingExpression;
    }

    // =========================================================================================================
    // Variable generation methods
    // =========================================================================================================
    
    /**
     * This algorithm computes the resource variable name from the resource domain ID and domain label.  It reuses
     * the variable for resources that have the same label.
     * 
     * @param resourceLabels - This map collects the shared variable names between resources and maintains a list
     *                          of current labels for this resource to reuse the variable names for other resources with the same labels. 
     * @param domainId      - The domain ID of the resource (the data type)
     * @param domainLabel   - The domain label of the resource, this is null for abstract types and unnamed resources
     * @return String - The shared variable name
     */
    private String computeResourceVariable(ResourceLabelMap resourceLabels, String domainId, String domainLabel)
    {
        // Determine the index for the current label
        int labelIndex = -1;
        
        // See if this domain Label has a variable name computed (named resources only)
        if (domainLabel != null)
        {
            // Get the existing mapped label and index, if they don't exist, create it
            List<String> labels = resourceLabels.get(domainId);
            // Labels are numbered per domain ID, so the same label under two different IDs gives
            // two independent numbers.
            if (labels == null)
            {
                labels = new ArrayList<String>();
                resourceLabels.put(domainId, labels);
            }
            // See if this resource has been mapped before
            if (labels.contains(domainLabel))
            {
                // Get the index for the label
                labelIndex = labels.indexOf(domainLabel);
            }
            else
            {
                // Add the label to the list
                labels.add(domainLabel);
                // The index is zero-based and gets one added at the end. Example: labels A then B
                // for ID Req give Req1 and Req2, and a later A gives Req1 again.
                labelIndex = labels.size() - 1;
            }
        }
        
        // Set the base variable name and append the index if it is not -1
        // Note: This removes dashes and offending chars from the variable name
        StringBuilder result = new StringBuilder();
        result.append(domainId.replaceAll(REGEX_INVALID_VAR_CHARS, "_"));
        // Unlabelled resources get no number, so all unlabelled resources of one domain ID share
        // the plain base name.
        if ((domainLabel != null) && (labelIndex > -1))
            result.append(labelIndex + 1);
        
        return result.toString();
    }
    
    /**
     * Computes the variable name for the property and caches the name with the property URL
     * 
     * @param propertyId - The property URI
     * @return QB_Variable - The variable computed
     */
    public QB_Variable computePropertyVariable(String propertyId)
    {
        // Test if the property has already been mapped to a variable name
        String propertyVariable = this.propertyVars.get(propertyId);
        
        // If the propertyVariable is null, create it and set it in the map
        if (propertyVariable == null)
        {
            // Compute Base variable name
            // Check for a qname split character. 
            // If it is there use the start of the URI
            int index = propertyId.indexOf(':');
            // If not, check for a non-qname split character
            if (index < 0)
                index = propertyId.lastIndexOf('/');
            
            // Remove any dashes that might exist
            String tempId = propertyId.replaceAll(REGEX_INVALID_VAR_CHARS, "_");
            
            // Format the base variable name.
            // Note: This algorithm removes the qap prefix and map/URL directory location and leaves the property name just prefixed with the resource variable.
            String variable = this.resourceVar.getRawName() + '_' + tempId.substring(index+1);
            // The cut point is the first colon, or else the last slash. With neither present the
            // index is -1 and the whole ID is kept after the resource variable and underscore.
            propertyVariable = variable;
            
            // Loop till the variable is unique (This is necessary because of the removal of the prefix)
            int counter = 1;
            // Uniqueness is checked only against this resource's cache. Example: if Req1_title is
            // already used by another property, this one becomes Req1_title1, then Req1_title2.
            while (this.propertyVars.values().contains(propertyVariable))
            {
                // Append the counter to the base variable name
                propertyVariable = variable + counter++;
            }

            // Set the variable name into the cache
            this.propertyVars.put(propertyId, propertyVariable);
        }
        
        // create a variable using the name in the list
        return createVariable(propertyVariable);
    }
    
    //==================================================================================
    // BIND Expression Methods
    //==================================================================================
    
    /**
     * Adds a Bind expression to collection.  All unique expressions are maintained by the class.
     * 
     * @param expression -The Binding expression
     */
    public void addBindExpression(QB_Bind expression)
    {
        // Null and equal duplicates are ignored, and insertion order is kept.
        if ((expression != null) && !bindExpressions.contains(expression))
            bindExpressions.add(expression);
    }
    
    /**
     * Returns a list of Bind expressions in the order they were added.
     * @return List<QB_Bind>
     */
    public List<QB_Bind> getBindExpressions()
    {
        // This is the internal list, so changes made by the caller affect this resource.
        return this.bindExpressions;
    }
    
    /**
     * Returns the Type expression
     * @return QB_ResourceType
     */
    public QB_ResourceType getTypeExpression()
    {
        return this.resourceTypeExpr;
    }
    
    /**
     * Returns the Scope expression
     * @return QB_ProjectScope
     */
    public QB_ProjectScope getScopeExpression()
    {
        return this.projectScopeExpr;
    }
    
    /**
     * Returns the URL Expression
     * @return QB_ResourceUrl
     */
    public QB_ResourceUrl getUrlExpression()
    {
        return this.resourceUrlExpr;
    }
    
    // ============================================================================================================
    // Tree Methods
    // ============================================================================================================
    
    @Override
    public String toString()
    {
        StringBuilder extra = new StringBuilder();
        
        // Shown as uninitialized until initialize has set both the domain ID and the meta type.
        if ((this.domainId == null) || (this.metaType == null))
            extra.append("** Not properly initialized **");
        else
            extra.append(this.domainLabel).append(" (").append(this.domainId).append(") -- ").append(this.getExpressionType().name());
        
        return super.toString() + extra.toString();
    }

}

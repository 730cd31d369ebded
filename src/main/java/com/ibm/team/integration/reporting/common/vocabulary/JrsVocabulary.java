package com.ibm.team.integration.reporting.common.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;

/**
 * Terms of the jrs namespace. Each term has three constants: the local name with an n prefix, an
 * id of the form "jrs:name", and a Jena Property whose URI is the namespace followed by the local
 * name. Keep all three in step when adding or renaming a term. Fields without modifiers, like
 * jrsPrefix, are still public static final in an interface.
 */
public interface JrsVocabulary {
    /**
     * Ends with '#' so the local name can be appended directly to form a property URI. Several
     * local names here, such as inContainer, superShape, inversePropertyLabel and
     * inversePropertyDefinition, also exist in MergedShape. Because the namespaces differ, those
     * properties are distinct and not interchangeable.
     */
    public static final String jrsNS = "http://jazz.net/ns/jrs#";

    // ********** General prefix **********
    /**
     * Prefix to be used with properties/resources in this package.
     * 
     * @value "jrs"
     */
    static final String jrsPrefix = "jrs";
 
    /**
     * Name for the property: inversePropertyLabel
     */
    public static final String ninversePropertyLabel = "inversePropertyLabel";

    /**
     * Id for the property: inversePropertyLabel
     * 
     * @value "jrs:inversePropertyLabel"
     */
    public static final String inversePropertyLabelId = jrsPrefix + ":" + ninversePropertyLabel;

    /**
     * Property: inversePropertyLabel
     */
    public static final Property inversePropertyLabel = new PropertyImpl(jrsNS, ninversePropertyLabel);

    /**
     * Name for the property: inversePropertyDefinition
     */
    public static final String ninversePropertyDefinition = "inversePropertyDefinition";

    /**
     * Id for the property: inversePropertyDefinition
     * 
     * @value "jrs:inversePropertyDefinition"
     */
    public static final String inversePropertyDefinitionId = jrsPrefix + ":" + ninversePropertyDefinition;

    /**
     * Property: inversePropertyDefinition
     */
    public static final Property inversePropertyDefinition = new PropertyImpl(jrsNS, ninversePropertyDefinition);

    /**
     * Name for the property: superShape
     */
    public static final String nsuperShape = "superShape";

    /**
     * Id for the property: superShape
     * 
     * @value "jrs:superShape"
     */
    public static final String superShapeId = jrsPrefix + ":" + nsuperShape;

    /**
     * Property: superShape
     */
    public static final Property superShape = new PropertyImpl(jrsNS, nsuperShape);
 
    
    /**
     * Name for the property: inContainer
     */
    public static final String ninContainer = "inContainer";

    /**
     * Id for the property: inContainer
     * 
     * @value "jrs:inContainer"
     */
    public static final String inContainerId = jrsPrefix + ":" + ninContainer;

    /**
     * Property: inContainer
     */
    public static final Property inContainer = new PropertyImpl(jrsNS, ninContainer);
    

    /**
     * Name for the property: projectConfigSupport
     */
    public static final String nprojectConfigSupport = "projectConfigSupport";

    /**
     * Id for the property: projectConfigSupport
     * 
     * @value "jrs:projectConfigSupport"
     */
    public static final String projectConfigSupportId = jrsPrefix + ":" + nprojectConfigSupport;

    /**
     * Property: projectConfigSupport
     */
    public static final Property projectConfigSupport = new PropertyImpl(jrsNS, nprojectConfigSupport);
    
    
    /**
     * Name for the property: type
     */
    public static final String ntype = "type";

    /**
     * Id for the property: type
     * 
     * @value "jrs:type"
     */
    public static final String typeId = jrsPrefix + ":" + ntype;

    /**
     * Property: type
     */
    public static final Property type = new PropertyImpl(jrsNS, ntype);
    
    
    /**
     * Name for the property: versionSkew
     */
    public static final String nversionSkew = "versionSkew";

    /**
     * Id for the property: versionSkew
     * 
     * @value "jrs:versionSkew"
     */
    public static final String versionSkewId = jrsPrefix + ":" + nversionSkew;

    /**
     * Property: versionSkew
     */
    public static final Property versionSkew = new PropertyImpl(jrsNS, nversionSkew);
    
    
    /**
     * Name for the property: component
     */
    public static final String ncomponent = "component";

    /**
     * Id for the property: component
     * 
     * @value "jrs:component"
     */
    public static final String componentId = jrsPrefix + ":" + ncomponent;

    /**
     * Property: component
     */
    public static final Property component = new PropertyImpl(jrsNS, ncomponent);
}

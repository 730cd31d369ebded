package com.ibm.team.integration.reporting.common.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;

/**
 * Constants for the properties and resources of merged shapes
 *
 */
public interface MergedShape {
    // ********** Shape support properties **********
    String LqeShapeSupport = "lqe.resource.shape.support";

    // lqe.resource.shape.support property values
    String LqeMergedShapes = "mergedShapes";
    /**
     * LqeShapeSupport is a property name, not an RDF term. It and the three values beside it are
     * plain strings and do not belong to the merge namespace.
     */
    String LqeResourceShapes = "resourceShapes";
    /**
     * The terms below all follow one layout: a local name with an n prefix, an id "merge:name",
     * and a Jena term built from mergeNS and the local name, so the three must change together.
     * Shape and Property are Resources; every other term is a Property. mergeNS ends with '/' so
     * the local name is appended directly. Names shared with JrsVocabulary, such as inContainer
     * and superShape, yield different URIs here. Fields without modifiers, such as LqeShapeSupport
     * and mergeNS, are implicitly public static final.
     */
    String LqeBothShapes = "bothShapes";

    // ********** General namespace **********

    /**
     * Namespace to be used by properties in this package.
     * 
     * @value "http://jazz.net/ns/lqe/merge/"
     */
    static final String mergeNS = "http://jazz.net/ns/lqe/merge/";

    // ********** General prefix **********
    /**
     * Prefix to be used with properties/resources in this package.
     * 
     * @value "merge"
     */
    static final String mergePrefix = "merge";

    // ********** Merge Resources ********************************

    /**
     * Name for the Resource: Shape
     */
    public static final String nMergeShape = "Shape";

    /**
     * Identifier for the Resource: Shape
     * 
     * @value "merge:Shape"
     */
    public static final String MergeShapeId = mergePrefix + ":" + nMergeShape;

    /**
     * Resource: Shape
     */
    public static final Resource MergeShape = new ResourceImpl(mergeNS, nMergeShape);
    
    
    /**
     * Name for the Resource: Property
     */
    public static final String nMergeProperty = "Property";

    /**
     * Identifier for the Resource: Property
     * 
     * @value "merge:Property"
     */
    public static final String MergePropertyId = mergePrefix + ":" + nMergeProperty;

    /**
     * Resource: Property
     */
    public static final Resource MergeProperty = new ResourceImpl(mergeNS, nMergeProperty);

    /**
     * Name for the property: allowedValue
     */
    public static final String nallowedValue = "allowedValue";

    /**
     * Id for the property: allowedValue
     * 
     * @value "merge:allowedValue"
     */
    public static final String allowedValueId = mergePrefix + ":" + nallowedValue;

    /**
     * Property: allowedValue
     */
    public static final Property allowedValue = new PropertyImpl(mergeNS, nallowedValue);

    /**
     * Name for the property: describes
     */
    public static final String ndescribes = "describes";

    /**
     * Id for the property: describes
     * 
     * @value "merge:describes"
     */
    public static final String describesId = mergePrefix + ":" + ndescribes;

    /**
     * Property: describes
     */
    public static final Property describes = new PropertyImpl(mergeNS, ndescribes);

    /**
     * Name for the property: hidden
     */
    public static final String nhidden = "hidden";

    /**
     * Id for the property: hidden
     * 
     * @value "merge:hidden"
     */
    public static final String hiddenId = mergePrefix + ":" + nhidden;

    /**
     * Property: hidden
     */
    public static final Property hidden = new PropertyImpl(mergeNS, nhidden);
    

    /**
     * Name for the property: inContainer
     */
    public static final String ninContainer = "inContainer";

    /**
     * Id for the property: inContainer
     * 
     * @value "merge:inContainer"
     */
    public static final String inContainerId = mergePrefix + ":" + ninContainer;

    /**
     * Property: inContainer
     */
    public static final Property inContainer = new PropertyImpl(mergeNS, ninContainer);
    

    /**
     * Name for the property: name
     */
    public static final String nname = "name";

    /**
     * Id for the property: name
     * 
     * @value "merge:name"
     */
    public static final String nameId = mergePrefix + ":" + nname;

    /**
     * Property: name
     */
    public static final Property name = new PropertyImpl(mergeNS, nname);
    
    
    /**
     * Name for the property: property
     */
    public static final String nproperty = "property";

    /**
     * Id for the property: property
     * 
     * @value "merge:property"
     */
    public static final String propertyId = mergePrefix + ":" + nproperty;

    /**
     * Property: property
     */
    public static final Property property = new PropertyImpl(mergeNS, nproperty);

    /**
     * Name for the property: propertyDefinition
     */
    public static final String npropertyDefinition = "propertyDefinition";

    /**
     * Id for the property: propertyDefinition
     * 
     * @value "merge:propertyDefinition"
     */
    public static final String propertyDefinitionId = mergePrefix + ":" + npropertyDefinition;

    /**
     * Property: propertyDefinition
     */
    public static final Property propertyDefinition = new PropertyImpl(mergeNS, npropertyDefinition);
    
    
    /**
     * Name for the property: range
     */
    public static final String nrange = "range";

    /**
     * Id for the property: range
     * 
     * @value "merge:range"
     */
    public static final String rangeId = mergePrefix + ":" + nrange;

    /**
     * Property: range
     */
    public static final Property range = new PropertyImpl(mergeNS, nrange);
    

    /**
     * Name for the property: representation
     */
    public static final String nrepresentation = "representation";

    /**
     * Id for the property: representation
     * 
     * @value "merge:representation"
     */
    public static final String representationId = mergePrefix + ":" + nrepresentation;

    /**
     * Property: representation
     */
    public static final Property representation = new PropertyImpl(mergeNS, nrepresentation);
    
    
    /**
     * Name for the property: serviceProvider
     */
    public static final String nserviceProvider = "serviceProvider";

    /**
     * Id for the property: serviceProvider
     * 
     * @value "merge:serviceProvider"
     */
    public static final String serviceProviderId = mergePrefix + ":" + nserviceProvider;

    /**
     * Property: serviceProvider
     */
    public static final Property serviceProvider = new PropertyImpl(mergeNS, nserviceProvider);
    

    /**
     * Name for the property: superShape
     */
    public static final String nsuperShape = "superShape";

    /**
     * Id for the property: superShape
     * 
     * @value "merge:superShape"
     */
    public static final String superShapeId = mergePrefix + ":" + nsuperShape;

    /**
     * Property: superShape
     */
    public static final Property superShape = new PropertyImpl(mergeNS, nsuperShape);
    
    
    /**
     * Name for the property: valueShape
     */
    public static final String nvalueShape = "valueShape";

    /**
     * Id for the property: valueShape
     * 
     * @value "merge:valueShape"
     */
    public static final String valueShapeId = mergePrefix + ":" + nvalueShape;

    /**
     * Property: valueShape
     */
    public static final Property valueShape = new PropertyImpl(mergeNS, nvalueShape);
    

    /**
     * Name for the property: valueType
     */
    public static final String nvalueType = "valueType";

    /**
     * Id for the property: valueType
     * 
     * @value "merge:valueType"
     */
    public static final String valueTypeId = mergePrefix + ":" + nvalueType;

    /**
     * Property: valueType
     */
    public static final Property valueType = new PropertyImpl(mergeNS, nvalueType);
    
    
    /**
     * Name for the property: mergeShape
     */
    public static final String nmergeShape = "mergeShape";

    /**
     * Id for the property: mergeShape
     * 
     * @value "merge:mergeShape"
     */
    public static final String mergeShapeId = mergePrefix + ":" + nmergeShape;

    /**
     * Property: mergeShape
     */
    public static final Property mergeShape = new PropertyImpl(mergeNS, nmergeShape);
    

    /**
     * Name for the property: inversePropertyLabel
     */
    public static final String ninversePropertyLabel = "inversePropertyLabel";

    /**
     * Id for the property: inversePropertyLabel
     * 
     * @value "merge:inversePropertyLabel"
     */
    public static final String inversePropertyLabelId = mergePrefix + ":" + ninversePropertyLabel;

    /**
     * Property: inversePropertyLabel
     */
    public static final Property inversePropertyLabel = new PropertyImpl(mergeNS, ninversePropertyLabel);
    

    /**
     * Name for the property: inversePropertyDefinition
     */
    public static final String ninversePropertyDefinition = "inversePropertyDefinition";

    /**
     * Id for the property: inversePropertyDefinition
     * 
     * @value "merge:inversePropertyDefinition"
     */
    public static final String inversePropertyDefinitionId = mergePrefix + ":" + ninversePropertyDefinition;

    /**
     * Property: inversePropertyDefinition
     */
    public static final Property inversePropertyDefinition = new PropertyImpl(mergeNS, ninversePropertyDefinition);
}

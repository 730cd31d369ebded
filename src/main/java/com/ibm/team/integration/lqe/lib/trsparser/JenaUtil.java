package com.ibm.team.integration.lqe.lib.trsparser;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.iterator.Map1;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.Set;

/**
 * Utility class for accessing the values of properties from resources and models
 * 
 */
public class JenaUtil {

	public static class RDFNodeAsMapper<T extends RDFNode> implements Map1<RDFNode, T> {

		private Class<T> _type;
		
		public RDFNodeAsMapper(Class<T> type) {
			_type = type;
		}
		
		public T map1(RDFNode o) 
		{
			// A node that cannot be viewed as T maps to null rather than throwing.
			return o.canAs(_type) ? o.as(_type) : null;
		}
		
	}
	
	public static class URINodeAsStringMapper implements Map1<RDFNode, String> {

		public String map1(RDFNode o)
		{
			// Blank nodes and literals map to null; only URI resources give a string.
			return o.isURIResource() ? o.asResource().getURI() : null;
		}
		
	}
	
	/**
	 * Returns a set of property values. The values are expected to be resources. 
	 * Literal values will not be considered in the result.
	 * <p>
	 * This is a wrapper method that calls {@link Model#listObjectsOfProperty} on the model of the subject
	 * and returns a distinct set of values.
	 * 
	 * @param s the subject resource
	 * @param p the non-null property to search for
	 * @return a set of objects or empty set
	 * @throws IllegalArgumentException if the subject resource is null or doesn't have an attached model 
	 */
	public static Set<Resource> getProperyResourceValues(Resource s, Property p)
	{
		// Both checks are needed because the lookup runs on the subject's own model.
		if (s == null)
			throw new IllegalArgumentException("s must not be null");
		if (s.getModel() == null)
			throw new IllegalArgumentException("s must have a model");

		return s.getModel().listObjectsOfProperty(s, p).mapWith(new RDFNodeAsMapper<Resource>(Resource.class)).toSet();
	}
	
	/**
	 * Returns a set of property values. The values are expected to be resources. Only the URI of the resources will 
	 * be computed in the result.
	 * <p>
	 * This is a wrapper method that calls {@link Model#listObjectsOfProperty} on the model of the subject
	 * and returns a distinct set of values.
	 * 
	 * @param s the subject resource
	 * @param p the non-null property to search for
	 * @return a set of object URIs or empty set
	 * @throws IllegalArgumentException if the subject resource is null or doesn't have an attached model 
	 */
	public static Set<String> getProperyResourceValueStrings(Resource s, Property p)
	{
		if (s == null)
			throw new IllegalArgumentException("s must not be null");
		if (s.getModel() == null)
			throw new IllegalArgumentException("s must have a model");

		return getProperyResourceValueStrings(s.getModel(), s, p);
	}

	/**
	 * Returns a set of property values. The values are expected to be resources. Only the URI of the resources will 
	 * be computed in the result.
	 * <p>
	 * This is a wrapper method that calls {@link Model#listObjectsOfProperty} and returns a distinct
	 * set of values.
	 * 
	 * @param m the model to search in
	 * @param s the subject resource
	 * @param p the non-null property to search for
	 * @return a set of object URIs or empty set
	 * @throws IllegalArgumentException if the supplied model or subject resource is null 
	 */
	public static Set<String> getProperyResourceValueStrings(Model m, Resource s, Property p)
	{
		// The values are read from m, which need not be the model the subject belongs to. p is not
		// checked here.
		if (m == null)
			throw new IllegalArgumentException("m must not be null");
		if (s == null)
			throw new IllegalArgumentException("s must not be null");

		return m.listObjectsOfProperty(s, p).mapWith(new URINodeAsStringMapper()).toSet();
	}
	
	/**
	 * Returns the types of the supplied {@link Resource}
	 * 
	 * @param resource the resource to return types for
	 * @return returns the set of RDF types for the supplied resource
	 * @throws IllegalArgumentException if the resource is null or doesn't have an attached model
	 */
	public static Set<Resource> getRDFTypes(Resource resource) {
		// Shares the null and no-model checks of getProperyResourceValues.
		return JenaUtil.getProperyResourceValues(resource, RDF.type);
	};
    
}

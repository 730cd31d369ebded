/*
 * Builds a flattened RDF model of OSLC resource shapes from a shapes model, placing every merged
 * shape under a single merge space derived from the tracked resource set provider.
 * constructMergedShape(Model, String) first finds the provider subject and copies a few of its
 * statements, then names the merge space, and then calls the private per-shape overload for each
 * resource shape. That overload rewrites the shape and its OSLC properties onto new merge
 * resources whose predicates sit under the merge namespace. The source model is only read; every
 * statement produced goes into the new model that is returned.
 */
package com.ibm.team.integration.lqe.lib.dataset.util;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.integration.lqe.lib.httpclient.util.UriUtil;

public class MergeShapeFactory {
	
	private static final String ACC_PREFIX = "http://open-services.net/ns/core/acc#";
	private static final Property ACC_ACCESS_CONTEXT_PROPERTY = ResourceFactory.createProperty(ACC_PREFIX + "accessContext");
	
	private static final String DCTERMS_PREFIX = "http://purl.org/dc/terms/";
	private static final Property DCTERMS_TITLE_PROPERTY = ResourceFactory.createProperty(DCTERMS_PREFIX + "title");
	private static final Property DCTERMS_DESCRIPTION_PROPERTY = ResourceFactory.createProperty(DCTERMS_PREFIX + "description");
	
	private static final String JRS_PREFIX = "http://jazz.net/ns/jrs#";
	private static final Property JRS_SUPER_SHAPE_PROPERTY = ResourceFactory.createProperty(JRS_PREFIX + "superShape");
	private static final Property JRS_INVERSE_PROPERTY_LABEL_PROPERTY = ResourceFactory.createProperty(JRS_PREFIX + "inversePropertyLabel");
	private static final Property JRS_INVERSE_PROPERTY_DEFINITION_PROPERTY = ResourceFactory.createProperty(JRS_PREFIX + "inversePropertyDefinition");
	private static final Property JRS_IN_CONTAINER_PROPERTY = ResourceFactory.createProperty(JRS_PREFIX + "inContainer");
	
	private static final String LQE_PREFIX = "http://jazz.net/ns/lqe#";
	private static final Property LQE_GRAPH_STATE_ID_PROPERTY = ResourceFactory.createProperty(LQE_PREFIX + "graphStateId");
	private static final Property LQE_VERSION_PROPERTY = ResourceFactory.createProperty(LQE_PREFIX + "version");
	private static final Property LQE_ETAG_PROPERTY = ResourceFactory.createProperty(LQE_PREFIX + "eTag");
	private static final Property LQE_TYPE_PROPERTY = ResourceFactory.createProperty(LQE_PREFIX + "type");
	private static final Property LQE_TITLE_PROPERTY = ResourceFactory.createProperty(LQE_PREFIX + "title");
	
	private static final String LQE_MERGE_PREFIX = "http://jazz.net/ns/lqe/merge/";
	private static final Resource LQE_MERGE_SHAPE_TYPE = ResourceFactory.createResource(LQE_MERGE_PREFIX + "Shape");
	private static final Resource LQE_MERGE_PROPERTY_TYPE = ResourceFactory.createResource(LQE_MERGE_PREFIX + "Property");
	private static final Resource LQE_MERGE_SPACE_TYPE = ResourceFactory.createResource(LQE_MERGE_PREFIX + "Space");
	private static final Property LQE_MERGE_SHAPE_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "shape");
	private static final Property LQE_MERGE_HIDDEN_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "hidden");
	private static final Property LQE_MERGE_DESCRIBES_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "describes");
	private static final Property LQE_MERGE_SUPER_SHAPE_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "superShape");
	private static final Property LQE_MERGE_SERVICE_PROVIDER_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "serviceProvider");
	private static final Property LQE_MERGE_SAME_AS_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "sameAs");
	private static final Property LQE_MERGE_ORIG_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "orig");
	private static final Property LQE_MERGE_PROPERTY_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "property");
	private static final Property LQE_MERGE_PROPERTY_DEFINITION_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "propertyDefinition");
	private static final Property LQE_MERGE_VALUE_TYPE_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "valueType");
	private static final Property LQE_MERGE_VALUE_SHAPE_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "valueShape");
	private static final Property LQE_MERGE_RANGE_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "range");
	private static final Property LQE_MERGE_REPRESENTATION_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "representation");
	private static final Property LQE_MERGE_NAME_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "name");
	private static final Property LQE_MERGE_ALLOWED_VALUE_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "allowedValue");
	private static final Property LQE_MERGE_INVERSE_PROPERTY_LABEL_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "inversePropertyLabel");
	private static final Property LQE_MERGE_INVERSE_PROPERTY_DEFINITION_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "inversePropertyDefinition");
	private static final Property LQE_MERGE_IN_CONTAINER_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "inContainer");
	private static final Property LQE_MERGE_SCOPE_PROPERTY = ResourceFactory.createProperty(LQE_MERGE_PREFIX + "scope");
	
	private static final String OSLC_PREFIX = "http://open-services.net/ns/core#";
	private static final Resource OSLC_RESOURCE_SHAPE_TYPE = ResourceFactory.createResource(OSLC_PREFIX + "ResourceShape");
	private static final Resource OSLC_PROPERTY_TYPE = ResourceFactory.createResource(OSLC_PREFIX + "Property");
	private static final Property OSLC_HIDDEN_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "hidden");
	private static final Property OSLC_DESCRIBES_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "describes");
	private static final Property OSLC_SERVICE_PROVIDER_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "serviceProvider");
	private static final Property OSLC_PROPERTY_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "property");
	private static final Property OSLC_PROPERTY_DEFINITION_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "propertyDefinition");
	private static final Property OSLC_VALUE_TYPE_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "valueType");
	private static final Property OSLC_VALUE_SHAPE_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "valueShape");
	private static final Property OSLC_RANGE_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "range");
	private static final Property OSLC_REPRESENTATION_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "representation");
	private static final Property OSLC_NAME_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "name");
	private static final Property OSLC_ALLOWED_VALUE_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "allowedValue");
	private static final Property OSLC_ALLOWED_VALUES_PROPERTY = ResourceFactory.createProperty(OSLC_PREFIX + "allowedValues");
	
	private static final String OSLC_CONFIG_PREFIX = "http://open-services.net/ns/config#";
	private static final Property OSLC_CONFIG_VERSIONRESOURCE_PROPERTY = ResourceFactory.createProperty(OSLC_CONFIG_PREFIX + "VersionResource");
	private static final Resource OSLC_CONFIG_VERSIONRESOURCE_TYPE = ResourceFactory.createResource(OSLC_CONFIG_PREFIX + "VersionResource");
	
	private static final String OWL_PREFIX = "http://www.w3.org/2002/07/owl#";
	private static final Property OWL_SAME_AS_PROPERTY = ResourceFactory.createProperty(OWL_PREFIX + "sameAs");
	
	private static final String RDF_PREFIX = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final Property RDF_TYPE_PROPERTY = ResourceFactory.createProperty(RDF_PREFIX + "type");
	
	private static final String TRS_PREFIX = "http://jazz.net/ns/trs#";
	private static final Property TRS_PROVIDER_PROPERTY = ResourceFactory.createProperty(TRS_PREFIX + "TrackedResourceSetProvider");
	
	/**
	 * Returns a new model and never changes shapesModel. If no provider subject with a version is
	 * found, or that subject has no resource value for the provider predicate, the result holds
	 * only the copied namespace prefixes and no statements.
	 */
	public static Model constructMergedShape(Model shapesModel, String graphUri)
	{
		Model mergeModel = ModelFactory.createDefaultModel();
		
		// Copying the prefix map lets the result serialize with the same short prefixes as the
		// source, even though most predicates are rewritten into the merge namespace.
		mergeModel.setNsPrefixes(shapesModel.getNsPrefixMap());
		
		Resource trsProviderSubject = getTrsProviderSubject(shapesModel);
		if (trsProviderSubject == null)
			return mergeModel;

		Resource trs = trsProviderSubject.getPropertyResourceValue(TRS_PROVIDER_PROPERTY);
		if (trs == null)
			return mergeModel;

		// copy excerpts of the provider description
		copyResourceProperty(trsProviderSubject, TRS_PROVIDER_PROPERTY, mergeModel);
		// Each copy keeps the original subject and predicate and adds at most one statement, and
		// only when the value is a resource; a literal value for version, eTag or graph state id
		// is not copied.
		copyResourceProperty(trsProviderSubject, ACC_ACCESS_CONTEXT_PROPERTY, mergeModel);
		copyResourceProperty(trsProviderSubject, LQE_VERSION_PROPERTY, mergeModel);
		copyResourceProperty(trsProviderSubject, LQE_ETAG_PROPERTY, mergeModel);
		copyResourceProperty(trsProviderSubject, LQE_GRAPH_STATE_ID_PROPERTY, mergeModel);

		
		// The scope takes the first of these that exists: the lqe:type URI, then the lqe:title
		// string, then the provider's own URI. The last is null for a blank node, which is why the
		// scope is only added when non-null.
		Resource trsType = trs.getPropertyResourceValue(LQE_TYPE_PROPERTY);
		Statement trsTitleStatement = trs.getProperty(LQE_TITLE_PROPERTY);
		String mergeScope = trs.getURI();
		if (trsType != null)
			mergeScope = trsType.getURI();
		else if (trsTitleStatement != null)
			mergeScope = trsTitleStatement.getString();

		// The local name follows the same order, with two more fallbacks. A blank node uses its
		// Jena label, and any other URI loses its scheme and host, so a provider URI whose path is
		// a/b keeps just a/b.
		String mergeSpaceLocalName = null;
		if (trsType != null)
			mergeSpaceLocalName = trsType.getURI().replaceAll("(^https?:\\/\\/.*\\/(?=[^\\/]+)|#.*$)", "" /* replacement */);
		else if (trsTitleStatement != null)
			mergeSpaceLocalName = trsTitleStatement.getString();
		else if (trs.isAnon())
			mergeSpaceLocalName = trs.getId().getLabelString();
		else
			mergeSpaceLocalName = trs.getURI().replaceAll("^https?:\\/\\/[^/]+\\/", "" /* replacement */);
		// The space URI ends with a slash so that merged shape URIs can be formed by appending an
		// encoded title. Providers that resolve to the same local name share one merge space.
		String mergeSpaceUri = LQE_MERGE_PREFIX + "gensym/" + UriUtil.encode(mergeSpaceLocalName) + '/'; 
		Resource mergeSpace = mergeModel.createResource(mergeSpaceUri);
		
		mergeModel.add(mergeSpace, RDF_TYPE_PROPERTY, LQE_MERGE_SPACE_TYPE);
		// A title-based scope is turned into a resource named by the raw title text, not by a URI.
		if (mergeScope != null)
			mergeModel.add(mergeSpace, LQE_MERGE_SCOPE_PROPERTY, mergeModel.createResource(mergeScope));
		
		StmtIterator statementIterator = shapesModel.listStatements(null /* any subject */,
				RDF_TYPE_PROPERTY, OSLC_RESOURCE_SHAPE_TYPE);
		while (statementIterator.hasNext())
		{
			Resource shape = statementIterator.next().getSubject();
			// The statement query already restricts the object to the resource shape type, so this
			// check repeats the same condition through a comparison of URI strings.
			if (hasRdfType(shape, OSLC_RESOURCE_SHAPE_TYPE))
				constructMergedShape(shapesModel, shape, mergeSpaceUri, mergeModel);
		}
		statementIterator.close();

		// mark the graph as a version resource if the shapes model types it so
		Resource currentResource = shapesModel.getResource(graphUri);
		// Only a statement typing the graph URI itself as a config version resource counts. When
		// one exists, the graph URI is typed the same way in the result, using a property constant
		// that shares the type's URI.
		statementIterator = shapesModel.listStatements(currentResource, RDF_TYPE_PROPERTY,
				OSLC_CONFIG_VERSIONRESOURCE_TYPE);
		if (statementIterator.hasNext())
			mergeModel.add(mergeModel.createResource(graphUri), RDF_TYPE_PROPERTY,
					OSLC_CONFIG_VERSIONRESOURCE_PROPERTY);
		statementIterator.close();

		return mergeModel;
	}
	
	/**
	 * Returns the subject of the first provider statement the iterator yields, but only when that
	 * subject also has an lqe:version value. Other provider statements are never examined, so a
	 * first match with no version gives null even if a later one has a version.
	 */
	private static Resource getTrsProviderSubject(Model model)
	{
		// only the first provider statement is considered
		StmtIterator statementIterator = model.listStatements((Resource)null /* any subject */,
				TRS_PROVIDER_PROPERTY, (RDFNode)null /* any object */);
		if (statementIterator.hasNext())
		{
			Statement statement = statementIterator.next();
			
			if (statement.getSubject().getProperty(LQE_VERSION_PROPERTY) != null)
			{
				statementIterator.close();
				return statement.getSubject();
			}
		}
		return null;
	}
	
	/**
	 * Shapes with no untagged title are skipped. Because the merge shape URI is built only from
	 * the space and the title, two source shapes with the same title become one merge shape and
	 * their copied statements accumulate on it.
	 */
	private static void constructMergedShape(Model shapesModel, Resource shape, String mergeSpace, Model mergeModel)
	{
		String defaultShapeTitle = getStringLiteralWithoutLanguageTag(shape, DCTERMS_TITLE_PROPERTY);
		if (defaultShapeTitle == null)
			return;

		// With a space URI ending in a slash and a title of Defect, the shape URI is that space
		// URI followed by Defect in encoded form.
		String mergeShapeUri = mergeSpace + UriUtil.encode(defaultShapeTitle);
		
		Resource mergeShape = mergeModel.createResource(mergeShapeUri);
		// Linking the space to the shape is what lets consumers enumerate the merged shapes of a
		// space.
		mergeModel.add(mergeModel.createResource(mergeSpace), LQE_MERGE_SHAPE_PROPERTY, mergeShape);
		mergeModel.add(mergeShape, RDF_TYPE_PROPERTY, LQE_MERGE_SHAPE_TYPE);
		
		// flatten shape
		copyStatements(shape.listProperties(OSLC_SERVICE_PROVIDER_PROPERTY), mergeShape, LQE_MERGE_SERVICE_PROVIDER_PROPERTY, mergeModel);
		// Title and description keep their Dublin Core predicates. The other statements move to
		// merge-namespace predicates, so no original OSLC, JRS or OWL predicate survives on the
		// merge shape.
		copyStatements(shape.listProperties(DCTERMS_TITLE_PROPERTY), mergeShape, DCTERMS_TITLE_PROPERTY, mergeModel);
		copyStatements(shape.listProperties(DCTERMS_DESCRIPTION_PROPERTY), mergeShape, DCTERMS_DESCRIPTION_PROPERTY, mergeModel);
		copyStatements(shape.listProperties(OSLC_DESCRIBES_PROPERTY), mergeShape, LQE_MERGE_DESCRIBES_PROPERTY, mergeModel);
		copyStatements(shape.listProperties(JRS_SUPER_SHAPE_PROPERTY), mergeShape, LQE_MERGE_SUPER_SHAPE_PROPERTY, mergeModel);
		copyStatements(shape.listProperties(OSLC_HIDDEN_PROPERTY), mergeShape, LQE_MERGE_HIDDEN_PROPERTY, mergeModel);
		copyStatements(shape.listProperties(OWL_SAME_AS_PROPERTY), mergeShape, LQE_MERGE_SAME_AS_PROPERTY, mergeModel);
		// orig points back to the source shape node, which may be a blank node. A shape merged
		// from several sources therefore gets one orig value per source.
		mergeModel.add(mergeShape, LQE_MERGE_ORIG_PROPERTY, shape);
		
		StmtIterator oslcPropertyIterator = shape.listProperties(OSLC_PROPERTY_PROPERTY);
		while (oslcPropertyIterator.hasNext())
		{
			RDFNode oslcPropertyNode = oslcPropertyIterator.next().getObject();
			// Literal values and resources not typed as oslc:Property are ignored, so only
			// properly typed property descriptions become merge properties.
			if (!oslcPropertyNode.isResource())
				continue;
			
			Resource oslcProperty = oslcPropertyNode.asResource();
			if (!hasRdfType(oslcProperty, OSLC_PROPERTY_TYPE))
				continue;
			
			Resource propertyDefinition = oslcProperty.getPropertyResourceValue(OSLC_PROPERTY_DEFINITION_PROPERTY);
			
			// The property URI is the shape URI, a hash, and the encoded property definition URI.
			// Properties with the same definition under the same title therefore merge. Properties
			// without a definition all share the bare shape URI plus a hash.
			String propertyUri = mergeShapeUri + '#';
			if (propertyDefinition != null)
				propertyUri += UriUtil.encode(propertyDefinition.getURI());
			
			Resource mergeProperty = mergeModel.createResource(propertyUri);
			mergeModel.add(mergeShape, LQE_MERGE_PROPERTY_PROPERTY, mergeProperty);
			mergeModel.add(mergeProperty, RDF_TYPE_PROPERTY, LQE_MERGE_PROPERTY_TYPE);
			
			// The shape's service providers are repeated on every merge property, so each property
			// carries them without a lookup back to its shape.
			copyStatements(shape.listProperties(OSLC_SERVICE_PROVIDER_PROPERTY), mergeProperty, LQE_MERGE_SERVICE_PROVIDER_PROPERTY, mergeModel);
			copyStatements(oslcProperty.listProperties(OSLC_PROPERTY_DEFINITION_PROPERTY), mergeProperty, LQE_MERGE_PROPERTY_DEFINITION_PROPERTY, mergeModel);
			copyStatements(oslcProperty.listProperties(OSLC_VALUE_TYPE_PROPERTY), mergeProperty, LQE_MERGE_VALUE_TYPE_PROPERTY, mergeModel);
			copyStatements(oslcProperty.listProperties(OSLC_VALUE_SHAPE_PROPERTY), mergeProperty, LQE_MERGE_VALUE_SHAPE_PROPERTY, mergeModel);
			copyStatements(oslcProperty.listProperties(OSLC_RANGE_PROPERTY), mergeProperty, LQE_MERGE_RANGE_PROPERTY, mergeModel);
			copyStatements(oslcProperty.listProperties(OSLC_REPRESENTATION_PROPERTY), mergeProperty, LQE_MERGE_REPRESENTATION_PROPERTY, mergeModel);
			
			copyStatements(oslcProperty.listProperties(DCTERMS_TITLE_PROPERTY), mergeProperty, DCTERMS_TITLE_PROPERTY, mergeModel);
			copyStatements(oslcProperty.listProperties(DCTERMS_DESCRIPTION_PROPERTY), mergeProperty, DCTERMS_DESCRIPTION_PROPERTY, mergeModel);
			
			// allowedValue may also be nested inside allowedValues - flatten one level
			copyStatements(oslcProperty.listProperties(OSLC_ALLOWED_VALUE_PROPERTY), mergeProperty, LQE_MERGE_ALLOWED_VALUE_PROPERTY, mergeModel);
			// Only one allowedValues resource is followed, and only its direct allowedValue
			// statements are copied, into the same target predicate as the inline values.
			Resource allowedValues = oslcProperty.getPropertyResourceValue(OSLC_ALLOWED_VALUES_PROPERTY);
			if (allowedValues != null)
				copyStatements(allowedValues.listProperties(OSLC_ALLOWED_VALUE_PROPERTY), mergeProperty, LQE_MERGE_ALLOWED_VALUE_PROPERTY, mergeModel);
			
			copyStatements(oslcProperty.listProperties(OSLC_NAME_PROPERTY), mergeProperty, LQE_MERGE_NAME_PROPERTY, mergeModel);

			copyStatements(oslcProperty.listProperties(OSLC_HIDDEN_PROPERTY), mergeProperty, LQE_MERGE_HIDDEN_PROPERTY, mergeModel);
			copyStatements(oslcProperty.listProperties(OWL_SAME_AS_PROPERTY), mergeProperty, LQE_MERGE_SAME_AS_PROPERTY, mergeModel);
			copyStatements(oslcProperty.listProperties(JRS_INVERSE_PROPERTY_LABEL_PROPERTY), mergeProperty, LQE_MERGE_INVERSE_PROPERTY_LABEL_PROPERTY, mergeModel);
			copyStatements(oslcProperty.listProperties(JRS_INVERSE_PROPERTY_DEFINITION_PROPERTY), mergeProperty, LQE_MERGE_INVERSE_PROPERTY_DEFINITION_PROPERTY, mergeModel);
			copyStatements(oslcProperty.listProperties(JRS_IN_CONTAINER_PROPERTY), mergeProperty, LQE_MERGE_IN_CONTAINER_PROPERTY, mergeModel);
		}
	}
	
	/**
	 * Matches only URI types by string equality; a type given as a blank node or a literal never
	 * matches. Returns false when the subject has no rdf:type at all.
	 */
	private static boolean hasRdfType(Resource subject, Resource rdfType)
	{
		StmtIterator statementIterator = subject.listProperties(RDF_TYPE_PROPERTY);
		while (statementIterator.hasNext())
		{
			RDFNode node = statementIterator.next().getObject();
			
			// Closing the iterator before an early return releases it, since it is not exhausted.
			if (node.isURIResource() && node.asResource().getURI().equals(rdfType.getURI()))
			{
				statementIterator.close();
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the lexical form of the first literal in iteration order that has no language tag.
	 * Typed literals qualify, while tagged literals and resource values are skipped; null means
	 * none qualified. Because Jena does not define statement order, the choice among several
	 * untagged literals is arbitrary.
	 */
	private static String getStringLiteralWithoutLanguageTag(Resource subject, Property predicate)
	{
		StmtIterator statementIterator = subject.listProperties(predicate);
		while (statementIterator.hasNext())
		{
			RDFNode node = statementIterator.next().getObject();
			if (node.isLiteral())
			{
				Literal literal = node.asLiteral();
				String language = literal.getLanguage();
				// A language of null or empty means the literal is untagged, so only then is it
				// accepted.
				if ((language != null) && (! language.isEmpty()))
					continue;
				
				statementIterator.close();
				return literal.getString();
			}
		}
		return null;
	}
	
	private static void copyResourceProperty(Resource fromSubject, Property fromProperty, Model toModel)
	{
		// Only one resource value is read; extra values of the same predicate are not copied.
		Resource object = fromSubject.getPropertyResourceValue(fromProperty);
		if (object != null)
			toModel.add(fromSubject, fromProperty, object);
	}
	
	/**
	 * Copies every object, literal or resource, unchanged onto the new subject and predicate. Jena
	 * models hold sets of triples, so repeated copies from merged sources do not create
	 * duplicates. Reading the iterator to the end is what releases it.
	 */
	private static void copyStatements(StmtIterator statementIterator, Resource toSubject, Property toPredicate, Model toModel)
	{
		while (statementIterator.hasNext())
		{
			Statement statement = statementIterator.next();
			toModel.add(toSubject, toPredicate, statement.getObject());
		}
	}
}

/*
 * Loads an RDF file of OSLC resource shapes into a Jena model once, at construction, and indexes
 * it. The index holds the subjects typed oslc:ResourceShape, the property definition URIs each
 * shape lists through oslc:property, and, for each definition URI, the first oslc:property node
 * that named it. The occurrence, allowed value, range and value type checks all start from that
 * indexed node through getInfo. A definition absent from every shape therefore passes every value
 * check and fails every occurrence check. The indexes are filled only in the constructor.
 */
package com.ibm.team.integration.reporting.model.validation;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reads OSLC resource shapes (oslc:ResourceShape with oslc:property entries) from an RDF file and
 * answers, per property definition, its occurrence, allowed values, range and value type. Also
 * holds the OSLC vocabulary terms the metamodel reads from shapes.
 */
public class ResourceShapeManager {

	private static final Logger logger = Logger.getLogger(ResourceShapeManager.class);

	/**
	 * Namespaces of the terms below; each term's URI is its namespace plus the local name, and the
	 * checks compare terms by getURI() against these.
	 */
	public static final String OSLC_NS = "http://open-services.net/ns/core#";
	public static final String PROCESS_NS = "http://jazz.net/ns/process#";
	/**
	 * Used only as URI prefixes in valueIsValidType, to tell literal datatypes apart from OSLC
	 * resource value types.
	 */
	private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#";
	private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	// OSLC classes and value types
	public static final Resource OslcResourceShape = new ResourceImpl(OSLC_NS, "ResourceShape");
	public static final Resource OslcProperty = new ResourceImpl(OSLC_NS, "Property");
	public static final Resource OslcResource = new ResourceImpl(OSLC_NS, "Resource");
	public static final Resource OslcLocalResource = new ResourceImpl(OSLC_NS, "LocalResource");
	public static final Resource OslcAnyResource = new ResourceImpl(OSLC_NS, "AnyResource");
	public static final Resource OslcReference = new ResourceImpl(OSLC_NS, "Reference");
	public static final Resource OslcAny = new ResourceImpl(OSLC_NS, "Any");
	/**
	 * Occurrence values are compared by URI in occurs; a property whose oslc:occurs is missing or
	 * is a blank node matches none of them.
	 */
	public static final Resource OslcExactlyOne = new ResourceImpl(OSLC_NS, "Exactly-one");
	public static final Resource OslcZeroOrOne = new ResourceImpl(OSLC_NS, "Zero-or-one");
	public static final Resource OslcZeroOrMany = new ResourceImpl(OSLC_NS, "Zero-or-many");
	public static final Resource OslcOneOrMany = new ResourceImpl(OSLC_NS, "One-or-many");

	// OSLC properties
	public static final Property oslcproperty = new PropertyImpl(OSLC_NS, "property");
	public static final Property oslcpropertyDefinition = new PropertyImpl(OSLC_NS, "propertyDefinition");
	public static final Property oslcoccurs = new PropertyImpl(OSLC_NS, "occurs");
	public static final Property oslcallowedValue = new PropertyImpl(OSLC_NS, "allowedValue");
	public static final Property oslcallowedValues = new PropertyImpl(OSLC_NS, "allowedValues");
	public static final Property oslcrange = new PropertyImpl(OSLC_NS, "range");
	public static final Property oslcvalueType = new PropertyImpl(OSLC_NS, "valueType");
	public static final Property oslcvalueShape = new PropertyImpl(OSLC_NS, "valueShape");
	public static final Property oslcdescribes = new PropertyImpl(OSLC_NS, "describes");
	public static final Property oslchidden = new PropertyImpl(OSLC_NS, "hidden");
	public static final Property oslcname = new PropertyImpl(OSLC_NS, "name");
	public static final Property oslcinstanceShape = new PropertyImpl(OSLC_NS, "instanceShape");
	public static final Property oslcinverseLabel = new PropertyImpl(OSLC_NS, "inverseLabel");
	public static final Property oslcserviceProvider = new PropertyImpl(OSLC_NS, "serviceProvider");
	public static final Property process_projectArea = new PropertyImpl(PROCESS_NS, "projectArea");

	/**
	 * Holds the parsed file; it stays empty when the file is null or cannot be read, and then
	 * every index below is empty too.
	 */
	private final Model shapeModel;
	/**
	 * Shape subjects in the order the model lists them.
	 */
	private final Set<Resource> shapes = new LinkedHashSet<Resource>();
	/**
	 * Definition URIs per shape, in the order the oslc:property entries are listed; a shape with
	 * no usable entries maps to an empty set rather than being absent.
	 */
	private final Map<Resource, Set<Property>> shapeProperties = new LinkedHashMap<Resource, Set<Property>>();
	/** The oslc:Property resource of each property definition (the first one found). */
	private final Map<Property, Resource> propertyInfos = new HashMap<Property, Resource>();

	/**
	 * @param shapeFile path of the shapes file
	 * @param dataFormat its RDF format, such as "TURTLE"
	 */
	public ResourceShapeManager(String shapeFile, String dataFormat) {
		// The model is created even without a file, so load() and every query run on an empty
		// model instead of a null one.
		shapeModel = ModelFactory.createDefaultModel();
		if (shapeFile != null) {
			InputStream in = null;
			try {
				in = new FileInputStream(shapeFile);
				// A null base URI leaves relative URIs in the file unresolved against any base;
				// dataFormat is passed to Jena as the language name.
				shapeModel.read(in, null, dataFormat);
			} catch (IOException e) {
				// An unreadable or missing file is only logged; construction still completes with
				// no shapes, and every value check then accepts every value.
				logger.error("Cannot read resource shapes " + shapeFile, e);
			} finally {
				// in stays null when opening the file failed, so only a stream that was actually
				// opened is closed.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
		// Must run after the read, because it indexes whatever statements the model holds at that
		// moment.
		load();
	}

	/**
	 * Works in two passes: it first collects every shape subject, then walks each shape's
	 * oslc:property objects. An entry is skipped when it is a literal, or when its
	 * oslc:propertyDefinition is missing or not a URI. getProperty yields one statement even when
	 * an entry has several definitions.
	 */
	private void load() {
		StmtIterator it = shapeModel.listStatements(null, RDF.type, OslcResourceShape);
		while (it.hasNext()) {
			shapes.add(it.next().getSubject());
		}
		for (Resource shape : shapes) {
			Set<Property> props = new LinkedHashSet<Property>();
			StmtIterator pit = shape.listProperties(oslcproperty);
			while (pit.hasNext()) {
				RDFNode p = pit.next().getObject();
				if (!p.isResource()) {
					continue;
				}
				Statement def = p.asResource().getProperty(oslcpropertyDefinition);
				if (def != null && def.getObject().isURIResource()) {
					// Recreated through the model so the key is this model's Property for the
					// definition URI; getInfo builds its lookup key the same way.
					Property prop = shapeModel.createProperty(def.getObject().asResource().getURI());
					props.add(prop);
					// First one wins across shapes: if shapes A and B both define the same URI,
					// A's entry, met first, supplies occurs, allowed values, range and value type,
					// and B's settings are never consulted.
					if (!propertyInfos.containsKey(prop)) {
						propertyInfos.put(prop, p.asResource());
					}
				}
			}
			shapeProperties.put(shape, props);
		}
	}

	/**
	 * Returns the field itself, in load order, not a copy.
	 */
	public Set<Resource> getShapeResources() {
		return shapes;
	}

	/**
	 * The property definitions of a shape; empty for an unknown shape.
	 */
	public Set<Property> getProperties(Resource shape) {
		// An unknown shape gets a fresh empty HashSet on each call, while a known shape gets the
		// stored set itself.
		Set<Property> props = shapeProperties.get(shape);
		return props == null ? new HashSet<Property>() : props;
	}

	private Resource getInfo(Property prop) {
		// Rebuilds the key from the URI, so a Property made elsewhere, such as one of the
		// PropertyImpl constants, finds the entry made in load. A null prop yields null, which
		// every check treats as an unknown definition.
		return prop == null ? null : propertyInfos.get(shapeModel.createProperty(prop.getURI()));
	}

	/**
	 * True only when the definition is known and its oslc:occurs is a URI equal to the given one.
	 * For example, occurs Zero-or-one makes isZeroOrOne true and isExactlyOne false, and an
	 * unknown definition makes all three false.
	 */
	private boolean occurs(Property prop, Resource occurs) {
		Resource info = getInfo(prop);
		if (info == null) {
			return false;
		}
		Statement s = info.getProperty(oslcoccurs);
		return s != null && s.getObject().isURIResource() && occurs.getURI().equals(s.getObject().asResource().getURI());
	}

	public boolean isExactlyOne(Property prop) {
		return occurs(prop, OslcExactlyOne);
	}

	public boolean isOneOrMany(Property prop) {
		return occurs(prop, OslcOneOrMany);
	}

	public boolean isZeroOrOne(Property prop) {
		return occurs(prop, OslcZeroOrOne);
	}

	/**
	 * With oslc:allowedValue (directly or through oslc:allowedValues) the value must be one of
	 * them; without, any value is allowed. Literals compare by lexical form.
	 */
	public boolean valueIsAllowed(Property prop, RDFNode value) {
		// An unknown definition places no restriction on the value.
		Resource info = getInfo(prop);
		if (info == null) {
			return true;
		}
		// Values from oslc:allowedValue on the property entry itself and from each
		// oslc:allowedValues node are merged into one set.
		Set<RDFNode> allowed = new HashSet<RDFNode>();
		collect(info, oslcallowedValue, allowed);
		StmtIterator it = info.listProperties(oslcallowedValues);
		while (it.hasNext()) {
			RDFNode av = it.next().getObject();
			if (av.isResource()) {
				collect(av.asResource(), oslcallowedValue, allowed);
			}
		}
		// A definition that lists no allowed values at all is unrestricted.
		if (allowed.isEmpty()) {
			return true;
		}
		// Only like kinds are compared: a literal against literals by lexical form, ignoring
		// datatype and language, and a URI against URIs. For example, allowed "1"^^xsd:int matches
		// a plain "1". A blank node, whether allowed value or value, never matches, and a URI
		// value never matches a literal with the same text.
		for (RDFNode a : allowed) {
			if (a.isLiteral() && value.isLiteral()) {
				if (a.asLiteral().getLexicalForm().equals(value.asLiteral().getLexicalForm())) {
					return true;
				}
			} else if (a.isURIResource() && value.isURIResource()) {
				if (a.asResource().getURI().equals(value.asResource().getURI())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds every object of p on r to into; equal nodes collapse into one set entry.
	 */
	private static void collect(Resource r, Property p, Set<RDFNode> into) {
		StmtIterator it = r.listProperties(p);
		while (it.hasNext()) {
			into.add(it.next().getObject());
		}
	}

	/**
	 * A resource value is in range when the property has no range, its range is oslc:Any, the
	 * value has no rdf:type, or one of its types is the range. Literals are always in range.
	 */
	public boolean valueIsInRange(Property prop, RDFNode value) {
		// Literals and unknown definitions are never checked against a range.
		Resource info = getInfo(prop);
		if (info == null || !value.isResource()) {
			return true;
		}
		// Only URI ranges count; a blank node oslc:range is ignored, so a definition whose ranges
		// are all blank behaves as if it had none.
		Set<String> ranges = new HashSet<String>();
		StmtIterator it = info.listProperties(oslcrange);
		while (it.hasNext()) {
			RDFNode r = it.next().getObject();
			if (r.isURIResource()) {
				ranges.add(r.asResource().getURI());
			}
		}
		if (ranges.isEmpty() || ranges.contains(OslcAny.getURI())) {
			return true;
		}
		Resource v = value.asResource();
		// A value not in any model, or with no rdf:type statement in its model, cannot be typed
		// and is accepted; getModel() is checked first because the type lookup reads the value's
		// own model.
		if (v.getModel() == null || !v.hasProperty(RDF.type)) {
			return true;
		}
		// Types are compared with the ranges by URI only, with no subclass reasoning in this
		// method; a value typed only as a subclass of the range is rejected.
		StmtIterator types = v.listProperties(RDF.type);
		while (types.hasNext()) {
			RDFNode t = types.next().getObject();
			if (t.isURIResource() && ranges.contains(t.asResource().getURI())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the value against oslc:valueType: the resource types (oslc:Resource, LocalResource,
	 * AnyResource) need a resource, oslc:LocalResource a blank node, and an XSD or rdf:XMLLiteral
	 * type a literal (xsd:string also accepts language-tagged text).
	 */
	public boolean valueIsValidType(Property prop, RDFNode value) {
		Resource info = getInfo(prop);
		if (info == null) {
			return true;
		}
		// Only one oslc:valueType statement is used; a missing value type, or one that is a blank
		// node, accepts anything.
		Statement s = info.getProperty(oslcvalueType);
		if (s == null || !s.getObject().isURIResource()) {
			return true;
		}
		String type = s.getObject().asResource().getURI();
		// Blank nodes count as resources here, so oslc:Resource and oslc:AnyResource accept them
		// too.
		if (type.equals(OslcResource.getURI()) || type.equals(OslcAnyResource.getURI())) {
			return value.isResource();
		}
		if (type.equals(OslcLocalResource.getURI())) {
			return value.isAnon();
		}
		// Any type URI in the XSD or RDF namespace needs a literal; other URIs, such as
		// oslc:Reference, fall through to the final return and accept every value.
		if (type.startsWith(XSD_NS) || type.startsWith(RDF_NS)) {
			if (!value.isLiteral()) {
				return false;
			}
			Literal l = value.asLiteral();
			String dt = l.getDatatypeURI();
			// getDatatypeURI gives null for a plain literal, which carries no datatype of its own.
			if (dt == null) {
				// plain literal: fine for strings, else it has to parse as the type
				if (type.equals(XSD_NS + "string") || type.equals(RDF_NS + "XMLLiteral")) {
					return true;
				}
				// Example: with value type xsd:integer, a plain "42" passes and a plain "4x"
				// fails.
				return isWellFormed(l.getLexicalForm(), type);
			}
			// A typed literal must carry exactly the expected datatype, so "5"^^xsd:int fails for
			// xsd:integer. The one exception is an rdf:langString literal, which is accepted for
			// xsd:string.
			return dt.equals(type) || (type.equals(XSD_NS + "string") && dt.equals(RDF_NS + "langString"));
		}
		return true;
	}

	private boolean isWellFormed(String lexical, String type) {
		// Looks the datatype up by URI in Jena's global TypeMapper and asks it to validate the
		// lexical form.
		return com.hp.hpl.jena.datatypes.TypeMapper.getInstance().getSafeTypeByName(type).isValid(lexical);
	}
}

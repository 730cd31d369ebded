package com.ibm.team.integration.lqe.lib.model.util;

import com.hp.hpl.jena.datatypes.BaseDatatype;
import com.hp.hpl.jena.datatypes.DatatypeFormatException;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.vocabulary.RDF;

/**
 * A datatype for rdf:XMLLiteral content (rdf:parseType="Literal") which does
 * not validate the XML, so that values aren't changed by the Jena model. The
 * lexical form is kept as is.
 */
public class NonValidatingXMLLiteralType extends BaseDatatype implements RDFDatatype {

	/**
	 * This carries the standard rdf:XMLLiteral URI, but ModelUtil's validator exempts literals of
	 * this type from value checks.
	 */
	public static final RDFDatatype nonValidatingXMLLiteralType = new NonValidatingXMLLiteralType(
			RDF.getURI() + "XMLLiteral");  //$NON-NLS-1$
	
	/** Constructor - use nonValidatingXMLLiteralType public constant*/
	private NonValidatingXMLLiteralType(String uri) {
		super(uri);
	}

	@Override
	public String unparse(Object value) {
		return value.toString();
	}

	@Override
	public Object parse(String lexicalForm) throws DatatypeFormatException {
		// The value is the lexical string itself, so unparse via toString gives back the same
		// text.
		return lexicalForm;
	}
}

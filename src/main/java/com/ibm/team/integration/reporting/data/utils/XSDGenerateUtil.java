/*
 * Builds XML Schema text describing a query's result shape. The shape is a results element holding
 * any number of result entries, each a sequence of per-variable elements. generateXSD declares
 * every variable as a global element and references it through the tns prefix. generateXSDRPE
 * declares result as a named complex type whose variable elements are local and optional. Both
 * read the query's data types in order, drop a variable whose label equals the previous one, and
 * attach labels as appinfo annotations.
 */
package com.ibm.team.integration.reporting.data.utils;

import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;

import java.util.List;

public class XSDGenerateUtil {

	/**
	 * Returns an empty string for a null or empty label, so callers can concatenate the result
	 * unconditionally; otherwise the label is HTML-encoded before being placed in the block.
	 */
	private static String getLabelAnnotation(String label) {
		if(label == null || label.length() <= 0)
			return "";
		
		label = Utils.encodeForHTML(label);
		return "        <xsd:annotation>\n" +
			   "            <xsd:appinfo>\n" +
			   "\t             <label>" + label + "</label>\n" +
			   "\t        </xsd:appinfo>\n" +
			   "        </xsd:annotation>\n";
	}
	
	private static String getVariableElement(QueryBean queryBean) {
		String elements = "";
		List<VariableBean> variables = queryBean.getDataTypes();
		if (variables != null && variables.size() > 0) {
			String previousLabel = "";
			for (VariableBean variable : variables) {
			 // Only consecutive repeats are dropped: labels A, A, B, A yield elements for the
			 // first, third and fourth variables. Each variable needs a non-null label here.
			 if (!variable.getLabel().equals(previousLabel))	{
				 // Each reference must match a global declaration from getVariableElementTypes,
				 // which applies the same label filter, so the two lists line up.
				 elements += "<xsd:element ref=\"tns:" + variable.getName() + "\" minOccurs=\"0\" ></xsd:element>";
			 }
			 previousLabel = variable.getLabel();
			}
		}
		return elements;
	}
	
	public static String generateXSD(QueryBean queryBean,String encoding, String targetNameSpace) {
		
		// The variable declarations are written after result as global siblings, which the tns
		// references inside result point at.
		String xsdStr =  "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" +
		 "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
	     "            xmlns:tns=\"" + targetNameSpace + "\" " +
		 "            targetNamespace=\"" + targetNameSpace + "\" >" +
		 "   <xsd:element name=\"results\"> " +
		 getLabelAnnotation(queryBean.getResultsLabel()) +
		 "         <xsd:complexType>" +
		 "            <xsd:sequence>" +
		 "               <xsd:element ref=\"tns:result\" minOccurs=\"0\" maxOccurs=\"unbounded\"></xsd:element>" +
		 "            </xsd:sequence>" +
		 "         </xsd:complexType>" +
		 "   </xsd:element>" +
		 "   <xsd:element name=\"result\">" +
		 getLabelAnnotation(queryBean.getResultLabel()) +
		 "         <xsd:complexType>" +
		 "            <xsd:sequence>" +
		 getVariableElement(queryBean) +
		 "            </xsd:sequence>" +
		 "         </xsd:complexType>" +
		 "   </xsd:element>" +
		 getVariableElementTypes(queryBean, "") + 
		"</xsd:schema>";
		
		return xsdStr;
	}
	/**
	 * occurs is inserted verbatim into each start tag; generateXSD passes "" because top-level
	 * element declarations cannot carry minOccurs.
	 */
	private static String getVariableElementTypes(QueryBean queryBean, String occurs) {
		String elements = "";
		List<VariableBean> variables = queryBean.getDataTypes();
		if (variables != null && variables.size() > 0) {
			String previousLabel = "";
			for (VariableBean variable : variables) {
				if (!variable.getLabel().equals(previousLabel)) {
					elements += "      <xsd:element name=\"" + variable.getName() + "\" type=\"" + variable.getXSDType() + "\"" + occurs + " >\n" + 
							getLabelAnnotation(variable.getLabel()) + "      </xsd:element>\n";
			}
				previousLabel = variable.getLabel();
			}
		}
		return elements;

	}
	
	public static String generateXSDRPE(QueryBean queryBean,String encoding, String targetNameSpace) {
		
		// The target namespace is the default namespace here, so the unprefixed type="result"
		// resolves to the complex type declared below.
		String xsdStr =  "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n" +
		 "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
	     "            xmlns=\"" + targetNameSpace + "\" \n" +
		 "            targetNamespace=\"" + targetNameSpace + "\" >\n" +
		 "  <xsd:element name=\"results\"> \n" +
		 getLabelAnnotation(queryBean.getResultsLabel()) +
		 "    <xsd:complexType>\n" +
		 "      <xsd:sequence>\n" +
		 "        <xsd:element type=\"result\" name=\"result\" minOccurs=\"0\" maxOccurs=\"unbounded\"></xsd:element>\n" +
		 "      </xsd:sequence>\n" +
		 "    </xsd:complexType>\n" +
		 "  </xsd:element>\n" +
		 "  <xsd:complexType name=\"result\">\n" +
		 getLabelAnnotation(queryBean.getResultLabel()) +
		 "    <xsd:sequence>\n" +
		 getVariableElementTypes(queryBean, " minOccurs=\"0\"") +
		 "    </xsd:sequence>\n" +
		 "  </xsd:complexType>\n" +
		 "</xsd:schema>";
		
		return xsdStr;
	}

}

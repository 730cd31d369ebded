// Stand-in for the document generator's (RPE) schema navigation helper; not the real library.
package com.ibm.rational.rpe.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeGroupContent;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDParticleContent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;

/**
 * Finds element declarations by slash separated paths of element names, starting at a global
 * element. Example: "results/result" is the element "result" declared in the content of the global
 * element "results".
 */
public class XSDSchemaAccessImpl {
	private final XSDSchema schema;

	public XSDSchemaAccessImpl(XSDSchema schema) {
		this.schema = schema;
	}

	/**
	 * The declaration at the path, or null when a step is not found.
	 */
	public XSDElementDeclaration getElementDecl(String path) {
		if (schema == null || path == null) {
			return null;
		}
		String[] steps = path.split("/"); //$NON-NLS-1$
		XSDElementDeclaration current = null;
		for (XSDElementDeclaration decl : schema.getElementDeclarations()) {
			if (steps[0].equals(decl.getName())) {
				current = decl;
				break;
			}
		}
		for (int i = 1; i < steps.length && current != null; i++) {
			XSDElementDeclaration next = null;
			for (XSDElementDeclaration child : getElements(current)) {
				if (steps[i].equals(child.getName())) {
					next = child;
					break;
				}
			}
			current = next;
		}
		return current;
	}

	/**
	 * The element declarations of the element's complex content, references resolved, in order.
	 */
	public static List<XSDElementDeclaration> getElements(XSDElementDeclaration decl) {
		List<XSDElementDeclaration> result = new ArrayList<XSDElementDeclaration>();
		if (decl == null) {
			return result;
		}
		XSDTypeDefinition type = decl.getResolvedElementDeclaration().getTypeDefinition();
		if (type instanceof XSDComplexTypeDefinition) {
			Object content = ((XSDComplexTypeDefinition) type).getContent();
			if (content instanceof XSDParticle) {
				collect(((XSDParticle) content).getContent(), result);
			}
		}
		return result;
	}

	private static void collect(XSDParticleContent content, List<XSDElementDeclaration> result) {
		if (content instanceof XSDElementDeclaration) {
			result.add(((XSDElementDeclaration) content).getResolvedElementDeclaration());
		} else if (content instanceof XSDModelGroup) {
			for (XSDParticle particle : ((XSDModelGroup) content).getContents()) {
				collect(particle.getContent(), result);
			}
		}
	}

	public List<XSDAttributeDeclaration> getAttributes(XSDElementDeclaration decl) {
		List<XSDAttributeDeclaration> result = new ArrayList<XSDAttributeDeclaration>();
		if (decl == null) {
			return result;
		}
		XSDTypeDefinition type = decl.getResolvedElementDeclaration().getTypeDefinition();
		if (type instanceof XSDComplexTypeDefinition) {
			for (XSDAttributeGroupContent content : ((XSDComplexTypeDefinition) type).getAttributeContents()) {
				if (content instanceof XSDAttributeUse) {
					result.add(((XSDAttributeUse) content).getAttributeDeclaration());
				}
			}
		}
		return result;
	}
}

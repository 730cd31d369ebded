/*
 * Parses an XML stream that may not contain a doctype, then returns a dynamic proxy of a caller's
 * interface. The interface's Namespaces annotation fills the prefix map behind the
 * NamespaceContext of one XPath object. Every proxied call evaluates its method's XPathLocation
 * path with that XPath against the captured document.
 */
package com.ibm.team.jfs.app.xml.binding;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Binds XML documents to interfaces. Each method of the interface annotated with
 * {@link XPathLocation} returns the text of the node its path selects, evaluated from the
 * document's root element (or from the document itself when the path starts at the root
 * element), or null if the path selects nothing. The prefixes of the paths are those of the
 * interface's {@link Namespaces}.
 */
public class BindingFactory {

	/**
	 * Parses the document and binds it to the interface.
	 */
	public <T> T createBinding(Class<T> type, InputStream in) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// With these features set, any DOCTYPE makes parse fail with a SAXException, so no DTD or
		// external entity is read. A parser that lacks the feature makes setFeature throw
		// ParserConfigurationException.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		DocumentBuilder builder = factory.newDocumentBuilder();
		final Document document = builder.parse(in);

		// A prefix declared twice keeps the last URI given for it.
		final Map<String, String> namespaces = new HashMap<String, String>();
		Namespaces declared = type.getAnnotation(Namespaces.class);
		if (declared != null) {
			for (Namespace ns : declared.value()) {
				namespaces.put(ns.prefix(), ns.uri());
			}
		}
		final XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				String uri = namespaces.get(prefix);
				// An unknown prefix maps to the empty namespace rather than null, as the
				// NamespaceContext contract requires.
				return uri == null ? XMLConstants.NULL_NS_URI : uri;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				for (Map.Entry<String, String> entry : namespaces.entrySet()) {
					// When several prefixes share one URI, the prefix returned is whichever one
					// the HashMap iteration reaches first.
					if (entry.getValue().equals(namespaceURI)) {
						return entry.getKey();
					}
				}
				return null;
			}

			@Override
			public Iterator<String> getPrefixes(String namespaceURI) {
				String prefix = getPrefix(namespaceURI);
				return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
			}
		});

		Object binding = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// Object methods are answered here and never treated as bindings. Equality and
				// hash use proxy identity, and toString names the root element.
				if (method.getDeclaringClass() == Object.class) {
					if ("equals".equals(method.getName())) { //$NON-NLS-1$
						return Boolean.valueOf(proxy == args[0]);
					}
					if ("hashCode".equals(method.getName())) { //$NON-NLS-1$
						return Integer.valueOf(System.identityHashCode(proxy));
					}
					return "Binding of " + document.getDocumentElement().getNodeName(); //$NON-NLS-1$
				}
				XPathLocation location = method.getAnnotation(XPathLocation.class);
				// An interface method without the annotation fails only when it is called, not
				// when the binding is created.
				if (location == null) {
					throw new UnsupportedOperationException(method.getName() + " has no XPathLocation"); //$NON-NLS-1$
				}
				return evaluate(xpath, document, location.path());
			}
		});
		return type.cast(binding);
	}

	private static String evaluate(XPath xpath, Document document, String path) throws XPathExpressionException {
		// For <a><b>x</b></a>, the path b matches from the root element. The path a/b matches
		// nothing there and is then found from the document node, so both paths give x.
		Node node = (Node) xpath.evaluate(path, document.getDocumentElement(), XPathConstants.NODE);
		if (node == null) {
			node = (Node) xpath.evaluate(path, document, XPathConstants.NODE);
		}
		// getTextContent joins the text of all descendants, so an element with children yields
		// their combined text.
		return node == null ? null : node.getTextContent();
	}
}

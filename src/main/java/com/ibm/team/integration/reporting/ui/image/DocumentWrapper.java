/*
 * Exposes a Batik SVG document to Rhino chart scripts through a few document methods that return
 * scriptable wrappers for elements. Each element gets one wrapper, found by object identity. A
 * script that reaches the same element twice, for example through getElementById and then
 * getDocumentElement, therefore sees the same extra properties. A wrapper reads and writes DOM
 * members on the element through a Rhino Java view and keeps any other property in its own map.
 */
package com.ibm.team.integration.reporting.ui.image;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.batik.anim.dom.SVGOMDocument;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The SVG document the chart scripts draw into, published to them as chart_document. Elements
 * handed to the scripts are wrapped, so that scripts can keep their own properties on them (D3
 * keeps bound data as __data__) besides the DOM members of the element. Wrappers are kept per
 * node until cleanElementWrappers drops them, before the document is transcoded.
 */
public class DocumentWrapper {

	private static final String SVG_NS = "http://www.w3.org/2000/svg"; //$NON-NLS-1$

	private final SVGOMDocument delegate;

	/**
	 * Uses identity keys, not equals, so each DOM node maps to exactly one wrapper. Entries keep
	 * wrappers and their script data alive until cleanElementWrappers.
	 */
	private final Map<Node, ElementWrapper> wrappers = new IdentityHashMap<Node, ElementWrapper>();

	public DocumentWrapper(SVGOMDocument delegate) {
		this.delegate = delegate;
	}

	public Document getDelegateDocument() {
		return delegate;
	}

	public NodeList getChildNodes() {
		return delegate.getChildNodes();
	}

	public Object getDocumentElement() {
		return wrap(delegate.getDocumentElement());
	}

	public Object createElementNS(String namespaceURI, String qualifiedName) {
		return wrap(delegate.createElementNS(namespaceURI, qualifiedName));
	}

	/**
	 * Every element of a chart is an SVG element, so the SVG namespace is used.
	 */
	public Object createElement(String tagName) {
		return wrap(delegate.createElementNS(SVG_NS, tagName));
	}

	public Text createTextNode(String data) {
		// Text nodes are returned unwrapped, so scripts cannot keep extra properties on them.
		return delegate.createTextNode(data);
	}

	public Object getElementById(String id) {
		Element el = delegate.getElementById(id);
		// A missing id gives null rather than a wrapper around null.
		return el != null ? wrap(el) : null;
	}

	/**
	 * Drops every wrapper and the script properties kept on them.
	 */
	public void cleanElementWrappers() {
		// Afterwards, wrapping an element again makes a new wrapper without the old script
		// properties.
		wrappers.clear();
	}

	private ElementWrapper wrap(Element element) {
		ElementWrapper wrapper = wrappers.get(element);
		if (wrapper == null) {
			wrapper = new ElementWrapper(element);
			wrappers.put(element, wrapper);
		}
		return wrapper;
	}

	/**
	 * Script view of one element: DOM members are read from and written to the element, any other
	 * property is kept on the wrapper. Rhino unwraps it to the element when it is passed to Java.
	 */
	static class ElementWrapper extends ScriptableObject implements Wrapper {

		private static final long serialVersionUID = 1L;

		private final Element element;
		private final Map<String, Object> scriptProperties = new HashMap<String, Object>();
		private NativeJavaObject javaView;
		/**
		 * Shared by every wrapper of every document, and created once on first need.
		 */
		private static Scriptable standardScope;

		ElementWrapper(Element element) {
			this.element = element;
		}

		public Object unwrap() {
			return element;
		}

		@Override
		public String getClassName() {
			return "Element"; //$NON-NLS-1$
		}

		private NativeJavaObject getJavaView(Scriptable start) {
			if (javaView == null) {
				// Uses the wrapper's parent scope when it has one, otherwise the shared standard
				// scope; the view is built once and kept.
				Scriptable scope = getParentScope() != null ? getParentScope() : getStandardScope();
				javaView = new NativeJavaObject(scope, element, element.getClass());
			}
			return javaView;
		}

		/**
		 * Scope for the Java view of an element that was never given a parent scope.
		 */
		private static synchronized Scriptable getStandardScope() {
			if (standardScope == null) {
				// Needs a Rhino Context entered on the calling thread; the second argument seals
				// the standard objects, so scripts cannot alter the shared built-ins.
				standardScope = Context.getCurrentContext().initSafeStandardObjects(null, true);
			}
			return standardScope;
		}

		@Override
		public Object get(String name, Scriptable start) {
			// Script properties win over DOM members of the same name, so a name once stored here
			// hides the DOM member from reads.
			if (scriptProperties.containsKey(name)) {
				return scriptProperties.get(name);
			}
			NativeJavaObject view = getJavaView(start);
			if (view.has(name, view)) {
				return view.get(name, view);
			}
			// NOT_FOUND lets Rhino treat the property as absent, so scripts read undefined.
			return NOT_FOUND;
		}

		@Override
		public boolean has(String name, Scriptable start) {
			return scriptProperties.containsKey(name) || getJavaView(start).has(name, getJavaView(start));
		}

		@Override
		public void put(String name, Scriptable start, Object value) {
			NativeJavaObject view = getJavaView(start);
			// Writes a DOM member through to the element unless the name is already held as a
			// script property; any other name, such as __data__, goes into the map.
			if (!scriptProperties.containsKey(name) && view.has(name, view)) {
				view.put(name, view, value);
			} else {
				scriptProperties.put(name, value);
			}
		}

		@Override
		public void delete(String name) {
			// Only script properties can be deleted; DOM members are left untouched.
			scriptProperties.remove(name);
		}

		@Override
		public Object getDefaultValue(Class<?> typeHint) {
			// Converting the wrapper to a primitive gives the element's toString, whatever type is
			// hinted.
			return element.toString();
		}

		@Override
		public Object[] getIds() {
			// Lists only script properties, so a for-in loop in a script does not see DOM members.
			return scriptProperties.keySet().toArray();
		}

		@Override
		public String toString() {
			return element.getNodeName();
		}
	}
}

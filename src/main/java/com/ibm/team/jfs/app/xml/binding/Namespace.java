/*
 * Annotation pairing one XPath prefix with its namespace URI; it can only appear inside
 * Namespaces.
 */
package com.ibm.team.jfs.app.xml.binding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A namespace prefix used by the {@link XPathLocation} paths of a binding.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Namespace {
	String prefix();

	String uri();
}

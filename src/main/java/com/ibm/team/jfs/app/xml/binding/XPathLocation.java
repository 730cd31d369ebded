/*
 * Runtime-retained method annotation that BindingFactory reads on every proxied call to find the
 * XPath whose node text the method returns.
 */
package com.ibm.team.jfs.app.xml.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The XPath, relative to the document's root element, whose text a binding method returns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XPathLocation {
	String path();
}

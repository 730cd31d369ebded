/*
 * Runtime-retained type annotation listing the prefix-to-URI pairs that BindingFactory registers
 * for a binding interface's paths.
 */
package com.ibm.team.jfs.app.xml.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The namespace prefixes of a binding interface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Namespaces {
	Namespace[] value();
}

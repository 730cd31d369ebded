/*
 * StringTemplate attribute renderer that passes each value's toString through
 * Utils.encapeForInputAttribute and ignores any format name; a null value throws
 * NullPointerException.
 */
package com.ibm.team.integration.reporting.common.stores;

import com.ibm.team.integration.reporting.common.utils.Utils;

import org.antlr.stringtemplate.AttributeRenderer;

public class StringRender  implements AttributeRenderer {

	public StringRender() { }
	
	public String toString(Object o) {
		return Utils.encapeForInputAttribute(o.toString());
	}

	public String toString(Object o, String formatName) {
		return toString(o);
	}

}

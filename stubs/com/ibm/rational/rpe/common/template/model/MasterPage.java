// Stand-in for the document generator's (RPE) master page; not the real library.
package com.ibm.rational.rpe.common.template.model;

import com.ibm.rational.rpe.common.data.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Page layout: "page orientation" (portrait or landscape) and "paper size" (letter or a4).
 */
public class MasterPage {
	private final String name;
	private final List<Property> layout = new ArrayList<Property>();

	public MasterPage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Property> getLayout() {
		return layout;
	}
}

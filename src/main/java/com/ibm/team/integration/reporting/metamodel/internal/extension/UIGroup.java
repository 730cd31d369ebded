/*
 * Holds a named group of meta-model URIs that can be flagged hidden, and builds from those
 * meta-models a list of their types sorted by display name. The protected filters decide which
 * meta-models and types are kept, so subclasses can change the selection without rewriting the
 * sort.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IUIGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UIGroup implements IUIGroup {

	protected String name;
	private boolean isHidden = false;
	/**
	 * Starts empty; setMetaModelURIs swaps in the caller's list, and addMetaModelURI appends to
	 * whichever list is held then, without checking for duplicates.
	 */
	private List<String> metaModelURIs = new ArrayList<String>();

	public UIGroup(String name) {
		this.name = name;
	}

	public UIGroup(String name, boolean isHidden) {
		this.name = name;
		this.isHidden = isHidden;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The locale is ignored, so every locale gets the stored name.
	 */
	public String getDisplayName(Locale locale) {
		return getName();
	}

	public boolean isHidden() {
		return this.isHidden;
	}

	public void setHidden(boolean h) {
		this.isHidden = h;
	}

	@Override
	public List<String> getMetaModelURIs() {
		return metaModelURIs;
	}

	public void setMetaModelURIs(List<String> metaModelURIs) {
		this.metaModelURIs = metaModelURIs;
	}

	public void addMetaModelURI(String metaModelURI) {
		metaModelURIs.add(metaModelURI);
	}

	/**
	 * By default, types from hidden meta-models are left out.
	 */
	protected boolean includeMetaModelTypes(IMetaModel metaModel) {
		return !metaModel.isHidden();
	}

	/**
	 * By default, only primary types are listed.
	 */
	protected boolean includeMetaType(IMetaType type) {
		return type.isPrimary();
	}

	@Override
	public List<IMetaType> getSortedTypes(Map<String, IMetaModel> mms, final Locale locale) {
		List<IMetaType> types = new ArrayList<IMetaType>();
		for (String mmUri : getMetaModelURIs()) {
			// A URI with no entry in the map is skipped.
			IMetaModel mm = mms.get(mmUri);
			if (mm != null && includeMetaModelTypes(mm)) {
				for (IMetaType type : mm.getTypes()) {
					if (includeMetaType(type)) {
						types.add(type);
					}
				}
			}
		}
		
		Collections.sort(types, new Comparator<IMetaType>() {

			@Override
			public int compare(IMetaType o1, IMetaType o2) {
				// Plain String.compareTo is case-sensitive and ignores the locale's collation, so
				// "Zeta" sorts before "alpha".
				return o1.getDisplayName(locale).compareTo(o2.getDisplayName(locale));
			}
		});
		
		return types;
	}
	
	

	@Override
	public String toString() {
		return getName() + "   isHidden=" + isHidden ;
	}
}

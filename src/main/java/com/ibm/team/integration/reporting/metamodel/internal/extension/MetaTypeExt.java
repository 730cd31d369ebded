package com.ibm.team.integration.reporting.metamodel.internal.extension;

import com.ibm.icu.lang.UCharacter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extensions to a meta-model's type in the Jazz Meta-Model.<br>
 * 
 * Types represent entities contributed to the Jazz Meta-Model. Each type can
 * contain multiple meta-properties which represents the properties associated
 * with the entity of the type. Each type extension can have multiple super
 * types.<br>
 * 
 * URIs used to uniquely identify meta-model namespaces, types, and properties.
 * Display names are used in reporting.
 */
public class MetaTypeExt extends MetaDataExt {

	/**
	 * List of URIs representing super types of the meta-type extensions.
	 */
	private List<String> superTypes = null;

	/**
	 * Property extensions for the meta-type, keyed by lower-cased property URI.
	 */
	private Map<String, MetaPropertyExt> propertyExts = new HashMap<String, MetaPropertyExt>();

	/**
	 * Create a meta-type extension
	 * 
	 * @param typeURI
	 *            URI uniquely identifying the meta-type
	 * @param name
	 *            name of the meta-type extension
	 * @param superTypes
	 *            list of the meta-type extension's super types. Can be
	 *            <code>null</code>.
	 * @param visible
	 *            meta-type extension's visibility
	 */
	public MetaTypeExt(String typeURI, String name,
			List<String> superTypes, Visibility visible) {
		super(typeURI, name, visible);
		
		// Each super type goes through setSuperType, so null entries and duplicates in the list
		// are dropped.
		if (superTypes != null) {
			for (String superType : superTypes) {
				setSuperType(superType);
			}
		}
	}


	/**
	 * Return a list of the meta-type extension's super types.
	 * 
	 * @return a list of the meta-type extension's super types. Can be null.
	 */
	public List<String> getSuperTypes() {
		return superTypes;
	}

	/**
	 * Assign a super type to the meta-type extension. Prevent duplicates. Note:
	 * super type does not need to exist.
	 * 
	 * @param superType
	 *            super type
	 */
	public void setSuperType(String superType) {
		if (superType != null) {
			if (superTypes == null) {
				// Created on first use, so a type without super types returns null instead of an
				// empty list.
				superTypes = new ArrayList<String>(1);
				superTypes.add(superType);
			} else {
				// Duplicates are detected by exact string match, so URIs differing only in case
				// are both kept.
				if (!superTypes.contains(superType)) {
					superTypes.add(superType);
				}
			}
		}
	}

	/**
	 * Add a property extension to the meta-type extension. Merge multiple contribution for the same property.
	 * 
	 * @param propertyExt
	 *            meta-property extension
	 */
	public void addPropertyExt(MetaPropertyExt propertyExt) {
		if (propertyExt.getURI() != null) {
			// Property URIs are lower-cased for lookup, so URIs differing only in case merge into
			// one extension.
			String lookupName = UCharacter.toLowerCase(propertyExt.getURI());
			MetaPropertyExt found = propertyExts.get(lookupName);
			if (found == null) {
				propertyExts.put(lookupName, propertyExt);
				// Only the first extension per property becomes a child of this type; later ones
				// merge into it.
				propertyExt.setParent(this);
			} else {
				// add updates to found
				found.merge(propertyExt);
			}
		}
	}
	
	/**
	 * Return a copy of the meta-type extension's properties.
	 * 
	 * @return a copy of the meta-type extension's properties.
	 */
	public List<MetaPropertyExt> getPropertyExts() {
		List<MetaPropertyExt> copy = new ArrayList<MetaPropertyExt>();
		copy.addAll(propertyExts.values());
		return copy;
	}

	/**
	 * Merge a second extensions for the same meta-type into this type extension.
	 * 
	 * @param mdext a second meta-type extensions
	 */
	@Override
	public void merge(MetaDataExt mdext) {
		super.merge(mdext);
		if (mdext instanceof MetaTypeExt) {
			MetaTypeExt mtext = (MetaTypeExt) mdext;
			if (mtext.getSuperTypes() != null) {
				for (String superType : mtext.getSuperTypes()) {
					// Super types from the other contribution are added to this type's list,
					// skipping any already present.
					setSuperType(superType);
				}
			}
			// combine properties
			for (MetaPropertyExt attr : mtext.getPropertyExts()) {
				// Properties new to this type are re-parented here; ones already present merge
				// into the existing extension.
				addPropertyExt(attr);
			}
		}
	}

	/**
	 * Returns a textual description of the meta-type extension, including its
	 * super types and the names of its property extensions.
	 * 
	 * @return a textual description of the meta-type extension.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(super.toString());

		buf.append(" (");
		
		if (getSuperTypes() != null) {
			buf.append(" superTypes=[");
			boolean sep = false;
			for (String superType : getSuperTypes()) {
				if (sep) {
					buf.append(",");
				} else {
					sep = true;
				}
				buf.append(superType);
			}
			buf.append("]");
		}
		
		// The copy is never null, so the properties section is always printed, possibly empty.
		if (getPropertyExts() != null) {
			buf.append(" properties=[");
			boolean sep = false;
			for (MetaPropertyExt ext : getPropertyExts()) {
				if (sep) {
					buf.append(",");
				} else {
					sep = true;
				}
				buf.append(ext.getName());
			}
			buf.append("]");
		}
		
		buf.append(" )");
		return buf.toString();
	}
}

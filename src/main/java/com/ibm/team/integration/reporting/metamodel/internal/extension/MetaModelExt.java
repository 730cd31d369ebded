package com.ibm.team.integration.reporting.metamodel.internal.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extensions to a meta-model's definition.<br>
 * 
 * The extensions can create new types or extend existing types. Properties can
 * also be registered with new types or existing types. Most restrictive
 * visibility always wins. This class represents a merge of all the extenders of
 * a meta-model.<br>
 * 
 * URIs used to uniquely identify meta-model namespaces, types, and properties.
 * Display names are used in reporting.
 */
public class MetaModelExt extends MetaDataExt {

	/**
	 * String describing the meta-model's extension. Can be <code>null</code>.
	 */
	private String description = null;

	/**
	 * Reporting path of the meta-model extension. Can be <code>null</code>.
	 */
	private String reportingPath = null;

	/**
	 * Type extensions for the meta-model, keyed by type URI.
	 */
	private final Map<String, MetaTypeExt> typeExts = new HashMap<String, MetaTypeExt>();

	/**
	 * Constructor for a meta-model extension.
	 * 
	 * @param namespaceURI
	 *            URI representing the meta-model namespace
	 * @param name
	 *            display name representing the meta-model namespace
	 * @param reportingPath
	 *            reporting path of the meta-model extension
	 * @param description
	 *            short phase describing the meta-model extension
	 */
	public MetaModelExt(String namespaceURI, String name, String reportingPath,
			String description) {
		// Meta-models are always created PUBLIC; only a merged contribution can narrow them.
		super(namespaceURI, name, Visibility.PUBLIC);
		this.reportingPath = reportingPath;
		this.description = description;
	}

	/**
	 * Return the meta-model extension's description.
	 * 
	 * @return meta-model extension's description. Can return <code>null</code>.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Return the meta-model's reporting path.
	 * 
	 * @return meta-model's reporting path. Can return <code>null</code>.
	 */
	public String getReportingPath() {
		return reportingPath;
	}

	/**
	 * Add a type extension to the meta-model extension. Merge multiple contribution for the same type.
	 * 
	 * @param typeExt
	 *            meta-type extension
	 */
	public void addTypeExt(MetaTypeExt typeExt) {
		// Type extensions without a URI are ignored.
		if (typeExt.getURI() != null) {
			String lookupName = typeExt.getURI();
			// Type URIs are matched exactly here, unlike meta-model and property URIs, which are
			// compared case-insensitively.
			MetaTypeExt found = typeExts.get(lookupName);
			if (found == null) {
				typeExts.put(lookupName, typeExt);
				// Only the first extension for a type URI is kept and becomes a child of this
				// meta-model; later ones merge into it.
				typeExt.setParent(this);
			} else {
				// add updates to found
				found.merge(typeExt);
			}
		}
	}

	/**
	 * Return a copy of the list of type extensions.
	 * 
	 * @return copy of the list of type extensions.
	 */
	public List<MetaTypeExt> getTypeExts() {
		List<MetaTypeExt> copy = new ArrayList<MetaTypeExt>();
		// The order follows the hash map, not the order of registration.
		copy.addAll(typeExts.values());
		return copy;
	}

	/**
	 * Return the meta-type extension with a URI.
	 * 
	 * @param uri
	 *            URI of the meta-type extension.
	 * @return meta-type extension
	 */
	public MetaTypeExt getTypeExt(String uri) {
		return typeExts.get(uri);
	}

	/**
	 * Merge a second meta-model extensions into this meta-model extension.
	 * 
	 * @param mdext
	 *            a second meta-model extensions
	 */
	@Override
	public void merge(MetaDataExt mdext) {
		// Visibility is merged even when the URIs differ; types are combined only when the URIs
		// match ignoring case.
		super.merge(mdext);

		if (mdext instanceof MetaModelExt) {
			MetaModelExt mmext = (MetaModelExt) mdext;
			if (getURI().equalsIgnoreCase(mmext.getURI())) {
				for (MetaTypeExt typeExt : mmext.getTypeExts()) {
					// Types new to this meta-model are re-parented here, so their toString paths
					// start from this meta-model's URI.
					addTypeExt(typeExt);
				}
			}
		}
	}

	/**
	 * Return a textual description of the meta-model extension, including the
	 * names of its type extensions.
	 * 
	 * @return a textual description of the meta-model extension.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(super.toString());

		buf.append(" (");

		// The copy is never null, so the types section is always printed, possibly empty.
		if (getTypeExts() != null) {
			buf.append(" types=[");
			boolean sep = false;
			for (MetaTypeExt typeExt : getTypeExts()) {
				if (sep) {
					buf.append(",");
				} else {
					sep = true;
				}
				buf.append(typeExt.getName());
			}
			buf.append("]");
		}

		buf.append(" )");
		return buf.toString();
	}
}

package com.ibm.team.integration.reporting.metamodel.internal.extension;

/**
 * Abstract class of extensions to the Jazz Meta-Model.<br>
 * 
 * Meta-model extensions can use URIs to override existing meta-model elements (
 * {@link IMetaModel}, {@link IMetaType}, or {@link IMetaProperty}). Thus,
 * meta-model components can be hidden, or have display names assigned. In
 * addition, <i>virtual</i> meta-model elements can be created such as types and
 * their properties.
 */
public abstract class MetaDataExt {

	/**
	 * Meta-model extension visibility. If meta-model contributions have
	 * conflicting visibilities, then {@link Visibility#IGNORE} overrides
	 * {@link Visibility#PRIVATE} overrides {@link Visibility#PUBLIC}
	 */
	public enum Visibility {

		/**
		 * Ignore the meta-model element in the meta-model extension.
		 */
		IGNORE,

		/**
		 * Meta-model element is only visible to its super-types.
		 */
		PRIVATE,

		/**
		 * Meta-model element is visible for use.
		 */
		PUBLIC
	}

	/**
	 * URI of the meta-model's extension namespace.
	 */
	private String uri = null;

	/**
	 * Display name of the meta-model element.
	 */
	private String name = null;

	/**
	 * Visibility of the meta-model element.
	 */
	private Visibility visible = null;

	/**
	 * Parent meta-model extension element.
	 */
	private MetaDataExt parent = null;

	/**
	 * Constructor for a meta-model extension element.
	 * 
	 * @param uri
	 *            meta-model extension namespace URI
	 * @param name
	 *            display name
	 */
	public MetaDataExt(String uri, String name) {
		// A new element starts PUBLIC, the least restrictive visibility, so any later merge can
		// only narrow it.
		this(uri, name, Visibility.PUBLIC);
	}

	/**
	 * Constructor for a meta-model extension element.
	 * 
	 * @param uri
	 *            meta-model extension namespace URI
	 * @param name
	 *            display name
	 * @param vis
	 *            visibility of the meta-model element
	 */
	public MetaDataExt(String uri, String name, Visibility vis) {
		this.uri = uri;
		this.name = name;
		setVisibility(vis);
	}

	/**
	 * Return URI of the meta-model element extension.
	 * 
	 * @return URI of the meta-model element extension
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * Return the display name of the meta-model element extension.
	 * 
	 * @return display name of the meta-model element extension
	 */
	public String getName() {
		return name;
	}

	/**
	 * Return the visibility of the meta-model element extension.
	 * 
	 * @return visibility of the meta-model element extension
	 */
	public Visibility getVisiblility() {
		return visible;
	}

	/**
	 * Set the visibility of the meta-model element extension. If multiple
	 * definitions for the meta-model element exists, then the most restrictive
	 * visibility takes precedence.
	 * 
	 * @param vis
	 *            new visibility of the meta-model element extension
	 */
	protected void setVisibility(Visibility vis) {
		// Precedence comes from the enum declaration order: a lower ordinal is more restrictive
		// and wins. For example, PUBLIC then PRIVATE gives PRIVATE, and a later PUBLIC leaves it
		// PRIVATE. Reordering the constants would change this rule.
		if (visible == null) {
			visible = vis;
		} else {
			// A null visibility never clears or widens one already set.
			if (vis != null) {
				if (vis.ordinal() < visible.ordinal()) {
					visible = vis;
				}
			}
		}
	}

	/**
	 * Merge a meta-model element extension into the meta-model extension.
	 * 
	 * @param mdext
	 *            meta-model element extension
	 */
	public void merge(MetaDataExt mdext) {
		// The base merge only combines visibility; name, URI and parent keep the values of this
		// instance.
		setVisibility(mdext.getVisiblility());
	}

	/**
	 * Set the parent of the meta-model element extension.
	 * 
	 * @param newParent
	 *            parent of the meta-model element extension.
	 */
	protected void setParent(MetaDataExt newParent) {
		parent = newParent;
	}

	/**
	 * Return the parent of the meta-model element extension. Currently, only
	 * 3-tier hierarchy of parents used: meta-model, meta-type, and
	 * meta-property. No backpointers.
	 * 
	 * @return parent of the meta-model element extension.
	 */
	public MetaDataExt getParent() {
		return parent;
	}

	/**
	 * Return a textual description of the meta-model element extension. Made up
	 * of the meta-model URI followed by the type name and, for properties, the
	 * property name.
	 * 
	 * @return a textual description of the meta-model element extension.
	 */
	@Override
	public String toString() {
		String uri = null;
		String typeName = null;
		String propName = null;

		// Walks up to the topmost parent, which holds the namespace URI used as the prefix.
		MetaDataExt root = this;
		while (root.getParent() != null) {
			root = root.getParent();
		}

		if (root instanceof MetaModelExt) {
			uri = ((MetaModelExt) root).getURI();

			if (this instanceof MetaTypeExt) {
				typeName = getName();
			} else if (this instanceof MetaPropertyExt) {
				// For a property the parent is its type, so the text reads as URI, type name, '-'
				// and property name.
				typeName = getParent().getName();
				propName = getName();
			}
		}

		StringBuffer buf = new StringBuffer(uri != null ? uri : "");
		if (typeName != null) {
			// No separator goes between the URI and the type name; they are joined directly.
			buf.append(typeName);
			if (propName != null) {
				buf.append('-');
				buf.append(propName);
			}
		}
		return buf.toString();
	}
}

package com.ibm.team.integration.reporting.metamodel.internal.extension;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Extension to a type's property in the Jazz Meta-Model.<br>
 * 
 * Properties
 * <ul>
 * <li>point to a value: string, integer, and other base types used in Jazz</li>
 * <li>point to an artifact</li>
 * <li>point to a concept</li>
 * <li>point to an enumerated type</li>
 * </ul>
 * 
 * The number of values associated with a property is defined by a lower bound
 * and an upper bound.
 */
public class MetaPropertyExt extends MetaDataExt {

	/**
	 * Callback class for properties who's values are computed from the
	 * enclosing property holder's values.
	 */
	public static abstract class ComputeProperty {

	    /**
	     * Return a list of string values associated with the property.<br>
	     * Values should only be computed when called back.
	     * 
	     * @param property
	     *            property to compute a value
	     * @param source
	     *            Jazz object
	     * @return list of string values associated with the property
	     */
		public abstract List<String> computeValue(IMetaProperty property,
				Object source);
	}

	/**
	 * URI of the property's type
	 */
	private String typeUri = null;

	/**
	 * List of URIs of the property's possible types if it is a
	 * {@link IMetaType#isEnumeration()}
	 */
	private List<String> possibleTypes = null;
	
	/**
	 * Whether the property values may need to be refreshed between client calls.
	 */
	boolean mayNeedRefresh = false;

	/**
	 * Property's lower bounds
	 */
	private Integer lower = null;

	/**
	 * Property's upper bounds
	 */
	private Integer upper = null;

	/**
	 * Callback class for the property's value(s)
	 */
	private ComputeProperty computeClass = null;

	/**
	 * Artifact property points to multiple domains.
	 */
	private boolean multiDomain;

	/**
	 * List of extra triples associated with the property.
	 */
	private List<QueryResultsEntry> extraTriples = null;

	/**
	 * Create a meta-property extension.
	 * 
	 * @param propURI
	 *            URI of the meta-property
	 * @param name
	 *            name of the meta-property extension
	 * @param typeUri
	 *            URI of the property's type
	 */
	public MetaPropertyExt(String propURI, String name, String typeUri) {
		// These defaults are stored as the bounds 0 and -1.
		this(propURI, name, typeUri, 0, -1);
	}

	/**
	 * Create a meta-property extension.
	 * 
	 * @param propURI
	 *            URI of the meta-property
	 * @param name
	 *            name of the meta-property extension
	 * @param typeUri
	 *            URI of the property's type
	 * @param lower
	 *            property's lower bounds
	 * @param upper
	 *            property's upper bounds
	 */
	public MetaPropertyExt(String propURI, String name, String typeUri,
			int lower, int upper) {
		this(propURI, name, typeUri, lower, upper, Visibility.PUBLIC);
	}

	/**
	 * Create a meta-property extension.
	 * 
	 * @param propURI
	 *            URI of the meta-property
	 * @param name
	 *            name of the meta-property extension
	 * @param typeUri
	 *            URI representing the meta-property's type
	 * @param lower
	 *            property's lower bounds
	 * @param upper
	 *            property's upper bounds
	 * @param visible
	 *            visibility of the property
	 */
	public MetaPropertyExt(String propURI, String name, String typeUri,
			int lower, int upper, Visibility visible) {
		super(propURI, name, visible);
		// The constructor goes through the first-wins setters, so the values given here take
		// precedence over any later merge.
		setType(typeUri);
		setLowerBound(lower);
		// Both bounds are always set to non-null values here, so a later merge never changes them.
		setUpperBound(upper);
	}

	/**
	 * Return the URI of the property's type
	 * 
	 * @return URI of the property's type. Can be null.
	 */
	public String getTypeUri() {
		return typeUri;
	}

	/**
	 * Return the list of URIs representing the possible types of this property.
	 * 
	 * @return the list of URIs representing the possible types of this
	 *         property. Can return <code>null</code>.
	 */
	public List<String> getPossibleTypes() {
		return possibleTypes;
	}

	/**
	 * Set list of URIs representing the possible property types.
	 * 
	 * @param possibleTypes
	 *            list of URIs representing the possible property types.
	 */
	public void setPossibleTypes(List<String> possibleTypes) {
		this.possibleTypes = possibleTypes;
	}

	/**
	 * Return the property's lower bounds
	 * 
	 * @return the property's lower bounds. Can be null.
	 */
	public Integer getLowerBound() {
		return lower;
	}

	/**
	 * Return the property's upper bounds
	 * 
	 * @return the property's upper bounds. Can be null.
	 */
	public Integer getUpperBound() {
		return upper;
	}

	/**
	 * Return the compute class for the property.
	 * 
	 * @return the compute class for the property. Can be null.
	 */
	public ComputeProperty getComputeClass() {
		return computeClass;
	}

	/**
	 * Set the type URI of the property. Don't allow it to change
	 * 
	 * @param typeUri
	 *            property's type URI. Can be <code>null</code>
	 */
	public void setType(String typeUri) {
		if (this.typeUri == null) {
			// First non-null type wins; later values, including those from merges, are ignored.
			this.typeUri = typeUri;
		}
	}

	/**
	 * Assign the property's lower bound.
	 * 
	 * @param lower
	 *            property's lower bound.
	 */
	public void setLowerBound(Integer lower) {
		// TODO if conflict, then take higher one
		if (this.lower == null) {
			// Only the first non-null value is kept; a null argument leaves the field open for a
			// later one.
			this.lower = lower;
		}
	}

	/**
	 * Assign the property's upper bound.
	 * 
	 * @param upper
	 *            property's upper bound.
	 */
	public void setUpperBound(Integer upper) {
		// TODO if conflict, then take lower one
		if (this.upper == null) {
			this.upper = upper;
		}
	}

	/**
	 * Set the class able to computer the value of this property. Only the first
	 * assignment takes effect.
	 * 
	 * @param computeClass
	 *            class able to computer the value of this property.
	 */
	public void setComputeClass(ComputeProperty computeClass) {
		if (this.computeClass == null) {
			// Only the first non-null compute class is kept.
			this.computeClass = computeClass;
		}
	}

	/**
	 * Return <code>true</code> if the artifact property contains more than one
	 * domain work item.
	 * 
	 * @return <code>true</code> if the artifact property contains more than one
	 *         domain work item.
	 */
	public boolean hasMultiDomains() {
		return multiDomain;
	}
	
	public void setMayNeedRefresh(boolean refresh) {
		mayNeedRefresh = refresh;
	}

	/**
	 * Set <code>true</code> if the artifact property contains more than one
	 * domain work item.
	 * 
	 * @param multiDomain
	 *            <code>true</code> if the artifact property contains more than
	 *            one domain work item.
	 */
	public void setMultiDomains(boolean multiDomain) {
		this.multiDomain = multiDomain;
	}

	public boolean mayNeedRefresh() {
		return mayNeedRefresh;
	}
	
	/**
	 * Add a triple to this meta-property.
	 * 
	 * This allows additional triples to be associated with instances of this
	 * meta-property.
	 * 
	 * @param subj
	 *            URI
	 * @param pred
	 *            predicate
	 * @param obj
	 *            object
	 */
	public void addExtraTriple(String subj, String pred, String obj) {
		if (extraTriples == null) {
			// The list is created on first use, so properties without extra triples report null.
			extraTriples = new ArrayList<QueryResultsEntry>();
		}
		HashMap<String, String> tripleMap = new HashMap<String, String>();
		// Each triple is stored as an entry with the keys "uri", "predicate" and "value".
		tripleMap.put("uri", subj);
		tripleMap.put("predicate", pred);
		tripleMap.put("value", obj);
		extraTriples.add(new QueryResultsEntry(tripleMap));
	}

	/**
	 * Return the list of extra triples associated with this meta-property.
	 * 
	 * @return an unmodifiable list of extra triples associated with this
	 *         meta-property. Can be <code>null</code>.
	 */
	public List<QueryResultsEntry> getExtraTriples() {
		// Returns a read-only view of the live list, so triples added later show through it.
		return extraTriples == null ? null : Collections
				.unmodifiableList(extraTriples);
	}

	/**
	 * Merged the meta-property from another meta-property extension.
	 * 
	 * @param mdext
	 *            the meta-property extension
	 */
	@Override
	public void merge(MetaDataExt mdext) {
		super.merge(mdext);

		if (mdext instanceof MetaPropertyExt) {
			MetaPropertyExt mpext = (MetaPropertyExt) mdext;
			setType(mpext.getTypeUri());
			// Unlike the first-wins fields, the possible types are replaced by the other
			// contribution's list whenever that list is not null.
			if (mpext.getPossibleTypes() != null) {
				setPossibleTypes(mpext.getPossibleTypes());
			}
			setLowerBound(mpext.getLowerBound());
			setUpperBound(mpext.getUpperBound());
			// The refresh flag, the multi-domain flag and extra triples are not merged; this
			// instance keeps its own.
			setComputeClass(mpext.getComputeClass());
		}
	}

	/**
	 * Return a textual description of the meta-property extension.
	 * 
	 * @return a textual description of the meta-property extension.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(super.toString());

		buf.append(" (");

		// type
		if (getTypeUri() != null) {
			buf.append(" typeUri=").append(getTypeUri());
		}

		// lower bound
		if (getLowerBound() != null) {
			buf.append(" lower=").append(getLowerBound());
		}

		// upper bound
		if (getUpperBound() != null) {
			buf.append(" upper=").append(getUpperBound());
		}

		// compute class
		if (getComputeClass() != null) {
			buf.append(" compute=").append(getComputeClass().getClass().toString());
		}

		buf.append(" )");
		return buf.toString();
	}
}

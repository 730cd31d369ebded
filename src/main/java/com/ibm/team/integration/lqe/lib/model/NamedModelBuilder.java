package com.ibm.team.integration.lqe.lib.model;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fluent builder for ITrsNamedModel. Setters only store values; validate, replace, delete and
 * patch fix the operation flags and build. The builder can be reused, and each build shares the
 * same model, files and types lists. A null name fails only at build time, in the NamedModel
 * constructor.
 */
public final class NamedModelBuilder {

	private final String name;

	private Model model = null;
	private List<File> files = null;
	private List<String> types = null;

	private boolean delete = false;
	private boolean replace = false;
	private boolean patch = false;
	private boolean validate = false;

	private String etag = null;
	private String trsUrl = null;
	/**
	 * -1 marks an unset version, as reported by getTrsVersion.
	 */
	private int trsVersion = -1;

	private String patchString = null;

	private String beforeEtag = null;
	private String afterEtag = null;

	private String createdFrom = null;

	/**
	 * @param name
	 *            The name given to this named graph. This is typically a fully qualified URL that is mapped to the
	 *            type of artifact(s) it represents as defined by the data services platform
	 */
	public NamedModelBuilder(final String name) {
		this.name = name;
	}

	/**
	 * Each terminal method sets all four flags, so a reused builder never carries a previous
	 * operation into the next build.
	 */
	public ITrsNamedModel validate() {
		this.delete = false;
		this.replace = false;
		this.patch = false;
		this.validate = true;
		return build();
	}

	public ITrsNamedModel replace() {
		this.delete = false;
		this.replace = true;
		this.patch = false;
		this.validate = false;
		return build();
	}

	public ITrsNamedModel delete() {
		this.delete = true;
		this.replace = false;
		this.patch = false;
		this.validate = false;
		return build();
	}

	public ITrsNamedModel patch() {
		this.delete = false;
		// Replace follows createdFrom here, so a patch of a resource created from another artifact
		// reports both patch and replace.
		this.replace = this.createdFrom != null;
		this.patch = true;
		this.validate = false;
		return build();
	}

	/**
	 * @param model
	 *            The single/primary jena model for the content at the {@link #name}. null is the default, to set
	 *            call this method.
	 * @return This builder
	 */
	public NamedModelBuilder model(final Model model) {
		this.model = model;
		return this;
	}

	/**
	 * @param files
	 *            Optional list of files, can be null.
	 * @return This builder
	 */
	public NamedModelBuilder files(final List<File> files) {
		this.files = files;
		return this;
	}

	/**
	 * @param trsUrl
	 *            if this #name starts with "trs://", then the non null value must contain the trs url related
	 *            information. ex: <code>https://203.0.113.10:9443/jts/trs/process/change/5</code>
	 * @return This builder
	 */
	public NamedModelBuilder trsUrl(final String trsUrl) {
		this.trsUrl = trsUrl;
		return this;
	}

	/**
	 * @param trsVersion
	 *            if this #name starts with "trs://", then the value must contain the trs version related
	 *            information. ex: <code>5</code>
	 * @return This builder
	 */
	public NamedModelBuilder trsVersion(final int trsVersion) {
		this.trsVersion = trsVersion;
		return this;
	}
	
	/**
	 * @param artifactUri
	 *            null is the default, to set then call this method, not null otherwise
	 * @return This builder
	 */
	public NamedModelBuilder createdFrom(final String artifactUri) {
		this.createdFrom = artifactUri;
		// This replace flag only survives into a patch() build; the other terminal methods
		// overwrite it.
		this.replace = artifactUri != null;
		return this;
	}

	/**
	 * @param patchString
	 *            null is the default, to set then call this method, not null otherwise
	 * @return This builder
	 */
	public NamedModelBuilder patchString(final String patchString) {
		this.patchString = patchString;
		return this;
	}

	/**
	 * @param beforeEtag
	 *            "before" etag information to be associated with this named model. To set it, not null. Otherwise null
	 * @return This builder
	 */
	public NamedModelBuilder beforeEtag(final String beforeEtag) {
		this.beforeEtag = beforeEtag;
		return this;
	}

	/**
	 * @param afterEtag
	 *            "after" etag information to be associated with this named model. To set it, not null. Otherwise null
	 * @return This builder
	 */
	public NamedModelBuilder afterEtag(final String afterEtag) {
		this.afterEtag = afterEtag;
		return this;
	}

	/**
	 * @param etag
	 *            the etag information to be associated with this named model. To set it, not null. Otherwise null
	 * @return This builder
	 */
	public NamedModelBuilder etag(final String etag) {
		this.etag = etag;
		return this;
	}

	/**
	 * @param types
	 *            the types to be associated with this named model. To set it, not null. Otherwise null
	 * @return This builder
	 */
	public NamedModelBuilder types(final List<String> types) {
		this.types = types;
		return this;
	}
	
	/**
	 * convenience method
	 * 
	 * @param type
	 *            the type to be associated with this named model. To set it, not null. Otherwise null
	 * @return This builder
	 */
	public NamedModelBuilder type(final String type) {
		// Creates the list lazily. If types(...) was called before, the type is added to that
		// caller's list, which must then be modifiable.
		if (this.types == null) {
			this.types = new ArrayList<>(5);
		}
		this.types.add(type);
		return this;
	}

	private ITrsNamedModel build() {
		return new TrsNamedModel(this.name, this.model, this.files, this.delete, this.replace, this.patch, this.validate,
				this.types, this.etag, this.trsUrl, this.trsVersion,
				this.patchString, this.beforeEtag, this.afterEtag, this.createdFrom);
	}
}

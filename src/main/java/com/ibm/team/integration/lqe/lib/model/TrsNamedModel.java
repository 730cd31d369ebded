/*
 * Adds the change data of a TRS entry to a named model: operation flags, etags, TRS URL and
 * version, patch text and source artifact. All of it is fixed by the constructor, which
 * NamedModelBuilder's build method calls, and is exposed through plain getters. equals and
 * hashCode extend the parent's name-based checks with every one of these fields, so two instances
 * match only when the name and all change data agree; the model, files and types are not compared.
 * isSelectionsPatch classifies a patch by scanning its text.
 */
package com.ibm.team.integration.lqe.lib.model;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.File;
import java.util.List;

final class TrsNamedModel extends NamedModel implements ITrsNamedModel {

	/**
	 * The operation flags are not mutually exclusive: the builder's patch() also sets replace when
	 * createdFrom is present, so createdFrom(uri).patch() gives both isPatch() and isReplace()
	 * true.
	 */
	private final boolean delete;
	private final boolean replace;
	private final boolean patch;
	private final boolean validate;
	private final String etag;

	private final String trsUrl;
	/**
	 * Stays -1 when the builder's trsVersion method is never called.
	 */
	private final int trsVersion;
	
	private final String patchString;
	private final String beforeEtag;
	private final String afterEtag;

	private final String createdFrom;

	/**
	 * Apart from the parent's non-null name check, nothing is validated; null strings are stored
	 * as given and returned by the getters.
	 */
	TrsNamedModel(
			final String name,
			final Model model,
			final List<File> files,
			final boolean delete,
			final boolean replace,
			final boolean patch,
			final boolean validate,
			final List<String> types,
			final String etag,
			final String trsUrl,
			final int trsVersion,
			final String patchString,
			final String beforeEtag,
			final String afterEtag,
			final String createdFrom) {
		super(name, model, files, types);

		this.delete = delete;
		this.replace = replace;
		this.patch = patch;
		this.validate = validate;

		this.etag = etag;
		this.trsUrl = trsUrl;
		this.trsVersion = trsVersion;

		this.patchString = patchString;
		this.beforeEtag = beforeEtag;
		this.afterEtag = afterEtag;

		this.createdFrom = createdFrom;
	}

	@Override
	public final boolean isDelete() {
		return this.delete;
	}

	@Override
	public final boolean isReplace() {
		return this.replace;
	}

	@Override
	public final boolean isPatch() {
		return this.patch;
	}

	@Override
	public final boolean isValidate() {
		return this.validate;
	}

	@Override
	public String getTrsUrl() {
		return trsUrl;
	}

	@Override
	public int getTrsVersion() {
		return trsVersion;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starting from the parent's name-based hash keeps objects that are equal here hashing
		// alike; booleans add 1231 or 1237 as Boolean.hashCode does, and the int arithmetic wraps
		// silently on overflow.
		int result = super.hashCode();
		result = prime * result + ((this.afterEtag == null) ? 0 : this.afterEtag.hashCode());
		result = prime * result + ((this.beforeEtag == null) ? 0 : this.beforeEtag.hashCode());
		result = prime * result + ((this.createdFrom == null) ? 0 : this.createdFrom.hashCode());
		result = prime * result + (this.delete ? 1231 : 1237);
		result = prime * result + ((this.etag == null) ? 0 : this.etag.hashCode());
		result = prime * result + (this.patch ? 1231 : 1237);
		result = prime * result + ((this.patchString == null) ? 0 : this.patchString.hashCode());
		result = prime * result + (this.replace ? 1231 : 1237);
		result = prime * result + ((this.trsUrl == null) ? 0 : this.trsUrl.hashCode());
		result = prime * result + this.trsVersion;
		result = prime * result + (this.validate ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// The parent already rejects null, a different class and a different name, so the class
		// test below only guards the cast.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TrsNamedModel other = (TrsNamedModel) obj;
		if (this.afterEtag == null) {
			if (other.afterEtag != null) {
				return false;
			}
		} else if (!this.afterEtag.equals(other.afterEtag)) {
			return false;
		}
		if (this.beforeEtag == null) {
			if (other.beforeEtag != null) {
				return false;
			}
		} else if (!this.beforeEtag.equals(other.beforeEtag)) {
			return false;
		}
		if (this.createdFrom == null) {
			if (other.createdFrom != null) {
				return false;
			}
		} else if (!this.createdFrom.equals(other.createdFrom)) {
			return false;
		}
		if (this.delete != other.delete) {
			return false;
		}
		if (this.etag == null) {
			if (other.etag != null) {
				return false;
			}
		} else if (!this.etag.equals(other.etag)) {
			return false;
		}
		if (this.patch != other.patch) {
			return false;
		}
		if (this.patchString == null) {
			if (other.patchString != null) {
				return false;
			}
		} else if (!this.patchString.equals(other.patchString)) {
			return false;
		}
		if (this.replace != other.replace) {
			return false;
		}
		if (this.trsUrl == null) {
			if (other.trsUrl != null) {
				return false;
			}
		} else if (!this.trsUrl.equals(other.trsUrl)) {
			return false;
		}
		if (this.trsVersion != other.trsVersion) {
			return false;
		}
		if (this.validate != other.validate) {
			return false;
		}
		return true;
	}

	@Override
	public String getEtag() {
		return this.etag;
	}

	@Override
	public String getPatchString() {
		return patchString;
	}

	@Override
	public String getBeforeEtag() {
		return beforeEtag;
	}

	@Override
	public String getAfterEtag() {
		return afterEtag;
	}

	@Override
	public String getCreatedFrom() {
		return this.createdFrom;
	}

	@Override
	public final boolean isSelectionsPatch() {
		final String patchString = getPatchString();
		// A missing or empty patch string means the entry holds no patch text, so it cannot be a
		// selections patch.
		if ((patchString == null) || (patchString.isEmpty())) {
			return false;
		}

		// Plain substring test with no parsing: the config selects predicate appearing anywhere in
		// the text, including inside the escaped changeLog JSON, makes this true.
		return patchString.contains("http://open-services.net/ns/config#selects");
	}

}

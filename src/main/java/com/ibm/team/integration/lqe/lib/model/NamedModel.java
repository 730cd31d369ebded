/*
 * Represents a named graph made of an optional primary Jena model plus optional RDF files, and
 * lets callers see it either piece by piece or merged. Files are parsed lazily by
 * ModelFilesIterator, one fresh model per file. consumeCompleteModel passes the primary model and
 * then each file model to a consumer without merging them. getCompleteModel adds every file's
 * statements into the primary model once and sets a flag, so later calls to either method skip the
 * files.
 */
package com.ibm.team.integration.lqe.lib.model;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

class NamedModel implements INamedModel {

	/**
	 * Reads each of the given files into its own Jena model, one per call to {@link #next()}.
	 */
	private final static class ModelFilesIterator implements Iterator<Model> {

		private List<File> files = null;
		/**
		 * Position of the next file to read; it advances only after a successful parse, so another
		 * call to next() after a failure retries the same file.
		 */
		private int index = 0;
		private final String name;

		ModelFilesIterator(final String name, final List<File> files) {
			this.files = files;
			this.name = name;
		}

		@Override
		public boolean hasNext() {
			if (files == null || files.isEmpty() || index >= files.size()) {
				return false;
			}
			return true;
		}

		@Override
		public Model next() {
			if (files == null || files.isEmpty() || index >= files.size()) {
				throw new NoSuchElementException();
			}

			File file = files.get(index);
			Model model = ModelFactory.createDefaultModel();
			// The stream is closed by try-with-resources, and any read or parse error is rethrown
			// unchecked, which stops the caller's loop at the first bad file.
			try (FileInputStream in = new FileInputStream(file)) {
				// The graph name serves as the base URI for relative references inside the file.
				model.read(in, this.name);
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
			index++;
			return model;
		}

	}

	protected final String name;
	protected transient Model model;
	private transient List<File> files;
	/**
	 * Set only by getCompleteModel; once true, the model already holds every file's statements.
	 */
	private transient boolean completed = false;
	protected final transient List<String> types;

	protected NamedModel(
			final String name,
			final Model model,
			final List<File> files,
			final List<String> types) {
		if (name == null) {
			throw new IllegalArgumentException("name must not be null");
		}

		this.name = name;
		this.model = model;
		this.files = files;
		this.types = types;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean hasModel() {
		if (this.model != null) {
			return true;
		}
		return false;
	}

	@Override
	public Model getModel() {
		return this.model;
	}

	@Override
	public void setModel(final Model model) {
		this.model = model;
	}

	@Override
	public List<File> getFiles() {
		return this.files;
	}

	@Override
	public void deleteFiles() {
		if (this.files == null || this.files.isEmpty()) {
			return;
		}

		for (final File file : this.files) {
			// A file that cannot be deleted now is scheduled for deletion at JVM exit; the list is
			// cleared either way, so later merges see no files.
			if (file.delete() == false) {
				file.deleteOnExit();
			}
		}
		this.files = null;
	}

	@Override
	public boolean isRdfType(String rdfType) {
		if ((rdfType == null) || (rdfType.isEmpty())) {
			throw new IllegalArgumentException("rdfType can not be null or empty");
		}

		// Returns false without a model even when types were given.
		if (this.model == null) {
			return false;
		} else if (this.types == null) {
			return false;
		}

		return this.types.contains(rdfType);
	}

	@Override
	public List<String> getTypes() {
		return this.types;
	}

	@Override
	public void consumeCompleteModel(final Consumer<Model> consumer) {
		if (consumer == null) {
			throw new IllegalArgumentException("consumer must not be null");
		}

		// With no primary model nothing is passed to the consumer, not even the files.
		if (this.model == null) {
			return;
		}

		// After a merge the files' statements are already in the model, so passing the files again
		// would hand them over twice.
		if (completed) {
			consumer.accept(this.model);
			return;
		}

		consumer.accept(this.model);

		Iterator<Model> itr = new ModelFilesIterator(name, files);
		while (itr.hasNext()) {
			consumer.accept(itr.next());
		}
	}

	@Override
	public Model getCompleteModel() {
		if (files == null || files.isEmpty()) {
			return this.model;
		}

		if (completed) {
			return this.model;
		}

		// A files-only instance gets an empty model to merge into, so getModel() is non-null
		// afterwards.
		if (this.model == null) {
			this.model = ModelFactory.createDefaultModel();
		}
		Iterator<Model> itr = new ModelFilesIterator(name, files);
		while (itr.hasNext()) {
			Model resourceModel = itr.next();
			this.model.add(resourceModel);
		}

		this.completed = true;
		return this.model;
	}

	/**
	 * Equality and hash use the name only; the getClass check means a NamedModel never equals a
	 * TrsNamedModel with the same name.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final NamedModel other = (NamedModel) obj;
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		return result;
	}

}

package com.ibm.team.integration.lqe.lib.model;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

/**
 * A named graph: a name, an optional primary Jena model, optional RDF files and optional type
 * URIs. The files are parsed only on demand, either merged into the primary model by
 * getCompleteModel or passed one by one to consumeCompleteModel. In the implementation, equality
 * rests on the name alone.
 */
public interface INamedModel {

	/**
	 * @return The name given to this named graph. This is typically a fully qualified URL that is mapped to the type
	 *         of artifact(s) it represents as defined by the data services platform
	 */
	String getName();

	/**
	 * @return true if this named model has resource(s) as a model
	 */
	boolean hasModel();

	/**
	 * @return The one/single Jena {@link Model} given to this named model. Can be <code>null</code>
	 */
	Model getModel();

	/**
	 * @param model
	 *            set the model
	 */
	void setModel(Model model);

	/**
	 * @return gets the file(s) associated with this named model
	 */
	List<File> getFiles();

	/**
	 * Deletes the file(s) associated with this named model.
	 */
	void deleteFiles();

	/**
	 * @param rdfType
	 *            The RDF type for which to check
	 * @return <code>true</code> if the model is present and the types associated with this named model contain the
	 *         specified <code>rdfType</code>, otherwise <code>false</code>
	 */
	boolean isRdfType(String rdfType);

	/**
	 * call the consumer with all the models that make up this named model, including the model & the files.
	 * 
	 * @param consumer
	 *            not null
	 */
	void consumeCompleteModel(Consumer<Model> consumer);

	/**
	 * @return A Jena {@link Model} that includes the contents of the model and all resource files. As this merges
	 *         the model with the files, the model given to this named model will be updated as well.
	 */
	Model getCompleteModel();

	/**
	 * @return the types associated with this model, otherwise null.
	 */
	List<String> getTypes();

}

/*
 * Turns a tracked named model into the RDF model to be indexed for one data partition, or returns
 * null when the model is not indexed there. getModelToIndex first checks whether bound
 * configuration selections may enter the partition, then runs the partition's ASK filter. It then
 * branches: the shapes partition gets a merged shape, the version partition gets a two-statement
 * provider/version graph, and bound selections get a type-only summary. Any other model goes
 * through an optional CONSTRUCT transformer, an optional copy of the source graph and optional
 * removal of temporary lqe properties. executeConstruct repeats the shape and version branches for
 * callers that hold a plain model.
 */
package com.ibm.team.integration.lqe.lib.dataset.util;

import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.model.util.ModelConstants;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;

import java.util.List;

public class ConstructUtils
{
	/**
	 * Selections that are not also UnboundSelections are admitted only to the "default" and
	 * "version" partitions; any other model is admitted everywhere. For example, bound selections
	 * with partitionName "shapes" give false.
	 */
	private static boolean isModelAllowed(ITrsNamedModel modelUpdate, String partitionName)
	{
		if (modelUpdate.isRdfType(DatasetConstants.TYPE_OSLC_CONFIG_SELECTIONS)
				&& !modelUpdate.isRdfType(DatasetConstants.TYPE_OSLC_CONFIG_UNBOUND_SELECTIONS))
			if (DatasetConstants.DEFAULT_DATASET_NAME.equals(partitionName))
				return true;
			else if (DatasetConstants.VERSION_DATASET_NAME.equals(partitionName))
				return true;
			else
				return false;
		return true;
	}

	/**
	 * Builds a summary graph whose subject is the model name, carrying rdf:type, provider, etag
	 * and version statements only for values that are set (-1 means no version); the model's own
	 * triples are not copied, and a model with no content gives null.
	 */
	private static Model createRdfTypeOnlyModel(ITrsNamedModel modelUpdate)
	{
		if (modelUpdate.getModel() == null)
			return null;

		Model m = ModelUtil.createDefaultModel();
		Resource graph = m.createResource(modelUpdate.getName());

		List<String> types = modelUpdate.getTypes();
		if (types != null)
			for (String type : types)
				graph.addProperty(ModelConstants.RDF_TYPE, m.createResource(type));

		if (modelUpdate.getTrsUrl() != null)
			graph.addProperty(ModelConstants.TRS_PROVIDER_PROPERTY, m.createResource(modelUpdate.getTrsUrl()));

		if (modelUpdate.getEtag() != null)
			graph.addProperty(ModelConstants.TRS_ETAG_PROPERTY, m.createLiteral(modelUpdate.getEtag()));

		if (modelUpdate.getTrsVersion() != -1)
			graph.addProperty(ModelConstants.LQE_VERSION_PROPERTY, m.createTypedLiteral(modelUpdate.getTrsVersion()));

		return m;
	}

	public static Model getModelToIndex(ITrsNamedModel modelUpdate, IDataPartitionConfig _dataPartitionConfig,
			boolean removeTempProperties) throws DatasetProviderException
	{
		final String partitionName = _dataPartitionConfig.getName();

		final String askFilter = _dataPartitionConfig.getAskFilter();

		// The admission check runs first, so rejected selections never reach the ASK query.
		if (!isModelAllowed(modelUpdate, partitionName))
			return null;

		// The ask filter is applied before the shape or version handling.
		if (askFilter != null && !QueryExecutionFactory.create(askFilter, modelUpdate.getModel()).execAsk())
			return null;

		// The shapes partition works on the complete model, not on the one the ASK filter saw.
		if (DatasetConstants.SHAPE_DATASET_NAME.equals(partitionName))
			return createMergeShape(modelUpdate.getCompleteModel(), modelUpdate.getName());

		String trsUrl = modelUpdate.getTrsUrl();
		int trsVersion = modelUpdate.getTrsVersion();

		// Both trsUrl and a version other than -1 are required; with a version of -1 the version
		// partition falls through to the generic path below.
		if (DatasetConstants.VERSION_DATASET_NAME.equals(partitionName) && trsUrl != null && trsVersion != -1)
		{
			Model m = ModelUtil.createDefaultModel();
			Resource graph = m.createResource(modelUpdate.getName());
			graph.addProperty(DatasetConstants.TRS_PROVIDER_PROPERTY, m.createResource(trsUrl));
			graph.addProperty(DatasetConstants.LQE_VERSION_PROPERTY, m.createTypedLiteral(trsVersion));
			return m;
		}

		String constructTransformer = _dataPartitionConfig.getConstructTransformer();
		boolean copySourceGraph = _dataPartitionConfig.copySourceGraph();

		// Bound selections reaching this point are in the default partition, or in the version
		// partition without a URL or version, because isModelAllowed rejected every other
		// partition.
		if (modelUpdate.isRdfType(DatasetConstants.TYPE_OSLC_CONFIG_SELECTIONS)
				&& !modelUpdate.isRdfType(DatasetConstants.TYPE_OSLC_CONFIG_UNBOUND_SELECTIONS))
		{
			Model typeModel = createRdfTypeOnlyModel(modelUpdate);

			// The result is null only when createRdfTypeOnlyModel found getModel() null.
			return (typeModel == null) ? null : typeModel;
		}

		Model completeModel = modelUpdate.getCompleteModel();

		// Without a transformer, modelToIndex is the very object returned by getCompleteModel, so
		// the add and removeAll calls below act on that model.
		Model modelToIndex = completeModel;
		if (constructTransformer != null)
		{
			modelToIndex = QueryExecutionFactory.create(constructTransformer, completeModel).execConstruct();
		}
		if (copySourceGraph)
		{
			modelToIndex.add(completeModel);
		}
		if (removeTempProperties)
		{
			// Null subject and object act as wildcards, so lqe:type and lqe:title statements are
			// removed from every subject.
			modelToIndex.removeAll(null, DatasetConstants.LQE_TYPE_PROPERTY, null);
			modelToIndex.removeAll(null, DatasetConstants.LQE_TITLE_PROPERTY, null);
		}

		return modelToIndex;
	}

	/**
	 * Same shape and version branches as getModelToIndex, but with no ASK filter, no selections
	 * handling and no source copy or property removal; every other partition goes straight to the
	 * CONSTRUCT query.
	 */
	public static Model executeConstruct(String constructTransformer, Model model, final String partitionName,
			String graphUri, String trsUrl, int trsVersion) throws DatasetProviderException
	{
		if (DatasetConstants.SHAPE_DATASET_NAME.equals(partitionName))
			return createMergeShape(model, graphUri);

		if (DatasetConstants.VERSION_DATASET_NAME.equals(partitionName) && trsUrl != null && trsVersion != -1)
		{
			Model m = ModelUtil.createDefaultModel();
			Resource graph = m.createResource(graphUri);
			graph.addProperty(DatasetConstants.TRS_PROVIDER_PROPERTY, m.createResource(trsUrl));
			graph.addProperty(DatasetConstants.LQE_VERSION_PROPERTY, m.createTypedLiteral(trsVersion));
			return m;
		}

		return QueryExecutionFactory.create(constructTransformer, model).execConstruct();
	}

	public static Model createMergeShape(Model in, String graphUri)
	{
		return MergeShapeFactory.constructMergedShape(in, graphUri);
	}

	/**
	 * Lists only rdf:type statements from the input and copies them into a new model; a null input
	 * gives null.
	 */
	public static Model createRdfTypeOnlyModel(Model in)
	{
		if (in == null)
			return null;

		Model model = ModelUtil.createDefaultModel();
		StmtIterator itr = in.listStatements((Resource) null, ModelConstants.RDF_TYPE, (RDFNode) null);
		while (itr.hasNext())
		{
			Statement s = itr.next();
			Property p = s.getPredicate();
			if (p.equals(ModelConstants.RDF_TYPE))
				model.add(s);
			else if (p.equals(DatasetConstants.TRS_PROVIDER_PROPERTY))
				model.add(s);
			else if (p.equals(DatasetConstants.TRS_ETAG_PROPERTY))
				model.add(s);
		}

		return model;
	}
}

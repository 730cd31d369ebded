/*
 * Feeds models from a dataset provider to a pool of import workers, then builds one selections
 * model for each selection known to the configuration provider. run passes this object to the
 * provider as the consumer, so models the provider hands back arrive through accept. accept copies
 * each model into a replacing named model and offers it round-robin to the workers until one
 * accepts it. It also remembers the TRS provider of any model that is a configuration. After the
 * provider returns, run joins those TRS URIs with the configuration-to-selections map, dispatches
 * each selections model the same way, and sets the done flag whatever the outcome.
 */
package com.ibm.team.integration.lqe.lib.pgs.importer;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.model.INamedModel;
import com.ibm.team.integration.lqe.lib.model.NamedModelBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TdbDelegator implements INameModelDelegator, BiConsumer<String, Model> {

	private static Log logger = LogFactory.getLog(TdbDelegator.class);

	private final Collection<PgsImportWorker> importers;
	/**
	 * Cursor into importers, shared by accept and run; getNextImporter recreates it when it is
	 * absent or exhausted.
	 */
	private Iterator<PgsImportWorker> importer;
	/**
	 * Handed to the provider in run; getCount only reads it.
	 */
	private final AtomicLong count;
	private final IDatasetProvider provider;
	private final IConfigurationsProvider configProvider;
	private final AtomicBoolean done = new AtomicBoolean(false);

	private static final String QUERY_IS_CONFIGURATION = "ASK { <%s> a <http://open-services.net/ns/config#Configuration> }";

	/**
	 * Maps a configuration URL to its TRS provider URI; accept fills it and run reads it after
	 * consumeModels returns.
	 */
	private final Map<String, String> configTrs;

	TdbDelegator(Collection<PgsImportWorker> importers, IDatasetProvider provider) {
		this.importers = importers;
		this.count = new AtomicLong(0);
		this.provider = provider;
		this.configProvider = provider.getConfigurationDataProvider();
		this.configTrs = new HashMap<>();
	}

	/**
	 * Round robin: with workers A and B, successive calls return A, B, A, B. An empty collection
	 * makes next throw NoSuchElementException.
	 */
	private PgsImportWorker getNextImporter() {
		if (this.importer == null || !this.importer.hasNext()) {
			this.importer = this.importers.iterator();
		}
		return this.importer.next();
	}

	@Override
	public long getCount() {
		return this.count.get();
	}

	@Override
	public boolean isDone() {
		return this.done.get();
	}

	@Override
	public long getLines() {
		return 0;
	}

	@Override
	public void accept(String url, Model model) {
		// Copies the incoming statements into a model built by createDefaultModel, so the named
		// model does not hold the caller's Model instance.
		Model m = createDefaultModel();
		m.add(model);
		INamedModel nm = new NamedModelBuilder(url).model(m).replace();

		boolean success = false;
		// Keeps offering the model to the next worker until one process call returns true; there
		// is no limit on attempts.
		do {
			success = getNextImporter().process(nm);
		} while (!success);

		// The ASK runs against the original model, with the URL formatted into the query as the
		// subject.
		QueryExecution isConfigurationQuery = QueryExecutionFactory
				.create(String.format(QUERY_IS_CONFIGURATION, url), model);

		if (isConfigurationQuery.execAsk()) {
			String trs = "";
			StmtIterator trsStatements = model.listStatements(model.createResource(url),
					DatasetConstants.TRS_PROVIDER_PROPERTY, (RDFNode) null);
			// Only the first TRS provider statement is used; if reading its object URI throws, a
			// warning is logged and nothing is stored for this URL.
			if (trsStatements.hasNext()) {
				try {
					trs = trsStatements.next().getObject().asResource().getURI();
					this.configTrs.put(url, trs);
				} catch (Exception e) {
					logger.warn("Unable to get trs from model.", e);
				}
			}
			trsStatements.close();
		}
	}

	@Override
	public void run() {
		try {
			this.provider.consumeModels(this, this.count);

			// Actually need config trs
			Map<String, String> selectionsTrs = new HashMap<>();
			// Each selection takes the TRS of the first configuration that lists it, in the map's
			// iteration order; a configuration with no recorded TRS yields an empty string.
			for (Map.Entry<String, Set<String>> e : this.configProvider.getConfigurationToSelectionsMap().entrySet()) {
				String configUrl = e.getKey();
				Set<String> selectionsUrls = e.getValue();
				for (String selectionsUrl : selectionsUrls) {
					if (!selectionsTrs.containsKey(selectionsUrl)) {
						String trs = "";
						if (this.configTrs.containsKey(configUrl)) {
							trs = this.configTrs.get(configUrl);
						}
						selectionsTrs.put(selectionsUrl, trs);
					}
				}
			}

			for (String selectionUrl : selectionsTrs.keySet()) {
				logger.debug("Adding selections from rdb: " + selectionUrl);
				Model selection = createDefaultModel();
				Resource selectionSubject = selection.createResource(selectionUrl);
				selection.add(selectionSubject,
						selection.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
						selection.createResource("http://open-services.net/ns/config#Selections"));
				String trs = selectionsTrs.get(selectionUrl);
				// An empty string means no TRS was found, so no provider statement is written.
				if (trs != null && !trs.isEmpty()) {
					selection.add(selectionSubject, DatasetConstants.TRS_PROVIDER_PROPERTY,
							selection.createResource(trs));
				}
				String eTag = this.configProvider.getSelectionsETag(selectionUrl);
				if (eTag != null) {
					// The ETag is added as a resource, not as a literal.
					selection.add(selectionSubject, DatasetConstants.TRS_ETAG_PROPERTY,
							selection.createResource(eTag));
				}

				Property selectsProperty = selection.createProperty("http://open-services.net/ns/config#selects");
				for (String select : this.configProvider.getSelectsFromSelections(selectionUrl)) {
					selection.add(selectionSubject, selectsProperty, selection.createResource(select));
				}

				INamedModel nm = new NamedModelBuilder(selectionUrl).model(selection).replace();

				// Same unbounded hand-off as in accept, rotating through the workers.
				boolean success = false;
				do {
					success = getNextImporter().process(nm);
				} while (!success);
			}
		} catch (DatasetProviderException e) {
			logger.error("Failed iterating models from tdb", e);
		} finally {
			// Set in finally, so isDone becomes true after a provider failure or any other
			// exception as well.
			this.done.set(true);
		}
	}

	/**
	 * Switches the thread's context class loader to the system loader while Jena creates the
	 * model, and restores the caller's loader in finally even if creation throws.
	 */
	private static Model createDefaultModel() {
		Model model = null;
		ClassLoader ctxClassloader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			model = ModelFactory.createDefaultModel();
		} finally {
			Thread.currentThread().setContextClassLoader(ctxClassloader);
		}
		return model;
	}

}

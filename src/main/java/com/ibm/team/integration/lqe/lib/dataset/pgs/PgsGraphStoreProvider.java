/*
 * Exposes a property-graph store to the dataset layer, sending graph access through an
 * IPgsConnection and queries through an IPgsQueryProvider. It keeps fifteen named timing counters
 * and turns them into PgsMetrics snapshots, optionally resetting the counters as they are read.
 * Full-text indexing and transaction size come from IPgsConfig at construction and can be replaced
 * later through setConfig. A StateListener registered on the connection forwards the graph's open
 * and close events to this provider's notifyOpen and notifyClosed.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.GraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.IPgsGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.TaskMetrics;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.IPgsQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetClosedException;
import com.ibm.team.integration.lqe.lib.dataset.tdb.TdbInitializer;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provider for a property graph database implementation of a {@link IGraphStore}.
 */
public class PgsGraphStoreProvider extends GraphStoreProvider implements IPgsGraphStoreProvider, IPgsMetricsMXBean {

	static {
		// The static initialiser makes TdbInitializer.init run once when the class is loaded,
		// before the first constructor call.
		TdbInitializer.init();
	}
	private final static Log log = LogFactory.getLog(PgsGraphStoreProvider.class);

	/**
	 * Serializes schema changes such as addIndex across threads.
	 */
	private final Object schemaLock = new Object();

	private final IPgsConnection connection;
	/**
	 * Atomic so that setConfig can replace the value while other threads read it without locking.
	 */
	private final AtomicBoolean addFullTextIndex;
	/**
	 * Transaction size taken from PGS_LQE_TX_SIZE; setConfig updates it in place.
	 */
	private final AtomicInteger transactionSize;
	private final IPgsQueryProvider queryProvider;

	private final Counter vertexCounter = new Counter(CounterName.Vertex);
	private final Counter edgeCounter = new Counter(CounterName.Edge);
	private final Counter propertyCounter = new Counter(CounterName.Property);
	private final Counter fetchCounter = new Counter(CounterName.fetch);
	private final Counter fetchArtifactCounter = new Counter(CounterName.fetchArt);
	private final Counter deleteCounter = new Counter(CounterName.Delete);
	private final Counter cleanCounter = new Counter(CounterName.Clean);
	private final Counter commitCounter = new Counter(CounterName.Commit);
	private final Counter rollbackCounter = new Counter(CounterName.Rollback);
	private final Counter transformCounter = new Counter(CounterName.Transform);
	private final Counter patchCounter = new Counter(CounterName.Patch);
	private final Counter artifactCounter = new Counter(CounterName.Artifact);
	private final Counter schemaCounter = new Counter(CounterName.Schema);
	private final Counter graphCounter = new Counter(CounterName.Graph);
	private final Counter notifyCounter = new Counter(CounterName.Notify);

	/**
	 * This array is the only source PgsMetrics reads, and its order is the order in which counters
	 * are written into a snapshot. A new counter missing from the array never appears in metrics.
	 */
	private final Counter[] counters = { vertexCounter, edgeCounter, propertyCounter, fetchCounter,
			fetchArtifactCounter, deleteCounter, cleanCounter, commitCounter, rollbackCounter, transformCounter,
			patchCounter, artifactCounter, schemaCounter, graphCounter, notifyCounter };

	public PgsGraphStoreProvider(IPgsConnection connection, IConfigurationsProvider configDataProvider,
			IPgsQueryProvider queryProvider, IPgsConfig pgsConfig) {
		super(configDataProvider);
		this.connection = connection;
		this.queryProvider = queryProvider;
		// Full-text indexing is on for any configured backend other than FtsBackend.none.
		this.addFullTextIndex = new AtomicBoolean(
				!pgsConfig.get(IPgsConfig.PGS_FTS_BACKEND).equals(IPgsConfig.FtsBackend.none));
		this.transactionSize = new AtomicInteger(pgsConfig.get(IPgsConfig.PGS_LQE_TX_SIZE));

		// From here on, every open or close of the connection's graph reaches this provider
		// through StateListener.
		this.connection.registerListener(new StateListener(this));
	}

	@Override
	public IPgsGraph getGraph() throws DatasetProviderException {
		// The connection returns null during another thread's maintenance or when it has no
		// configuration. Both cases become DatasetClosedException, so callers get an exception
		// rather than null.
		IPgsGraph g = connection.getGraph();
		if (g == null) {
			throw new DatasetClosedException();
		}
		return g;
	}

	@Override
	public boolean includeVocabularies() {
		return true;
	}

	@Override
	public IPgsConnection getConnection() {
		return connection;
	}

	@Override
	public IPgsQueryProvider getQueryProvider() {
		return queryProvider;
	}

	@Override
	public PgsMetrics getDatasetMetrics() {
		// Reads the counters without changing them, whereas atomicGetAndResetMetrics reads and
		// zeros each value as it goes.
		return new PgsMetrics(counters, false);
	}

	@Override
	public PgsMetrics atomicGetAndResetMetrics() {
		return new PgsMetrics(counters, true);
	}

	@Override
	public void resetDatasetMetrics() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsNamedModel(String graphUrl) throws DatasetProviderException {
		if (graphUrl == null) {
			throw new IllegalArgumentException("name must not be null");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateNamedModels(List<ITrsNamedModel> namedModelUpdates) throws DatasetProviderException {
		// Same update with no TaskMetrics to record into.
		updateNamedModels(namedModelUpdates, null);
	}

	@Override
	public void updateNamedModels(List<ITrsNamedModel> namedModelUpdates, TaskMetrics metrics)
			throws DatasetProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addIndex(String... propertyName) throws DatasetProviderException {
		log.debug(new StringBuilder("Starting addIndex for ").append(Arrays.toString(propertyName)).toString());
		synchronized (schemaLock) {
			throw new UnsupportedOperationException();

		}
	}

	@Override
	public void setConfig(IPgsConfig pgsConfig) {
		// Mirrors the constructor, so a changed configuration takes effect without building a new
		// provider.
		this.addFullTextIndex.set(!pgsConfig.get(IPgsConfig.PGS_FTS_BACKEND).equals(IPgsConfig.FtsBackend.none));
		this.transactionSize.set(pgsConfig.get(IPgsConfig.PGS_LQE_TX_SIZE));
	}

	@Override
	public String getETag(String graphUrl) throws DatasetProviderException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Static, so it carries no hidden outer reference; the provider is passed in explicitly and
	 * held for as long as the connection keeps the listener.
	 */
	private static final class StateListener implements IPgsConnectionListener {

		private final PgsGraphStoreProvider graph;

		private StateListener(PgsGraphStoreProvider graph) {
			this.graph = graph;
		}

		@Override
		public void opened() {
			graph.notifyOpen();
		}

		@Override
		public void closed() {
			graph.notifyClosed();
		}
	}

	@Override
	public String getProviderName() {
		// Short identifier for this store type, reported by getProviderName.
		return "pgs"; //$NON-NLS-1$
	}

	@Override
	public void clean() throws DatasetProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSelectionsArtifact(String graphUri) throws DatasetProviderException {
		throw new UnsupportedOperationException();
	}
}

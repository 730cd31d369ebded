package com.ibm.team.integration.lqe.lib.dataset;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.model.NamedModelBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract implementation of {@link IGraphStoreProvider}.
 */
public abstract class GraphStoreProvider implements IGraphStoreProvider {

    /**
     * Guards every access to listeners. Notification runs while holding it, so a slow callback
     * blocks registration and other notifications. A callback that registers or unregisters on the
     * same thread modifies the set during iteration and gets ConcurrentModificationException.
     */
    private final Object listenersLock = new Object();
    /**
     * A set, so a listener registered twice is notified once and one unregister removes it.
     */
    private final Set<IDatasetListener> listeners = new HashSet<>();
    private final IConfigurationsProvider configDataProvider;

    /**
     * Instantiate a GraphStoreProvider.
     *
     * @param configDataProvider The configuration data provider for graph configurations.
     */
    protected GraphStoreProvider(final IConfigurationsProvider configDataProvider) {
        this.configDataProvider = configDataProvider;
    }

    @Override
    public IConfigurationsProvider getConfigurationDataProvider() {
        return configDataProvider;
    }

    @Override
    public final void setNamedModel(final String modelName, final Model model) throws DatasetProviderException {
        if (modelName == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        if (model == null) {
            throw new IllegalArgumentException("model must not be null");
        }

        // A single graph is wrapped as a one-element replace update. It then takes the same
        // updateNamedModels path, including listener notification, as batch updates.
        final List<ITrsNamedModel> list = new ArrayList<>(1);
        list.add(new NamedModelBuilder(modelName).model(model).replace());
        updateNamedModels(list);
    }

    @Override
    public final void deleteNamedModel(final String modelName) throws DatasetProviderException {
        if (modelName == null) {
            throw new IllegalArgumentException("name must not be null");
        }

        final List<ITrsNamedModel> list = new ArrayList<>(1);
        // Same path as setNamedModel, using a delete update.
        list.add(new NamedModelBuilder(modelName).delete());
        updateNamedModels(list);

    }

    @Override
    public final void deleteNamedModels(final Set<String> modelNames) throws DatasetProviderException {
        if (modelNames == null) {
            throw new IllegalArgumentException("names must not be null");
        }

        // An empty set still calls updateNamedModels, with an empty list. Names inside the set are
        // not null-checked here.
        final List<ITrsNamedModel> modelUpdates = new ArrayList<>(modelNames.size());
        for (final String name : modelNames) {
            modelUpdates.add(new NamedModelBuilder(name).delete());
        }
        updateNamedModels(modelUpdates);
    }

    // No etag is provided by default.
    @Override
    public String getETag(final String resourceUri) throws DatasetProviderException {
        // null means no etag is known for the resource.
        return null;
    }

    @Override
    public void registerListener(final IDatasetListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }

        synchronized (listenersLock) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(final IDatasetListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }

        synchronized (listenersLock) {
            listeners.remove(listener);
        }
    }

    /**
     * Notify listeners on a successful update.
     *
     * @param updates The updates which should be supplied to all listeners.
     * @param unappliedPatches Rejected patches mapped to (possibly empty) exception message.
     */
    protected void notifyListeners(final List<ITrsNamedModel> updates, final Map<ITrsNamedModel, String> unappliedPatches) {
        // With no pass-along data, graphUpdated receives null as its extra argument.
        notifyListeners(updates, unappliedPatches, Collections.<String, Object> emptyMap());
    }

    /**
     * Notify listeners on a successful update.
     *
     * @param updates The updates which should be supplied to all listeners.
     * @param unappliedPatches Rejected patches mapped to (possibly empty) exception message.
     * @param passAlongData Any opaque data that needs to be passed along to the listener, keyed by graph name.
     */
    protected void notifyListeners(final List<ITrsNamedModel> updates, final Map<ITrsNamedModel, String> unappliedPatches,
                                   final Map<String, Object> passAlongData) {
        synchronized (listenersLock) {
            // Updates are the outer loop, so all listeners hear about one update before the next,
            // in list order.
            for (final ITrsNamedModel update : updates) {
                for (final IDatasetListener listener : listeners) {
                    // Checks run in a fixed order: rejection, then patch, then full model, then
                    // delete. An update matching none is skipped silently. The lookup relies on
                    // ITrsNamedModel equality.
                    if (unappliedPatches.containsKey(update)) {
                        listener.patchRejected(update, unappliedPatches.get(update));
                    } else if (update.isPatch()) {
                        listener.graphPatched(update);
                    } else if (update.hasModel()) {
                        // Pass-along data is keyed by graph name. A graph with no entry passes
                        // null.
                        listener.graphUpdated(update.getName(), update, passAlongData.get(update.getName()));
                    } else if (update.isDelete()) {
                        listener.graphDeleted(update.getName());
                    }
                }
            }
        }
    }

    /**
     * Notify listeners on a successful update.
     *
     * @param events Events pertaining to a successful model update process or a patch rejection.
     */
    protected void notifyListeners(final List<NotificationEvent> events) {
        synchronized (listenersLock) {
            for (final NotificationEvent event : events) {
                for (final IDatasetListener listener : listeners) {
                    if (event.unappliedPatch) {
                        // The cast holds because only forUnappliedPatch sets unappliedPatch, and
                        // it always stores a String.
                        listener.patchRejected(event.update, (String) event.extraData);
                    } else if (event.update.isPatch()) {
                        listener.graphPatched(event.update);
                    } else if (event.update.hasModel()) {
                        listener.graphUpdated(event.update.getName(), event.update, event.extraData);
                    } else if (event.update.isDelete()) {
                        listener.graphDeleted(event.update.getName());
                    }
                }
            }
        }
    }

    /**
     * Notify listeners that the dataset has been opened.
     */
    protected void notifyOpen() {
        synchronized (listenersLock) {
            for (final IDatasetListener listener : listeners) {
                listener.datasetOpened();
            }
        }
    }

    /**
     * Notify listeners the the dataset has been closed.
     */
    protected void notifyClosed() {
        synchronized (listenersLock) {
            for (final IDatasetListener listener : listeners) {
                listener.datasetClosed();
            }
        }
    }

    /**
     * Class for passing update event information.
     */
    protected static final class NotificationEvent {

        // If true, then this event represents an unapplied patch.
        private final boolean unappliedPatch;
        private final ITrsNamedModel update;

        // Extra data associated with this change event: passed along to listeners for
        // applied changes, and the rejection text for unapplied patches.
        private final Object extraData;

        /**
         * Instantiate an event that represents a rejected patch.
         *
         * @param patch A non-null instance.
         * @param exceptionMessage A String that indicates why this patch could not be applied. The string may be empty.
         */
        public static final NotificationEvent forUnappliedPatch(final ITrsNamedModel patch, final String exceptionMessage) {
            return new NotificationEvent(true, patch, exceptionMessage);
        }

        /**
         * Instantiate an event that represents a change that has been applied successfully.
         *
         * @param update May be any type of update---INSERT, DELETE, PATCH, etc.
         * @param localNodeIds Opaque data passed along to the listeners.
         */
        public static final NotificationEvent forAppliedChange(final ITrsNamedModel update, final Object localNodeIds) {
            return new NotificationEvent(false, update, localNodeIds);
        }

        /**
         * Private, so events come only from the two factories. This keeps extraData a String
         * whenever unappliedPatch is true.
         */
        private NotificationEvent(final boolean unappliedPatch, final ITrsNamedModel update, final Object extraData) {
            this.unappliedPatch = unappliedPatch;
            this.update = update;
            this.extraData = extraData;
        }

    }

}

package com.ibm.team.integration.lqe.lib.dataset;

import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConnection;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsGraph;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.IPgsQueryProvider;

public interface IPgsGraphStoreProvider extends IGraphStoreProvider {

    /**
     * Full IRIs (for example rdf:type in TYPE_PROPERTY) sit alongside short names such as
     * "artifact", "graph" and "instanceOf". Use each constant in its own form, since the two kinds
     * are not interchangeable strings.
     */
    String	ACCESS_CONTEXT_PROP = "http://open-services.net/ns/core/acc#accessContext";
    String	ARTIFACT_LABEL = "artifact";
    String	CONCEPT_LABEL = "concept";
    String	ETAG_PROP = "http://jazz.net/ns/lqe#eTag";
    String	GRAPH_PROP = "graph";
    String	INSTANCE_OF_EDGE = "instanceOf";
    String	LANGUAGE_PROP = "language";
    String	MERGE_SHAPE_PROP = "http://jazz.net/ns/lqe/merge/mergeShape";
    String	PART_OF_EDGE = "partOf";
    String	PUBLIC = "http://jazz.net/ns/lqe/public";
    String	SELECTIONS_TYPE = "http://open-services.net/ns/config#Selections";
    String	TRS_PROVIDER_PROP = "http://jazz.net/ns/trs#TrackedResourceSetProvider";
    String	TYPE_PROPERTY = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    String	UNVERSIONED = "http://jazz.net/ns/lqe/unversioned";
    String	DELETED = "http://jazz.net/ns/lqe/deleted";
    String	URL_PROP = "url";
    String	VERSION_RESOURCE_TYPE = "http://open-services.net/ns/config#VersionResource";
    String	TRS_DESCRIPTOR_TYPE = "http://open-services.net/ns/core/trs#TrackedResourceSetDescriptor";
    String	ACL_RESOURCE_TYPE = "http://open-services.net/ns/core/acc#AccessContext";
    String	CONFIGURATION_RESOURCE_TYPE = "http://open-services.net/ns/config#Configuration";

    /**
     * This will drop all of the graphs from the database.
     *
     * @throws DatasetProviderException
     */
    void clean()
            throws DatasetProviderException;

    /**
     * This will retrieve the PgsConnection object for this store.
     *
     * @return the connection of this store.
     */
    IPgsConnection getConnection();

    IPgsQueryProvider getQueryProvider();

    /**
     * This will retrieve the IPgsGraph object for this store.
     *
     * @return the graph of this store.
     */
    IPgsGraph getGraph()
            throws DatasetProviderException;

    /**
     * @param config Sets the config that this store should use.
     */
    void setConfig(IPgsConfig config);

    /**
     * Takes any number of index builder names, including none.
     */
    boolean addIndex(String... indexbuilders)
            throws DatasetProviderException;
}

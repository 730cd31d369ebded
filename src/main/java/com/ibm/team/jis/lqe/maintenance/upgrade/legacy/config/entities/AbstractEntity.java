package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.enhanced.EnhGraph;
import com.hp.hpl.jena.graph.Factory;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.impl.ModelCom;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;

import java.util.List;

/**
 * Base for the legacy config entities. Each entity is an RDF resource carrying rdf:type set to one
 * of the x-lqe-config: classes below, and its fields are properties of that resource.
 */
public abstract class AbstractEntity extends ResourceImpl implements Resource {

    /**
     * Holds only the shared type and property terms. Entity data lives in the model passed to, or
     * created by, each constructor.
     */
    public static final Model MODEL = ModelUtil.createDefaultModel();

    /**
     * Prefix for every type and property URI. For example, createResource("UserEntity") yields
     * "x-lqe-config:UserEntity".
     */
    public static final String NS = "x-lqe-config:";

    protected static Resource createResource(String id) {
        return MODEL.createResource(NS + id);
    }

    protected static Property createProperty(String id) {
        return MODEL.createProperty(NS, id);
    }

    /**
     * These initializers call createResource, so MODEL must stay declared above them. Static
     * fields initialize in text order, and MODEL would otherwise still be null here.
     */
    public static final Resource AccessTokenEntity = createResource("AccessTokenEntity");
    public static final Resource AppConfigEntity = createResource("AppConfigEntity");
    public static final Resource BackupConfigEntity = createResource("BackupConfigEntity");
    public static final Resource BackupStateEntity = createResource("BackupStateEntity");
    public static final Resource CompactionConfigEntity =createResource("CompactionConfigEntity");
    public static final Resource LQEConfigEntity = createResource("LQEConfigEntity");
    public static final Resource OAuthPropertiesEntity = createResource("OAuthPropertiesEntity");
    public static final Resource OperationEntity = createResource("OperationEntity");
    public static final Resource DataVersionEntity = createResource("DataVersionEntity");
    public static final Resource ResourceErrorEntity = createResource("ResourceErrorEntity");
    public static final Resource TRSConfigEntity = createResource("TRSConfigEntity");
    public static final Resource TRSDescriptorEntity = createResource("TRSDescriptorEntity");
    public static final Resource TRSStatusEntity = createResource("TRSStatusEntity");
    public static final Resource UserEntity = createResource("UserEntity");
    public static final Resource TRSDescriptionEntity = createResource("TRSDescriptionEntity");
    public static final Resource TRSStateEntity = createResource("TRSStateEntity");
    public static final Resource VocabularyEntity = createResource("VocabularyEntity");
    public static final Resource VocabularyManifestEntity = createResource("VocabularyManifestEntity");
    public static final Resource NotificationConfigEntity = createResource("NotificationConfigEntity");

    /**
     * Creates a new LQE model instance.
     *
     * @param type
     *            the type of the resource.
     */
    public AbstractEntity(Resource type) {
        // Each entity built this way gets its own in-memory graph holding a new resource.
        super(new ModelCom(Factory.createGraphMem()));
        if (type == null) {
            throw new IllegalArgumentException("type must not be null");
        }
        this.addProperty(RDF.type, type);
    }

    /**
     * Creates a new LQE model instance.
     *
     * @param type
     *            the type of the resource.
     * @param model
     *            the parent model.
     */
    public AbstractEntity(Resource type, Resource model) {
        // Adds the typed resource to the model of an existing resource, so several entities can
        // share one graph.
        super((ModelCom) model.getModel());
        if (type == null) {
            throw new IllegalArgumentException("type must not be null");
        }
        if (model.getModel() == null) {
            throw new IllegalArgumentException("parent model must not be null");
        }
        addProperty(RDF.type, type);
    }

    /**
     * Returns a view of the given resource with the given model type. The given resource must be in the given model.
     *
     * @param type
     *            the type of the model.
     * @param model
     *            the parent model.
     * @param resource
     *            the model resource.
     */
    public AbstractEntity(Resource type, Resource model, Resource resource) {
        // Wraps an existing resource without adding a type. The resource must already carry
        // rdf:type equal to type, otherwise IllegalStateException is thrown.
        super(resource.asNode(), (EnhGraph) model.getModel());
        if (model.getModel() == null) {
            throw new IllegalArgumentException("parent model must not be null");
        }
        if (!model.getModel().equals(resource.getModel())) {
            throw new IllegalArgumentException(
                    "child resource must be backed by the same model instance as parent resource");
        }
        if (!hasProperty(RDF.type, type)) {
            throw new IllegalStateException("parent model must contain child resource of type " + type.getURI());
        }
    }

    /**
     * Creates a new LQE model instance.
     *
     * @param type
     *            the type of the resource.
     * @param model
     *            the resource model.
     */
    public AbstractEntity(Resource type, Model model) {
        // Wraps the single resource of the given type in model. The model is not changed.
        super(findResource(type, model), (EnhGraph) model);
    }

    /**
     * Finds unique JIS root resource of the given type in the given model.
     *
     * @param type
     *            the resource type.
     * @param model
     *            the model.
     */
    protected static Node findResource(Resource type, Model model) {
        if (type == null) {
            throw new IllegalArgumentException("type must not be null");
        }
        if (model == null) {
            throw new IllegalArgumentException("model must not be null");
        }
        List<Resource> list = model.listResourcesWithProperty(RDF.type, type).toList();
        // Zero matches and duplicate typed resources are both rejected. Callers rely on exactly
        // one root per type.
        if (list.size() != 1) {
            throw new IllegalStateException("model must contain exactly one resource of type " + type.getURI());
        }
        return list.get(0).asNode();
    }
}

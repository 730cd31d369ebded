/*
 * Reads a TRS 2.0 tracked resource set through the hooks AbstractTRS calls, and holds the static
 * rules TRS_1_0 reuses with its own properties. The walk leads from the TRS resource to its base
 * (trs:base), from one base page to the next (nextBasePage), and from the change log (changeLogOf)
 * to each older segment (trs:previous). validateChangeEvent checks each change node, and
 * createEntry turns it into a ChangeLogEntry or a ChangeLogPatch. Every base fetch passes a
 * NextPageLinkHandler so a next-page Link header counts as well. Member lists follow the
 * container's ldp:hasMemberRelation when it names one.
 */
package com.ibm.team.integration.lqe.lib.trsparser;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.lqe.lib.httpclient.IResponseDelegate;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.trsparser.nls.Messages;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.IJazzVocabulary;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ILDPVocabulary;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ITRS_2_0_Vocabulary;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;

/**
 * A TRS 2.0 tracked resource set (namespace http://open-services.net/ns/core/trs#). The base is
 * an LDP container whose members are ldp:member values (or values of its ldp:hasMemberRelation);
 * base pages link to the next page with a "Link: &lt;...&gt;; rel=next" header or ldp:nextPage.
 * Each change log segment lists its changes as trs:change values and links to the older segment
 * with trs:previous.
 */
public class TRS_2_0 extends AbstractTRS {

    /**
     * Adds no state of its own; every argument goes to AbstractTRS, whose fetch, validation and
     * abort failures the throws clause passes on.
     */
    public TRS_2_0(String trsUrl, Resource trsResource, HttpClient httpClient, IHttpContextFactory httpContextFactory,
            ITaskController taskController, IResponseDelegate delegate, RunningStat basePageFetchStats,
            RunningStat changeLogFetchStats, ITRSMetricsTracker metricsTracker, Collection<Header> headersToAdd,
            boolean shouldThrowException) throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException {
        super(trsUrl, trsResource, httpClient, httpContextFactory, taskController, delegate, basePageFetchStats,
                changeLogFetchStats, metricsTracker, headersToAdd, shouldThrowException);
    }

    @Override
    protected IBaseHandle createBaseHandle(RunningStat fetchStats) throws InvalidTRSException {
        return new BaseHandle(fetchStats);
    }

    @Override
    protected IChangeLogHandle createChangeLogHandle(Resource trsResource, RunningStat fetchStats) throws InvalidTRSException {
        // A TRS without trs:changeLog gets rdf:nil from changeLogOf, so the walk sees an empty log
        // instead of a null one.
        return new ChangeLogHandle(changeLogOf(trsResource, ITRS_2_0_Vocabulary.CHANGELOG_PROPERTY), fetchStats);
    }

    @Override
    protected void validateTRS(Resource resource) throws InvalidTRSException {
        // The 2.0 type is checked first; the shared validateTRS then reports a missing trs:base or
        // trs:changeLog.
        if (!resource.hasProperty(RDF.type, ITRS_2_0_Vocabulary.TRS_RESOURCE)) {
            throwInvalidTRSException(MessageFormat.format(Messages.getServerString("validators.missing.rdf.type.oslc.trs"), resource.getURI())); //$NON-NLS-1$
        }
        validateTRS(this, resource, ITRS_2_0_Vocabulary.BASE_PROPERTY, ITRS_2_0_Vocabulary.CHANGELOG_PROPERTY);
    }

    @Override
    protected void validateFirstBase(Resource resource) throws InvalidTRSException {
        validateFirstBase(this, resource, ITRS_2_0_Vocabulary.CUTOFFEVENT_PROPERTY);
    }

    @Override
    protected void validateBasePage(Resource resource) throws InvalidTRSException {
        validateBasePage(this, resource);
    }

    @Override
    protected void validateChangeLogSegment(Resource segmentResource) throws InvalidTRSException {
        validateChangeLogSegment(this, segmentResource);
    }

    @Override
    protected void validateChangeEvent(RDFNode changeNode) throws InvalidTRSException {
        validateChangeEvent(this, changeNode, ITRS_2_0_Vocabulary.CHANGED_PROPERTY, ITRS_2_0_Vocabulary.ORDER_PROPERTY);
    }

    @Override
    protected Resource getBaseResource(Resource trsResource, IRetryOnErrorAdvisor retryAdvisor, RunningStat fetchStats)
            throws TaskAbortedException, FetchException, InterruptedException, IOException {
        // Only a URI base can be fetched; a missing or blank-node trs:base yields null.
        final Resource base = trsResource.getPropertyResourceValue(ITRS_2_0_Vocabulary.BASE_PROPERTY);
        if (base == null || base.getURI() == null) {
            return null;
        }
        // The NextPageLinkHandler reads a Link rel=next header on the response, which lets
        // nextBasePage find a next page the body itself does not name.
        return getResource(base.getURI(), retryAdvisor, new NextPageLinkHandler(), fetchStats);
    }

    /**
     * Base pages after the first are fetched with the next page Link header read as well.
     */
    @Override
    protected Resource getLinkedResource(String uri, IRetryOnErrorAdvisor retryAdvisor, RunningStat fetchStats)
            throws TaskAbortedException, FetchException, InterruptedException, IOException {
        return getResource(uri, retryAdvisor, new NextPageLinkHandler(), fetchStats);
    }

    @Override
    protected Resource getLinkedResource(Resource resource, IRetryOnErrorAdvisor retryAdvisor, RunningStat fetchStats)
            throws TaskAbortedException, FetchException, InterruptedException, IOException {
        // Goes by URI, so the page is fetched again through the handler above rather than read
        // from the model the resource came from.
        return getLinkedResource(resource.getURI(), retryAdvisor, fetchStats);
    }

    @Override
    protected Resource getNextBasePage(Resource basePage) {
        return nextBasePage(basePage);
    }

    @Override
    protected Resource getCutoffEventResource(Resource baseResource) {
        // Null when the base is null or has no trs:cutoffEvent.
        return (baseResource == null) ? null : baseResource.getPropertyResourceValue(ITRS_2_0_Vocabulary.CUTOFFEVENT_PROPERTY);
    }

    @Override
    protected Set<String> getMemberSet(Model model, Resource fallbackBase) {
        // The LinkedHashSet keeps the member order of the etag map and drops the etags.
        return new LinkedHashSet<String>(getMemberEtagMap(model, fallbackBase).keySet());
    }

    @Override
    protected Map<String, String> getMemberEtagMap(Model model, Resource fallbackBase) {
        // Members default to ldp:member; e.g. a base with ldp:hasMemberRelation dcterms:hasPart
        // has its members read from dcterms:hasPart instead.
        Property memberProperty = ILDPVocabulary.MEMBER;
        if (fallbackBase != null) {
            // Looking the base up by URI in this page's model reads this page's triples about it,
            // whatever model fallbackBase came from.
            final Resource relation = model.getResource(fallbackBase.getURI()).getPropertyResourceValue(ILDPVocabulary.HAS_MEMBER_RELATION);
            // A blank-node or literal relation is ignored, since a property needs a URI.
            if (relation != null && relation.isURIResource()) {
                memberProperty = model.createProperty(relation.getURI());
            }
        }
        return memberEtags(model, fallbackBase, memberProperty);
    }

    @Override
    protected List<RDFNode> getChangeNodes(Resource changeSegmentResource) {
        final List<RDFNode> nodes = new ArrayList<RDFNode>();
        if (changeSegmentResource.getModel() == null) {
            return nodes;
        }
        // The values are read straight from the model, so the list comes back in whatever order
        // the model lists them; the iterator is closed in finally even if reading fails.
        final NodeIterator it = changeSegmentResource.getModel().listObjectsOfProperty(changeSegmentResource, ITRS_2_0_Vocabulary.CHANGE_PROPERTY);
        try {
            while (it.hasNext()) {
                nodes.add(it.next());
            }
        }
        finally {
            it.close();
        }
        return nodes;
    }

    @Override
    protected Resource getNextSegment(Resource currentSegmentResource) {
        // trs:previous leads to the older segment; null ends the walk, as it does for a resource
        // with no model.
        return (currentSegmentResource.getModel() == null) ? null : currentSegmentResource.getPropertyResourceValue(ITRS_2_0_Vocabulary.PREVIOUS_PROPERTY);
    }

    @Override
    protected ChangeLogEntry createChangeLogEntry(Resource changeResource) {
        // Expects a node that passed validateChangeEvent, since createEntry reads trs:order
        // without a null check.
        return createEntry(changeResource, ITRS_2_0_Vocabulary.CHANGED_PROPERTY, ITRS_2_0_Vocabulary.ORDER_PROPERTY);
    }

    // Rules shared with TRS_1_0, which differs only in its vocabulary.

    /**
     * The change log the TRS resource names; a TRS without one reads as an empty change log.
     */
    static Resource changeLogOf(Resource trsResource, Property changeLogProperty) {
        // When the property is absent, rdf:nil is looked up in the TRS model;
        // validateChangeLogSegment lets rdf:nil through, so an absent log reads as empty.
        final Resource changeLog = trsResource.getPropertyResourceValue(changeLogProperty);
        return (changeLog != null) ? changeLog : trsResource.getModel().getResource(RDF.nil.getURI());
    }

    /**
     * Checks trs:base before the change log, each reported through trs.throwInvalidTRSException
     * against the TRS URI.
     */
    static void validateTRS(AbstractTRS trs, Resource resource, Property baseProperty, Property changeLogProperty) throws InvalidTRSException {
        if (!resource.hasProperty(baseProperty)) {
            trs.throwInvalidTRSException(MessageFormat.format(Messages.getServerString("validators.missing.trs.base"), resource.getURI())); //$NON-NLS-1$
        }
        if (!resource.hasProperty(changeLogProperty)) {
            trs.throwInvalidTRSException(MessageFormat.format(Messages.getServerString("validators.missing.trs.changelog"), resource.getURI())); //$NON-NLS-1$
        }
    }

    /**
     * A null base is reported against the TRS URL, since it has no URI of its own; the else-if
     * keeps it from being dereferenced if throwInvalidTRSException comes back without throwing.
     */
    static void validateFirstBase(AbstractTRS trs, Resource base, Property cutoffEventProperty) throws InvalidTRSException {
        if (base == null) {
            trs.throwInvalidTRSException(MessageFormat.format(Messages.getServerString("validators.missing.base"), trs._trsUrl)); //$NON-NLS-1$
        }
        else if (!base.hasProperty(cutoffEventProperty)) {
            trs.throwInvalidTRSException(MessageFormat.format(Messages.getServerString("validators.missing.cutoffevent"), base.getURI())); //$NON-NLS-1$
        }
    }

    static void validateBasePage(AbstractTRS trs, Resource page) throws InvalidTRSException {
        // A page without a model has no fetched content; both a null page and such a page are
        // reported against the TRS URL.
        if (page == null || page.getModel() == null) {
            trs.throwInvalidTRSException(MessageFormat.format(Messages.getServerString("validators.missing.base"), trs._trsUrl)); //$NON-NLS-1$
        }
    }

    /**
     * Blank nodes, rdf:nil and model-less resources pass; e.g. a segment URI whose fetched
     * document has no statement with it as subject is reported.
     */
    static void validateChangeLogSegment(AbstractTRS trs, Resource segment) throws InvalidTRSException {
        // A segment fetched from its URI must be described in its document; rdf:nil is the empty log.
        if (segment.isURIResource() && !RDF.nil.getURI().equals(segment.getURI())
                && segment.getModel() != null && !segment.listProperties().hasNext()) {
            trs.throwInvalidTRSException(MessageFormat.format(Messages.getServerString("validators.missing.changelog.segment"), segment.getURI())); //$NON-NLS-1$
        }
    }

    /**
     * A change event needs a URI (its identifier), the changed resource, an integer order and a
     * creation, modification or deletion type.
     */
    static void validateChangeEvent(AbstractTRS trs, RDFNode node, Property changedProperty, Property orderProperty) throws InvalidTRSException {
        // Reported with toString since a blank node or literal has no URI; the return keeps
        // asResource from running on it if throwInvalidTRSException comes back without throwing.
        if (!node.isURIResource()) {
            trs.throwInvalidTRSException(MessageFormat.format(Messages.getServerString("validators.invalid.change.event"), node.toString())); //$NON-NLS-1$
            return;
        }
        final Resource change = node.asResource();
        final Resource changed = change.getPropertyResourceValue(changedProperty);
        final Statement order = change.getProperty(orderProperty);
        // The changed value must be a URI resource, the order a literal, and the rdf:types must
        // map to a kind in ChangeLogEntry.getKind; one failure makes the event invalid.
        boolean valid = changed != null && changed.isURIResource() && order != null && order.getObject().isLiteral()
                && ChangeLogEntry.getKind(JenaUtil.getRDFTypes(change)) != null;
        if (valid) {
            try {
                // The trimmed order must parse as an integer of any size: " 42 " and "-7" pass,
                // while "4.2" and "abc" fail.
                new BigInteger(order.getLiteral().getLexicalForm().trim());
            }
            catch (NumberFormatException e) {
                valid = false;
            }
        }
        if (!valid) {
            trs.throwInvalidTRSException(MessageFormat.format(Messages.getServerString("validators.invalid.change.event"), change.getURI())); //$NON-NLS-1$
        }
    }

    /**
     * The next base page: the ldp:nextPage of the page itself, else any ldp:nextPage in its
     * document (a Link header is added to the model that way); null on the last page.
     */
    static Resource nextBasePage(Resource basePage) {
        final Model model = basePage.getModel();
        // The page's own ldp:nextPage wins; otherwise the first URI-valued ldp:nextPage from any
        // subject in the document is used, blank nodes are skipped, and the loop stops at the
        // first hit.
        Resource next = basePage.getPropertyResourceValue(ILDPVocabulary.NEXT_PAGE_PROPERTY);
        if (next == null) {
            final NodeIterator it = model.listObjectsOfProperty(ILDPVocabulary.NEXT_PAGE_PROPERTY);
            try {
                while (it.hasNext() && next == null) {
                    final RDFNode node = it.next();
                    if (node.isURIResource()) {
                        next = node.asResource();
                    }
                }
            }
            finally {
                it.close();
            }
        }
        return next;
    }

    /**
     * The members of the base in this page's model, mapped to their jazz:etag (or null).
     */
    static Map<String, String> memberEtags(Model model, Resource base, Property memberProperty) {
        // LinkedHashMap keeps members in the order the model lists them; a repeated member URI
        // keeps its first position but takes the last etag read.
        final Map<String, String> members = new LinkedHashMap<String, String>();
        // With a base, only its own member statements count; without one, member statements of
        // every subject in the page count.
        final NodeIterator it = (base != null)
                ? model.listObjectsOfProperty(model.getResource(base.getURI()), memberProperty)
                : model.listObjectsOfProperty(memberProperty);
        try {
            while (it.hasNext()) {
                final RDFNode node = it.next();
                // Blank-node and literal members are skipped, as they have no URI to key on.
                if (node.isURIResource()) {
                    // inModel reads the etag from this page's model; a missing or non-literal etag
                    // maps to null.
                    final Statement etag = node.asResource().inModel(model).getProperty(IJazzVocabulary.ETAG_PROPERTY);
                    members.put(node.asResource().getURI(), (etag != null && etag.getObject().isLiteral()) ? etag.getString() : null);
                }
            }
        }
        finally {
            it.close();
        }
        return members;
    }

    /**
     * Builds the entry of a change event; an event with a trspatch:rdfPatch and an after etag
     * becomes a {@link ChangeLogPatch}.
     */
    static ChangeLogEntry createEntry(Resource change, Property changedProperty, Property orderProperty) {
        // Expects a node that passed validateChangeEvent; the order is trimmed as it was checked,
        // so " 42 " becomes "42".
        final Set<Resource> types = JenaUtil.getRDFTypes(change);
        final Resource changed = change.getPropertyResourceValue(changedProperty);
        final String order = change.getProperty(orderProperty).getLiteral().getLexicalForm().trim();
        final String afterEtag = literal(change, ITRS_2_0_Vocabulary.RDF_PATCH_AFTER_ETAG);
        final String patch = literal(change, ITRS_2_0_Vocabulary.RDF_PATCH);
        // A ChangeLogPatch needs both the patch and its after etag; e.g. a patch without an after
        // etag falls through to a plain entry, which keeps no patch text. The before etag and
        // created-from value may be null.
        if (patch != null && afterEtag != null) {
            return ChangeLogPatch.create(types, changed, order, change.getURI(), patch,
                    literal(change, ITRS_2_0_Vocabulary.RDF_PATCH_BEFORE_ETAG), afterEtag,
                    literal(change, ITRS_2_0_Vocabulary.RDF_PATCH_CREATED_FROM));
        }
        // afterEtag may be null here; the change's own URI is still kept as its identifier.
        return ChangeLogEntry.create(types, changed, order, change.getURI(), afterEtag);
    }

    /**
     * Gives a literal's lexical form or a URI resource's URI, so either form of a value reads as a
     * string; a missing value or a blank node gives null.
     */
    private static String literal(Resource resource, Property property) {
        final Statement statement = resource.getProperty(property);
        if (statement == null) {
            return null;
        }
        final RDFNode object = statement.getObject();
        if (object.isLiteral()) {
            return ((Literal) object).getLexicalForm();
        }
        return object.isURIResource() ? object.asResource().getURI() : null;
    }
}

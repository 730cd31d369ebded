/*
 * Reads a TRS 1.0 tracked resource set by filling the hooks AbstractTRS calls. These hooks
 * validate the TRS, its base pages, its change log segments and its change events. They also lead
 * from the TRS to its base, from one base page to the next, and from a segment to the older one.
 * Nearly every hook forwards to a static helper in TRS_2_0 with the 1.0 properties, so both
 * versions keep one set of rules. Only three things differ: members are rdfs:member values,
 * trs:changes is an RDF list, and the base is fetched without a next-page Link handler.
 */
package com.ibm.team.integration.lqe.lib.trsparser;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.team.integration.lqe.lib.httpclient.IResponseDelegate;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.trsparser.nls.Messages;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ITRS_1_0_Vocabulary;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;

/**
 * A TRS 1.0 tracked resource set (namespace http://jazz.net/ns/trs#). The base is a container
 * whose members are rdfs:member values, paged with ldp:nextPage; each change log segment lists
 * its changes as an RDF list (trs:changes) and links to the older segment with trs:previous.
 */
public class TRS_1_0 extends AbstractTRS {

    /**
     * Adds no state of its own; every argument goes to AbstractTRS, whose fetch, validation and
     * abort failures the throws clause passes on.
     */
    public TRS_1_0(String trsUrl, Resource trsResource, HttpClient httpClient, IHttpContextFactory httpContextFactory,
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
        // Uses the shared changeLogOf, so a TRS without trs:changeLog gets rdf:nil, which reads as
        // an empty log rather than a null one.
        return new ChangeLogHandle(TRS_2_0.changeLogOf(trsResource, ITRS_1_0_Vocabulary.CHANGELOG_PROPERTY), fetchStats);
    }

    @Override
    protected void validateTRS(Resource resource) throws InvalidTRSException {
        // The 1.0 TrackedResourceSet type is checked first; the shared check then looks for
        // trs:base and trs:changeLog.
        if (!resource.hasProperty(RDF.type, ITRS_1_0_Vocabulary.TRS_RESOURCE)) {
            throwInvalidTRSException(MessageFormat.format(Messages.getServerString("validators.missing.rdf.type.oslc.trs"), resource.getURI())); //$NON-NLS-1$
        }
        TRS_2_0.validateTRS(this, resource, ITRS_1_0_Vocabulary.BASE_PROPERTY, ITRS_1_0_Vocabulary.CHANGELOG_PROPERTY);
    }

    @Override
    protected void validateFirstBase(Resource resource) throws InvalidTRSException {
        // The first base page must exist and carry trs:cutoffEvent; a null page is reported
        // against the TRS URL.
        TRS_2_0.validateFirstBase(this, resource, ITRS_1_0_Vocabulary.CUTOFFEVENT_PROPERTY);
    }

    @Override
    protected void validateBasePage(Resource resource) throws InvalidTRSException {
        TRS_2_0.validateBasePage(this, resource);
    }

    /**
     * A segment's trs:changes must be an RDF list.
     */
    @Override
    protected void validateChangeLogSegment(Resource segmentResource) throws InvalidTRSException {
        // The shared check reports a URI segment whose document says nothing about it; rdf:nil and
        // blank nodes pass.
        TRS_2_0.validateChangeLogSegment(this, segmentResource);
        // A resource with no model cannot be asked for trs:changes, so there is nothing more to
        // check.
        if (segmentResource.getModel() == null) {
            return;
        }
        final Resource changes = segmentResource.getPropertyResourceValue(ITRS_1_0_Vocabulary.CHANGES_PROPERTY);
        // A missing trs:changes is allowed and gives an empty segment; only a value that is not a
        // well-formed RDF list is reported.
        if (changes != null && !changes.canAs(RDFList.class)) {
            throwInvalidTRSException(MessageFormat.format(Messages.getServerString("validators.missing.changelog.segment"), segmentResource.toString())); //$NON-NLS-1$
        }
    }

    @Override
    protected void validateChangeEvent(RDFNode changeNode) throws InvalidTRSException {
        TRS_2_0.validateChangeEvent(this, changeNode, ITRS_1_0_Vocabulary.CHANGED_PROPERTY, ITRS_1_0_Vocabulary.ORDER_PROPERTY);
    }

    @Override
    protected Resource getBaseResource(Resource trsResource, IRetryOnErrorAdvisor retryAdvisor, RunningStat fetchStats)
            throws TaskAbortedException, FetchException, InterruptedException, IOException {
        // Returns null when trs:base is absent or a blank node, since only a URI can be fetched.
        final Resource base = trsResource.getPropertyResourceValue(ITRS_1_0_Vocabulary.BASE_PROPERTY);
        if (base == null || base.getURI() == null) {
            return null;
        }
        // Unlike TRS_2_0, no next-page Link handler is passed, so only an ldp:nextPage in the
        // page's own document leads on.
        return getResource(base.getURI(), retryAdvisor, fetchStats);
    }

    @Override
    protected Resource getNextBasePage(Resource basePage) {
        return TRS_2_0.nextBasePage(basePage);
    }

    @Override
    protected Resource getCutoffEventResource(Resource baseResource) {
        return (baseResource == null) ? null : baseResource.getPropertyResourceValue(ITRS_1_0_Vocabulary.CUTOFFEVENT_PROPERTY);
    }

    @Override
    protected Set<String> getMemberSet(Model model, Resource fallbackBase) {
        // The set keeps member URIs in the order getMemberEtagMap found them and drops their
        // etags.
        return new LinkedHashSet<String>(getMemberEtagMap(model, fallbackBase).keySet());
    }

    @Override
    protected Map<String, String> getMemberEtagMap(Model model, Resource fallbackBase) {
        // Members are rdfs:member values; unlike 2.0 there is no ldp:hasMemberRelation override.
        return TRS_2_0.memberEtags(model, fallbackBase, RDFS.member);
    }

    @Override
    protected List<RDFNode> getChangeNodes(Resource changeSegmentResource) {
        final List<RDFNode> nodes = new ArrayList<RDFNode>();
        if (changeSegmentResource.getModel() == null) {
            return nodes;
        }
        // asJavaList keeps the list order, so change nodes come back as the segment lists them; a
        // missing or malformed list gives an empty result.
        final Resource changes = changeSegmentResource.getPropertyResourceValue(ITRS_1_0_Vocabulary.CHANGES_PROPERTY);
        if (changes != null && changes.canAs(RDFList.class)) {
            nodes.addAll(changes.as(RDFList.class).asJavaList());
        }
        return nodes;
    }

    @Override
    protected Resource getNextSegment(Resource currentSegmentResource) {
        // trs:previous leads to the older segment; null ends the walk, as it does for a resource
        // with no model.
        return (currentSegmentResource.getModel() == null) ? null : currentSegmentResource.getPropertyResourceValue(ITRS_1_0_Vocabulary.PREVIOUS_PROPERTY);
    }

    @Override
    protected ChangeLogEntry createChangeLogEntry(Resource changeResource) {
        // Expects a node that passed validateChangeEvent, since createEntry reads trs:order
        // without a null check.
        return TRS_2_0.createEntry(changeResource, ITRS_1_0_Vocabulary.CHANGED_PROPERTY, ITRS_1_0_Vocabulary.ORDER_PROPERTY);
    }
}

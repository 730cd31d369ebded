/*
 * Fetches an access context list over HTTP as an RDF model and converts it into an
 * AccessContextList. getAccessContextList first reads the list's tool type from the tool property
 * of the resource named by the list URL. It then builds one AccessContext for each contextId
 * statement in the model. Team area contexts are dropped unless the tool is CCM. Subclasses share
 * the HTTP client and can derive a per-context group name through getUserGroupName.
 */
package com.ibm.team.integration.lqe.lib.acsync.accesscontext;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.RDFModelResponseHandler;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Abstract base implementation of ISyncHelper.
 */
public abstract class AbstractSyncHelper implements ISyncHelper {
	/**
	 * RDF/XML and JSON-LD carry no q value, so they rank at the default 1.0. The Turtle types rank
	 * at 0.9 and N-Triples at 0.8.
	 */
	private static final String MODEL_ACCEPT_HEADER_VALUE = new StringBuilder()
			.append("application/rdf+xml, ")
			.append("text/turtle;q=0.9, ")
			.append("application/turtle;q=0.9, ")
			.append("application/x-turtle;q=0.9, ")
			.append("application/n-triples;q=0.8,")
			.append("application/ld+json").toString();

	protected final HttpClient httpClient;

	protected static String getUserGroupName(final AccessContext ac) {
		// For example, a context ID of abc yields acsync_abc.
		return String.format("acsync_%s", ac.getContextId());
	}

	public AbstractSyncHelper(final HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	protected AccessContextList getAccessContextList(
			final String aclUrl,
			final String trsUrl,
			final IHttpContextFactory httpContextFactory) throws IOException, ClientProtocolException {
		final HttpGet getAcl = new HttpGet(aclUrl);
		getAcl.setHeader("Accept", MODEL_ACCEPT_HEADER_VALUE);
		final Model aclModel = httpClient.execute(
				getAcl,
				new RDFModelResponseHandler(aclUrl),
				httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER));

		// Only the first tool value is examined. If it is absent or matches none of the known
		// tools, toolType stays null, and the CCM check below then treats the list as a non-CCM
		// tool.
		final NodeIterator toolNodes = aclModel.listObjectsOfProperty(
				aclModel.createResource(aclUrl),
				CLM_Acc.tool);
		AccessContextList.ToolType toolType = null;
		if (toolNodes.hasNext()) {
			final Resource type = toolNodes.next().asResource();
			if (CLM_Acc.Ccm.equals(type)) {
				toolType = AccessContextList.ToolType.CCM;
			} else if (CLM_Acc.Qm.equals(type)) {
				toolType = AccessContextList.ToolType.QM;
			} else if (CLM_Acc.Rm.equals(type)) {
				toolType = AccessContextList.ToolType.RM;
			} else if (CLM_Acc.Dm.equals(type)) {
				toolType = AccessContextList.ToolType.DM;
			} else if (CLM_Acc.Gc.equals(type)) {
				toolType = AccessContextList.ToolType.GC;
			}
		}
		toolNodes.close();

		final List<AccessContext> accessContexts = new ArrayList<>();
		// The null subject and object act as wildcards, so every statement with the contextId
		// property is matched whatever its subject.
		final StmtIterator contextIdStatements = aclModel.listStatements(
				null,
				CLM_Acc.contextId,
				(RDFNode) null);
		while (contextIdStatements.hasNext()) {
			final Statement st = contextIdStatements.next();
			final Resource acUriResource = st.getSubject();

			// For CCM, team area contexts are kept in the list of access contexts.
			// For all other tools, they are skipped.
			if (!AccessContextList.ToolType.CCM.equals(toolType) && acUriResource.hasProperty(RDF.type, CLM_Acc.TeamAreaContext)) {
				continue;
			}

			// The contextId object must be a literal, since it is read as a string.
			final String acContextId = st.getObject().asLiteral().getString();
			boolean isPublic = false;
			final NodeIterator isPublicNodes = aclModel.listObjectsOfProperty(
					acUriResource,
					CLM_Acc.isPublic);
			// Only the first isPublic value counts; a context without one stays non-public.
			if (isPublicNodes.hasNext() &&
					isPublicNodes.next().asLiteral().getBoolean()) {
				isPublic = true;
			}
			isPublicNodes.close();
			accessContexts.add(new AccessContext(acUriResource.getURI(), acContextId, isPublic));
		}

		return new AccessContextList(aclUrl, trsUrl, accessContexts, toolType);
	}
}

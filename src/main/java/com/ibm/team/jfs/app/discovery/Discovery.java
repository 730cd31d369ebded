/*
 * Reads a discovery document over HTTP and lists the services of a given RDF type. Setting the
 * group URI lets getHelperForAppGroup return a Helper bound to it. Each lookup sends a fresh GET
 * through one shared, lazily built client, parses the RDF/XML answer and wraps every matching
 * subject in a ServiceResource that reads properties from the parsed model.
 */
package com.ibm.team.jfs.app.discovery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.client.HttpClientBuilder;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;

/**
 * The discovery service the applications of this server's group use, and the helper that reads
 * it. The services of a type are the subjects of the discovery document (RDF) that have that
 * rdf:type.
 */
public final class Discovery {

	/**
	 * Volatile so that a URI set on one thread is seen by helper requests on any other thread.
	 */
	private static volatile String appGroupDiscoveryUri;
	/**
	 * Volatile is what lets the double-checked lock in client() publish a fully built client.
	 */
	private static volatile HttpClient client;

	private Discovery() {
	}

	public static void setDiscoveryServiceUriForAppGroup(String discoveryServiceUri) {
		appGroupDiscoveryUri = discoveryServiceUri;
	}

	/**
	 * @return the helper for the group's discovery service, or null if none has been set
	 */
	public static IDiscoveryHelper getHelperForAppGroup() {
		String uri = appGroupDiscoveryUri;
		return uri == null ? null : new Helper(uri);
	}

	/**
	 * The unlocked check skips the lock once the client exists; the second check, under the lock,
	 * stops two threads from each building a client.
	 */
	private static HttpClient client() {
		if (client == null) {
			synchronized (Discovery.class) {
				if (client == null) {
					client = HttpClientBuilder.buildOAuthProviderClient();
				}
			}
		}
		return client;
	}

	private static final class Helper implements IDiscoveryHelper {
		private final String discoveryUri;

		Helper(String discoveryUri) {
			this.discoveryUri = discoveryUri;
		}

		@Override
		public IServiceResource[] getServices(String serviceType, HttpContext context) throws IOException {
			HttpGet get = new HttpGet(discoveryUri);
			get.addHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			// The caller's context is passed through, so OAuth properties placed in it get the
			// request signed by the client's interceptors.
			HttpResponse response = client().execute(get, context);
			try {
				int status = response.getStatusLine().getStatusCode();
				// Any status other than 200, other 2xx codes included, raises JfsHttpException, an
				// IOException that carries that status.
				if (status != 200) {
					throw new JfsHttpException(status, "Discovery service " + discoveryUri + " answered " + response.getStatusLine()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				Model model = new RDFEntity(response.getEntity()).getModel();
				List<IServiceResource> services = new ArrayList<IServiceResource>();
				ResIterator subjects = model.listSubjectsWithProperty(RDF.type, model.createResource(serviceType));
				while (subjects.hasNext()) {
					services.add(new ServiceResource(subjects.next()));
				}
				return services.toArray(new IServiceResource[services.size()]);
			} finally {
				// Runs on success and on failure alike, so the pooled connection is always
				// released.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}

		@Override
		public IServiceResource getService(String serviceType, HttpContext context) throws IOException {
			IServiceResource[] services = getServices(serviceType, context);
			return services.length == 0 ? null : services[0];
		}
	}

	private static final class ServiceResource implements IServiceResource {
		private final Resource resource;

		ServiceResource(Resource resource) {
			this.resource = resource;
		}

		@Override
		public String getURI() {
			return resource.getURI();
		}

		@Override
		public IServiceResourceProperty getProperty(String propertyUri) {
			Statement statement = resource.getProperty(resource.getModel().createProperty(propertyUri));
			if (statement == null) {
				return null;
			}
			final RDFNode value = statement.getObject();
			return new IServiceResourceProperty() {
				@Override
				public boolean isLiteral() {
					return value.isLiteral();
				}

				@Override
				public String getLiteral() {
					return value.isLiteral() ? value.asLiteral().getLexicalForm() : null;
				}

				@Override
				public String getResourceURI() {
					// A blank-node value is neither a literal nor a URI resource, so both
					// getLiteral and this method return null for it.
					return value.isURIResource() ? value.asResource().getURI() : null;
				}
			};
		}
	}
}

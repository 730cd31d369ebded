package com.ibm.team.integration.lqe.lib.history;

import com.hp.hpl.jena.query.QueryCancelledException;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.ITdbQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;
import com.ibm.team.integration.lqe.lib.dataset.query.MissingQueryStringException;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryExchange;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryParseException;
import com.ibm.team.integration.lqe.lib.health.util.HealthMetricsConstants;
import com.ibm.team.integration.lqe.lib.history.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.service.ISynchronousDispatcher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A metric job that executes a sparql query on all enumerated data sources and saves the result as a metric.
 */
class HistoryEnumJob extends TdbHistoryMetricJob {

  private final Log log = LogFactory.getLog(HistoryEnumJob.class);

  /**
   * Query kind reported when the query does not return a result set.
   */
  private static final String SPARQL_SELECT = "SPARQL SELECT"; //$NON-NLS-1$

  private static final String VAR_ENUM_ACTUAL_URI = "enumActualUri"; //$NON-NLS-1$
  private static final String VAR_ENUM_LABEL = "enumName"; //$NON-NLS-1$
  private static final String VAR_ENUM_PARENT = "enumParent"; //$NON-NLS-1$
  private static final String VAR_ENUM_STABLE_URI = "enumStableUri"; //$NON-NLS-1$
  private static final String VAR_ENUM_QUALIFIER = "qualifier"; //$NON-NLS-1$

  /**
   * Access context variable name.
   */
  private static final String VAR_ACCESS_CONTEXT = "ac"; //$NON-NLS-1$


  private static final Resource RESOURCE_ENUM_DETAIL_TYPE  = ResourceFactory.createResource("http://jazz.net/ns/lqe/metric#EnumerationDetails"); //$NON-NLS-1$
  private static final Property PROPERTY_SKOS_BROADER = ResourceFactory.createProperty("http://www.w3.org/2004/02/skos/core#broader"); //$NON-NLS-1$
  private static final Property PROPERTY_ACCESS_CONTEXT = ResourceFactory.createProperty("http://open-services.net/ns/core/acc#accessContext"); //$NON-NLS-1$


  /**
   * Constructor.
   * @param advisor
   * @param configId
   * @param executionConfig
   * @param globalConfigId
   */
  HistoryEnumJob(IHistoryAdvisor advisor, String configId,
      IHistoryMetricExecutionConfig executionConfig, String globalConfigId) {
    super(advisor, configId, executionConfig, globalConfigId);
  }

  @Override
  protected HistoryJobHealthMetric runMetric(IHistoryMetricConfig config,
      ITdbQueryProvider qp, ISynchronousDispatcher<HistoryMetric> dispatcher,
      QueryExchange exchange, String globalConfig, String dateString) {
    try {
      // execute query
      qp.execute(exchange);

      // check that a result set was returned
      if (!exchange.isResultSet()) {
        return error(MessageFormat.format(
            Messages.getServerString("HistoryJob.err.model"), //$NON-NLS-1$ 
            config.getName(), SPARQL_SELECT), false, null);
      }


      // we construct a model per AC (which effectively is a model for Asset Type) and send that to the dispatcher
      Map<String, Model> modelsByAC = new HashMap<String, Model>();

      // get the result metadata
      ResultSet rs = exchange.getResultSet();


      // iterate through the results
      while (rs.hasNext()) {
        // A failure on one row is logged and the row skipped, so one bad row does not fail the
        // job. An unbound access context makes getURI throw and lands here.
        try {
          QuerySolution qs = rs.next();

          // AC
          Resource accessContext = getResultResource(qs, VAR_ACCESS_CONTEXT);

          // Rows with the same access context share one graph URI and one model.
          String graphUri = getGraphUri(config, accessContext.getURI());

          // get model for AC
          Model model = modelsByAC.get(graphUri);
          // The graph metadata triples are added only once, when the model for that graph is first
          // created.
          if (model == null) {
            model = ModelFactory.createDefaultModel();
            modelsByAC.put(graphUri, model);

            // set metadata
            Resource graphResource = model.createResource(graphUri);
            model.add(graphResource, PROPERTY_ACCESS_CONTEXT, accessContext);
            model.add(graphResource, RDF.type, RESOURCE_ENUM_DETAIL_TYPE);
          }

          // This is null when enumActualUri is unbound or bound to a literal.
          Resource enumActualUriRes = getResultResource(qs, VAR_ENUM_ACTUAL_URI);

          if (qs.contains(VAR_ENUM_LABEL)) {
            RDFNode enumName = qs.get(VAR_ENUM_LABEL);
            // asLiteral throws if the name is bound to a resource. The row is then logged by the
            // catch below, and triples already added for it stay in the model.
            model.add(enumActualUriRes, DCTerms.title, enumName.asLiteral().getString());  
          }

          if (qs.contains(VAR_ENUM_QUALIFIER)) {
            model.add(enumActualUriRes, DCTerms.subject, getResultResource(qs, VAR_ENUM_QUALIFIER));  
          }

          if (qs.contains(VAR_ENUM_PARENT)) {
            model.add(enumActualUriRes, PROPERTY_SKOS_BROADER, getResultResource(qs, VAR_ENUM_PARENT));  
          }

          if (qs.contains(VAR_ENUM_STABLE_URI)) {
            model.add(enumActualUriRes, OWL.sameAs, getResultResource(qs, VAR_ENUM_STABLE_URI));
          }

        }
        catch (Exception e) {
          log.error(MessageFormat.format(Messages.getServerString("HistoryEnumJob.error"), config.getId()), e);
        }
      }

      // done constructing
      endTime = System.currentTimeMillis();

      // now submit all models to dispatcher
      for (Map.Entry<String, Model> output : modelsByAC.entrySet()) {
        // trace model if we are debugging
        traceModel("Constructed Model", output.getValue());

        // create configuration object
        HistoryMetric metric = new HistoryMetric(output.getKey(), output.getValue(), config, executionConfig);

        // push returns the destinations that failed. The first model with any failure ends the
        // job, and the models after it are not pushed.
        List<String> failedDestinations = dispatcher.push(metric);
        if (!failedDestinations.isEmpty()) {
          String name;
          name = executionConfig.getStoragePartition();

          // Only storage failures are reported with retry set. Query failures below report no
          // retry.
          return error(MessageFormat.format(
              Messages.getServerString("TdbHistoryDispatcher.err.save"), config.getName(), name), true, null); //$NON-NLS-1$
        }
      }
    } catch (MissingQueryStringException e) {
      return error(MessageFormat.format(
          Messages.getServerString("HistoryJob.err.miss"), config.getName(), "SELECT"), false, e); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (QueryParseException e) {
      return error(MessageFormat.format(
          Messages.getServerString("HistoryJob.err.parse"), config.getName(), "SELECT"), false, e); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (QueryCancelledException e) {
      return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.timeout"), config.getName()), false, e);
    } catch (QueryProviderException e) {
      // A cancellation wrapped by the query provider is still reported as a timeout.
      if (e.getCause() instanceof QueryCancelledException) {
        return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.timeout"), config.getName()), false, e);
      } else {
        return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.exe"), config.getName()), false, e);
      }
    } catch (DatasetProviderException e) {
      return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.exe"), config.getName()), false, e);
    } finally {
      // The exchange is closed on every path, including the early error returns.
      exchange.close();
    }

    // if we got here, then everything must be ok
    // create health metric
    if (!warnings.isEmpty()) {
      // Warnings collected during the run are joined with single spaces into the status details.
      return new HistoryJobHealthMetric(configId, globalConfig, HealthMetricsConstants.STATUS_WARNINGS, 
          startTime, endTime, 
          Messages.getServerString("HistoryJob.warn"), StringUtils.join(warnings, " "), false, null, dateString);
    } else {
      return new HistoryJobHealthMetric(configId, globalConfig, HealthMetricsConstants.STATUS_SUCCESS, startTime, endTime, null, null, false, null, dateString);
    }
  }
  
  /**
   * Generate a graph URI given an access context URI.
   * @param config
   * @param assetTypeUri
   * @return the history root URL, followed by the config ID and the encoded access context URI
   */
  private String getGraphUri(IHistoryMetricConfig config, String assetTypeUri) {
    try {
      return new StringBuilder(String.valueOf(advisor.getHistoryRootUrl())).append(config.getId()).append('/').append(URLEncoder.encode(assetTypeUri, 
          "UTF-8")).toString(); //$NON-NLS-1$
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported by Java, so this is not expected to run.
      throw new RuntimeException(e);
    }
  }

  
  /**
   * Get a variable of a query solution as a resource.
   * @param qs
   * @param key
   * @return the bound resource, or null if the variable is unbound or not a resource
   */
  private static Resource getResultResource(QuerySolution qs, String key) {
    // Returns null both for an unbound variable and for a literal value.
    if (qs.contains(key)) {
      RDFNode rdfNode = qs.get(key);
      if (rdfNode.isResource()) {
        return rdfNode.asResource();
      }
    }
    return null;
  }
}

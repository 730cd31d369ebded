package com.ibm.team.jis.lqe.web;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.ITdbQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryExchange;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Utility methods for getting information about the LQE Global Configurations
 */
public class GlobalConfigUtil {

    /** logger */
    private static final Log logger = LogFactory.getLog(GlobalConfigUtil.class);

    /** SPARQL query to get all of the project area and domain information for all project areas */
    private static final String PROJECT_AREA_QUERY = "PREFIX oslc: <http://open-services.net/ns/core#>\n\n" 
            + "SELECT DISTINCT ?project ?title ?domain where {\n" 
            + "\t?project a <http://jazz.net/ns/process#ProjectArea>.\n"
            + "\t?project <http://purl.org/dc/terms/title> ?title.\n" 
            + "\tOPTIONAL {\n" 
            + "\t\t?project oslc:serviceProvider ?serviceProvider.\n"
            + "\t\t?serviceProvider oslc:service ?service.\n" 
            + "\t\t?service oslc:domain ?domain.\n" 
            + "\t}\n" 
            + "} ORDER BY ?title ?project";

    /** SPARQL template to lookup the basic titles of a set of GCs */
    private static final String CONFIG_TITLE_QUERY = 
            "SELECT ?url ?title WHERE {\n"
            + "\t?url a <http://open-services.net/ns/config#Configuration>.\n"
            + "\t%s\n"
            + "\tOPTIONAL { ?url <http://purl.org/dc/terms/title> ?title.}\n"
            + "}";

    /** URI of known LQE domains */
    private static final String[] KNOWN_DOMAINS = new String[] {
            "http://open-services.net/ns/cm#",
            "http://open-services.net/ns/qm#",
            "http://open-services.net/ns/rm#",
            "http://open-services.net/ns/config#" 
    };

    /** Indicator of an unknown domain */
    private static final String UNKNOWN_DOMAIN = "unknown";

    /**
     * Get the global configurations in a JSON format.
     * @param dataset the index dataset provider to get the GC data from
     * @return the global configurations
     * @throws JSONException 
     */
    public static JSONArray getGlobalConfigs(IDatasetProvider dataset) throws JSONException {
        // A null dataset passes a null provider on, which the overload below turns into an empty
        // array.
        return getGlobalConfigs(dataset == null ? null : dataset.getConfigurationDataProvider());
    }

    /**
     * Helper method for providing a listing of all configuration names found in the store.
     */
    public static JSONArray getPgsGlobalConfigs(ServletContext sc) throws JSONException {
        // The context attribute may be absent, which yields an empty array. An attribute of any
        // other type throws ClassCastException.
        return getGlobalConfigs((IConfigurationsProvider) sc.getAttribute("lqe.pgs.selections"));
    }

    /**
     * Helper for getGlobalConfigs
     */
    public static JSONArray getGlobalConfigs(IConfigurationsProvider helper) throws JSONException {
        JSONArray json = new JSONArray();
        if (helper != null) {
            // Starts as an empty map so that a failed lookup still produces an empty array rather
            // than an error.
            Map<String, String> lines = Collections.emptyMap();
            try {
                lines = helper.getCache().getConfigurationNames();
            } catch (Throwable e) {
                // Don't let a missing configurationData prevent the web form from working correctly.
                logger.warn(Messages.getServerString("GlobalConfigUtil.errorQueryingConfigs"), e.getCause());
            }
            // Each entry maps a configuration key to its display name. The key goes out as "value"
            // and the name as "name".
            List<JSONObject> ordered = new ArrayList<JSONObject>(lines.size());
            for (Map.Entry<String, String> e : lines.entrySet()) {
                JSONObject gc = new JSONObject();
                gc.put("value", e.getKey());
                gc.put("name", e.getValue());
                ordered.add(gc);
            }
            // Sorted by display name so the output order doesn't depend on the map's iteration
            // order. A missing name sorts as "". The comparison is case-sensitive
            // String.compareTo. Collections.sort is stable, so equal names keep the map's order.
            Collections.sort(ordered, new Comparator<JSONObject>() {
                public int compare(JSONObject o1, JSONObject o2) {
                    return o1.optString("name", "").compareTo(o2.optString("name", ""));
                }
            });
            for (JSONObject j : ordered) {
                json.add(j);
            }
        }
        return json;
    }

    /**
     * Helper method for providing a listing of all GC found in the (TDB) store.
     * <p>
     * Returns the global configurations in a JSON format.
     * @param sc the servlet context holding the configuration data provider
     * @return the global configurations
     * @throws JSONException 
     */
    public static JSONArray getTdbGlobalConfigs(ServletContext sc) throws JSONException {
        return getGlobalConfigs((IConfigurationsProvider) sc.getAttribute("lqe.configurationDataProvider"));
    }

    public static JSONArray getPartitions(ServletContext sc) throws JSONException {
        JSONArray json = new JSONArray();
        @SuppressWarnings("unchecked")
        Map<String, IDatasetProvider> datasetProviders = (Map<String, IDatasetProvider>) sc
                .getAttribute("lqe.indexDatasetProviders");
        if (datasetProviders != null) {
            // Partition names come out in the provider map's key order. With no providers
            // registered, the result is an empty array.
            json.addAll(datasetProviders.keySet());
        }
        return json;
    }
    
    /**
     * Lookup GC title metadata
     * @param dataset
     * @param configUrls
     * @return 
     */
    public static JSONArray getConfigurationTitles(IDatasetProvider dataset, Collection<String> configUrls) {
        JSONArray configs = new JSONArray();

        // A null or empty collection returns an empty array without querying anything.
        if (configUrls != null && !configUrls.isEmpty()) {
            if (dataset != null && 
                    dataset instanceof ITdbQueryProvider) {

                ITdbQueryProvider qp = (ITdbQueryProvider)dataset;
                // This is null when no URL survives filtering. In that case the method returns an
                // empty array at once, and the URL-only fallback further down is not reached.
                String query = computeTitleQuery(configUrls);

                // No configs to lookup.
                if (query == null) {
                    return configs;
                }

                if (logger.isTraceEnabled()) {
                    logger.trace(new StringBuilder("Title lookup query: ").append(query).toString());
                }

                QueryExchange qe = qp.createQueryExchange();
                qe.setQueryString(query);
                // The query runs as the internal user, not as the requesting user.
                qe.setUser(DatasetConstants.INTERNAL_USER);
                try {
                    qp.execute(qe);

                    ResultSet rs = qe.getResultSet();
                    while (rs.hasNext()) {
                        QuerySolution sol = rs.next();
                        // ?url is always bound because the query pattern requires it. ?title is
                        // OPTIONAL, so titleLit may be null.
                        String url = sol.getResource("url").getURI();    

                        Literal titleLit = sol.getLiteral("title");
                        String title = null;
                        if (titleLit != null) {
                            title = titleLit.getString();                            
                        }

                        try {
                            JSONObject configJson = new JSONObject();
                            configJson.put("url", url);
                            if (title != null) {
                                // Only the title is HTML-escaped, e.g. "A & B" becomes "A &amp;
                                // B". The URL is stored as returned.
                                configJson.put("title", StringEscapeUtils.escapeHtml4(title));
                            }
                            configs.add(configJson);
                        }
                        catch(JSONException e) {
                            // If we have an error generating the stuff then add at least the URL to the
                            // list we send back
                            logger.error(MessageFormat.format(Messages.getServerString("GlobalConfigUtil.titleLookupError"), new Object[] {url}), e); //$NON-NLS-1$
                            try {
                                JSONObject configJson = new JSONObject();
                                configJson.put("url", url);
                                configs.add(configJson);
                            }
                            catch(JSONException e2) {
                                // this better not happen or we are hosed
                                logger.debug("", e2); //$NON-NLS-1$
                            }
                        }
                    }
                }

                catch (DatasetProviderException e) {
                    logger.error(Messages.getServerString("GlobalConfigUtil.titleQueryError"), e);
                }
                finally {
                    // Closed on every path, including after a query error or a partially read
                    // result set.
                    qe.close();
                }
            }
            else {
                // We don't have a dataset provider of the right type for use to query to get our title
                if (logger.isDebugEnabled()) {
                    logger.debug("No TDB dataset provider found to lookup configuration titles."); //$NON-NLS-1$
                }
            }

            // If we have no results at all, create a list of URLs with no titles for use
            if (configs.isEmpty()) {
                for (String url : configUrls) {
                    try {
                        JSONObject configJson = new JSONObject();
                        configJson.put("url", url);
                        configs.add(configJson);
                    }
                    catch(JSONException e) {
                        // A failure to add them to the JSON object? Byte the hand that feeds...
                        logger.debug("", e); //$NON-NLS-1$
                    }
                }
            }    
        }

        return configs;
    }

    /**
     * Query TDB directly for all project areas and their associated domain information (if there is any)
     * 
     * @param dataset
     * @return
     */
    public static JSONObject getProjectAreas(IDatasetProvider dataset) {
        JSONObject projects = new JSONObject();
        try {
            // Every known domain and the unknown bucket get an array up front, so callers always
            // see all five keys, even with no results or a non-TDB provider. The keys are escaped,
            // but escapeHtml4 leaves these URIs unchanged (they have no &, <, > or "). That is why
            // the lookups below by the raw domain URI find them.
            for (int i = 0; i < KNOWN_DOMAINS.length; i++) {
                projects.put(StringEscapeUtils.escapeHtml4(KNOWN_DOMAINS[i]), new JSONArray());
            }
            JSONArray unknownDomainArray = new JSONArray();
            projects.put(UNKNOWN_DOMAIN, unknownDomainArray);
            if (dataset instanceof ITdbQueryProvider) {
                ITdbQueryProvider qp = (ITdbQueryProvider) dataset;
                QueryExchange qe = qp.createQueryExchange();
                qe.setQueryString(PROJECT_AREA_QUERY);
                qe.setUser(DatasetConstants.INTERNAL_USER);
                try {
                    qp.execute(qe);
                    ResultSet rs = qe.getResultSet();
                    // ORDER BY ?title ?project keeps a project's rows adjacent. lastProject and
                    // knownType carry per-project state from one row to the next.
                    String lastProject = null;
                    boolean knownType = false;
                    while (rs.hasNext()) {
                        QuerySolution sol = rs.next();
                        String url = sol.getResource("project").getURI();
                        // ?title is required by the query, so getLiteral never returns null here.
                        String title = sol.getLiteral("title").getString();
                        Resource domainResource = sol.getResource("domain");
                        JSONObject project = new JSONObject();
                        project.put("url", StringEscapeUtils.escapeHtml4(url));
                        project.put("title", StringEscapeUtils.escapeHtml4(title));
                        // An unbound ?domain means the OPTIONAL block matched nothing for this
                        // project, so this is its only row. knownType is left as is because no
                        // further row of this project follows.
                        if (domainResource == null) {
                            // Unknown domain. Lets just show the project area by default
                            lastProject = url;
                            unknownDomainArray.add(project);
                            continue;
                        }
                        String domain = domainResource.getURI();
                        // On a project's first domain row, the project goes into the first known
                        // domain that equals this row's domain. Otherwise it goes into the unknown
                        // bucket, where a later row may still move it.
                        if (lastProject == null || !lastProject.equals(url)) {
                            // Hit new project
                            lastProject = url;
                            knownType = false;
                            for (int i = 0; !knownType && i < KNOWN_DOMAINS.length; i++) {
                                if (KNOWN_DOMAINS[i].equals(domain)) {
                                    // Project matched one of the specified known domains
                                    projects.getJSONArray(domain).add(project);
                                    knownType = true;
                                }
                            }
                            if (!knownType) {
                                unknownDomainArray.add(project);
                            }
                        } else if(!knownType) {
                            // same project, so lets see if they match multiple known domains, look in
                            // order of domain priority
                            for (int i = 0; i < KNOWN_DOMAINS.length; i++) {
                                if (KNOWN_DOMAINS[i].equals(domain)) {
                                    // move the project from the unknown list to the matched domain
                                    projects.getJSONArray(KNOWN_DOMAINS[i]).add(project);
                                    knownType = true;
                                    // The removed element is this same project's entry, added on
                                    // its first row. Nothing else is appended between rows of one
                                    // project.
                                    unknownDomainArray.remove(unknownDomainArray.size() - 1);
                                    break;
                                }
                            }
                        }
                    }
                } catch (DatasetProviderException e) {
                    logger.error(Messages.getServerString("GlobalConfigUtil.projectLookupError"), e);
                } finally {
                    qe.close();
                }
            }
        }
        catch(JSONException e) {
            // shouldn't ever happen. This better not be because we are hosed
            logger.error(Messages.getServerString("GlobalConfigUtil.projectLookupError"), e);
        }
        // After a JSONException, whatever was built up to that point is returned.
        return projects;
    }

    /**
     * Helper method to compute a FILTER SPARQL query used by GC title lookup method.
     * 
     * @param configUrls
     * @return
     */
    private static String computeTitleQuery(Collection<String> configUrls) {        
        boolean firstConfig = true;
        // Builds a disjunction, e.g. for [A, no-configuration, B] this gives
        // "FILTER(?url=<A>||?url=<B>)". A null element throws NullPointerException at equals.
        StringBuilder sb = new StringBuilder(500).append("FILTER(");

        // Skip the NO_GC URL and URLs that cannot be written as a SPARQL IRI
        for (String url : configUrls) {
            if (!url.equals("http://jazz.net/ns/lqe/metrics/gensym/no-configuration") && isSafeIri(url)) {
                if (firstConfig) {
                    sb.append("?url=<").append(url).append(">");
                    firstConfig = false;
                } 
                else {
                    sb.append("||?url=<").append(url).append(">");
                }
            }
        }
            
        // Return null if the collection of configs only contained the NO_GC URL
        if (firstConfig) {
            if (logger.isDebugEnabled()) {
                logger.debug("Only the NO_GC url was found. No title lookup required");
            }
            return null;
        }
        
        // NO_GC was not the only GC found. Complete the FILTER expression and
        // compute the final SPARQL query
        sb.append(")");
        // URLs go in as the format argument, not the pattern, so a '%' inside a URL is not read as
        // a format specifier.
        return String.format(CONFIG_TITLE_QUERY, sb.toString());
    }

    /**
     * Checks that the URL contains no characters that are forbidden inside a SPARQL IRI reference.
     */
    private static boolean isSafeIri(String url) {
        // Rejects spaces, control characters and the listed delimiters. Any of them would end or
        // break the <...> IRI written into the query text.
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c <= ' ' || "<>\"{}|^`\\".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Serves health metrics from the metrics key-value store as an Atom feed, or as an activity stream
 * when the servlet path is activity-stream; subclasses choose the metric types shown, the type
 * passed to the store and the lookback window. doGet checks the Accept header, reads filter and
 * paging parameters, loads the metrics map through the synchronized, time-limited cache in
 * getMetrics, sorts its keys newest first with _keyComparator, and turns each usable metric into
 * an entry through a formatter from HealthMetricFormatterFactory. Entries are counted only after
 * the type, data source and status filters pass, so one running count drives the page window, the
 * total and the first, previous, next and last links. Metrics are read only for admin principals,
 * and everyone else gets a feed with no entries. Timestamps, data source, labels, node and order
 * all come from parameters encoded in each storage key, not from the stored JSON.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.IHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ChangeLogTaskHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.DeletionTaskHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.InitialIndexHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ReIndexHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.integration.lqe.lib.utils.XmlUtil;
import com.ibm.team.jis.lqe.auth.inbound.AuthConfigHelper;
import com.ibm.team.jis.lqe.backup.BackupTaskHealthMetricsFormatter;
import com.ibm.team.jis.lqe.backup.RestoreTaskHealthMetricsFormatter;
import com.ibm.team.jis.lqe.dataset.tdb.DiagnosticHealthMetricFormatter;
import com.ibm.team.jis.lqe.health.metrics.AllHealthMetricsKVReader;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricFormatterFactory;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsKV;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Conneg;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.Principal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class FeedServlet extends AbstractServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Prefix of the category scheme URIs; the event type, severity and data-source schemes below
     * each extend it with event/.
     */
    protected static final String LQE_SCHEME_NS = "x-lqe:feed/";

    protected static final String EVENT_SCHEME_NS = LQE_SCHEME_NS + "event/";

    protected static final String EVENT_TYPE_SCHEME = EVENT_SCHEME_NS + "type";

    protected static final String EVENT_SEVERITY_SCHEME = EVENT_SCHEME_NS + "severity";

    protected static final String EVENT_DATASOURCE_SCHEME = EVENT_SCHEME_NS + "datasource";

    protected static final String ACTIVITY_JAZZ_NS = "http://jazz.net/ns/wui/";

    protected static final String ACTIVITY_NS = "http://activitystrea.ms/spec/1.0/";

    protected static final String ACTIVITY_REGISTRY_NS = "http://activitystrea.ms/schema/1.0/";

    /**
     * Local names of activity-stream elements; actor, title, display name and avatar link are
     * created without a namespace, while verb, object and the object's object-type child are
     * created in ACTIVITY_NS.
     */
    protected static final String ACTIVITY_VERB = "verb";

    protected static final String ACTIVITY_TITLE = "title";

    protected static final String ACTIVITY_OBJECT = "object";

    protected static final String ACTIVITY_OBJECT_TYPE = "object-type";

    protected static final String ACTIVITY_TARGET = "target";

    protected static final String ACTIVITY_ACTOR = "author";

    protected static final String ACTIVITY_CONTENT = "content";

    protected static final String ACTIVITY_LINK = "link";

    protected static final String ACTIVITY_DISPLAY_NAME = "name";

    /**
     * Verb URIs in the activity registry namespace; doGet writes ACTIVITY_VERB_SEND directly, and
     * for data-source entries it builds the verb from this namespace plus the lower-cased metric
     * type text instead.
     */
    protected static final String ACTIVITY_VERB_ADD = ACTIVITY_REGISTRY_NS + "add";

    protected static final String ACTIVITY_VERB_REMOVE = ACTIVITY_REGISTRY_NS + "remove";

    protected static final String ACTIVITY_VERB_UPDATE = ACTIVITY_REGISTRY_NS + "update";

    protected static final String ACTIVITY_VERB_REINDEX = ACTIVITY_REGISTRY_NS + "reindex";

    protected static final String ACTIVITY_VERB_SEND = ACTIVITY_REGISTRY_NS + "send";

    protected static final String ACTIVITY_OBJECT_TYPE_ALERT = ACTIVITY_REGISTRY_NS + "alert";

    protected static final String ACTIVITY_OBJECT_TYPE_APPLICATION = ACTIVITY_REGISTRY_NS + "application";

    protected static final String ACTIVITY_OBJECT_TYPE_DATASOURCE = "http://jazz.net/ns/lqe#data-source";

    /**
     * Namespace of the feed root; many child elements are created with plain createElement and so
     * carry no namespace of their own in the DOM.
     */
    protected static final String ATOM_NS = "http://www.w3.org/2005/Atom";

    protected static final String ATOM_FEED = "feed";

    protected static final String ATOM_ID = "id";

    protected static final String ATOM_TITLE = "title";

    protected static final String ATOM_UPDATED = "updated";

    protected static final String ATOM_LINK = "link";

    protected static final String ATOM_HREF = "href";

    protected static final String ATOM_TYPE = "type";

    protected static final String ATOM_TYPE_HTML = "text/html";

    protected static final String ATOM_REL = "rel";

    protected static final String ATOM_SELF = "self";

    protected static final String ATOM_NEXT = "next";

    protected static final String ATOM_PREVIOUS = "previous";

    protected static final String ATOM_FIRST = "first";

    protected static final String ATOM_LAST = "last";

    protected static final String ATOM_AUTHOR = "author";

    protected static final String ATOM_NAME = "name";

    protected static final String ATOM_ENTRY = "entry";

    protected static final String ATOM_SUMMARY = "summary";

    protected static final String ATOM_CATEGORY = "category";

    protected static final String ATOM_SCHEME = "scheme";

    protected static final String ATOM_TERM = "term";

    protected static final String ATOM_LABEL = "label";

    protected static final String ATOM_CONTENT = "content";

    /**
     * Non-Atom element holding the count of entries that passed every filter across all pages, not
     * just those written on the current page.
     */
    protected static final String ATOM_TOTAL = "total";

    protected static final String NODE = "node";

    protected static final String ATOM_PUBLISHED = "published";

    /**
     * Time in milliseconds of the last load for each node key; static, so it is shared by every
     * FeedServlet instance and subclass, unlike metricsCache.
     */
    protected static Map<String, Long> since = new ConcurrentHashMap<String, Long>();

    /**
     * Per-instance cache of loaded metrics keyed by node id, or by % when no node is requested;
     * entries expire after 60 seconds as tracked in since, and resetCache drops them all.
     */
    protected Map<String, LinkedHashMap<String, Object>> metricsCache = new ConcurrentHashMap<String, LinkedHashMap<String, Object>>();

    /**
     * Types allowed into the feed; metrics of other types are skipped before entry_index is
     * incremented, so they affect neither paging nor the total.
     */
    protected abstract Set<HealthMetricType> getEnabledMetrics();

    /**
     * Passed as the first argument to IHealthMetricsKV.getMetrics when the cache is refilled; the
     * default is null.
     */
    protected String getType() {
        return null;
    }

    /**
     * Lookback window in days for getMetrics; with the default 3 the cutoff is the current time
     * moved back three calendar days.
     */
    protected int getNumDays() {
        return 3;
    }

    /**
     * Sorts storage keys newest first: by the timestamp parameter descending, then by the order
     * parameter descending when timestamps match. Null keys, and keys missing the compared
     * parameter, sort after the rest. For example timestamps 2000 and 1000 put 2000 first, and two
     * keys at 2000 with order 5 and 3 put 5 first.
     */
    protected final Comparator<String> _keyComparator = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            if (a == null && b == null)
                return 0;
            if (a == null || b == null)
                return a == null ? 1 : -1;

            String aTs = StorageKeyFactory.getParamFromKey(a, "timestamp");
            String bTs = StorageKeyFactory.getParamFromKey(b, "timestamp");
            if (aTs == null && bTs == null)
                return 0;
            if (aTs == null || bTs == null)
                return aTs == null ? 1 : -1;

            if (aTs.equals(bTs)) {
                String aOrd = StorageKeyFactory.getParamFromKey(a, "order");
                String bOrd = StorageKeyFactory.getParamFromKey(b, "order");
                if (aOrd == null && bOrd == null)
                    return 0;
                if (aOrd == null || bOrd == null)
                    return aOrd == null ? 1 : -1;

                // Negating compareTo reverses the natural order; a non-numeric value raises
                // NumberFormatException out of Collections.sort, which doGet answers as a bad
                // request.
                return (-1 * Long.valueOf(aOrd).compareTo(Long.valueOf(bOrd)));
            }

            return (-1 * Long.valueOf(aTs).compareTo(Long.valueOf(bTs)));
        }
    };

    /**
     * One factory per servlet instance, reused by concurrent requests; secure processing is set on
     * it at the start of every document build in doGet.
     */
    protected final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    /**
     * Builds and writes the whole feed for one GET. Order matters: content negotiation and
     * parameter parsing happen before any output, the keys are sorted before the feed's updated
     * element is taken from the first one, and the paging links are added only after the entry
     * loop has counted every matching metric.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // Stores are looked up from the servlet context; the config reader is used only to
            // turn node ids into display names.
            ServletContext sc = getServletContext();
            String nodeId = request.getParameter("nodeId");
            IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
            IKeyValueStore<MetricsStoreId> lqeMetricsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
            IHealthMetricsKV metricskv;
            // Without nodeId the metrics of every node are read; with it only that node's.
            if (nodeId == null) {
                metricskv = new AllHealthMetricsKVReader(lqeMetricsStore);

            } else {
                metricskv = new HealthMetricsKV(nodeId, lqeMetricsStore);
            }
            // % becomes the cache key for the all-nodes case, so getMetrics always keys by a
            // non-null string.
            if (nodeId == null) {
                nodeId = "%";
            }

            try {
                // The matched media range only decides whether the request is acceptable; the body
                // is always written as application/atom+xml.
                MediaRange[] accepts = MediaRange.parse(HttpParseUtil.getHeaderValue("Accept", request));
                // A missing or empty Accept header is treated as accepting anything.
                if (accepts == null || accepts.length == 0) {
                    accepts = MediaRange.parse("*/*");
                }

                MediaRange[] offers = MediaRange.parse(Conneg.feedOutputTypes);
                MediaRange match = MediaRange.match(accepts, offers);
                // No overlap between what the client accepts and Conneg.feedOutputTypes means 406;
                // a failure parsing the header takes the same path in the catch below.
                if (match == null) {
                    HttpErrorWriter.notAcceptable(request, response, "");
                    return;
                }
            } catch (Exception e) {
                HttpErrorWriter.notAcceptable(request, response, "");
                return;
            }

            // get params and defaults
            String pDatasource = request.getParameter("datasource");
            String paramStatus = request.getParameter("status");
            String pLimit = request.getParameter("limit");
            String pCount = request.getParameter("count");
            String pOffset = request.getParameter("offset");

            // Any value, even an empty one, clears this instance's cache for all nodes before the
            // load below.
            if (request.getParameter("nocache") != null)
                resetCache();

            // limit takes precedence over count, and both default to 20. A non-integer value
            // throws NumberFormatException, which the outer handler turns into a 400 JSON error
            // rather than a feed.
            int limit = pLimit != null ? Integer.valueOf(pLimit) : (pCount != null ? Integer.valueOf(pCount) : 20);
            int offset = pOffset != null ? Integer.valueOf(pOffset) : 0;

            // The app root is made to end in a slash so the relative paths appended below join
            // with exactly one separator.
            String appRootUrl = HttpRequestUtil.getAppRootUrl(request);
            String baseUri = URI.create(appRootUrl.endsWith("/") ? appRootUrl : appRootUrl.concat("/")).toString();

            boolean activityStream = false;

            // Drops the leading slash of the servlet path, so /activity-stream becomes
            // activity-stream and selects activity-stream output; any other path yields a plain
            // Atom feed.
            String servletPath = request.getServletPath().substring(1);
            if (servletPath.equals("activity-stream")) {
                activityStream = true;
            }
            // feedUrl is the feed id and the base of the paging links; entry ids extend it with
            // /entry/.
            String feedUrl = baseUri + servletPath;
            String altUrl = baseUri + "web/admin/data-sources";
            String entryUriBase = baseUri + servletPath + "/entry/";
            // Filled with the URL-encoded data source and node id to link entries to the
            // data-source details page.
            String altEntryUrlPattern = baseUri + "web/admin/data-source-details?url=%s&nodeId=%s";
            String backupAdminUrl = baseUri + "web/admin/backup";
            String compactionAdminUrl = baseUri + "web/admin/compaction";
            // Paging links append limit and offset to this prefix, so each filter added below ends
            // with & and the prefix always ends in ? or &. For example datasource x and status ok
            // give feedUrl?datasource=x&status=ok&.
            String pageUrlPrefix = feedUrl + "?";

            String homeAdminUrl = baseUri + "web/admin/home";

            if (pDatasource != null && pDatasource.length() > 0)
                pageUrlPrefix += "datasource=" + URLEncoder.encode(pDatasource, Consts.UTF_8.toString()) + "&";
            if (paramStatus != null && paramStatus.length() > 0)
                pageUrlPrefix += "status=" + URLEncoder.encode(paramStatus, Consts.UTF_8.toString()) + "&";

            // Set on every request because the factory is a shared field; the document is only
            // built here, never parsed.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            DOMImplementation domImpl = db.getDOMImplementation();
            // The document root is the Atom feed element; feed-level children follow in the order
            // id, title, alternate link, author, updated, entries, total and paging links.
            Document doc = domImpl.createDocument(ATOM_NS, ATOM_FEED, null);

            Element feed = doc.getDocumentElement();

            Element id = doc.createElement(ATOM_ID);
            id.setTextContent(feedUrl.toString());
            feed.appendChild(id);

            Element title = doc.createElement(ATOM_TITLE);
            // The localized title pattern is filled with the product abbreviation from the servlet
            // context.
            title.setTextContent(MessageFormat.format(Messages.getClientString("feed.title", request), SCUtil.getProductAbbreviation(sc)));
            feed.appendChild(title);

            Element alt_link = doc.createElement(ATOM_LINK);
            alt_link.setAttribute(ATOM_HREF, altUrl.toString());
            alt_link.setAttribute(ATOM_TYPE, ATOM_TYPE_HTML);
            feed.appendChild(alt_link);

            // Activity streams carry an actor on each entry instead, so the feed-level author is
            // written only for plain Atom.
            if (!activityStream) {
                Element author = doc.createElement(ATOM_AUTHOR);
                Element name = doc.createElement(ATOM_NAME);
                name.setTextContent(SCUtil.getProductAbbreviation(sc));
                author.appendChild(name);
                feed.appendChild(author);
            }

            // Zero-based index of the last metric that passed every filter; it stays -1 when none
            // match, giving a total of 0.
            int entry_index = -1;

            // Only admins get access to the collected health metrics
            Principal principal = request.getUserPrincipal();

            // Health metrics are read only for an authenticated admin principal; anyone else gets
            // an empty map and so a feed with no entries, a total of 0 and paging links at offset
            // 0.
            Map<String, Object> metrics = principal != null && AuthConfigHelper.isAdmin(principal) ? getMetrics(nodeId, metricskv) : Collections.<String, Object> emptyMap();

            List<String> orderedKeys = new ArrayList<String>(metrics.keySet());
            // Sorting newest first fixes both the feed's updated time and the entry order that
            // paging counts through.
            Collections.sort(orderedKeys, _keyComparator);

            // Takes the feed's updated time from the first sorted key that has a timestamp, which
            // is the newest, even if that metric is filtered out of the entries later.
            for (String key : orderedKeys) {
                String feed_updated_timestamp = StorageKeyFactory.getParamFromKey(key, "timestamp");
                if (feed_updated_timestamp == null)
                    continue;

                // The timestamp is read as milliseconds since the epoch and written in RFC 3339
                // form.
                long feed_updated = Long.parseLong(feed_updated_timestamp);
                Element updated = doc.createElement(ATOM_UPDATED);
                updated.setTextContent(DateUtil.formatTimeRFC3339(new Date(feed_updated)));
                feed.appendChild(updated);
                break;
            }

            for (String key : orderedKeys) {
                // Values are expected as JSON text; null values and unparsable JSON are skipped
                // without counting toward paging.
                String value = (String) metrics.get(key);
                if (value == null)
                    continue;

                JSONObject json;
                try {
                    json = new JSONObject(value);
                } catch (Exception e) {
                    // Skip metrics with invalid values
                    continue;
                }
                // Data source, its label, node and type are all decoded from the storage key
                // itself, not from the JSON value.
                String datasource = StorageKeyFactory.getParamFromKey(key, "datasource");
                String datasource_label = StorageKeyFactory.getParamFromKey(key, "datasource_label");
                String typeString = StorageKeyFactory.getTypeFromKey(key);

                // Key types that name no HealthMetricType constant are skipped; the type also
                // selects the link, verb and object type the entry gets further down.
                HealthMetricType type = null;
                try {
                    type = HealthMetricType.valueOf(typeString);
                } catch (IllegalArgumentException iae) {
                    // Skip unknown metrics
                    continue;
                }
                // The datasource filter is an exact match on the key's datasource parameter, so
                // with the filter set, metrics without a data source are dropped.
                if (type == null || !getEnabledMetrics().contains(type) || (pDatasource != null && !pDatasource.equals(datasource)))
                    continue;

                // The factory picks a formatter from the key and JSON, localized with the response
                // locale, the optional timezone_offset parameter and the base URI; a null result
                // means the metric cannot be rendered, and it is skipped uncounted.
                IHealthMetricFormatter formatter = new HealthMetricFormatterFactory(SCUtil.getProductAbbreviation(sc)).getFormatter(key, json,
                        LQEUtil.getResponseLocale(request), getTimezoneOffset(request), baseUri);
                if (formatter == null)
                    continue;

                String status = formatter.getStatus();
                // The status filter is checked first, so entry_index is incremented only for
                // metrics that pass every filter. The increment still runs for metrics outside the
                // page window, which lets the total count all pages. With offset 20 and limit 20,
                // matching metrics 0 to 19 and 40 onward are counted but skipped, and 20 to 39 are
                // written.
                if ((paramStatus != null && !paramStatus.equals(status)) || ++entry_index < offset || entry_index >= offset + limit)
                    continue;

                Element entry = doc.createElement(ATOM_ENTRY);

                Element entry_id = doc.createElement(ATOM_ID);
                // The entry id is the entry URI base plus the whole storage key, URL-encoded.
                entry_id.setTextContent(entryUriBase + URLEncoder.encode(key, Consts.UTF_8.toString()));
                entry.appendChild(entry_id);

                // published and updated both take the key's timestamp; keys without one get
                // neither element.
                String timestamp = StorageKeyFactory.getParamFromKey(key, "timestamp");
                if (timestamp != null) {
                    long updated = Long.parseLong(timestamp);
                    String dateUpdated = DateUtil.formatTimeRFC3339(new Date(updated));
                    Element entry_published = doc.createElementNS(ATOM_NS, ATOM_PUBLISHED);
                    entry_published.setTextContent(dateUpdated);
                    entry.appendChild(entry_published);

                    Element entry_updated = doc.createElement(ATOM_UPDATED);
                    entry_updated.setTextContent(dateUpdated);
                    entry.appendChild(entry_updated);
                }
                // The node id also comes from the key and feeds the node name and the details-page
                // links.
                String curNodeId = StorageKeyFactory.getParamFromKey(key, "nodeId");

                if (!activityStream) {
                    Element entry_title = doc.createElementNS(ATOM_NS, ATOM_TITLE);
                    entry_title.setTextContent(formatter.titleAsText());
                    entry.appendChild(entry_title);
                }

                Element entry_node = doc.createElementNS("http://jazz.net/ns/lqe#", NODE);
                // NodeUtil resolves the node id to a name through the config store reader.
                entry_node.setTextContent(NodeUtil.getNodeName(lqeConfigReader, curNodeId));
                entry.appendChild(entry_node);

                // Category with the metric type's constant name as term and the formatter's title
                // as label.
                Element entry_type = doc.createElement(ATOM_CATEGORY);
                entry_type.setAttribute(ATOM_SCHEME, EVENT_TYPE_SCHEME);
                entry_type.setAttribute(ATOM_TERM, type.name());
                entry_type.setAttribute(ATOM_LABEL, formatter.titleAsText());
                entry.appendChild(entry_type);

                Element entry_severity = doc.createElement(ATOM_CATEGORY);
                entry_severity.setAttribute(ATOM_SCHEME, EVENT_SEVERITY_SCHEME);
                entry_severity.setAttribute(ATOM_TERM, status);
                // The severity label is looked up by a message key built from the status, so each
                // status value needs its own message key ending in that value.
                entry_severity.setAttribute(ATOM_LABEL, Messages.getClientString(MessageFormat.format("feed.category.severity.term.label.{0}", status), request));
                entry.appendChild(entry_severity);

                // Only metrics whose key carries a datasource get a data-source category, labelled
                // with the key's datasource_label.
                if (datasource != null) {
                    Element entry_datasource = doc.createElement(ATOM_CATEGORY);
                    entry_datasource.setAttribute(ATOM_SCHEME, EVENT_DATASOURCE_SCHEME);
                    entry_datasource.setAttribute(ATOM_TERM, datasource);
                    entry_datasource.setAttribute(ATOM_LABEL, datasource_label);
                    entry.appendChild(entry_datasource);
                }

                // Declared outside the activity-stream block because the link section below fills
                // in the object's type and link after the object is built; they stay null for
                // plain Atom, which is why every use of them is guarded by activityStream.
                Element activity_object = null;
                Element activity_object_type = null;
                if (activityStream) {

                    // Each activity entry names the application as its actor, with the product
                    // abbreviation, the application object type and a photo link to the banner
                    // image under the app root.
                    Element actor = doc.createElement(ACTIVITY_ACTOR);
                    String actor_name = SCUtil.getProductAbbreviation(sc);
                    String actor_url = HttpRequestUtil.getAppRootUrl(request);

                    createElement(doc, actor, ACTIVITY_DISPLAY_NAME, actor_name);
                    createElement(doc, actor, ACTIVITY_OBJECT_TYPE, ACTIVITY_OBJECT_TYPE_APPLICATION);

                    Element avatar = createElement(doc, ACTIVITY_LINK);
                    avatar.setAttribute(ATOM_REL, "photo");
                    avatar.setAttribute(ATOM_TYPE, "image/png");
                    avatar.setAttribute(ATOM_HREF, actor_url + "/resources/images/LQE_bann52.png");
                    actor.appendChild(avatar);

                    entry.appendChild(actor);

                    // Defaults used when no formatter class below matches: empty verb, object and
                    // target name and a # target link. The checks are separate ifs, not else-ifs,
                    // so a formatter matching several would keep the last one's values.
                    String verb = "";
                    String object = "";
                    String target_url = "#";
                    String target_name = "";
                    if (formatter instanceof DiagnosticHealthMetricFormatter) {
                        verb = Messages.getClientString("activity.detected", request);
                        object = Messages.getClientString("activity.problem", request);
                    }

                    if (formatter instanceof BackupTaskHealthMetricsFormatter) {
                        verb = Messages.getClientString("activity.backedup", request);
                        object = Messages.getClientString("activity.datasources", request);
                    }

                    // Data-source tasks point the target at the details page for the key's data
                    // source and node, named by the data source's label when the key has one.
                    if (formatter instanceof InitialIndexHealthMetricsFormatter) {
                        verb = Messages.getClientString("activity.added", request);
                        object = Messages.getClientString("activity.datasource", request);
                        if (datasource != null) {
                            target_url = String.format(altEntryUrlPattern, URLEncoder.encode(datasource, Consts.UTF_8.toString()),
                                    URLEncoder.encode(curNodeId, Consts.UTF_8.toString()));
                        }
                        if (datasource_label != null) {
                            target_name = datasource_label;
                        }
                    }

                    if (formatter instanceof DeletionTaskHealthMetricsFormatter) {
                        verb = Messages.getClientString("activity.removed", request);
                        object = Messages.getClientString("activity.datasource", request);
                        if (datasource != null) {
                            target_url = String.format(altEntryUrlPattern, URLEncoder.encode(datasource, Consts.UTF_8.toString()),
                                    URLEncoder.encode(curNodeId, Consts.UTF_8.toString()));
                        }
                        if (datasource_label != null) {
                            target_name = datasource_label;
                        }
                    }

                    // Restore sets only the verb, leaving the object empty and the target at #.
                    if (formatter instanceof RestoreTaskHealthMetricsFormatter) {
                        verb = Messages.getClientString("activity.restored", request);
                    }

                    if (formatter instanceof ReIndexHealthMetricsFormatter) {
                        verb = Messages.getClientString("activity.reindexed", request);
                        object = Messages.getClientString("activity.datasource", request);
                        if (datasource != null) {
                            target_url = String.format(altEntryUrlPattern, URLEncoder.encode(datasource, Consts.UTF_8.toString()),
                                    URLEncoder.encode(curNodeId, Consts.UTF_8.toString()));
                        }
                        if (datasource_label != null) {
                            target_name = datasource_label;
                        }
                    }
                    // The change-log verb depends on the metric JSON: a status of success gives
                    // the updated text, any other status the failed text, and no status leaves the
                    // verb empty.
                    if (formatter instanceof ChangeLogTaskHealthMetricsFormatter) {
                        JSONObject metric = formatter.getMetricJson();
                        if (metric.containsKey("status")) {
                            String metricStatus = String.valueOf(metric.get("status"));
                            if (metricStatus.equals("success")) {
                                verb = Messages.getClientString("activity.updated", request);
                            } else {
                                verb = Messages.getClientString("activity.failed", request);
                            }
                        }
                        object = Messages.getClientString("activity.datasource", request);
                        if (datasource != null) {
                            target_url = String.format(altEntryUrlPattern, URLEncoder.encode(datasource, Consts.UTF_8.toString()),
                                    URLEncoder.encode(curNodeId, Consts.UTF_8.toString()));
                        }
                        if (datasource_label != null) {
                            target_name = datasource_label;
                        }
                    }

                    // Link and name arguments are HTML-escaped, and the href values are quoted. The
                    // pattern has no single quotes, so MessageFormat's quoting rules do not touch
                    // the literal text.
                    String PATTERN = "<a href=\"{0}\">{1}</a> {2} {3} <a href=\"{4}\">{5}</a>";
                    // Fills the anchors with the escaped actor link and name and the escaped
                    // target link and name; verb and object are inserted from the message bundle
                    // as they are.
                    String htmlTitle = MessageFormat.format(PATTERN, StringEscapeUtils.escapeHtml4(actor_url),
                            StringEscapeUtils.escapeHtml4(actor_name), verb, object, StringEscapeUtils.escapeHtml4(target_url),
                            StringEscapeUtils.escapeHtml4(target_name));

                    // The title holds HTML markup as text content, so XML serialization escapes
                    // it; this element is created without a namespace and reuses the title
                    // variable.
                    title = createElement(doc, ACTIVITY_TITLE, htmlTitle);
                    entry.appendChild(title);

                    Element activity_verb = doc.createElementNS(ACTIVITY_NS, ACTIVITY_VERB);
                    // objTitle defaults to the metric type text plus the localized severity label,
                    // and is replaced by the data-source label phrase for data-source metrics.
                    String objTitle = formatter.metricTypeAsText() + " " + Messages.getClientString(MessageFormat.format("feed.category.severity.term.label.{0}", status), request);
                    if (datasource != null) {
                        // For data-source metrics the verb is the registry namespace plus the
                        // lower-cased metric type text.
                        activity_verb.setTextContent(ACTIVITY_REGISTRY_NS + formatter.metricTypeAsText().toLowerCase());
                        objTitle = Messages.getClientString("feed.category.datasource.scheme.label", request) + " " + datasource_label;
                    } else {
                        // Without a data source, backup, restore and diagnostic metrics use the
                        // send verb; other types leave the verb element empty.
                        if (HealthMetricType.backup.equals(type) || HealthMetricType.restore.equals(type))
                            activity_verb.setTextContent(ACTIVITY_VERB_SEND);
                        else if (HealthMetricType.diagnostic.equals(type))
                            activity_verb.setTextContent(ACTIVITY_VERB_SEND);
                    }

                    entry.appendChild(activity_verb);

                    // The object gets its object-type child now, but that child's text and the
                    // object's link are set only in the link section below, which depends on the
                    // metric type.
                    activity_object = doc.createElementNS(ACTIVITY_NS, ACTIVITY_OBJECT);
                    entry.appendChild(activity_object);

                    activity_object_type = doc.createElementNS(ACTIVITY_NS, ACTIVITY_OBJECT_TYPE);
                    activity_object.appendChild(activity_object_type);

                    Element object_title_element = doc.createElementNS(ATOM_NS, ATOM_TITLE);
                    object_title_element.setTextContent(objTitle);
                    activity_object.appendChild(object_title_element);

                    Element object_summary = doc.createElementNS(ATOM_NS, ATOM_SUMMARY);
                    object_summary.setTextContent(formatter.titleAsText());
                    activity_object.appendChild(object_summary);

                }
                // Created for every entry but appended only in the activity-stream branches below.
                Element object_alt_link = doc.createElementNS(ATOM_NS, ATOM_LINK);
                // Link choice by case: a data source links to its details page, backup and restore
                // to the backup admin page, compaction to the compaction admin page, and
                // diagnostic only gives the activity object a link to the admin home page.
                if (datasource != null) {
                    Element entry_alt_link = doc.createElementNS(ATOM_NS, ATOM_LINK);
                    entry_alt_link.setAttribute(ATOM_HREF,
                            String.format(altEntryUrlPattern, URLEncoder.encode(datasource, Consts.UTF_8.toString()), URLEncoder.encode(curNodeId, Consts.UTF_8.toString())));
                    entry_alt_link.setAttribute(ATOM_TYPE, ATOM_TYPE_HTML);
                    entry.appendChild(entry_alt_link);

                    // The activity object's id is the raw data-source value, not URL-encoded, and
                    // its type is the data-source type.
                    if (activityStream) {
                        Element activity_object_id = doc.createElementNS(ATOM_NS, ATOM_ID);
                        activity_object_id.setTextContent(datasource);
                        activity_object.appendChild(activity_object_id);

                        object_alt_link.setAttribute(ATOM_HREF,
                                String.format(altEntryUrlPattern, URLEncoder.encode(datasource, Consts.UTF_8.toString()), URLEncoder.encode(curNodeId, Consts.UTF_8.toString())));
                        object_alt_link.setAttribute(ATOM_TYPE, ATOM_TYPE_HTML);
                        activity_object.appendChild(object_alt_link);

                        activity_object_type.setTextContent(ACTIVITY_OBJECT_TYPE_DATASOURCE);
                    }

                } else if (HealthMetricType.backup.equals(type) || HealthMetricType.restore.equals(type)) {
                    Element entry_alt_link = doc.createElementNS(ATOM_NS, ATOM_LINK);
                    entry_alt_link.setAttribute(ATOM_HREF, backupAdminUrl);
                    entry_alt_link.setAttribute(ATOM_TYPE, ATOM_TYPE_HTML);
                    entry.appendChild(entry_alt_link);

                    if (activityStream) {
                        // The object type is the lqe namespace plus the type's string form.
                        activity_object_type.setTextContent("http://jazz.net/ns/lqe#" + type);

                        object_alt_link.setAttribute(ATOM_HREF, backupAdminUrl);
                        object_alt_link.setAttribute(ATOM_TYPE, ATOM_TYPE_HTML);
                        activity_object.appendChild(object_alt_link);
                    }

                } else if (HealthMetricType.compaction.equals(type)) {
                    Element entry_alt_link = doc.createElementNS(ATOM_NS, ATOM_LINK);
                    entry_alt_link.setAttribute(ATOM_HREF, compactionAdminUrl);
                    entry_alt_link.setAttribute(ATOM_TYPE, ATOM_TYPE_HTML);
                    entry.appendChild(entry_alt_link);

                    if (activityStream) {
                        activity_object_type.setTextContent("http://jazz.net/ns/lqe#" + type);

                        object_alt_link.setAttribute(ATOM_HREF, compactionAdminUrl);
                        object_alt_link.setAttribute(ATOM_TYPE, ATOM_TYPE_HTML);
                        activity_object.appendChild(object_alt_link);
                    }
                } else if (HealthMetricType.diagnostic.equals(type)) {
                    if (activityStream) {
                        activity_object_type.setTextContent(ACTIVITY_OBJECT_TYPE_ALERT);

                        object_alt_link.setAttribute(ATOM_HREF, homeAdminUrl);
                        object_alt_link.setAttribute(ATOM_TYPE, ATOM_TYPE_HTML);
                        activity_object.appendChild(object_alt_link);
                    }
                }

                // Formatter details go in as html content; as text content they are escaped on
                // output, which is how Atom carries content of type html.
                Element entry_html = doc.createElementNS(ATOM_NS, ATOM_CONTENT);
                entry_html.setAttribute(ATOM_TYPE, "html");
                entry_html.setTextContent(formatter.detailsAsHtml());
                entry.appendChild(entry_html);

                // The entry is appended only after all its children are built, so entries appear
                // in sorted order.
                feed.appendChild(entry);
            }

            Element total = doc.createElement(ATOM_TOTAL);
            // entry_index + 1 is the number of metrics that passed all filters, not the number
            // written on this page.
            total.setTextContent(Integer.toString(entry_index + 1));
            feed.appendChild(total);

            // offset of the first entry on the last page
            int lastOffset = entry_index / limit * limit;
            // prevOffset steps back one page and clamps at 0, so offset 10 with limit 20 gives 0.
            // lastOffset comes from integer division: 45 matches give entry_index 44 and, with
            // limit 20, 44 / 20 * 20 = 40; no matches give -1 / 20 = 0 because Java division
            // truncates toward zero.
            int prevOffset = Math.max(offset - limit, 0);
            // nextOffset steps forward one page but never past the last page, so offset 40 with
            // lastOffset 40 stays at 40.
            int nextOffset = Math.min(offset + limit, lastOffset);

            Element self_link = doc.createElement(ATOM_LINK);
            // Each paging link reuses the filter prefix and carries limit and offset as query
            // parameters.
            self_link.setAttribute(ATOM_HREF, MessageFormat.format("{0}limit={1}&offset={2}", pageUrlPrefix, limit, offset));
            self_link.setAttribute(ATOM_REL, ATOM_SELF);
            self_link.setAttribute(ATOM_TYPE, "application/atom+xml");
            feed.appendChild(self_link);

            Element first_link = doc.createElement(ATOM_LINK);
            first_link.setAttribute(ATOM_HREF, MessageFormat.format("{0}limit={1}&offset={2}", pageUrlPrefix, limit, 0));
            first_link.setAttribute(ATOM_TYPE, "application/atom+xml");
            first_link.setAttribute(ATOM_REL, ATOM_FIRST);
            feed.appendChild(first_link);

            // No previous link is written at offset 0.
            if (offset != 0) {
                Element prev_link = doc.createElement(ATOM_LINK);
                prev_link.setAttribute(ATOM_HREF, MessageFormat.format("{0}limit={1}&offset={2}", pageUrlPrefix, limit, prevOffset));
                prev_link.setAttribute(ATOM_TYPE, "application/atom+xml");
                prev_link.setAttribute(ATOM_REL, ATOM_PREVIOUS);
                feed.appendChild(prev_link);
            }

            // The next link is left out when the current offset equals lastOffset; since
            // lastOffset is a multiple of limit, an offset that is not a multiple of limit always
            // gets a next link.
            if (offset != lastOffset) {
                Element next_link = doc.createElement(ATOM_LINK);
                next_link.setAttribute(ATOM_HREF, MessageFormat.format("{0}limit={1}&offset={2}", pageUrlPrefix, limit, nextOffset));
                next_link.setAttribute(ATOM_TYPE, "application/atom+xml");
                next_link.setAttribute(ATOM_REL, ATOM_NEXT);
                feed.appendChild(next_link);
            }

            Element last_link = doc.createElement(ATOM_LINK);
            last_link.setAttribute(ATOM_HREF, MessageFormat.format("{0}limit={1}&offset={2}", pageUrlPrefix, limit, lastOffset));
            last_link.setAttribute(ATOM_TYPE, "application/atom+xml");
            last_link.setAttribute(ATOM_REL, ATOM_LAST);
            feed.appendChild(last_link);

            // Status, type and body are set only after the whole document is built, so earlier
            // failures reach the handlers below before any output.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/atom+xml");
            // XmlUtil serializes the DOM straight to the response stream.
            XmlUtil.xmlDocToOutputStream(doc, response.getOutputStream());

            response.flushBuffer();
        } catch (IOException e) {
            // I/O failures are rethrown unchanged rather than wrapped.
            throw e;
        } catch (NumberFormatException e) {
            // Any NumberFormatException from the try block lands here, including one from a
            // non-numeric timestamp or order in a storage key, and is reported as invalid paging
            // values with status 400 and a JSON body.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType(ContentType.APPLICATION_JSON.toString());

            JSONObject resp = new JSONObject();
            try {
                resp.put("error", Messages.getClientString("FeedServlet.invalidPagingValues", request));
                resp.write(response.getWriter());
                response.flushBuffer();
            } catch (JSONException je) {
                // A failure writing the JSON error is surfaced as an I/O error.
                throw new IOException(je);
            }
        } catch (Exception e) {
            // Everything else, such as a DOM configuration error, is wrapped in ServletException.
            throw new ServletException(e);
        }
    }

    /**
     * Returns the metrics map for a node key, reloading it from the store when the last load for
     * that key is 60 seconds old or more. synchronized serializes loads on this instance, so
     * concurrent requests for the same key within the window cause one store read and share the
     * cached map itself.
     */
    protected synchronized LinkedHashMap<String, Object> getMetrics(String nodeId, IHealthMetricsKV metrickv) {
        // A key never loaded counts as loaded at time 0, so it is always treated as expired.
        long lastRefresh = since.containsKey(nodeId) ? since.get(nodeId) : 0;
        // Expiry works by removing the entry, so the null check below covers both first use and a
        // stale entry.
        if ((System.currentTimeMillis() - lastRefresh) >= 60000)
            metricsCache.remove(nodeId);

        LinkedHashMap<String, Object> mcache = metricsCache.get(nodeId);

        if (mcache == null) {
            Calendar calendar = Calendar.getInstance();
            // Negating the day count moves the calendar back, so the cutoff is now minus
            // getNumDays days; with the default that is three days.
            int numberDays = getNumDays() * -1;
            calendar.add(Calendar.DATE, numberDays);
            Timestamp three_days_back = new Timestamp(calendar.getTimeInMillis());
            // Passes getType, null and the cutoff to the store reader and caches the result as
            // returned.
            mcache = metrickv.getMetrics(getType(), null, three_days_back);
            metricsCache.put(nodeId, mcache);
            // The load time is recorded after the read finishes, so the 60-second window starts
            // when the data was fetched.
            since.put(nodeId, System.currentTimeMillis());
        }
        return mcache;
    }

    /**
     * Clears every node's cached map for this instance but leaves since alone; getMetrics reloads
     * any missing entry regardless of since, so the next request still reads the store.
     */
    public void resetCache() {
        metricsCache.clear();
    }

    /**
     * Shorthand for an empty element with no parent.
     */
    private Element createElement(Document doc, String node) {
        return createElement(doc, null, node, null);
    }

    /**
     * Shorthand for an element with text and no parent.
     */
    private Element createElement(Document doc, String node, String content) {
        return createElement(doc, null, node, content);
    }

    /**
     * Creates an element without a namespace, sets its text and appends it to the parent; a null
     * content or parent skips that step.
     */
    private Element createElement(Document doc, Element parent, String node, String content) {
        Element child = doc.createElement(node);
        if (content != null)
            child.setTextContent(content);
        if (parent != null)
            parent.appendChild(child);
        return child;
    }

    /**
     * Only GET is declared as allowed for this feed.
     */
    @Override
    protected String[] getAllowedMethods() {
        return new String[] { "GET" };
    }

    /**
     * Reads the optional timezone_offset parameter as an integer; a missing or non-numeric value
     * yields null instead of an error, so a bad offset never turns into a bad-request response.
     */
    private static Integer getTimezoneOffset(HttpServletRequest req) {
        String tzOffsetParam = req.getParameter("timezone_offset");
        if (tzOffsetParam != null) {
            try {
                return Integer.parseInt(tzOffsetParam);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        return null;
    }
}

package com.ibm.team.integration.lqe.lib.history;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static constants and helpers for using the LQE metric vocabulary.
 */
public class MetricVocab {

    /** metric ontology namespace prefix. */
    public static final String NS = "http://jazz.net/ns/lqe/metric#"; //$NON-NLS-1$

    /**
     * metric function service namespace prefix. This is used for the
     * lqe-internal service that provides functions used by metrics.
     */
    public static final String FUNCTION_NS = "http://jazz.net/ns/lqe/metrics/function/"; //$NON-NLS-1$

    /**
     * namespace prefix for generated resources in the metrics ontology. This is
     * used for auxilliary nodes on metric results, like correlation nodes.
     */
    public static final String GENSYM_NS = "http://jazz.net/ns/lqe/metrics/gensym/"; //$NON-NLS-1$

    /**
     * namespace prefix for metric ontology extensions e.g. new subclasses.
     */
    public static final String SUBCLASS_NS_PREFIX = "http://jazz.net/ns/lqe/metrics/"; //$NON-NLS-1$

    /** namespace prefix for metric ontology shapes. */
    public static final String SHAPES_NS_PREFIX = SUBCLASS_NS_PREFIX + "shapes/"; //$NON-NLS-1$

    public static final String DIMENSION_LOCALNAME = "dimension";//$NON-NLS-1$
    public static final String TOTAL_LOCALNAME = "total";//$NON-NLS-1$
    public static final String TEAM_AREA_LOCALNAME = "teamArea";//$NON-NLS-1$
    public static final String PROJECT_AREA_LOCALNAME = "projectArea";//$NON-NLS-1$
    public static final String ITERATION_LOCALNAME = "iteration";//$NON-NLS-1$
    public static final String IN_DATE_LOCALNAME = "inDate";//$NON-NLS-1$
    public static final String CONFIG_LOCALNAME = "configuration"; //$NON-NLS-1$//$NON-NLS-2$
    public static final String METRIC_LOCALNAME = "Metric"; //$NON-NLS-1$
    public static final String DATE_LOCALNAME = "Date"; //$NON-NLS-1$

    /**
     * Each URI is NS followed by the matching local name, so every *_URI here equals the URI of
     * the *_PROP built from the same local name below.
     */
    public static final String DIMENSION_URI = NS + DIMENSION_LOCALNAME;
    public static final String TOTAL_URI = NS + TOTAL_LOCALNAME;
    public static final String PROJECT_AREA_URI = NS + PROJECT_AREA_LOCALNAME;
    public static final String TEAM_AREA_URI = NS + TEAM_AREA_LOCALNAME;
    public static final String ITERATION_URI = NS + ITERATION_LOCALNAME;
    public static final String IN_DATE_URI = NS + IN_DATE_LOCALNAME;
    public static final String CONFIG_URI = NS + CONFIG_LOCALNAME;
    public static final String METRIC_URI = NS + METRIC_LOCALNAME;
    public static final String DATE_URI = NS + DATE_LOCALNAME;

    /**
     * These properties use the same NS and local names as the *_URI strings above. Changing a
     * local name changes both forms together.
     */
    public static final Property DIMENSION_PROP = ResourceFactory.createProperty(NS, DIMENSION_LOCALNAME);
    public static final Property TOTAL_PROP = ResourceFactory.createProperty(NS, TOTAL_LOCALNAME);
    public static final Property PROJECT_AREA_PROP = ResourceFactory.createProperty(NS,
            PROJECT_AREA_LOCALNAME);
    public static final Property TEAM_AREA_PROP = ResourceFactory.createProperty(NS, TEAM_AREA_LOCALNAME);
    public static final Property ITERATION_PROP = ResourceFactory.createProperty(NS, ITERATION_LOCALNAME);
    public static final Property IN_DATE_PROP = ResourceFactory.createProperty(NS, IN_DATE_LOCALNAME);
    public static final Property CONFIG_PROP = ResourceFactory.createProperty(NS, CONFIG_LOCALNAME);

    /**
     * Format a long timestamp as a date for use in the metric date string.
     * 
     * @param timeInMillis
     *            the time to be formatted
     * @return the formatted date
     */
    public static String formatDate(long timeInMillis) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe, so
        // one shared instance could garble dates formatted by concurrent jobs.
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATE_TEMPLATE);
        // Without GMT the server's default zone would be used, and the same instant could land on
        // a different day near midnight. With GMT the zone suffix is always +0000.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
        return sdf.format(timeInMillis);
    }

    /**
     * Parse a date string for use in the metric date string.
     * 
     * A URL prefix ending in '/' may optionally be prepended to the date; only
     * the part after the last '/' is parsed.
     * 
     * @param metricDateUri
     *            The metric date string to be parsed
     * @return the time in milliseconds since January 1, 1970, 00:00:00 GMT
     *         represented by this date, or -1 for a null or empty string.
     * @throws ParseException
     *             if the date cannot be parsed
     */
    public static long parse(String metricDateUri) throws ParseException {
        // A null or empty input yields -1 instead of an exception. A parsed value never equals -1:
        // the pattern has no time of day and offsets are whole minutes, so results are multiples
        // of 60000.
        if (metricDateUri == null || metricDateUri.isEmpty()) {
            return -1L;
        }
        // Only the text after the last '/' is parsed, so a full date URI and a bare date string
        // give the same result.
        int i = metricDateUri.lastIndexOf("/");
        String metricDate = i == -1 ? metricDateUri : metricDateUri.substring(i + 1);
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATE_TEMPLATE);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
        // The offset parsed from the Z field decides the instant. A string ending in +0100 is read
        // one hour (3600000 ms) earlier than the same day with +0000.
        Date date = sdf.parse(metricDate);
        return date.getTime();
    }

    /**
     * Declared after its users, which is legal because it is a static compile-time constant. Z is
     * the RFC 822 zone, so formatDate(0) gives the epoch day followed by +0000.
     */
    private static final String ISO_DATE_TEMPLATE = "yyyy-MM-ddZ"; //$NON-NLS-1$
}

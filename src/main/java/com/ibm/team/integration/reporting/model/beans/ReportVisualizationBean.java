/*
 * Reads one report visualization from an RDF model and exposes its settings as strings, booleans
 * and lists. The constructor collects the resources linked by SparqlReporting.measure once and
 * sorts them by sr:dataItemPosition. Every per-measure getter walks that sorted list, so index i
 * in each returned collection refers to the same measure. Scalar getters read one property of the
 * visualization through string(), which yields a literal's lexical form or a resource's URI.
 * getDataItemValuesAndAssociatedGraphConfigMap applies the same position sort to data item values
 * and keys their settings by value.
 */
package com.ibm.team.integration.reporting.model.beans;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One visualization of a report (a table or a chart), read from its sr:reportVisualization
 * resource. Measures come in sr:dataItemPosition order; their settings line up with
 * getMeasureVariables.
 */
public class ReportVisualizationBean {

	public static final String COLOR_KEY = "color";
	public static final String CALC_KEY = "calc";
	public static final String TYPES_KEY = "type";
	public static final String SORTS_KEY = "sort";
	public static final String YAXES_KEY = "yAxis";

	/**
	 * getKind returns this when the resource has no matching visualization type, and isChart
	 * compares against it.
	 */
	public static final String TABLE_KIND = "Table" + SparqlReporting.VISUALIZATION_SUFFIX;

	/**
	 * May be null; every reader checks for that, so a bean built from null gives empty lists, null
	 * strings, false and TABLE_KIND.
	 */
	private final Resource viz;
	/**
	 * Filled and sorted only in the constructor, and never changed afterwards.
	 */
	private final List<Resource> measures;

	public ReportVisualizationBean(Resource visualization) {
		this.viz = visualization;
		this.measures = new ArrayList<Resource>();
		if (viz != null) {
			StmtIterator it = viz.listProperties(SparqlReporting.measure);
			while (it.hasNext()) {
				RDFNode n = it.next().getObject();
				// Literal objects are skipped, so they never count as measures.
				if (n.isResource()) {
					measures.add(n.asResource());
				}
			}
			// Measures with no position sort after positioned ones, so positions 2, none and 0
			// come out as 0, 2, none; Collections.sort is stable, so ties keep listProperties
			// order.
			Collections.sort(measures, new Comparator<Resource>() {
				public int compare(Resource a, Resource b) {
					return position(a) - position(b);
				}
			});
		}
	}

	/**
	 * Parses the literal's lexical form, so "3" gives 3; a missing or non-numeric position gives
	 * Integer.MAX_VALUE.
	 */
	private static int position(Resource r) {
		Statement s = r.getProperty(SparqlReporting.dataItemPosition);
		try {
			return s == null ? Integer.MAX_VALUE : Integer.parseInt(s.getObject().asLiteral().getLexicalForm());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Returns null for a null resource or an absent property; when the property has several
	 * values, Jena's getProperty returns just one of them.
	 */
	private static String string(Resource r, Property p) {
		if (r == null) {
			return null;
		}
		Statement s = r.getProperty(p);
		if (s == null) {
			return null;
		}
		RDFNode o = s.getObject();
		return o.isLiteral() ? o.asLiteral().getLexicalForm() : o.asResource().getURI();
	}

	private String string(Property p) {
		return string(viz, p);
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so an absent or other value reads
	 * as false.
	 */
	private boolean bool(Property p) {
		return Boolean.parseBoolean(string(p));
	}

	/** The value of p on each measure, in measure order; null where a measure has none. */
	private Collection<String> perMeasure(Property p) {
		// Always holds one entry per measure, nulls included, so the lists stay aligned with
		// getMeasureVariables.
		List<String> values = new ArrayList<String>();
		for (Resource m : measures) {
			values.add(string(m, p));
		}
		return values;
	}

	public Resource getResource() {
		return viz;
	}

	public String getID() {
		String id = string(DCTerms.identifier);
		// Gives the empty string rather than null when there is no dcterms:identifier.
		return id == null ? "" : id;
	}

	/**
	 * The local name of the visualization's type, such as "BarChart-Visualization"; a table when
	 * it has no visualization type.
	 */
	public String getKind() {
		if (viz != null) {
			StmtIterator it = viz.listProperties(RDF.type);
			while (it.hasNext()) {
				RDFNode t = it.next().getObject();
				// Only a URI type in the SparqlReporting namespace that ends with the
				// visualization suffix counts; if several match, the first one iterated wins.
				if (t.isURIResource() && t.asResource().getURI().startsWith(SparqlReporting.NS)
						&& t.asResource().getURI().endsWith(SparqlReporting.VISUALIZATION_SUFFIX)) {
					// Strips the namespace, so NS + "PieChart" + suffix becomes "PieChart" +
					// suffix.
					return t.asResource().getURI().substring(SparqlReporting.NS.length());
				}
			}
		}
		return TABLE_KIND;
	}

	public boolean isChart() {
		return !TABLE_KIND.equals(getKind());
	}

	public String getBarChartSubType() {
		return string(SparqlReporting.barChartSubType);
	}

	public String getCategoryVariable() {
		return string(SparqlReporting.categoryVariable);
	}

	public Collection<String> getCategoryDataItemColor() {
		// Holds zero or one colour, depending on whether the property is set.
		List<String> colors = new ArrayList<String>();
		String c = string(SparqlReporting.categoryDataItemColor);
		if (c != null) {
			colors.add(c);
		}
		return colors;
	}

	public Collection<String> getSeriesVariables() {
		List<String> vars = new ArrayList<String>();
		if (viz != null) {
			StmtIterator it = viz.listProperties(SparqlReporting.seriesVariable);
			while (it.hasNext()) {
				// One entry per sr:seriesVariable statement, in the model's iteration order rather
				// than by position.
				vars.add(it.next().getObject().asLiteral().getLexicalForm());
			}
		}
		return vars;
	}

	public String getCustomGroupTitle() {
		return string(SparqlReporting.customGroupTitle);
	}

	public String getCustomCountTitle() {
		return string(SparqlReporting.customCountTitle);
	}

	public String getCustomChartTitle() {
		return string(SparqlReporting.customChartTitle);
	}

	public boolean getShowValues() {
		return bool(SparqlReporting.showValues);
	}

	public boolean getShowTotals() {
		return bool(SparqlReporting.showTotals);
	}

	public String getchartMeasureMode() {
		return string(SparqlReporting.chartMeasureMode);
	}

	public String getDateScale() {
		return string(SparqlReporting.dateScale);
	}

	public boolean getIsNoValueZero() {
		return bool(SparqlReporting.isNoValueZero);
	}

	public boolean getOrientHorizontal() {
		return bool(SparqlReporting.orientHorizontal);
	}

	public boolean shouldIncludeAverage() {
		return bool(SparqlReporting.includeAverage);
	}

	/** "ASC", "DESC" or null. */
	public String getMeasureSortOrder() {
		return string(SparqlReporting.measureSortOrder);
	}

	public String getAggregateFunction() {
		return string(SparqlReporting.aggregateFunction);
	}

	public Collection<String> getMeasureVariables() {
		return perMeasure(SparqlReporting.reportQueryVariable);
	}

	public Collection<String> getColors() {
		return perMeasure(SparqlReporting.color);
	}

	public Collection<String> getGraphScaleCalculations() {
		return perMeasure(SparqlReporting.graphScaleCalculation);
	}

	public Collection<String> getSeriesTypes() {
		return perMeasure(SparqlReporting.seriesType);
	}

	public Collection<String> getSeriesSortOrder() {
		return perMeasure(SparqlReporting.seriesSortOrder);
	}

	public Collection<String> getSeriesYAxis() {
		return perMeasure(SparqlReporting.seriesYAxis);
	}

	/**
	 * The measure titles in the given language, falling back to a title without language, then to
	 * any title.
	 */
	public Collection<String> getSeriesLabels(String locale) {
		List<String> labels = new ArrayList<String>();
		for (Resource m : measures) {
			// Reset for each measure, so titles never carry over between measures.
			String plain = null, any = null, match = null;
			StmtIterator it = m.listProperties(DCTerms.title);
			while (it.hasNext()) {
				RDFNode o = it.next().getObject();
				if (!o.isLiteral()) {
					continue;
				}
				String lang = o.asLiteral().getLanguage();
				String text = o.asLiteral().getLexicalForm();
				if (any == null) {
					// The first literal title seen becomes the last fallback.
					any = text;
				}
				if (lang == null || lang.length() == 0) {
					// A later plain title replaces an earlier one; likewise a later language match
					// replaces an earlier match.
					plain = text;
				} else if (locale != null && lang.equalsIgnoreCase(locale)) {
					match = text;
				}
			}
			// Adds exactly one entry per measure, null when it has no literal title, so the labels
			// stay aligned with the other per-measure lists.
			labels.add(match != null ? match : plain != null ? plain : any);
		}
		return labels;
	}

	/**
	 * The settings of each series data value (sr:dataItemValue), keyed by value and then by
	 * COLOR_KEY, CALC_KEY, TYPES_KEY, SORTS_KEY and YAXES_KEY.
	 */
	public Map<String, Map<String, String>> getDataItemValuesAndAssociatedGraphConfigMap() {
		// LinkedHashMap keeps the entries in data item position order.
		Map<String, Map<String, String>> map = new LinkedHashMap<String, Map<String, String>>();
		if (viz == null) {
			return map;
		}
		List<Resource> items = new ArrayList<Resource>();
		StmtIterator it = viz.listProperties(SparqlReporting.dataItemValue);
		while (it.hasNext()) {
			RDFNode n = it.next().getObject();
			if (n.isResource()) {
				items.add(n.asResource());
			}
		}
		Collections.sort(items, new Comparator<Resource>() {
			public int compare(Resource a, Resource b) {
				return position(a) - position(b);
			}
		});
		for (Resource item : items) {
			String value = string(item, SparqlReporting.value);
			// Items without an sr:value are left out entirely.
			if (value == null) {
				continue;
			}
			Map<String, String> config = new HashMap<String, String>();
			// Values in the config map are null where the item lacks that property.
			config.put(COLOR_KEY, string(item, SparqlReporting.color));
			config.put(CALC_KEY, string(item, SparqlReporting.graphScaleCalculation));
			config.put(TYPES_KEY, string(item, SparqlReporting.seriesType));
			config.put(SORTS_KEY, string(item, SparqlReporting.seriesSortOrder));
			config.put(YAXES_KEY, string(item, SparqlReporting.seriesYAxis));
			// If two items share a value, the later one's config replaces the earlier one, but the
			// key keeps its first place in the order.
			map.put(value, config);
		}
		return map;
	}
}

/*
 * Collects query result rows into a Jena model describing a single metric resource. Each row maps
 * property URIs to values. Dimension entries become new blank nodes linked from the metric. Other
 * entries become properties of the metric itself, taken only from the first row that has any.
 * Absolute URI strings become resources, dates become xsd:dateTime literals, and the null marker
 * is dropped. flush writes the model as RDF/XML-ABBREV and empties it.
 */
package com.ibm.team.integration.lqe.lib.history;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.IResultsTransformer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Transform tuple results into Model
 */
public class MetricData implements IResultsTransformer {
        /**
         * Values equal to this marker are skipped at both the row level and the dimension level.
         */
        public static final String NULL = "http://jazz.net/ns/lqe#null";

	private final Model model;
	private final Resource metricResource;
	private boolean doneHeader;

	public MetricData(String metricUri) {
		this.doneHeader = false;
		this.model = ModelFactory.createDefaultModel();
		this.metricResource = this.model.createResource(metricUri);
	}

	@Override
	public void write(Object o) {
		if (o instanceof Map) {
			// Tracks whether this row added any properties to the metric itself.
			boolean header = false;

			for (Map.Entry<?, ?> entry : ((Map<?,?>) o).entrySet()) {
				Object key = entry.getKey();
				Object value = entry.getValue();
                                if(NULL.equals(value)) {
                                  continue;
                                }
      
				// Each dimension entry adds a fresh blank node, so rows with identical dimensions
				// still give separate nodes; a dimension value that is not a map is ignored.
				if (key.equals("http://jazz.net/ns/lqe/metric#dimension")) {
					if (value instanceof Map) {
						Resource dimensionResource = this.model.createResource();
						this.model.add(this.metricResource, MetricVocab.DIMENSION_PROP, dimensionResource);
						for (Map.Entry<?, ?> dimensionEntry : ((Map<?,?>) value).entrySet()) {
							Object dimensionKey = dimensionEntry.getKey();
							Object dimensionValue = dimensionEntry.getValue();
                                                        if(NULL.equals(dimensionValue)) {
                                                          continue;
                                                        }

							add(dimensionResource, dimensionKey, dimensionValue);
						}
					}
				} else {
					// For example, with row one {p=5} and row two {p=6}, only p=5 is added,
					// because doneHeader is true after row one.
					if (!this.doneHeader) {
						add(this.metricResource, key, value);
						header = true;
					}
				}
			}

			if (header && !this.doneHeader) {
				this.doneHeader = true;
			}
		}
	}

	private void add(Resource subject, Object predicate, Object object) {
		// Keys must be Strings, or this cast throws ClassCastException.
		Property property = this.model.createProperty((String) predicate);
		if (object instanceof String) {
			String text = (String) object;
			// For example, urn:a is absolute and becomes a resource, while abc is not and becomes
			// a string literal.
			if (isUri(text)) {
				Resource objectResource = this.model.createResource(text);
				this.model.add(subject, property, objectResource);
				return;
			}
		}

		// Null values add nothing.
		if (object != null) {
			if (object instanceof Date) {
				// The conversion uses the default time zone of Calendar.getInstance.
				Calendar cal = Calendar.getInstance();
				cal.setTime((Date) object);
				XSDDateTime xcal = new XSDDateTime(cal);
				object = xcal;
			}

			this.model.add(subject, property, this.model.createTypedLiteral(object));
		}
	}

	private static boolean isUri(String value) {
		try {
			URI javaUri = new URI(value);
			return javaUri.isAbsolute();
		} catch (URISyntaxException e) {
			return false;
		}
	}

	@Override
	public String getContentType() {
		// typically, ABBREV is smaller for small numbers of resources
		return "RDF/XML-ABBREV"; //$NON-NLS-1$
	}

	@Override
	public void flush(OutputStream out) throws IOException {
		this.model.write(out, getContentType());
		// Emptying the model lets later rows be flushed on their own. doneHeader stays true, so
		// the metric's own properties are not written again.
		this.model.removeAll();
	}

	/**
	 * Returns the model held in the field, the same one write adds to and flush empties.
	 */
	public Model getModel() {
		return this.model;
	}
}

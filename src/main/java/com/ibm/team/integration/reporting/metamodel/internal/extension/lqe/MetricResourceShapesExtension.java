package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.MetricTrends;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetricMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetricMetaType;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Defines metrics specific extensions to the LQE generated meta model.
 */
public class MetricResourceShapesExtension extends AbstractLQEExtension {
	private static final String METRIC_NS = "http://jazz.net/ns/lqe/metric#"; //$NON-NLS-1$
	
	private static final String INDATE_PROPERTY = "inDate"; //$NON-NLS-1$
	private static final String DIMENSION_PROPERTY = "dimension"; //$NON-NLS-1$
	private static final String METRIC_TYPE = "Metric"; //$NON-NLS-1$
	private static final String DATE_TYPE = "Date"; //$NON-NLS-1$
	
	private static final List<String> hiddenMetricProperties;
	
	static {
		hiddenMetricProperties = new ArrayList<String>();
		hiddenMetricProperties.add("http://purl.org/dc/terms/created"); //$NON-NLS-1$
		hiddenMetricProperties.add(METRIC_NS + "configuration"); //$NON-NLS-1$
	}
	
	private final String ontologyUri;
	private final String ontologyPrefix;
	
	public MetricResourceShapesExtension(MetaModel metamodel) {
		// The URI and prefix are read once, at construction.
		ontologyUri = metamodel.getURI();
		ontologyPrefix = metamodel.getResourceShapePrefix();
	}
	

	@Override
	public String getOntologyURI() {
		return ontologyUri;
	}

	@Override
	protected String getPrefix() {
		return ontologyPrefix;
	}
	
	@Override
	protected List<MetaProperty> getDefaultProperties() {
		return Collections.emptyList();
	}

	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService service) {
		super.updateProgrammatically(metaModels, service);
		// A model must be registered under this extension's ontology URI. Without one, metaModel
		// is null here.
		IMetaModel metaModel = metaModels.get(getOntologyURI());
		// date types are handled in the first pass so that every metric type can find them in the second
		for (int pass = 0; pass < 2; pass++) {
		for (IMetaType type : metaModel.getTypes()) {
			// if the type is a metric, derive its date property from `lqe:inDate` and handle its dimension
			if (isMetric(type)) {
				if (pass == 0) {
					continue;
				}
				
				// set the metric's date, which is the reversible property of `lqe:inDate`
				IMetaProperty inDateProperty = type.getProperty(METRIC_NS + INDATE_PROPERTY, null);
				if (inDateProperty != null) {
					// Only the first of the property's types that already has a metrics date
					// property is used. If none has one, this metric gets no date property.
					IMetaType inverseDateType = getTypeWithMetricsDate(inDateProperty);
					if (inverseDateType != null) {
						String inversePropertyUri = new StringBuilder().append(inDateProperty.getURI()).append('_').append(type.getName()).append("_inv").toString(); //$NON-NLS-1$
						LqeMetaProperty inverseMetricsDateProperty = (LqeMetaProperty) inverseDateType.createProperty(inDateProperty, inversePropertyUri);
						// the type of the inverse property is the current metric type
						inverseMetricsDateProperty.setTypeURI(type.getURI());
						inverseMetricsDateProperty.setReversibleProperty(inDateProperty);
						type.setMetricsDateProperty(inverseMetricsDateProperty);
					}
				}
				
				// handle `lqe:dimension` property
				IMetaProperty dimensionProperty = type.getProperty(METRIC_NS + DIMENSION_PROPERTY, null, true);
				if (dimensionProperty != null) {
					IMetaType dimensionType = dimensionProperty.getType();
					if (dimensionType != null) {
						//we don't want this type in the model
						dimensionType.setHidden(true);
						((LqeMetricMetaType)type).setDimensionType(dimensionType);
						for (IMetaProperty property : dimensionType.getAllProperties(null)) {
							// The XSD type is compared by its local name, with any prefix
							// stripped.
							String propertyTypeWithoutPrefix = XSDTypeMap.typeWithoutPrefix(property.getTypeURI());
							if (XSDTypeMap.isNumericType(propertyTypeWithoutPrefix)) {
								//numeric properties are excluded from conditions
								property.setIsExcludedFromConditions(true);
							} else {
								// Non-numeric properties of a dimension type must be
								// LqeMetricMetaProperty instances, or this cast fails.
								LqeMetricMetaProperty mp = (LqeMetricMetaProperty)property;
								mp.setEnumPropertyKind(IMetaProperty.EnumPropertyKind.DEREF_VALUES);
								mp.setIsAttribute(true);
								mp.setEquivalentProperty(mp.resolveEquivalentProperty(type));
							}
						}
					}
				}
				
			} else if (pass == 0 && isMetricDate(type)) {
				type.setHidden(true);
				type.addMetricTrend(MetricTrends.Trend.TOTAL_COUNT);
				// This fallback is set in the first pass over the types, so every metric type
				// can find it through getTypeWithMetricsDate.
				if (type.getMetricsDateProperty() == null) {
					// if not specified, we assume this is the default
					type.setMetricsDateProperty(type.getProperty("http://purl.org/dc/terms/created", null)); //$NON-NLS-1$
				}
			}
		}
		}
	}
	
	/**
	 * Traverse from the `lqe:inDate` property to find a type that has a metrics date annotation.
	 * 
	 * @param property the lqe `inDate` property
	 * @return the type with the metrics date annotation
	 */
	private IMetaType getTypeWithMetricsDate(IMetaProperty property) {
		for (IMetaType type : property.getTypes()) {
			if (type.getMetricsDateProperty() != null) {
				return type;
			}
		}
		return null;
	}
	
	/**
	 * @param type the current type
	 * @return true if the type is a subtype of `lqe:Metric`
	 */
	private static boolean isMetric(IMetaType type) {
		// Only LqeMetricMetaType instances can qualify, which is what lets updateProgrammatically
		// cast a metric type to LqeMetricMetaType.
		if (type instanceof LqeMetricMetaType) {
			for (IMetaType superType : type.getSuperTypes()) {
				if (superType.getURI().equals(METRIC_NS + METRIC_TYPE)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @param type the current type
	 * @return true if the type is a subtype of `lqe:Date`
	 */
	private static boolean isMetricDate(IMetaType type) {
		for (IMetaType superType : type.getSuperTypes()) {
			if (superType.getURI().equals(METRIC_NS + DATE_TYPE)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public List<String> getHiddenProperties(IMetaType type) {
		// Metric types get the shared static list instead of the inherited one, so callers must
		// not modify the returned list.
		return (MetricResourceShapesExtension.isMetric(type)) ? hiddenMetricProperties : super.getHiddenProperties(type);
	}
}

package com.ibm.team.integration.reporting.model.qb;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Base class for all elements in a query such as filters, attributes, columns,
 * etc.
 * 
 * The base stores global data and also provides convenience methods.
 * 
 */
public abstract class QB_Base {

	public enum QB_QueryLanguage {
		GREMLIN, SPARQL, Unknown
	}

	private static Logger logger = Logger.getLogger(QB_Base.class.getName());

	public static final String CONFIGURATION_TYPE = "oslc_config:Configuration";
	public static final String OSLC_COMPONENT_PROP = "oslc_config:component";

	public static final String PROJECT_AREA_PROP = "process:projectArea";
	public static final String METRIC_PROJECT_PROP = "http://jazz.net/ns/lqe/metric#projectArea";

	//
	// Regular expressions to avoid generating invalid gremlin variable names.
	//
	protected static String REGEX_INVALID_VAR_CHARS = "[#%:.-]";

	/**
	 * The global-data stored in a query instance.
	 */
	private QB_GlobalData globalData;
	private QB_QueryLanguage queryLanguage;

	public QB_Base(QB_GlobalData data) {
		this.globalData = data;
		// The query language is read once, here. A later change to the global data does not reach
		// objects that already exist.
		this.queryLanguage = getGlobalData(QB_QueryLanguage.class);
	}

	protected EndpointBean getDataSource() {
		return getGlobalData(EndpointBean.class);
	}

	protected Locale getLocale() {
		return getGlobalData(Locale.class);
	}

	protected QB_QueryLanguage getQueryLanguage() {
		return queryLanguage;
	}

	protected IMetaModelManager getMetaModelManager() {
		return getGlobalData(IMetaModelManager.class);
	}

	/**
	 * Returns null when no entry has been stored for the key.
	 */
	public <T> T getGlobalData(Class<T> key) {
		return globalData.get(key);
	}

	/**
	 * Convenience method for adding global data entries.
	 * 
	 * @param <T>
	 * @param key
	 * @param value
	 * @return the given value.
	 */
	public <T> T putGlobalData(Class<T> key, T value) {
		// A duplicate key is only logged. The new value still replaces the old one.
		T existingValue = globalData.get(key);
		if (existingValue != null) {
			logger.error("Global data for '" + key.getName() + "' already exists for this query.");
		}

		globalData.put(key, value);

		return value;
	}

	/**
	 * Returns null when no QB_Factory is registered in the global data or when the class is null.
	 */
	protected <T> T createAbstractionInstance(Class<T> abstractionClass) {
		T qb_instance = null;

		QB_Factory factory = getGlobalData(QB_Factory.class);
		if (factory != null && abstractionClass != null) {
			qb_instance = factory.createAbstractionInstance(abstractionClass);
		}

		return qb_instance;
	}

	protected IMetaType getMetaType(String domainId) {
		IMetaType metaType = null;
		// Only prefixed short IDs with at least one character before the colon, such as
		// "rtc_cm:Task", are looked up. Anything else returns null. A lookup exception is logged
		// and also gives null.
		int colon = domainId.indexOf(":");
		if (colon > 0) {
			try {
				metaType = getMetaModelManager().getTypeForShortId(getDataSource(), domainId);
			} catch (Exception e) {
				logError("Could not find meta-type for ID: " + domainId, e);
			}
		}
		return metaType;
	}

	protected IMetaProperty getMetaProperty(String domainId, String propertyId) {
		IMetaType metaType = getMetaType(domainId);
		if (metaType != null) {
			return metaType.getPropertyForShortId(propertyId, null);
		}
		return null;
	}

	/**
	 * Gets the property of the resource property associated with a property that
	 * is owned by an indirectly related resource type. For example, if the given
	 * metaType is Task and the property is rtc_ext:workingHours which has an
	 * owner of Tracked then return the resource property of Task that is owned
	 * by Tracked.
	 * 
	 * @param metaType
	 * @param property
	 * @return the resource property of the given meta-type.
	 */
	protected IMetaProperty getIndirectProperty(IMetaType metaType, IMetaProperty property) {
		// rtc_cm:Task rtc_ext:workingHoursEstimated = ?wh
		// ?wh rdf:type rtc_ext:Tracked
		// rtc_cm:Task.rtc_cm:tracked(1..1) = ?wh

		IMetaProperty indirectProperty = null;
		// The result is non-null only when the owner is neither the type nor one of its
		// supertypes, and exactly one property of the type points to the owner. Zero or several
		// candidates give null.
		if (property.getOwner() != null) {
			if (!property.getOwner().equals(metaType) && !metaType.getSuperTypes().contains(property.getOwner())) {
				List<IMetaProperty> owningProperties = metaType.getPropertiesForType(null, property.getOwner()
						.getURI());
				if (owningProperties.size() == 1) {
					indirectProperty = owningProperties.get(0);
				}
			}
		}

		return indirectProperty;
	}

	/*
	 * Convenience methods to log messages.
	 */

	protected void logDebug(String msg, Throwable t) {
		// Every message is prefixed with the simple name of the runtime subclass.
		String message = this.getClass().getSimpleName() + ": " + msg;
		logger.debug(message, t);
	}

	protected void logError(String msg, Throwable t) {
		String message = this.getClass().getSimpleName() + ": " + msg;
		logger.error(message, t);
	}

	protected void logInfo(String msg, Throwable t) {
		String message = this.getClass().getSimpleName() + ": " + msg;
		logger.info(message, t);
	}

	@Override
	/**
	 * Return a string representation for the type of object. Sub-classes should
	 * append the specific type information.<p>
	 * <code>
	 * StringBuilder buf = new StringBuilder(super.toString());
	 * buf.append(...);
	 * return buf.toString();
	 * </code>
	 */
	public String toString() {
		return this.getClass().getSimpleName() + ": ";
	}

}

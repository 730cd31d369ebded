package com.ibm.team.integration.reporting.common.metamodel;

/**
 * This interface captures the case where a property has a connection between its values and the
 * container.
 */
public interface ILqeMetaProperty extends IMetaProperty {
	
	/**
	 * @return
	 *	true if the values of this property reside in the container
	 */
	boolean valuesResideInContainer();
}

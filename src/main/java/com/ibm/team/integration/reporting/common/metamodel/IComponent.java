package com.ibm.team.integration.reporting.common.metamodel;

/**
 * Type-independent metadata for a configuration component
 */
public interface IComponent {
	
	/**
	 * Gets the Uri of the component 
	 * @return - the uri.  
	 */
	public String getUri(); 
	/**
	 * 
	 * Gets the displayable name of the component. 
	 * @return - name of the component. 
	 */
	public String getName(); 
	
	/**
	 * Gets the uri of the project area this component belongs to. Component may still be global no matter what the project area is.
	 * 
	 * @return - the project area uri.  
	 */
	public String getProjectAreaUri(); 
	
	/**
	 * Gets the name of the project area this component belongs to. Component may still be global no matter what the project area is.
	 * 
	 * @return - the project area name.  
	 */
	public String getProjectAreaName(); 
	
	
	/**
	 * 
	 * @return - true if the item is globally available, false if it is project area specific. 
	 */
	public boolean isGlobal(); 
	

}

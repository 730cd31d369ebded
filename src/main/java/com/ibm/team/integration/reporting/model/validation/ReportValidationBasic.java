package com.ibm.team.integration.reporting.model.validation;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Selector;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.vocabulary.GW;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Basic implementation for validate a Resource Instance. <br>
 * The validation is based on a Resource shape Defintion
 */
public class ReportValidationBasic {
	
	public static final String oslc = "http://open-services.net/ns/core#";
	public static final String nResourceShape = "ResourceShape";
	public static final Resource ResourceShape = new ResourceImpl(oslc,nResourceShape);
		
	/**
	 * The path is relative to the web application and is resolved through FileUtils.getRealPath.
	 */
	private final static String resourceShapeFilePath = "WEB-INF/queryStoreSparqlreports/sparql-reporting-resource-shape.ttl";
	
	private Model model;
	private ValidateResult validateResult;
	private Map<Resource, List<Resource>> shapeInstancesMap;
	private ResourceShapeManager resourceShapeManager;
	private HttpServletRequest request;
	
	public ReportValidationBasic(Model model) {
		
		if (notReady) {
			return;
		}
		String resourceShapeFileUrl = FileUtils.getInstance().getRealPath(resourceShapeFilePath);
		init(model, resourceShapeFileUrl);
	}

	public ReportValidationBasic(Model model, String resourceShapeFileUrl) {
		this.notReady = false;
		init(model, resourceShapeFileUrl);
	}

	private void init(Model model, String resourceShapeFileUrl) {
		this.model = model;
		resourceShapeManager = new ResourceShapeManager(
				resourceShapeFileUrl, "TURTLE");
	}

	private boolean notReady = false;
	
	/**
	 * Clears state left by a previous run, so repeated validate() calls do not accumulate
	 * messages. getValidateResult recreates the result lazily.
	 */
	private void initValidate() {
		this.validateResult = null;
		this.shapeInstancesMap = null;
	}
	
	public ValidateResult validate(HttpServletRequest request){
		// A null request returns an empty, valid result without validating anything.
		if (request==null) {
			return new ValidateResult();
		}
		// The request is kept, so later messages are localized for this client, including those
		// from later validate() calls.
		setRequest(request);
		return validate();
	}
	
	public ValidateResult validate() {
		
		if (notReady) {
			return new ValidateResult();
		}
		
		initValidate();		
		
		buildShapeInstancesMap();
		validateShapeInstances();
		
		return getValidateResult();
	}
	
	
	

	/**
	 * Holds the result of validate()
	 */
	protected ValidateResult getValidateResult() {
		if (validateResult == null) {
			validateResult = new ValidateResult();
		}
		return validateResult;
	}

	/**
	 * A map. Key is resource shape (Resource), value is a list of instances
	 * (resources) of the resource shape.
	 */
	private Map<Resource, List<Resource>> getShapeInstancesMap() {
		if (shapeInstancesMap == null) {
			shapeInstancesMap = new HashMap<Resource, List<Resource>>();
		}
		return shapeInstancesMap;
	}

	/**
	 * Build shape instances map
	 */
	private void buildShapeInstancesMap() {
FileUtils.debug("LD> -> buildShapeInstancesMap");
		// Iterate all shapes defined in ResourceShapeDefintion
		for (Resource shape : getResourceShapeManager().getShapeResources()) {
			List<Resource> instanceList = new ArrayList<Resource>();
			// Every shape gets an entry, even when no instance uses it.
			getShapeInstancesMap().put(shape, instanceList);

			// Search all resources linked by rdf:type to the shape
			Selector selector = new SimpleSelector(null, RDF.type, shape);
			StmtIterator iter = model.listStatements(selector);
			while (iter.hasNext()) {
				Statement st = iter.next();
				Resource resource = st.getSubject();
				instanceList.add(resource);
			}
FileUtils.debug("LD> shape: "+shape);
			if (instanceList.size() > 0) {
FileUtils.debug("LD> instanceList size: "+instanceList.size());				
			}
		}
FileUtils.debug("LD> <- buildShapeInstancesMap");
FileUtils.debug("");
	}

	/**
	 * Iterate all resources with corresponding shape in the instance map and
	 * validate each of them.
	 */
	private boolean validateShapeInstances() {
		boolean bl_InstanceValid = true;
		for (Map.Entry<Resource, List<Resource>> entry : getShapeInstancesMap()
				.entrySet()) {
			Resource shape = entry.getKey();
			List<Resource> instanceList = entry.getValue();
			for (Resource instance : instanceList) {
				// No early exit: every instance is validated so that all messages are collected.
				if (!validateShapeInstance(instance, shape)) {
					bl_InstanceValid = false;
				}
			}
		}
		return bl_InstanceValid;
	}
	
	private static final String PERCENTAGE_TYPE = GW.getURI()+"percentage";

	/**
	 * Check if an resource real instance contains correct properties which are
	 * defined in the corresponding Resource shape.
	 * 
	 * Check points: <br>
	 * - Property is defined in the shape. <br>
	 * - Minimum of property occurrences (0, 1) <br>
	 * - Maximum of property occurrences (1, N) <br>
	 */
	protected boolean validateShapeInstance(Resource instance, Resource shape) {
FileUtils.debug("LD> validateShapeInstance: "+instance+", shape: "+shape.getLocalName());
		boolean result = true;
		Set<Property> propSet = getResourceShapeManager().getProperties(shape);
		Set<Property> instancePropSet = new HashSet<Property>();
		
		Set<String> lanValueIdSet = new HashSet<String>();
		
		StmtIterator iter = instance.listProperties();
FileUtils.debug("listProperties: ");		
		while (iter.hasNext()) {
			Statement st = iter.next();
			Resource subj= st.getSubject();
			Property prop = st.getPredicate();
			RDFNode rdfValue = st.getObject();
			

			// Only unknown properties in the sparqlreporting namespace produce a warning. Unknown
			// properties from other namespaces pass silently.
			if (propSet!=null &&!propSet.contains(prop) && prop.getURI().startsWith("http://jazz.net/ns/reporting/sparqlreporting#")){
				String message = "Resource "+ subj.getLocalName() +" that is not defined in the core report definition vocabulary " + prop;
				getValidateResult().addWarning(message);
			}
			
			boolean multiValue = false;
			boolean isExactlyOne = getResourceShapeManager().isExactlyOne(prop);
			boolean isOneOrMany = getResourceShapeManager().isOneOrMany(prop);

			// Check p1: Multi Lang Value 
			if (isOneOrMany || isExactlyOne || getResourceShapeManager().isZeroOrOne(prop)) {
				if (ReportDefinitionBean.langPropeties.contains(prop) && rdfValue instanceof Literal ) {
					Literal literal = (Literal) rdfValue;
					String lang = literal.getLanguage();
					// An untagged literal counts as the default language.
					if (lang==null) {
						lang = ""; // default
					}
					// The key is subject, property and language. Two untagged titles on one
					// subject give the same key, which marks a repeated value.
					String langValueId = subj.toString() + prop.toString() + lang;  
					if ( !lanValueIdSet.add(langValueId)) {
						//add failed
						multiValue = true;
					}
					
					// Check p2:non default language value skip mandatory check when there is a default language value one_or_many
					if (lang.length()==0) {
						if (isExactlyOne) {
							// For exactly-one properties, a blank default value such as "  " does
							// not count as present.
							String value = (literal.getValue()==null)?null:literal.getValue().toString();
							if (value!=null && !value.trim().isEmpty()) {
								instancePropSet.add(prop);
							}
						}else {
							instancePropSet.add(prop);
						}
					}	
					
				// Check p3: Generic Value  	
				}else  if (!instancePropSet.add(prop)) {
					multiValue = true;	
				}
				
			}else {
				//no cardinality restrictions
				instancePropSet.add(prop);
			}
			
			// Check p4: Multi Value
			if (multiValue && !isOneOrMany ) {
				String[] args = {subj.getLocalName(), prop.toString()};
				String message = getString("ValidationErrorNoMultipleValue", args);
				getValidateResult().addError(message);
				result = false;
			}

			// Check p5: Value Type  - get validation error if resource value is not allowed
			boolean checkValue =true;
			// Values of the percentage type skip the allowed-value check, but the range and type
			// checks still apply to them.
			if (rdfValue.isResource()&&PERCENTAGE_TYPE.equals(rdfValue.asResource().getURI())) {
				checkValue =false;
			}
			if ( checkValue && !getResourceShapeManager().valueIsAllowed(prop, rdfValue)) {
				String[] args = {subj.getLocalName(), rdfValue.toString(), prop.toString()};
				String message = getString("ValidationErrorValueNotAllowed", args);
				getValidateResult().addError(message);
				result = false;
			}
			
			// Check p6: Referential Integrity get warning if value is not in range for property
			if (!getResourceShapeManager().valueIsInRange(prop, rdfValue)) {
				String message = "Resource "+ subj.getLocalName() +", value: "+rdfValue+" is not in range for property "+prop;
				getValidateResult().addWarning(message);
				// A failed range check is recorded as a warning, yet it still makes this instance
				// invalid.
				result = false;
			}
			
			
			// Check p7: Value Type
			if (!getResourceShapeManager().valueIsValidType(prop, rdfValue)) {
				String message = "Resource "+ instance.getLocalName() +", value: "+rdfValue+" is not valid type for property "+prop;
				getValidateResult().addWarning(message);
				result = false;
			}
		}

		//Check rest zeroOne, one oneOrMany
		for (Property prop : propSet) {
			if (!instancePropSet.contains(prop)) {
				//check at least one
				if (getResourceShapeManager().isExactlyOne(prop) 
						|| getResourceShapeManager().isOneOrMany(prop)) {
					String[] args = {instance.getLocalName(), prop.toString()};
					String message = getString("ValidationErrorMissingValue", args);
					getValidateResult().addError(message);
					result = false;
				}
			}
		}
FileUtils.debug("");
		return result;
	}

	// Valide Result: holds error, warnings, informations of the validation
	public static class ValidateResult {
		public List<String> errorList = new ArrayList<String>();
		public List<String> warningList = new ArrayList<String>();
		public List<String> infoList = new ArrayList<String>();

		/**
		 * Only errors decide validity. Warnings and infos never do.
		 */
		public boolean isValid() {
			if (errorList != null && !errorList.isEmpty()) {
				return false;
			}
			return true;
		}

		public String getErrors()
		{
			String str ="";
			for (String error : errorList) {
				// Errors are joined with only a "-> " prefix and no separator between them.
				str += "-> "+error;
			}			
			return str;
		}
			
		public String toString() {
			String str = "";

			str += "isValid: " + isValid();

			if (!errorList.isEmpty()) {
				str += listToString(errorList, "Errors:");
			}

			if (!warningList.isEmpty()) {
				str += listToString(warningList, "Warnings:");
			}

			if (!infoList.isEmpty()) {
				str += listToString(infoList, "Infos:");
			}

			return str;
		}

		private String listToString(List<String> list, String label) {
			String str = "\n" + label;
			for (String msg : list) {
				str += " \n-> " + msg;
			}
			return str;
		}

		public void addError(String error) {
			errorList.add(error);
		}

		public void addWarning(String warning) {
			warningList.add(warning);
		}

		public void addInfo(String info) {
			infoList.add(info);
		}
	}

	public ResourceShapeManager getResourceShapeManager() {
		return resourceShapeManager;
	}

	public void setResourceShapeManager(ResourceShapeManager resourceShapeManager) {
		this.resourceShapeManager = resourceShapeManager;
	}

	protected Model getModel() {
		return model;
	}

	
	/**
	 * get Message from HttpServletRequest based on the MessageKey
	 * 
	 * @param key
	 *            is a message key
	 * @return if request is 'null' call SGSMessages.getString(key)
	 */
	public String getString(String key, String[] substitutions) {
		// Messages follow the client's locale when a request was supplied, and the default locale
		// otherwise.
		HttpServletRequest request = getRequest();
		if (request == null) {
			return SGSMessages.getString(key, substitutions);
		}
		return SGSMessages.getClientString(key, request, substitutions);
	}
	
	
	private HttpServletRequest getRequest() {
		return request;
	}
	private void setRequest(HttpServletRequest request) {
		this.request = request;
	}


}

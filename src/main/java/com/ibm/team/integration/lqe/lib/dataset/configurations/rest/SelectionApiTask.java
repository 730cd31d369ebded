package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.nls.Messages;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

/**
 * Task that collects conf:Selection information for paging purposes.
 * It returns the first page already and the files holding every
 * not-yet-consumed page.
 */
public class SelectionApiTask implements Callable<IPagingResponse>{
	/**
	 * Debug messages below are built with MessageFormat, so each URL fills the {0} placeholder.
	 */
	static final Log _logger = LogFactory.getLog(SelectionApiTask.class);
	
	/**
	 * rdf:type is built from its full URI and used to list the selection's types from its named
	 * model.
	 */
	private static final Property RDF_TYPE = ResourceFactory.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"); //$NON-NLS-1$

	// the url to get information about
    private final String _url;

    // the configurations provider that can give access to the selections and eTags
    private final IConfigurationsProvider _tdbConfigData;

    // the dataset provider to get model information from (example: the rdf type)
    private final IDatasetProvider _defaultDatasetProvider;
    
    // the temp directory to be used, can be null in which default temp directory
    // is used
    private final File _tempDirectory;

    // the time stamp to use when creating the files
    private final long _currentTime;

	// the maximum number of select to list on the page
	private final int _maxPerPage;

   /**
     * Creates a new task to get information for a selection. The elements beyond
     * the first page are stored in temporary files.
     * 
     * @param url The URL to get more information about
     * @param tdbConfigData the provider for the configurations
     * @param defaultDatasetProvider the data provider for the model being reported on
     * @param tempDirectory the temporary directory to be used if needed
     * @param maxPerPage the maximum number of items per page
     */
    public SelectionApiTask(String url, IConfigurationsProvider tdbConfigData, IDatasetProvider defaultDatasetProvider, File tempDirectory, int maxPerPage){
        if(url == null){
            throw new IllegalArgumentException("Argument url must not be null");
        }
        if(tdbConfigData == null){
            throw new IllegalArgumentException("Argument tdbConfigData must not be null");
        }
        if(defaultDatasetProvider == null){
            throw new IllegalArgumentException("Argument defaultDatasetProvider must not be null");
        }
        _url = url;
        _tdbConfigData = tdbConfigData;
        _defaultDatasetProvider = defaultDatasetProvider;
        // A null directory falls back to the commons-io temp directory, so _tempDirectory is never
        // null after construction.
        _tempDirectory = tempDirectory == null ? FileUtils.getTempDirectory() : tempDirectory;
		// The time is taken once at construction, not in call(), so every page file written by
		// this task shares one time stamp even if call() runs much later.
		_currentTime = System.currentTimeMillis();
		// maxPerPage is not checked here; it is handed to PagingUtils unchanged.
		_maxPerPage = maxPerPage;
    }

    /**
     * Builds the first page inline and spills later pages to files. A missing selection is not an
     * error: the result carries "errormsg" and no files, and nothing is thrown. Any other failure
     * is logged and rethrown unchanged.
     */
    @Override
    public IPagingResponse call() throws Exception {
    	_logger.debug(MessageFormat.format("Getting the information of the selection {0}", _url)); //$NON-NLS-1$
    	JSONObject selectionJson = new JSONObject();
    	List<File> files = null;
    	
    	try {
	    	selectionJson.put("url", _url); //$NON-NLS-1$
	        // A null eTag is the only not-found signal, and the model and select lookups are never
	        // reached for an unknown selection.
	        String eTag = _tdbConfigData.getSelectionsETag(this._url);
	        if (eTag == null) {
	        	//selection not found
	        	selectionJson.put("errormsg", MessageFormat.format(Messages.getServerString("SelectionApiTask.selectionNotFound"), _url)); //$NON-NLS-1$
	        	_logger.debug(MessageFormat.format("Selection {0} not found", _url)); //$NON-NLS-1$
	        	return new SelectionResponse(_url, selectionJson, null);
	        }
	        
	        selectionJson.put("etag", eTag); //$NON-NLS-1$

	        // add type information
	        Model model = this._defaultDatasetProvider.getNamedModel(this._url);
	        // A missing or empty named model only leaves out "types"; it does not fail the
	        // selection.
	        if (model != null && !model.isEmpty()) {
	        	JSONArray types = new JSONArray();
	        	NodeIterator ni = model.listObjectsOfProperty(model.getResource(this._url), RDF_TYPE);
	        	while(ni.hasNext()){
	        		types.add(ni.next().toString());
	        	}
	        	ni.close();
	        	// The "types" key is written only when at least one rdf:type was found.
	        	if (!types.isEmpty()) {
	        		selectionJson.put("types", types); //$NON-NLS-1$
	        	}
	        }

	        JSONArray selectsArrayJSon = new JSONArray();
	        Set<String> selects = this._tdbConfigData.getSelectsFromSelections(this._url);
	        // Fills selectsArrayJSon with the first page of selects and returns the files holding
	        // the rest; null or empty means everything fit on page one.
	        files = PagingUtils.storeElements(selectsArrayJSon, this._url, selects, _maxPerPage, _currentTime, _tempDirectory);
	        selectionJson.put("selects", selectsArrayJSon); //$NON-NLS-1$
	        
	        // Page 1 is the inline "selects" array, so when any overflow file exists the next page
	        // a client asks for is 2.
	        if(files != null && files.size() > 0){
	        	selectionJson.put("nextpage", 2); //$NON-NLS-1$
	        }
    	} catch (Exception e) {
    		_logger.error(MessageFormat.format(Messages.getServerString("SelectionApiTask.failure"), this._url), e); //$NON-NLS-1$
    		throw e;
    	}
    	_logger.debug(MessageFormat.format("Information collected for the selection {0}. Number of files created {1}", this._url, (files == null ? 0 : files.size()))); //$NON-NLS-1$
        return new SelectionResponse(_url, selectionJson, files);
    }
}

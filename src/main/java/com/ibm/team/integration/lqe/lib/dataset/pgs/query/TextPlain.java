/*
 * Buffers each written object's string form and writes the buffered strings to the stream one per
 * line, then clears the buffer. The JSON and XML subclasses use it as their fallback output.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs.query;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextPlain implements IResultsTransformer {
	private static Log logger = LogFactory.getLog(TextPlain.class);
	
	/**
	 * The value 100 is only the initial capacity, not a limit. getResults hands out this live
	 * list.
	 */
	protected final List<String> results = new ArrayList<String>(100);
	
	@Override
	public void write(Object o){
		if(logger.isDebugEnabled()){
			logger.debug(o.getClass().getSimpleName());
			logger.debug(o.toString());
		}
		
		results.add(o.toString());
	}
	
	@Override
	public String getContentType(){
		return "text/plain";
	}
	
	@Override
	public void flush(OutputStream out) throws IOException{
		for(String line : results){
			// getBytes uses the platform default charset, and each line ends with a single '\n'.
			out.write(line.getBytes());
			out.write('\n');
		}
		
		// Clearing means a second flush writes nothing unless more rows were written in between.
		results.clear();
	}

	public List<String> getResults() {
		return results;
	}
	
}

/*
 * Maps a result language to a new transformer: RS_JSON and RS_XML get their own formats and every
 * other value gets plain text.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs.query;

public class TransformerFactory {
	
	public static IResultsTransformer create(GremlinConneg.Lang lang){
		switch (lang){
		case RS_JSON:
			return new ResultsJson();
		case RS_XML:
			return new ResultsXml();
		default:
			return new TextPlain();
			
		}
	}
}

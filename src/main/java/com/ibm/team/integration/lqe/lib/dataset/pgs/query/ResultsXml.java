/*
 * Renders the JSON rows gathered by the inherited write as a SPARQL XML results document. Flush
 * builds a DOM with a sparql root, a head of variable elements and a results element of result
 * elements. Each binding holds an element named after its stored type ("uri" or "literal"), with
 * the value as text, and the DOM is then serialized to the stream with a default Transformer. When
 * json is null, content type and flush fall through the parent chain to plain text.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs.query;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResultsXml extends ResultsJson {

	@Override
	public String getContentType(){
		if(json != null){
			return GremlinConneg.contentTypeResultsXml;
		}
		// Goes to the JSON parent's version, which returns text/plain when json is null.
		return super.getContentType();
	}
	
	@Override
	public void flush(OutputStream out) throws IOException{
		if(json == null){
			// Goes to the JSON parent's flush, which with json null passes on to the plain-text
			// flush.
			super.flush(out);
			return;
		}
		
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();
			
			Element rootElement = doc.createElement("sparql");
			doc.appendChild(rootElement);
			
			Element headElement = doc.createElement("head");
			rootElement.appendChild(headElement);
			
			// The key checks are needed because json may still be the empty object when no Map row
			// was written. In that case the output is a sparql root with an empty head and an
			// empty results element.
			if(json.containsKey("head")){
				JSONObject head = json.getJSONObject("head");
				if(head.containsKey("vars")){
					JSONArray vars = head.getJSONArray("vars");
					for (int i = 0; i < vars.length(); i++) {
						String key = vars.getString(i);
						
						Element varElement = doc.createElement("variable");
						headElement.appendChild(varElement);
						
						Attr attr = doc.createAttribute("name");
						attr.setValue(key);
						varElement.setAttributeNode(attr);
						
					}
				}	
			}
			
			Element resultsElement = doc.createElement("results");
			rootElement.appendChild(resultsElement);
			
			if(json.containsKey("results")){
				JSONObject res = json.getJSONObject("results");
				if(res.containsKey("bindings")){
					JSONArray bindings = res.getJSONArray("bindings");
					for (int i = 0; i < bindings.length(); i++) {
						JSONObject data = bindings.getJSONObject(i);
						
						Element resultElement = doc.createElement("result");
						resultsElement.appendChild(resultElement);
						
						@SuppressWarnings("rawtypes")
						Iterator keys = data.keys();
						while(keys.hasNext()){
							String key = keys.next().toString();
							
							Element bindingElement = doc.createElement("binding");
							resultElement.appendChild(bindingElement);
							
							Attr attr = doc.createAttribute("name");
							attr.setValue(key);
							bindingElement.setAttributeNode(attr);
							
							JSONObject v = data.getJSONObject(key);
							String type = v.getString("type");
							String value = v.getString("value");
							
							Element valueElement = doc.createElement(type);
							bindingElement.appendChild(valueElement);
							
							valueElement.appendChild(doc.createTextNode(value));
						}
					}
				}
			}
			
			
			Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(out);
			
			transformer.transform(source, result);
			
		} 
		catch(Exception e){
			// Any failure in building the document, reading the JSON or transforming it reaches
			// the caller as an IOException.
			throw new IOException(e);
		}
	}
	
}

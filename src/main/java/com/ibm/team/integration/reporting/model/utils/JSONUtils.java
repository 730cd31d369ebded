/*
 * Jackson tree helpers that read text fields, write string arrays, parse JSON text and deep-copy a
 * node by printing and reparsing it.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.StringReader;
import java.util.List;

public class JSONUtils {
	
	public static String getString(JsonNode node, String fieldName){
		JsonNode fieldNode = node.get(fieldName);
		// A missing field gives null, and textValue also gives null when the field is not a text
		// node.
		if(fieldNode==null) return null;
		return fieldNode.textValue();
	}

	public static String[] getStrings(JsonNode node, String... fieldNames){
		// The result lines up with fieldNames by position, with null for each absent or non-text
		// field.
		String[] output = new String[fieldNames.length];
		for(int f=0; f<fieldNames.length; f++){
			output[f] = getString(node, fieldNames[f]);
		}
		return output;
	}


	public static ArrayNode putStrings(ObjectNode node, String fieldName, List<String> values){
		// putArray replaces any existing value under fieldName with the new array.
		ArrayNode valuesNode = node.putArray(fieldName);
		for(String value: values){
			valuesNode.add(value);
		}
		return valuesNode;
	}

	/**
	 * load the JSON string
	 * @param src
	 * @return the root node, or null if the string cannot be parsed
	 */
	public static JsonNode load(String src) {
		JsonFactory factory = new JsonFactory();
		
		JsonParser parser = null;
		ObjectMapper mapper = null;
		
		JsonNode rootNode = null;
		// Any failure, including a null src, is printed and yields null rather than an exception.
		try {
			parser = factory.createJsonParser(new StringReader(src));
			mapper = new ObjectMapper(factory);
			rootNode = mapper.readTree(parser);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rootNode;
	}
	
	public static JsonNode clone(JsonNode node){
		try{
			// A copy is made by serializing and reparsing, so it shares no nodes with the input; a
			// null node yields null.
			return load(node.toString());
		}catch(Exception e){
			
		}
		return null;
	}
}
